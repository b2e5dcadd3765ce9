/*
 * Runs the compose screen for starting a chat, a broadcast, an SMS, a new space, or adding
 * participants to an existing conversation, chosen by the integer chatType read from the
 * arguments. onViewCreated reads that state before initViews builds and configures every view, so
 * view setup and the send rules depend on chatType, members, sharedText and canMessage being set
 * first. Recipient text flows through onTextChanged into a debounced subject that drives contact
 * search, and afterTextChanged and isSendEnabled keep the send button in step with the inputs.
 * Sending goes either through ConversationService, which creates a conversation and then calls
 * populateMessage, or straight to populateMessage, which fills a MessageBean, hands it to the home
 * activity and dismisses the dialog.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import common.core.lib.model.contact.ContactInfo;
import common.core.lib.logging.Logger;
import common.core.lib.util.ToastHelper;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import com.broadcloudpbx.connect.R;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;

import app.client.core.analytics.Analytics;
import app.client.core.manager.ConversationService;
import app.client.core.manager.MessageEncoder;
import app.client.core.listener.ChatWindowListener;
import app.client.core.manager.CallSessionManager;
import app.client.core.manager.ChatManager;
import app.client.core.messaging.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.crop.ImagePicker;
import org.belrito.iris.customviews.CompletionHelper;
import org.belrito.iris.customviews.ContactsCompletionView;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.TokenCompleteTextView;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppState;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

/**
 * Displays the new chat screen.
 */
public class NewChatFragment extends BaseDialogFragment implements View.OnClickListener,
		TextWatcher, CompoundButton.OnCheckedChangeListener, TokenCompleteTextView.TokenListener,
		SlidingLayer.SlidingLayerListener, ChatWindowListener, MenuItem.OnMenuItemClickListener,
		DialogInterface.OnDismissListener, View.OnTouchListener {

	public static final String TAG = NewChatFragment.class.getSimpleName();

	private ProgressBar progressBar;
	private CheckBox newMessageCheck, newBroadcastCheck, broadcastAllCheck;
	private SlidingLayer slidingLayer;
	private ImageView gradientView, backButton;
	private EditText messageInput;
	private TextView titleView, maxLimitView;
	private ImageView broadcastIcon, smsIcon;
	private View repliesView;
	private boolean fromFab;
	private SwitchCompat slideSwitch;
	private SlideSwitchListener slideSwitchListener;
	// 2 new message, 4 broadcast, 8 broadcast to all, 16 SMS, 32 new space, 64 add participants
	private int chatType;
	/**
	 * Only needed for the add-participants kind: onViewCreated dismisses the dialog when chatType
	 * is 64 and this is null, and the add_participants click passes it to ConversationService.
	 */
	private String conversationId;
	private ContactsCompletionView recipientsInput;
	private EditText smsToInput;
	private ListView chatList;
	private RelativeLayout spaceHeader;
	private EditText spaceNameInput;
	private View addParticipantView;
	private TextView sendButton;
	/**
	 * Starts empty so initViews can iterate it safely when no "members" argument was given;
	 * onViewCreated replaces it with the passed contacts.
	 */
	private ArrayList<ContactInfo> members = new ArrayList<>();
	/**
	 * Prefills the message field once initViews has built it; a null value leaves the field empty.
	 */
	private String sharedText;
	private Toolbar toolbar;
	private CompletionHelper<AutoCompleteTextView> completionHelper;

	/**
	 * Receives the current search term from onTextChanged; the subscription set up in
	 * onViewCreated debounces it before calling searchContacts.
	 */
	private PublishSubject<String> searchSubject = PublishSubject.create();
	private TextView addParticipantsButton;
	/**
	 * True only when logged in and messaging is enabled; computed in onViewCreated before
	 * initViews so that every send-enable check sees the right value.
	 */
	private boolean canMessage;
	private View rootView;

	/**
	 * Fires on every layout pass of the root view, including when the soft keyboard opens or
	 * closes; registered in createContentView and removed in onDestroyView.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			adjustLayoutForKeyboard();
		}
	};

	private void adjustLayoutForKeyboard() {
		// Only landscape layouts are adjusted; portrait relies on the resize soft-input mode set
		// in onViewCreated and onConfigurationChanged.
		int orientation = getResources().getConfiguration().orientation;
		Logger.debug(TAG, "orientation  " + orientation);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adjustForKeyboard();
		}
	}

	private void adjustForKeyboard() {
		// Tablets are skipped entirely. The toolbar check returns early when called before
		// createContentView has run.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			//landscape mode
			if (toolbar == null) {
				return;
			}
			Rect r = new Rect();
			rootView.getWindowVisibleDisplayFrame(r);
			// The keyboard height is estimated as the gap between the root view height and the
			// visible window frame: for a root 1080 px high and a visible frame from 0 to 600, the
			// gap is 480, so the keyboard counts as open.
			int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
			if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
				//Keyboard is open: hide the content while the recipients field has focus
				if (recipientsInput.isFocused()) {
					setContentVisibility(View.GONE);
				} else {
					setContentVisibility(View.VISIBLE);
				}
			} else {
				setContentVisibility(View.VISIBLE);
			}
		}
	}

	private boolean isOwnContact(String curContact) {
		ContactInfo own = CallSessionManager.getInstance().getCurrentContact();
		return !(TextUtils.isEmpty(curContact)
				|| own == null
				|| !(curContact.equalsIgnoreCase(own.getJid())
				|| curContact.equalsIgnoreCase(own.getEmail())
				|| curContact.equalsIgnoreCase(own.getPhoneNumber())
				|| curContact.equalsIgnoreCase(own.getUserId())));
	}


	private int getMaxGroupSize() {
		// Read from an integer resource; it caps recipient tokens in initViews, drives the
		// over-limit label, and is enforced in sendMessage only for the 2 and 4 kinds.
		return getActivity().getResources().getInteger(R.integer.max_limit__group_messaging);
	}

	/**
	 * The gradient overlay tracks the sliding layer: hidden before closing, shown after opening,
	 * so it is visible only while the chooser is open.
	 */
	private void toggleSlidingLayer() {
		if (slidingLayer.isOpened()) {
			gradientView.setVisibility(View.GONE);
			slidingLayer.close(true);
		} else {
			slidingLayer.open(true);
			gradientView.setVisibility(View.VISIBLE);
		}
	}

	private void hideKeyboard() {
		// Uses the root view's window token, so it needs rootView to still exist; onDestroyView
		// calls it before the view tree is torn down.
		InputMethodManager imm = (InputMethodManager) getHostContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
	}

	private boolean hasInvalidRecipients() {
		boolean invalid = false;
		// Own-contact tokens are stripped only when there is more than one token, so a lone own
		// token is kept. Removal goes through the iterator to avoid a concurrent modification
		// while walking the token list.
		if (recipientsInput.getObjects().size() > 1) {
			Iterator<ContactInfo> iterator = recipientsInput.getObjects().iterator();
			while (iterator.hasNext()) {
				ContactInfo contactInfo = iterator.next();
				if (isOwnContact(contactInfo.getJid()) ||
						isOwnContact(contactInfo.getEmail()) ||
						isOwnContact(contactInfo.getPhoneNumber()) ||
						isOwnContact(contactInfo.getUserId())) {
					iterator.remove();
					invalid = true;
				}
			}
		}
		if (recipientsInput.getObjects().size() == 0) {
			if (recipientsInput.getText() != null) {
				String inputStr = recipientsInput.getText().toString();
				if (!TextUtils.isEmpty(inputStr)) {
					inputStr = inputStr.replaceAll(",", "").trim();
					if (isOwnContact(inputStr) || !AppUtils.isValidRecipient(inputStr, chatType)) {
						invalid = true;
					}
				}
			}
		} else {
			// Own contacts removed above are dropped silently while other recipients remain
			invalid = false;
		}
		// A single toast covers every invalid case; callers use the return value to abort sending.
		if (invalid) {
			Toast.makeText(getContext(), getString(R.string.chat_error), Toast.LENGTH_LONG).show();
		}
		return invalid;
	}

	/**
	 * Fills a MessageBean from the inputs according to chatType, then opens it in
	 * HomeScreenActivity and dismisses the dialog; callers must ensure the host is still
	 * HomeScreenActivity because of the casts below.
	 */
	private void populateMessage(MessageBean messageBean) {
		messageBean.setBody(messageInput.getText().toString());
		messageBean.setFrom(SessionManager.getInstance().getUserJid());
		// With conversations enabled, a new space or more than one recipient becomes a plain
		// "chat" bean with no To address, since the conversation already exists by the time this
		// runs.
		if (AppUtils.isConversationsEnabled() && (chatType == 32 ||
				recipientsInput.getObjects().size() > 1)) {
			messageBean.setType("chat");
		} else if (recipientsInput.getObjects().size() == 1
				&& chatType == 2) {
			messageBean.setType("chat");
			ContactInfo toContact = recipientsInput.getObjects().get(0);
			if (TextUtils.isEmpty(toContact.getJid())) {
				messageBean.setTo(AppUtils.getContactAddress(toContact));
			} else {
				messageBean.setTo(toContact.getJid());
			}
		} else if (chatType == 16) {
			messageBean.setType("SMS");
			// For SMS the number comes from the separate smsTo field; an empty value leaves To
			// unset.
			String smsTo = smsToInput.getText().toString().trim();
			if (!TextUtils.isEmpty(smsTo)) {
				messageBean.setTo(smsTo);
			}
		} else if (chatType == 4
				|| chatType == 8) {
			// Broadcast members always begin with the sender's own jid, and every jid is
			// lowercased; for two recipients the list holds three JIDs.
			ArrayList<JID> members = new ArrayList<>();
			members.add(new JID(SessionManager.getInstance().getUserJid().toLowerCase()));
			for (ContactInfo contactInfo : recipientsInput.getObjects()) {
				members.add(TextUtils.isEmpty(contactInfo.getJid())
						? new JID(AppUtils.getContactAddress(contactInfo))
						: new JID(contactInfo.getJid().toLowerCase()));
			}
			messageBean.setMembers(members);
			// The slide switch picks the broadcast variant: checked gives "groupbroadcast",
			// unchecked "groupalert".
			if (slideSwitch.isChecked()) {
				messageBean.setType("groupbroadcast");
			} else {
				messageBean.setType("groupalert");
			}
		} else {
			// Every other kind, such as a multi-recipient chat with conversations disabled,
			// becomes a "groupalias" bean whose members start with the sender's jid, without
			// lowercasing.
			messageBean.setType("groupalias");
			ArrayList<JID> members = new ArrayList<>();
			members.add(new JID(SessionManager.getInstance().getUserJid()));
			for (ContactInfo contactInfo : recipientsInput.getObjects()) {
				members.add(TextUtils.isEmpty(contactInfo.getJid())
						? new JID(AppUtils.getContactAddress(contactInfo))
						: new JID(contactInfo.getJid()));
			}
			messageBean.setMembers(members);
		}

		if (AppUtils.isConversationsEnabled()) {
			((HomeScreenActivity) getActivity()).openMessage(messageBean);
			dismiss();
		} else {
			// Without conversations the bean is completed locally: language, encoded body, a fresh
			// random UUID as message id, the current time, and the sender flag.
			messageBean.setLang(AppUtils.getLanguage());
			messageBean.setBody(MessageEncoder.encode((messageBean.getBody())));
			messageBean.setMsgId(UUID.randomUUID().toString());
			messageBean.setCreatedTs(System.currentTimeMillis());
			messageBean.setIsSender(true);
			// Broadcast-to-all addresses the whole domain, so both domain and To are set to it.
			if (chatType == 8) {
				messageBean.setDomain(AppUtils.getDomain());
				messageBean.setTo(AppUtils.getDomain());
			}
			// The message is saved before its contact id is switched to the user's own jid and
			// before it is sent, so the stored copy keeps the fields set above.
			ChatManager.getInstance().saveMessage(messageBean);

			messageBean.setContactId(SessionManager.getInstance().getUserJid());
			SendMessageRequest sendMessageRequest = new SendMessageRequest();
			sendMessageRequest.setMessage(messageBean);
			recordMessageSent(messageBean);
			SessionManager.getInstance().sendMessage(sendMessageRequest);
			((HomeScreenActivity) getActivity()).openMessage(messageBean);
			dismiss();
		}
	}

	private void recordMessageSent(MessageBean message) {
		String chatType = message.getType();
		// Integer.MIN_VALUE is passed as the user count when the bean has no member list, as for
		// one-to-one chat and SMS.
		int numUsers = (message.getMembers() != null) ? message.getMembers().size() : Integer.MIN_VALUE;
		Analytics.getInstance().trackMessageSent(chatType, numUsers);
	}

	private void searchContacts(String textQuery) {
		// Asks the completion helper for at most 5 matches; called from the debounced search
		// subscriber on an io thread.
		completionHelper.search(textQuery, 5);
	}

	private void sendMessage() {
		String text = messageInput.getText().toString();
		// Sending needs non-blank message text, a non-null token list, and some recipient input
		// (typed text, a token, or an SMS number), and hasInvalidRecipients is evaluated last so
		// its toast and token removal only happen when the other checks pass.
		if (text.trim().length() > 0 && recipientsInput.getObjects() != null &&
				(!TextUtils.isEmpty(recipientsInput.getText())
						|| recipientsInput.getObjects().size() > 0
						|| smsToInput.getText().toString().trim().length() > 0)
				&& !hasInvalidRecipients()) {
			// The group size cap applies only to new messages and broadcasts; for example with a
			// cap of 10, 11 recipients on kind 2 shows the limit dialog instead of sending.
			if ((chatType != 2
					&& chatType != 4)
					|| recipientsInput.getObjects().size() <= getMaxGroupSize()) {
				if (AppUtils.isConversationsEnabled()) {
					AppUtils.showProgressDialog(getActivity(), null);
					// Shared by every create call below; onSuccess converts the stored
					// conversation into a MessageBean and finishes on the UI thread, onError shows
					// a toast; both dismiss the progress dialog.
					ConversationManager.ConversationCreate callback = new ConversationManager.ConversationCreate() {

						@Override
						public void onSuccess(Conversation conversation) {
							MessageBean msg = ConversationService.getInstance().toMessageBean(
									ConversationService.getInstance().findConversationById(conversation.getConversationId()));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									openConversation(msg);
								}

								private void openConversation(final MessageBean messageBean) {
									// Open conversation activity
									if (getActivity() != null && !getActivity().isFinishing()) {
										populateMessage(messageBean);
									}
									AppUtils.dismissProgressDialog();
								}
							});
						}

						@Override
						public void onError(int errorCode) {
							ToastHelper.showToast(getHostContext(),
									getHostContext().getString(R.string.chat_error));
							AppUtils.dismissProgressDialog();
						}
					};
					ArrayList<String> list = new ArrayList<>();
					boolean isEmail = false;
					for (int i = 0; i < recipientsInput.getObjects().size(); i++) {
						ContactInfo contactInfo = recipientsInput.getObjects().get(i);
						// Each recipient with a jid contributes one address: the record's email if
						// present, otherwise its phone number. isEmail is overwritten per
						// recipient, so it describes the last address added.
						if (contactInfo != null && contactInfo.getJid() != null) {
							ContactRecord contactRecord =
									AppUtils.lookupContactRecord(contactInfo.getUserId(), contactInfo.getJid());
							if (contactRecord != null && (!TextUtils.isEmpty(contactRecord.getEmail()) ||
									!TextUtils.isEmpty(contactRecord.getPhoneNumber()))) {
								if (!TextUtils.isEmpty(contactRecord.getEmail())) {
									list.add(contactRecord.getEmail());
									isEmail = true;
								} else {
									list.add(contactRecord.getPhoneNumber());
									isEmail = false;
								}
							} else {
								String jid = contactInfo.getJid();
								int index = jid.indexOf('@');
								if (index > 0) {
									if (jid.length() > ++index) {
										String value = jid.substring(index);
										if (value.contains(".")) {
											list.add(jid);
											isEmail = true;
										}
									}
								}
							}
						}
					}

					String groupName = null;
					// Only a new space carries a name; an empty name field becomes null.
					if (chatType == 32) {
						String title = spaceNameInput.getText().toString();
						groupName = TextUtils.isEmpty(title) ? null : title;
					}
					// No usable address means no conversation can be created, so the callback's
					// error path runs with code -1. One address outside a space creates a direct
					// conversation by email or phone; everything else, including a space with one
					// member, creates a group.
					if (list.isEmpty()) {
						callback.onError(-1);
					} else if (list.size() == 1 && chatType != 32) {
						if (isEmail) {
							ConversationService.getInstance().createConversationByEmail(list.get(0), text, callback);
						} else {
							ConversationService.getInstance().createConversationByPhone(list.get(0), text, callback);
						}
					} else {
						ConversationService.getInstance().createGroupConversation(
								groupName,
								list.toArray(new String[0]),
								text, callback);
					}
				} else {
					// With conversations disabled the message is built and sent directly.
					populateMessage(new MessageBean());
				}
			} else {
				((BaseActivity)getActivity()).showErrorDialog(getString(R.string.max_limit_group_title),
						String.format(getString(R.string.max_limit_group_body),
						String.valueOf(getMaxGroupSize())));
			}
		} else {
			Logger.debug(TAG, "Empty chat messages are ignored.");
		}
	}

	private void updateRecipientLimit() {
		// The label appears only above the cap, showing count over cap, such as "12/10" for 12
		// recipients and a cap of 10.
		if (recipientsInput.getObjects().size() > getMaxGroupSize()) {
			maxLimitView.setText(recipientsInput.getObjects().size()
					+ "/" + getMaxGroupSize());
			maxLimitView.setVisibility(View.VISIBLE);
		} else {
			maxLimitView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onTokenAdded(Object token) {
		// Send is enabled here only when no tokens are recorded yet, the button is disabled,
		// messaging is allowed, and the added contact's jid equals the current user's jid,
		// ignoring case.
		if (recipientsInput.getObjects().size() == 0
				&& !sendButton.isEnabled()
				&& token instanceof ContactInfo) {
			ContactInfo contactInfo = (ContactInfo) token;
			if (getActivity() != null && canMessage) {
				ContactInfo own = CallSessionManager.getInstance().getCurrentContact();
				if (own != null && own.getJid() != null && own.getJid().equalsIgnoreCase(contactInfo.getJid())) {
					if (sendButton != null) {
						sendButton.setEnabled(true);
					}
				}
			}
		}
		updateRecipientLimit();
	}

	@Override
	public void onTokenRemoved(Object token) {
		if (token != null && token instanceof ContactInfo) {
			ContactInfo contactInfo = (ContactInfo) token;
			// When one token remains and the removed token was the user's own contact, send is
			// disabled and the method returns without updating the limit label.
			if (recipientsInput.getObjects().size() == 1 && getActivity() != null) {
				ContactInfo own = CallSessionManager.getInstance().getCurrentContact();
				if (own != null && own.getJid() != null && own.getJid().equalsIgnoreCase(contactInfo.getJid())) {
					if (sendButton != null) {
						sendButton.setEnabled(false);
						return;
					}
				}
			}
			// A removed contact unknown to CallSessionManager is linked to the matching record
			// from the completion helper's search results, matched by exact jid.
			Contact info = CallSessionManager.getInstance().findContact(contactInfo.getJid());
			if (info == null && completionHelper != null) {
				if (completionHelper.getContacts() != null) {
					for (ContactInfo contact : completionHelper.getContacts()) {
						if (contact != null && !TextUtils.isEmpty(contact.getJid()) && contact.getJid().equals(contactInfo.getJid())) {
							CallSessionManager.getInstance().linkContact(CallSessionManager.getInstance().getRecordFor(contact), contactInfo.getJid());
						}
					}
				}
			}
			updateRecipientLimit();
		}
	}

	@Override
	public void onTokenCleared() {

	}

	@Override
	public void onContactSelected(ContactInfo contactInfo) {

	}

	@Override
	public void hideLoading() {
		// Hides the search spinner that onTextChanged shows.
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Fetches views and initializes various UI elements programmatically
	 */
	public void initViews(View v) {
		titleView = (TextView) v.findViewById(R.id.toolbar_title);
		backButton = (ImageView) v.findViewById(R.id.back);
		backButton.setImageDrawable(AppUtils.getTintedDrawable(2131230823, R.color.PrimaryText));
		backButton.setOnClickListener(this);
		spaceHeader = (RelativeLayout) v.findViewById(R.id.spaceHeader);
		spaceNameInput = (EditText) v.findViewById(R.id.spaceName);
		recipientsInput = (ContactsCompletionView) v.findViewById(R.id.to);
		// The cap from getMaxGroupSize limits how many tokens the field accepts; chatType is
		// passed on so the field can apply kind-specific rules, which requires chatType to be set
		// before this runs.
		recipientsInput.setMaxTokenLimit(getMaxGroupSize());
		recipientsInput.setMessageType(chatType);
		recipientsInput.setDefaultTextColor(BrandingHelper.getBrandedColor(getContext(),
				R.color.PrimaryButton));
		recipientsInput.setLimitColor(BrandingHelper.getBrandedColor(getContext(),
				R.color.SymbolicRed));
		TextView toLabel = (TextView) v.findViewById(R.id.toView);
		toLabel.setTextColor(BrandingHelper.getBrandedColor(getContext(),
				R.color.SecondaryContentText));
		recipientsInput.setDropDownBackgroundResource(R.color.ContentBackground);
		maxLimitView = (TextView) v.findViewById(R.id.max_limit);
		maxLimitView.setTextColor(BrandingHelper.getBrandedColor(getContext(),
				R.color.PrimaryContentText));
		smsToInput = (EditText) v.findViewById(R.id.smsTo);
		chatList = (ListView) v.findViewById(R.id.chat_listView);
		chatList.setBackgroundColor(BrandingHelper.getBrandedColor(getHostContext(), R.color.ProfileBackground));
		// Duplicates are refused, commas separate tokens, and free typing stays allowed so an
		// address not in contacts can be entered as text.
		recipientsInput.setAllowDuplicates(false);
		MultiAutoCompleteTextView.Tokenizer tokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
		recipientsInput.setTokenizer(tokenizer);
		recipientsInput.setTokenListener(this);
		recipientsInput.setSupportsNullFilter(false);
		recipientsInput.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
		recipientsInput.setPreventFreeTyping(false);

		// Prefilled members skip any that match the user's own jid, email, phone number or name;
		// the field then loses focus so the prefilled tokens are not edited.
		if (members != null && members.size() > 0) {
			for (ContactInfo contactInfo : members) {
				if (isOwnContact(contactInfo.getJid()) ||
						isOwnContact(contactInfo.getEmail()) ||
						isOwnContact(contactInfo.getPhoneNumber()) ||
						isOwnContact(contactInfo.getName())) {
					Logger.debug(TAG, "Can't add own contact");
				} else {
					recipientsInput.addObject(contactInfo);
				}
			}
			recipientsInput.clearFocus();
		}

		recipientsInput.addTextChangedListener(this);
		// The completion helper reports selections, searches and token changes back to this
		// fragment; it is released in onDestroy.
		completionHelper = new CompletionHelper<>(getHostContext(), recipientsInput, 3);
		completionHelper.setContactSelectedListener(this);
		completionHelper.setSearchListener(this);
		completionHelper.setCancelListener(null);
		completionHelper.setTokenListener(this);
		completionHelper.init(this, v);
		sendButton = (TextView) v.findViewById(R.id.sendMessage);
		sendButton.setTextColor(BrandingHelper.createPrimaryButtonColors(getContext()));
		sendButton.setOnClickListener(this);
		// Send and add-participants start disabled; the text watchers below and afterTextChanged
		// enable them once the inputs qualify.
		sendButton.setEnabled(false);
		addParticipantView = v.findViewById(R.id.add_participant_view);
		addParticipantsButton = (TextView) v.findViewById(R.id.add_participants);
		addParticipantsButton.setTextColor(BrandingHelper.createPrimaryButtonColors(getContext()));
		addParticipantsButton.setOnClickListener(this);
		addParticipantsButton.setEnabled(false);
		messageInput = (EditText) v.findViewById(R.id.messageComposeEdtText);
		BrandingHelper.applyEditTextCursorColor(messageInput, R.color.PrimaryContentText);
		messageInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		// One watcher serves the space name, message and SMS number fields, recomputing send state
		// from isSendEnabled on every edit.
		TextWatcher inputWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				boolean enabled = isSendEnabled();
				sendButton.setEnabled(enabled);
			}
		};

		spaceNameInput.addTextChangedListener(inputWatcher);
		messageInput.addTextChangedListener(inputWatcher);
		smsToInput.addTextChangedListener(inputWatcher);
		recipientsInput.requestFocus();
		progressBar = (ProgressBar) v.findViewById(R.id.spinner);

		slidingLayer = (SlidingLayer) v.findViewById(R.id.slidingLayer);
		// Positions the avatar-picking layer and gives it full width and a fixed height from a
		// dimension resource.
		slidingLayer.setStickTo(-4);

		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
		rllp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		rllp.height = getResources().getDimensionPixelSize(R.dimen.pick_avatar_layer_height);
		slidingLayer.setLayoutParams(rllp);
		newMessageCheck = (CheckBox) v.findViewById(R.id.new_message);
		Drawable checkboxDrawable = AppUtils.getCheckboxDrawable(R.drawable.checkbox_selector, R.color.PrimaryBackground);
		newMessageCheck.setButtonDrawable(checkboxDrawable);
		newBroadcastCheck = (CheckBox) v.findViewById(R.id.new_broadcast);
		broadcastAllCheck = (CheckBox) v.findViewById(R.id.broadcast_all);
		broadcastIcon = (ImageView) v.findViewById(R.id.broadcast);
		gradientView = (ImageView) v.findViewById(R.id.gradient);
		repliesView = v.findViewById(R.id.repliesView);
		slideSwitch = (SwitchCompat) v.findViewById(R.id.slideswitch);
		BrandingHelper.applySwitchColors(slideSwitch,
				BrandingHelper.getBrandedColor(getContext(), R.color.WidgetOn));
		// The switch starts unchecked, so broadcasts default to the "groupalert" type in
		// populateMessage until it is turned on.
		slideSwitch.setChecked(false);
		slideSwitchListener = new SlideSwitchListener();
		slideSwitch.setOnCheckedChangeListener(slideSwitchListener);
		AppUtils.tintImageView(broadcastIcon, R.color.DimmedText);
		// Each kind sets title, hints and which controls are visible; an unlisted chatType leaves
		// the layout defaults.
		switch (chatType) {
			case 32:
				titleView.setText(R.string.new_space);
				toLabel.setText(R.string.new_space_add_members);
				sendButton.setVisibility(View.VISIBLE);
				addParticipantView.setVisibility(View.GONE);
				messageInput.setVisibility(View.VISIBLE);
				messageInput.setHint(getString(R.string.chat_hint));
				spaceHeader.setVisibility(View.VISIBLE);
				broadcastIcon.setVisibility(View.GONE);
				repliesView.setVisibility(View.GONE);
				break;
			case 2:
				titleView.setText(R.string.new_message);
				sendButton.setVisibility(View.VISIBLE);
				addParticipantView.setVisibility(View.GONE);
				messageInput.setVisibility(View.VISIBLE);
				messageInput.setHint(getString(R.string.chat_hint));
				broadcastIcon.setVisibility(View.GONE);
				repliesView.setVisibility(View.GONE);
				spaceHeader.setVisibility(View.GONE);
				broadcastIcon.setVisibility(View.GONE);
				repliesView.setVisibility(View.GONE);
				break;
			case 4:
				titleView.setText(R.string.new_broadcast);
				sendButton.setVisibility(View.VISIBLE);
				addParticipantView.setVisibility(View.GONE);
				messageInput.setVisibility(View.VISIBLE);
				messageInput.setHint(getString(R.string.broadcast_hint));
				spaceHeader.setVisibility(View.GONE);
				broadcastIcon.setVisibility(View.VISIBLE);
				repliesView.setVisibility(View.GONE);
				break;
			case 8:
				// Broadcast-to-all shows a single placeholder token named after the domain and
				// moves focus to the message, since there are no recipients to pick.
				ContactInfo contactInfo = new ContactInfo();
				contactInfo.setDisplayName(AppUtils.getDomain());
				recipientsInput.addObject(contactInfo);
				titleView.setText(R.string.broadcast_all);
				sendButton.setVisibility(View.VISIBLE);
				addParticipantView.setVisibility(View.GONE);
				messageInput.setVisibility(View.VISIBLE);
				messageInput.setHint(getString(R.string.broadcast_hint));
				spaceHeader.setVisibility(View.GONE);
				broadcastIcon.setVisibility(View.VISIBLE);
				repliesView.setVisibility(View.GONE);
				recipientsInput.clearFocus();
				messageInput.requestFocus();
				break;
			case 16:
				titleView.setText(R.string.new_sms_message);
				if (smsIcon != null) {
					smsIcon.setVisibility(View.GONE);
				}
				sendButton.setVisibility(View.VISIBLE);
				addParticipantView.setVisibility(View.GONE);
				messageInput.setVisibility(View.VISIBLE);
				messageInput.setHint(R.string.new_sms_message_hint);
				spaceHeader.setVisibility(View.GONE);
				// SMS swaps the token field for the plain smsTo field, which isSendEnabled and
				// populateMessage then read instead.
				recipientsInput.setInputType(InputType.TYPE_CLASS_PHONE);
				recipientsInput.setVisibility(View.GONE);
				smsToInput.setVisibility(View.VISIBLE);
				break;
			case 64:
				// Adding participants hides the message field and send button and shows the
				// add-participants button instead.
				titleView.setText(R.string.new_space_add_members);
				toLabel.setText(R.string.add);
				sendButton.setVisibility(View.GONE);
				addParticipantView.setVisibility(View.VISIBLE);
				messageInput.setVisibility(View.GONE);
				broadcastIcon.setVisibility(View.GONE);
				repliesView.setVisibility(View.GONE);
				spaceHeader.setVisibility(View.GONE);
				broadcastIcon.setVisibility(View.GONE);
				repliesView.setVisibility(View.GONE);
				break;
		}

		// Shared text is set after the watchers are attached, so a non-empty prefill immediately
		// re-evaluates send state.
		messageInput.setText(sharedText);
		if (AppUtils.isEnterKeySendEnabled()) {
			messageInput.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter sends only when the send button is enabled; otherwise the key falls
					// through to the field.
					if (sendButton.isEnabled() && keyCode == KeyEvent.KEYCODE_ENTER) {
						sendButton.performClick();
						return true;
					}
					return false;
				}
			});
			messageInput.setOnEditorActionListener(AppUtils.createEditorActionListener(messageInput));
		}
	}

	public boolean isSendEnabled() {
		// All must hold: recipient text (smsTo for SMS) non-empty, messaging allowed, message
		// non-empty, a space name when chatType is 32, and sending permitted. For example, kind 32
		// with recipients and a message but an empty name returns false.
		return !TextUtils.isEmpty(chatType == 16 ? smsToInput.getText() : recipientsInput.getText())
				&& canMessage
				&& !TextUtils.isEmpty(messageInput.getText())
				&& (chatType != 32
				|| !TextUtils.isEmpty(spaceNameInput.getText()))
				&& AppUtils.canSendMessages();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Watches the recipients field. The add-participants kind has no message field, so the first
	 * condition always holds for it, and its button is enabled whenever recipient text exists.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (TextUtils.isEmpty(s) || TextUtils.isEmpty(messageInput.getText())
				|| !canMessage
				|| (chatType == 32
				&& TextUtils.isEmpty(spaceNameInput.getText()))
				|| !AppUtils.canSendMessages()) {
			if (chatType == 64
					&& !TextUtils.isEmpty(s)) {
				addParticipantsButton.setEnabled(true);
			} else {
				sendButton.setEnabled(false);
				addParticipantsButton.setEnabled(false);
			}
		} else {
			sendButton.setEnabled(true);
			// The suggestion list is dismissed while the whole text, or the last comma-separated
			// piece, is shorter than the minimum search length: with a minimum of 3, "bob, al"
			// splits into "bob" and " al", and "al" has 2 characters, so the dropdown closes.
			if (s.length() < AppUtils.getMinSearchLength()) {
				recipientsInput.dismissDropDown();
			} else if (s.toString().contains(",")) {
				String[] tokens = s.toString().trim().split(",");
				if (tokens.length > 0 && tokens[tokens.length - 1].trim().length() < AppUtils.getMinSearchLength()) {
					recipientsInput.dismissDropDown();
				}
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String textSearch = "";
		// SMS entry is not searched. A term is emitted for every change: the trimmed last
		// comma-separated piece, such as "al" for "bob, al", or an empty string when the text ends
		// with a comma or is blank, which lets the debounced search reset.
		if (chatType != 16) {
			if (s != null && !s.toString().trim().endsWith(",")) {
				String[] tokens = s.toString().trim().split(",");
				Logger.debug(TAG, "Query String  onTextChanged::" + tokens[tokens.length - 1]);
				if (tokens[tokens.length - 1].trim().length() >= 1) {
					progressBar.setVisibility(View.VISIBLE);
					textSearch = tokens[tokens.length - 1].trim();
				}
			}
			searchSubject.onNext(textSearch);
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent because the dialog hosts the view; the layout listener added
		// here must be removed in onDestroyView.
		rootView = inflater.inflate(R.layout.fragment_new_chat, null, false);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		toolbar = (Toolbar) rootView.findViewById(R.id.content_tool_bar);
		toolbar.setBackgroundColor(BrandingHelper.getBrandedColor(getContext(),
				R.color.PrimaryBackground));
		toolbar.setVisibility(View.VISIBLE);

		setupToolbar(toolbar);
		// Outside touches do not dismiss the dialog, so a half-written message is not lost.
		getDialog().setCanceledOnTouchOutside(false);
		return rootView;
	}

	@Override
	public void onConnectionChanged(boolean connected) {
		super.onConnectionChanged(connected);
		// Losing connection always disables send; regaining it re-applies the normal rules.
		sendButton.setEnabled(connected && isSendEnabled());
	}

	@Override
	public void onOpen() {
		gradientView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadComplete() {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes above 65536 are reduced to their remainder, so 66770 becomes 1234 and
		// still matches the voice request below.
		if (requestCode > (1 << 16)) {
			requestCode = requestCode % (1 << 16);
		}
		switch (requestCode) {
			case 1234:
				if (resultCode == Activity.RESULT_OK) {
					ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (results != null && results.size() > 0) {
						// Of up to five recognition results, the last one replaces the message
						// text.
						messageInput.setText(results.get(results.size() - 1));
					}
				}
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The three kind checkboxes act as one choice: checking one unchecks the others, sets
		// chatType, title, hint and broadcast icon, then clicks the title to close the chooser.
		// Unchecking events from those setChecked calls re-enter this method and do nothing.
		switch (buttonView.getId()) {
			case R.id.new_message:
				if (isChecked) {
					// Recipient text equal to the domain is left over from broadcast-to-all, so it
					// is cleared when switching to a kind that needs real recipients.
					if (recipientsInput.getText().toString().equalsIgnoreCase(AppUtils.getDomain())) {
						recipientsInput.setText("");
					}
					newBroadcastCheck.setChecked(false);
					broadcastAllCheck.setChecked(false);
					chatType = 2;
					titleView.setText(R.string.notification_new_message);
					messageInput.setHint(getString(R.string.chat_hint));
					broadcastIcon.setVisibility(View.GONE);
					titleView.performClick();
				}
				break;
			case R.id.new_broadcast:
				if (isChecked) {
					if (recipientsInput.getText().toString().equalsIgnoreCase(AppUtils.getDomain())) {
						recipientsInput.setText("");
					}
					newMessageCheck.setChecked(false);
					broadcastAllCheck.setChecked(false);
					chatType = 4;
					titleView.setText(R.string.new_broadcast);
					messageInput.setHint(getString(R.string.broadcast_hint));
					broadcastIcon.setVisibility(View.VISIBLE);
					titleView.performClick();
				}
				break;
			case R.id.broadcast_all:
				if (isChecked) {
					recipientsInput.setText(AppUtils.getDomain());
					newMessageCheck.setChecked(false);
					newBroadcastCheck.setChecked(false);
					chatType = 8;
					titleView.setText(R.string.broadcast_all);
					messageInput.setHint(getString(R.string.broadcast_hint));
					broadcastIcon.setVisibility(View.VISIBLE);
					titleView.performClick();
				}
				break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.add_participants: {
				ArrayList<String> list = new ArrayList<>();
				// Only recipients with a jid and a stored record contribute, preferring email over
				// phone; others are skipped, and the dialog closes right after the request is
				// made.
				for (int i = 0; i < recipientsInput.getObjects().size(); i++) {
					ContactInfo contactInfo = recipientsInput.getObjects().get(i);
					if (contactInfo != null && contactInfo.getJid() != null) {
						ContactRecord contactRecord =
								AppUtils.lookupContactRecord(contactInfo.getUserId(), contactInfo.getJid());
						if (contactRecord != null) {
							if (!TextUtils.isEmpty(contactRecord.getEmail())) {
								list.add(contactRecord.getEmail());
							} else if (!TextUtils.isEmpty(contactRecord.getPhoneNumber())) {
								list.add(contactRecord.getPhoneNumber());
							}
						}
					}
				}
				ConversationService.getInstance().addParticipants(conversationId, list);
				dismiss();
			}
			break;
			case R.id.back:
			case R.id.cancel:
				dismiss();
				break;
			case R.id.toolbar_title:
				toggleSlidingLayer();
				break;
			case R.id.voiceCommandMsg:
				Logger.debug(TAG, "Onclick of Voice Icon");
				// Starts free-form speech recognition with up to 5 results; the request code 1234
				// is matched in onActivityResult.
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
				startActivityForResult(intent, 1234);
				break;
			case R.id.sendMedia:
			case R.id.sendMediaLayout:
				View imageView = view.findViewById(R.id.sendMedia);
				Logger.debug(TAG, "Onclick of Camera Icon");
				// The media menu is offered only once at least one recipient token exists.
				if (recipientsInput.getObjects().size() > 0) {
					AppUtils.showMediaMenu(this, imageView);
				}
				break;
			case R.id.sendMessage:
				// Broadcast-to-all needs a positive confirmation naming the domain before
				// sendMessage runs.
				if (chatType == 8) {
					AppUtils.showConfirmDialog(getActivity(), getString(R.string.broadcast_all),
							String.format(getString(R.string.broadcast_all_body), AppUtils.getDomain()),
							getString(R.string.send), getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										sendMessage();
									}
								}
							});
				} else {
					sendMessage();
				}
				break;
		}
	}

	@Override
	public void onClose() {
		gradientView.setVisibility(View.GONE);
	}

	/**
	 * Triggered when a configuration change occurs, like when a phone is rotated while
	 * the activity is open.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// On phones, landscape switches to pan mode and re-checks the keyboard, while portrait
		// switches to resize mode and always shows the content again, undoing any hiding done by
		// adjustForKeyboard.
		super.onConfigurationChanged(newConfig);

		if (!getResources().getBoolean(R.bool.isTablet)) {
			//landscape mode
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getActivity().getWindow()
						.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				adjustForKeyboard();
			} else {
				getActivity().getWindow()
						.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				if (!getResources().getBoolean(R.bool.isTablet)) {
					setContentVisibility(View.VISIBLE);
				}

			}
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tablets show a titled-less windowed dialog, phones a frameless one; the style must be
		// set here, before the dialog is created.
		if (getResources().getBoolean(R.bool.isTablet)) {
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ChatWindowDialogTheme);
		} else {
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Inflates the shared profile menu, hides its clear item, and routes every remaining item
		// to onMenuItemClick.
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		menu.setHeaderTitle(getString(R.string.send_media));
		inflater.inflate(R.menu.user_profile_menu, menu);
		menu.findItem(R.id.clear).setVisible(false);
		int size = menu.size();
		for (int i = 0; i < size; i++) {
			menu.getItem(i).setOnMenuItemClickListener(this);
		}
	}

	@Override
	public void onDestroy() {
		// The completion helper is created in initViews, so it is null if the view was never set
		// up.
		if (completionHelper != null) {
			completionHelper.release();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		hideKeyboard();
		// Removal needs rootView, so this runs before super tears the view down.
		rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		super.onDestroyView();
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		// Camera and gallery open the image picker; the result is still passed on to
		// onOptionsItemSelected.
		switch (menuItem.getItemId()) {
			case R.id.camera:
				ImagePicker.openCamera(this);
				break;
			case R.id.gallery:
				ImagePicker.openGallery(this);
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the list keep handling the touch after the keyboard is hidden.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideKeyboard();
		}
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle bundle = getArguments();
		// Fragment arguments take precedence over saved state, so a recreated fragment reads its
		// original arguments.
		if (bundle != null) {
			savedInstanceState = bundle;
		}
		if (savedInstanceState != null) {
			fromFab = savedInstanceState.getBoolean(getString(R.string.from_fab), false);
			chatType = savedInstanceState.getInt("chat_type", 2);
			conversationId = savedInstanceState.getString("conversation_id", null);
			// Adding participants has no target without a conversation id, so the dialog closes
			// before any view setup.
			if (chatType == 64 && conversationId == null) {
				dismiss();
				return;
			}
			sharedText = savedInstanceState.getString("shared_text");
			List members = (List) savedInstanceState.getSerializable("members");
			if (members != null && members.size() > 0) {
				// Members may arrive as stored Contact entries, converted through
				// CallSessionManager, or already as ContactInfo; the first element decides which
				// for the whole list.
				if (members.get(0) instanceof Contact) {
					this.members = CallSessionManager.getInstance().getContactInfos(members);
				} else {
					this.members = new ArrayList<ContactInfo>(members);
				}
			}
		}

		// The soft-input mode for the current orientation is set on phones here, as
		// onConfigurationChanged does on later rotations.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			//landscape mode
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			} else {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		}
		canMessage = AppState.getInstance().isLoggedIn() && AppUtils.isMessagingEnabled();
		// initViews must run before the configure methods, which attach listeners to views it
		// looks up.
		initViews(view);
		configureTokens();
		configureContacts();
		configureSearch();
		// Debounced contact search on the recipients text
		searchSubject.debounce(400, TimeUnit.MILLISECONDS)
				.map(query -> query)
				.observeOn(Schedulers.io())
				.subscribe(new DisposableObserver<String>() {

					@Override
					public void onNext(String value) {
						Logger.debug(TAG, "SearchString");
						searchContacts(value);
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onComplete() {
					}
				});
	}

	/**
	 * The message-kind chooser: the title opens it, the checkboxes pick the kind.
	 */
	public void configureTokens() {
		titleView.setOnClickListener(this);
		slidingLayer.setSlidingLayerListener(this);
		newMessageCheck.setOnCheckedChangeListener(this);
		newBroadcastCheck.setOnCheckedChangeListener(this);
		broadcastAllCheck.setOnCheckedChangeListener(this);
	}

	/**
	 * The compose actions: dictation and a photo for the recipients.
	 */
	public void configureContacts() {
		rootView.findViewById(R.id.voiceCommandMsg).setOnClickListener(this);
		rootView.findViewById(R.id.sendMediaLayout).setOnClickListener(this);
	}

	/**
	 * A touch outside the fields hides the keyboard over the suggestions.
	 */
	public void configureSearch() {
		chatList.setOnTouchListener(this);
	}

	@Override
	public void onSearchResults(ArrayList<ContactInfo> objects) {
	}

	@Override
	public void onSearchCancelled() {

	}

	public class SlideSwitchListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean checked) {

		}

	}

}

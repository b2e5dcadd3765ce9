/*
 * Shows one conversation window inside a ChatPagerFragment. It takes the MessageBean from its
 * arguments and reloads it from ChatManager, then derives the window id, chat type and room JID
 * that later steps use. After a 210 ms delay it binds views to the parent's toolbar and its own
 * layout, then observes ChatViewModel items for the window and pushes each list into ChatAdapter.
 * The chat type decides whether the user sees a compose area, a read-only banner or room join
 * controls, and it shapes the toolbar title, subtitle and options menu. Observers are attached in
 * onStart and detached in onStop and onDestroyView.
 */
package org.belrito.iris.fragments;

import common.core.lib.model.contact.ContactInfo;
import common.core.lib.logging.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import app.client.core.analytics.Analytics;
import app.client.core.model.ChatItem;
import app.client.core.ui.CallDialogFragment;
import app.client.core.manager.CallDialer;
import app.client.core.manager.CallSessionManager;
import app.client.core.manager.ChatManager;
import app.client.core.manager.ConnectivityChecker;
import app.client.core.manager.HubManager;
import app.client.core.manager.PresenceManager2;
import app.client.core.manager.RoomInvitationManager;
import app.client.core.manager.RoomStatusManager;
import app.client.core.messaging.SessionManager;
import app.client.core.viewmodel.ChatViewModel;
import app.client.core.viewmodel.ContactViewModel;

import com.broadcloudpbx.connect.R;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ChatAdapter;
import org.belrito.iris.crop.ImagePicker;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.Member;
import org.belrito.iris.util.AppState;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.ConfigPrefs;

public class ConversationFragment extends BaseChatFragment implements View.OnClickListener,
        MenuItem.OnMenuItemClickListener {

    public static final String TAG = ConversationFragment.class.getSimpleName();
    /**
     * Created in onCreateView and shared by both change sources: it is added to ChatManager and
     * registered with RoomInvitationManager in onStart, so one callback handles message, contact
     * and room updates.
     */
    private ContentObserver chatObserver = null;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Built when the fragment is constructed. It runs the delayed view setup, the content observer
     * callbacks and the delayed list refresh, and all of its pending work is removed in
     * onDestroyView.
     */
    private Handler handler = new Handler();
    /**
     * Kept between calls to updateTitleAndSubtitle: it is overwritten only when a contact is
     * found, and it falls back to the message's contact id when still empty.
     */
    private String contactName;
    private String statusText;
    /**
     * Filled only for groupalias, groupalert and groupbroadcast windows. When it is non-null,
     * sendMessage attaches these members as the recipient list of every outgoing message.
     */
    private List<Member> members;
    private ChatManager chatManager;
    private ArrayList<ChatItem> chatItems;
    private RecyclerView chatList;
    private LinearLayoutManager layoutManager;
    private ChatAdapter chatAdapter;
    private EditText messageEditText;
    private ImageView helpIcon;
    private PresenceBean presence;
    private TextView sendButton;
    private ImageView mediaIcon;
    /**
     * Window the conversation belongs to. It keys the ChatViewModel query, the read-state and
     * delete calls, and the window id stamped on sent messages.
     */
    private String windowId;
    /**
     * Read from the nested chatwindowBundle and passed to ChatAdapter. When it is non-empty, the
     * first list update scrolls to the opened message instead of the bottom.
     */
    private String queryString;
    private String actionString;

    private View composeView;
    private View readOnlyView;
    private TextView readOnlyMessageText;
    private View rootView;
    /**
     * Message id to scroll to on the next list update. scrollToMessage clears it after one
     * attempt, whether or not a match was found.
     */
    private String pendingScrollMessageId;
    /**
     * The conversation's defining message, replaced by the stored copy in loadChatDetails. Most
     * click, menu and title handlers dereference it directly, so they expect it to be set by
     * onViewCreated.
     */
    private MessageBean message;
    /**
     * When true, updateTitleAndSubtitle leaves the title and presence subtitle alone and only
     * refreshes participant names.
     */
    private boolean pagingEnabled = false;
    private String domain;
    /**
     * Address used for sending and room checks: the recipient for outgoing windows, the sender for
     * incoming ones, and for group chats the room id resolved through RoomStatusManager.
     */
    private String roomJid;
    /**
     * Copied from the message type and compared case-insensitively all over the fragment. It
     * selects the compose or read-only layout, the title and the menu items.
     */
    private String chatType;
    private TextView joinRoomButton;
    private Button webexJoinButton;
    private TextView webexMeetingText;
    private RelativeLayout webexJoinLayout;
    private ImageView broadcastIcon;
    /**
     * Contacts built by updateParticipantNames, excluding the user. It is handed to the member
     * list or the common dialog when the subtitle or action_user is tapped.
     */
    private ArrayList<Contact> participants;
    private TextView replyToView;
    private Toolbar toolbar;
    /**
     * Display height in pixels, set in onCreate and on configuration changes. It is the baseline
     * for the keyboard detection threshold.
     */
    private int screenHeight;
    /**
     * Keyboard visibility stream. It is created once per start and disposed and nulled in onStop
     * so the next onStart can subscribe again.
     */
    private Disposable chatSubscription;
    /**
     * Gates the send button. Because setupViews only re-checks it while it is still true, it can
     * only go from true to false over the fragment's life.
     */
    private boolean voiceInputEnabled = true;
    private ChatViewModel chatViewModel;
    private ContactViewModel contactViewModel;
    /**
     * Latest ContactInfo delivered by contactInfoObserver. The call, room dial and menu visibility
     * checks use it, and it stays null until the view model first emits.
     */
    private ContactInfo contactInfo;
    private View joinRoomParent;
    private View.OnClickListener menuClickListener;

    /**
     * The failed MessageBean travels as the tapped error icon's tag. Choosing try again resends
     * its body with its original msgId, so the retry keeps the same id. Cancel does nothing.
     */
    private void showSendFailureDialog(View view) {
        final MessageBean failedMessage = (MessageBean) view.getTag();
        AppUtils.showConfirmDialog(getActivity(), getActivity().getString(R.string.error), getActivity().getString(R.string.unable_to_deliver_message),
                getActivity().getString(R.string.try_again), getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (failedMessage != null) {
                            sendMessage(failedMessage.getBody(), failedMessage.getMsgId());
                        }
                    }
                });
    }

    /**
     * Runs during onDestroyView. Any exception from the service lookup or the hide call is logged
     * instead of thrown, so the rest of the view teardown still happens.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSafeContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageEditText.getApplicationWindowToken(), 0);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * On phones whose landing page is messaging, the activity's options menu is invalidated so it
     * is rebuilt. In every other case the toolbar menu captured in setupViews is re-prepared in
     * place. Nothing happens while the fragment is detached or before setupViews has stored the
     * toolbar.
     */
    private void refreshOptionsMenu() {
        if (getActivity() == null) {
            return;
        }
        DeploymentModel.TargetType entryMode = ((HomeScreenActivity) getActivity()).getLandingPage();
        boolean invalidateMenu = entryMode == DeploymentModel.TargetType.MESSAGING && !getResources().getBoolean(R.bool.isTablet);
        if (invalidateMenu) {
            getActivity().invalidateOptionsMenu();
        } else if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    /**
     * Emits true whenever a layout pass leaves the visible window frame more than 15% shorter than
     * screenHeight, and false otherwise. Example: screenHeight 2000 and a visible frame of 1400
     * differ by 600, above the 300 threshold, so true is emitted. setCancellable removes the
     * layout listener when the subscription is disposed.
     */
    private void observeKeyboardVisibility(final ObservableEmitter<Boolean> emitter) throws Exception {
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                int heightDiff = screenHeight - visibleFrame.height();

                if (heightDiff > screenHeight * 0.15) {
                    emitter.onNext(true);
                } else {
                    emitter.onNext(false);
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        emitter.setCancellable(() -> removeLayoutListener(listener));
    }

    private void scrollToBottomIfNeeded(Boolean hasKeyboard) throws Exception {
        // Only a true value (keyboard shown) scrolls. It smooth-scrolls toward the adapter's item
        // count so the latest messages stay in view above the keyboard. Empty lists are left
        // alone.
        if (hasKeyboard) {
            if (chatAdapter != null && chatAdapter.getItemCount() > 0) {
                layoutManager.smoothScrollToPosition(chatList, null, chatAdapter.getItemCount());
            }
        }
    }

    /**
     * Hands the JID and the current conversation's message type to the activity's
     * handleContactBundle, which picks the profile to show. It returns early for an empty JID or a
     * detached fragment.
     */
    private void openChatProfile(final String jid) {
        if (TextUtils.isEmpty(jid) || getActivity() == null) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("contactId", jid);
        b.putString("msgType", message.getType());
        ((HomeScreenActivity) getActivity()).handleContactBundle(b);
    }

    private void removeLayoutListener(final ViewTreeObserver.OnGlobalLayoutListener layoutListener) throws Exception {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Error path of a join started from the join button. It shows a toast and closes the progress
     * dialog. Unless the room became active anyway, it hides compose and restores the join
     * controls, putting the join label back over the joining label.
     */
    private void onJoinRoomFailed(Object ex) throws Exception {
        AppUtils.showToast(getActivity(), getString(R.string.unable_to_process),
                Toast.LENGTH_LONG);
        AppUtils.dismissProgressDialog();

        if (!RoomInvitationManager.getInstance().isRoomActive(roomJid)) {
            composeView.setVisibility(View.GONE);
            setJoinParentVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);

        }
    }

    /**
     * Same recovery as onJoinRoomFailed, used when the join was started from the
     * action_new_broadcast options item.
     */
    private void onJoinRoomFailedFromMenu(Object ex) throws Exception {
        AppUtils.showToast(getActivity(), getString(R.string.unable_to_process),
                Toast.LENGTH_LONG);
        AppUtils.dismissProgressDialog();
        if (!RoomInvitationManager.getInstance().isRoomActive(roomJid)) {
            composeView.setVisibility(View.GONE);
            setJoinParentVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }

    /**
     * Creates an empty outgoing one-to-one chat message from the user to impId and saves it when
     * ChatManager exists. It then asks the activity to open that new window.
     */
    private void startChatWith(String impId) {
        MessageBean message = new MessageBean();
        message.setBody("");
        message.setFrom(SessionManager.getInstance().getUserJid());
        message.setTo(impId);
        message.setType("chat");
        message.setLang(AppUtils.getLanguage());
        message.setCreatedTs(System.currentTimeMillis());
        message.setIsSender(true);
        if (ChatManager.getInstance() != null) {
            ChatManager.getInstance().saveMessage(message);
        }
        ((HomeScreenActivity) getActivity()).openMessage(message);
    }

    /**
     * Shows ParticipantsFragment as a dialog for roomJid through the activity's navigator. The
     * dismiss listener closes any progress dialog still open, and nothing is shown when no
     * BaseActivity is attached.
     */
    private void openParticipants() {
        Logger.debug(TAG, "Launching Participants Fragment");
        final ParticipantsFragment participantsFragment = new ParticipantsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("roomId", roomJid);
        participantsFragment.setArguments(arguments);
        participantsFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppUtils.dismissProgressDialog();
            }
        });
        BaseActivity activity = getBaseActivity();
        if (null != activity) {
            activity.getNavigator().showDialog(participantsFragment, getChildFragmentManager(), ParticipantsFragment.TAG);
        }
    }

    private void onRoomSubtitleClicked() {
        /*
        If the room is group alias, alert or broadcast then show
        a list of recipients when the subtitle has been clicked
         */
        if (chatType.equalsIgnoreCase("groupalias") ||
                chatType.equalsIgnoreCase("groupbroadcast") ||
                chatType.equalsIgnoreCase("groupalert")) {
            // Tablets show the participant list in the common dialog fragment with fragmentId
            // 2001; phones get the group member list view.
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle returnBundle = new Bundle();
                returnBundle.putInt("fragmentId", 2001);
                returnBundle.putSerializable("participantList", participants);
                ((HomeScreenActivity) getActivity()).showCommonDialogFragment(returnBundle);
            } else {
                ((HomeScreenActivity) getActivity()).showGroupMemberList(participants, null);
            }
        } else {
            // Every other type, including groupchat and one-to-one chat, opens the room
            // participant dialog for roomJid.
            openParticipants();
        }
    }

    /**
     * Called by chatItemsObserver with each new list for the window. The adapter is always cleared
     * first, so a null or empty list leaves the view blank and skips scrolling and read-state
     * updates. With items, the adapter is refilled and the scroll is posted to the RecyclerView so
     * it runs after the new rows are laid out.
     */
    public void onChatItemsChanged(final List<ChatItem> chatItems) {
        if (chatAdapter == null) return;

        int previousCount = chatAdapter.getItemCount();

        chatAdapter.clear();
        if (chatItems != null && chatItems.size() > 0) {
            onBeforeChatUpdate();
            chatAdapter.addItems(chatItems);
            chatAdapter.notifyDataSetChanged();
            chatList.post(new Runnable() {
                @Override
                public void run() {
                    scrollToMessage(chatItems);
                }
            });

            CallDialogFragment callDialogFragment = (CallDialogFragment) getActivity().getSupportFragmentManager()
                    .findFragmentByTag("calldialogfragment");
            // Unread state is marked as read unless a call dialog is showing over the conversation.
            if (getActivity() == null || getActivity().isFinishing() || (callDialogFragment != null
                    && callDialogFragment.getDialog() != null && callDialogFragment.getDialog().isShowing())) {
                return;
            }

            // If the window still has unread messages, its read state is set to 2 in ChatManager.
            // The same value goes to MenuFragment when it is present, so the side list matches.
            if (message != null) {
                if (ChatManager.getInstance().getUnreadCount(message.getWindowId()) > 0) {
                    chatManager.updateReadState(message.getWindowId(), 2);
                    MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MenuFragment.TAG);
                    if (menuFragment != null) {
                        menuFragment.updateReadState(message.getWindowId(), 2);
                    }
                }
            }
        }
    }

    /**
     * Defers openChatProfile by posting it to the main looper, so it runs after the current
     * callback returns. Nothing is posted when the fragment has no context.
     */
    private void openContactProfile(String jid) {
        if (getContext() == null) {
            return;
        }

        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(() -> openChatProfile(jid));
    }

    /**
     * Resolves whose profile a tapped message shows. Group chat messages use the participant,
     * falling back to the sender when it is empty; every other type uses the sender. Nothing opens
     * for an empty JID.
     */
    private void openProfileFromMessage(MessageBean messageBean) {
        String jid;
        String msgType = messageBean.getType();

        if (msgType.equalsIgnoreCase("groupchat") || msgType.equalsIgnoreCase("groupchatad")) {
            if (TextUtils.isEmpty(messageBean.getParticipant())) {
                jid = messageBean.getFrom();
            } else {
                jid = messageBean.getParticipant();
            }
        } else {
            jid = messageBean.getFrom();
        }
        if (TextUtils.isEmpty(jid)) {
            return;
        }
        // The message type placed in the bundle comes from the conversation's message, while the
        // JID comes from the tapped messageBean.
        Bundle b = new Bundle();
        b.putString("msgType", message.getType());
        b.putString("contactId", jid);

        // For group messages, a MUCParticipant built from the participant nickname decides guest
        // status. Guests also get a display name built from the message's guest first and last
        // names.
        if (msgType.equalsIgnoreCase("groupchat") || msgType.equalsIgnoreCase("groupchatad")) {
            MUCParticipant mucParticipant = new MUCParticipant();
            mucParticipant.setNickname(messageBean.getParticipant());

            if (mucParticipant.isGuest()) {
                b.putString("guestDisplayName",
                        AppUtils.buildFullName(messageBean.getGuestFirst(),
                                messageBean.getGuestLast()));
            }
        }
        ((HomeScreenActivity) getBaseActivity()).handleContactBundle(b);
    }

    /**
     * Reports the message type and recipient count to Analytics. When the message carries no
     * member list, the count sent is Integer.MIN_VALUE.
     */
    private void trackMessageSend(MessageBean messageBean) {
        String format = messageBean.getType();
        int count = (messageBean.getMembers() != null) ? messageBean.getMembers().size() : Integer.MIN_VALUE;
        Analytics.getInstance().trackMessageSent(format, count);
    }

    /**
     * The null check means repeated onStart calls create only one stream. distinctUntilChanged
     * passes only open and close transitions to scrollToBottomIfNeeded, not every layout pass.
     */
    private void subscribeKeyboardScroll() {
        if (chatSubscription == null) {
            chatSubscription = Observable.<Boolean>create(emitter -> observeKeyboardVisibility(emitter))
                    .distinctUntilChanged().subscribe(hasKeyboard -> scrollToBottomIfNeeded(hasKeyboard));
        }
    }

    /**
     * Only groupchat windows are changed. The room status of the other party picks the bottom
     * area: with status 1 while connected, compose or the join button depending on whether the
     * room is active; with status 2, the Webex join layout; with any other status, the read-only
     * banner. The options menu is then refreshed to match.
     */
    private void updateJoinRoomUi() {
        if ("groupchat".equalsIgnoreCase(chatType)) {

            AppUtils.dismissProgressDialog();
            String contactJID;
            // A groupchat message names the other party as its recipient when the user sent it,
            // and as its sender otherwise. Other message types use the stored contact id.
            if ("groupchat".equalsIgnoreCase(message.getType())) {
                if (message.isSender()) {
                    contactJID = message.getTo();
                } else {
                    contactJID = message.getFrom();
                }
            } else {
                contactJID = message.getContactId();
            }

            int status = RoomStatusManager.getInstance().getRoomStatus(contactJID);
            String webexURL = null;
            webexURL = RoomStatusManager.getInstance().getWebexUrl(null, contactJID);
            if (status == 1 && AppState.getInstance().isConnected()) {
                webexJoinLayout.setVisibility(View.GONE);
                // When the room is already active, compose is shown and leaveRoomIfActive
                // refreshes the room through RoomInvitationManager; otherwise the join button is
                // offered.
                if (RoomInvitationManager.getInstance().isRoomActive(roomJid)) {
                    setJoinParentVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);
                    leaveRoomIfActive();
                } else {
                    composeView.setVisibility(View.GONE);
                    setJoinParentVisibility(View.VISIBLE);
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);
                }
                readOnlyView.setVisibility(View.GONE);
            } else if (status == 2) {
                String webexLinkText = "";
                if (!TextUtils.isEmpty(webexURL)) {
                    webexLinkText = "<a href='" + webexURL + "'> " + getString(R.string.webex_my_personal_room) + "</a>";
                }
                // Status 2 hides both compose and the join button and shows the Webex layout,
                // button and meeting text inside the join parent.
                composeView.setVisibility(View.GONE);
                setJoinParentVisibility(View.VISIBLE);
                joinRoomButton.setVisibility(View.GONE);
                webexJoinLayout.setVisibility(View.VISIBLE);
                webexJoinButton.setVisibility(View.VISIBLE);
                webexMeetingText.setVisibility(View.VISIBLE);
                readOnlyView.setVisibility(View.GONE);

            } else {
                // Every other status, including offline status 1, gets the read-only banner with
                // the help icon visible.
                webexJoinLayout.setVisibility(View.GONE);
                composeView.setVisibility(View.GONE);
                setJoinParentVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);

                readOnlyMessageText.setText(getString(R.string.read_only));
                readOnlyMessageText.setTextColor(BrandingHelper.getBrandedColor(readOnlyMessageText.getContext(), R.color.DimmedText));
                helpIcon.setVisibility(View.VISIBLE);
            }

            if (status == -1) {
                readOnlyView.setVisibility(View.VISIBLE);
            }
            refreshOptionsMenu();
        }
    }

    /**
     * Prefers the stored copy of the message found by msgId. For SMS windows the custom type is
     * copied into the stored copy's type, so chatType becomes SMS. Without a stored copy, a new
     * MessageBean is built from the one passed in. Window id, domain and chat type are read from
     * the result.
     */
    private void loadChatDetails() {
        // Retrieve from db for latest details
        MessageBean detail = chatManager.getMessage(message.getMsgId());

        if (null != detail) {

            if ("SMS".equalsIgnoreCase(message.getCustomType())) {
                detail.setType(message.getCustomType());
            }

            message = detail;
        } else {
            message = new MessageBean(message);
        }
        windowId = message.getWindowId();
        domain = message.getDomain();
        chatType = message.getType();

        // Outgoing windows address the recipient and incoming ones the sender. For example, a chat
        // the user started to X gets roomJid X.
        if (AppUtils.isOutgoing(message)) {
            roomJid = message.getTo();
        } else {
            roomJid = message.getFrom();
        }

        // Group chats swap that address for the room id known to RoomStatusManager, falling back
        // to the window id when none is known.
        if ("groupchat".equalsIgnoreCase(chatType)) {
            String jid = RoomStatusManager.getInstance().getRoomId(null, roomJid);
            if (jid != null) {
                roomJid = jid;
            } else {
                roomJid = message.getWindowId();
            }
        }

        // The arguments must carry a nested chatwindowBundle. Its queryString sets up the scroll
        // target and its actionString can request an automatic join.
        Bundle bundle = getArguments().getBundle("chatwindowBundle");
        queryString = (String) bundle.get("queryString");
        actionString = (String) bundle.get("actionString");

        if (!TextUtils.isEmpty(queryString)) {
            pendingScrollMessageId = message.getMsgId();
        }

        // Only these three group types keep the member list that sendMessage attaches as
        // recipients.
        if (!TextUtils.isEmpty(chatType) && (chatType.equalsIgnoreCase("groupalias") ||
                chatType.equalsIgnoreCase("groupalert")
                || chatType.equalsIgnoreCase("groupbroadcast"))) {
            members = message.getMemberList();
        }

        // The contact JID follows the same groupchat rule as updateJoinRoomUi. ContactInfo is
        // observed for the fragment's lifetime and stored by contactInfoObserver.
        if (message != null) {
            String contactJid;
            if ("groupchat".equalsIgnoreCase(chatType)) {
                if (message.isSender()) {
                    contactJid = message.getTo();
                } else {
                    contactJid = message.getFrom();
                }
            } else {
                contactJid = message.getContactId();
            }
            contactViewModel.getContactInfo(contactJid).observe(this, contactInfoObserver);
        }

        // View binding and chat observation wait 210 ms. The runnable returns if the fragment lost
        // its arguments or activity in the meantime, and onDestroyView removes it if it is still
        // pending. The join action runs only after setupViews, because autoJoinRoom needs the join
        // controls.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getArguments() == null || getActivity() == null) {
                    return;
                }

                setupViews(getView());
                chatViewModel.getChatItems(windowId).observe(ConversationFragment.this, chatItemsObserver);
                if (!TextUtils.isEmpty(actionString) && actionString.equalsIgnoreCase("join")) {
                    autoJoinRoom();
                }

            }
        }, 210);

        // These run immediately, before the delayed setup: onViewReady wires the voice and media
        // buttons, and an already active room is refreshed.
        onViewReady();
        leaveRoomIfActive();
    }

    /**
     * Binds every view and decides the bottom area for the chat type. It assumes the parent is a
     * ChatPagerFragment, since its toolbar receives the title, subtitle and menu, and it needs
     * rootView and message set first.
     */
    public void setupViews(View view) {
        Bundle bundle = getArguments();
        int fragmentId = -1;
        boolean isSpecialFragment = false;
        if (bundle != null) {
            Bundle bundle1 = bundle.getBundle("chatwindowBundle");
            fragmentId = bundle1.getInt("fragmentId", -1);
            // A fragmentId of 2009 makes the fragment give up its own options menu: main_menu is
            // inflated straight into the parent toolbar and prepared here.
            if (fragmentId == 2009) {
                isSpecialFragment = true;
            }
        }

        ChatPagerFragment chatPagerFragment =
                ((ChatPagerFragment) getParentFragment());
        toolbar = chatPagerFragment.getToolbar();

        if (isSpecialFragment) {
            setHasOptionsMenu(false);
            toolbar.collapseActionView();
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            onPrepareOptionsMenu(toolbar.getMenu());
        }

        // Toolbar item clicks are routed into this fragment's onOptionsItemSelected, so toolbar
        // and options menu share one handler.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return ConversationFragment.this.onOptionsItemSelected(item);
            }
        });
        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setOnClickListener(this);
        subtitleView = toolbar.findViewById(R.id.toolbar_subtitle);
        subtitleView.setOnClickListener(this);
        subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        sendButton = view.findViewById(R.id.sendMessage);
        sendButton.setOnClickListener(this);
        sendButton.setEnabled(false);
        composeView = view.findViewById(R.id.composeView);
        readOnlyView = view.findViewById(R.id.readOnlyView);
        readOnlyView.setOnClickListener(this);
        BrandingHelper.applyBackgroundColor(getContext(), readOnlyView, R.color.IncomingChatBalloonBackground);

        helpIcon = view.findViewById(R.id.help);
        AppUtils.tintImageView(helpIcon, R.color.PrimaryBackground);

        readOnlyMessageText = view.findViewById(R.id.readOnlyMessage);
        messageEditText = view.findViewById(R.id.messageComposeEdtText);

        BrandingHelper.applyEditTextCursorColor(messageEditText, R.color.PrimaryContentText);

        messageEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);

        joinRoomParent = view.findViewById(R.id.joinRoomParent);
        joinRoomButton = view.findViewById(R.id.joinRoomButton);
        joinRoomButton.setTextColor(BrandingHelper.getBrandedColor(getContext(), R.color.TertiaryBackground));
        joinRoomButton.setText(R.string.join_room);
        joinRoomButton.setOnClickListener(this);
        webexJoinLayout = (RelativeLayout) view.findViewById(R.id.webexJoinRoomLayout);
        webexJoinButton = view.findViewById(R.id.webexJoinRoomButton);
        webexJoinButton.setTextColor(BrandingHelper.getBrandedColor(getContext(), R.color.PrimaryButtonReverse));
        webexJoinButton.setOnClickListener(this);
        webexMeetingText = view.findViewById(R.id.webex_meeting);
        BrandingHelper.applyLoginButtonStyle(getActivity(), webexJoinButton);

        // Checked once per setup while still true. Being offline, or not being allowed to send
        // messages, disables sending for the rest of the fragment's life.
        if (voiceInputEnabled) {
            voiceInputEnabled = AppState.getInstance().isConnected() && AppUtils.canSendMessages();
        }

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button is enabled only while the box holds text and sending is allowed.
                // Whitespace counts as text here, but onClick ignores it.
                if (!TextUtils.isEmpty(editable.toString()) && voiceInputEnabled) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });


        view.findViewById(R.id.list_content_view).setOnClickListener(this);
        chatList = (RecyclerView) view.findViewById(R.id.chat_listView);
        chatList.setBackgroundColor(BrandingHelper.getBrandedColor(getContext(), R.color.ChatBackground));
        broadcastIcon = rootView.findViewById(R.id.broadcast);
        chatItems = new ArrayList<ChatItem>();

        chatAdapter = new ChatAdapter(getActivity(), chatItems, queryString, this);
        layoutManager = new WrapContentLinearLayoutManager(getSafeContext());
        layoutManager.setStackFromEnd(false);

        // Adds 60 px below the last row so the final message is not pressed against the bottom
        // edge of the list.
        chatList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position == Objects.requireNonNull(parent.getAdapter()).getItemCount() - 1) {
                    outRect.bottom = 60;
                }
            }
        });
        chatList.setLayoutManager(layoutManager);
        chatList.setItemAnimator(new DefaultItemAnimator());
        chatList.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.chat_list_divider));


        chatList.setAdapter(chatAdapter);
        RecyclerView.ItemAnimator itemAnimator = chatList.getItemAnimator();

        // Turns off change animations and uses zero change and move durations, so rows rebound by
        // notifyDataSetChanged update instantly.
        if (itemAnimator instanceof SimpleItemAnimator) {

            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) itemAnimator;
            simpleItemAnimator.setSupportsChangeAnimations(false);
            simpleItemAnimator.setChangeDuration(0);
            simpleItemAnimator.setMoveDuration(0);
        }

        replyToView = view.findViewById(R.id.replyTo);
        replyToView.setTextColor(BrandingHelper.getBrandedColor(getContext(), R.color.PrimaryButton));

        // The title and subtitle can only be set now, after titleView and subtitleView were found
        // on the toolbar above.
        onViewReady();
        updateTitleAndSubtitle(message);

        AppUtils.tintImageView(broadcastIcon, R.color.DimmedText);

        if (!TextUtils.isEmpty(chatType)) {
            Logger.info(TAG, "Chat Type " + chatType);

            // SMS windows hide the media icon, title the window with roomJid and label the
            // subtitle as SMS.
            if ("SMS".equalsIgnoreCase(chatType)) {

                if (mediaIcon != null) {
                    mediaIcon.setVisibility(View.GONE);
                }
                messageEditText.setHint(R.string.new_sms_message_hint);
                titleView.setText(roomJid);
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(getString(R.string.sms_message));
            } else if (chatType.equalsIgnoreCase("chat") || chatType.equalsIgnoreCase("groupalias")) {

                readOnlyView.setVisibility(View.GONE);
                composeView.setVisibility(View.VISIBLE);
                messageEditText.setHint(getString(R.string.chat_hint));
                broadcastIcon.setVisibility(View.GONE);

            } else if (chatType.equalsIgnoreCase("groupbroadcast") && !getResources().getBoolean(R.bool.disableBroadcast)) {

                // Broadcasts and alerts (when disableBroadcast is false) allow composing only for
                // the sender. Recipients see a one-way banner that does not react to taps. For
                // broadcasts they also get a reply-to link naming the sender, which opens a
                // one-to-one chat through sendReplyMessage.
                if (AppUtils.isOutgoing(message)) {
                    readOnlyView.setVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    messageEditText.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    readOnlyView.setOnClickListener(null);

                    readOnlyMessageText.setText(getString(R.string.one_way));
                    readOnlyMessageText.setTextColor(BrandingHelper.getBrandedColor(readOnlyMessageText.getContext(), R.color.DimmedText));
                    helpIcon.setVisibility(View.GONE);

                    if (message != null && !TextUtils.isEmpty(message.getFrom())) {

                        String name = (!TextUtils.isEmpty(contactName)) ? contactName : message.getFrom();
                        replyToView.setText(String.format(getString(R.string.reply_to), name));
                        replyToView.setVisibility(View.VISIBLE);
                        replyToView.setOnClickListener(this);
                    }
                }
            } else if (chatType.equalsIgnoreCase("groupalert") && !getResources().getBoolean(R.bool.disableBroadcast)) {

                if (AppUtils.isOutgoing(message)) {
                    readOnlyView.setVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    messageEditText.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);

                    readOnlyMessageText.setText(R.string.one_way);
                    readOnlyView.setOnClickListener(null);
                    readOnlyMessageText.setTextColor(BrandingHelper.getBrandedColor(readOnlyMessageText.getContext(), R.color.DimmedText));
                    helpIcon.setVisibility(View.GONE);
                }
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                // Group chat rooms get their compose, join or read-only layout from the room
                // status.
                updateJoinRoomUi();
            } else {

                // All remaining types, including broadcasts and alerts when disableBroadcast is
                // true, are read-only. For those two types the banner is not tappable and the help
                // icon is hidden; for other types, tapping the banner opens the read-only info
                // dialog.
                composeView.setVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);
                View.OnClickListener onClickListener = this;
                if ("groupbroadcast".equalsIgnoreCase(chatType) || "groupalert".equalsIgnoreCase(chatType)) {
                    onClickListener = null;
                }
                readOnlyView.setOnClickListener(onClickListener);
                readOnlyMessageText.setText(getString(R.string.read_only));
                readOnlyMessageText.setTextColor(BrandingHelper.getBrandedColor(readOnlyMessageText.getContext(), R.color.DimmedText));
                helpIcon.setVisibility("groupbroadcast".equalsIgnoreCase(chatType) || "groupalert".equalsIgnoreCase(chatType) ? View.GONE : View.VISIBLE);
            }
        }

        // With enter-to-send on, Enter clicks the send button and consumes the key only while
        // sending is enabled. Otherwise the key passes through to the text field.
        if (AppUtils.isEnterKeySendEnabled()) {
            messageEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (sendButton.isEnabled() && keyCode == KeyEvent.KEYCODE_ENTER) {
                        sendButton.performClick();
                        return true;
                    }
                    return false;
                }
            });
            messageEditText.setOnEditorActionListener(AppUtils.createEditorActionListener(messageEditText));

        }
    }

    /**
     * Always false on tablets or while detached or finishing. On phones it is true while
     * MainFragment is added, and the presence subtitle is hidden in that case.
     */
    public boolean isSidePanelShown() {

        boolean shouldAutoLaunch = getResources().getBoolean(R.bool.isTablet);

        if (shouldAutoLaunch || getActivity() == null || getActivity().isFinishing()) {
            return false;
        }

        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        return fragment != null && fragment.isAdded();
    }

    /**
     * With a pending id, scrolls to the first MessageBean with that msgId, then clears the id even
     * when none matched. That first update therefore does not fall back to the bottom, but later
     * updates do. Without a pending id, it jumps to the last item.
     */
    private void scrollToMessage(List<ChatItem> chatItems) {
        if (chatItems.size() > 0) {
            if (pendingScrollMessageId != null) {
                for (int i = 0; i < chatItems.size(); i++) {
                    if (chatItems.get(i) instanceof MessageBean) {
                        MessageBean messageBean = (MessageBean) chatItems.get(i);
                        if (messageBean.getMsgId().equals(pendingScrollMessageId)) {
                            chatAdapter.notifyDataSetChanged();
                            chatList.scrollToPosition(i);
                            break;
                        }
                    }
                }
                pendingScrollMessageId = null;
            } else {
                chatList.scrollToPosition(chatItems.size() - 1);
            }
        }
    }

    /**
     * Only one-to-one chats show presence. Online, the stored presence is redisplayed; offline,
     * the subtitle is hidden.
     */
    private void refreshPresence() {
        if (getActivity() != null && !TextUtils.isEmpty(chatType) && "chat".equalsIgnoreCase(chatType)) {
            if (ConnectivityChecker.getInstance().isConnected(getActivity())) {
                updatePresenceDisplay(presence);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setupNavigation(boolean isDisplay, int navIconId, View.OnClickListener onClickListener) {
        // The navIconId and onClickListener arguments are not used. A single back listener is
        // built lazily: on tablets it flags MenuFragment to refresh on resume, then the activity
        // goes back.
        if (menuClickListener == null) {
            menuClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (getResources().getBoolean(R.bool.isTablet)) {
                        MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MenuFragment.TAG);
                        if (menuFragment != null) {
                            menuFragment.setRefreshOnResume(true);
                        }
                    }

                    ((HomeScreenActivity) getActivity()).goBack(false);
                }
            };
        }
        // When the home icon is hidden, -1 is passed as the icon; otherwise the back arrow
        // drawable is used.
        if (AppUtils.isHomeIconHidden()) {
            ((HomeScreenActivity) getActivity()).configureToolbarNavigation(isDisplay, menuClickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity()).configureToolbarNavigation(isDisplay, menuClickListener, R.drawable.ic_arrow_back_24dp);
        }
    }

    @Override
    public void onOnlineStatusChanged(boolean online) {
        // Connectivity changes only re-run the presence subtitle logic.
        refreshPresence();
    }

    public void refreshChatAdapter() {
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        int tempReq;
        // Request codes above 0x10000 are reduced to their low 16 bits before matching. For
        // example, 66770 (0x104D2) % 65536 gives 1234, the voice recognition request sent from
        // onClick.
        if (requestCode > 0x10000) {
            tempReq = requestCode % 0x10000;
        } else {
            tempReq = requestCode;
        }

        if (Activity.RESULT_OK == resultCode) {
            switch (tempReq) {
                // The recognizer's last result replaces the compose text, and the TextWatcher then
                // enables sending.
                case 1234:
                    ArrayList result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (result != null && result.size() > 0) {
                        messageEditText.setText((String) result.get(result.size() - 1));
                    }
                    break;
            }
        }
    }

    /**
     * While connected, builds a placeholder PresenceBean from the given type and shows it in the
     * subtitle, unless the side panel is showing. Offline, the subtitle is hidden.
     */
    private void updatePresence(PresenceBean.PresenceType status) {
        if (ConnectivityChecker.getInstance().isConnected(getActivity())) {
            subtitleView.setVisibility(isSidePanelShown() ? View.GONE : View.VISIBLE);
            presence = new PresenceBean(PresenceManager2.toShowValue(status));
            PresenceManager2.getInstance().showPresence(subtitleView, presence, false);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Clicks the join button only when updateJoinRoomUi has made the join area visible, so a join
     * action for an active or read-only room does nothing.
     */
    public void autoJoinRoom() {
        if (joinRoomParent != null && joinRoomParent.getVisibility()  == View.VISIBLE) {
            joinRoomButton.callOnClick();
        }
    }

    private void setJoinParentVisibility(int i) {
        joinRoomParent.setVisibility(i);
    }

    /**
     * Attached in the delayed setup to the window's chat items, for the fragment's lifetime.
     */
    private final Observer<List<ChatItem>> chatItemsObserver = new Observer<List<ChatItem>>() {
        @Override
        public void onChanged(@Nullable List<ChatItem> messageBeans) {
            onChatItemsChanged(messageBeans);
        }
    };

    /**
     * Skipped while detached or being removed. It finds the title contact, falling back to the SMS
     * contact for SMS windows. It captures the status text of known contacts and keeps contactName
     * from earlier calls unless a new contact is found. Participant names are always refreshed at
     * the end.
     */
    private void updateTitleAndSubtitle(MessageBean message) {

        if (getActivity() == null) {
            return;
        }
        if (isRemoving()) {
            return;
        }

        Contact contact = null;
        if (!TextUtils.isEmpty(chatType)) {
            String contactJid = null;
            // For group chats the title contact is the other party of the message: its recipient
            // when the user sent it, else its sender.
            if ("groupchat".equalsIgnoreCase(chatType)) {
                contactJid = message.isSender() ? message.getTo() : message.getFrom();
            } else {
                contactJid = message.getContactId();
            }

            if (!TextUtils.isEmpty(contactJid)) {
                contact = CallSessionManager.getInstance().getContact(contactJid);
            }
            if (contact == null) {
                if (chatType.equalsIgnoreCase("SMS")) {
                    contactJid = message.getContactId();
                    contact = CallSessionManager.getInstance().getSmsContact(contactJid);
                }
            } else {
                if (contact.getPresenceInfo() != null) {
                    statusText = contact.getPresenceInfo().getStatusText();
                } else {
                    statusText = null;
                }
            }

            if (contact != null) {
                contactName = AppUtils.getDisplayName(contact);
            }
            if (TextUtils.isEmpty(contactName)) {
                contactName = message.getContactId();
            }

            // When paging is off, the subtitle starts hidden. Each chat type then sets its own
            // title, and only some types show the subtitle again.
            if (!pagingEnabled) {

                subtitleView.setVisibility(View.GONE);

                if (chatType.equalsIgnoreCase("groupalias")) {
                    titleView.setText(getString(R.string.group_messaging));
                    subtitleView.setVisibility(View.GONE);
                } else if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
                    // Senders see a company broadcast or broadcast title with a with-reply or
                    // one-way subtitle. Recipients see the sender's name and, when present, their
                    // status text.
                    if (AppUtils.isOutgoing(message)) {
                        if (AppUtils.isCompanyBroadcast(message.getTo())) {
                            titleView.setText(getString(R.string.company_broadcast));
                        } else {
                            titleView.setText(getString(R.string.broadcast));
                        }

                        subtitleView.setVisibility(View.VISIBLE);
                        if (message.getType().equalsIgnoreCase("groupbroadcast")) {
                            subtitleView.setText(R.string.broadcast_with_reply);
                        } else {
                            subtitleView.setText(R.string.broadcast_one_way_message);
                        }
                    } else {
                        titleView.setText(contactName);
                        if (!TextUtils.isEmpty(statusText)) {
                            subtitleView.setText(statusText);
                            subtitleView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (message.getType().equalsIgnoreCase("groupchatad")) {
                    titleView.setText(getString(R.string.group_chat));
                    subtitleView.setVisibility(View.GONE);
                } else if ("groupchat".equalsIgnoreCase(chatType)) {
                    // Own rooms get the my-room title; other rooms format the others-room string
                    // with contactName.
                    if (contactJid.equalsIgnoreCase(SessionManager.getInstance().getUserJid())) {
                        titleView.setText(getString(R.string.my_room));
                    } else {
                        titleView.setText(String.format(getString(R.string.others_room), contactName));
                    }
                } else {
                    titleView.setText(contactName);
                    // Before any presence arrives, a pending placeholder is shown; after that, the
                    // stored presence is redisplayed.
                    if (presence == null) {
                        updatePresence(PresenceBean.PresenceType.PRESENCE_PENDING);
                    } else {
                        updatePresenceDisplay(presence);
                    }
                }
            }
        }

        // To update participant name
        updateParticipantNames(message);
    }


    @Override
    public void onClick(View view) {
        // Shared click handler for the toolbar, the compose area, list rows, the join buttons and
        // the call action view created in onPrepareOptionsMenu.
        switch (view.getId()) {

            case R.id.action_call:
                // Room windows that can be dialed show the dial menu with a dialRoom flag, which
                // onMenuItemClick reads back. Otherwise they dial the room directly with call type
                // 1. Other chats dial the contact.
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (CallDialer.getInstance().canDialRoom(contactInfo)) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("dialRoom", true);
                        AppUtils.showDialMenu(this, view, bundle);
                    } else {
                        CallDialer.getInstance().dialRoom(getActivity(), contactInfo, 1);
                    }
                } else {
                    CallDialer.getInstance().dialContact(getActivity(), contactInfo, 1);
                }
                break;

            case R.id.chatProfile:
                openProfileFromMessage((MessageBean) view.getTag());
                break;

            case R.id.voiceCommandMsg:
                Logger.debug(TAG, "Onclick of Voice Icon");
                // Starts speech recognition with request code 1234, asking for up to five en-US
                // free-form results. onActivityResult uses the last one.
                Intent itent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                itent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                        getString(R.string.speak_now));
                // Specify the maximum number of results to be returned.
                itent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                itent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                itent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
                startActivityForResult(itent, 1234);
                break;

            case R.id.toolbar_subtitle:
                Logger.debug(TAG, "Onclick of toolbar Subtitle to show Participants");
                onRoomSubtitleClicked();
                break;
            case R.id.toolbar_title:

                String contactJid;

                // The title opens the other party's profile: the recipient when the user sent the
                // message, the sender otherwise.
                if (message.isSender()) {
                    contactJid = message.getTo();
                } else {
                    contactJid = message.getFrom();
                }

                openContactProfile(contactJid);
                break;

            case R.id.list_content_view:
            case R.id.incoming_root:
            case R.id.baloonRootItem:
            case R.id.timeGap:
            case R.id.roomInfoView:

                // Taps on empty list space or on message rows clear the adapter's selection.
                if (null != chatAdapter) {
                    chatAdapter.clearSelection();
                }
                break;

            case R.id.msgSendErrorImg:
                showSendFailureDialog(view);
                break;
            case R.id.sendMedia:
                Logger.debug(TAG, "Onclick of Camera Icon");
                AppUtils.showMediaMenu(this, view);
                break;
            case R.id.sendMessage:
                String messageText = messageEditText.getText().toString();
                // Whitespace-only text is ignored. Other text is sent as typed, untrimmed, under a
                // new id.
                if (messageText.trim().length() > 0) {
                    sendMessage(messageText, null);
                } else {
                    Logger.debug(TAG, "Empty chat messages are ignored.");
                }
                break;
            case R.id.sendMediaLayout:
                View menuView = view.findViewById(R.id.sendMedia);
                AppUtils.showMediaMenu(this, menuView);
                break;
            case R.id.replyTo:
                sendReplyMessage();
                break;
            case R.id.readOnlyView:
                ((BaseActivity) getActivity()).showInfoDialog(
                        getString(R.string.read_only_chat),
                        getString(R.string.read_only_message));
                break;
            case R.id.webexJoinRoomButton:
                Logger.debug(TAG, "Onclick of Webex Metting Room");
                String jid = null;
                if (message.isSender()) {
                    jid = message.getTo();
                } else {
                    jid = message.getFrom();
                }
                String webexUrl = RoomStatusManager.getInstance().getWebexUrl(null, jid);
                if (!TextUtils.isEmpty(webexUrl)) {
                    AppUtils.openUrl(webexUrl);
                } else {
                    Logger.debug(TAG, "Webex url is empty");
                    AppUtils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                }

                break;
            case R.id.joinRoomButton:
                Logger.debug(TAG, "Onclick of Join Room");
                String contactJid1;
                if (message.isSender()) {
                    contactJid1 = message.getTo();
                } else {
                    contactJid1 = message.getFrom();
                }
                // Status 1 starts a room join with a joining label and a progress dialog. Success
                // only closes the dialog, and errors go to onJoinRoomFailed. Other statuses open
                // the room's Webex URL, or show a toast when none is known.
                int status = RoomStatusManager.getInstance().getRoomStatus(contactJid1);
                if (status == 1) {
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.joining_room);
                    Observable join = RoomInvitationManager.getInstance().joinRoom(getActivity(), contactJid1, roomJid, null);
                    AppUtils.showProgressDialog(getActivity(), "");
                    join.subscribe(result -> AppUtils.dismissProgressDialog(), ex -> onJoinRoomFailed((Throwable) ex));
                } else {
                    String url = RoomStatusManager.getInstance().getWebexUrl(null, contactJid1);
                    if (!TextUtils.isEmpty(url)) {
                        AppUtils.openUrl(url);
                    } else {
                        Logger.debug(TAG, "Webex url is empty");
                        AppUtils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                    }
                }

                break;
        }
    }

    /**
     * Opens a fresh one-to-one chat with the broadcast sender. The empty message is always saved
     * and then opened by the activity.
     */
    private void sendReplyMessage() {

        MessageBean messageBean = new MessageBean();
        messageBean.setBody("");
        messageBean.setFrom(SessionManager.getInstance().getUserJid());
        messageBean.setTo(message.getFrom());
        messageBean.setType("chat");
        messageBean.setLang(AppUtils.getLanguage());
        messageBean.setCreatedTs(System.currentTimeMillis());
        messageBean.setIsSender(true);
        ChatManager.getInstance().saveMessage(messageBean);
        ((HomeScreenActivity) getActivity()).openMessage(messageBean);
    }

    /**
     * Only rooms that RoomInvitationManager reports as active are refreshed.
     */
    private void leaveRoomIfActive() {
        if (RoomInvitationManager.getInstance().isRoomActive(roomJid)) {
            RoomInvitationManager.getInstance().refreshRoom(roomJid, null);
        }
    }

    /**
     * Builds an outgoing message addressed to roomJid with this window's type, id and domain, so
     * the sent message lands back in this conversation. A retry keeps the failed message's id, and
     * new messages get a random UUID.
     */
    private void sendMessage(String messageText, String msgId) {
        MessageBean messageBean = new MessageBean();
        messageBean.setTo(roomJid);
        messageBean.setType(chatType);
        messageBean.setLang(AppUtils.getLanguage());

        messageBean.setBody(messageText);
        if (msgId != null) {
            messageBean.setMsgId(msgId);
        } else {
            messageBean.setMsgId(UUID.randomUUID().toString());
        }
        messageBean.setWindowId(windowId);
        // Duplicates are dropped with contains, which relies on JID equality. For example, two
        // members with the same JID produce one recipient.
        if (members != null) {

            ArrayList<JID> memberList = new ArrayList<JID>();
            for (Member m : members) {
                JID j = new JID(m.getJid());
                if (!memberList.contains(j)) {
                    memberList.add(j);
                }
            }
            messageBean.setMembers(memberList);
        }
        messageBean.setDomain(domain);
        messageBean.setFrom(SessionManager.getInstance().getUserJid());
        messageBean.setContactId(roomJid);
        messageBean.setCreatedTs(System.currentTimeMillis());
        SendMessageRequest sendMessageRequest = new SendMessageRequest();

        sendMessageRequest.setMessage(messageBean);

        // Analytics is recorded before the request is handed to SessionManager.
        trackMessageSend(messageBean);

        SessionManager.getInstance().sendMessage(sendMessageRequest);

        // The compose box is cleared after every send, including a retry from the failure dialog.
        messageEditText.setText("");
    }

    /**
     * Refreshes the participant subtitle for group aliases, and for outgoing broadcasts and alerts
     * that are not company broadcasts. Other types leave participantNames empty, so the subtitle
     * is untouched.
     */
    public void updateParticipantNames(MessageBean message) {

        if (TextUtils.isEmpty(chatType)) {
            return;
        }

        String participantNames = "";
        boolean updateParticipantNames = chatType.equalsIgnoreCase("groupalias");
        if (!updateParticipantNames) {
            if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
                updateParticipantNames = !AppUtils.isCompanyBroadcast(message.getTo());
            }
            if (updateParticipantNames && !AppUtils.isOutgoing(message)) {
                updateParticipantNames = false;
            }
        }

        if (updateParticipantNames) {
            // The user is skipped. Each member's contact is looked up, or built from the JID when
            // unknown, and added to participants, but only the first two names go into the
            // subtitle. Example: members me, A, B, C, D give "A, B" plus 2 more via
            // group_name_more_user.
            List<Member> members = message.getMemberList();
            if (participants == null) {
                participants = new ArrayList<>();
            } else {
                participants.clear();
            }

            if (members != null) {
                int count = 0;
                for (int i = 0; i < members.size(); i++) {
                    Member m = members.get(i);

                    String jid = m.getJid();
                    if (jid.equalsIgnoreCase(SessionManager.getInstance().getUserJid())) {
                        continue;
                    }

                    Contact contact = CallSessionManager.getInstance().getContact(jid);
                    if (contact == null) {
                        contact = CallSessionManager.getInstance().findContact(jid);
                    }

                    if (contact == null) {
                        contact = new Contact();
                        contact.setJid(jid);
                        contact.setDisplayName(jid);
                    }
                    contact.getFirstName();
                    String contactName = AppUtils.getContactDisplayName(contact, true);
                    if (count < 2) {
                        if (count > 0) {
                            participantNames += ", ";
                        }

                        if (!TextUtils.isEmpty(contactName)) {
                            participantNames += contactName;
                        } else {
                            participantNames += jid;
                        }

                        count++;
                    }
                    participants.add(contact);
                }

                int numberOfMore = participants.size() - 2;
                if (numberOfMore > 0) {
                    participantNames = String.format(getString(R.string.group_name_more_user),
                            participantNames, String.valueOf(numberOfMore));
                }
            }
        }

        // The subtitle is changed only when names were produced, and the activity then adjusts
        // title and subtitle text sizes.
        if (null != subtitleView && !TextUtils.isEmpty(participantNames)) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(participantNames);
            ((HomeScreenActivity) getActivity()).applySubtitleTextSize(subtitleView, titleView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the keyboard threshold correct after rotation, since the 15% limit is computed
        // from this height.
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for options menu callbacks and records the initial screen height used by
        // keyboard detection.
        setHasOptionsMenu(true);

        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();

        // The media menu reuses user_profile_menu with its clear item hidden.
        if (v.getId() == R.id.sendMedia) {
            menu.setHeaderTitle(getString(R.string.send_media));
            inflater.inflate(R.menu.user_profile_menu, menu);
            menu.findItem(R.id.clear).setVisible(false);
        }
        Bundle bundle = null;


        // The dial menu is used when the context view is rootView or the call icon. Its options
        // come from the bundle stored in that view's R.id.data tag.
        if (v == rootView || v.getId() == R.id.action_call) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
            bundle = (Bundle) v.getTag(R.id.data);
        }
        // Every item gets this fragment as its click listener. When a bundle exists, it is
        // attached as the menuItemView extra so onMenuItemClick can read the dialRoom flag.
        int count = menu.size();
        for (int i = 0; i < count; i++) {
            if (bundle != null) {
                Intent i1 = new Intent();
                i1.putExtra("menuItemView", bundle);
                menu.getItem(i).setIntent(i1);

            }
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Only inflates and prepares objects here. Registering the observer waits for onStart, and
        // view binding waits for the delayed setup in loadChatDetails.
        rootView = inflater.inflate(R.layout.chat_layout, container, false);
        chatObserver = new ChatUpdateObserver(handler);
        chatManager = ChatManager.getInstance();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dropping the adapter turns later onChatItemsChanged and refreshChatAdapter calls into
        // no-ops.
        chatAdapter = null;
        ((HomeScreenActivity) getActivity()).updateAccessibilityImportance();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Removes the pending 210 ms setup and any 500 ms refresh so neither touches a
            // destroyed view.
            handler.removeCallbacksAndMessages(null);
        }
        hideKeyboard();
        // The room observer kept across stops is released with the view that created it.
        RoomInvitationManager.getInstance().unregisterObserver(chatObserver);
        super.onDestroyView();
    }

    /**
     * Context menu clicks. A dialRoom flag sends voice or video to the room; without it, the
     * contact is dialed. In both cases voice maps to type 1 and video to type 2. Camera and
     * gallery items start ImagePicker. The result comes from the base onOptionsItemSelected, not
     * this fragment's override.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean dialRoom = false;
        Intent intent = item.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("menuItemView");
            if (bundle != null) {
                dialRoom = bundle.getBoolean("dialRoom");
            }
        }

        if (dialRoom) {
            switch (item.getItemId()) {
                case R.id.video_call:
                case R.id.voice_call:
                    Logger.debug(TAG, "Establishing voice call");
                    int callType = 1;
                    if (item.getItemId() != R.id.voice_call) {
                        callType = 2;

                    }
                    CallDialer.getInstance().dialRoom(getActivity(), contactInfo, callType);
                    break;
            }
        } else {
            switch (item.getItemId()) {
                case R.id.video_call:
                case R.id.voice_call:
                    Logger.debug(TAG, "Launching voice or video call");
                    int callType = 1;
                    if (item.getItemId() != R.id.voice_call) {
                        callType = 2;
                    }
                    CallDialer.getInstance().dialContact(getActivity(), contactInfo, callType);

                    break;
            }
        }

        switch (item.getItemId()) {
            case R.id.camera:
                ImagePicker.openCamera(this);
                break;
            case R.id.gallery:
                ImagePicker.openGallery(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Options and toolbar items. Most cases resolve the other party from message, so they need
        // message to be set.
        switch (item.getItemId()) {
            case R.id.action_profile:
            case R.id.view_profile: {
                String contactJID;
                if (message.isSender()) {
                    contactJID = message.getTo();
                } else {
                    contactJID = message.getFrom();
                }

                openContactProfile(contactJID);
                return true;
            }

            // Asks SessionManager to fetch new messages.
            case R.id.get_new_msg: {
                SessionManager.getInstance().fetchNewMessages();
                return true;
            }
            case R.id.delete_chat:

                // Deletes the window's messages and tracks how many were removed. If the recent
                // entry is deleted too, its row is removed from MenuFragment. The fragment goes
                // back even when message is null.
                if (message != null) {
                    int deleteCount = chatManager.deleteMessages(message.getWindowId());

                    /* Analytics event */
                    Analytics.getInstance().getChatEvents().trackDelete(message.getType(), deleteCount);

                    boolean isDeleteRecent = ChatManager.getInstance().deleteRecent(message.getWindowId());
                    if (isDeleteRecent) {
                        MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MenuFragment.TAG);
                        if (menuFragment != null) {
                            menuFragment.removeRecent(message.getWindowId());
                        }
                    }
                }
                ((HomeScreenActivity) getActivity()).goBack(false);
                return true;

            case R.id.action_leave_room:
                Logger.debug(TAG, "Onclick of Leave Room");
                String contactJID1;
                if (message.isSender()) {
                    contactJID1 = message.getTo();
                } else {
                    contactJID1 = message.getFrom();
                }
                // Leaving uses the room id resolved for the other party and shows a progress
                // dialog; no completion is handled here.
                String roomId = RoomStatusManager.getInstance().getRoomId(null, contactJID1);
                AppUtils.showProgressDialog(getActivity(), "");
                RoomInvitationManager.getInstance().leaveRoom(roomId, false);

                return true;
            case R.id.action_view_participants:
                Logger.debug(TAG, "Onclick of View Room Participants");
                onRoomSubtitleClicked();
                return true;
            case R.id.action_copy_my_room_invitation:
                Logger.debug(TAG, "Onclick of copy my room invitation");
                String myRoomInvitation = RoomInvitationManager.getInstance().getRoomInvitation();
                // The copy and email invitation items show a short toast when
                // RoomInvitationManager has no link.
                if (!TextUtils.isEmpty(myRoomInvitation)) {
                    AppUtils.copyToClipboard(getContext(), myRoomInvitation);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_copy_guest_join_link:
                Logger.debug(TAG, "Onclick of copy guest join link");
                String guestJoinLink = RoomInvitationManager.getInstance().getGuestJoinLink();
                if (!TextUtils.isEmpty(guestJoinLink)) {
                    AppUtils.copyToClipboard(getContext(), guestJoinLink);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_email_my_room_invitation:
                Logger.debug(TAG, "Onclick of email my room invitation");
                String myRoomInvitationLink = RoomInvitationManager.getInstance().getRoomInvitation();
                if (!TextUtils.isEmpty(myRoomInvitationLink)) {
                    String subject = String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name));
                    AppUtils.sendEmail(getContext(), subject, myRoomInvitationLink, null, null);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_user:
                // Same participant display as a subtitle tap for group types, using the
                // participants from updateParticipantNames.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    Bundle returnBundle = new Bundle();
                    returnBundle.putInt("fragmentId", 2001);
                    returnBundle.putSerializable("participantList", participants);
                    ((HomeScreenActivity) getActivity()).showCommonDialogFragment(returnBundle);
                } else {
                    ((HomeScreenActivity) getActivity()).showGroupMemberList(participants, null);
                }
                return true;
            case R.id.action_video_call:
                CallDialer.getInstance().dialContact(getActivity(), contactInfo, 2);
                return true;
            case R.id.action_new_broadcast: {
                String contactJID;
                if (message.isSender()) {
                    contactJID = message.getTo();
                } else {
                    contactJID = message.getFrom();
                }

                // Acts as a room toggle. Status 2 opens the Webex URL. Otherwise an active room is
                // left, an inactive room with a known id is joined, and a missing id shows a
                // toast.
                int status = RoomStatusManager.getInstance().getRoomStatus(contactJID);
                if (status == 2) {
                    String url = RoomStatusManager.getInstance().getWebexUrl(null, contactJID);
                    if (!TextUtils.isEmpty(url)) {
                        AppUtils.openUrl(url);
                    } else {
                        Logger.debug(TAG, "Webex url is empty");
                        AppUtils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                    }
                    return true;
                }
                String jid = RoomStatusManager.getInstance().getRoomId(null, contactJID);

                if (RoomInvitationManager.getInstance().isRoomActive(jid)) {
                    Logger.debug(TAG, "Onclick of Leave Room from option menu");

                    AppUtils.showProgressDialog(getActivity(), "");
                    RoomInvitationManager.getInstance().leaveRoom(jid, false);
                } else {
                    if (jid != null) {
                        Logger.debug(TAG, "Onclick of Join Room from option menu");
                        Observable join = RoomInvitationManager.getInstance().joinRoom(getActivity(), contactJID, jid, null);
                        AppUtils.showProgressDialog(getActivity(), "");
                        join.subscribe(result -> AppUtils.dismissProgressDialog(), ex -> onJoinRoomFailedFromMenu((Throwable) ex));
                    } else {
                        Logger.debug(TAG, "RoomId is null failed to Join Room");
                        AppUtils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                    }
                }
                return true;
            }
            case R.id.action_mark:
                // Rooms that can be dialed show the dial menu anchored on rootView with dialRoom
                // set; otherwise the room is dialed directly with type 1.
                boolean isDialRoom = CallDialer.getInstance().canDialRoom(contactInfo);
                if (isDialRoom) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("dialRoom", true);
                    AppUtils.showDialMenu(this, rootView, bundle);
                } else {
                    CallDialer.getInstance().dialRoom(getActivity(), contactInfo, 1);
                }
                return true;
            case R.id.menu_call: {
                Logger.debug(TAG, "Onclick of Call");
                String contactJid;
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (message.isSender()) {
                        contactJid = message.getTo();
                    } else {
                        contactJid = message.getFrom();
                    }
                } else {
                    contactJid = message.getContactId();
                }
                // The contact is taken from the session cache, or searched when not cached.
                // Nothing happens without a contact. With video enabled the dial menu is offered;
                // otherwise a voice call starts.
                Contact menuContact = null;
                if (contactJid != null) {
                    menuContact = CallSessionManager.getInstance().getContact(contactJid);
                    if (menuContact == null) {
                        menuContact = CallSessionManager.getInstance().findContact(contactJid);
                    }
                }
                if (menuContact != null) {
                    if (CallDialer.getInstance().isVideoEnabled()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("dialRoom", false);
                        AppUtils.showDialMenu(this, rootView, bundle);
                    } else {
                        CallDialer.getInstance().callContact(getActivity(), menuContact, 1);
                    }
                }
                return true;
            }
            case R.id.menu_chat: {
                Logger.debug(TAG, "Onclick of Chat");
                String contactJid;
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (message.isSender()) {
                        contactJid = message.getTo();
                    } else {
                        contactJid = message.getFrom();
                    }
                } else {
                    contactJid = message.getContactId();
                }
                Contact menuContact = null;
                if (contactJid != null) {
                    menuContact = CallSessionManager.getInstance().getContact(contactJid);
                    if (menuContact == null) {
                        menuContact = CallSessionManager.getInstance().findContact(contactJid);
                    }
                }
                // Opens a one-to-one chat using the contact's IMP id, or its display name when the
                // id is empty.
                if (menuContact != null) {
                    if (TextUtils.isEmpty(menuContact.getImpId())) {
                        startChatWith(AppUtils.getDisplayName(menuContact));
                    } else {
                        startChatWith(menuContact.getImpId());
                    }
                }
                return true;
            }
            case R.id.menu_sms_action_profile:
                Logger.debug(TAG, "Onclick of menu SMS profile");
                openContactProfile(message.getContactId());
                return true;
            case R.id.shared_content:
                // Switches the parent ChatPagerFragment to its second tab.
                if (getParentFragment() != null && getParentFragment() instanceof ChatPagerFragment) {
                    ((ChatPagerFragment) getParentFragment()).selectTab(1);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets which menu items are visible for the chat type and room status. It returns early when
     * the menu has no action_call item, so such menus are left as they are.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        String contactIM;
        if ("groupchat".equalsIgnoreCase(message.getType())) {
            if (message.isSender()) {
                contactIM = message.getTo();
            } else {
                contactIM = message.getFrom();
            }
        } else {
            contactIM = message.getContactId();
        }

        int status = RoomStatusManager.getInstance().getRoomStatus(contactIM);
        MenuItem item = menu.findItem(R.id.action_call);
        if (item == null) {
            return;
        }

        MenuItemCompat.setContentDescription(item, getString(com.broadcloudpbx.connect.R.string.call));

        if (!TextUtils.isEmpty(chatType) && "groupchat".equalsIgnoreCase(chatType)) {
            item.setIcon(R.drawable.ic_menu_all_rooms);
            MenuItemCompat.setContentDescription(item, getString(com.broadcloudpbx.connect.R.string.call_room));
        }

        super.onPrepareOptionsMenu(menu);
        MenuItem deleteChatItem = menu.findItem(R.id.delete_chat);
        SpannableString spanString = new SpannableString(getString(R.string.delete));
        int color = BrandingHelper.getBrandedColor(getContext(), R.color.SymbolicRed);
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
        deleteChatItem.setTitle(spanString);

        deleteChatItem.setVisible(true);
        MenuItem item1 = menu.findItem(R.id.action_view_participants);

        MenuItemCompat.setContentDescription(item1, getString(R.string.view_participants));

        MenuItem profileItem = menu.findItem(R.id.action_profile);
        profileItem.setVisible(false);
        MenuItemCompat.setContentDescription(profileItem, getString(R.string.profile));

        String userId = SessionManager.getInstance().getUserJid();

        if (!TextUtils.isEmpty(chatType)) {

            // For groupchatad windows not sent by the user, the call item needs a callable room.
            // With room status enabled it also needs status 1; without it, a joinable room.
            if (chatType.equalsIgnoreCase("groupchatad") && (message.getFrom() == null || (message.getFrom() != null
                    && !message.getFrom().equalsIgnoreCase(userId)))) {
                if (AppUtils.isRoomStatusEnabled()) {
                    item.setVisible(RoomStatusManager.getInstance().canCallRoom(contactInfo) && status == 1);
                } else {
                    item.setVisible(RoomStatusManager.getInstance().canCallRoom(contactInfo) && RoomStatusManager.getInstance().canJoinRoom(contactInfo));
                }
            } else if (chatType.equalsIgnoreCase("chat")) {

                // One-to-one chats label action_mark as join or call for the room. With room
                // status on it shows only at status 1; otherwise it shows when the room can be
                // joined.
                MenuItem joinRoom = menu.findItem(R.id.action_mark);

                String title = AppUtils.isJoinableRoom(contactIM) ?
                        getString(R.string.join_room) :
                        getString(R.string.call_room);
                joinRoom.setTitle(title);

                if (AppUtils.isRoomStatusEnabled()) {
                    joinRoom.setVisible(status == 1);
                } else {
                    joinRoom.setVisible(RoomStatusManager.getInstance().canJoinRoom(contactInfo));
                }


                if (CallDialer.getInstance().isVideoEnabled()) {
                    menu.findItem(R.id.action_video_call).setVisible(true);
                } else {
                    menu.findItem(R.id.action_video_call).setVisible(false);
                }
                menu.findItem(R.id.view_profile).setVisible(true);
                menu.findItem(R.id.get_new_msg).setVisible(false);
                menu.findItem(R.id.cancel).setVisible(false);
                item.setVisible(true);


                // The shared content item appears only when hubs are supported and enabled in both
                // HubManager and ConfigPrefs, and the pager is on its first tab.
                if (AppUtils.isHubSupported() && HubManager.getInstance().isHubEnabled()
                        && ((ChatPagerFragment) getParentFragment()).getCurrentTab() == 0
                        && ConfigPrefs.getBoolean("HUB_ENABLED", true)) {
                    menu.findItem(R.id.shared_content).setVisible(true);
                }

                MenuItem broadcast = menu.findItem(R.id.action_new_broadcast);
                broadcast.setVisible(true);

                // action_new_broadcast becomes the room toggle. At status 2 it reads join. At
                // status 1 it reads leave or join depending on whether the room is active,
                // matching onOptionsItemSelected. Other statuses hide it.
                if (status == 2) {
                    broadcast.setTitle(getString(R.string.join_room));
                } else if (status == 1) {
                    Logger.debug(TAG, "MyRoom is enabled showing Join Room option");
                    String contactJID1;
                    if (message.isSender()) {
                        contactJID1 = message.getTo();
                    } else {
                        contactJID1 = message.getFrom();
                    }
                    String roomId = RoomStatusManager.getInstance().getRoomId(null, contactJID1);
                    if (RoomInvitationManager.getInstance().isRoomActive(roomId)) {
                        Logger.debug(TAG, "Room is Active setting menu item name to - Leave Room");
                        broadcast.setTitle(getString(R.string.menu_leave_room));
                    } else {
                        Logger.debug(TAG, "Room is not Active setting menu item name to - Join Room");
                        broadcast.setTitle(getString(R.string.join_room));
                    }
                } else {
                    Logger.debug(TAG, "MyRoom is disabled hiding Join Room option");
                    broadcast.setVisible(false);
                }
            } else if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {

                // Senders of non-company broadcasts can view participants, and recipients get view
                // profile. The call item is always hidden for these types.
                if (!AppUtils.isCompanyBroadcast(roomJid)) {
                    if (AppUtils.isOutgoing(message)) {
                        item1.setVisible(true);
                    }
                }
                if (!AppUtils.isOutgoing(message)) {
                    menu.findItem(R.id.view_profile).setVisible(true);
                }

                item.setVisible(false);
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                item.setVisible(RoomStatusManager.getInstance().canCallRoom(contactInfo) && status == 1);
            } else {
                item.setVisible(true);
            }


            // A second pass overrides the first. Group aliases show participants instead of call.
            // Group chats hide get_new_msg and add room-specific items.
            if (chatType.equalsIgnoreCase("groupalias")) {
                item1.setVisible(true);
                item.setVisible(false);
            } else if (chatType.equalsIgnoreCase("groupchat")) {

                menu.findItem(R.id.get_new_msg).setVisible(false);
                // In the user's own room, the copy guest join link item needs room support, the
                // guest client enabled, a non-empty link and status 1.
                if (!TextUtils.isEmpty(contactIM) && contactIM.equalsIgnoreCase(SessionManager.getInstance().getUserJid())) {

                    String roomInvLink = RoomInvitationManager.getInstance().getGuestJoinLink();
                    MenuItem guestJoinItem = menu.findItem(R.id.action_copy_guest_join_link);
                    ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();

                    if (RoomStatusManager.getInstance().isRoomsSupported() && configDetailsBean.isGuestClientEnabled() && !TextUtils.isEmpty(roomInvLink) && 1 == status) {
                        Logger.debug(TAG, "Rooms support is enabled");
                        guestJoinItem.setVisible(true);
                    } else {
                        guestJoinItem.setVisible(false);
                    }
                } else {
                    // In other rooms, the call and chat items are titled with the owner's full
                    // name when both first and last names are known; otherwise plain labels are
                    // used.
                    Contact transientContact = null;
                    if (contactIM != null) {
                        transientContact = CallSessionManager.getInstance().getContact(contactIM);
                        if (transientContact == null) {
                            transientContact = CallSessionManager.getInstance().findContact(contactIM);
                        }
                    }
                    menu.findItem(R.id.view_profile).setVisible(true);
                    MenuItem call = menu.findItem(R.id.menu_call);
                    if (transientContact != null && !TextUtils.isEmpty(transientContact.getFirstName()) && !TextUtils.isEmpty(transientContact.getLastName())) {
                        String menuCallTitle = getString(R.string.menu_call) + " " + transientContact.getFirstName() + " " + transientContact.getLastName();
                        call.setTitle(menuCallTitle);
                    } else {
                        call.setTitle(getString(R.string.menu_call));
                    }
                    call.setVisible(true);

                    MenuItem chat = menu.findItem(R.id.menu_chat);
                    if (transientContact != null && !TextUtils.isEmpty(transientContact.getFirstName()) && !TextUtils.isEmpty(transientContact.getLastName())) {
                        String menuChatTitle = getString(R.string.chat) + " " + transientContact.getFirstName() + " " + transientContact.getLastName();
                        chat.setTitle(menuChatTitle);
                    } else {
                        chat.setTitle(getString(R.string.chat));
                    }
                    chat.setVisible(true);
                }

                // While in an active room at status 1, participants and leave are offered and
                // delete is hidden.
                if (RoomInvitationManager.getInstance().isRoomActive(roomJid) && (status == 1)) {
                    menu.findItem(R.id.action_view_participants).setVisible(true);
                    menu.findItem(R.id.action_leave_room).setVisible(true);
                    deleteChatItem.setVisible(false);
                }
            }

            if (chatType.equalsIgnoreCase("SMS")) {
                menu.findItem(R.id.menu_sms_action_profile).setVisible(true);
            }

            // A visible call item is given a custom ImageView as its action view, so it can take a
            // long press. A tap reaches onClick through the view's action_call id; a long press
            // dials with type 4097.
            if (item.isVisible() && item.getIcon() != null) {
                ImageView testImageView = new ImageView(getActivity());
                testImageView.setId(item.getItemId());
                testImageView.setImageDrawable(item.getIcon());
                testImageView.setContentDescription(getString(R.string.call));
                if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
                    testImageView.setContentDescription(getString(R.string.call_room));
                }
                item.setActionView(testImageView);
                item.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press dials the contact outside room chats, and dials the room
                        // only when room status is disabled.
                        if (!chatType.equalsIgnoreCase("groupchat")) {
                            CallDialer.getInstance().dialContact(getActivity(), contactInfo, 4097);
                        } else if (!AppUtils.isRoomStatusEnabled()) {
                            CallDialer.getInstance().dialRoom(getActivity(), contactInfo, 4097);
                        }
                        return true;
                    }
                });
                item.getActionView().setOnClickListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int[] getMenuIds() {
        // Only action_call is reported to the base class.
        return new int[]{R.id.action_call
        };
    }

    @Override
    protected void setupToolbarMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {

    }

    @Override
    protected boolean onToolbarMenuItem(MenuItem menuItem) {
        return false;
    }

    /**
     * Re-attaches the chat and room observers and, once views exist, refreshes the join area.
     * Errors while attaching are logged rather than thrown. The keyboard stream is resubscribed
     * each start.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            if (chatManager != null) {
                chatManager.addObserver(ConversationFragment.class.getSimpleName(), chatObserver);
            }
            RoomInvitationManager.getInstance().registerObserver(chatObserver);
            if (joinRoomButton != null) {
                updateJoinRoomUi();
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        subscribeKeyboardScroll();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Message observation stops every time. The room observer is dropped here only while the
        // activity is offline; otherwise it lasts until onDestroyView.
        if (chatManager != null) {
            chatManager.removeObserver(ConversationFragment.class.getSimpleName());
        }

        if (getActivity() != null & !getActivity().isFinishing()) {
            if (!((HomeScreenActivity) getActivity()).isOnline()) {
                RoomInvitationManager.getInstance().unregisterObserver(chatObserver);
            }
        }

        if (chatSubscription != null && !chatSubscription.isDisposed()) {
            chatSubscription.dispose();
        }
        // Allow onStart to subscribe again
        chatSubscription = null;
    }

    /**
     * Empty hook, called just before new items are added to the adapter.
     */
    public void onBeforeChatUpdate() {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Analytics.getInstance().trackScreen("Conversation Details");
        super.onViewCreated(view, savedInstanceState);

        // The view models are scoped to this fragment. loadChatDetails runs only when arguments
        // exist, so without them nothing is bound.
        chatViewModel = ViewModelProviders.of(this).get(ChatViewModel.class);
        contactViewModel = ViewModelProviders.of(this).get(ContactViewModel.class);

        Bundle bundle = getArguments();
        if (bundle != null) {
            pagingEnabled = bundle.getBoolean("pagingEnabled", false);
            message = (MessageBean) bundle.getSerializable("messageBean");
            loadChatDetails();
        }
    }

    /**
     * Does nothing before rootView exists and skips ids missing from the layout. Calling it twice
     * just replaces the same listener.
     */
    private void onViewReady() {
        // The photo and voice buttons reach their onClick cases.
        for (int id : new int[]{R.id.voiceCommandMsg, R.id.sendMedia, R.id.sendMediaLayout}) {
            View button = rootView != null ? rootView.findViewById(id) : null;
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    /**
     * A non-null presence is stored for later redisplay before the UI work runs on the UI thread.
     * The subtitle hides when presence is disabled or offline. A presence with a show value is
     * displayed; otherwise an offline placeholder is shown.
     */
    public void updatePresenceDisplay(final PresenceBean presenceBean) {

        if (presenceBean != null) {
            presence = presenceBean;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && subtitleView != null) {
                    if (!AppUtils.isPresenceEnabled() || !ConnectivityChecker.getInstance().isConnected(getActivity())) {
                        subtitleView.setVisibility(View.GONE);
                        return;
                    }
                    if (presenceBean != null && !TextUtils.isEmpty(presenceBean.getShowValue())) {
                        getString(R.string.status_dnd);

                        subtitleView.setVisibility(isSidePanelShown() ? View.GONE : View.VISIBLE);
                        PresenceManager2.getInstance().showPresence(subtitleView,
                                presenceBean, true);
                    } else {
                        updatePresence(PresenceBean.PresenceType.PRESENCE_OFFLINE);
                    }

                }
            }
        });
    }

    /**
     * Receives change URIs from ChatManager and RoomInvitationManager on the shared handler. Each
     * one is routed by its string or first path segment, then the chat items are requested again.
     */
    private class ChatUpdateObserver extends ContentObserver {

        public ChatUpdateObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            super.onChange(selfChange, uri);

            if (getActivity() == null) {
                return;
            }

            if (uri != null) {
                String uriString = uri.toString();
                // Participant list updates return at once, skipping the sound, the routing and the
                // delayed refresh.
                if (uriString.equalsIgnoreCase(getString(R.string.mucparticipantlistupdate))) {
                    return;
                }

                // The receive sound plays only when one is pending, this fragment is visible, and
                // the URI is a message update. The flag is cleared below for every change.
                if (AppUtils.receiveSoundPending && !isHidden() && uri.toString().
                        startsWith(getString(R.string.messageupdate))) {
                    AppUtils.playSound(R.raw.receive_sound);
                }

                String path = null;
                List<String> pathSegments = uri.getPathSegments();
                if (pathSegments != null && pathSegments.size() > 0) {
                    path = pathSegments.get(0);
                }

                // A contact update whose contactId matches the other party makes the parent pager
                // refresh this message.
                if (path != null && path.equalsIgnoreCase(getString(com.broadcloudpbx.connect.R.string.contactsupdate))) {

                    String contactId = uri.getQueryParameter("contactId");

                    if (null != message && null != contactId && contactId.equalsIgnoreCase(
                            AppUtils.isOutgoing(message) ? message.getTo() : message.getFrom())) {
                        if (getParentFragment() != null && getParentFragment() instanceof ChatPagerFragment) {
                            ((ChatPagerFragment) getParentFragment()).updateMessage(message);
                        }
                    }
                } else if (uri.toString().startsWith(getString(R.string.contactsupdate))) {
                    if (null != message && getParentFragment() != null) {
                        ((ChatPagerFragment) getParentFragment()).updateMessage(message);
                    }
                } else if (uriString.equals(getString(R.string.vcardupdate))) {
                    // vCard updates refresh the menu, and a cancelled join restores the join
                    // label.
                    refreshOptionsMenu();
                } else if (uriString.equals(getString(R.string.canceljoinroomupdate))) {
                    joinRoomButton.setText(R.string.join_room);
                }
            }

            AppUtils.receiveSoundPending = false;

            // After 500 ms the window's chat items are requested again, and room list updates also
            // rebuild the join area. onDestroyView removes this callback if it is still pending.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chatViewModel.getChatItems(windowId);
                    if (null != uri && uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                        updateJoinRoomUi();
                    }
                }
            }, 500);
        }
    }

    /**
     * Replaces the conversation's message with each non-null emitted MessageBean and reruns
     * loadChatDetails, which schedules another delayed view setup.
     */
    private final Observer<MessageBean> messageObserver = new Observer<MessageBean>() {
        @Override
        public void onChanged(@Nullable MessageBean messageBean) {
            if (messageBean != null) {
                message = messageBean;
                loadChatDetails();
            }
        }
    };

    /**
     * Stores the latest ContactInfo for calls and menu checks and also passes it to AppUtils.
     */
    private final Observer<ContactInfo> contactInfoObserver = new Observer<ContactInfo>() {
        @Override
        public void onChanged(@Nullable ContactInfo contactInfo) {
            ConversationFragment.this.contactInfo = contactInfo;
            AppUtils.setContactInfo(contactInfo);
        }
    };

}

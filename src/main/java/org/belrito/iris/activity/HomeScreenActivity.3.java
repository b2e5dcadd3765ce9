package org.belrito.iris.activity;

import app.shared.core.logging.Logger;
import app.shared.core.xsi.XsiCredentials;
import app.shared.core.xsi.contacts.ContactInfo;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.a.v.b.a_2;

import com.broadcloudpbx.connect.R;
import com.belrito.android.common.activity.ActivityHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.FeatureAccessProfile;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;

import client.services.core.analytics.Analytics;
import client.services.core.calling.CallController2;
import client.services.core.session.SessionManager;
import client.services.core.listeners.SessionListener;
import client.services.core.managers.ConnectivityChecker;
import client.services.core.managers.RoomStatusManager;
import client.services.core.managers.AppConfigManager;
import client.services.core.managers.AccountManager;
import client.services.core.managers.CallSessionManager;
import client.services.core.managers.CallDialer;
import client.services.core.managers.RoomInvitationManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.LaunchHelper;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.SlideMenuItem;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.util.AppState;
import org.belrito.iris.util.ConfigPrefs;
import org.belrito.iris.util.AppUtils;

/**
 * Home screen activity hosting the side menu, the calls and the messaging views.
 */
public class HomeScreenActivity extends BaseActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener, SessionListener, ActivityHelper, MenuItem.OnMenuItemClickListener,View.OnLongClickListener, SlideMenuAdapter.SlideMenuCallbacks
{
    /**
     * Content view.
     */
    private View contentView;

    /**
     * Sliding layer.
     */
    private SlidingLayer slidingLayer;

    /**
     * Title text view.
     */
    private TextView titleView;

    /**
     * Call room ID button.
     */
    private TextView callRoomIdText;

    /**
     * Join room ID button.
     */
    private TextView joinRoomIdText;

    /**
     * Empty layout text view.
     */
    private TextView emptyStateView;

    /**
     * Notification bar.
     */
    private RelativeLayout notificationLayout;

    /**
     * Background mode.
     */
    private boolean inBackground;

    /**
     * Session manager to be used.
     */
    private LaunchHelper sessionManager;

    /**
     * Call settings observer.
     */
    private SettingsObserver contentObserver;

    /**
     * Clipboard change listener.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

    /**
     * Intent handled when the launch intent is processed, instead of the activity intent.
     */
    private Intent pendingIntent;

    /**
     * Intent handled on resume.
     */
    private Intent launchIntent;

    /**
     * Missed calls intent received while in the background.
     */
    private Intent actionIntent;

    /**
     * Background drawable.
     */
    private Drawable backgroundDrawable;

    /**
     * List of menu items.
     */
    private ArrayList<SlideMenuItem> menuItems;

    /**
     * Broadcast receiver of the home screen.
     */
    private HomeScreenReceiver homeReceiver = new HomeScreenReceiver();

    /**
     * Registered broadcast receivers.
     */
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

    /**
     * Builds the sliders items we support
     *
     * @param context Activity context
     * @param resArrayID Resource id of the array of the selected slider.
     * @return SlideMenuItem List
     */
    private ArrayList<SlideMenuItem> buildSliderItems(Context context, int resArrayID)
    {
        Resources res = context.getResources();
        TypedArray ta = res.obtainTypedArray(resArrayID);
        ArrayList<SlideMenuItem> itemList = new ArrayList<>();

        try
        {
            // create a map to map divider Id  to the list of menu items
            HashMap<Integer, ArrayList<SlideMenuItem>> mapDividerList = new HashMap<>();

            // Each entry of the array refers to another resource that loadSliderItem turns into a
            // menu item.
            for (int i = 0; i < ta.length(); i++)
            {
                TypedValue tvAttr = new TypedValue();
                ta.getValue(i, tvAttr);
                SlideMenuItem item = loadSliderItem(context, tvAttr.resourceId);

                // Filtering depends on item ids rising in menu order. Every item whose id is at or
                // below the landing page item's id is dropped, except directory, dialpad and the
                // second divider.
                if (AppUtils.isSlideMenuFiltered())
                {
                    // get the ID of the menu item that matches the landing page.
                    int id;

                    // If this is web view.
                    if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW)
                    {
                        // consider the menu_divider_id_2 item.
                        id = R.integer.menu_divider_id_2;
                    }
                    // if Dialpad is landing page.
                    else if (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD)
                    {
                        // consider the menu_dialpad_id item.
                        id = R.integer.menu_dialpad_id;
                    }
                    // Either Messaging or Call
                    else
                    {
                        // Consider the menu_call_history_id item.
                        id = R.integer.menu_call_history_id;
                    }

                    // skip the items up to the landing page item, except directory, dialpad and the second divider.
                    if ( item.getId() <= res.getInteger(id) &&
                            item.getId() != res.getInteger(R.integer.menu_directory_id) &&
                            item.getId() != res.getInteger(R.integer.menu_dialpad_id)  &&
                            item.getId() != res.getInteger(R.integer.menu_divider_id_2) )
                    {
                        // Items skipped here bypass both the feature checks and the divider
                        // bookkeeping, so they never keep a divider visible.
                        continue;
                    }
                }

                // Items are added first and removed by the checks below. The itemList.contains
                // calls in the divider bookkeeping therefore see the final outcome for this item.
                itemList.add(item);

                // disable favorites button based on profile type.
                if (item.getId() == getResources().getInteger(R.integer.menu_favorites_id) &&
                        !AppState.getInstance().hasContactFeatures())
                {
                    // remove favorites item from the list.
                    itemList.remove(item);
                }
                else if (item.getId() == getResources().getInteger(R.integer.menu_groups_id) && !AppState.getInstance().hasContactFeatures())
                {
                    // remove group item from the list.
                    itemList.remove(item);
                }
                else if (item.getId() == getResources().getInteger(R.integer.menu_use_voip))
                {
                    // check if voip is enabled
                    if (!AppUtils.isVoipEnabled())
                    {
                        Logger.debug("HomeScreenActivity", "VOIP not enabled, removing VOIP option from side menu");
                        itemList.remove(item);
                    }
                    else
                    {
                        // VOIP is the only dialing options, So removed the UI
                        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
                        // With no configuration the use-voip item is removed. The selection state
                        // below is still set on it.
                        boolean isVoipUIShouldbeUpdated = configDetailsBean != null && !configDetailsBean.isOnlyVoIPCallingModeSupported();
                        // If VOIP UI Should be updated
                        isVoipUIShouldbeUpdated = isVoipUIShouldbeUpdated && configDetailsBean.isCallVoipEnabled();
                        if(!isVoipUIShouldbeUpdated){
                            Logger.debug("HomeScreenActivity", "VOIP is the only dialing options, So removed the use-voip UI");
                            itemList.remove(item);
                        }
                        // Selected only when the outgoing call option is VOIP.
                        boolean isSelected = CallController2.getInstance().isOutgoingCallSupported()
                                && CallSettings.getInstance().getOutgoingCallOption() == 3;

                        Logger.debug("HomeScreenActivity", "Outgoing Call Option :" + isSelected);
                        item.setSelected(isSelected);
                    }
                }
                // dim Dialpad button if Dialpad is not enabled or if Dialpad is the landing page for the user.
                else if (item.getId() == getResources()
                        .getInteger(R.integer.menu_dialpad_id))
                {
                    // check if dialpad is enabled else remove it from the view.
                    if (!isDialpadEnabled() || getLandingPage() == DeploymentModel.TargetType.DIAL_PAD)
                    {
                        itemList.remove(item);
                    }
                    else
                    {
                        // A restricted dial pad stays in the menu but is disabled.
                        item.setEnabled(!CallController2.getInstance().isDialpadRestricted());
                    }
                }
                // dim Voicemail if Voicemail is disabled.
                else if (item.getId() == getResources().getInteger(R.integer.menu_voicemail))
                {
                    // check if voicemail is enabled else remove it from the view.
                    if (!AppUtils.isVoicemailEnabled())
                    {
                        itemList.remove(item);
                    }
                    else
                    {
                        // The voicemail enabled state reflects connectivity only at build time.
                        // refreshVoicemailItems updates it later.
                        item.setEnabled(ConnectivityChecker.getInstance().isOnline(this));
                    }
                }
                // Hide messaging option , if messaging is not enabled or messaging is the landing page.
                else if (item.getId() == getResources().getInteger(R.integer.menu_message_id)  ||
                        item.getId() == getResources().getInteger(R.integer.menu_divider_id_1))
                {
                    // This check covers the first divider as well as messaging, so the divider is
                    // hidden whenever messaging is hidden.
                    if (!AppUtils.isMessagingEnabled() || getLandingPage() == DeploymentModel.TargetType.MESSAGING)
                    {
                        itemList.remove(item);
                    }
                }
                // Hide call history option , if call history is not enabled or call history is the landing page.
                else if (item.getId() == res.getInteger(R.integer.menu_call_history_id))
                {
                    if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS ||
                            !AppUtils.isCallHistoryEnabled())
                    {
                        // remove call history from the view
                        itemList.remove(item);
                    }
                }
                // Hide Help item if no help URL is configured.
                else if (item.getId() == res.getInteger(R.integer.menu_help_id))
                {
                    String helpUri = getString(R.string.helpURL);
                    // An empty help URL string resource hides the help item.
                    if (TextUtils.isEmpty(helpUri))
                    {
                        itemList.remove(item);
                    }
                }

                // Get the divider Id for the menu item.
                // If divider item exists
                if (item.getDividerId() != 0)
                {
                    // Check if we already have a list for the divider id.
                    ArrayList<SlideMenuItem> list = mapDividerList.get(item.getDividerId());

                    // if a list does not exist, create a new list and
                    if (list == null)
                    {
                        // The list is created even when the first item under the divider was
                        // already removed. An empty list then marks a divider that lost all its
                        // items, and the divider is removed after the loop.
                        list = new ArrayList<>();

                        // if item does not exist from the parent list then do not add it in the divider list.
                        if (itemList.contains(item))
                        {
                            list.add(item);
                        }
                        // Add to the list.
                        mapDividerList.put(item.getDividerId(), list);
                    }
                    else
                    {
                        // if we have a valid list, then check if item exists in main list, if it does not exist in the
                        // main list, then do not add it to the divider list.
                        if (itemList.contains(item))
                        {
                            list.add(item);
                        }
                    }
                }
            }

            // get the divider list, if the divider has no sub-elements, then remove it from the main list.
            for (Integer key : mapDividerList.keySet())
            {
                // Each divider id is also used as the id of the divider item itself.
                // ArrayList.remove matches by equals, so the divider row is dropped only if
                // SlideMenuItem equality matches this fresh instance on its id.
                ArrayList<SlideMenuItem> list = mapDividerList.get(key);

                // if the list does not exist or its size is zero, then the divider was empty so remove
                // it from the view.
                if (list == null || list.size() == 0)
                {
                    // remove from the main list, as we do not have any elements for this divider.
                    itemList.remove(new SlideMenuItem(key, 0, 0));
                }
            }

            // Add dummy empty item to be displayed on top.
            itemList.add(0, new SlideMenuItem(0, 0, 0));
        }
        catch (Exception exception)
        {
            Logger.error("HomeScreenActivity", "Exception while getting slider items", exception);
        }
        finally
        {
            // The TypedArray is recycled in finally so it is released even when loading an item
            // throws.
            ta.recycle();
        }

        // If an exception was thrown, the list built so far is returned without the blank item at
        // index 0.
        return itemList;
    }

    /**
     * Insert the item before the given divider ID.
     *
     * @param newMenu New Menu item.
     * @param divider Divider ID.
     */
    private void insertMenuItem(int newMenu, int divider)
    {
        SlideMenuItem pullCallItem = loadSliderItem(this, newMenu);

        // if the list does not contain the item, then add it.
        if (!menuItems.contains(pullCallItem))
        {
            // A newly inserted use-voip item always starts unselected.
            if (newMenu == R.array.menu_usevoip)
            {
                // Initially not selected
                pullCallItem.setSelected(false);
            }

            // get the divider ID.
            SlideMenuItem item = loadSliderItem(this, divider);

            // index of the item.
            int index = menuItems.indexOf(item);

            // add before the divider.
            if (index != -1)
            {
                // If the divider is not in the list, the item is not inserted, but the slider is
                // still refreshed.
                menuItems.add(index, pullCallItem);
            }

            // refresh the slider on the UI thread.
            refreshSliderAsync();
        }
    }

    /**
     * Returns the fragment manager of the split view shown in the right panel.
     * @return Child fragment manager of the split view fragment on tablets, null otherwise.
     */
    private FragmentManager getSplitViewFragmentManager()
    {
        // if the landing page is not messaging and this is a tablet, then get the split view fragment.
        if (getLandingPage() != DeploymentModel.TargetType.MESSAGING && getResources().getBoolean(R.bool.isTablet))
        {
            // Returns null on a phone, when messaging is the landing page, or when no fragment
            // with this tag has been added yet. Callers must check for null.
            SplitViewFragment splitViewFragment =
                    (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");

            if (splitViewFragment != null)
            {
                return splitViewFragment.getChildFragmentManager();
            }
        }

        return null;
    }

    /**
     * Looks up the contact for a deep link target and dials it or opens its details.
     * @param targetLink Possible link to a contact/number.
     * @param key Deep link type.
     */
    private void openDeepLinkContact(final String targetLink, final String key)
    {
        Logger.debug("DeepLink", "Deep link Requesting contact details for " + targetLink);

        ContactInfo contactInfo = AppConfigManager.getInstance().findContact(targetLink);

        // If no contact is found for the target, only a log line is written.
        if (contactInfo != null)
        {
            // Handle call action for the deep link
            if ("contact".equalsIgnoreCase(key))
            {
                // runOnUiThread lets the dial and the details screen work whether or not the
                // caller is on the main thread.
                String contactNumber = AppUtils.getContactDisplayName(
                        CallSessionManager.getInstance().getContactKey(contactInfo));

                runOnUiThread(() -> dialNumber(contactNumber));
            }
            // Otherwise open the contact details
            else
            {
                // The deep link is tracked only on the details path, and always with null.
                Analytics.getInstance().trackDeepLink(null);

                runOnUiThread(() -> openContactDetails(contactInfo));
            }
        }
        else
        {
            Logger.debug("DeepLink", "Deep link invocation failed for type " + key + " for "
                    + targetLink);
        }
    }

    /**
     * Handle the resume of home screen Activity.
     */
    private void handleResume()
    {
        //If Activity is finishing
        if (isFinishing())
        {
            // Nothing is resumed while the activity is finishing.
            return;
        }
        //If callModuleEnabled
        if ( CallController2.isEnabled())
        {
            CallController2.getInstance().getCallHandler(this).resume();
        }

        //To check emergency CallingEnabled
        Call911Manager.checkEmergencyCalling(this);
        checkTokenExpiration();

        // if launch intent available.
        if (launchIntent != null)
        {
            // handle the intent only while in the foreground
            if ( !inBackground )
            {
                // handleDeepLink gets a clone, so launchIntent itself is unchanged. It is not
                // cleared here, so every resume in the foreground handles it again.
                handleDeepLink((Intent) launchIntent.clone());
            }
        }
    }

    /**
     * Fetches the feature access codes and updates the pull call status.
     *
     * @param bForceSubscibe Whether a pull call check is requested.
     */
    private void fetchPullCallStatus(final boolean bForceSubscibe)
    {
        // Without an account configuration nothing is fetched and no error is shown.
        if ( AppConfigManager.getInstance().getAccountConfig() == null )
        {
            // an activation has not been done so we cannot go ahead
            return;
        }

        // A null list, a null primary profile or an empty access code takes the c.a.k.s() branch
        // instead of passing the profile on. Errors go to showPullCallError with the same flag,
        // and a successful result is ignored.
        AppConfigManager.getInstance()
                .getFeatureAccessCodesSingle()
                .Q(c.a.c0.a_2.a())
                .w(featureAccessList ->
        {
            // Get the primary profile for the Feature Access codes for the user.
            if(featureAccessList != null) {
                FeatureAccessProfile primaryProfile =
                        featureAccessList.getPrimaryProfile();

                if (primaryProfile != null && !TextUtils.isEmpty(primaryProfile.getAccessCode()))
                {
                    return c.a.k.D(primaryProfile);
                }
            }

            return c.a.k.s();
        }).F(a_2.c()).w(primaryProfile -> checkPullCallMenu(bForceSubscibe, primaryProfile))
                .w(primaryProfile -> startPullCall(bForceSubscibe, primaryProfile)).Q(c.a.c0.a_2.a()).F(a_2.c())
                .N(result -> {
                }, error -> showPullCallError(bForceSubscibe, error));
    }

    /**
     * Update the empty state text based on currently selected menu.
     */
    private void updateEmptyStateText()
    {
        // Does nothing while emptyStateView is null. Only messaging and recent calls show a
        // placeholder text.
        if ( emptyStateView != null )
        {
            DeploymentModel.TargetType appInfoType = getLandingPage();
            if (appInfoType == DeploymentModel.TargetType.MESSAGING)
            {
                emptyStateView.setText(R.string.no_message_selected);
            }
            else if (appInfoType == DeploymentModel.TargetType.RECENT_CALLS)
            {
                emptyStateView.setText(R.string.no_call_selected);
            }
            else
            {
                // clear the information that is displayed.
                emptyStateView.setText("");
            }
        }
    }

    /**
     * Start listening to session, room and clipboard events in the app.
     */
    private void registerListeners()
    {
        // Starts the session listener
        sessionManager.start();
        // Add the session listener.
        CallController2.getInstance().addSessionListener(HomeScreenActivity.this);

        // Add the room listener.
        RoomInvitationManager.getInstance().addListener(HomeScreenActivity.this);

        // The clipboard listener is added only once. The session start and the session and room
        // listeners run again on every call.
        if (clipChangedListener == null)
        {
            clipChangedListener = () -> showCopiedToast();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.addPrimaryClipChangedListener(clipChangedListener);
        }
    }

    /**
     * Retrieves the token expiry warn days.
     *
     */
    private int getTokenExpiryWarnDays()
    {
        // 3 is the value used when there is no configuration, and it is also the fallback passed
        // to the configuration lookup.
        int value = 3;

        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        if (configDetailsBean != null)
        {
            value = configDetailsBean.getTokenExpiryWarnBeforeDays(3);
        }

        return value;
    }

    /**
     * Loads the message with the given id on a new thread.
     *
     * @param messageId Message id to be loaded.
     */
    private void loadMessageAsync(final String messageId)
    {
        // Each call starts a new thread, so showMessageById never runs on the UI thread.
        new Thread(() -> showMessageById(messageId)).start();
    }

    /**
     * Updates/refreshes the voicemail & support options in the menu item list
     */
    private void refreshVoicemailItems()
    {
        if (menuItems != null)
        {
            for (SlideMenuItem item : menuItems)
            {
                // if this is a voicemail or support item.
                int id = getResources().getInteger(R.integer.menu_voicemail);
                // Voicemail and support items are enabled only while online. The slider must be
                // refreshed afterwards for the change to show.
                if (item.getId() == id || item.getId() == getResources().getInteger(R.integer.menu_support_link_id) ||
                        item.getId() == getResources().getInteger(R.integer.menu_support_link_id))
                {
                    // enable the item based on the connection status.
                    item.setEnabled(ConnectivityChecker.getInstance().isOnline(this));
                }
            }
        }
    }

    /**
     * Updates the UI for sign in.
     */
    private void postRefreshUi()
    {
        // onUiLoaded is posted to the content view, so it runs on the UI thread after the messages
        // already queued there.
        contentView.post(() -> {
            onUiLoaded();
        });
    }

    /**
     * Opens or closes the menu.
     */
    private void toggleSlidingLayer()
    {
        // The layer is animated in both directions.
        if (slidingLayer.isOpen())
        {
            slidingLayer.close(true);
        }
        else
        {
            slidingLayer.open(true);
        }
    }

    /**
     * Starts the call module and refreshes the UI.
     */
    private void initializeSession()
    {
        // If Activity is Finishing ?
        if (isFinishing())
        {
            return;
        }
        //If callModuleEnabled
        if (CallController2.isEnabled())
        {
            if (CallController2.getInstance().isOutgoingCallSupported())
            {
                CallSettings.getInstance().getOutgoingCallOption();
            }

            CallController2.getInstance().getCallHandler(this).start();
            CallController2.getInstance().prepare();

        }
        // The call listener is set even when the call module is disabled.
        CallController2.getInstance().setCallListener(HomeScreenActivity.this);

        // updates the UI after login
        postRefreshUi();
    }

    /**
     * Opens a thread with the thread id & list of participants on a new thread.
     *
     * @param optionalThreadId
     *            optional thread id to reopen existing thread.
     * @param participants  List of user's messaging contact uri.
     * @param type          Thread type.
     */
    private void sendMessageAsync(final String optionalThreadId, final List<String> participants, String type)
    {
        // Each call starts a new thread for openThread, and the participants list is passed
        // through as given.
        new Thread(() -> openThread(optionalThreadId, type, participants)).start();
    }

    /**
     * Refresh the contents of the phone number fragment.
     */
    private void refreshPhoneNumberFragment(FragmentManager splitViewFragmentManager)
    {
        PhoneNumberFragment phoneNumberFragment = (PhoneNumberFragment)
                splitViewFragmentManager.findFragmentByTag("PhoneNumberFragment");

        if (phoneNumberFragment != null)
        {
            View view = phoneNumberFragment.getView();
            // The content is refreshed only once the fragment has a view.
            if (view != null)
            {
                phoneNumberFragment.refreshContent(view);
            }
        }
    }

    /**
     * Applies appearance related themes.
     */
    private void applyAppearanceTheme()
    {
        // get the currently active theme.
        int themeId = ConfigPrefs.getInt("key_appearance_mode", 0);

        // current UI context.
        Context themedContext = themeId == 0 ? this : AppUtils.getThemedContext();

        // get the theme for the context.
        int newTheme = AppUtils.getThemeResId(themedContext);

        // apply the theme.
        AppUtils.applyTheme(themedContext, newTheme);
    }

    /**
     * Refresh the UMS resource.
     */
    private void resetUms()
    {
        // This resets the whole session through SessionManager.
        SessionManager.getInstance().resetSession();
    }

    /**
     * Runs the slider refresh on the UI thread.
     */
    private void refreshSliderAsync()
    {
        runOnUiThread(() -> refreshPresence());
    }

    private void completeLogin(final boolean lRegisterContentObserver, final boolean lDoFastLogin, XsiCredentials xsiCredential) throws Exception
    {
        // The credentials are stored and the session is marked active before anything else,
        // whether or not the observer is registered.
        AppConfigManager.getInstance().setCredentials(xsiCredential);

        // mark the session as active.
        ((IrisApp) getApplicationContext()).setSessionActive(true);

        // register observer data.
        if (lRegisterContentObserver)
        {
            AccountManager.getInstance().registerObserver(contentObserver);

            Logger.info("HomeScreenActivity", "HomeScreenActivity.onCreate called after kill");

            // Check if a fast login needs to be performed.
            if (lDoFastLogin)
            {
                Logger.debug("HomeScreenActivity", "Trying fast login in HomeScreenActivity");

                // If a launch target exists, then clear the currently stored launch number.
                if (hasLaunchTarget()) {
                    // A pending launch target clears the stored launch number before any fast
                    // login.
                    AppUtils.clearLaunchNumber(this, "");
                }

                if (AppUtils.isFastLoginEnabled())
                {
                    fastLogin(xsiCredential);
                }
                else
                {
                    // With fast login disabled, only a status value is stored and no login is
                    // attempted.
                    ConfigPrefs.putInt("LOGIN_STATUS", 101);
                }
            }
            // otherwise perform the SessionManager initialization.
            else
            {
                Logger.info("HomeScreenActivity", "Started reinitializing the UMS");
                // UMS reinitialization runs on its own thread, so completeLogin returns before it
                // finishes.
                new Thread(() -> SessionManager.getInstance().reinitializeUms()).start();
            }
        }
    }

    /**
     * Resumes the app without a preceding stop.
     */
    private void relaunchSession()
    {
        // Resuming passes false to onAppResume.
        onAppResume(false);
    }

    /**
     * Checks if the current fragment being loaded does not belong to the landing page fragment and in such cases
     * navigate back to the root screen.
     *
     * @param fragment Currently displayed fragment.
     */
    private boolean isFragmentMismatched(Fragment fragment)
    {
        boolean isMismatched = false;
        // A null fragment returns false and causes no navigation.
        if (fragment == null)
        {
            return isMismatched;
        }

        DeploymentModel.TargetType appInfoType = getLandingPage();
        // The messaging landing page expects a MenuFragment. Any other landing page type not
        // listed here never counts as a mismatch.
        if (appInfoType == DeploymentModel.TargetType.MESSAGING && !(fragment instanceof MenuFragment))
        {
            isMismatched = true;
        }
        else if (appInfoType == DeploymentModel.TargetType.RECENT_CALLS && !(fragment instanceof CallsFragment))
        {
            isMismatched = true;
        }
        else if (appInfoType == DeploymentModel.TargetType.WEB_VIEW && !(fragment instanceof WebViewFragment) )
        {
            isMismatched = true;
        }
        else if (appInfoType == DeploymentModel.TargetType.DIAL_PAD && !(fragment instanceof DialpadFragment) )
        {
            isMismatched = true;
        }

        // On a mismatch at root the home screen is reset. Otherwise the navigator goes back to
        // root.
        if (isMismatched)
        {
            // if the app is at root state
            if (getNavigator().isRoot())
            {
                // goto home screen.
                resetToHome();
            }
            else
            {
                // reset it to root.
                getNavigator().goToRoot(true);
            }
        }

        return isMismatched;
    }

    /**
     * Handles the intents for voicemail and calls, delegating to the call handler.
     */
    private void handleCallingIntent(Intent intent)
    {
        // A null intent skips the calling checks but still reaches handleSettingsIntent.
        Logger.debug("HomeScreenActivity", "Handel calling module intent");
        // Handle incoming call related intents
        if (intent != null)
        {
            // Check if there is an intent to open voice mail.
            if ("action_voicemail".equalsIgnoreCase(intent.getAction()) && CallController2.getInstance().isVoicemailAvailable() )
            {
                // Voicemail is launched only when a voicemail URI is set, and runWhenReady may
                // defer it.
                if (AppConfigManager.getInstance().getVoicemailUri() != null)
                {
                    runWhenReady(this::launchVoiceMail);
                }
            }
            // If Call module is Enabled?
            else if (CallController2.isEnabled())
            {
                // Defer missed call intents while in the background.
                if ("action_missed_calls".equalsIgnoreCase(intent.getAction()) && inBackground)
                {
                    // A missed-calls intent that arrives in the background is parked in
                    // actionIntent and the method returns at once, so handleSettingsIntent is not
                    // called for it.
                    actionIntent = intent;
                    return;
                }
                CallController2.getInstance().getCallHandler(this).handleIntent(intent);
            }
        }

        // Handle Settings related intents
        handleSettingsIntent(intent);
    }

    /**
     * Registers the broadcast receiver.
     *
     * @param broadcastReceiver Broadcast receiver.
     * @param intentFilter Intent filters to be applied.
     */
    private void registerReceiverSafely(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter)
    {
        // Unregistering first keeps a repeated call from registering the same receiver twice with
        // the system.
        Logger.debug("HomeScreenActivity", "Added " + broadcastReceiver.getClass().getName());
        // clear any existing broadcast receivers.
        unregisterReceiverSafely(broadcastReceiver);
        // register the broadcast receiver.
        registerReceiver(broadcastReceiver, intentFilter);
        // add to the register receivers list.
        registeredReceivers.add(broadcastReceiver);
    }

    /**
     * Update the room button display based on room selected.
     */
    private void updateRoomButtons()
    {
        ContactInfo contactInfo = CallSessionManager.getInstance().getCurrentContact();
        int roomStatus = RoomStatusManager.getInstance().getRoomState(contactInfo);

        UserProfileData profile = AppConfigManager.getInstance().getUserProfile();
        // With status 2 the join button is always shown and the call-room button hidden.
        if (roomStatus == 2)
        {
            joinRoomIdText.setVisibility(View.VISIBLE);
            joinRoomIdText.setText(R.string.join_room);
            // Hide Call Room option
            callRoomIdText.setVisibility(View.GONE);

            if (notificationLayout.getVisibility() == View.GONE)
            {
                notificationLayout.setVisibility(View.VISIBLE);
            }
        }
        else if (roomStatus == 1)
        {
            // Show Join room button if an active room exists.
            joinRoomIdText.setVisibility((RoomStatusManager.getInstance()
                    .hasActiveRoom()) ? View.VISIBLE : View.GONE);

            // The call-room button follows canCallContact. Its label depends on whether joining a
            // room is preferred.
            callRoomIdText.setVisibility(RoomStatusManager.getInstance()
                    .canCallContact(contactInfo) ? View.VISIBLE : View.GONE);
            callRoomIdText.setText(
                    AppUtils.isJoinRoomPreferred() ? R.string.join_room : R.string.call_room);

            // Check if the user is in the room.
            if (profile != null)
            {
                // The join button switches to leave only when the user's own room is the one
                // currently joined. Without a profile the label is left as it is.
                String roomId = RoomStatusManager.getInstance().getRoomId(profile.getUserId(), profile.getImpId());
                if (RoomInvitationManager.getInstance().isInRoom(roomId))
                {
                    joinRoomIdText.setText(R.string.menu_leave_room);
                }
                else
                {
                    joinRoomIdText.setText(R.string.join_room);
                }
            }

            if (!RoomStatusManager.getInstance().hasActiveRoom() &&
                    !RoomStatusManager.getInstance().canCallContact(contactInfo))
            {
                notificationLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            // hide the room notification item.
            joinRoomIdText.setVisibility(View.GONE);
        }

        // Check if room support is disabled?
        ContactInfo mCurrentContact = CallSessionManager.getInstance().getCurrentContact();
        // For any status other than 2, call-room visibility is recomputed here. This overrides
        // what the branches above set, and canJoin can still hide the button.
        if (roomStatus != 2)
        {
            callRoomIdText.setVisibility(RoomStatusManager.getInstance().canCallContact(contactInfo)
                    ? View.VISIBLE : View.GONE);

            // check if the contact cannot join any room?
            if ((mCurrentContact != null) && !(AppUtils.isRoomsRestricted())
                    && !RoomStatusManager.getInstance().canJoin(mCurrentContact))
            {
                // room option is not available.
                callRoomIdText.setVisibility(View.GONE);
            }
        }
        // Long click is only handled if rooms are not restricted.
        if (!(AppUtils.isRoomsRestricted()))
        {
            // The long-click listener is only attached here, never removed.
            callRoomIdText.setOnLongClickListener(HomeScreenActivity.this);
        }

        // hide the notification bar; if both the options are hidden.
        if ((callRoomIdText.getVisibility() == View.GONE) && (joinRoomIdText.getVisibility() == View.GONE))
        {
            // hide the notification bar.
            notificationLayout.setVisibility(View.GONE);
        }
        else
        {
            // Show the notification bar.
            notificationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles incoming call request for targets.
     *
     * @param targetNumber Target number.
     */
    private void handleCallNumber(String targetNumber)
    {
        Logger.debug("DeepLink", "Calling Number " + targetNumber);

        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        // With the preview option set, the number is placed in the dial pad with AUTO_DIAL false,
        // so the user must start the call.
        if (configDetailsBean != null && configDetailsBean.getPreviewUrlSchemeNumberToDialInDialPad())
        {
            Bundle assocArguments = new Bundle();
            assocArguments.putString("NUMBER_TO_DIAL", targetNumber);
            assocArguments.putBoolean("AUTO_DIAL", false);

            openDialPad(assocArguments, null);
        }
        // check if we are dialing already?
        else if (CallDialer.getInstance().isDialing())
        {
            // If a call is already being dialed, a context menu for the number is shown instead of
            // placing a second call. It is posted to the content view so it runs on the UI thread.
            contentView.post(() ->
            {
                showContextMenuFor(targetNumber);
            });
        }
        else
        {
            // create a call to the target.
            CallDialer.getInstance().dial(this, targetNumber, 1);
        }
    }

    /**
     * Signs out when the login could not be completed.
     */
    private void onLoginFailed(Throwable throwable) throws Exception
    {
        // username or password or both are empty, so navigate to login activity
        Logger.info("HomeScreenActivity", "Either username or password is empty,so launching the LoginActivity");
        // The throwable is ignored. Every failure signs out the same way.
        signOut(false);
    }

    /**
     * Handles the application launch from notification.
     */
    private void handleLaunchIntent()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            // Handle a voicemail intent.
            if ( "action_voicemail".equalsIgnoreCase(intent.getAction()) && CallController2.getInstance().isVoicemailAvailable())
            {
                // Voicemail is launched directly, and the deep link is still handled afterwards.
                launchVoiceMail();
            }
        }

        // An intent stored in pendingIntent takes priority over the activity's own intent.
        handleDeepLink(pendingIntent == null ? getIntent() : pendingIntent);
    }

    /**
     * Shows the contact profile for the selected contactInfo.
     *
     * @param args Arguments to be forwarded to the contact details fragment.
     */
    private void showContactProfile(Bundle args)
    {
        Logger.info("HomeScreenActivity", "Launching Contact Profile Screen");

        ContactDetailDialogFragment mContactDetailDialogFragment = new ContactDetailDialogFragment();
        mContactDetailDialogFragment.setArguments(args);

        FragmentTransaction contactProfileTransaction = getSupportFragmentManager().beginTransaction();
        contactProfileTransaction.add(mContactDetailDialogFragment, "ContactDetailDialogFragment");

        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved. In that case it may be missing if the activity is recreated.
        contactProfileTransaction.commitAllowingStateLoss();
    }

    /**
     * Registers the local broadcast receiver.
     *
     * @param broadcastReceiver Broadcast receiver.
     * @param intentFilter Intent filters to be applied.
     */
    private void registerLocalReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter)
    {
        // Same pattern as registerReceiverSafely, but the receiver is registered with
        // LocalBroadcastManager.
        Logger.debug("HomeScreenActivity", "Added " + broadcastReceiver.getClass().getName());
        // clear any existing broadcast receivers.
        unregisterLocalReceiver(broadcastReceiver);
        // register the broadcast receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
        // add to the register receivers list.
        registeredReceivers.add(broadcastReceiver);
    }

    /**
     * Updates the pull call slide menu item for visibility.
     */
    private void updatePullCallItem()
    {
        // A true value of callpulldisabled removes the pull call item regardless of the
        // configuration.
        boolean isPullCallSchemeExist = getResources().getBoolean(R.bool.callpulldisabled);
        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        // Remove the item if call pull is disabled, not enabled in the configuration,
        // restricted for the user or not supported.
        if ((isPullCallSchemeExist) || (configDetailsBean != null && !configDetailsBean.isCallPullEnabled()) || AppUtils.isCallPullRestricted() ||
                !AppUtils.isPullCallSupported(this))
        {
            // Remove the call pull item.
            removeMenuItem(R.array.menu_pullcall, false);
        }
        else
        {
            // Pull call is inserted just before the second divider, and only if it is not already
            // in the list.
            insertMenuItem(R.array.menu_pullcall, R.array.menu_divider_2);
        }
    }

    /**
     * Returns a flag indicating if the app was launched with a launch target.
     * @return <code>true</code> if the intent contains a valid  target, <code>false</code> otherwise.
     */
    private boolean hasLaunchTarget()
    {
        // A message id, a launch-type (number/contact), a messaging launch-action or a voicemail action is a target.
        boolean isValidNumber = !TextUtils.isEmpty(getIntent().getStringExtra("msgId"));

        // if a message id does not exist, then check for valid parameters.
        if (!isValidNumber)
        {
            String launchType = getIntent().getStringExtra("launch-type");
            String launchAction = getIntent().getStringExtra("launch-action");

            // launch-action must be message, or launch-type must be number or contact, compared
            // ignoring case.
            isValidNumber = (!TextUtils.isEmpty(launchAction) && "message".equalsIgnoreCase(launchAction)) ||
                    (!TextUtils.isEmpty(launchType) && ("number".equalsIgnoreCase(launchType)
                            || "contact".equalsIgnoreCase(launchType)));

            // A voicemail action counts only when voicemail is available.
            isValidNumber = isValidNumber || ("action_voicemail".equalsIgnoreCase(getIntent().getAction()) &&
                    CallController2.getInstance().isVoicemailAvailable());
        }

        return isValidNumber;
    }
}

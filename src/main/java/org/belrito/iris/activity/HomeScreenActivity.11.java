package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.listeners.ConfigUpdateListener;
import app.client.core.managers.AccountController;
import app.client.core.managers.CallManager;
import app.client.core.managers.ConnectionManager;
import app.client.core.managers.ContactManager;
import app.client.core.managers.LocalContactsManager;
import app.client.core.managers.NetworkUtil;
import app.client.core.managers.UserProfileManager;
import app.client.core.settings.SettingsManager;
import app.client.core.sync.NetworkTasks;
import app.client.core.voicemail.VoicemailFragment;

import c.a.n;
import c.a.v.b.a_2;

import com.broadcloudpbx.connect.R;
import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.SessionManager;
import org.belrito.iris.datamodel.NotificationData;
import org.belrito.iris.datamodel.SlideMenuItem;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.ChatPagerFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.PreferencesFragment;
import org.belrito.iris.fragments.SearchFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Prefs;

import shared.sdk.core.logging.Logger;
import shared.sdk.core.xsi.XsiCredentials;
import shared.sdk.core.xsi.contacts.ContactInfo;

public class HomeScreenActivity extends BaseActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener, ConfigUpdateListener, ActivityCallbacks,
        MenuItem.OnMenuItemClickListener, View.OnLongClickListener, SlideMenuAdapter.ItemListener {
    private SettingsObserver contentObserver;
    private ViewGroup rootLayout;
    private Dialog dialog;
    private RelativeLayout offlineBanner;
    private AccessibilityManager accessibilityManager;
    private ImageView imageView;
    private SessionManager sessionManager;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    private boolean callSettingsCompleted;
    /**
     * Cleared after every settings observer notification.
     */
    private Intent pendingIntent;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    MenuItem searchMenuItem;
    private RecyclerView recyclerView;
    private SlideMenuAdapter adapter;
    private DrawerLayout drawerLayout;
    private ArrayList<SlideMenuItem> menuItems;
    private String lastQuery;
    private TextView titleView;
    private boolean isPaused;
    private CheckedChangeListener checkedChangeListener;
    private boolean inBackground;
    private Drawable backgroundDrawable;
    private Handler handler = new Handler();
    private boolean stateRestored = false;
    private Intent pendingLaunchIntent = null;

    /**
     * Resolves the self contact in this order: the contact manager, then the database by IMP id,
     * then by user id. The link is opened even when no contact is found, with null. The progress
     * dialog is not dismissed here.
     */
    public void fetchContactDetails(final LinkBean.Link link, boolean showProgress, final boolean isExternalLink) {
        Logger.debug("HomeScreenActivity", "Fetch contact details ");
        if (showProgress) {
            AppUtils.showProgressDialog(this, "");
        }
        DatabaseHelper database = null;
        Contact selfContact = ContactManager.getInstance().getContact(ContactManager.getInstance().getSelfContactInfo());
        String impId = null;
        String userId = null;
        // The database fallback needs both a database and user profile data. Empty ids are
        // skipped.
        if (selfContact == null) {
            database = ((IrisApp) getApplicationContext()).getDatabase();
            if (database != null) {
                UserProfileData userProfileData = UserProfileManager.getInstance().getUserProfileData();
                if (userProfileData != null) {
                    impId = userProfileData.getImpId();
                    if (!TextUtils.isEmpty(impId)) {
                        selfContact = database.findContact(impId);
                    }
                    userId = userProfileData.getUserId();
                    if (selfContact == null && !TextUtils.isEmpty(userId)) {
                        selfContact = database.findContact(userId);
                    }
                }
            }
        }
        openWebLink(selfContact, link, isExternalLink);
    }


    public boolean isOnline() {
        return isPaused;
    }


    public void openMessage(MessageBean mail) {
        showMessageDetail(mail, false, 0);
    }


    /**
     * The id selects the action, and position is read only by 1018 to index menuItems. With a null
     * manager, the activity's own manager is used with slide animations and a trimmed back stack.
     * A given manager gets neither.
     */
    public void launchFragment(int position, int id, FragmentManager manager, View view) {

        Logger.info("HomeScreenActivity", "Launching Support Links fragment");

        FragmentTransaction transaction;
        if (manager == null) {
            transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // While the search screen is shown, the back stack is left untouched. Otherwise it is
            // popped down to the root entries: 2 in dual pane and 1 otherwise. For example, 4
            // entries in single pane means 3 pops.
            if (!(f instanceof SearchFragment)) {
                // keep only the root entries on the back stack
                int backStackdepth = AppUtils.isDualPane() ? 2 : 1;
                while (getSupportFragmentManager().getBackStackEntryCount() > backStackdepth) {
                    try {
                        // popBackStackImmediate throws IllegalStateException once state has been
                        // saved. That exception is swallowed here.
                        getSupportFragmentManager().popBackStackImmediate();
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        } else {
            transaction = manager.beginTransaction();
        }
        String tag = null;
        switch (id) {
            case 1001:
                Logger.info("HomeScreenActivity", "Launching Messages fragment");
                // Returns before the common tail, so the transaction is never committed and an
                // expanded search view stays open. The same applies to 1010 and to the direct-link
                // path of 1018.
                openMessages();
                return;
            case 1002:
                Logger.info("HomeScreenActivity", "Launching Call My Room fragment");
                final ContactInfo ci = ContactManager.getInstance().getSelfContactInfo();
                boolean result = CallManager.getInstance().isVideoCallSupported(ci);
                if (result) {
                    // The context menu is registered only for this one opening, so the view gets
                    // no context menu on long press afterwards.
                    registerForContextMenu(view);
                    openContextMenu(view);
                    unregisterForContextMenu(view);
                } else {
                    CallManager.getInstance().startCall(this, ci, 1);
                }
                break;
            case 1005:
                Logger.info("HomeScreenActivity", "Launching Favories fragment");
                FavoritesFragment favoritesFragment = new FavoritesFragment();
                tag = FavoritesFragment.TAG;
                transaction.replace(R.id.content_frame, favoritesFragment, tag);
                updateAccessibilityImportance();
                break;
            case 1006:
                Logger.info("HomeScreenActivity", "Launching Groups fragment");
                GroupsFragment groupsFragment = new GroupsFragment();
                tag = GroupsFragment.TAG;
                transaction.replace(R.id.content_frame, groupsFragment, tag);
                updateAccessibilityImportance();
                break;
            case 1007:
                Logger.info("HomeScreenActivity", "Launching Directory fragment");
                SearchFragment searchFragment = new SearchFragment();
                tag = SearchFragment.TAG;
                transaction.replace(R.id.content_frame, searchFragment, tag);
                updateAccessibilityImportance();
                break;
            case 1009:
                Logger.info("HomeScreenActivity", "Launching DialPad fragment");
                DialpadFragment dialpadFragment = new DialpadFragment();
                tag = DialpadFragment.TAG;
                transaction.replace(R.id.content_frame, dialpadFragment, tag);
                updateAccessibilityImportance();
                break;
            case 1010:
                Logger.info("HomeScreenActivity", "Launching Call History fragment");
                showCallsScreen(null, null);
                updateAccessibilityImportance();
                return;
            case 1013:
                Logger.info("HomeScreenActivity", "Launching Call Forward fragment");
                Fragment callForwardFragment = new CallForwardFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("call_fwd_id", 201);
                callForwardFragment.setArguments(arguments);

                tag = CallForwardFragment.TAG;
                transaction.replace(R.id.content_frame, callForwardFragment, tag);
                break;
            case 1014:
                Logger.info("HomeScreenActivity", "Launching Personal Assistant fragment");
                PersonalAssistantFragment personalAssistantFragment = new PersonalAssistantFragment();
                tag = PersonalAssistantFragment.TAG;
                transaction.replace(R.id.content_frame, personalAssistantFragment, tag);
                break;
            case 1015:
                Logger.info("HomeScreenActivity", "Launching Preferences fragment");
                PreferencesFragment preferencesFragment = new PreferencesFragment();
                tag = PreferencesFragment.TAG;
                transaction.replace(R.id.content_frame, preferencesFragment, tag);
                updateAccessibilityImportance();
                break;
            case 1017:
                Logger.info("HomeScreenActivity", "Launching Update Password fragment");
                launchContactScreen();
                break;
            case 1018:
                Logger.info("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean bean = getConfigDetails();
                if (bean != null) {
                    LinkBean linkBean = bean.getLinkBean();
                    // With "direct" links, the menu item opens its own link instead of the
                    // support-links list. Targets "main" or "csw" (any case) open the in-app web
                    // screen. Any other target resolves the self contact first, with a progress
                    // dialog.
                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        final LinkBean.Link link = menuItems.get(position).getLink();
                        if (link != null && link.getUrl() != null) {
                            if (link.getTarget() != null && (link.getTarget().equalsIgnoreCase("main") || link.getTarget().equalsIgnoreCase("csw"))) {
                                launchWebLinkScreen(link);
                            } else {
                                fetchContactDetails(link, true, true);
                            }
                        }
                        return;
                    }
                    SupportLinksFragment supportLinkFragment = new SupportLinksFragment();
                    tag = SupportLinksFragment.TAG;
                    transaction.replace(R.id.content_frame, supportLinkFragment, tag);
                }
                break;
            case 1019:
                Logger.info("HomeScreenActivity", "Launching About fragment");
                AboutFragment aboutFragment = new AboutFragment();
                FragmentNavigator navigator = getFragmentNavigator();
                tag = AboutFragment.FRAGMENT_TAG;
                navigator.showFragment(aboutFragment, tag);
                break;
            case 1020:
                Logger.info("HomeScreenActivity", "Launching Help WebPage");
                AppUtils.launchHelpPage();
                break;
            case 1021:
                Logger.info("HomeScreenActivity", "Clicked on Signout option");
                AccountController.getInstance().signOut(this);
                break;
            case 1025:
                Logger.info("HomeScreenActivity", "Clicked on voice mail option");
                // Visual voicemail takes priority. Otherwise the voicemail number is dialled if
                // voicemail is available. If neither applies, nothing opens.
                if (SettingsManager.getInstance().isVisualVoicemailEnabled()) {
                    VoicemailFragment voicemailFragment = new VoicemailFragment();
                    tag = VoicemailFragment.TAG;
                    transaction.replace(R.id.content_frame, voicemailFragment, tag);
                } else if (SettingsManager.isVoicemailAvailable()) {
                    String number = SettingsManager.getInstance().getVoicemailNumber();
                    CallManager.getInstance().callNumber(this, number, 1);
                }
                updateAccessibilityImportance();
                break;
            case 1029:
                Logger.info("HomeScreenActivity", "Clicked on call pull option");
                fetchPullCallStatus(false);
                break;
            case 1031:
                showSettingsFragment();
                break;
            case 1032:
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    this.drawerLayout.closeDrawer(GravityCompat.START);
                }
                launchUserProfileScreen();
                break;
            case 1033:
                openMainFragment();
                break;
            case 1034:
                Logger.info("HomeScreenActivity", "Launching Call Settings fragment");
                transaction.replace(R.id.content_frame, new CallSettingsFragment(), CallSettingsFragment.TAG);
                tag = SearchFragment.TAG;
                break;
            default:
                break;
        }

        // Only actions that set a tag push a back-stack entry, named by that tag.
        if (tag != null) {
            transaction.addToBackStack(tag);
        }

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // Allowing state loss lets menu actions commit after onSaveInstanceState without throwing.
        // The change may be lost if the activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Only acts when accessibility is enabled. It hides the menu fragment and the secondary
     * toolbar from accessibility services so focus goes to the new content. Nothing here restores
     * their importance.
     */
    public void updateAccessibilityImportance() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            MenuFragment menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentByTag(MenuFragment.TAG);
            if (menuFragment != null && menuFragment.getView() != null) {
                menuFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                secondaryToolbar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    public void openMessageWithLaunchMode(MessageBean mail, int launchMode) {
        showMessageDetail(mail, false, launchMode);
    }

    public void setGuestIntent(Intent intent) {
        Logger.debug("HomeScreenActivity", "setGuestIntent " + intent);
        this.pendingLaunchIntent = intent;
    }


    @Override
    public void onConfigBeanUpdated(final NotificationData bean) {
        // Config updates may arrive off the main thread, so the snackbar is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNotificationSnackbar(bean);
            }
        });
    }

    /**
     * Walks every child fragment manager recursively. Only BaseDialogFragment instances are
     * dismissed, and state loss is allowed so this works after state is saved.
     */
    public void dismissAllDialogs(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "dismiss all dialogs");
        for (Fragment frag : fragmentManager.getFragments()) {
            if (frag != null) {
                if (frag instanceof BaseDialogFragment) {
                    ((DialogFragment) frag).dismissAllowingStateLoss();
                }
                dismissAllDialogs(frag.getChildFragmentManager());
            }
        }
    }


    /**
     * Null or empty room ids are ignored. If the open chat's window id equals the room id
     * (ignoring case) or starts with it, that chat joins in place. Otherwise the first stored
     * message of the room is opened with the join action. If there is none, nothing happens.
     */
    public void joinRoom(String roomId, String ownerImpId) {
        if (TextUtils.isEmpty(roomId)) {
            Logger.debug("HomeScreenActivity", "joinRoom() - roomId is null");
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof ChatPagerFragment) {
            ChatPagerFragment chatPagerFragment = ((ChatPagerFragment) fragment);
            Message message = chatPagerFragment.getMessage();
            if (!TextUtils.isEmpty(message.getWindowId()) && (message.getWindowId().startsWith(roomId)
                    || message.getWindowId().equalsIgnoreCase(roomId))) {
                chatPagerFragment.joinCurrentRoom();
                return;
            }
        }

        ArrayList<MessageBean> mail = ((IrisApp) getApplicationContext()).getDatabase().findRoomMessages(roomId, ownerImpId, 1);
        if (mail != null && mail.size() > 0) {
            showMessageDetail(mail.get(0), true, 0);
        }
    }


    /**
     * remove_view is true on tablets. actionString is set to "join" only when joining a room.
     */
    public void showMessageDetail(MessageBean mail, boolean isJoinRoom, int launchMode) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("message", mail);
        arguments.putString("queryString", lastQuery);
        arguments.putBoolean("remove_view", getResources().getBoolean(R.bool.isTablet));
        arguments.putInt("launch_mode", launchMode);
        if (isJoinRoom) {
            arguments.putString("actionString", "join");
        }
        showCallDetails(arguments, null);
    }


    public void dismissCommonDialog() {
        // The fragment tagged "CommonDialogFragment" must be a CommonDialogFragment, or the cast
        // throws.
        BaseDialogFragment dialog = (CommonDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("CommonDialogFragment");
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    public void runDeferredInit(final Bundle intentExtras) {
        // Posting defers the contact profile until the work currently queued on the handler's
        // thread has run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showContactProfile(intentExtras);
            }
        });

    }


    public void openMessages() {
        launchMessagesScreen(null, null);
    }


    @Override
    public void openSettings() {
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }


    /**
     * Dispatches on the exact URI string. Call-settings completion and the contacts URI are
     * compared ignoring case, and the vCard update URI is compared case-sensitively.
     */
    class SettingsObserver extends ContentObserver {

        SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // Runs once call settings are ready. It dismisses the progress dialog and handles
                // the deep link from pendingIntent, falling back to the launch intent. It then
                // unregisters this observer from AccountController.
                if (uri.toString().equalsIgnoreCase("observer:callsettingsCompleted")) {
                    callSettingsCompleted = true;
                    AppUtils.dismissProgressDialog();
                    handleDeepLink(pendingIntent != null ? pendingIntent : getIntent());
                    AccountController.getInstance().unregisterObserver(contentObserver);

                    // The probe carries only the use-VoIP id, so indexOf finds the real item only
                    // if SlideMenuItem.equals matches on that id.
                    SlideMenuItem temp = new SlideMenuItem(getResources().getInteger(R.integer.menu_use_voip), 0, 0);
                    int pos = menuItems.indexOf(temp);
                    if (pos != -1) {
                        SlideMenuItem menuItem = menuItems.get(pos);
                        boolean callOption = SettingsManager.getInstance().isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;
                        // The use-VoIP item is checked only when VoIP is enabled and the outgoing
                        // option is 3. The slider is redrawn only when that state changes.
                        if (menuItem.isChecked() != callOption) {
                            menuItem.setChecked(callOption);
                            refreshSliderAsync();
                        }
                    }
                } else if (uri.toString().equalsIgnoreCase("content://com.android.contacts")) {
                    LocalContactsManager.getInstance().reloadContacts();
                } else if (uri.toString().equals(HomeScreenActivity.this.getString(R.string.vcardupdate))
                        || uri.toString().equalsIgnoreCase(HomeScreenActivity.this.getString(R.string.mucroomlistupdate))) {
                    if (adapter != null) {
                        updateRoomButtons();
                        refreshSliderAsync();
                    }
                }
            } catch (Exception e) {
                Logger.error("HomeScreenActivity", e.getMessage(), e);
            } finally {
                // pendingIntent is cleared after every change, including URIs that never use it,
                // so a stored intent survives only until the next notification.
                pendingIntent = null;
            }
        }
    }

    /**
     * Handle incoming network changes: shows the offline banner when there is no
     * connectivity and retries the login once the network is back.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        /**
         * Any exception from fastLogin is passed on to the chain's error callback.
         */
        private n loginWithCredentials(XsiCredentials xsiCredentials) throws Exception {
            fastLogin(xsiCredentials);
            return c.a.k.D(Boolean.TRUE);
        }

        private void onFastLoginFailed(Throwable error) throws Exception {
            Logger.info("HomeScreenActivity", "Either username or password is empty,so launching the LoginActivity");
            signOut(false);
        }

        private void updateNetworkState(final boolean isNetworkConnected) {
            setOnlineStatusRecursive(getSupportFragmentManager(), isNetworkConnected);
            refreshVoicemailItems();
            refreshSliderAsync();
        }

        @Override
        public void onReceive(final Context context, Intent intent) {

            Logger.debug("HomeScreenActivity", "Received message during network state change");

            NetworkUtil.getInstance();
            NetworkInfo info = NetworkUtil.getActiveNetworkInfo(context);
            boolean isNetworkAvailable = false;
            if (info != null && info.isConnected()) {
                String networkType = NetworkUtil.getInstance().isWifiConnected(context) ? "Wifi" : "Mobile";
                Logger.debug("HomeScreenActivity", "Connected to the network, Connected to " + networkType + " Network");
                isNetworkAvailable = true;

                // A fast login with the stored credentials is retried only while LOGIN_STATUS is
                // 101. Any failure of that chain signs the user out.
                if (Prefs.getInt("LOGIN_STATUS", -1) == 101) {
                    sessionManager.getCredentials()
                            .w(credentials -> loginWithCredentials(credentials))
                            .Q(sessionManager.getNetworkScheduler())
                            .N(status -> Logger.debug("HomeScreenActivity", "Trying to do fastlogin."),
                                    error -> onFastLoginFailed(error));
                }
                offlineBanner.setVisibility(View.GONE);
                ConnectionManager.getInstance().reconnect();
                NetworkTasks.onNetworkAvailable();

            } else {
                offlineBanner.setVisibility(View.VISIBLE);
            }
            // The fragment online state and the slider refresh are posted, so they run after
            // onReceive returns. The offline banner changes immediately.
            final boolean result = isNetworkAvailable;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateNetworkState(result);
                }
            });
        }
    }

    /**
     * Every switch change is applied off the UI thread. The progress dialog blocks the screen
     * until the item is redrawn.
     */
    public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onSwitchOn(buttonView);
            } else {
                onSwitchOff(buttonView);
            }
        }

        /**
         * Shows a progress dialog that onOutgoingOptionApplied dismisses. Switching on saves the
         * current outgoing option under "lastOutgoingCallOption" and applies 3. Switching off
         * restores the saved value, or the account default when none was saved.
         */
        private void applyOutgoingCallOption(final SlideMenuItem menuItem, final boolean isOutgoingCallOption) {
            AppUtils.showProgressDialog(HomeScreenActivity.this, "");
            c.a.q.d(subscriber -> {
                int outgoingCallOption;
                if (isOutgoingCallOption) {
                    // remember the current option so it can be restored when switched off
                    Prefs.putInt("lastOutgoingCallOption", CallSettings.getInstance().getOutgoingCallOption());
                    outgoingCallOption = 3;
                } else {
                    outgoingCallOption = Prefs.getInt("lastOutgoingCallOption", AccountController.getInstance().getDefaultOutgoingCallOption());
                }
                AppUtils.setOutgoingCallOption(outgoingCallOption);
                final SettingsManager settingsManager = SettingsManager.getInstance();
                settingsManager.refreshCallSettings();
                final AccountController.CallOption pcOption = AccountController.getInstance().getCallOption(207);
                AccountController.getInstance().selectCallOption(pcOption);
                // Only on the switch-off path is AccountController's outgoing option set to 3,
                // after call option 207 has been selected.
                if (!isOutgoingCallOption) {
                    AccountController.getInstance().setOutgoingCallOption(3);
                }
                // The checked state is recomputed from the settings that actually took effect, not
                // from the switch position. For example, switching on while VoIP is disabled
                // stores option 3 but still leaves the item unchecked.
                final boolean result = settingsManager.isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;
                Logger.debug("HomeScreenActivity", "Outgoing Call Option :" + result);
                menuItem.setChecked(result);
                subscriber.onSuccess(Boolean.TRUE);
            })
                    .j(sessionManager.getWorkerScheduler())
                    .f(a_2.c())
                    .g(status -> onOutgoingOptionApplied(status));
        }

        /**
         * Finds the row by the menu_use_voip id rather than by the switch's position, and
         * refreshes only that row.
         */
        private void onOutgoingOptionApplied(Object status) throws Exception {
            int pos = adapter.getPositionForItem(getResources().getInteger(R.integer.menu_use_voip));
            adapter.notifyItemChanged(pos);
            AppUtils.dismissProgressDialog();
        }

        public void onSwitchOff(final View view) {
            // The switch view must carry an Integer index into menuItems under
            // preference_slideswitch, or the unboxing fails.
            final int pos = (Integer) view.getTag(R.id.preference_slideswitch);
            applyOutgoingCallOption(menuItems.get(pos), false);
        }

        public void onSwitchOn(final View view) {
            final int pos = (Integer) view.getTag(R.id.preference_slideswitch);
            applyOutgoingCallOption(menuItems.get(pos), true);
        }
    }
}

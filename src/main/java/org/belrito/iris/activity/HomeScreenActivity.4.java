package org.belrito.iris.activity;

import platform.android.common.logging.Logger;
import platform.android.common.support.contacts.ContactsSupport;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import c.a.n;
import c.a.v.b.a_2;

import com.broadcloudpbx.connect.R;
import com.belrito.android.common.activity.ActivityHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.PullCallData;
import com.google.android.gms.common.api.GoogleApiClient;

import uc.client.core.analytics.Analytics;
import uc.client.core.calls.CallController2;
import uc.client.core.session.SessionManager;
import uc.client.core.listeners.SessionListener;
import uc.client.core.managers.AccountManager;
import uc.client.core.managers.AppConfigManager;
import uc.client.core.managers.CallDialer;
import uc.client.core.managers.LoginFlow;
import uc.client.core.managers.SyncManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.LaunchHelper;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.RoomDetail;
import org.belrito.iris.datamodel.SlideMenuItem;
import org.belrito.iris.fragments.ChatPagerFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.PreferencesFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.fragments.SearchFragment;
import org.belrito.iris.util.ConfigPrefs;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.UpdatePasswordLauncher;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

/**
 * Home screen hosting the slide menu, the toolbar and the content fragments.
 */
public class HomeScreenActivity extends BaseActivity
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener, SessionListener, ActivityHelper, MenuItem.OnMenuItemClickListener,
        View.OnLongClickListener, SlideMenuAdapter.SlideMenuCallbacks {

    /**
     * A null value means no login token fetch is waiting. ensureTimerStarted depends on this.
     */
    private Timer loginTokenTimer;
    private DrawerLayout drawerLayout;
    private ImageView imageView;
    private TextView titleView;
    private Toolbar toolbar;
    MenuItem searchMenuItem;
    private RecyclerView recyclerView;
    private SlideMenuAdapter adapter;
    private ArrayList<SlideMenuItem> menuItems;
    private SettingsObserver contentObserver;
    private LaunchHelper sessionManager;

    private boolean isPaused;
    private boolean isPermissionRequested;
    private NetworkReceiver broadcastReceiver = new NetworkReceiver();
    private Handler handler = new Handler();
    private boolean isActive = false;
    private AccessibilityManager accessibilityManager;
    /**
     * This holds a "mucgcjoin" launch intent that arrived in onCreate, to be acted on later.
     */
    private Intent pendingLaunchIntent = null;


    private void handleDeepLinkIntent(final Intent intent) {
        final String deepLinkType = intent.getStringExtra("launch-type");
        final List<String> recipients = intent.getStringArrayListExtra("recipients");
        final String launchAction = intent.getStringExtra("launch-action");
        // Only an empty action or "call" is accepted. Any other action drops the whole intent.
        if (!TextUtils.isEmpty(launchAction) && !"call".equalsIgnoreCase(launchAction)) {
            Logger.d("HomeScreenActivity", "Action not supported " + launchAction);
            return;
        }

        if (!TextUtils.isEmpty(deepLinkType)) {
            // Only the first recipient is used. A typed link with no recipients does nothing.
            if (recipients != null && recipients.size() > 0) {
                final String recipient = recipients.get(0);
                if ("number".equalsIgnoreCase(deepLinkType)) {
                    Logger.d("DeepLink", "Calling Number thru deep link : number=" + recipient);
                    // Spaces are removed before normalizing, so "+1 555 0100" is passed on as
                    // "+15550100".
                    String normalized = AppUtils.normalizeNumber(recipient.replace(" ", ""));
                    callNumber(normalized);
                    return;
                }

                Logger.d("DeepLink", "Calling Room thru deep link : type=" + deepLinkType + ", recipient=" + recipient);
                final Contact contact = ((IrisApp) getApplicationContext()).getContactRepository().findContact(recipient);
                String bridgeNumber = null;
                // If no contact is found, even a "contact" link falls through to the bridge
                // lookup. It ends up in the background search at 154.
                if (contact != null) {
                    if ("contact".equalsIgnoreCase(deepLinkType)) {
                        String number = AppUtils.getContactNumber(contact);
                        Logger.d("DeepLink", "Calling Number thru deep link : number=" + recipient);
                        callNumber(number);
                        return;
                    }
                    final List<RoomDetail> roomDetails = contact.getRoomDetails();
                    if (roomDetails != null) {
                        for (RoomDetail room : roomDetails) {
                            // rooms of type 3 carry the bridge details
                            if (room.getType() == 3) {
                                bridgeNumber = AppConfigManager.getBridgeNumber(room.getBridgeId());
                                Logger.d("DeepLink", "Deep link invocation. Found bridge details in DB for " + recipient + "\tBridge: " + bridgeNumber
                                        + ", roomId: " + room.getRoomId());
                                break;
                            }
                        }
                    }
                }

                // The bridge number only shows that a bridge room exists. The call itself is
                // placed to the contact's room.
                if (bridgeNumber != null) {
                    Analytics.get().trackCall(null);
                    CallDialer
                            .get()
                            .dialRoom(this, contact, 1);
                    return;
                }

                AppUtils.showProgressDialog(this, "");
                final String type = deepLinkType;
                // The lookup runs off the main thread. The progress dialog shown above stays up
                // until that path dismisses it.
                new Thread(() -> lookupRoomAndCall(recipient, type)).start();
            }
        } else {

            // With no type given, the action and the possibly null recipient list are passed on
            // unchanged.
            CallController2.get().dispatchCall(launchAction, recipients);
        }
    }

    /**
     * Checks whether the current screen is a top level screen like messaging or call history.
     *
     * @return True if the current screen is a top level screen and false otherwise
     */
    private boolean isTopLevelScreen() {
        DeploymentModel.TargetType targetType = getTargetType();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        int stackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        // A single back stack entry, a single menu entry or an empty content frame always count as
        // top level. Otherwise only the fragment matching the deployment's target type does.
        if (stackEntryCount == 1 || getMenuBackStackCount() == 1 || isContentFrameEmpty()) {
            return true;
        } else if (fragment != null) {
            if (targetType == DeploymentModel.TargetType.MESSAGING && fragment instanceof ChatPagerFragment) {
                return true;
            } else if (targetType == DeploymentModel.TargetType.RECENT_CALLS && (fragment instanceof ContactProfileFragment ||
                    fragment instanceof CallHistoryFragment)) {
                return true;
            }
        }
        return false;
    }

    private void handleSettingsIntent(Intent intent) {

        Logger.d("HomeScreenActivity", "handleSettingIntent");

        if (intent != null && ("notification_settings".equalsIgnoreCase(intent.getAction())
                || "widget_settings".equalsIgnoreCase(intent.getAction()))) {

            if (intent.getAction().equalsIgnoreCase("notification_settings")) {
                Analytics.get().trackEvent("Settings - Notification", "call control settings - notification");
            } else {
                Analytics.get().trackEvent("Settings - Widget", "call control settings - widget");
            }

            // Tablets show settings inside the split view instead of a new back stack entry.
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 2006);
                bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppUtils.shouldLaunchCallFrom());
                launchSplitView(bundle);
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // An existing preferences screen is left as is, so repeated settings intents never
                // stack copies of it.
                Fragment preference = fragmentManager.findFragmentByTag(PreferencesFragment.TAG);
                if (preference != null) {
                    return;
                }
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left
                        , R.anim.slide_in_left, R.anim.slide_out_right);
                // The back stack is cut to its first entry so preferences opens from the top
                // level. When search is showing, the stack is kept so Back returns to the results.
                if(!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchFragment)){
                    while (fragmentManager.getBackStackEntryCount() > 1) {
                        fragmentManager.popBackStackImmediate();
                    }
                }

                Fragment newFragment = new PreferencesFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppUtils.shouldLaunchCallFrom());
                newFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.content_frame, newFragment, PreferencesFragment.TAG);
                fragmentTransaction.addToBackStack(null);
                if(null != searchMenuItem && searchMenuItem.isActionViewExpanded())
                    searchMenuItem.collapseActionView();
                // The state-loss variant does not throw if the activity state has already been
                // saved. This can happen because the method is reached through a posted handler
                // task.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    private void handleCurrentSettingsIntent() {
        Intent i = this.getIntent();
        handleSettingsIntent(i);
    }


    private n checkPullCallMenu(final boolean pullCallCheck, PullCallData pullCallFac) throws Exception {
        if (pullCallCheck) {
            if (adapter != null) {
                adapter.setPullCallVisible(pullCallFac == null);
                refreshSliderAsync();
            }
            if (pullCallFac == null) {
                SlideMenuItem item = loadSliderItem(getApplicationContext(), R.array.menu_pullcall);
                if (menuItems != null) {
                    // A freshly loaded item is removed, which relies on SlideMenuItem equality
                    // matching the instance already in the list.
                    menuItems.remove(item);
                }
            }

            return c.a.k.s();
        } else {
            return c.a.k.D(pullCallFac);
        }
    }

    private void processLaunchExtras(Bundle savedInstanceState) {
        // Without the "launch_login" extra, the user is sent to sign in, and nothing below runs.
        if (!getIntent().getBooleanExtra("launch_login", false)) {
            isPermissionRequested = true;
            onSignInRequired();
        } else {
            isPermissionRequested = true;
            LoginFlow.runAfterLogin(this, this::onPermissionGranted);
            // The extra is acted on only for a fresh start and is removed afterwards. Recreating
            // the activity or its intent does not repeat the screen launch.
            if (null == savedInstanceState && getIntent().hasExtra("launch_bwks")) {
                String launchFrom = getIntent().getStringExtra("launch_bwks");
                getIntent().removeExtra("launch_bwks");
                if ("auto_config_bwks_number".equals(launchFrom)) {
                    // These two branches open a screen that collects a number, so the permission
                    // step is marked as not yet done.
                    isPermissionRequested = false;
                    launchAutoConfigBwkScreen(true);
                } else if ("phone_number".equals(launchFrom)) {
                    isPermissionRequested = false;
                    launchPhoneNumberScreen();
                } else {
                    String callFrom = ConfigPrefs.getPhoneNumber(null);
                    CallSettings.getInstance().setOwnPhoneNumber(callFrom);
                    AccountManager.get().clearAccount();
                    LoginFlow.resumeLogin(this);
                    Logger.d("AutomaticUpdateCheck", "From - login - number already added to bwks");
                    AccountManager.get().refreshAccount();
                }

            }
            handleDeepLink(getIntent());
        }
    }

    private void initHomeScreen() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            closeSlideMenu();
        }
        refreshCallHistory(false);
        updateSliderMenu();
        recyclerView.setAdapter(adapter);
        // The refresh interval is one hour, which is 3,600,000 ms.
        CallController2.get().setRefreshInterval(TimeUnit.HOURS.toMillis(1));
        configureToolbarNavigation(true, this, -1);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            private void refreshMenu() {
                refreshMenuFragment();
            }

            @Override
            public void onBackStackChanged() {
                // Changes made while paused are ignored. Toolbar and menu are brought up to date
                // only while visible.
                if (!isPaused) {
                    Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    // When the content frame is empty, the toolbar follows the fragment in the
                    // menu frame.
                    if (isContentFrameEmpty()) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                        updateToolbarForFragment(fragment);
                    } else {
                        updateToolbarForFragment(current);
                        applySubtitleTextSize(toolbar.findViewById(R.id.toolbar_subtitle), toolbar.findViewById(R.id.toolbar_title));
                    }
                    Logger.d("HomeScreenActivity", "onBackStackChange " + current);
                    // Posting lets the menu refresh run after the back stack change has finished.
                    handler.post(() -> refreshMenu());
                }
            }
        });
    }

    private void removeMenuItem(int resId, boolean notify) {
        SlideMenuItem item = loadSliderItem(this, resId);
        // As above, the lookup and removal depend on SlideMenuItem equality, not on identity.
        if (menuItems != null && menuItems.contains(item)) {
            menuItems.remove(item);
            refreshSliderAsync();
        }
    }

    private void hideViewById(int resId) {
        if (toolbar != null) {
            View view = toolbar.findViewById(resId);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private n startPullCall(final boolean pullCallCheck, PullCallData pullCallFac) throws Exception {
        if (!pullCallCheck) {
            // A missing record or an empty number shows the pull call error instead of dialing.
            if ((pullCallFac == null) || (TextUtils.isEmpty(pullCallFac.getNumber()))) {
                showErrorDialog(getString(R.string.error),
                        getString(R.string.pull_call_error));
            } else {
                Analytics.get().trackPullCall(null);
                // Separators are stripped, so "(555) 010-0100" becomes "5550100100". The same
                // stripped number is stored before it is dialed.
                CallDialer.get().setPullCallNumber(PhoneNumberUtils.stripSeparators(pullCallFac.getNumber()));

                CallDialer.get().dialNumber(this, PhoneNumberUtils.stripSeparators(pullCallFac.getNumber()), 1);
            }
        }
        return c.a.k.s();
    }

    private void removeVoicemailMenu() {
        if (!AppUtils.hasVoicemail()) {
            removeMenuItem(R.array.menu_voicemail, false);
        }
    }

    private void checkPasswordExpiry() {
        if (!AppUtils.isPasswordExpiryEnabled()) {
            return;
        }
        UserProfileData userProfileData = AppConfigManager.get().getUserProfile();
        if (userProfileData != null) {
            String expiryDays = userProfileData.getPasswordExpiresDays();
            if (!TextUtils.isEmpty(expiryDays)) {
                long expiryNumericDays = AppUtils.parseExpiryDays(expiryDays);
                long passWordExpiryWarnNumericDays = getPasswordExpiryWarnDays();
                Logger.d("HomeScreenActivity", "Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:" + expiryDays + "]");
                // A positive count within the warning window brings up the reminder. A count of
                // zero or less opens the update password page at once. A count above the window
                // does nothing.
                if (expiryNumericDays > 0 && expiryNumericDays <= passWordExpiryWarnNumericDays) {
                    long lastDialogShownTime = ConfigPrefs.get().getLastPasswordPrompt(
                            SessionManager.get().getUserId());
                    // the reminder is shown at most once a day
                    if (System.currentTimeMillis() >= (lastDialogShownTime + 86400000)) {
                        Logger.d("HomeScreenActivity", "Displaying Password Expiry dialog");
                        AppUtils.showPasswordExpiryDialog(this, expiryNumericDays);
                    }
                } else if (expiryNumericDays <= 0) {
                    Logger.d("HomeScreenActivity", "Launching the Update Password page since the password was already expired.[ExpiryDays:" + expiryDays + "]");
                    UpdatePasswordLauncher.launch(this);
                }
            }
        } else {
            Logger.d("HomeScreenActivity", "User profile Data is null, skipping expiry check");
            boolean isInvalidToken = ConfigPrefs.getBoolean("connect.app.SIGN_OUT", false);
            if (isInvalidToken) {
                // The flag is cleared before signing out so a stale sign-out request acts only
                // once.
                ConfigPrefs.putBoolean("connect.app.SIGN_OUT", false);
                signOut(false);
            }
        }

    }

    private void setupOnCreate(Bundle savedInstanceState, boolean lRegisterContentObserver, boolean lDoFastLogin) {
        Logger.d("HomeScreenActivity", "HomeScreenActivity onCreate()");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("connect.app.SIGN_OUT");
        intentFilter.addAction("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED");
        intentFilter.addAction("connect.message.UPDATE_UNREAD_COUNT");
        registerLocalReceiver(signOutReceiver, new IntentFilter(intentFilter));
        registerReceiverSafely(backgroundRestrictionReceiver, new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));

        // The receivers above are registered before this check, so they are already in place when
        // a finishing activity returns here.
        if (isFinishing()) {
            return;
        }

        contentObserver = new SettingsObserver(new Handler());

        Intent intent = getIntent();
        if (intent != null) {
            // A voice call action is handled right away. A "mucgcjoin" intent is held until later.
            if ("action_voice_call".equalsIgnoreCase(intent.getAction())) {
                handleCallingIntent(intent);
            } else if (intent.hasExtra("mucgcjoin")) {
                pendingLaunchIntent = intent;
            }
        }
        if (AppUtils.isAlwaysFinishActivity(this)) {
            // During Always Finish mode of Developer Options,
            // we need to clean the fragments.
            Logger.w("HomeScreenActivity", "Developer option with Always finish activity is " +
                    "enabled");
            // Only the first back stack entry is kept, so fragments are not rebuilt over an
            // activity that the system has already destroyed.
            while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
        sessionManager.observeState()
                .Q(c.a.c0.a_2.c())
                .F(a_2.c())
                .N(loginResult -> completeLogin(lRegisterContentObserver, lDoFastLogin, loginResult), error -> onLoginFailed(error));

        processLaunchExtras(savedInstanceState);

        registerLocalReceiver(callForwardDndReceiver, new IntentFilter(
                getString(R.string.call_fwd_donotdisturb)));
        registerLocalReceiver(pushEventReceiver,
                new IntentFilter(getResources().getString(R.string.gcm_broadcast_event_name)));

        buildGoogleApiClient();
        registerLocalReceiver(ucaasErrorReceiver, new IntentFilter(getString(R.string.ucaas_error)));
        // Voice call intents were already handled at 411. This guard keeps them from being handled
        // twice.
        if (intent != null && !"action_voice_call".equalsIgnoreCase(intent.getAction())) {
            handleCallingIntent(intent);
        }
        accessibilityManager = ((AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE));
        if (ContactsSupport.isSupported()) {
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
        }
        // Posting defers settings handling until onCreate has returned and the fragment manager is
        // ready for transactions.
        handler.post(() -> handleCurrentSettingsIntent());
    }


    private void unregisterCallbacks() {
        SyncManager.get().unregister(this);
    }

    private boolean isFragmentOnBackStack(int initialpos, FragmentManager fragmentManager) {
        // Only the entry at index initialpos is checked, and its back stack name is used as the
        // fragment tag. If there is no entry at that index, the result is false.
        if (fragmentManager.getBackStackEntryCount() > initialpos) {
            String fragmentTag = fragmentManager.getBackStackEntryAt(initialpos).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            return isFullScreenFragment(fragment);
        }
        return false;
    }

    private boolean ensureTimerStarted() {
        // A null timer is read as "no token wait started". That makes this check and start happen
        // once until the timer is set again.
        if (loginTokenTimer == null) {
            awaitLoginToken();
            return true;
        }
        return false;
    }

    /**
     * updated XSI call feature widget with call feature details
     */
    private void updateCallWidgets(Context context) {
        // The widget is shown only when both the app setting and the build resource allow it.
        // Otherwise call control notifications are switched off and the widget is moved to its
        // signed-out state.
        if (AppUtils.isXsiWidgetEnabled() &&
                getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
            Logger.d("HomeScreenActivity", "update XSI Widget");
            AppUtils.updateWidget(1, CallFeatureWidgetProvider.class);
            String extra = (!AppUtils.isSignedIn() && !AppUtils.hasCallFrom()) ?
                    "notification_signin" : "notification_signin_call_from";
            AppUtils.sendWidgetBroadcast(HomeScreenActivity.this, extra);
        } else {
            ConfigPrefs.putBoolean("call_control_notification", false);
            AppUtils.sendWidgetBroadcast(context,
                    "notification_signout");
            AppUtils.updateWidget(2, CallFeatureWidgetProvider.class);
        }
    }

    private void toggleDrawer(View v) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    private void showPullCallError(final boolean pullCallCheck, Throwable error) throws Exception {
        // Failures are reported only for a real pull request. When pullCallCheck is true, errors
        // are ignored.
        if (!pullCallCheck) {
            showErrorDialog(getString(R.string.error),
                    getString(R.string.pull_call_error));
        }
    }

    private void openWebLink(Contact contact, LinkBean.Link link, boolean isExternalLink) {
        Logger.d("HomeScreenActivity", "web link replace tag with value");
        // The link is built only when this exact condition holds. Otherwise the web view's spinner
        // and overlay are cleared so it does not wait forever.
        if (!AppConfigManager.get().isAuthenticated() && AppConfigManager.get().getUserProfile() != null) {
            AppConfigManager.get().refreshConfig();
            if (AppConfigManager.get().getCredentials() != null && link != null && !TextUtils.isEmpty(link.getUrl())) {
                Logger.d("HomeScreenActivity", "login Details available");
                String url = link.getUrl();
                // This must run before the placeholder substitution below. Once 540 has run, no
                // "OptionalBWToken" text is left to rename.
                if (url.contains("OptionalBWToken") && "ext".equalsIgnoreCase(link.getTarget())){
                    url = url.replaceAll("OptionalBWToken", "BWToken");
                }

                String username = null, workPhone = null, mobilePhone = null, ext = null;
                ConfigDetailsBean configDetailsBean  = getConfigDetails();
                if (configDetailsBean != null) {
                    username = getConfigDetails().getSipUsername();
                }

                if (contact != null) {
                    workPhone = AppUtils.getContactField(contact, 2, false);
                    mobilePhone = AppUtils.getContactField(contact, 8, false);
                    ext = AppUtils.getContactField(contact, 4, false);
                }
                boolean encode = link.isEncode();
                // The pattern masks each token assignment before logging, so token values do not
                // reach the log.
                Logger.d("HomeScreenActivity", "Before replace url " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
                // Each placeholder name is matched without regard to case, so "%(firstname)" and
                // "%(FIRSTNAME)" are both replaced. The "%(" and ")" around the name are part of
                // what gets replaced.
                url = url.replaceAll("%(\\((?i)BWUserID\\))", encodeValue(AppConfigManager.get().getUserId(), encode))
                        .replaceAll("%(\\((?i)FirstName\\))", encodeValue(AppConfigManager.get().getUserProfile().getFirstName(), encode))
                        .replaceAll("%(\\((?i)LastName\\))", encodeValue(AppConfigManager.get().getUserProfile().getLastName(), encode))
                        .replaceAll("%(\\((?i)Username\\))", encodeValue(username, encode))
                        .replaceAll("%(\\((?i)JID\\))", encodeValue(AppConfigManager.get().getUserProfile().getImpId(), encode))
                        .replaceAll("%(\\((?i)EMailAddress\\))", encodeValue(AppConfigManager.get().getUserProfile().getEmailAddress(), encode))
                        .replaceAll("%(\\((?i)WorkPhone\\))", encodeValue(workPhone, encode))
                        .replaceAll("%(\\((?i)MobilePhone\\))", encodeValue(mobilePhone, encode))
                        .replaceAll("%(\\((?i)Extension\\))", encodeValue(ext, encode))
                        .replaceAll("%(\\((?i)Language\\))", encodeValue(Locale.getDefault().getLanguage(), encode))
                        .replaceAll("%(\\((?i)XSP\\))", encodeValue(AppConfigManager.get().getCredentials().getXsp(), encode))
                        .replaceAll("%(\\((?i)OptionalBWToken\\))", "0");
                Logger.d("HomeScreenActivity", "After replace url " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
                // The renaming at 512 turns a "%(OptionalBWToken)" placeholder into "%(BWToken)",
                // so for "ext" links this check is true and a login token is fetched. For other
                // targets the placeholder stays and 540 swaps it for "0".
                if (url.contains("%(BWToken)")) {
                    // This is true only when no wait was already running. A second link opened
                    // while a token is being fetched logs and does nothing.
                    if (ensureTimerStarted()) {
                        Logger.d("HomeScreenActivity", "Fetch LoginToken");
                        String finalUrl = url;
                        AppConfigManager.get().requestLoginToken().N(token -> openLinkWithToken(finalUrl, "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", link, isExternalLink, token)
                                , error -> handleLoginError(error));
                    } else {
                        Logger.d("HomeScreenActivity", "Fetching LoginToken in progress");
                    }
                } else {
                    openLink(link, url, isExternalLink);
                }
            }
        } else {
            WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
            if (fragment != null) {
                fragment.setLoading(false);
                fragment.setOverlayVisibility(View.GONE);
            }
        }
    }

    private void checkTokenExpiration() {
        Long expiryValueInSeconds = ConfigPrefs.getTokenExpiry();

        // The value -1 means no expiry is stored, and the check is skipped.
        if (expiryValueInSeconds != -1L) {
            Long expiryInMilliSeconds = expiryValueInSeconds * 1000;
            // Both conversions truncate. A token expiring in 47 hours gives expiryHours 47 and
            // expiryDays 1. One expiring in 23 hours gives 0. An already expired token gives a
            // negative count, which is always below the threshold, so the dialog still appears.
            long expiryHours = TimeUnit.MILLISECONDS.toHours(expiryInMilliSeconds - System.currentTimeMillis());
            long expiryDays = TimeUnit.HOURS.toDays(expiryHours);
            Logger.d("HomeScreenActivity", "Checking the token expiration to show the dialog asking the user to relogin." +
                    " [ExpiryDays:" + expiryInMilliSeconds + "]");
            if (expiryDays <= getTokenExpiryWarnDays()) {
                AppUtils.showTokenExpiryDialog(this, expiryDays);
            }
        }
    }

}

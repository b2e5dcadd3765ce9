package org.belrito.iris.activity;

import android.app.Activity;
import shared.core.base.ui.status.StatusFragment;
import shared.core.base.logging.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.a.l;

import com.broadcloudpbx.connect.R;
import com.belrito.android.common.activity.ActivityHelper;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import client.app.core.analytics.Analytics;
import client.app.core.calls.CallController2;
import client.app.core.session.SessionManager;
import client.app.core.listeners.LocationStatusListener;
import client.app.core.listeners.SessionListener;
import client.app.core.managers.RoomStatusManager;
import client.app.core.managers.SyncManager;
import client.app.core.managers.AppConfigManager;
import client.app.core.managers.RoomInvitationManager;
import client.app.core.managers.ChatManager;
import client.app.core.managers.CallSessionManager;
import client.app.core.managers.StartupChecks;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.LaunchHelper;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.SlideMenuItem;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.fragments.SearchFragment;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.BaseChatFragment;
import org.belrito.iris.util.ConfigPrefs;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LoginFlags;

public class HomeScreenActivity extends BaseActivity implements View.OnClickListener,
        SlideMenuAdapter.SlideMenuCallbacks, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener,
        SessionListener, ActivityHelper, MenuItem.OnMenuItemClickListener, View.OnLongClickListener {
    
    /**
     * Must match the request code checked when the location settings dialog returns.
     */
    private static final int REQUEST_CHECK_SETTINGS = 10010;
    
    private TextView notificationCountText;
    private Drawable backgroundDrawable;
    private Toolbar secondaryToolbar;
    
    private Status locationStatus;
    private LocationStatusListener locationListener;
    
    private View contentView;
    private SlideMenuAdapter adapter;
    private SlidingLayer slidingLayer;
    
    private LaunchHelper sessionManager;
    
    private Intent pendingLaunchIntent = null;
    /**
     * Tracks receivers of both kinds so that each unregistering method acts only on receivers that
     * were added.
     */
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    
    private String lastQuery;
    
    private boolean isPaused, inBackground;
    
    /**
     * Counts non-null fragments of the activity-level manager only; child fragments are not
     * included.
     */
    private int countFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        int count = 0;
        for (Fragment frag : fragments) {
            if (frag != null) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Null becomes an empty string. Without encoding, or if encoding throws, the input is returned
     * unchanged.
     */
    private String encodeValue(String value, boolean shouldEncode) {
        String decodedURL = value;
        try {
            if (value == null) {
                decodedURL = "";
            } else if (shouldEncode) {
                decodedURL = Uri.encode(value, "UTF-8");
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage(), ex);
        }
        return decodedURL;
    }
    
    /**
     * Badge priority: system notifications, then new voicemail, then unread chat (only with a
     * web-view landing page and messaging on), then any voicemail, then the plain icon. Nothing
     * changes unless this is a top-level screen.
     */
    private void updateHamburgerIcon() {
        LayerDrawable vmHamburger = null;
        if (isTopLevelScreen()) {
            if (SyncManager.getInstance().getNotificationCount() > 0) {
                Logger.info(TAG, "Updating the Hamburger Icon");
                vmHamburger = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_notification);
                if (vmHamburger != null) {
                    // Layers 0, 1 and 3 of the notification drawable are tinted; layer 2 keeps its
                    // own colours.
                    AppUtils.tintDrawable(vmHamburger.getDrawable(3), R.color.AppNotification);
                    AppUtils.tintDrawable(vmHamburger.getDrawable(1), R.color.PrimaryBackground);
                    AppUtils.tintDrawable(vmHamburger.getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallController2.getInstance().getNewVoicemailCount() > 0 ) {
                Logger.info(TAG, "Updating the VM Hamburger Icon");
                vmHamburger = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);
                if (vmHamburger != null) {
                    AppUtils.tintDrawable(vmHamburger.getDrawable(0), R.color.PrimaryText);
                }
            } else if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW
                    && AppUtils.isMessagingEnabled()
                    && ChatManager.getInstance().getUnreadCount() > 0) {
                Logger.info(TAG, "Updating the Messages Hamburger Icon");
                vmHamburger = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);
                if (vmHamburger != null) {
                    AppUtils.tintDrawable(vmHamburger.getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallController2.getInstance().getVoicemailCount() > 0) {
                Logger.info(TAG, "Updating the VM Hamburger Icon");
                vmHamburger = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);
                if (vmHamburger != null) {
                    AppUtils.tintDrawable(vmHamburger.getDrawable(0), R.color.PrimaryText);
                }
            } else if (backgroundDrawable == null) {
                // The plain icon is built and tinted once, then reused from the field on later
                // calls.
                backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.side_menu);
                AppUtils.tintDrawable(backgroundDrawable, R.color.PrimaryText);
            }
            // Falls back to the plain icon when no badge drawable was chosen or it failed to load.
            secondaryToolbar.setNavigationIcon(vmHamburger == null ? backgroundDrawable: vmHamburger);
            secondaryToolbar.setNavigationContentDescription(R.string.side_menu_icon);
        }
    }
    
    private void openLinkWithToken(final String finalUrl, final String pattern,
                                   final LinkBean.Link link, final boolean isExternalLink, String authenticateToken) throws Exception {
        // The log line masks the token with the caller's pattern, replacing each match with
        // "******&", so only the opened URL carries the real value. The token is used as a regex
        // replacement string, so it must not contain '$' or '\' unless those are meant as group
        // references or escapes.
        Logger.debug(TAG, "After replace LoginToken " + finalUrl.replaceAll(pattern, "******&"));
        // Substitute the authentication token placeholder in the URL
        openLink(link, finalUrl.replaceAll("%(\\((?i)BWToken\\))", authenticateToken), isExternalLink);
        cancelLoginWait();
    }
    
    /**
     * Element positions within the typed array come from integer resources. The action hint is
     * read only when there are more than 3 elements, and the group id only when there are more
     * than 4.
     */
    private SlideMenuItem loadSliderItem(Context context, int id) {
        SlideMenuItem menuItem = null;
        Resources resources = context.getResources();
        final TypedArray typedArray = resources.obtainTypedArray(id);
        try {
            menuItem = new SlideMenuItem(typedArray.getInt(resources.getInteger(R.integer.actionId), 0),
                    typedArray.getResourceId(resources.getInteger(R.integer.string), 0),
                    typedArray.getResourceId(resources.getInteger(R.integer.drawable), 0));
            if (typedArray.length() > 3) {
                menuItem.setActionHint(typedArray.getResourceId(resources.getInteger(R.integer.actionHint), 0));
            }
            if (typedArray.length() > 4) {
                // The array holds a resource id that points at an integer, so the group id is
                // resolved by a second getInteger lookup.
                menuItem.setGroupId(resources.getInteger(typedArray.getResourceId(resources.getInteger(R.integer.groupId), 0)));
            }
        } catch (Exception exception) {
            // Returns null if construction failed, or a partly filled item if a later read failed.
            Logger.error(TAG, "Exception while getting slider items", exception);
        } finally {
            // Recycled on every path, including after an exception.
            typedArray.recycle();
        }
        return menuItem;
    }
    
    /**
     * Walks the whole fragment tree depth-first. Only attached fragments that still have an
     * activity are notified. A fragment gets at most one call, from the first type in the chain
     * that it matches.
     */
    private void setOnlineStatusRecursive(FragmentManager childFragmentManager, boolean isOnline) {
        if (childFragmentManager != null) {
            try {
                final List<Fragment> fragments = childFragmentManager.getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        Activity activity = fragment.getActivity();
                        if (activity != null && fragment.isAdded()) {
                            if (fragment instanceof BaseDialogFragment) {
                                ((BaseDialogFragment) fragment).onConnectivityChanged(isOnline);
                            } else if (fragment instanceof BaseChatFragment) {
                                ((BaseChatFragment) fragment).onConnectivityChanged(isOnline);
                            } else if (fragment instanceof PhoneNumberFragment) {
                                ((PhoneNumberFragment) fragment).onConnectivityChanged(isOnline);
                            } else if (fragment instanceof StatusFragment) {
                                ((StatusFragment) fragment).onConnectivityChanged(isOnline);
                            }
                        }
                        // Recursion into children does not depend on the type checks above, so an
                        // untyped container still forwards the change to its children. An
                        // exception ends the walk at the current level only; the remaining
                        // siblings there are skipped.
                        if (fragment.isAdded()) {
                            setOnlineStatusRecursive(fragment.getChildFragmentManager(), isOnline);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void promptPasswordUpdateIfNeeded() {
        // A missing LOGIN_STATUS reads as -1, so an expired password signs out unless the stored
        // status is exactly 101.
        if (AppUtils.isPasswordExpired() && ConfigPrefs.getInt("LOGIN_STATUS", -1) != 101) {
            signOut(false);
        }
    }
    
    private int getPasswordExpiryWarnDays() {
        final ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        // Uses the resource default when there is no config; the config getter also receives the
        // default.
        return configDetailsBean != null ? configDetailsBean.getPasswordExpiryWarnBeforeDays(getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays)) : getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays);
    }
    
    private void openLink(final LinkBean.Link link, final String decodedUrl, boolean isExternalLink) {
        try {
            // While paused, the link is dropped rather than queued, and any progress indicator
            // stays shown.
            if(isPaused){
                return;
            }
            
            AppUtils.hideProgress();
            // Masks any BWToken=value pair up to the next '&' before logging.
            Logger.debug(TAG, "encoded url: " + decodedUrl.replaceAll("(?i)(\\s*BWToken\\s*)(\\s*=\\s*)[^&]*", "$1$2******"));
            
            final WebViewFragment webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
            // Internal links reuse an existing web view. When the link is the landing URL, the
            // full URL is kept as the landing page parameters.
            if (!isExternalLink && webViewFragment != null) {
                String landingURL = webViewFragment.getLandingUrl();
                if (link.getUrl().equalsIgnoreCase(landingURL)) {
                    ConfigPrefs.putString("landing_page_url_params", decodedUrl);
                }
                runOnUiThread(() -> webViewFragment.loadUrl(decodedUrl));
            } else {
                // Targets are compared case-insensitively. A null or unknown target opens an
                // external viewer and is tracked as a web link.
                if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                    runOnUiThread(() -> openUrlInFragment(decodedUrl));
                } else if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("csw")) {
                    runOnUiThread(() -> openDecodedUrl(decodedUrl));
                } else {
                    Analytics.getInstance().trackEvent("Web Link");
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(decodedUrl));
                    AppUtils.startExternalActivity(i);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage(), ex);
        }
    }
    
    private void showNotificationSnackbar(final SystemNotificationBean systemNotificationBean) {
        Logger.info(TAG, "Opening the Notification in the Snackbar");
        if (systemNotificationBean != null) {
            // The post runs only when a notification is present and the layer is closed, or when
            // there is none and the layer is open.
            if (!slidingLayer.isOpened()) {
                postToUiThread();
            }
            showSystemNotification(systemNotificationBean);
        } else {
            if (slidingLayer.isOpened()) {
                postToUiThread();
            }
            updateHamburgerIcon();
        }
    }
    
    private void onLoginFailure(Throwable throwable) throws Exception {
        onFastLoginFailed();
    }
    
    private void handleLoginError(Throwable throwable) throws Exception {
        AppUtils.hideProgress();
        Logger.error(TAG, throwable.getMessage(), throwable);
        cancelLoginWait();
    }
    
    private void showMessageDetail(final ArrayList msgList) {
        // Only the first message is opened; an empty list throws IndexOutOfBoundsException.
        openMessage((MessageBean) msgList.get(0));
    }
    
    private void onConfigReady() {
        AppConfigManager.getInstance().setState(5);
        refreshUi();
        scheduleRefresh3();
        if (AppUtils.isSliderMenuDynamic()) {
            updateSliderMenu();
        }
        StartupChecks.check(this);
    }
    
    private void refreshCurrentScreen() {
        refreshSliderAsync();
    }
    
    private void reloadConfig() {
        fetchPresenceIfStale(0L, true);
        refreshCallHistory(true);
    }
    
    private void refreshLandingPage() {
        Logger.debug(TAG, "On config download complete");
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // Acts only when the menu frame holds a matching WebViewFragment and the config has a
        // deployment model with a non-empty landing URL.
        if (isFragmentMismatched(currentFragment) ||
                !(currentFragment instanceof WebViewFragment) ||
                getConfigDetails() == null ||
                getConfigDetails().getDeploymentModel() == null) {
            return;
        }
        LinkBean.Link landingPageUrl = getConfigDetails().getDeploymentModel().getLandingPageLink();
        if (landingPageUrl == null || TextUtils.isEmpty(landingPageUrl.getUrl())) {
            return;
        }
        final WebViewFragment webViewFragment = (WebViewFragment) currentFragment;
        String currentUrl = webViewFragment.getLandingUrl();
        // For the same URL with a page already shown, the link is updated in place without
        // reloading. Otherwise the loaded flag is cleared before the reload.
        if (landingPageUrl.getUrl().equals(currentUrl) && !TextUtils.isEmpty(webViewFragment.getCurrentUrl())) {
            webViewFragment.updateLandingLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
        } else {
            Logger.debug(TAG, "Refresh landing page");
            webViewFragment.setPageLoaded(false);
            webViewFragment.setLandingLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
            webViewFragment.reload();
        }
    }
    
    private void refreshSliderMenuIfNeeded(final boolean forceUpdate) {
        // Skipped while the activity was launched for login. && binds tighter than ||, so the menu
        // is rebuilt when a VoIP item is missing but VoIP is on, when one is present but VoIP is
        // off, or when forced.
        if (contentView != null && !getIntent().getBooleanExtra("launch_login", false)) {
            if (adapter != null) {
                SlideMenuItem menuItem = adapter.findItem(getResources().getInteger(R.integer.menu_use_voip));
                boolean isVoipEnabled = AppUtils.isVoipEnabled();
                if (isVoipEnabled && menuItem == null ||
                        !isVoipEnabled && menuItem != null || forceUpdate) {
                    Logger.debug(TAG, "VOIP option not listed, update slider menu list");
                    updateSliderMenu();
                }
            }
        }
    }
    
    /**
     * Only receivers listed in registeredReceivers are unregistered, so repeated calls do nothing.
     * The entry is removed even if unregistering throws. This path is for receivers on the
     * Context.
     */
    private void unregisterReceiverSafely(BroadcastReceiver receiver) {
        if (registeredReceivers.contains(receiver)) {
            try {
                Logger.debug(TAG, "Removed " + receiver.getClass().getName());
                unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger.error(TAG, "Error while unregister receiver", e);
            }
            registeredReceivers.remove(receiver);
        }
    }
    
    /**
     * Same rules as for Context receivers, but for receivers registered with
     * LocalBroadcastManager.
     */
    private void unregisterLocalReceiver(BroadcastReceiver broadcastReceiver) {
        if (registeredReceivers.contains(broadcastReceiver)) {
            try {
                Logger.debug(TAG, "Removed " + broadcastReceiver.getClass().getName());
                LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                Logger.error(TAG, "Error while unregister local receiver", e);
            }
            registeredReceivers.remove(broadcastReceiver);
        }
    }
    
    private String getConversationTitle(MessageBean messageBean) {
        // For sent messages the title uses the recipient, otherwise the sender. Your own address
        // yields the "my room" title.
        String avalue = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
        
        if (!TextUtils.isEmpty(avalue) && avalue.equalsIgnoreCase(SessionManager.getInstance().getOwnAddress())) {
            return getResources().getString(R.string.my_room);
        }
        
        Contact deviceContact = TextUtils.isEmpty(avalue) ? null : CallSessionManager.getInstance().findContact(avalue);
        String contactName = deviceContact != null ? AppUtils.getDisplayName(deviceContact) : null;
        // Prefers the contact's display name and otherwise uses the raw address, which may be
        // empty.
        String title = TextUtils.isEmpty(contactName) ? avalue : contactName;
        return String.format(getString(R.string.others_room), title);
    }
    
    private void handleLocationSettingsResult(LocationSettingsResult result) {
        locationStatus = result.getStatus();
        // SUCCESS has status code 0, so the listener always receives true here. Other codes leave
        // the listener uncalled.
        switch (locationStatus.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS: {
                Logger.debug(TAG, "Location::log Device Location service is already enabled.");
                if (locationListener != null) {
                    locationListener.onLocationEnabled(locationStatus.getStatusCode() == 0);
                }
                break;
            }
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                try {
                    Logger.debug(TAG, "Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
                    // The outcome of the settings dialog comes back through onActivityResult with
                    // REQUEST_CHECK_SETTINGS.
                    locationStatus.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
                break;
            }
            default:
                break;
        }
    }
    
    private void onLoginComplete(final Bundle savedInstanceState, final long launchTime, Object loggedIn) throws Exception {
        // loggedIn must be a Boolean; any other type throws on the cast.
        if ((Boolean) loggedIn) {
            final AtomicBoolean lDoFastLogin = LoginFlags.fastLoginStarted;
            // compareAndSet is true only for the first caller across the process, so fast login
            // starts at most once until the shared flag is reset.
            boolean isFastLogin = lDoFastLogin.compareAndSet(false, true);
            // The content observer is registered when restoring saved state or on the first fast
            // login.
            boolean lRegisterContentObserver = savedInstanceState != null ? true : isFastLogin;
            Logger.debug(TAG, "lDoFastLogin = " + isFastLogin + " lRegisterContentObserver = " + lRegisterContentObserver);
            // Listeners are registered before the layout and setup run, and the launch intent is
            // handled only after setup.
            registerListeners();
            applyContactSortSettings();
            setupLayout(null);
            setupOnCreate(savedInstanceState, lRegisterContentObserver, isFastLogin);
            sessionManager.handleIntent(this, getIntent());
            Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - launchTime));
        }
        ((IrisApp) AppUtils.getAppContext()).getNotificationManager().cancel(1002);
    }
    
    private void setupLayout(final View v) {
        if (v == null) {
            // With no view given, the landing screen follows the deployment target; any other
            // target opens messages.
            if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
                showPrimaryWebFragment(false);
            } else if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
                showCallsScreen(null, null);
            } else if (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD) {
                openDialPad(null, null);
            } else {
                openMessages();
            }
        }
        
        updateEmptyStateText();
        // Tablet panel width in pixels: landscape 1200 wide gives 400; portrait 500 gives 300
        // (60%), 800 gives 400 (50%), 1000 gives 430 (43%).
        if (getResources().getBoolean(R.bool.isTablet)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            if (AppUtils.isLandscape()) {
                layoutParams.width = displayMetrics.widthPixels / 3;
            } else if (displayMetrics.widthPixels < 600) {
                layoutParams.width = (int) (displayMetrics.widthPixels * 0.6);
            } else if (displayMetrics.widthPixels <= 800) {
                layoutParams.width = (int) (displayMetrics.widthPixels * 0.5);
            } else {
                layoutParams.width = (int) (displayMetrics.widthPixels * 0.43);
            }
            contentView.setLayoutParams(layoutParams);
        }
        setupViews();
    }
    
    private void onFastLoginResult(Boolean isLogin) throws Exception {
        // False does nothing. A null value throws on unboxing.
        if (isLogin) {
            onFastLoginSuccess();
        }
    }
    
    private void updateProfileName(UserProfileData userProfileData) {
        if (userProfileData != null) {
            try {
                // Both names are required to set a name, but the profile item is refreshed either
                // way.
                if (!TextUtils.isEmpty(userProfileData.getFirstName())
                        && !TextUtils.isEmpty(userProfileData.getLastName())) {
                    // Pick the name order and separator that suit the user's name
                    if (AppUtils.isEastAsianName(userProfileData.getFirstName(), userProfileData.getLastName())) {
                        adapter.getProfileItem().setName(userProfileData.getLastName() + userProfileData.getFirstName());
                    } else if (AppUtils.firstNameFirst) {
                        adapter.getProfileItem().setName(userProfileData.getFirstName() + " " + userProfileData.getLastName());
                    } else {
                        adapter.getProfileItem().setName(userProfileData.getLastName() + ", " + userProfileData.getFirstName());
                    }
                }
                adapter.getProfileItem().refresh(getApplicationContext());
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }
    
    private void checkLoginState(l subscriber) throws Exception {
        // Emits whether the user is logged in, then completes
        if (!sessionManager.isLoggedIn(this, getIntent())) {
            subscriber.c(Boolean.FALSE);
        } else {
            ((IrisApp) getApplicationContext()).onLoginConfirmed();
            subscriber.c(Boolean.TRUE);
        }
        subscriber.onComplete();
    }
    
    private void handleSearchQuery(String query) {
        // The query is stored even when no fragment handles it.
        lastQuery = query;
        // Manager lookup order: common dialog child, then split view, then the activity's own
        // manager.
        FragmentManager manager = getCommonDialogChildManager();
        if (manager == null) {
            manager = getSplitViewFragmentManager();
        }
        if (manager == null) {
            manager = getSupportFragmentManager();
        }
        Fragment fragment = manager.findFragmentById(R.id.content_frame);
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).search(query);
        } else if (fragment instanceof MenuFragment) {
            ((MenuFragment) fragment).filter(query);
        } else {
            // Falls back to a menu-frame filter when the content frame holds neither a search
            // fragment nor a menu fragment.
            Fragment menuFragment = manager.findFragmentById(R.id.menu_frame);
            if (menuFragment instanceof MenuFragment) {
                ((MenuFragment) menuFragment).filter(query);
            }
        }
    }
    
    private String getConversationId(MessageBean detail) {
        // Prefers the window id from the room status manager and falls back to the message's own
        // id.
        String address = AppUtils.isOutgoing(detail) ? detail.getTo() : detail.getFrom();
        String windowId = RoomStatusManager.getInstance().findWindowId(null, address);
        return windowId == null ? detail.getWindowId() : windowId;
    }
    
    private void clearBackStackIfShowing(String tag) {
        // Runs only in the foreground. The whole back stack is popped synchronously when the menu
        // frame's tag matches, ignoring case.
        if (!inBackground) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (fragment != null && !TextUtils.isEmpty(fragment.getTag()) && fragment.getTag().equalsIgnoreCase(tag)) {
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
    }
    
    private void showNumberContextMenu(final String number) {
        // The number is passed to the context menu handler through the view's tag.
        contentView.setTag(R.id.data, number);
        registerForContextMenu(contentView);
        openContextMenu(contentView);
        // Registered only for this one open, so a long press on the view does not show the menu
        // later.
        unregisterForContextMenu(contentView);
    }
    
    private void handlePendingLaunchIntent() {
        Intent intent = pendingLaunchIntent;
        if (intent != null) {
            if (intent.hasExtra("mucAcceptGcJoinInviteNotification") || pendingLaunchIntent.hasExtra("mucRejectGcJoinInviteNotification")) {
                // Invite accept/reject intents are handled and cleared, and return before pending
                // invites are processed.
                RoomInvitationManager.getInstance().handleInviteResponse(this, pendingLaunchIntent);
                pendingLaunchIntent = null;
                return;
            }
            processPendingIntent();
        }
        // Pending invites are processed even when there is no pending intent.
        RoomInvitationManager.getInstance().processPendingInvites();
    }
    
    private static final String TAG = "HomeScreenActivity";
    
}

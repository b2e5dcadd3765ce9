package org.belrito.iris.activity;

import sdk.core.common.logging.Logger;
import sdk.core.common.model.contact.ContactInfo;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import c.a.a0.a_2;

import com.broadcloudpbx.connect.R;
import com.belrito.android.common.activity.ActivityHelper;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.google.android.gms.common.api.GoogleApiClient;

import client.app.module.call.CallController2;
import client.app.module.call.dialog.CallDialogFragment;
import client.app.module.session.SessionManager;
import client.app.module.listener.SessionListener;
import client.app.module.manager.SyncManager;
import client.app.module.manager.AppConfigManager;
import client.app.module.manager.RoomInvitationManager;
import client.app.module.scf.ScfManager;
import client.app.module.voicemail.VoiceMailFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.AnywhereFragment2;
import org.belrito.iris.fragments.AutoConfigBwkFragment;
import org.belrito.iris.fragments.ChatPagerFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactFragment;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.NewChatFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.PreferencesFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.WebLinkFragment;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.ConfigPrefs;

public class HomeScreenActivity extends BaseActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        SearchView.OnQueryTextListener, SessionListener, ActivityHelper,
        MenuItem.OnMenuItemClickListener, View.OnLongClickListener, SlideMenuAdapter.SlideMenuCallbacks {

    private static final String TAG = "HomeScreenActivity";
    private Intent pendingIntent;
    private Intent launchIntent;
    private Intent actionIntent;
    private  Toolbar toolbar;
    private TextView titleView;
    private TextView notificationCountText;
    private ImageView imageView;
    private Toolbar secondaryToolbar;
    private DrawerLayout drawerLayout;
    private AccessibilityManager accessibilityManager;
    private int currentPosition = 0;
    private boolean isPermissionRequested;

    private RecyclerView recyclerView;

    // Whether the current fragment handles the toolbar menus.
    private boolean isFetching = false;

    private boolean callSettingsCompleted;

    // Set once signing out has started.
    private boolean isPaused;
    private boolean inBackground;

    private boolean isReady = false;

    private Handler handler = new Handler();

    private GoogleApiClient googleApiClient;
    // Fragments with their saved states, restored by restoreFragments
    private LinkedHashMap<Fragment, Fragment.SavedState> fragmentStates = new LinkedHashMap<>();

    /**
     * Launches a new chat.
     *
     * @param fromFab A hint for whether the launch is intended as a result of clicking the FAB.
     * @param members Members that will be added to the new conversation.
     * @param launchType The initial type of the conversation.
     */
    public void launchNewChat(boolean fromFab, List<?> members, int launchType) {

        Logger.debug(TAG, "Launching new chat window without share text");
        // Make sure new chat window uses consistent UI.
        toolbar.collapseActionView();
        launchChat(fromFab, members, launchType, null);
    }

    /**
     * Launches a new chat and optionally may share a text.
     *
     * @param fromFab From Fap action.
     * @param members Found members.
     * @param launchType Launch type.
     * @param sharedText Share text.
     */
    public void launchChat(boolean fromFab, List<?> members, int launchType, String sharedText) {
        NewChatFragment newChatFragment = new NewChatFragment();
        Bundle bundle = new Bundle();
        if (fromFab) {
            // The key is written only when true. Readers using getBoolean get false when it is
            // absent.
            bundle.putBoolean(getString(R.string.from_fab), fromFab);
        }

        bundle.putInt("chat_type", launchType);
        // A null or empty list leaves the "members" key absent. The list instance must be
        // Serializable, or the cast throws ClassCastException.
        if (null != members && members.size() > 0) {
            bundle.putSerializable("members", (Serializable)members);
        }
        // Stored even when null.
        bundle.putString("shared_text", sharedText);
        newChatFragment.setArguments(bundle);

        getFragmentNavigator().show(newChatFragment, NewChatFragment.TAG);
    }

    /**
     * To change the overflow menu color depending on branding color code, it is required to set icon from code,
     * inorder to change the color of the overflow menu button as workaround we use this method from code.
     */
    public void setOverflowButtonColor(){
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        final ViewTreeObserver observer = decorView.getViewTreeObserver();
        // The listener stays attached across layout passes until a view with the "more" content
        // description exists. It is removed only after such a match, so a call made before the
        // overflow button is laid out still takes effect later.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                try {
                    final ArrayList<View> viewArray = new ArrayList<View>();
                    decorView.findViewsWithText(viewArray,
                            getResources().getString(R.string.more),
                            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                    // Only the first match is styled. The listener is removed once any match
                    // exists, even one that is neither an AppCompatImageView nor an
                    // AppCompatImageButton, and that view stays unstyled.
                    if(!viewArray.isEmpty() && null != viewArray.get(0)) {

                        if (viewArray.get(0) instanceof AppCompatImageView) {
                            AppCompatImageView tmpView = (AppCompatImageView) viewArray.get(0);

                            tmpView.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);

                            tmpView.setColorFilter(BrandingHelper.getBrandedColor(HomeScreenActivity.this,
                                    R.color.PrimaryText), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        } else if (viewArray.get(0) instanceof AppCompatImageButton) {

                            AppCompatImageButton tmpView = (AppCompatImageButton) viewArray.get(0);

                            tmpView.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);

                            tmpView.setColorFilter(BrandingHelper.getBrandedColor(HomeScreenActivity.this,
                                    R.color.PrimaryText), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        }

                        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }catch (Exception ex){
                    Logger.error(TAG, "Error while setting OverflowButtonColor", ex);
                }
            }
        });

    }
    /**
     * Signs out from application and display login screen
     * @param isPasswordUpdated boolean value to check if password is updated or not
     */
    public void signOut(boolean isPasswordUpdated) {
        // Set before cleanup and logout run, so the flag is already true while they execute.
        isPaused = true;
        Logger.info(TAG, "[logout] Signing out...");
        cleanUpData();
        IrisApp app = (IrisApp) AppUtils.getApp();
        app.logout(isPasswordUpdated, this);
    }

    /**
     * Marks the menu fragment's view and the secondary toolbar as important for accessibility.
     */
    public void updateAccessibilityImportance() {

        // A null manager is treated the same as accessibility being disabled.
        if (accessibilityManager == null || !accessibilityManager.isEnabled()) {
            // Accessibility not enabled.
            return;
        }

        final MenuFragment fragment = (MenuFragment) getSupportFragmentManager().findFragmentByTag(MenuFragment.TAG);
        // A no-op when the menu fragment is not added or has no view yet. The secondary toolbar is
        // then left unchanged too.
        if (fragment == null || fragment.getView() == null) return;

        fragment.getView().setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        secondaryToolbar.setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public void onSignInRequired() {
        // runOnUiThread runs the action immediately when already on the UI thread and otherwise
        // posts it.
        runOnUiThread(() -> maybeShowPhoneDialog());
    }

    @Override
    public void onFastLoginFailed() {

        Logger.info(TAG, "Fast login failed");
        runOnUiThread(() -> promptPasswordUpdateIfNeeded());
    }

    /**
     * Launch Joined Room by checking conditions
     */
    @Override
    public void launchRecentJoinedRoom() {

        // Does nothing when the landing page is MESSAGING or the user is not logged in.
        if(getLandingPage() != DeploymentModel.TargetType.MESSAGING
        && AppUtils.isLoggedIn()){

            // Clears the stored room id when that room is already the open thread. openMessages
            // still runs below unless a menu or chat pager fragment is present.
            if(isCurrentThread(RoomInvitationManager.getInstance().getRecentRoomId())){
                RoomInvitationManager.getInstance().setRecentRoomId(null);
            }

            FragmentManager fragmentManager;
            // On tablets the split view manager may be null. The duplicate check below is then
            // skipped and openMessages always runs.
            if (getResources().getBoolean(R.bool.isTablet)) {
                fragmentManager = getSplitViewFragmentManager();
            } else {
                fragmentManager = getSupportFragmentManager();
            }

            // Skip when the menu or chat pager fragment is already shown
            if(null != fragmentManager){
                if(fragmentManager.findFragmentByTag(MenuFragment.TAG) != null
                    || fragmentManager.findFragmentByTag(ChatPagerFragment.TAG) != null){
                    return;
                }
            }

            Logger.info(TAG, "launch recent joined room");
            openMessages();
        }
    }

    @Override
    public void reloadContent() {
        refreshContent();
    }

    /**
     * Called when the fast login has succeeded.
     */
    @Override
    public void onFastLoginSuccess() {
        Logger.info(TAG, "Fast login success");
        // onConfigReady is queued on the UI thread, but the steps below run at once on the calling
        // thread. They may finish before onConfigReady runs.
        runOnUiThread(() -> onConfigReady());

        // One hour, that is 3,600,000 ms.
        CallController2.getInstance().setCallTimeout(TimeUnit.HOURS.toMillis(1));
        refreshPostLogin();
        scheduleTask(() -> checkPasswordExpiry());
        startPostLoginTasks();

    }

    /**
     * Launches the screen for managing the signed-in user's SCF settings.
     * @param fragmentManager Provided manager to use if the caller wishes to specify a specific one.
     * Otherwise, the activity's fragment manager will be used.
     */
    public void launchScfNotificationScreen(FragmentManager fragmentManager) {
        Logger.debug(TAG, "Launching SCF Notification Screen");
        ScfManager.getInstance().showNotificationScreen("", fragmentManager);
    }

    /**
     * Launches Auto configuration BWK Screen
     * @param fromLogin from Login or not
     */
    public void launchAutoConfigBwkScreen(boolean fromLogin){
        Logger.debug(TAG, "Launching Auto config bwks Screen");

        Fragment autoConfigScreen = new AutoConfigBwkFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("onLogin", fromLogin);
        autoConfigScreen.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added without a container view id. commitAllowingStateLoss lets the commit run after
        // onSaveInstanceState, at the cost of the addition being lost if the state is restored.
        transaction.add(autoConfigScreen, "AutoConfigBwkSFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Launch the detail view of the selected menu item
     * @param bundle Provided details or setTing page to show detail view
     * @param fragmentManager Provided manager to use if the caller wishes to specify a specific one.
     * Otherwise, the activity's fragment manager will be used.
     */
    public void launchDetailScreen(Bundle bundle, FragmentManager fragmentManager) {
        Fragment detailFragment = new PreferencesFragment();
        detailFragment.setArguments(bundle);
        FragmentTransaction transaction;
        // A null manager falls back to the activity's own manager.
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        // Enter and exit animations, followed by the pop animations used when going back.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, detailFragment, PreferencesFragment.TAG);
        // The back stack entry lets Back pop to the previous content.
        transaction.addToBackStack(PreferencesFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void handleDeepLink(Intent intent) {

        // Ignore the call if deep link is null
        if(intent == null) {
            return;
        }

        // While in the background, only the latest intent is stored and nothing else runs. A later
        // intent overwrites an earlier one.
        if (inBackground) {
            launchIntent = intent;
            return;
        }

        // The incoming intent supersedes any one stored while in the background.
        launchIntent = null;
        String msgID = intent.getStringExtra("msgId");

        // A message id takes precedence over launch-action. It is handled even when the user is
        // not logged in, since the login check applies only to the "message" action.
        if (!TextUtils.isEmpty(msgID)) {
            Logger.debug("DeepLink", "Launching the ChatWindowFragment by using Message Id");

            //Clean up other deep link actions dailogs and fragments
            dismissDialogFragments();

            loadMessageAsync(msgID);
        } else {
            ArrayList<String> recipients = intent.getStringArrayListExtra("recipients");
            String launchType = intent.getStringExtra("launch-type");
            String action = intent.getStringExtra("launch-action");
            if ("message".equalsIgnoreCase(action)) {
                // Only handle messages when user is logged in
                if (!AppUtils.isLoggedIn()) {
                    return;
                }

                final String threadID = intent.getStringExtra("threadId");
                // A missing threadId makes the intent a silent no-op. An empty string is not null
                // and still proceeds.
                if (null != threadID) {
                    Logger.debug("DeepLink", "Launching the ChatWindowFragment by using Thread Id");

                    //Clean up other deep link actions dailogs and fragments
                    dismissDialogFragments();

                    sendMessageAsync(threadID, recipients, launchType);
                }
            } else {
                // Handle the intent now if ready, else keep it pending
                if ((callSettingsCompleted || AppUtils.getConfigDetails() != null)) {
                    handleDeepLinkIntent(intent);
                    // Cleared so an older pending intent is not replayed after this one was
                    // handled.
                    pendingIntent = null;
                } else {
                    if (intent.hasExtra("launch-action")) {
                        pendingIntent = intent;
                    }
                }
            }
        }
    }

    @Override
    public void configureToolbarNavigation(boolean useDrawer, View.OnClickListener newHomeButtonListener,
                                           int barIconResId) {

        // Set the icon of the toolbar back button
        this.isFetching = useDrawer;
        setToolbarNavigation(!useDrawer, newHomeButtonListener, barIconResId);
    }

    /**
     * Launch the tablet view for popups
     * @param bundle Provided details to Load on Split View
     */
    public void launchSplitView(Bundle bundle) {

        SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        // An already showing split view dialog receives the bundle instead of a second dialog
        // being added. If the fragment exists but its dialog is absent or hidden, a new one is
        // added under the same tag.
        if (splitViewFragment != null && splitViewFragment.getDialog() != null && splitViewFragment.getDialog().isShowing()) {
            splitViewFragment.showWithBundle(bundle);
        } else {
            Logger.debug("HomeScreenActivity", "Launching SplitViewFragment");
            Fragment splitviewScreen = new SplitViewFragment();
            splitviewScreen.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(splitviewScreen, "SplitViewFragment");
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Launch Phone Number Screen
     */
    public void launchPhoneNumberScreen() {
        Logger.debug(TAG, "Launching phone number screen");

        PhoneNumberFragment phoneNumberFragment = new PhoneNumberFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(phoneNumberFragment, "PhoneNumberFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns Room Callback
     * @param isFromGroupChat whether a token refresh may be retried
     * @param currentContact Current Contact
     * @return returns the room callback
     */
    public a_2 createRoomCallback(final boolean isFromGroupChat, final ContactInfo currentContact) {

        // Errors are logged and a toast is shown on the UI thread. Completion only dismisses the
        // progress indicator. c is the only path that can start a retry.
        return new a_2() {

            @Override
            public void a(Throwable throwable) {
                Logger.error(TAG, throwable.getMessage(), throwable);

                runOnUiThread(() -> showRoomInfoUnavailable());
            }

            @Override
            public void onComplete() {
                AppUtils.dismissProgress();
            }

            @Override
            public void c(Object o) {

                // Retry once after the token has been refreshed.
                if (isFromGroupChat && o instanceof String
                        && ((String) o).equalsIgnoreCase("refresh token")) {
                    SessionManager sessionMgr = SessionManager.getInstance();
                    sessionMgr.refreshToken(currentContact, createRoomCallback(false, currentContact));

                }
            }

            private void showRoomInfoUnavailable() {
                Toast.makeText(HomeScreenActivity.this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                AppUtils.dismissProgress();
            }
        };
    }

    /**
     * Launch Contact Screen
     */
    public void launchContactScreen() {

        ContactFragment contactScreen = new ContactFragment();
        getFragmentNavigator().show(contactScreen, ContactFragment.TAG);
    }

    /**
     * Set the menu animation state
     * @param animate Set animation state true or false
     */
    public void setMenuAnimation(boolean animate) {
        isPermissionRequested = animate;
        // False only records the flag. The menu is refreshed only when it becomes true.
        if (isPermissionRequested) {
            final Fragment frameLayout = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

            if (frameLayout != null && frameLayout instanceof MenuFragment) {
                MenuFragment menuFragment = (MenuFragment) frameLayout;
                menuFragment.refresh();
            }

        }
    }

    /**
     * Gets the ConfigDetails of Android Device
     * @return Config details of device
     */
    public ConfigDetailsBean getConfigDetails() {
        return AppUtils.getConfigDetails();
    }

    /**
     * Launches user profile screen
     */
    public void launchUserProfileScreen() {
        // Nothing happens when there is no current contact.
        if (AppConfigManager.getInstance().getCurrentContact() != null) {
            Logger.debug(TAG, "Launching User Profile Screen");

            UserProfileFragment userProfileFragment = new UserProfileFragment();
            Bundle bundle = new Bundle();
            String impId = AppConfigManager.getInstance().getCurrentContact().getImpId();
            // Prefers impId and falls back to userId when impId is null or empty.
            bundle.putString("contactId", TextUtils.isEmpty(impId) ?
                    AppConfigManager.getInstance().getCurrentContact().getUserId() : impId);
            userProfileFragment.setArguments(bundle);
            getFragmentNavigator().show(userProfileFragment, UserProfileFragment.TAG);
        }
    }

    /**
     * Configures the toolbar leading icon. Starts the drawer or the underlying screen's back navigation.
     * @param useDrawer Show drawer hamburger icon if true; show custom icon otherwise.
     * @param onClickListener Custom click listener when custom icon is displayed.
     * @param icon Drawable icon. Should only be passed if useDrawer is false.
     */
    public void setToolbarNavigation(boolean useDrawer, View.OnClickListener onClickListener, int icon) {
        if (useDrawer) {
            updateHamburgerIcon();
        } else {
            // -1 means no icon and clears the navigation icon. The click listener is set either
            // way, including null.
            if (icon != -1) {
                Drawable navIcon = AppUtils.getTintedDrawable(icon, R.color.PrimaryText);
                toolbar.setNavigationIcon(navIcon);
            } else {
                toolbar.setNavigationIcon(null);
            }
            toolbar.setNavigationOnClickListener(onClickListener);
        }

        // Visibility is updated for both the drawer and the custom icon cases.
        updateToolbarVisibility();
    }

    /**
     * Gets Current Adapter Position
     * @return Current adapter position
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Launch the voice mail on the basis of device
     */
    public void launchVoiceMail() {
        Logger.info(TAG, "Voice mail action");
        drawerLayout.closeDrawers();
        FragmentManager fragmentManager;
        // On tablets, content lives in the common dialog's child manager. It is null when that
        // dialog is not added, and then the already-shown check is skipped.
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = getCommonDialogChildManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (fragment instanceof VoiceMailFragment ) {
                // Fragment is already in foreground, so skip the request
                Logger.info(TAG, "Voice mail fragment is already in foreground");
                return;
            }
        }
        // Clean up other deep link actions dailogs and fragments
        Object dialog = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (dialog instanceof ContactDetailDialogFragment) {
            ((ContactDetailDialogFragment) dialog).dismissAllowingStateLoss();
        }

        dialog = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        if (dialog instanceof CallDialogFragment) {
            ((CallDialogFragment) dialog).dismissAllowingStateLoss();
        }
        // Tablets pass fragment id 1025 and position 0 in a bundle to the common dialog. Phones
        // pass the same values to launchFragment.
        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragmentId", 1025);
            bundle.putInt("position", 0);
            showCommonDialogFragment(bundle);
        } else {
            launchFragment(0, 1025, null, null);
        }

    }

    /**
     * Launch Anywhere screen
     */
    public void launchAnywhereScreen(FragmentManager fragmentManager) {
        Logger.debug("HomeScreenActivity", "Launching AnyWhere Screen");
        AnywhereFragment2 anywhereScreen = new AnywhereFragment2();
        FragmentTransaction transaction = (fragmentManager == null)
                ? getSupportFragmentManager().beginTransaction() :
                fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, anywhereScreen, AnywhereFragment2.TAG);
        transaction.addToBackStack(AnywhereFragment2.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Launch Web Link Screen
     * @param link Current Link of website
     */
    public void launchWebLinkScreen(LinkBean.Link link) {
        Logger.debug(TAG, "Launching Web Link View Fragment");

        WebLinkFragment webLinkFragment = new WebLinkFragment();
        webLinkFragment.setLink(link);
        webLinkFragment.setOnCloseListener(null);
        getFragmentNavigator().show(webLinkFragment, WebLinkFragment.TAG);
    }


    /**
     * Refresh recent calls on the UI thread
     */
    public void refreshUi() {

        runOnUiThread(() -> refreshRecentCalls());
    }

    /**
     * Gets the Google Api Client
     * @return the Google Api Client
     */
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * Restore Fragment
     * @param fragmentManager manager the saved fragments are restored into
     */
    public void restoreFragments(FragmentManager fragmentManager) {
        // Entries are replayed in insertion order, each in its own transaction that replaces
        // content_frame, so the last entry ends up visible and earlier ones sit on the back stack
        // beneath it. The map is not cleared here, so calling this twice pushes every entry again.
        if (fragmentStates.size() > 0) {
            for (Map.Entry<Fragment, Fragment.SavedState> map : fragmentStates.entrySet()) {
                try {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // A fresh instance is built from the stored fragment's class name and
                    // arguments. The map key itself is never re-added. The class needs a public
                    // no-argument constructor, otherwise InstantiationException is logged and that
                    // entry is skipped.
                    Fragment fragment = Fragment.instantiate(this, map.getKey().getClass().getName(), map.getKey().getArguments());
                    fragment.setInitialSavedState(map.getValue());
                    // The tag and back stack name are the simple class name, not the TAG constants
                    // the launch methods use, so lookups by TAG may not find restored fragments.
                    transaction.replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName());
                    transaction.addToBackStack(fragment.getClass().getSimpleName());
                    transaction.commitAllowingStateLoss();
                } catch (Fragment.InstantiationException e) {
                    Logger.info(TAG, "InstantiationException");
                }
            }
        }
    }

    public void scheduleRefresh() {
        // The handler was created with the activity, so the refresh runs later on that thread's
        // looper and never inline.
        handler.post(() -> refreshMenuState());
    }

    /**
     *  Method is responsible for to get Default landing page
     * @return DeploymentModel.TargetType or default - DeploymentModel.TargetType.MESSAGING
     */
    public DeploymentModel.TargetType getLandingPage() {
        // -1 marks an unset preference. Any other negative value, or an index at or beyond
        // values().length, throws. The exception is caught and MESSAGING is returned. For example,
        // a stored 0 gives the first constant.
        int landingPage = ConfigPrefs.getInt("landing_page", -1);
        if (landingPage != -1) {
            try {
                // The stored value is an index into DeploymentModel.TargetType
                return DeploymentModel.TargetType.values()[landingPage];
            } catch (Exception ex) {
                Logger.error(TAG, "Error while get landing page", ex);
            }
        }
        return DeploymentModel.TargetType.MESSAGING;
    }

    /**
     * To refresh home Fragment details
     */
    public void refreshHomeFragment() {

        FragmentManager fragmentManager;
        if(getResources().getBoolean(R.bool.isTablet)){
            fragmentManager = getCommonDialogChildManager();
        }else{
            fragmentManager = getSupportFragmentManager();
        }
        if(null != fragmentManager) {
            // Assumes whatever is tagged VoiceMailFragment.TAG is a VoiceMailFragment. Nothing
            // happens if it is absent.
            VoiceMailFragment homeFragment = (VoiceMailFragment) fragmentManager.findFragmentByTag(VoiceMailFragment.TAG);
            if (null != homeFragment) {
                homeFragment.refreshView();
            }
        }

    }

    /**
     * Shows the system notification in the home screen.
     * @param systemNotificationBean notification
     */
    public void showSystemNotification(SystemNotificationBean systemNotificationBean){
        titleView.setText(systemNotificationBean.getMessage());
        // The count is hidden when it is zero or less.
        if(SyncManager.getInstance().getNotificationCount() > 0){
            notificationCountText.setVisibility(View.VISIBLE);
            notificationCountText.setText(String.format(getString(R.string.notification_count), SyncManager.getInstance().getNotificationCount()));
        }else{
            notificationCountText.setVisibility(View.GONE);
        }

        // Only codes 1012 and 1018 show the image.
        if(systemNotificationBean.getCode() == 1012 || systemNotificationBean.getCode() == 1018){
            imageView.setVisibility(View.VISIBLE);
        }else {
            imageView.setVisibility(View.GONE);
        }

        postSystemNotification(systemNotificationBean);
        updateHamburgerIcon();

    }

    /**
     * Get child manager of common dialog fragment, this will be used to manage current dialog bg
     * @return the child fragment manager, or null if the dialog is not shown
     */
    public FragmentManager getCommonDialogChildManager() {

        // Returns null when no CommonDialogFragment is added, so callers must check for null.
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null) {
            return commonDialogFragment.getChildFragmentManager();
        }
        return null;
    }

    /**
     * Launch Add Location Screen with Telephone Number
     * @param telephoneNumber telephone Number to be entered in the location screen if any
     * @param fragmentManager fragmentManager
     *
     */
    @Override
    public void launchAddLocationScreen(String telephoneNumber, FragmentManager fragmentManager) {
        Logger.debug(TAG, "Launching Add Location Screen");

        AddLocationFragment addLocationScreen = new AddLocationFragment();
        Bundle args = new Bundle();
        // Stored even when null.
        args.putString("telephonenumber", telephoneNumber);
        addLocationScreen.setArguments(args);

        // A null manager falls back to the activity's own manager.
        FragmentTransaction transaction = (fragmentManager == null)
                ? getSupportFragmentManager().beginTransaction() :
                fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, addLocationScreen, AddLocationFragment.TAG);
        transaction.addToBackStack(AddLocationFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

}

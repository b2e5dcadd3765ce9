package org.belrito.iris.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.engine.analytics.Analytics;
import app.core.engine.calls.CallController2;
import app.core.engine.managers.AppConfigManager;
import app.core.engine.managers.CallDialer;
import app.core.engine.managers.CallSessionManager;
import app.core.engine.managers.ChatManager;
import app.core.engine.managers.ConnectivityChecker;
import app.core.engine.managers.HubManager;
import app.core.engine.managers.PresenceManager2;
import app.core.engine.managers.PresenceManager2.LocationMode;
import app.core.engine.managers.RoomInvitationManager;
import app.core.engine.presence.PresenceController;
import app.core.engine.session.SessionListener;

import base.core.lib.logging.Logger;
import base.core.lib.model.contacts.ContactInfo;

import c.a.v.b.a_2;

import com.broadcloudpbx.connect.R;
import com.belrito.android.common.activity.ActivityHelper;
import com.belrito.android.common.calls.Call;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.app.LaunchHelper;
import org.belrito.iris.datamodel.SlideMenuItem;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ChatPagerFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.GroupMemberFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.MeetingFragment;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.SearchFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigPrefs;
import org.belrito.iris.util.ServiceUtils;
import org.belrito.iris.util.SessionStarter;

public class HomeScreenActivity extends BaseActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, androidx.appcompat.widget.SearchView.OnQueryTextListener, SessionListener, ActivityHelper, MenuItem.OnMenuItemClickListener, View.OnLongClickListener, SlideMenuAdapter.SlideMenuCallbacks {

    /**
     * Set in onPause and cleared in onResume; onStart and onResume read it to tell a return from
     * the background apart from the first start.
     */
    private boolean inBackground;
    private boolean callSettingsCompleted = false;
    /**
     * Created while the activity is constructed, so posted work runs on the main thread's looper.
     */
    private Handler handler = new Handler();
    private LaunchHelper sessionManager;
    /**
     * Kept in a field so the same listener instance added in onResume is the one removed in
     * onPause.
     */
    private PresenceManager.PresenceNotification presenceListener = presence -> onPresenceUpdate(presence);
    MenuItem searchMenuItem;
    private DrawerLayout drawerLayout;
    private RelativeLayout offlineBanner;
    private ImageView imageView;
    private Toolbar toolbar;
    private ArrayList<SlideMenuItem> menuItems;
    private SlideMenuAdapter adapter;
    private TextView titleView;
    private SettingsObserver contentObserver;
    private CheckedChangeListener checkedChangeListener;
    private int currentPosition =0;
    private View contentView;
    private Intent launchIntent;
    private Intent actionIntent;
    private Intent missedCallIntent;
    private NetworkReceiver broadcastReceiver = new NetworkReceiver();

    /**
     * While true, options menu selections are left unconsumed.
     */
    private boolean isFetching = false;

    private String currentTitle = null;

    private Intent pendingIntent = null;
    private Drawable backgroundDrawable;

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent = menuItem.getIntent();
        String callingNumber = null;

        if (intent != null && intent.hasExtra("callingNumber")) {
            callingNumber = intent.getStringExtra("callingNumber");
        }

        // Every item, including unknown ids, consumes the click.
        switch (menuItem.getItemId()) {
            case R.id.video_call:
                Logger.debug("HomeScreenActivity", "Establishing video call");
                // Without a calling number, the call goes to the user's own contact info.
                if (!TextUtils.isEmpty(callingNumber)) {
                    CallDialer.getInstance().dial(this, callingNumber, 2);
                }
                else {
                    ContactInfo infoFromMyContacts = CallSessionManager.getInstance().getMyContactInfo();
                    CallDialer.getInstance().dialContact(this, infoFromMyContacts, 2);
                }
                break;
            case R.id.copyMyRoomInvitation:
                Logger.debug("HomeScreenActivity", "Onclick of Copy My Room Invitation");
                String myroomInvitation = RoomInvitationManager.getInstance().getMyRoomInvitation();
                if (!TextUtils.isEmpty(myroomInvitation)) {
                    AppUtils.copyToClipboard(this, myroomInvitation);
                }
                else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyGuestJoinLink:
                Logger.debug("HomeScreenActivity", "Onclick of Copy Guest Join Link");
                String guestLink = RoomInvitationManager.getInstance().getGuestJoinLink();
                if (!TextUtils.isEmpty(guestLink)) {
                    AppUtils.copyToClipboard(this, guestLink);
                }
                else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.emailMyRoomInvitation:
                Logger.debug("HomeScreenActivity", "Onclick of Email My Room Invitation");
                String myroomEmailInvitation = RoomInvitationManager.getInstance().getMyRoomInvitation();
                if (!TextUtils.isEmpty(myroomEmailInvitation)) {
                    String subject = String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name));
                    AppUtils.sendEmail(this, subject, myroomEmailInvitation, null, null);
                }
                else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.voice_call:
                Logger.debug("HomeScreenActivity", "Establishing voice call");
                if (!TextUtils.isEmpty(callingNumber)) {
                    CallDialer.getInstance().dial(this, callingNumber, 1);
                } else {
                    ContactInfo infoFromMyContacts = CallSessionManager.getInstance().getMyContactInfo();
                    CallDialer.getInstance().dialContact(this, infoFromMyContacts, 1);
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Drawers are closed first so the screen opened by the new intent is not covered.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (isFinishing()) {
            Logger.debug("HomeScreenActivity", "Activity is finishing...");
            return;
        }
        Logger.debug("HomeScreenActivity", "onNewIntent called " + intent.getAction());
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        // Both logout and de-register sign out, but only logout also finishes the activity.
        if ("action_logout".equals(getIntent().getAction()) || "action_de_register".equals(getIntent().getAction())) {
            //logout
            signOut(false);
            if ("action_logout".equals(getIntent().getAction())) {
                finish();
            }
        } else {
            sessionManager.handleNewIntent(this, intent);
            RoomInvitationManager.getInstance().handleIntent(this, intent);
            handleCallingIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(isFetching) return false;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Presence updates and the call handler are paused before super.onPause; inBackground is set
     * last.
     */
    @Override
    protected void onPause() {
        if (AppUtils.isPresenceEnabled()) {
            PresenceController.getInstance().removeListener(presenceListener);
        }
        if (CallController2.isInitialized()) {
            CallController2.getInstance().getCallHandler(this).onPause();
        }
        super.onPause();
        CallDialer.getInstance().onActivityPaused();
        inBackground = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Posted so handleResume runs after the current resume pass has finished.
        handler.post(() -> handleResume());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        searchMenuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        searchFragments(newText);
        // A content frame inside the common dialog takes precedence; the activity's manager is
        // used only when there is no such child manager.
        FragmentManager fragmentManager = getCommonDialogChildManager();
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);

        if (fragment instanceof SearchFragment) {
            SearchFragment searchFragment = (SearchFragment) fragment;
            searchFragment.filter(newText);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchFragments(query);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppUtils.isPresenceEnabled()) {
            PresenceController.getInstance().addListener(presenceListener);
            reloadContent();
        }

        // A voice-call launch action marks call settings as complete.
        if ("action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
            callSettingsCompleted = true;
            Logger.debug("AutomaticUpdateCheck", "From - onResume()");
        }

        // Coming back from the background refreshes calls, settings and sync; a first resume only
        // starts the session.
        if (inBackground) {
            inBackground = false;

            if (isContentFrameEmpty()) {
                configureToolbarNavigation(true, null, -1);
            }

            CallController2.getInstance().refreshState();
            if (CallController2.isInitialized()) {
                CallController2.getInstance().getCallHandler(this).onResume();
                CallController2.getInstance().resumeCalls();
            }
            HubManager.getInstance().fetchSettings();


            Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
            // A visible MainFragment is left only when no call is active.
            if (fragment != null && fragment.isVisible() && !CallController2.getInstance().hasActiveCall()) {
                goBack(false);
            }
            if (getNavigationHelper().needsReset()) {
                resetToHome();
            }
            if (AppUtils.shouldClearActiveCall()) {
                clearActiveCall();
            }

            // Processed once and cleared so a later resume does not handle the same missed call
            // again.
            if (missedCallIntent != null) {
                Logger.debug("HomeScreenActivity", "Process mMissedCallIntent");
                CallController2.getInstance().getCallHandler(this).processIntent(missedCallIntent);
                missedCallIntent = null;
            }

            scheduleRefresh4();

            if (sessionManager != null) {
                sessionManager.onActivityResumed(this);
            }
        } else {
            handler.post(() -> initializeSession());
        }

        // The offline banner follows connectivity at each resume.
        if (offlineBanner != null) {
            if (ConnectivityChecker.getInstance().isConnected(this)) {
                offlineBanner.setVisibility(View.GONE);
            } else {
                offlineBanner.setVisibility(View.VISIBLE);
            }
        }

        //disable location if config has disableGeoLocation
        if(AppUtils.isLocationSupported()){
            boolean disableGeoLocationConfig = getResources().getBoolean(R.bool.disableGeoLocation);
            boolean isAutomaticLocationMode = false;
            if(PresenceManager2.getInstance().getLocationMode() == LocationMode.AUTOMATIC_LOCATION){
                isAutomaticLocationMode = true;
            }

            // The config flag is stored on each resume; automatic location mode is switched to
            // manual when the flag disables location.
            ConfigPrefs.putBoolean("disableGeoLocation", disableGeoLocationConfig);
            if(disableGeoLocationConfig && isAutomaticLocationMode){
                PresenceManager2.getInstance().setLocationMode(LocationMode.MANUAL_LOCATION);
            }
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        applyAppearanceTheme();
        // onStart runs before onResume clears inBackground, so a return from the background goes
        // through onAppResume here.
        if (inBackground) {
            onAppResume(true);
        } else {
            handler.post(() -> relaunchSession());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A failed unregister is only logged, so the remaining stop steps still run.
        try {
            unregisterReceiverSafely(broadcastReceiver);
        } catch (Exception e) {
            Logger.error("HomeScreenActivity", e.getMessage(), e);
        }
        AppUtils.onAppStopped();
        ConfigPrefs.flush();
        // Stores when the app went to the background, in milliseconds since the epoch.
        ConfigPrefs.putLong("BACKGROUND_START_TIME", System.currentTimeMillis());
    }

 
    /**
     * True when the dialog fragment is absent, has no dialog, or its dialog is not showing.
     */
    public boolean isCommonDialogHidden() {
        CommonDialogFragment fragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing();
    }

    private Runnable contactSyncTask = () -> ServiceUtils.startSync(AppConfigManager.getInstance().getSyncConfig());

    /**
     * The contact sync runs 20000 ms (20 s) after this call; each call posts its own delayed sync.
     */
    public void scheduleRefresh4() {
        new SessionStarter(this).start();
        handler.postDelayed(contactSyncTask, 20000);
    }

    public boolean isDetailFragmentVisible() {
        boolean isDetailVisible = false;
        // On tablets the split view decides: if neither MenuFragment nor ChatPagerFragment is
        // present the result is false, and without a split view it stays false.
        if(getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment splitViewFrag = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if(splitViewFrag != null) {
                if(splitViewFrag.isFragmentAbsent(MenuFragment.TAG) && splitViewFrag.isFragmentAbsent(ChatPagerFragment.TAG)) {
                    return false;
                }
                isDetailVisible = true;
            }
        }else {
            // On phones a MenuFragment in the menu frame, or a MenuFragment or ChatPagerFragment
            // in the content frame, counts as a visible detail.
            Fragment menuFrag = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if((menuFrag instanceof MenuFragment)) {
                return true;
            }

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if((fragment instanceof MenuFragment) || (fragment instanceof ChatPagerFragment)) {
                return true;
            }
        }

        return isDetailVisible;
    }

    public boolean isPaused() {
        return inBackground;
    }

    public void showGroupMemberList(ArrayList<Contact> memberList,FragmentManager fragmentManager) {

        Logger.info("HomeScreenActivity", "Launching Group Member from Member List");

        GroupMemberFragment groupActivity = new GroupMemberFragment();
        groupActivity.setMembers(memberList);
        FragmentTransaction transaction;
        // A null manager means the activity's own fragment manager.
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        transaction.replace(R.id.content_frame, groupActivity, GroupMemberFragment.TAG);
        transaction.addToBackStack(GroupMemberFragment.TAG);
        // Allows committing after state was saved; the transaction may then be lost on restore
        // instead of throwing.
        transaction.commitAllowingStateLoss();

    }

    public void requestSipConference() {
        Logger.info("HomeScreenActivity", "Request Sip Conference ");
        openCallScreen(3);
    }

    public void showMainDialog() {
        // Any pending intent is dropped before the main dialog is shown.
        pendingIntent = null;
        Bundle bundle = new Bundle();
        // Tablets show the main screen in the common dialog; phones push the Anywhere screen into
        // the content frame.
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2005);
            showCommonDialogFragment(bundle);
        } else {
            showAnywhereScreen(bundle, null);
        }
    }

    public void requestSipTransfer() {
        Logger.info("HomeScreenActivity", "Request Sip Transfer ");
        openCallScreen(2);
    }

    public boolean isCurrentThread(String windowId) {

        // Null or empty ids never match; otherwise the comparison ignores case.
        if (!TextUtils.isEmpty(windowId)) {
            return windowId.equalsIgnoreCase(getCurrentWindowId());
        } else {
            return false;
        }
    }

    public void showAnywhereScreen(Bundle bundle, FragmentManager fragmentManager) {

        Logger.info("HomeScreenActivity", "Launching AnyWhere Screen");
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            // Reassigned so the tag lookup below uses the same manager as the transaction.
            fragmentManager = getSupportFragmentManager();
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }

        AnywhereFragment activity = (AnywhereFragment) fragmentManager.findFragmentByTag(AnywhereFragment.TAG);
        // An existing AnywhereFragment is reused without new arguments, and only a new one adds a
        // back stack entry.
        if (activity == null) {
            activity = new AnywhereFragment();
            activity.setArguments(bundle);
            transaction.addToBackStack(AnywhereFragment.TAG);
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, activity, AnywhereFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public boolean isContentFrameEmpty() {
        boolean flag = true;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A fragment that is found but not added still counts as empty.
        if (fragment != null && fragment.isAdded()) {
            flag = false;
        }
        return flag;
    }

    public boolean isDialpadEnabled() {
        // Defaults to enabled when no config details are available.
        boolean isEnabled = true;
        ConfigDetailsBean configDetails = getConfigDetails();
        if (configDetails != null) {
            isEnabled = configDetails.isDialpadDisplayEnabled();
        }
        return isEnabled;
    }

    public void showHubScreen(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Hub Screen");
        HubFragment hubFragment = new HubFragment();

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        transaction.replace(R.id.content_frame, hubFragment, HubFragment.TAG);
        transaction.addToBackStack(HubFragment.TAG);
        transaction.commitAllowingStateLoss();
        updateAccessibilityImportance2();
    }

    public void applySubtitleTextSize(TextView subTitelTv, TextView titleTv) {
        if (subTitelTv != null && titleTv != null) {
            if (subTitelTv.getVisibility() == View.VISIBLE) {
                // getDimension already returns pixels, so the size is set in pixel units to avoid
                // scaling it twice.
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedMediumStyle));
            } else {
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
            }
        } else if (titleTv != null) {
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
        }
    }

    @Override
    public void showDialpadTab() {
        Logger.info("HomeScreenActivity", "Show Dialpad Tab");
        // Reuses the dialpad fragment registered under this tag, if any.
        DialPadDialogFragment dialPadDialogFragment = (DialPadDialogFragment) getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
        if (dialPadDialogFragment == null) {
            dialPadDialogFragment = new DialPadDialogFragment();
        }

        if (!dialPadDialogFragment.isAdded()) {
            getNavigationHelper().showDialog(dialPadDialogFragment, "DialPadDialogFragment");

            try {
                // Runs the show transaction now so isAdded is already true on a quick second call;
                // a failure here is ignored.
                getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) { }
        }
    }

    /**
     * Method to show participants list
     *
     * @param call call
     */
    @Override
    public void showRoomParticipants(Call call) {
        // A non-empty room id means the call belongs to a room, so participants come from the
        // matching chat window; otherwise the call's remote contacts are listed.
        String windowId = CallController2.getInstance().getRoomId(call);
        if (!TextUtils.isEmpty(windowId)) {
            c.a.k.A(ChatManager.getInstance().getChatWindows())
                    .v(details -> isRoomMessage(windowId, details))
                    .Q(c.a.c0.a_2.c())
                    .F(a_2.c())
                    .d(new c.a.a0.b_2<MessageBean>() {
                        @Override
                        public void a(Throwable e) {
                            Logger.debug("HomeScreenActivity", e.getMessage());
                        }

                        @Override
                        public void c(MessageBean anyChatWindowDetails) {
                            showParticipantsFragment(getChatWindowId(anyChatWindowDetails), windowId);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            showParticipantList(call.getRemoteContactInfosList());
        }

    }

    /**
     * The subscription is handed to sessionManager so it is disposed together with the session
     * work.
     */
    public void continueFastLogin(boolean isUpgradeDialogIgnored) {
        Logger.debug("HomeScreenActivity", "Continue fast login after upgrade action");
        c.a.w.b_2 subscription = sessionManager.resumeFastLogin(this, isUpgradeDialogIgnored)
                .w(c.a.c0.a_2.a())
                .k(a_2.c())
                .s(result -> logoutIfSuccessful(result), err -> onSignInError(err));
        sessionManager.addDisposable(subscription);
    }

    public void showCommonDialogFragment(Bundle bundle) {

        // Found by tag, so at most one fragment under this tag is looked up.
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        // Once dismissed, the dialog no longer reports showing, so the recursive call below takes
        // the outer else branch and adds a new fragment with the given bundle.
        if (commonDialogFragment != null && commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
            if (commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
                commonDialogFragment.getDialog().dismiss();
                showCommonDialogFragment(bundle);
            } else {
                commonDialogFragment.updateArguments(bundle);
            }

        } else {

            Logger.info("HomeScreenActivity", "Launching MainDialogFragment");
            commonDialogFragment = new CommonDialogFragment();
            commonDialogFragment.setArguments(bundle);

            // The fragment is added without a container, so it is shown only as a dialog.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(commonDialogFragment, "CommonDialogFragment");
            // Allows committing after state was saved; the transaction may then be lost on restore
            // instead of throwing.
            ft.commitAllowingStateLoss();
        }

    }

    public void showCallsScreen(Bundle bundle, FragmentManager fragmentManager) {
        // Pops back to any existing CallsFragment entry first, so opening calls again reuses the
        // stack position.
        popBackStackToTag(CallsFragment.TAG);
        closeKeyboard();
        if (bundle == null) {
            bundle = new Bundle();
        }
        int containerViewId;
        // On tablets, when calls are not the landing page and no fragmentId was supplied, calls
        // open inside the common dialog instead.
        if (getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS
            && getResources().getBoolean(R.bool.isTablet) && (bundle.getInt("fragmentId", -1) == -1)) {
            bundle.putInt("fragmentId", 2004);
            showCommonDialogFragment(bundle);
        } else {

            if(fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            currentTitle = "Conversation Summary";
            Analytics.getInstance().trackScreen(currentTitle);
            // As the landing page, calls fill the menu frame with no transition; otherwise they
            // slide into the content frame.
            if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
                closeKeyboard();
                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                containerViewId = R.id.menu_frame;
            } else {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                containerViewId = R.id.content_frame;
            }

            Fragment callsFragment = fragmentManager.findFragmentByTag(CallsFragment.TAG);
            // An existing CallsFragment is reused as is; the bundle only reaches a newly created
            // one.
            if(callsFragment == null) {
                Logger.debug("HomeScreenActivity", "CallsFragment not found");
                callsFragment = new CallsFragment();
                callsFragment.setArguments(bundle);
            }else {
                Logger.debug("HomeScreenActivity", "CallsFragment found");
            }

            transaction.addToBackStack(CallsFragment.TAG);
            transaction.replace(containerViewId, callsFragment, CallsFragment.TAG);
            transaction.commitAllowingStateLoss();
            // Rebuilds the options menu for the new screen.
            invalidateOptionsMenu();
        }
    }

    public void updateSliderMenu() {
        Logger.debug("HomeScreenActivity", "update slider menu");
        // The list is cleared and refilled rather than replaced, because the adapter holds this
        // same list instance.
        if(menuItems == null) {
            menuItems = new ArrayList<SlideMenuItem>();
        } else {
            menuItems.clear();
        }
        // The later steps edit the list built here, so they must follow it.
        menuItems.addAll(buildSliderItems(this, R.array.leftslidemenu));
        createWebLinks();
        removeVoicemailMenu();
        updatePullCallItem();
        // The adapter and its listeners are set up only once; later calls refresh the current
        // screen instead, and need contentView to be set.
        if (adapter == null) {
            adapter = new SlideMenuAdapter(this, menuItems, this);
            adapter.setClickListener(this);
            if(!AppUtils.isLongClickDisabled()) {
                adapter.setLongClickListener(this);
            }
            checkedChangeListener = new CheckedChangeListener();
            adapter.setCheckedChangeListener(checkedChangeListener);
        }else {
            contentView.post(() -> refreshCurrentScreen());
        }

    }

    public void showMeetingScreen(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Meeting Screen");
        MeetingFragment meetingFragment = new MeetingFragment();

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        transaction.replace(R.id.content_frame, meetingFragment, MeetingFragment.TAG);
        transaction.addToBackStack(MeetingFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void setCurrentPosition(int state) {
        currentPosition = state;
    }

}

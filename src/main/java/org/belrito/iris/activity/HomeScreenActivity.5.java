package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.iris.core.analytics.AnalyticsTracker;
import app.iris.core.call.CallController;
import app.iris.core.chat.ChatFragment;
import app.iris.core.listeners.ServiceListener;
import app.iris.core.managers.ActiveRoomManager;
import app.iris.core.managers.CallSessionManager;
import app.iris.core.managers.ConferenceManager;
import app.iris.core.managers.FeatureManager;
import app.iris.core.managers.RoomManager;
import app.iris.core.managers.UserManager;
import app.iris.core.messaging.ThreadRepository;
import app.iris.core.presence.PresenceManager;

import com.broadcloudpbx.connect.R;
import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.cisco.uc.Presence;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.SquaredLinearLayoutManager;
import org.belrito.iris.datamodel.ActiveRoom;
import org.belrito.iris.datamodel.SlideMenuItem;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AddContactFragment;
import org.belrito.iris.fragments.CompanyDirectoryFragment;
import org.belrito.iris.fragments.CompanyStatsFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactDetailsFragment;
import org.belrito.iris.fragments.ContactListFragment;
import org.belrito.iris.fragments.EnterpriseDirectoryFragment;
import org.belrito.iris.fragments.FollowMeFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.MultiSelectionFragment;
import org.belrito.iris.fragments.MyStatsFragment;
import org.belrito.iris.fragments.NativeContactDetailsFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.ParticipantSelectionFragment;
import org.belrito.iris.fragments.StatsSummaryFragment;
import org.belrito.iris.fragments.WebLinkFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sdk.core.common.data.threads.ChatThread;
import sdk.core.common.logging.AppLogger;
import sdk.core.common.model.contacts.ContactInfo;

public class HomeScreenActivity extends BaseActivity
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener,
                ServiceListener, ActivityCallbacks, MenuItem.OnMenuItemClickListener, View.OnLongClickListener,
                SlideMenuAdapter.SlideMenuCallbacks {
    private static final String TAG = "HomeScreenActivity";

    private ViewGroup rootLayout;
    private Dialog dialog;
    private ImageView headerImageView;
    private Intent launchIntent;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    private RecyclerView recyclerView;
    private SlideMenuAdapter adapter;
    private DrawerLayout drawerLayout;
    private ArrayList<SlideMenuItem> menuItems;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private View.OnClickListener clickListener;
    private boolean isActive;
    private String currentTitle = null;
    private Handler handler = new Handler();
    /**
     * Holds the time of the last presence fetch request, read only by fetchPresenceIfStale.
     */
    private long backgroundStartTime = 0L;
    private boolean isRecreated = false;

    private void setupViews() {
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        handler.postDelayed(() -> unregisterCallbacks(), 1000L);
        recyclerView.setLayoutManager(new SquaredLinearLayoutManager(this));
        rootLayout.setOnClickListener(this);
        postUiUpdate();
        if (!AppUtils.isUmsDisabled()) {
            resetUms();
        }
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                // The web view is told about the closed menu only when it is the landing page and
                // the content frame is empty.
                if (isContentFrameEmpty()
                        && getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
                    Fragment webViewFragment =
                            getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
                    if (webViewFragment != null) {
                        ((WebViewFragment) webViewFragment).onSideMenuClosed();
                    }
                }
                // Scrolls back to the top on close, so the menu always reopens at its first item.
                if (recyclerView.getLayoutManager() != null) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Any exception is logged and swallowed, so a failure here does not escape the
                // drawer callback.
                try {
                    if (adapter != null) {
                        CallController.getInstance().setRefreshInterval(360000L);
                        hideKeyboard();
                        // The header shows the most recently added room, the last in the list, and
                        // is hidden when there are none.
                        if (ActiveRoomManager.getInstance().getRoomCount() > 0) {
                            adapter.getRoomHeader().setVisibility(View.VISIBLE);
                            ActiveRoom room = (ActiveRoom) ActiveRoomManager.getInstance().getRooms().get(
                                    ActiveRoomManager.getInstance().getRooms().size() - 1);
                            adapter.getRoomHeader().bind(getApplicationContext(), room);
                        } else {
                            adapter.getRoomHeader().setVisibility(View.GONE);
                        }
                        fetchPresenceIfStale(10 * 1000, false);
                        if (!AppUtils.isUmsDisabled()) {
                            resetUms();
                        }
                        clearNotification();
                        updateRoomButtons();
                        refreshSliderAsync();
                    }
                } catch (Exception ex) {
                    AppLogger.error(TAG, ex.getMessage(), ex);
                }
            }

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        configureToolbarNavigation(true, null, -1);
        // The toggle listener is created once and reused on later setups.
        if (clickListener == null) {
            clickListener = v -> toggleDrawer(v);
        }
        secondaryToolbar.setNavigationOnClickListener(clickListener);
        setOverflowButtonColor();
        initNotificationPanel();
    }

    private void showMessageById(String msg_id) {
        IrisApp irisApp = (IrisApp) getApplication();
        MessageBean mBean = null;
        if ((irisApp.getDatabaseHelper()) != null) {
            mBean = irisApp.getDatabaseHelper().getMessageById(msg_id);
        }
        // No database helper or no matching message leaves the screen unchanged.
        if (mBean == null) {
            return;
        }
        final MessageBean messageBean = mBean;
        runOnUiThread(() -> showMessageFromNotification(messageBean));
    }

    /**
     * This method will update the screen after presence change.
     */
    private void refreshPresence() {
        if (adapter != null) {
            AppLogger.info(TAG, "Updating the presence");
            // Clearing the pool forces new view holders, so no pooled view keeps showing old
            // presence.
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();
        }
    }

    private void cleanUpData() {
        AppLogger.debug(TAG, "[logout] HomeScreenActivity cleanUpData Started");
        // Steps run in order inside one try. An exception skips every later step, for example
        // leaving the receivers after it registered, and is only logged.
        try {
            // Clearing the items and refreshing empties the side menu for the next session.
            if (adapter != null && this.menuItems != null) {
                this.menuItems.clear();
                refreshSliderAsync();
            }
            MessagesFragment fragment =
                    (MessagesFragment) getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
            if(fragment!=null){
                fragment.clearData();
            }
            // runOnUiThread runs this on the main thread whichever thread calls cleanUpData, and
            // at once when already on it.
            runOnUiThread(() -> clearWebViewCache());
            clearCookies();
            unregisterLocalReceiver(gcmReceiver);
            unregisterLocalReceiver(donotDisturbReceiver);
            unregisterLocalReceiver(errorReceiver);
            unregisterLocalReceiver(sessionReceiver);
            unregisterReceiverSafely(dataRestrictionReceiver);
        } catch (Exception ex) {
            AppLogger.error(TAG, "[logout] " + ex.getMessage(), ex);
        }
        AppLogger.debug(TAG, "[logout] HomeScreenActivity cleanUpData Completed");
    }

    private void fetchPresenceIfStale(long interval, boolean flag) {
        // Throttles presence fetches. Zero means no fetch has been made yet, so the first call
        // always fetches. The drawer passes 10 * 1000 ms, so opening it 5 s after the last fetch
        // does nothing.
        if (AppUtils.isPresenceEnabled() && (backgroundStartTime == 0
                || (System.currentTimeMillis() - backgroundStartTime) > interval)) {
            Callback<PresenceInfoResponse> callback = null;
            // Only callers passing true get a response callback that refreshes the UI. With false,
            // fetchPresence receives null.
            if (flag) {
                callback = new Callback<PresenceInfoResponse>() {
                    @Override
                    public void onResponse(Call<PresenceInfoResponse> call,
                                  Response<PresenceInfoResponse> response) {
                        refreshOnUiThread();
                        if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
                            Fragment f = getSupportFragmentManager()
                                    .findFragmentById(R.id.menu_frame);
                            if (f instanceof WebViewFragment) {
                                ((WebViewFragment) f).onPresenceUpdated();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {

                    }
                };
            }
            PresenceManager.getInstance().fetchPresence(callback);
            // The timestamp is set when the request is issued, not when it answers, so a failed
            // fetch still blocks retries until the interval passes.
            backgroundStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Opens the thread with the given id, or starts a new chat with the recipients
     * when the thread has no messages.
     */
    private void openThread(String threadId, String type, List recipients) {
        IrisApp irisApp = (IrisApp) getApplication();

        // A thread found in the repository wins, and the database is not consulted.
        if (AppUtils.isThreadStoreEnabled()) {
            ChatThread thread = ThreadRepository
                    .getInstance().findThread(threadId);

            if (thread != null) {
                MessageBean messageBean = ThreadRepository
                        .getInstance().toMessageBean(thread);
                runOnUiThread(() -> showMessageFromPush(messageBean));
                return;
            }
        }
        ArrayList<MessageBean> messageBeans =
                irisApp.getDatabaseHelper().getThreadMessages(threadId, 1, type);
        if (messageBeans == null || messageBeans.size() == 0) {
            // With no stored messages and no recipients nothing is opened. Each recipient must be
            // a String, since the raw list is cast per element in the loop.
            if (recipients != null && recipients.size() != 0) {
                List<ContactInfo> contactList = new ArrayList<>();
                for (String num : (List<String>) recipients) {
                    ContactInfo contactInfo = new ContactInfo();
                    // The number doubles as the display name. The other text fields are set to
                    // empty strings rather than left unset.
                    contactInfo.setPhoneNumber(num);
                    contactInfo.setDisplayName(num);
                    contactInfo.setFirstName("");
                    contactInfo.setLastName("");
                    contactInfo.setEmail("");
                    contactInfo.setCompany("");
                    contactInfo.setDepartment("");
                    contactInfo.setImageUrl("");
                    contactList.add(contactInfo);
                }
                runOnUiThread(() -> startGroupChat(contactList, type));
            }
        } else {
            runOnUiThread(() -> showMessageDetail(messageBeans));
        }
    }

    private void handleUserProfile(AppUtils.OptionalData optionalUserProData)
            throws Exception {

        UserProfileData userProfileData =
                (UserProfileData) optionalUserProData.get();
        // A missing profile leaves the profile already held by UserManager in place.
        if (userProfileData != null) {
            UserManager.getInstance().setUserProfile(userProfileData);
            updateProfileName(userProfileData);
        }

    }

    /**
     * Checks whether the fragment should be shown full screen.
     */
    private boolean isFullScreenFragment(Fragment fragment) {

        // These fragments are always full screen. A chat is full screen only in restricted mode,
        // and a web link only when its type is not "direct". Without config details, web links are
        // not full screen.
        if ((fragment instanceof AddContactFragment) ||
                (fragment instanceof ContactListFragment)
                || (fragment instanceof CompanyDirectoryFragment)
                || (fragment instanceof EnterpriseDirectoryFragment)
                || (fragment instanceof MyStatsFragment)
                || (fragment instanceof CompanyStatsFragment)
                || (fragment instanceof StatsSummaryFragment)
                || (fragment instanceof MultiSelectionFragment)
                || (fragment instanceof ParticipantSelectionFragment)) {
            return true;
        } else if (fragment instanceof ChatFragment) {
            if (CallController.getInstance().isRestrictedMode()) {
                return true;
            }
        }
        ConfigDetailsBean configDetailsBean = getConfigDetails();
        if (configDetailsBean != null) {
            LinkBean linkBean = configDetailsBean.getLinkBean();
            // Web links that are not direct links are shown full screen
            if ((fragment instanceof WebLinkFragment)
                    && (linkBean != null && !linkBean.getType().equals("direct"))) {
                return true;
            }
        }
        return false;
    }

    private void launchContactProfile(Bundle bundle) {
        AppLogger.info(TAG, "Launching Contact Profile Screen");
        if (bundle != null) {
            bundle.putBoolean("nativeContact", true);
            // Marks the caller's bundle as a native contact. With "contentView" set it opens as a
            // dialog fragment, except on the recent calls landing page, where the details screen
            // replaces the content frame. A null bundle does nothing.
            if (bundle.getBoolean("contentView", false)) {
                if (getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS) {
                    bundle.putInt("fragmentId", 2011);
                    showCommonDialogFragment(bundle);
                } else {
                    launchNativeContactDetails(bundle, null);
                }
            } else {
                showContactProfile(bundle);
            }
        }
    }

    private boolean isFullScreenFragmentId(int fragmentId) {
        switch (fragmentId) {
            case 1005:
            case 1006:
            case 1007:
            case 1009:
            case 1013:
            case 1014:
            case 1015:
            case 1034:
                return true;
            // When restricted mode is off this falls through. Since the id is not 1018 the result
            // is false.
            case 1025:
                if (CallController.getInstance().isRestrictedMode()) {
                    return true;
                }
                // falls through to the web link check
            default:
                ConfigDetailsBean configDetailsBean = getConfigDetails();
                if (configDetailsBean != null) {
                    LinkBean linkBean = configDetailsBean.getLinkBean();
                    // Web links that are not direct links are shown full screen
                    if ((fragmentId == 1018)
                            && (linkBean != null && !linkBean.getType().equals("direct"))) {
                        return true;
                    }
                }
                return false;
        }
    }

    private void updateToolbarVisibility() {
        // A tablet with a web view landing page always hides the toolbar. That is checked first,
        // so the rules below never apply there.
        if (getResources().getBoolean(R.bool.isTablet) && (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW)) {
            toolbar.setVisibility(View.GONE);
            return;
        }
        if (isContentFrameEmpty()) {
            toolbar.setNavigationIcon(null);
            // In tablet landscape an empty content frame keeps the toolbar but hides its title,
            // subtitle, unread count and cancel views. Otherwise it is hidden.
            if (getResources().getBoolean(R.bool.isTablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.hideViewById(R.id.unreadcount);
                this.hideViewById(R.id.toolbar_title);
                this.hideViewById(R.id.toolbar_subtitle);
                this.hideViewById(R.id.toolbar_cancel);
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    private void createWebLinks() {
        AppLogger.debug(TAG, "create Web link");
        // Undoes the result of an earlier call before rebuilding: every support link item is
        // removed, and only the first divider_id_3 item is kept. After a second call the list
        // therefore holds one divider, not a growing run of dividers and duplicated links.
        Iterator iterator = menuItems.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            SlideMenuItem menuItem = (SlideMenuItem) iterator.next();
            if (menuItem.getId() == getResources()
                    .getInteger(R.integer.menu_support_link_id)) {
                iterator.remove();
            }
            if (menuItem.getId() == getResources().getInteger(R.integer.menu_divider_id_3)) {
                if (i == 0) {
                    i++;
                } else {
                    iterator.remove();
                }
            }

        }
        ConfigDetailsBean configDetailsBean = getConfigDetails();
        if (configDetailsBean != null) {
            List<SlideMenuItem> ls = null;
            LinkBean linkBean = configDetailsBean.getLinkBean();

            if ((linkBean != null && linkBean.isEnabled() && linkBean.getLinkSize() > 0)) {
                List<LinkBean.Link> links = linkBean.getLinks();
                AppLogger.debug(TAG, "Link type: " + linkBean.getType());
                // A "direct" link type yields one menu item per enabled link. Any other type
                // yields a single item for all links. Either way nothing is built unless the link
                // bean is enabled and reports a positive link size.
                if (linkBean.getType().equals("direct")) {
                    if (links != null) {
                        // Create Menu Item for each direct link
                        if (links.size() > 0) {
                            int[] drawables = {2131231204, 2131231205, 2131231206};
                            ls = new ArrayList<>();
                            for (int i1 = 0; i1 < links.size(); i1++) {
                                LinkBean.Link link = links.get(i1);
                                if (link.isEnabled()) {
                                    // Picks the icon by cycling through three entries, so link
                                    // index 4 gets 4 % 3 = 1, the second icon. The index counts
                                    // disabled links too, so a skipped link still advances the
                                    // cycle.
                                    int res = drawables[(i1 % 3)];
                                    SlideMenuItem item = new SlideMenuItem(
                                            getResources().getInteger(R.integer.menu_support_link_id),
                                            0, res);
                                    item.setLink(link);
                                    if (FeatureManager.getInstance().isFeatureEnabled(this)) {
                                        item.setFeatureEnabled(true);
                                    } else {
                                        item.setFeatureEnabled(false);
                                    }
                                    ls.add(item);
                                }
                            }
                        }
                    }
                } else {// Create single menu item for custom html pages
                    if (links != null) {
                        if (links.size() > 0) {
                            ls = new ArrayList<>();
                            SlideMenuItem item = new SlideMenuItem(
                                    getResources().getInteger(R.integer.menu_support_link_id),
                                    R.string.support_links, 2131230998);
                            ls.add(item);
                        }
                    }
                }

                if ((ls != null && ls.size() > 0)) {
                    AppLogger.debug(TAG, "web button links size: " + ls.size());
                    SlideMenuItem dividerItem = new SlideMenuItem(getResources()
                            .getInteger(R.integer.menu_divider_id_3), 0, 0);
                    // indexOf compares through equals against a freshly built divider item. When
                    // no existing item matches, the whole block is dropped and no link items
                    // appear.
                    int calendarIndex = menuItems.indexOf(dividerItem);
                    // The new divider goes first, so the inserted block sits just before the old
                    // divider. On the next call that new divider is the first one the cleanup loop
                    // keeps, and the old one is removed.
                    ls.add(0, dividerItem);
                    if (calendarIndex != -1) {
                        // Add to main menu item list
                        menuItems.addAll(calendarIndex, ls);
                    }
                }
            }
        }
    }

    private boolean isRoomMessage(String roomName, MessageBean messageBean)
            throws Exception {
        String session = messageBean.getType();
        return "groupchat".equalsIgnoreCase(session) &&
                roomName.equalsIgnoreCase(getConversationTitle(messageBean));
    }

    private void dismissDialogFragments() {
        List<Fragment> fragmentList =
                getSupportFragmentManager().getFragments();
        // Only fragments held directly by the activity's manager are dismissed. Dialogs nested
        // inside child fragments are not reached.
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
            }
        }
    }

    /**
     * Opens the WebEx meeting, or joins or leaves the user's own room, from the side menu.
     */
    private void joinRoomFromSideMenu() {
        AppLogger.debug(TAG, "Joing room from side menu");
        // Room type 2 opens the meeting URL in the browser. Any other type toggles the user's own
        // room: it leaves it if active, otherwise joins.
        if (RoomManager.getInstance().getRoomType(PresenceManager.getInstance().getCurrentUser()) == 2) {
            // launch browser
            String webExMeetingUrl =
                    RoomManager.getInstance().getMeetingUrl(null, PresenceManager.getInstance().getCurrentUser());
            if (!TextUtils.isEmpty(webExMeetingUrl)) {
                AppUtils.openBrowser(webExMeetingUrl);
            } else {
                AppLogger.debug(TAG, "Webex url is empty");
                Toast.makeText(HomeScreenActivity.this,
                        getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
            ContactInfo ownContactInfo = CallSessionManager.getInstance().getOwnContactInfo();
            if (ownContactInfo == null) {
                AppLogger.debug(TAG, "ownContactInfo is null");
                // Returns before the slider refresh below, which every other branch reaches.
                return;
            }
            String roomName =
                    RoomManager.getInstance().getRoomId(ownContactInfo.getUserId(), ownContactInfo.getImpId());

            if (roomName != null) {
                if (ConferenceManager.getInstance().isRoomActive(roomName)) {
                    // Room active call leaveRoom
                    AppLogger.debug(TAG, "Room is active called leaveRoom");
                    ConferenceManager.getInstance().leaveRoom(roomName, false);
                } else {
                    // Room not active call joinRoom
                    AppLogger.debug(TAG, "Room is not active called joinRoom");
                    joinRoom(roomName, ownContactInfo.getImpId());
                }
            } else {
                AppLogger.debug(TAG, "joinRoom --- roomId is null");
            }
        }
        refreshSliderAsync();
    }

    /*
     * If phone number support is enabled and no number is set, show the phone number screen.
     */
    private void maybeShowPhoneDialog() {
        String numberInConfig =
                PreferenceUtils.getPhoneNumber(null);
        // The phone number screen appears only when no number is stored, the user has not skipped
        // it, and the config enables phone numbers.
        if (TextUtils.isEmpty(numberInConfig) && !AppUtils.isPhoneNumberSkipped()) {
            ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
            if (configDetailsBean != null && configDetailsBean.isPhoneNumberEnabled()) {
                launchPhoneNumberScreen();
            }
        }
    }

    private void openDialer() {
        // In restricted mode there is no dial pad. Voice mail opens only when voice mail info
        // exists, and otherwise nothing happens.
        if (CallController.getInstance().isRestrictedMode()) {
            if (UserManager.getInstance().getVoiceMailInfo() != null) {
                launchVoiceMail();
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 0);
            openDialPad(bundle, null);
        }
    }

    private void openMainFragment() {
        FollowMeFragment followMeFragment = new FollowMeFragment();
        getFragmentNavigator().addFragment(followMeFragment, FollowMeFragment.TAG);
    }

    private void showCopiedToast() {
        Toast.makeText(HomeScreenActivity.this, getString(R.string.content_copied), Toast.LENGTH_SHORT).show();
    }

    public void closeKeyboard() {
        AppUtils.hideKeyboard();
    }

    private void onPresenceUpdate(final Presence presence) {
        reloadContent();
    }

    public void launchNativeContactDetails(Bundle bundle, FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        try {
            // Pops both kinds of contact detail screen, with their entries, so the back stack
            // never holds more than one details screen. Both pops are queued before the replace,
            // so they run first.
            fragmentManager.popBackStack(NativeContactDetailsFragment.TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack(ContactDetailsFragment.TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            // ignore
        }
        AppLogger.info(TAG, "Launching Contact Details Screen for Native contacts");
        Fragment contactDetailFragment = new NativeContactDetailsFragment();
        contactDetailFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, contactDetailFragment,
                NativeContactDetailsFragment.TAG);
        fragmentTransaction.addToBackStack(NativeContactDetailsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void launchMessagesScreen(Bundle b,
                                         FragmentManager fragmentManager) {
        if (b == null) {
            b = new Bundle();
        }
        int containerId;
        // When messaging is the landing page, the back stack is first cut back to the messages
        // screen, so the replace below does not pile onto detail screens.
        if (getLandingPage() == DeploymentModel.TargetType.MESSAGING) {
            popBackStackToTag(MessagesFragment.TAG);
        }
        // On tablets with a non-messaging landing page and no fragmentId in the bundle, the screen
        // opens in the split view instead. fragmentId 2008 is written into the caller's bundle.
        if (getLandingPage() != DeploymentModel.TargetType.MESSAGING
                && getResources().getBoolean(R.bool.isTablet) && b.getInt("fragmentId", -1) == -1) {
            b.putInt("fragmentId", 2008);
            launchSplitView(b);
        } else {
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            // The same test without the tablet check picks the content frame with slide
            // animations. Everything else replaces the menu frame without a transition.
            if (getLandingPage() != DeploymentModel.TargetType.MESSAGING && b.getInt("fragmentId", -1) == -1) {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right);
                containerId = R.id.content_frame;
            } else {
                closeKeyboard();
                containerId = R.id.menu_frame;
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            }

            currentTitle = "Conversation Summary";

            Fragment fragment = fragmentManager
                    .findFragmentByTag(MessagesFragment.TAG);
            if (fragment == null) {
                AppLogger.debug(TAG, "MessagesFragment not found");
                fragment = new MessagesFragment();
                fragment.setArguments(b);
                // Only a newly created fragment adds a back stack entry, so repeated launches do
                // not stack several entries for the same screen.
                fragmentTransaction.addToBackStack(MessagesFragment.TAG);
            } else {
                AppLogger.debug(TAG, "MessagesFragment found");
                // A reused fragment keeps its identity, and its arguments are replaced in place
                // with b. If it has no arguments bundle, b is dropped and it keeps its earlier
                // state.
                if (fragment.getArguments() != null) {
                    fragment.getArguments().clear();
                    fragment.getArguments().putAll(b);
                }
            }
            fragmentTransaction.replace(containerId,
                    fragment, MessagesFragment.TAG);
            AnalyticsTracker.getInstance().trackScreen(currentTitle);
            fragmentTransaction.commitAllowingStateLoss();
            invalidateOptionsMenu();
        }
    }

    /**
     * <p>
     * Opens the new call screen, or the call options dialog on tablets.
     * </p>
     *
     * @param callType type of call passed to the screen
     */

    public void openCallScreen(int callType) {
        Bundle b = new Bundle();
        b.putInt("type", callType);
        // Tablets show the call options as a dialog fragment with fragmentId 2003. Only phones
        // reset the call state before the new call screen.
        if (getResources().getBoolean(R.bool.isTablet)) {
            b.putInt("fragmentId", 2003);
            showCommonDialogFragment(b);
        } else {
            CallController.getInstance().resetCallState();
            launchNewCallFragment(b, null);
        }
    }

    public void setMessagesListVisible(boolean isVisible) {
        // Prefers the split view's manager and falls back to the activity's own when none exists.
        FragmentManager fragmentManager = getSplitViewFragmentManager();
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        Fragment fragment = fragmentManager.findFragmentById(R.id.menu_frame);
        if (fragment instanceof MessagesFragment) {
            ((MessagesFragment) fragment).setListVisible(isVisible);
        }
    }

    public void launchNewCallFragment(Bundle b,
                                      FragmentManager fragmentManager) {
        // The contact detail dialog is looked up on the activity's own manager, even when another
        // fragment manager is passed in.
        ContactDetailDialogFragment contactDetailsFragment =
                (ContactDetailDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("ContactDetailDialogFragment");
        if (contactDetailsFragment != null) {
            contactDetailsFragment.dismiss();
        }
        if (toolbar != null) {
            // Collapses an expanded action view such as search before the new screen slides in.
            toolbar.collapseActionView();
        }
        AppLogger.info(TAG, "Launching New Call Fragment");
        FragmentTransaction fragmentTransaction;
        Fragment newCallFragment = new NewCallFragment();
        newCallFragment.setArguments(b);
        if (fragmentManager == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, newCallFragment,
                NewCallFragment.TAG);
        fragmentTransaction.addToBackStack(NewCallFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }


    public void setMucInviteDialog(Dialog dialog) {
        this.dialog = dialog;
    }
}

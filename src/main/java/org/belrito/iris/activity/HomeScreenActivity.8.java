package org.belrito.iris.activity;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import c.a.v.b.a_2;

import com.broadcloudpbx.connect.R;
import com.belrito.android.common.activity.ActivityHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;

import client.core.service.analytics.Analytics;
import client.core.service.calls.CallController2;
import client.core.service.session.SessionManager;
import client.core.service.listeners.SessionListener;
import client.core.service.managers.AccountManager;
import client.core.service.managers.AppConfigManager;
import client.core.service.managers.CallHistoryManager;
import java.util.Timer;

import lib.common.util.logging.Logger;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.datamodel.SlideMenuItem;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.SearchFragment;
import org.belrito.iris.fragments.WebLinkFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

public class HomeScreenActivity extends BaseActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener, SessionListener, ActivityHelper, MenuItem.OnMenuItemClickListener, View.OnLongClickListener, SlideMenuAdapter.SlideMenuCallbacks {
    private ViewGroup callProgressBar;
    private View contentView;
    private RelativeLayout offlineBanner;
    private TextView callRoomIdText;
    private TextView joinRoomIdText;
    private TextView emptyStateView;
    private RelativeLayout notificationLayout;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    MenuItem searchMenuItem;
    private RecyclerView recyclerView;
    private SlideMenuAdapter adapter;
    private Timer loginTokenTimer;
    private DrawerLayout drawerLayout;
    private Drawable backgroundDrawable;
    private String currentTitle = null;
    /**
     * No-argument Handler binds to the looper of the thread that creates the activity, so posted
     * work runs on that thread.
     */
    private Handler handler = new Handler();
    private boolean refreshPending = false;

    @Override
    public void getUiControls(View view) {

        drawerLayout = findViewById(R.id.DrawerLayout);
        secondaryToolbar = findViewById(R.id.menu_tool_bar);
        toolbar = findViewById(R.id.content_tool_bar);
        offlineBanner = findViewById(R.id.network_error_bar);
        contentView = findViewById(R.id.slider);
        recyclerView = findViewById(R.id.RecyclerView);
        callProgressBar = findViewById(R.id.call_progress_bar);

        backgroundDrawable = ContextCompat.getDrawable(this, 2131230817);

        // Tinted before it becomes the navigation icon, so the icon shows the themed text color.
        AppUtils.tintDrawable(backgroundDrawable, R.color.PrimaryText);

        secondaryToolbar.setBackgroundColor(BrandingHelper.getBrandedColor(this, R.color.PrimaryBackground));
        secondaryToolbar.setNavigationIcon(backgroundDrawable);

        toolbar.setBackgroundColor(BrandingHelper.getBrandedColor(this, R.color.PrimaryBackground));

        // The toolbar must be set as the action bar before getSupportActionBar returns it below.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        callRoomIdText = findViewById(R.id.callRoomId);
        callRoomIdText.setOnClickListener(this);
        callRoomIdText.setTextColor(BrandingHelper.getBrandedColor(this, R.color.TertiaryBackground));
        joinRoomIdText = findViewById(R.id.joinRoomId);
        joinRoomIdText.setOnClickListener(this);
        joinRoomIdText.setTextColor(BrandingHelper.getBrandedColor(this, R.color.TertiaryBackground));
        notificationLayout = findViewById(R.id.rooms_layout_root);
        emptyStateView = findViewById(R.id.no_item_selected);
        emptyStateView.setTextColor(BrandingHelper.getBrandedColor(this, R.color.DimmedText));
        emptyStateView.setBackgroundColor(BrandingHelper.getBrandedColor(this, R.color.ContentBackground));

    }

    public void handleContactBundle(Bundle bundle) {
        if (bundle != null) {
            // Opening the signed-in user's own contact shows their profile screen instead of
            // contact details.
            if (SessionManager.getInstance().getUserId().equalsIgnoreCase(bundle.getString("contactId"))) {
                launchUserProfileScreen();
            } else {
                bundle.putBoolean("nativeContact", false);
                boolean showContentview = bundle.getBoolean("contentView", false);

                // The "contentView" flag selects the in-pane profile. Unless the landing page is
                // recent calls, that profile is shown as a common dialog.
                if (showContentview) {
                    if (getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS) {
                        bundle.putInt("fragmentId", 2010);
                        showCommonDialogFragment(bundle);
                    } else {
                        showContactProfile(bundle, null);
                    }
                } else {

                    showContactDetails(bundle);
                }
            }
        }
    }

    /**
     * Toolbar updates skip a SearchFragment, so the search UI keeps the toolbar. The slider menu
     * is updated in every case.
     */
    public void syncContentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (fragment != null && !(fragment instanceof SearchFragment)) {
            updateToolbarForFragment(fragment);
        }
        updateSliderMenu();
    }

    /**
     * Posting to contentView runs the refresh on the UI thread after the current message is
     * processed.
     */
    public void postUpdate(boolean forceUpdate) {
        contentView.post(() -> refreshSliderMenuIfNeeded(forceUpdate));
    }

    public void showContactProfile(Bundle bundle, FragmentManager parentFragmentManager) {
        if (bundle != null) {
            // Same fallback: a parent manager when given, otherwise the activity's manager.
            FragmentManager fragmentManager = (parentFragmentManager != null) ? parentFragmentManager : getSupportFragmentManager();
            try {

                // Drops any earlier profile or participants entries so repeated opens do not pile
                // up on the back stack.
                fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.popBackStack(ConferenceParticipantsFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException ignored) {

            }
            Logger.info("HomeScreenActivity", "Launching Contact Profile Screen");
            ContactProfileFragment contactProfileFragment = new ContactProfileFragment();
            contactProfileFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            String profileTag = ContactProfileFragment.TAG;
            fragmentTransaction.replace(R.id.content_frame, contactProfileFragment, profileTag);
            fragmentTransaction.addToBackStack(profileTag);

            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Uses the cached profile when present. Otherwise it fetches one and handles the result
     * asynchronously, and a failure is only logged.
     */
    public void loadAvatar() {
        UserProfileData userProfileData = AppConfigManager.getInstance().getUserProfileData();
        if (userProfileData != null) {
            updateProfileName(userProfileData);
        } else {
            AppConfigManager.getInstance().fetchUserProfile(true)
                    .w(c.a.c0.a_2.c())
                    .k(a_2.c())
                    .s((profile) -> {
                        HomeScreenActivity.this.handleUserProfile(profile);
                    },(error) -> Logger.error("HomeScreenActivity", "Error while reload avatar", error));
        }
    }

    /**
     * Observing with this activity ties the observer to the activity lifecycle. Nothing happens if
     * the adapter has no notification LiveData.
     */
    public void postSystemNotification(SystemNotificationBean systemNotificationBean) {
        if (adapter.getNotificationLiveData() != null) {
            adapter.getNotificationLiveData().observe(this, systemNotificationBean);
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so the field is cleared. Repeat calls then do
     * nothing until a new timer is set.
     */
    public void cancelLoginWait() {
        if (loginTokenTimer != null) {
            Logger.debug("HomeScreenActivity", "cancelAwaitLoginToken...");
            loginTokenTimer.cancel();
            loginTokenTimer = null;
        }
    }

    public void postToUiThread() {
        runOnUiThread(() -> toggleSlidingLayer());
    }

    /**
     * Maps a deep link's host to a screen. It returns false only for an unknown host, where
     * nothing is logged. Every other host returns true, including "close" (which skips analytics)
     * and hosts whose screen cannot be shown.
     */
    public boolean handleDeepLink(Uri uri, View view) {
        String host = uri.getHost();
        String ref = uri.getQueryParameter("ref");
        int fragmentId = -1;
        String action = "OK";
        // Reported when no screen is launched; an opened direct web link still counts as handled
        String unhandledAction = "unrecognized scheme";
        switch (host) {
            case "messages":
                fragmentId = 1001;
                break;
            case "callroom":
                fragmentId = 1002;
                break;
            case "weblink":
                Logger.info("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean configDetailsBean = getConfigDetails();
                if (configDetailsBean != null) {
                    LinkBean linkBean = configDetailsBean.getLinkBean();
                    // A direct link is opened here instead of through a fragment. If the link bean
                    // is missing or not direct, the link list screen is used instead.
                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        for (int i = 0; i < (linkBean.getLinks() != null ? linkBean.getLinks().size() : 0); i++) {
                            String refer = linkBean.getLinks().get(i).getRef();
                            // A match needs both refs non-empty and equal ignoring case. The first
                            // matching link with a URL wins, and the loop stops there.
                            if (!TextUtils.isEmpty(refer) && !TextUtils.isEmpty(ref) && refer.equalsIgnoreCase(ref)) {
                                LinkBean.Link linkLink = linkBean.getLinks().get(i);
                                if (linkLink != null && linkLink.getUrl() != null) {
                                    // Only a target of "main" (any case) opens the web link
                                    // screen. Any other or null target goes through
                                    // fetchContactDetails.
                                    if (linkLink.getTarget() != null && linkLink.getTarget().equalsIgnoreCase("main")) {
                                        launchWebLinkScreen(linkLink);
                                    } else {
                                        fetchContactDetails(linkLink, true, true);
                                    }
                                    unhandledAction = "OK";
                                    break;
                                }
                            }
                        }
                        // Stays -1 whether or not a link matched, so no fragment is launched for
                        // direct links. Only the analytics action differs.
                        fragmentId = -1;
                        break;
                    }
                    fragmentId = 1018;
                    break;
                }
                // With no config details nothing is launched, and the event is logged as
                // "unrecognized scheme".
                fragmentId = -1;
                break;

            case "availability":
                fragmentId = 1031;
                break;
            case "callhistory":
                if (AppUtils.isCallHistoryEnabled()) {
                    fragmentId = 1010;
                }
                break;
            case "dialpad":
                fragmentId = 1009;
                break;
            case "callsettings":
                fragmentId = 1034;
                break;
            case "settings":
                fragmentId = 1015;
                break;
            case "directory":
                fragmentId = 1007;
                break;
            case "groups":
                fragmentId = 1006;
                break;
            case "favorites":
                fragmentId = 1005;
                break;
            case "voicemail":
                fragmentId = 1025;
                break;
            case "about":
                fragmentId = 1019;
                break;
            case "profile":
                fragmentId = 1032;
                break;
            case "close":
                dismissDialog();
                return true;
            case "location":
                fragmentId = 1033;
                break;
            default:
                Logger.debug("DeepLink", "URL not supported");
                return false;
        }
        if (fragmentId != -1) {
            // On tablets, full-screen targets open as a dialog instead of replacing the content
            // pane.
            if (getResources().getBoolean(R.bool.isTablet) && isFullScreenFragmentId(fragmentId)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", fragmentId);
                showCommonDialogFragment(bundle);
            } else {
                launchFragment(-1, fragmentId, null, view);
            }
        } else {
            action = unhandledAction;
        }
        Analytics.getInstance().getTracker().logEvent(uri.toString(), action);
        return true;
    }

    /**
     * Trims the back stack down to the landing page's entry and any MenuFragment entry. Landing
     * types not listed leave name null, so every non-MenuFragment entry is popped.
     */
    public void popBackStackToTarget() {
        String name = null;
        DeploymentModel.TargetType targetType = getLandingPage();
        switch (targetType) {
            case DIAL_PAD:
                name = DialpadFragment.TAG;
                break;
            case RECENT_CALLS:
                name = CallsFragment.TAG;
                break;
            case MESSAGING:
                name = MenuFragment.TAG;
                break;
            case WEB_VIEW:
                name = WebViewFragment.TAG;
                break;
        }

        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(i);
            if (!backEntry.getName().equalsIgnoreCase(name) && !backEntry.getName().equalsIgnoreCase(MenuFragment.TAG)) {
                // An inclusive pop by name also pops every entry above the named one. Because the
                // pop is queued, the entry count does not shrink while this loop runs.
                getSupportFragmentManager().popBackStack(backEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public void updateOutgoingCallOption() {
        if (adapter != null) {

            SlideMenuItem item = adapter.findItem(getResources().getInteger(R.integer.menu_use_voip));
            if (item != null) {
                // Checked only when VoIP is enabled and the outgoing call option equals 3. Either
                // one alone leaves it unchecked.
                boolean checked = CallController2.getInstance().isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;
                Logger.debug("HomeScreenActivity", "Outgoing Call Option :" + checked);
                item.setChecked(checked);
                refreshSliderAsync();
            }
        }
    }

    /**
     * Does nothing when no view has focus, and failures are logged, not thrown.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.error("HomeScreenActivity", e.getMessage(), e);
        }
    }

    public void showDialingService(FragmentManager parentFragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Dialing Service Screen");
        DialingServiceFragment dialingServiceFragment = new DialingServiceFragment();

        FragmentManager fragmentManager = (parentFragmentManager != null) ? parentFragmentManager : getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        String tag = DialingServiceFragment.TAG;
        fragmentTransaction.replace(R.id.content_frame, dialingServiceFragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void updateVoicemailCount() {
        Logger.debug("HomeScreenActivity", "update vm count");
        refreshSliderAsync();
        updateHamburgerIcon();
    }

    /**
     * Where the CallsFragment lives depends on the layout: menu frame when recent calls is the
     * landing page, dialog child on tablets, otherwise the content frame. The refresh runs only
     * when that fragment is a CallsFragment.
     */
    public void refreshCallHistory(boolean forceUpdate) {
        Fragment fragment = null;
        if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
            fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        } else if (getResources().getBoolean(R.bool.isTablet)) {
            FragmentManager commonDialogChildManager = getCommonDialogChildManager();
            if(commonDialogChildManager != null) {
                fragment = commonDialogChildManager.findFragmentByTag(CallsFragment.TAG);
            }
        } else {
            fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }
        if (fragment instanceof CallsFragment) {
            CallHistoryManager.getInstance().refresh(forceUpdate);
        }
    }

    /**
     * Uses the parent manager when one is given, so the dialpad can open inside a dialog's child
     * fragments.
     */
    public void showDialpad(int sipType, int type, FragmentManager parentFragmandManager) {
        Logger.info("HomeScreenActivity", "Launching Dialpad Fragment");
        DialpadFragment dialpadFragment = new DialpadFragment();
        Bundle args = new Bundle();
        args.putInt("sip_type", sipType);
        args.putInt("type", type);
        dialpadFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = (parentFragmandManager == null) ? getSupportFragmentManager().beginTransaction() : parentFragmandManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        String tag = DialpadFragment.TAG;
        fragmentTransaction.replace(R.id.content_frame, dialpadFragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commitAllowingStateLoss();
        updateAccessibilityImportance2();
    }

    /**
     * An open WebLinkFragment is dismissed and reported as dismissed. Without one, this falls back
     * to ordinary back navigation.
     */
    public void dismissDialog() {
        WebLinkFragment fragmentBySupportFragment = (WebLinkFragment) this.getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        if (fragmentBySupportFragment != null) {
            fragmentBySupportFragment.dismiss();
            this.onDialogDismissed(false);
        } else {
            goBack(false);
        }
    }

    public void openDialPad(Bundle bundle, FragmentManager parentFragmentManager) {
        String dialPadTag = DialpadFragment.TAG;
        popBackStackToTag(dialPadTag);

        closeKeyboard();
        // A null bundle becomes empty, so the getInt check and the dialog path below always have a
        // bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // The dialpad is placed in-line when it is the landing page, on phones, or when the caller
        // set a fragmentId. Otherwise, on tablets, it opens as a common dialog.
        if (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD || !getResources().getBoolean(R.bool.isTablet) || bundle.getInt("fragmentId", -1) != -1) {
            FragmentManager fragmentManager = parentFragmentManager != null ? parentFragmentManager : getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The title doubles as the analytics screen name.
            currentTitle = "DialPad";
            Analytics.getInstance().setScreenName(currentTitle);

            int container;
            // As the landing page, the dialpad lives in the menu frame with no animation.
            // Otherwise it slides into the content frame.
            if (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD) {
                closeKeyboard();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                container = R.id.menu_frame;
            } else {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                container = R.id.content_frame;
            }

            Fragment fragment = fragmentManager.findFragmentByTag(dialPadTag);
            // Only a newly created dialpad gets a back stack entry. A found one is re-placed
            // without adding another entry, and its arguments are left unchanged.
            if (fragment == null) {
                Logger.debug("HomeScreenActivity", "DialpadFragment not found");
                fragment = new DialpadFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.addToBackStack(dialPadTag);
            } else {
                Logger.debug("HomeScreenActivity", "DialpadFragment found");
            }

            fragmentTransaction.replace(container, fragment, dialPadTag);
            fragmentTransaction.commitAllowingStateLoss();
            invalidateOptionsMenu();
        } else {
            bundle.putInt("fragmentId", 2002);
            showCommonDialogFragment(bundle);
        }
    }

    public void clearNotification() {
        // The call option is released under this activity's name before it is removed from the
        // account manager.
        AccountManager.CallOption vmNotify = AccountManager.getInstance().findCallOption(200);
        if (vmNotify != null) {
            vmNotify.release("HomeScreenActivity");
            AccountManager.getInstance().removeCallOption(vmNotify);
        }
    }

    public void scheduleRefresh3() {
        handler.post(() -> refreshLandingPage());
    }

    public void setupSearchMenu(final Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        Drawable searchDrawable = searchItem.getIcon();
        AppUtils.tintDrawable(searchDrawable, R.color.PrimaryText);
        AppUtils.tintDrawableRes(2131230821, R.color.PrimaryText);
        MenuItemCompat.setContentDescription(searchItem, getString(R.string.ctd_searchButton));

        // Both callbacks look for fragments in the common dialog's child manager first, then the
        // split view manager, then the activity's own manager.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Logger.info("HomeScreenActivity", "Setting visibility of FAB button to invisible based on search option expansion");
                SearchView searchView = (SearchView) item.getActionView();
                searchView.setOnQueryTextListener(HomeScreenActivity.this);
                FragmentManager commonDialogChildManager = getCommonDialogChildManager();
                if (commonDialogChildManager == null) {
                    commonDialogChildManager = getSplitViewFragmentManager();
                }
                FragmentManager fragmentManager = (commonDialogChildManager == null) ? getSupportFragmentManager() : commonDialogChildManager;
                Fragment menuFragment = fragmentManager.findFragmentById(R.id.menu_frame);
                if (menuFragment instanceof MenuFragment) {
                    ((MenuFragment) menuFragment).setSearchActive(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Logger.info("HomeScreenActivity", "Setting visibility of FAB button to visible based on search option expansion");
                FragmentManager commonDialogChildManager = getCommonDialogChildManager();
                if (commonDialogChildManager == null) {
                    commonDialogChildManager = getSplitViewFragmentManager();
                }
                FragmentManager fragmentManager = (commonDialogChildManager == null) ? getSupportFragmentManager() : commonDialogChildManager;
                Fragment contentFragment = fragmentManager.findFragmentById(R.id.content_frame);
                // Collapsing search while a SearchFragment fills the content pane navigates back.
                // The isTablet flag is passed to goBack.
                if (contentFragment instanceof SearchFragment) {
                    goBack(getResources().getBoolean(R.bool.isTablet));
                } else if (contentFragment instanceof MenuFragment) {
                    MenuFragment menuFragment = (MenuFragment) contentFragment;
                    menuFragment.setSearchActive(true);
                    // Posted so the toolbar collapses after this collapse callback has returned,
                    // not from inside it.
                    new Handler().post(() -> {
                        toolbar.collapseActionView();
                    });
                }
                Fragment menuFragment = fragmentManager.findFragmentById(R.id.menu_frame);
                if (menuFragment instanceof MenuFragment) {
                    MenuFragment slideMenuFragment = (MenuFragment) menuFragment;
                    slideMenuFragment.setSearchActive(true);
                    setHomeButton(false, null, -1);
                    // Deferred for the same reason. The cancel button is hidden after the
                    // secondary toolbar collapses.
                    new Handler().post(() -> {
                        secondaryToolbar.collapseActionView();
                        View v = secondaryToolbar.findViewById(R.id.toolbar_cancel);
                        v.setVisibility(View.GONE);
                    });
                }
                return true;
            }
        });

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Unlike the expand and collapse callbacks, this one does not check the split view
                // manager.
                FragmentManager commonDialogChildManager = getCommonDialogChildManager();
                FragmentManager fragmentManager = (commonDialogChildManager == null) ? getSupportFragmentManager() : commonDialogChildManager;
                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                if (fragment != null && fragment instanceof SearchFragment) {
                    ((SearchFragment) fragment).onFocusChanged(hasFocus);

                }
            }
        });

        if (searchManager != null && getComponentName() != null) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }

        // Keeps the search field expanded instead of showing only an icon when the action view
        // appears.
        searchView.setIconifiedByDefault(false);

        searchMenuItem = menu.findItem(R.id.action_search);

    }
}

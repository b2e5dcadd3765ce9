package org.belrito.iris.activity;

import a.a.a.e.Logger;
import a.a.a.f.g.ContactInfo;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.broadcloudpbx.connect.R;
import com.belrito.android.common.activity.ActivityHelper;
import com.belrito.android.common.calls.Call;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.Message;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import h.a.b.d.CallController2;
import h.a.b.d.k0.CallDialogFragment;
import h.a.b.g.SessionManager;
import h.a.b.j.SessionListener;
import h.a.b.l.AppConfigManager;
import h.a.b.l.CallSessionManager;
import h.a.b.p.VoiceMailFragment;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.datamodel.SlideMenuItem;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.AnyWhereFragment;
import org.belrito.iris.fragments.AppearanceFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallForwardRingFragment;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ChatPagerFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.MeetingFragment;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.NewChatFragment;
import org.belrito.iris.fragments.PreferencesFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ServiceUtils;

public class HomeScreenActivity extends BaseActivity
	implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
	           GoogleApiClient.OnConnectionFailedListener,
	           SearchView.OnQueryTextListener, SessionListener,
	           ActivityHelper, MenuItem.OnMenuItemClickListener,
	           View.OnLongClickListener, SlideMenuAdapter.SlideMenuCallbacks {
	private ArrayList<SlideMenuItem> menuItems;
	private Runnable contactSyncTask = () -> ServiceUtils.refreshConfig(AppConfigManager.getInstance().getConfig());

	private Toolbar toolbar;
	private Toolbar secondaryToolbar;
	private TextView titleView;
	private DrawerLayout drawerLayout;
	private Dialog dialog;
	private Handler handler = new Handler();
	private Runnable idleRunnable = new Runnable() {
		@Override
		public void run() {
			// The session is cleared only if the activity is not paused when the delay expires.
			if (!isPaused) {
				CallSessionManager.getInstance().clearSession();
			}
		}
	};
	private boolean callEndPending = false;
	private boolean messagingTabForced;

	MenuItem searchMenuItem;

	private RecyclerView recyclerView;

	private CheckedChangeListener checkedChangeListener;

	private ViewGroup rootLayout;

	private ImageView imageView;
	private Timer loginTokenTimer;

	private GoogleApiClient googleApiClient;
	private boolean inBackground;

	public void clearActiveCall(){

		SessionManager.getInstance().setActiveCall(null);
	}

	public void showCallFromScreen(FragmentManager fragmentManager) {
		Logger.i("HomeScreenActivity", "Launching CallFrom Screen");
		CallFromFragment callFromFragment = new CallFromFragment();
		FragmentManager manager = fragmentManager != null ? fragmentManager : getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, callFromFragment, "CallFromFragment");
		transaction.addToBackStack("CallFromFragment");
		// Commits even after state is saved; such a transaction can be lost if the activity is
		// recreated.
		transaction.commitAllowingStateLoss();
	}

	public void showCallForwardSettingsScreen(int mappingId, FragmentManager fragmentManager){
		Logger.i("HomeScreenActivity", "Launching Call Forward Settings Screen");

		// Callers may pass a child manager, such as a dialog's, to place the screen there; null
		// falls back to the activity's manager. The other show...Screen methods follow the same
		// rule.
		Fragment fragment = new CallForwardFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("call_fwd_id", mappingId);
		fragment.setArguments(bundle);
		FragmentManager manager = fragmentManager != null ? fragmentManager : getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, fragment, CallForwardFragment.TAG)
				.addToBackStack(CallForwardFragment.TAG)
				.commitAllowingStateLoss();
		closeDrawer();
	}

	public void showCallForwardRingScreen(int fwdNumber, FragmentManager fragmentManager) {
		Logger.i("HomeScreenActivity", "Launching Call Forward Ring Screen");
		Fragment fragment = new CallForwardRingFragment();
		Bundle args = new Bundle();
		args.putInt("call_fwd_id", fwdNumber);
		fragment.setArguments(args);
		FragmentManager manager = fragmentManager != null ? fragmentManager : getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, fragment, CallForwardRingFragment.TAG);
		transaction.addToBackStack(CallForwardRingFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void showAppearanceScreen(FragmentManager fragmentManager) {
		Logger.i("HomeScreenActivity", "Launching Appearance Fragment");
		AppearanceFragment appearanceFragment = new AppearanceFragment();

		getNavigator().showFragment(appearanceFragment, AppearanceFragment.TAG);
	}

	public void showCallSettingsScreen(FragmentManager fragmentManager) {
		Logger.i("HomeScreenActivity", "Launching CallSettings Fragment");
		CallSettingsFragment callSettingsFragment = new CallSettingsFragment();
		FragmentManager manager = fragmentManager != null ? fragmentManager : getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, callSettingsFragment, CallSettingsFragment.TAG);
		transaction.addToBackStack(CallSettingsFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void showAnyWhereScreen(FragmentManager fragmentManager) {
		Logger.i("HomeScreenActivity", "Launching AnyWhere Screen");

		AnyWhereFragment anyWhereFragment = new AnyWhereFragment();
		FragmentManager manager = fragmentManager != null ? fragmentManager : getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, anyWhereFragment, AnyWhereFragment.TAG);
		transaction.addToBackStack(AnyWhereFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void resetToHome() {
		// Each entry is popped immediately, so the back stack is empty before the landing page is
		// shown.
		while(getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStackImmediate();
		}
		DeploymentModel.TargetType primaryTarget = getLandingPage();
		if (primaryTarget == DeploymentModel.TargetType.WEB_VIEW) {
			showPrimaryWebFragment(getConfigDetails() == null);
		} else if (primaryTarget == DeploymentModel.TargetType.RECENT_CALLS)
		{
			showCallsScreen(null, null);
		}

		else if (primaryTarget == DeploymentModel.TargetType.DIAL_PAD) {
			openDialPad(null, null);

		} else {
			launchMessagesScreen(null, null);
		}
		updateEmptyStateText();
		getNavigator().enableSlider(false);
	}

	public void updateToolbarForFragment(Fragment fragment) {
		// Menu invalidation waits until the activity is resumed.
		postWhenResumed(this::invalidateOptionsMenu);
		if(fragment instanceof CallDialogFragment) {
			// The toolbar is hidden for the call dialog; every other fragment gets the normal
			// visibility rules.
			toolbar.setVisibility(View.GONE);
		} else {
			updateToolbarVisibility();
		}

		if (fragment instanceof AddLocationFragment ||
				fragment instanceof AnyWhereFragment ||
				fragment instanceof UserProfileFragment ||
				fragment instanceof CallForwardFragment ||
				fragment instanceof MeetingFragment) {
			TextView cancel = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
			cancel.setText(R.string.save);
			cancel.setVisibility(View.VISIBLE);

			// Leave room for the save button next to the custom toolbar content
			cancel.measure(0,0);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);

			int width = cancel.getMeasuredWidth() ;
			// Width left for the custom toolbar content is display width minus the save button,
			// the nav icon and a 100 px margin. For example, 1080 - 200 - 150 - 100 = 630 px.
			width = size.x - width;
			width = width - this.getResources()
					.getDimensionPixelSize(R.dimen.toolbar_nav_icon_width)
					- 100;
			View customToolbarRoot = toolbar.findViewById(R.id.customToolbarRoot);
			if (customToolbarRoot != null) {
				ViewGroup.LayoutParams layoutParams = customToolbarRoot.getLayoutParams();
				layoutParams.width = width;
				customToolbarRoot.setLayoutParams(layoutParams);
			}
		} else {
			TextView cancel = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
			if (cancel != null) {
				cancel.setText(R.string.cancel);
				cancel.setVisibility(View.GONE);
			}
			View customToolbarRoot = toolbar.findViewById(R.id.customToolbarRoot);
			if (customToolbarRoot != null) {
				ViewGroup.LayoutParams layoutParams = customToolbarRoot.getLayoutParams();
				// Restores the width that the save-button branch above narrowed.
				layoutParams.width = DrawerLayout.LayoutParams.WRAP_CONTENT;
				customToolbarRoot.setLayoutParams(layoutParams);
			}
		}

		if (getLandingPage() == DeploymentModel.TargetType.MESSAGING && fragment instanceof MenuFragment ||
				getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof WebViewFragment ||
				getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS && fragment instanceof CallsFragment ||
				getLandingPage() == DeploymentModel.TargetType.DIAL_PAD && fragment instanceof DialpadFragment) {
			// Only the fragment that matches the configured landing page gets the top-level
			// navigation icon.
			configureToolbarNavigation(true, null, -1);
		}

		// The page id is set only when the landing web view is the single back stack entry.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1 &&
				getLandingPage() == DeploymentModel.TargetType.WEB_VIEW &&
				fragment instanceof WebViewFragment) {
			((WebViewFragment) fragment).setPageId(101);
		}

		updateCallBanner();
	}

	public void updateCallBanner() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
		// During a call the banner shows on tablets always. On phones it shows when the content
		// frame is empty or holds anything other than the call dialog, main or dialpad screen.
		if (CallController2.getInstance().isInCall() && (getResources().getBoolean(R.bool.isTablet) ||isContentFrameEmpty() ||
				(!(fragment instanceof CallDialogFragment) && !(fragment instanceof MainFragment) &&
				!(fragment instanceof DialpadFragment)))) {
			setBannerColor(R.color.SymbolicRed);
			rootLayout.setVisibility(View.VISIBLE);
		} else {
			TextView callProgressBarTxt = ((TextView) rootLayout.findViewById(R.id.callProgressText));
			// The text is cleared so a stale duration is not shown when the banner next appears.
			callProgressBarTxt.setText("");
			setBannerColor(R.color.PrimaryBackground);
			rootLayout.setVisibility(View.GONE);
			final HomeScreenActivity activity = this;
			// The hamburger icon refresh waits 200 ms after the banner is hidden.
			new Handler().postDelayed(() -> activity.updateHamburgerIcon(), 200);
		}
	}

	public void updateCallDuration(String callDuration) {
		// Duration ticks are dropped while the banner is hidden; updateCallBanner clears the text
		// when hiding it.
		if (rootLayout.getVisibility() == View.VISIBLE) {
			((TextView) rootLayout.findViewById(R.id.callProgressText)).setText(callDuration);
		}
	}

	public void postMenuRefresh()
	{
		handler.post(() -> handleLaunchIntent());
	}

	public void onVoicemailCountUpdate() {
		Logger.d("HomeScreenActivity", "update vm count");
		refreshSliderAsync();
		updateHamburgerIcon();
	}

	@Override
	public void onCallChanged(Call currentCall, boolean newCall) {
		boolean inCall = CallController2.getInstance().isInCall();
		// Any call change while a call is in progress ends that call.
		if (inCall) {
			CallController2.getInstance().hangUp();
		}
	}

	public void scheduleIdleCheck() {
		// Each call posts another copy; none of the earlier pending ones are removed.
		handler.postDelayed(idleRunnable, 20000L);
	}

	@Override
	public void onDrawerItemClicked(int position) {
		// This is looked up before the position checks below. For the VOIP item, its switch view
		// is only fetched when no checkedChangeListener is set.
		final View viewSelected = recyclerView.getChildAt(position);
		if(position == 0) {
			return;
		}
		if (position == -1 || menuItems == null || menuItems.size() <= 0) {
			return;
		}
		SlideMenuItem menuItem = menuItems.get(position);
		SlideMenuItem item = menuItems.get(position);
		if(!item.isEnabled()) {
			return;
		}
		if(item.getId() == getResources().getInteger(R.integer.menu_use_voip)) {
			// With a listener, the VOIP item flips its checked state and stops here. The drawer
			// stays open and no fragment is launched.
			if (checkedChangeListener != null) {
				checkedChangeListener.applyOutgoingCallOption(menuItem, !menuItem.isChecked());
				return;
			}
			final View callSwitch = viewSelected.findViewById(R.id.slideswitch);
			if (callSwitch != null) {
				final Rect toggleRect = new Rect();
				callSwitch.getHitRect(toggleRect);
				return;
			}
		}
		if (item.getId() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
			return;
		}

		// The drawer closes only for items that lead somewhere. Position 0, disabled items, the
		// VOIP toggle and the apps divider all return before this.
		drawerLayout.closeDrawers();
		if(position < 0) {
			return;
		}
		int fragmentId = menuItems.get(position).getId();
		// On tablets, full-screen items open inside the common dialog. It receives both the item
		// id and its drawer position.
		if(getResources().getBoolean(R.bool.isTablet)
				&& isFullScreenFragmentId(fragmentId)){
			Bundle data = new Bundle();
			data.putInt("fragmentId", fragmentId);
			data.putInt("position", position);
			showCommonDialogFragment(data);
		} else {
			launchFragment(position, fragmentId, null, null);
		}
	}

	@Override
	public void onDialerRequested() {
		postWhenResumed(() -> openDialer());
	}

	@Override
	public void onCallLogRequested() {
		if (AppUtils.shouldShowCallLogTab()) {
			Logger.i("HomeScreenActivity", "Show call log Tab");
			CallController2.getInstance().prepareCallLog();
			showCallsScreen(null, null);
		}
	}

	@Override
	public void onXsiCallRequested() {
		Logger.i("HomeScreenActivity", "Show Xsi Call");
		// Posted to the current thread's looper, so the call is placed after this callback
		// returns.
		new Handler().post(() ->
				CallController2.getInstance().placeXsiCall());
	}

	public void refreshMenuFragment() {
		if(isTopLevelScreen()) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (fragment instanceof MenuFragment) {
				MenuFragment menuFragment = (MenuFragment) fragment;
				menuFragment.refreshItems();
			} else if (fragment instanceof CallsFragment) {
				((CallsFragment)fragment).refreshCallList();
			} else if (fragment instanceof DialpadFragment) {
				((DialpadFragment)fragment).refreshDialpad();
			}
		}
	}

	public void goBack(boolean isDialog) {
		try {
			if (isDialog) {
				FragmentManager manager = getCommonDialogChildManager();
				if (manager != null && manager.getBackStackEntryCount() > 0) {
					// With a single entry left, the whole dialog is dismissed instead of popping
					// its last screen.
					if(manager.getBackStackEntryCount() == 1){
						dismissCommonDialog();
					} else {
						manager.popBackStackImmediate();
					}
				}
			} else {
				FragmentManager fragmentManager = getSupportFragmentManager();
				// The activity's back stack always keeps its bottom entry; with one or none this
				// does nothing.
				if(fragmentManager.getBackStackEntryCount() > 1) {
					fragmentManager.popBackStackImmediate();
				}
			}
		} catch (Exception e) {

		}
	}

	public void refreshOnUiThread() {
		runOnUiThread(() -> refreshMenu());
	}

	public void showConferenceParticipants(Bundle data, FragmentManager fragmentManager) {
		Logger.i("HomeScreenActivity", "Launching Conference Participant Fragment");
		Fragment fragment = new ConferenceParticipantsFragment();
		fragment.setArguments(data);

		FragmentTransaction transaction = fragmentManager == null ? getSupportFragmentManager().beginTransaction() : fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, fragment, ConferenceParticipantsFragment.TAG);
		transaction.addToBackStack(ConferenceParticipantsFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void refreshSettingsFragment(){
			PreferencesFragment fragment = (PreferencesFragment)
					getSupportFragmentManager().findFragmentByTag(PreferencesFragment.TAG);
			if(fragment != null) {
				fragment.refresh();
			}
	}

	public void awaitLoginToken(){
		Logger.d("HomeScreenActivity", "awaitLoginToken...");
		// Cancels any previous wait so only one timer is active.
		cancelLoginWait();
		loginTokenTimer = new Timer();
		// The task runs on the Timer's own thread, not the UI thread. After 20 s it only logs and
		// drops the reference.
		loginTokenTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Logger.d("HomeScreenActivity", "LoginToken wait time out");
				loginTokenTimer = null;
			}
		}, 20000);
	}

	public Dialog getDialog() {
		return dialog;
	}

	public String getCurrentWindowId() {
		String windowId = null;
		FragmentManager fragmentManager = getSplitViewFragmentManager();
		// Prefers the split view's manager when present. Returns null when there is no chat pager
		// or it has no active message.
		fragmentManager = fragmentManager != null ? fragmentManager : getSupportFragmentManager();
		ChatPagerFragment chatFragment = (ChatPagerFragment) fragmentManager.findFragmentByTag(ChatPagerFragment.TAG);
		if (chatFragment != null) {
			Message message = chatFragment.getActiveMessage();
			windowId = message != null ? message.getWindowId() : null;
		}
		return windowId;
	}

	public boolean shouldShowMessagingTab() {
		// Messaging needs its own tab only when it is not already the landing page, unless forced.
		return messagingTabForced || getLandingPage() != DeploymentModel.TargetType.MESSAGING;
	}

	public void launchChatFragment(boolean fromFab, int chatType, String conversationId) {
		NewChatFragment newChatFragment = new NewChatFragment();
		Bundle bundle = new Bundle();
		// The from_fab flag is added only when true; readers see it absent otherwise.
		if (fromFab) {
			bundle.putBoolean(getString(R.string.from_fab), fromFab);
		}
		bundle.putInt("chat_type", chatType);
		bundle.putString("conversation_id", conversationId);
		newChatFragment.setArguments(bundle);
		getNavigator().showFragment(newChatFragment, NewChatFragment.TAG);
	}

	public void onCallEnded() {
		Logger.d("HomeScreenActivity", "ended");
		Logger.d("AutomaticUpdateCheck", "From - onCallended");

		if (callEndPending) {
			callEndPending = false;
		}
		// Configuration reload runs 1 s after the call ends.
		handler.postDelayed(() -> reloadConfig(), 1000);
	}

	public void showParticipantList(Vector<ContactInfo> contactInfoList) {
		Bundle data = new Bundle();
		data.putSerializable("participantlist", contactInfoList);
		if (getResources().getBoolean(R.bool.isTablet)) {
			// On tablets the participant list opens in the common dialog. On phones the call log
			// is prepared first and the screen is pushed on the activity's manager.
			data.putInt("fragmentId", 2012);
			showCommonDialogFragment(data);
		} else {
			CallController2.getInstance().prepareCallLog();
			showConferenceParticipants(data, null);
		}
	}

	public void showCallDetails(Bundle bundle, FragmentManager fragmentManager) {
		// Nothing is opened while the app is in the background.
		if (inBackground) {
			Logger.d("HomeScreenActivity", "Can't launch app is in background");
			return;
		}

		// On tablets the chat opens through the split view unless messaging is the landing page
		if (getResources().getBoolean(R.bool.isTablet) &&
				getLandingPage() != DeploymentModel.TargetType.MESSAGING) {
			SplitViewFragment svFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
			if (svFragment == null || svFragment.isDisplayed(MenuFragment.TAG)) {
				Bundle data = new Bundle();
				// The caller's bundle is nested under "details" here, whereas the branch below
				// passes the bundle itself.
				data.putBundle("details", bundle);
				data.putInt("fragmentId", 2008);
				launchSplitView(data);
				return;
			} else if(bundle.getInt("fragmentId", -1) == -1) {
				bundle.putInt("fragmentId", 2009);
				launchSplitView(bundle);
				return;
			}
		}
		FragmentManager manager = fragmentManager != null ? fragmentManager : getSupportFragmentManager();
		MenuFragment menuFragment = (MenuFragment)manager.findFragmentByTag(MenuFragment.TAG);
		if (menuFragment != null) {
			menuFragment.setMenuSelected(true);
		}
		try {
			// Removes any existing chat pager and everything above it, so only one is ever on the
			// stack. IllegalStateException, raised once state is saved, is ignored so the new chat
			// still opens.
			manager.popBackStack(ChatPagerFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch(IllegalStateException e) {

		}
		if (this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded()) {
			this.searchMenuItem.collapseActionView();
		}
		FragmentTransaction transaction =
				manager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		Fragment fragment = new ChatPagerFragment();
		fragment.setArguments(bundle);

		if (!getResources().getBoolean(R.bool.isTablet)) {
			// On phones the back stack is trimmed before the new chat is pushed. The transaction
			// above was already begun on the same manager.
			popBackStackToTarget();
		}

		transaction.replace(R.id.content_frame, fragment, ChatPagerFragment.TAG).addToBackStack(ChatPagerFragment.TAG).commitAllowingStateLoss();
		// The common dialog is dismissed only after the chat transaction is committed.
		if(getResources().getBoolean(R.bool.isTablet) && bundle.getBoolean("remove_view", false)){
			CommonDialogFragment fragment1 = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
			if(fragment1 != null){
				fragment1.dismiss();
			}
		}
	}

	protected synchronized void buildGoogleApiClient() {
		// Built once; later calls keep the existing client. synchronized keeps concurrent callers
		// from building two.
		if(googleApiClient == null) {
			Logger.i("HomeScreenActivity", "Building Google API Client for GCM");
			googleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}
	}

	public void onDialogDismissed(boolean dismissDialog) {
		if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
			Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (menuFragment instanceof WebViewFragment ) {
				// The landing web view is cleared when it is the only back stack entry or the
				// caller asks for it.
				if (getSupportFragmentManager().getBackStackEntryCount() == 1 || dismissDialog) {
					((WebViewFragment)menuFragment).clearWebView();
				}
			}
		}

		Fragment antenna = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (antenna instanceof VoiceMailFragment) {
			((VoiceMailFragment)antenna).refresh();
		}
	}

}

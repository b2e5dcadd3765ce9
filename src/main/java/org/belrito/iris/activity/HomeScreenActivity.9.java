package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.broadcloudpbx.connect.R;
import com.belrito.android.common.activity.ActivityHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import client.app.core.calls.CallController2;
import client.app.core.listeners.LocationServiceListener;
import client.app.core.listeners.SessionListener;
import client.app.core.managers.AccountManager;
import client.app.core.managers.AppConfigManager;
import client.app.core.managers.CallDialer;
import client.app.core.managers.CallSessionManager;
import client.app.core.managers.ConnectivityChecker;
import client.app.core.managers.LocationServiceHelper;
import client.app.core.managers.PresenceManager2;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.LaunchHelper;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.fragments.CallDetailsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ChatPagerFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.GroupMemberFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.PreferencesFragment;
import org.belrito.iris.fragments.SearchFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigPrefs;
import org.belrito.iris.util.LoginState;
import org.belrito.iris.util.RootDetector;
import org.belrito.iris.util.ServiceUtils;

import uc.sdk.core.common.config.UcConfiguration;
import uc.sdk.core.common.platform.NativeContacts;
import uc.sdk.core.logging.Logger;
import uc.sdk.core.model.contact.ContactInfo;

/**
 * Home screen that hosts the menu_frame and content_frame fragments and the navigation drawer. It
 * routes clicks, context menus, back presses, activity results and Google API client callbacks.
 */
public class HomeScreenActivity extends BaseActivity implements View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener, SessionListener, ActivityHelper,
		MenuItem.OnMenuItemClickListener, View.OnLongClickListener, SlideMenuAdapter.SlideMenuCallbacks {

	private String lastQuery;
	private SettingsObserver contentObserver;
	private Toolbar toolbar;
	private TextView titleView;
	private DrawerLayout drawerLayout;
	// Broadcast receiver
	private NetworkReceiver broadcastReceiver = new NetworkReceiver();
	private LaunchHelper sessionManager;
	private TextView notificationCountText;
	private boolean isPaused;
	private Handler handler = new Handler();
	private LocationServiceListener locationListener;
	// Sync Contacts
	private Runnable contactSyncTask = () -> ServiceUtils.syncContacts(AppConfigManager.getInstance().getAccount());
	// Idle detection
	private Runnable idleRunnable = new Runnable() {
		@Override
		public void run() {
			// The idle timeout is not reported while the activity is paused.
			if (!isPaused) {
				CallSessionManager.getInstance().onIdleTimeout();
			}
		}
	};
	private GoogleApiClient googleApiClient;
	private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
	MenuItem searchMenuItem;

	public void showSearchFragment(FragmentManager fragmentManager) {
		SearchFragment searchFragment = new SearchFragment();
		FragmentTransaction transaction;
		// A null manager falls back to the activity's own fragment manager.
		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		String tag = SearchFragment.TAG;
		transaction.replace(R.id.content_frame, searchFragment, tag);
		transaction.addToBackStack(tag);
		// commitAllowingStateLoss avoids throwing after the state is saved, but the transaction
		// can be lost if the activity is restored.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void applyContactSortSettings() {
		// Stored first-name preferences apply only once contactDisplaySortSettings is set. A
		// missing key reads as true for both.
		if (ConfigPrefs.getBoolean("contactDisplaySortSettings", false)) {
			AppUtils.displayFirstNameFirst = ConfigPrefs.getBoolean("displayFirstNameFirst", true);
			AppUtils.sortByFirstName = ConfigPrefs.getBoolean("sortByFirstName", true);
		} else {
			AppUtils.applyDefaultContactSort();
		}
	}

	public void requestLocationService(final LocationServiceListener locationListener) {
		LocationServiceHelper.checkLocationService(this, () -> startLocationUpdates(locationListener));
	}

	public void postHomeScreenRefresh() {
		// The refresh is posted to the handler created with the activity, so it runs on that
		// thread's looper after the current work.
		handler.post(() -> refreshHomeScreen());
	}

	public void showGroupMembers(FragmentManager fragmentManager, ContactGroup group) {
		Logger.i("HomeScreenActivity", "Launching Group Member from group data");
		GroupMemberFragment groupMemberFragment = new GroupMemberFragment();
		groupMemberFragment.setGroup(group);
		FragmentTransaction transaction;
		// Animations apply only with the activity's own manager. A supplied manager replaces the
		// fragment without animation.
		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
					R.anim.slide_out_right);
		} else {
			transaction = fragmentManager.beginTransaction();
		}
		String tag = GroupMemberFragment.TAG;
		transaction.replace(R.id.content_frame, groupMemberFragment, tag);
		transaction.addToBackStack(tag);
		transaction.commitAllowingStateLoss();
	}

	public void requestNewSipCall() {
		Logger.i("HomeScreenActivity", "Request New Sip Call");
		requestNewCall(1);
	}

	// onCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		long l_start = System.currentTimeMillis();
		Logger.d("HomeScreenActivity", "=============== Starting Homescreen activity " + System.currentTimeMillis());
		Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - l_start));
		super.initContentView(R.layout.activity_home, savedInstanceState);
		Logger.d("HomeScreenActivity", "onCreate");

		applyStatusBarColor(R.color.PrimaryBackground);

		if (savedInstanceState == null) {
			// The root check runs only on a fresh start. A recreated activity with saved state
			// skips it.
			if (getResources().getBoolean(R.bool.should_prevent_running_on_rooted_device) && RootDetector.isRooted()) {
				// Present a toast to give a hint about a security problem on rooted devices
				Toast.makeText(this, getString(R.string.application_not_compatible_with_rooted_devices),
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}

		sessionManager = ((IrisApp) getApplicationContext()).getLaunchHelper();

		// Logout and de-register intents sign out and finish before any UI controls are fetched,
		// so none of the setup below runs.
		if ("action_logout".equals(getIntent().getAction())
				|| "action_de_register".equals(getIntent().getAction())) {
			signOut(false);
			finish();
			return;
		}

		getUiControls(null);

		// To check if user is navigating through Deep Link
		// then do not perform login check
		if (!getIntent().hasExtra("launch_login")) {
			// Deep-link launches skip this check. Otherwise the result of checkLoginStatus goes to
			// onLoginComplete along with savedInstanceState and the start time, so the rest of the
			// setup happens there.
			c.a.k.l(this::checkLoginStatus)
					.Q(c.a.c0.a_2.a())
					.F(c.a.v.b.a_2.c())
					.M(
							validLogin -> onLoginComplete(savedInstanceState, l_start, validLogin));
		} else {
			// here means deep link is called so doFastLogin  true

			boolean lDoFastLogin = LoginState.fastLoginStarted.compareAndSet(false, true);

			// setupOnCreate gets a true flag when the activity is restored from saved state or
			// when this call flipped fastLoginStarted. A second deep-link launch that loses the
			// compareAndSet passes false unless it is restoring.
			boolean lRegisterContentObserver = (savedInstanceState != null) || lDoFastLogin;
			Logger.d("HomeScreenActivity", "lDoFastLogin = " + lDoFastLogin + " lRegisterContentObserver = " + lRegisterContentObserver);

			registerListeners();
			applyContactSortSettings();
			setupLayout(null);
			setupOnCreate(savedInstanceState, lRegisterContentObserver, lDoFastLogin);
			scheduleStartupRefresh();
			handleDeepLink(getIntent());
			scheduleDelayedRefresh();
			Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - l_start));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.i("HomeScreenActivity", "[onActivityResult] requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + (data != null ? data.toString() : ""));
		super.onActivityResult(requestCode, resultCode, data);
		// 10020 is the request code used when onClick opens SystemNotificationsActivity.
		if (requestCode == 1020) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			PreferencesFragment prefFrag =
					(PreferencesFragment)
							fragmentManager.findFragmentByTag
									(PreferencesFragment.TAG);
			if (prefFrag != null) {
				prefFrag.refreshPreferences();
			}
		} else if (requestCode == 10010) {
			if (resultCode == RESULT_OK) {
				// on accepting location service
				if (locationListener != null) {
					Logger.d("HomeScreenActivity", "Location::log Device Location service is accepted");
					locationListener.onLocationServiceAccepted(true);
				}
			} else if (resultCode == RESULT_CANCELED) {
				Logger.d("HomeScreenActivity", "Location::log Device Location service is rejected");
				if (locationListener != null) {
					locationListener.onLocationServiceRejected();
				}
			}
		} else if (requestCode == 10020) {
			if (data != null && data.getIntExtra("id", -1) == 1012) {
				showMainDialog();
			}
		} else if (requestCode == 10112) {
			// This result returns early, so it is never forwarded to the user profile dialog.
			AppUtils.onSettingsResult(this, false);
			return;
		}

		// Every other result, including codes not matched above, is passed to the user profile
		// dialog, but only while it is visible or its dialog is showing.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG);
		DialogFragment userProfileFragment = (DialogFragment) frag;
		if (null != userProfileFragment && (userProfileFragment.isVisible() || (null != userProfileFragment.getDialog() && userProfileFragment
				.getDialog().isShowing()))) {
			if (frag instanceof UserProfileFragment) {
				userProfileFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is taken by the first open layer in this order: split view, drawer, expanded
		// search, then the content fragments. Keep this order when adding cases.
		SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
		if (splitViewFragment != null && splitViewFragment.isAdded()) {
			// In portrait the split view's content is restored before it is dismissed.
			if (!AppUtils.isLandscape()) {
				splitViewFragment.restoreContent();
			}
			splitViewFragment.dismiss();
			return;
		}
		// Close the drawer
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			Logger.i("HomeScreenActivity", "Closing the Navigation Drawer");
			drawerLayout.closeDrawer(GravityCompat.START);
			return;
		}

		// handel search and cancel
		if (null != searchMenuItem && searchMenuItem.isActionViewExpanded()
		) {
			Logger.i("HomeScreenActivity", "Closing the Expanded SearchView");
			searchMenuItem.collapseActionView();
			return;
		}

		Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

		// With an empty content frame, back on a top-level menu fragment sends the task to the
		// background instead of finishing the activity. A WebViewFragment first gets a chance to
		// go back in its own history.
		if (isContentFrameEmpty()) {

			if (menuFragment instanceof MenuFragment || menuFragment instanceof WebViewFragment
					|| menuFragment instanceof CallsFragment || menuFragment instanceof DialpadFragment) {
				// handel landing web page back navigation
				if (menuFragment instanceof WebViewFragment && ((WebViewFragment) menuFragment).handleBackNavigation()) {
					Logger.d("HomeScreenActivity", "handel landing web page back navigation");
					return;
				}
				Logger.i("HomeScreenActivity", " Move the task containing this activity to the back of the activity stack");
				// Move the task containing this activity to the back of the activity stack.
				moveTaskToBack(true);
				return;
			}
		} else {
			Fragment fragmentOne = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (null != fragmentOne) {

				// Chat pager, contact profile and call details reset the menu-side selection and
				// then fall through to the default back. MainFragment and the conference list take
				// back themselves.
				if (fragmentOne instanceof ChatPagerFragment) {
					if (menuFragment instanceof MenuFragment) {
						((MenuFragment) menuFragment).refreshSelection(true);
					}
				} else if (fragmentOne instanceof ContactProfileFragment || fragmentOne instanceof CallDetailsFragment) {
					if (menuFragment instanceof CallsFragment) {
						CallsFragment callsFragment = (CallsFragment) menuFragment;
						callsFragment.resetSelection();
						callsFragment.setListVisible(true);
					}
				} else if (fragmentOne instanceof MainFragment) {
					((MainFragment) fragmentOne).handleBackPress();
					return;
				} else if (fragmentOne instanceof ConferenceParticipantsFragment) {
					((ConferenceParticipantsFragment) fragmentOne).leaveConference();
					return;
				}
			}
		}

		// Pending transactions are flushed so the back stack is current. Any exception from the
		// default handling is swallowed.
		try {
			getSupportFragmentManager().executePendingTransactions();
			super.onBackPressed();
		} catch (Exception ignored) {
		}
	}

	// onClick
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Both views open the notifications screen with request code 10020, which
			// onActivityResult checks.
			case R.id.notificationPanel:
			case R.id.more:
				dismissNotificationPanel();
				startActivityForResult(new Intent(this, SystemNotificationsActivity.class),
						10020);
				break;
			case R.id.shortcut_pull_call_layout:
				//Dismiss drawer
				drawerLayout.closeDrawers();
				fetchPullCallStatus(false);
				break;
			case R.id.slider_header:
				if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.closeDrawer(GravityCompat.START);
				}
				launchUserProfileScreen();
				break;
			case R.id.presence_container: {
				if (ConnectivityChecker.getInstance().isNetworkAvailable(this)
						&& AppUtils.isPresenceEnabled()) {
					showSettingsFragment();
				} else {
					launchUserProfileScreen();
				}
				break;
			}
			case R.id.cancel:
				dismissNotificationPanel();
				break;
			case R.id.call_progress_bar:
				if (CallController2.getInstance().hasActiveCall()) {
					CallController2.getInstance().openCallScreen();
				}
				break;
			case R.id.shortcut_more_layout:
				Logger.d("HomeScreenActivity", "Onclick of More");
				//Dismiss drawer
				drawerLayout.closeDrawers();
				// Registering, opening and unregistering shows the context menu once, without
				// leaving a long-press menu bound to the view.
				registerForContextMenu(view);
				openContextMenu(view);
				unregisterForContextMenu(view);
				break;
			case R.id.sliderNotificationPanel:
				if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.closeDrawer(GravityCompat.START);
				}
				//Navigate to notifications screen
				startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
				break;
			case R.id.toolbar_cancel:
				goBack(false);
				break;
			case R.id.joinRoomId:
				drawerLayout.closeDrawers();
				resetUms();
				joinRoomFromSideMenu();
				break;

			case R.id.callRoomId:
				drawerLayout.closeDrawers();
				resetUms();
				ContactInfo localPhone = CallSessionManager.getInstance().getLocalContact();

				// With dialing services, a context menu offers the choice (onCreateContextMenu
				// inflates dialing_service_menu for this view). Otherwise the local contact is
				// dialed directly.
				if (CallDialer.getInstance().hasDialingServices(localPhone)) {
					registerForContextMenu(view);
					openContextMenu(view);
					unregisterForContextMenu(view);
				} else {
					CallDialer.getInstance().dial(this, localPhone, 1);
				}
				break;
			default:
				break;
		}
	}

	// onConfigurationChanged
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Configuration changes are ignored until the landing page is ready.
		if (!getLandingPageState().isReady()) {
			return;
		}
		Logger.d("HomeScreenActivity", "{=} on configuration changed");

		Fragment dialpadFragment = null;

		Boolean lIsTablet = AppUtils.isTablet();

		// On tablets the fragments are detached, the layout is inflated again, and then the same
		// instances are reattached. They bind to the new views instead of being recreated. Each
		// commit is flushed at once so the next step sees it.
		if (lIsTablet) {

			applyAppearanceTheme();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

			if (null != menuFragment) {
				ft.detach(menuFragment);
			}
			if (null != contentFragment) {
				ft.detach(contentFragment);
			}
			ft.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();

			setContentView(R.layout.activity_home);
			getUiControls(null);
			setupLayout(getWindow().getDecorView().getRootView());
			applyContactSortSettings();
			ft = getSupportFragmentManager().beginTransaction();
			if (null != menuFragment) {
				ft.attach(menuFragment);
			}
			if (null != contentFragment) {
				ft.attach(contentFragment);
			}
			ft.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();

			if (CallController2.getInstance().hasActiveCall()) {
				CallController2.getInstance().refreshCallView();
				updateCallBanner();
			}
			refreshPhoneNumberFragment(getSupportFragmentManager());
		}

		// This block can run right after the tablet block above when both checks hold, so the
		// layout may be rebuilt twice in one change.
		if (getResources().getBoolean(R.bool.isTablet) || AppUtils.isLargeScreen()) {

			// Change the Landing Page only  if it returns true
			if (getLandingPageState().isLandingPageChanged()) {

				Logger.d("HomeScreenActivity", "configuration changed & updating landing page");
				// hide all common dialogs
				while (getSupportFragmentManager().getBackStackEntryCount() > 0)
					getSupportFragmentManager().popBackStackImmediate();

				// reset the landing page flag
				getLandingPageState().setLandingPageChanged(false);

				setContentView(R.layout.activity_home);
				getUiControls(null);
				setupLayout(getWindow().getDecorView().getRootView());
				applyContactSortSettings();
				return;
			}

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

			ft.detach(menuFragment);

			if (null != contentFragment) {
				ft.detach(contentFragment);
			}
			ft.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();

			setContentView(R.layout.activity_home);
			getUiControls(null);
			setupLayout(getWindow().getDecorView().getRootView());
			applyContactSortSettings();
			ft = getSupportFragmentManager().beginTransaction();
			ft.attach(menuFragment);

			// The content fragment is reattached only in landscape or while the common dialog is
			// hidden. Otherwise it stays detached.
			if (null != contentFragment && (AppUtils.isLandscape() || isCommonDialogHidden()))
				ft.attach(contentFragment);

			ft.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();

			if (CallController2.getInstance().hasActiveCall()) {
				updateCallBanner();
			}
			// In landscape, a web view landing page hides the content frame and its toolbar.
			if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && AppUtils.isLandscape()) {
				findViewById(R.id.content_frame).setVisibility(View.GONE);
				findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
			}

			if (getResources().getBoolean(R.bool.isTablet)) {
				FragmentManager fragmentManager = getCommonDialogChildManager();
				dialpadFragment = fragmentManager != null ? fragmentManager.findFragmentByTag(DialpadFragment.TAG) : null;
				if (dialpadFragment != null
						&& dialpadFragment.getView() != null && dialpadFragment.isVisible()) {
					AppUtils.hideSoftKeyboard(this, dialpadFragment.getView());
				}
			}
			popToHome();

		} else {
			// Phones keep their layout. The content fragment is only resynced in a posted task.
			postTask(this::syncContentFragment);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		Logger.i("HomeScreenActivity", "Google API Client On Connected");
		PresenceManager2.getInstance().setGoogleApiClient(googleApiClient);
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Logger.i("HomeScreenActivity", "Google API Client On Failed");
		// No dialog is shown while finishing. getErrorDialog returns null for errors the user
		// cannot resolve.
		if (!HomeScreenActivity.this.isFinishing()) {
			Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this,
					connectionResult.getErrorCode(), 0);
			if (errorDialog != null) {
				errorDialog.show();
			}
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		Logger.i("HomeScreenActivity", "Google API Client On Suspended");
	}

	// onCreateContextMenu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		UcConfiguration config = CallController.getInstance().getUCConfiguration();

		if (config.isMeetingInviteEnabled() && v.getId() == R.id.shortcut_more_layout) {
			inflater.inflate(R.menu.send_meeting_invite_menu, menu);
			if (!TextUtils.isEmpty(config.getGuestJoinLink()))
				//guest menu item is visible only when a guest join link is present
				menu.findItem(R.id.copyGuestJoinLink).setVisible(true);
			else
				menu.findItem(R.id.copyGuestJoinLink).setVisible(false);
		}
		if (v.getId() == R.id.callRoomId || v instanceof WebView || v.getId() == R.id.slider) {
			inflater.inflate(R.menu.dialing_service_menu, menu);
		}

		String webRtcCallingNumber = null;

		// For the slider, the number stored under tag R.id.data is put on every item's intent as
		// "callingNumber" so the click handler can read it. The tag must be a String or null.
		if (v.getId() == R.id.slider) {
			Object data = v.getTag(R.id.data);
			webRtcCallingNumber = (String) data;
		}

		int size = menu.size();
		// Every item from either inflated menu gets this activity as its click listener.
		for (int index = 0; index < size; index++) {
			menu.getItem(index).setOnMenuItemClickListener(this);

			if (!TextUtils.isEmpty(webRtcCallingNumber)) {
				Intent intent = new Intent();
				intent.putExtra("callingNumber", webRtcCallingNumber);
				menu.getItem(index).setIntent(intent);
			}
		}
	}

	// onCreateOptionsMenu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		setupSearchMenu(menu);
		return true;
	}

	// onDestroy
	@Override
	protected void onDestroy() {
		Logger.d("HomeScreenActivity", "HomeScreenActivity onDestroy Started");
		try {
			// Handler.hasCallbacks exists only from Android Q. Older versions remove the callbacks
			// without checking first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (handler.hasCallbacks(idleRunnable)) {
					handler.removeCallbacks(idleRunnable);
				}
			} else {
				handler.removeCallbacks(idleRunnable);
			}
		} catch (Exception ignored) {
		}
		if (CallController2.isCreated()) {
			CallController2.getInstance().onHomeScreenDestroyed(isPaused);
		}
		super.onDestroy();
		removeTask(contactSyncTask);
		Logger.d("HomeScreenActivity", "HomeScreenActivity onDestroy Completed");

		if (null != contentObserver) {
			try {
				// The content resolver observer is removed only when native contacts are enabled,
				// while the account manager observer is always removed. Failures are logged and
				// not rethrown, so the receiver cleanup below still runs.
				if (NativeContacts.isEnabled())
					getContentResolver().unregisterContentObserver(contentObserver);
				AccountManager.getInstance().unregisterObserver(contentObserver);
			} catch (Exception e) {
				Logger.e("HomeScreenActivity", "Error while unregister observer", e);
			}
		}

		unregisterLocalReceiver(gcmReceiver);
		unregisterLocalReceiver(donotDisturbReceiver);
		unregisterLocalReceiver(errorReceiver);
		unregisterLocalReceiver(sessionReceiver);
		unregisterReceiverSafely(dataRestrictionReceiver);
		unregisterReceiverSafely(broadcastReceiver);
		if (clipChangedListener != null) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.removePrimaryClipChangedListener(clipChangedListener);
		}
	}

	//onKeyDown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Disable menu
		return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);
	}

	// onKeyUp
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the toolbar overflow on key up. Its key down is consumed in
		// onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toolbar.showOverflowMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	// onLongClick
	@Override
	public boolean onLongClick(View view) {
		// A long press dials the local contact directly and skips the dialing-service menu that a
		// click may show.
		if (view.getId() == R.id.shortcut_call_room_layout || view.getId() == R.id.callRoomId) {
			drawerLayout.closeDrawers();
			ContactInfo localPhone = CallSessionManager.getInstance().getLocalContact();
			CallDialer.getInstance().dial(this, localPhone, 4097);
			return true;
		}
		return false;
	}

}

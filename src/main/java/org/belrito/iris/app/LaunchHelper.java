/*
 * Signs in with the credentials kept in ConfigPrefs and loads the account's data for the home
 * screen. login signs in through SessionManager and refreshes the configuration. It then either
 * loads the account or, when the server requires a newer app, asks the user on the home screen,
 * whose choice comes back through resumeFastLogin. onActivityResumed signs in again when the token
 * is gone, and start begins fetching messages and notifications for a live session. Subscriptions
 * are kept together so IrisApp.logout can drop them through clear.
 */
package org.belrito.iris.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import app.client.core.call.CallController2;
import app.client.core.manager.AccountManager;
import app.client.core.manager.AppConfigManager;
import app.client.core.manager.HubManager;
import app.client.core.manager.RoomStatusManager;
import app.client.core.manager.SyncManager;
import app.client.core.messaging.SessionManager;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.broadcloudpbx.connect.R;

import common.core.lib.logging.Logger;
import common.core.lib.model.XsiCredentials;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigPrefs;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's sign-in: the account stored in the settings (server uServerAdd, uUser, uPassword) is
 * the signed-in one, and each start signs in with it again (fast login).
 */
public class LaunchHelper {

    private static final String TAG = "LaunchHelper";

    /**
     * Holds work tied to the session. It is cleared on logout and stays usable afterwards.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    private static XsiCredentials storedCredentials() {
        String server = ConfigPrefs.getString("uServerAdd", null);
        String user = ConfigPrefs.getString("uUser", null);
        String password = ConfigPrefs.getString("uPassword", null);
        // All three settings must be present; if any is missing there is no stored account.
        return server != null && user != null && password != null ? new XsiCredentials(user, password, server) : null;
    }

    public boolean isLoggedIn(Activity activity, Intent intent) {
        // Reads only the stored settings; no server is contacted.
        return storedCredentials() != null;
    }

    public Observable<XsiCredentials> observeState() {
        XsiCredentials credentials = storedCredentials();
        // With no stored account the observable completes without emitting.
        return credentials != null ? Observable.just(credentials) : Observable.empty();
    }

    public Observable<XsiCredentials> getCredentials() {
        return observeState();
    }

    /**
     * Signs in, then loads what the home screen shows: configuration and branding, profile,
     * notifications, rooms, messages and the account's call settings.
     */
    public Single<Boolean> login(Activity activity, XsiCredentials credentials) {
        // The mapping runs on whatever thread delivered the login result and may block in
        // loadAccount, so subscribers use a background scheduler.
        return SessionManager.getInstance().login(credentials).map(signedIn -> {
            // The credentials are set before the config refresh and the upgrade check that follow.
            AppConfigManager.getInstance().setCredentials(credentials);
            AppConfigManager.getInstance().refreshConfig();
            if (isUpgradeRequired(activity)) {
                // the login waits for the user's choice, which continues it (continueFastLogin)
                activity.runOnUiThread(() -> showUpgradeChoice(activity));
                // FALSE here means the login stopped for the upgrade choice, not that sign-in
                // failed.
                return Boolean.FALSE;
            }
            loadAccount();
            // Otherwise the session manager's own result is passed on.
            return signedIn;
        });
    }

    private static void loadAccount() {
        // the call settings (voicemail, do not disturb) are in place before the drawer is built
        CallController2.getInstance().loadCallSettings();
        // A failed profile fetch is replaced by an empty OptionalData, so loading goes on.
        // blockingGet waits on the calling thread.
        AppConfigManager.getInstance().fetchUserProfile(true).onErrorReturnItem(new AppUtils.OptionalData(null)).blockingGet();
        SyncManager.getInstance().sync();
        RoomStatusManager.getInstance().refresh();
        SessionManager.getInstance().refreshMessages();
        AccountManager.getInstance().refreshAccount();
        HubManager.getInstance().fetchSettings();
    }

    /**
     * The server's config names a minimum version above this app's.
     */
    private static boolean isUpgradeRequired(Activity activity) throws Exception {
        ConfigDetailsBean config = AppConfigManager.getInstance().getConfigDetails();
        // With no config or no minimum version, no upgrade is needed.
        if (config == null || config.getMinimumAppVersion() == null) {
            return false;
        }
        String[] required = config.getMinimumAppVersion().split("\\.");
        String[] own = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName.split("\\.");
        // Parts are compared as numbers, and missing parts count as 0. With own 2.9.5 and required
        // 2.10, part 0 ties at 2 and part 1 gives 9 below 10, so an upgrade is required. 3.1
        // against 3.1.0 is equal and needs none. A non-numeric part makes parseInt throw, which
        // makes the login emit an error.
        for (int i = 0; i < Math.max(required.length, own.length); i++) {
            int difference = Integer.compare(i < own.length ? Integer.parseInt(own[i]) : 0,
                    i < required.length ? Integer.parseInt(required[i]) : 0);
            if (difference != 0) {
                return difference < 0;
            }
        }
        return false;
    }

    private static void showUpgradeChoice(Activity activity) {
        // Outside a home screen that is still running, no dialog shows and the login just stays
        // stopped.
        if (activity instanceof HomeScreenActivity && !activity.isFinishing()) {
            HomeScreenActivity home = (HomeScreenActivity) activity;
            // The dialog cannot be cancelled, so only the two buttons continue the login.
            new AlertDialog.Builder(activity).setMessage(R.string.upgrade_required).setCancelable(false)
                    .setPositiveButton(R.string.upgrade, (dialog, which) -> home.continueFastLogin(false))
                    .setNegativeButton(R.string.not_now, (dialog, which) -> home.continueFastLogin(true))
                    .show();
        }
    }

    /**
     * Goes on after the upgrade choice: ignored, the signed-in account is loaded as usual and the
     * fast login succeeds; otherwise the store opens for the upgrade and the login stays stopped.
     */
    public Single<Boolean> resumeFastLogin(Activity activity, boolean isUpgradeDialogIgnored) {
        // Without stored credentials there is nothing to resume.
        if (storedCredentials() == null) {
            return Single.just(Boolean.FALSE);
        }
        if (!isUpgradeDialogIgnored) {
            // Opens the store page for this package, and the login stays stopped.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            return Single.just(Boolean.FALSE);
        }
        // Deferred: the account loads only when the caller subscribes, on the scheduler it
        // chooses.
        return Single.fromCallable(() -> {
            loadAccount();
            return Boolean.TRUE;
        });
    }

    public void addSubscription(Disposable disposable) {
        subscriptions.add(disposable);
    }

    /**
     * Starts the session's background work: new messages and notifications are fetched.
     */
    public void start() {
        // Nothing starts without a session token.
        if (SessionManager.getInstance().getToken() != null) {
            SessionManager.getInstance().refreshMessages();
            // Sync runs on the io scheduler, while messages are refreshed on the calling thread.
            Schedulers.io().scheduleDirect(() -> SyncManager.getInstance().sync());
        }
    }

    public void handleIntent(Activity activity, Intent intent) {
        Logger.debug(TAG, "Launched with " + intent);
    }

    /**
     * An intent delivered to the running home screen becomes its intent, and is handled once the
     * menu is refreshed.
     */
    public void handleNewIntent(Activity activity, Intent intent) {
        // Replaces the activity's intent so later getIntent calls see this one.
        activity.setIntent(intent);
        if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).postMenuRefresh();
        }
    }

    /**
     * A session lost while the app was away is signed in again.
     */
    public void onActivityResumed(Activity activity) {
        XsiCredentials credentials = storedCredentials();
        // Runs only when an account is stored and the token is gone, so a live session is not
        // signed in twice.
        if (credentials != null && SessionManager.getInstance().getToken() == null) {
            // Runs on the io scheduler because login blocks in loadAccount. The subscription is
            // kept so logout disposes it.
            addSubscription(login(activity, credentials).subscribeOn(getNetworkScheduler())
                    .subscribe(ok -> Logger.info(TAG, "Session resumed"), error -> Logger.error(TAG, "Session not resumed", error)));
        }
    }

    public Scheduler getNetworkScheduler() {
        return Schedulers.io();
    }

    public Scheduler getWorkerScheduler() {
        return Schedulers.computation();
    }

    /**
     * Ends the background work of the session.
     */
    void clear() {
        // Disposes all current subscriptions but, unlike dispose, leaves the container usable for
        // the next session.
        subscriptions.clear();
    }
}

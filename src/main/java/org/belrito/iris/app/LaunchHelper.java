package org.belrito.iris.app;

import android.app.Activity;
import android.content.Intent;

import app.client.core.manager.AccountManager;
import app.client.core.manager.AppConfigManager;
import app.client.core.manager.RoomStatusManager;
import app.client.core.manager.SyncManager;
import app.client.core.messaging.SessionManager;

import common.core.lib.logging.Logger;
import common.core.lib.model.XsiCredentials;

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

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    private static XsiCredentials storedCredentials() {
        String server = ConfigPrefs.getString("uServerAdd", null);
        String user = ConfigPrefs.getString("uUser", null);
        String password = ConfigPrefs.getString("uPassword", null);
        return server != null && user != null && password != null ? new XsiCredentials(user, password, server) : null;
    }

    public boolean isLoggedIn(Activity activity, Intent intent) {
        return storedCredentials() != null;
    }

    public Observable<XsiCredentials> observeState() {
        XsiCredentials credentials = storedCredentials();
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
        return SessionManager.getInstance().login(credentials).map(signedIn -> {
            AppConfigManager.getInstance().setCredentials(credentials);
            AppConfigManager.getInstance().refreshConfig();
            AppConfigManager.getInstance().fetchUserProfile(true).onErrorReturnItem(new AppUtils.OptionalData(null)).blockingGet();
            SyncManager.getInstance().sync();
            RoomStatusManager.getInstance().refresh();
            SessionManager.getInstance().refreshMessages();
            AccountManager.getInstance().refreshAccount();
            return signedIn;
        });
    }

    public Single<Boolean> resumeFastLogin(Activity activity, boolean isUpgradeDialogIgnored) {
        XsiCredentials credentials = storedCredentials();
        if (credentials == null) {
            return Single.just(Boolean.FALSE);
        }
        return login(activity, credentials);
    }

    public void addSubscription(Disposable disposable) {
        subscriptions.add(disposable);
    }

    /**
     * Starts the session's background work: new messages and notifications are fetched.
     */
    public void start() {
        if (SessionManager.getInstance().getToken() != null) {
            SessionManager.getInstance().refreshMessages();
            Schedulers.io().scheduleDirect(() -> SyncManager.getInstance().sync());
        }
    }

    public void handleIntent(Activity activity, Intent intent) {
        Logger.debug(TAG, "Launched with " + intent);
    }

    public void handleNewIntent(Activity activity, Intent intent) {
        activity.setIntent(intent);
    }

    /**
     * A session lost while the app was away is signed in again.
     */
    public void onActivityResumed(Activity activity) {
        XsiCredentials credentials = storedCredentials();
        if (credentials != null && SessionManager.getInstance().getToken() == null) {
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
        subscriptions.clear();
    }
}

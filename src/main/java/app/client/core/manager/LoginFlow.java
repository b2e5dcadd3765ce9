/*
 * Makes sure a step runs only with a signed-in session. An existing token runs the step on the UI
 * thread at once. Otherwise the stored account is signed in on the io scheduler, and the step
 * follows on the main thread only if that succeeds. resumeLogin signs in again through
 * SessionManager, using the account remembered from its last successful sign-in.
 */
package app.client.core.manager;

import android.app.Activity;

import app.client.core.messaging.SessionManager;

import common.core.lib.logging.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Steps that follow the sign-in.
 */
public class LoginFlow {

    /**
     * Runs the step on the main thread once the session is signed in, at once when it already is.
     */
    public static void runAfterLogin(Activity activity, Runnable step) {
        // A non-null token counts as signed in, and its expiry is not checked here.
        if (SessionManager.getInstance().getToken() != null) {
            activity.runOnUiThread(step);
            return;
        }
        AppConfigManager config = AppConfigManager.getInstance();
        // Without stored credentials the step is dropped rather than queued, so it never runs for
        // this call.
        if (config.getCredentials() == null) {
            Logger.info("LoginFlow", "No account to sign in with");
            return;
        }
        SessionManager.getInstance().login(config.getCredentials())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> step.run(), error -> Logger.error("LoginFlow", "Sign-in failed", error));
    }

    /**
     * Signs in again with the stored account, e.g. once the user's number was added.
     */
    public static void resumeLogin(Activity activity) {
        // Uses the credentials SessionManager kept at its last successful login, not the
        // AppConfigManager ones, and does nothing if there are none.
        SessionManager.getInstance().reinitializeUms();
    }
}

/*
 * Holds the app-wide objects, performs sign-out and counts characters. onCreate sets the static
 * instance and the database helper, and the app keeps a single LaunchHelper. logout asks the
 * server to end the session on a background thread. Then, on the calling thread, it hangs up, ends
 * the session, clears sync data, branding, the database and every default preference, and finishes
 * the given activity. Clearing preferences removes the stored credentials, so
 * LaunchHelper.isLoggedIn then reports false.
 */
package org.belrito.iris.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.client.core.call.CallController2;
import app.client.core.manager.SyncManager;
import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import com.broadcloudpbx.connect.R;

import common.core.lib.account.session.SignOutHelper;
import common.core.lib.logging.Logger;

import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

public class IrisApp extends Application {

    /**
     * Null until onCreate runs, so callers before that get null.
     */
    private static IrisApp instance;
    private DatabaseHelper databaseHelper;
    private final LaunchHelper launchHelper = new LaunchHelper();
    private boolean sessionActive;

    public static IrisApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        databaseHelper = new DatabaseHelper(this);
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public LaunchHelper getLaunchHelper() {
        return launchHelper;
    }

    public void onLoginConfirmed() {
        Logger.info("IrisApp", "Signed-in account confirmed");
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    /**
     * Signs out: the server session ends, and the account, the settings and what the device kept
     * for it are cleared before the activity closes.
     */
    public void logout(boolean passwordUpdated, Activity activity) {
        String token = SessionManager.getInstance().getToken();
        if (token != null) {
            // The request is made while the settings still name the server.
            retrofit2.Call<Void> logoutCall = UcApi.get().logout(token);
            // Runs off the calling thread because execute blocks on the network. A failure is only
            // logged, and sign-out goes on without waiting.
            new Thread(() -> {
                try {
                    logoutCall.execute();
                } catch (Exception e) {
                    Logger.error("IrisApp", "Server sign-out failed", e);
                }
            }).start();
        }
        sessionActive = false;
        // Drops the session's subscriptions before the session they depend on ends.
        launchHelper.clear();
        CallController2.getInstance().hangUp();
        SessionManager.getInstance().endSession();
        SyncManager.getInstance().clear();
        BrandingHelper.reset();
        databaseHelper.clear();
        // commit writes synchronously, so the credentials are gone before the activity finishes.
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        AppUtils.updateWidget(2, CallFeatureWidgetProvider.class);
        Logger.info("IrisApp", passwordUpdated ? "Signed out after a password change" : "Signed out");
        if (SignOutHelper.getInstance().takeSignOutReason() == 2) {
            Toast.makeText(this, R.string.account_disabled, Toast.LENGTH_LONG).show();
        }
        activity.finish();
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Counts the occurrences of c: "1.2.3" with '.' gives 2. A null text throws
     * NullPointerException.
     */
    public static int countChar(String text, char c) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }
}

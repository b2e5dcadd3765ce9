/*
 * Warns the user with a log entry and a long toast when the platform reports that background data
 * is restricted for this app.
 */
package app.client.core.manager;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.broadcloudpbx.connect.R;

import common.core.lib.logging.Logger;

/**
 * Tells the user when Data Saver keeps the app off the network in the background.
 */
public class NetworkRestrictions {

    public static void handleBackgroundRestriction(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // Only the ENABLED status warns, so WHITELISTED (the app is exempt) and DISABLED stay
        // silent, and a null manager is skipped.
        if (manager != null && manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            Logger.warn("NetworkRestrictions", "Background data is restricted");
            Toast.makeText(activity, R.string.background_data_restricted, Toast.LENGTH_LONG).show();
        }
    }
}

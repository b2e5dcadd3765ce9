/*
 * Runs the location step at once when coarse location is already granted, and otherwise starts the
 * platform's permission request for it.
 */
package app.client.core.manager;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runs the location step when the app may use the location, asks for the permission otherwise.
 */
public class LocationServiceHelper {

    public static void checkLocationService(Activity activity, Runnable onAvailable) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onAvailable.run();
        } else {
            // The answer comes back to the activity under request code 1002; this method does not
            // run onAvailable after a later grant.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1002);
        }
    }
}

/*
 * Requests microphone and contacts access at startup, for whichever of the two is not yet granted.
 */
package app.client.core.manager;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks run once the configuration is ready: the permissions calls and contacts need are asked
 * for when not yet granted.
 */
public class StartupChecks {

    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};

    public static void check(Activity activity) {
        // Only permissions not yet granted are collected, so with both granted no prompt appears.
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Request code 1001 tells this answer apart, in the activity's result callback, from
            // the location request's 1002.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1001);
        }
    }
}

package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.pm.PackageManager;

import common.core.lib.logging.Logger;

/**
 * Stand-in for the maker's connection library. There is no emergency-calling service here: the
 * check only logs whether the device itself can place emergency calls.
 */
public class Call911Manager {

    public static void checkEmergencyCalling(Activity activity) {
        boolean telephony = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        Logger.info("Call911Manager", "Emergency calling through the device: " + telephony);
    }
}

/*
 * Reports root when any one of a fixed list of su paths exists, checking them in order and
 * stopping at the first hit; false when none exist.
 */
package org.belrito.iris.util;

import java.io.File;

/**
 * Whether the device is rooted: a su binary is on one of the usual paths.
 */
public class RootDetector {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}

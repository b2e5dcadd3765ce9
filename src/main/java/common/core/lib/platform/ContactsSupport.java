/*
 * Checks on every call whether READ_CONTACTS is granted to the app, so the result turns false if
 * the user later revokes it; a permission not yet asked for counts as not granted.
 */
package common.core.lib.platform;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import org.belrito.iris.util.AppUtils;

/**
 * Whether the device's own contacts can be read.
 */
public class ContactsSupport {

    public static boolean isSupported() {
        return ContextCompat.checkSelfPermission(AppUtils.getAppContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }
}

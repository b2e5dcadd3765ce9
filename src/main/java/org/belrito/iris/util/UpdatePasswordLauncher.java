/*
 * Opens the password page's address, read from the string resources, in whatever app handles view
 * intents, started from the given activity.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.broadcloudpbx.connect.R;

/**
 * Opens the account's password page, where an expired password is changed.
 */
public class UpdatePasswordLauncher {

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.update_password_url))));
    }
}

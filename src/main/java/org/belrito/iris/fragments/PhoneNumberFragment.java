/*
 * Keeps the save button of the phone number screen enabled only while the device is online.
 */
package org.belrito.iris.fragments;

import android.view.View;

import com.broadcloudpbx.connect.R;

/**
 * Asks for the user's own phone number; it can only be saved while on line.
 */
public class PhoneNumberFragment extends CallFromFragment {

    /**
     * Assumed online until the first connectivity change is reported.
     */
    private boolean online = true;

    public void onConnectivityChanged(boolean isOnline) {
        online = isOnline;
        if (getView() != null) {
            // Before the view exists, only the flag is stored. Once the view exists,
            // refreshContent applies the stored flag.
            refreshContent(getView());
        }
    }

    public void refreshContent(View view) {
        view.findViewById(R.id.settings_save).setEnabled(online);
        refresh();
    }
}

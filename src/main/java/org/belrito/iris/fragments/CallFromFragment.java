/*
 * Edits the user's own number, reading it from ConfigPrefs and on save writing it both there and
 * into CallSettings.
 */
package org.belrito.iris.fragments;

import com.belrito.android.common.calls.CallSettings;
import com.broadcloudpbx.connect.R;

import org.belrito.iris.util.ConfigPrefs;

/**
 * The user's own phone number, that calls placed through the phone network come from.
 */
public class CallFromFragment extends SettingsScreenFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.call_from);
    }

    @Override
    protected void addFields() {
        addText("phone_number", R.string.my_number, true);
    }

    @Override
    protected String read(String key) {
        // Ignores the key: the field's value always comes from ConfigPrefs.getPhoneNumber.
        return ConfigPrefs.getPhoneNumber(null);
    }

    @Override
    protected void write(String key, String value) {
        // Saves to the preference first and then tells CallSettings, so both hold the new number.
        ConfigPrefs.putString(key, value);
        CallSettings.getInstance().setOwnPhoneNumber(value);
    }
}

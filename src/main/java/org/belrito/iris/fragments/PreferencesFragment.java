/*
 * Stores three app preferences as booleans, plus a row that opens the appearance screen. Each
 * write also refreshes the name-order settings held in AppUtils.
 */
package org.belrito.iris.fragments;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigPrefs;

/**
 * The app's own preferences: enter key sends, contact name order and sorting.
 */
public class PreferencesFragment extends SettingsScreenFragment {
    public static final String TAG = PreferencesFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.preferences);
    }

    @Override
    protected void addFields() {
        addSwitch("enter_key_send", R.string.enter_key_send);
        addSwitch("displayFirstNameFirst", R.string.first_name_first);
        addSwitch("sortByFirstName", R.string.sort_by_first_name);
        addRow(R.string.appearance, v -> home().showAppearanceScreen(null));
    }

    @Override
    protected String read(String key) {
        // Everything defaults to on except the enter-key setting, which defaults to off.
        return String.valueOf(ConfigPrefs.getBoolean(key, !"enter_key_send".equals(key)));
    }

    @Override
    protected void write(String key, String value) {
        ConfigPrefs.putBoolean(key, Boolean.parseBoolean(value));
        // Any change marks the contact display and sort settings as set, even when the enter-key
        // switch is the one that changed.
        ConfigPrefs.putBoolean("contactDisplaySortSettings", true);
        // Re-reads both name settings, defaulting to true, so the copies in AppUtils match what is
        // stored.
        AppUtils.firstNameFirst = ConfigPrefs.getBoolean("displayFirstNameFirst", true);
        AppUtils.sortByFirstName = ConfigPrefs.getBoolean("sortByFirstName", true);
    }
}

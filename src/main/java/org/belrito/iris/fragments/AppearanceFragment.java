/*
 * Offers one dark-mode switch whose state is kept as an int in ConfigPrefs and applied at once
 * when it changes.
 */
package org.belrito.iris.fragments;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigPrefs;

/**
 * Light or dark appearance.
 */
public class AppearanceFragment extends SettingsScreenFragment {
    public static final String TAG = AppearanceFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.appearance);
    }

    @Override
    protected void addFields() {
        addSwitch("key_appearance_mode", R.string.dark_mode);
    }

    @Override
    protected String read(String key) {
        // Only the stored value 2 reads as on; 0 (unset, the default here) and 1 both read as off.
        return String.valueOf(ConfigPrefs.getInt(key, 0) == 2);
    }

    @Override
    protected void write(String key, String value) {
        // On stores 2 and off stores 1, never 0, so after the first change the preference is
        // always set. The theme is applied right after storing, with the same mode value.
        int mode = Boolean.parseBoolean(value) ? 2 : 1;
        ConfigPrefs.putInt(key, mode);
        AppUtils.applyTheme(requireContext(), mode);
    }
}

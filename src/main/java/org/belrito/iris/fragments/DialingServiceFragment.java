/*
 * Presents the way outgoing calls are placed as a single switch. Switch on means outgoing call
 * option 3 and off means option 1.
 */
package org.belrito.iris.fragments;

import com.belrito.android.common.calls.CallSettings;
import com.broadcloudpbx.connect.R;

import org.belrito.iris.util.AppUtils;

/**
 * How calls go out: by VoIP (option 3) or through the phone network (option 1).
 */
public class DialingServiceFragment extends SettingsScreenFragment {
    public static final String TAG = DialingServiceFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.dialing_service);
    }

    @Override
    protected void addFields() {
        addSwitch("voip", R.string.use_voip);
    }

    @Override
    protected String read(String key) {
        // The key is ignored, since there is only one field. The result is the string "true" or
        // "false", depending on whether the stored option is 3.
        return String.valueOf(CallSettings.getInstance().getOutgoingCallOption() == 3);
    }

    @Override
    protected void write(String key, String value) {
        // kept in the settings, so the choice holds after a restart
        AppUtils.setOutgoingCallOption(Boolean.parseBoolean(value) ? 3 : 1);
        // After saving, the screen returned by home() is asked to update its outgoing call option,
        // so the change applies without reopening it.
        home().updateOutgoingCallOption();
    }
}

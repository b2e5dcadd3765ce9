/*
 * Holds the do-not-disturb switch and voicemail number, both server call settings read and saved
 * through CallSettingsScreenFragment, plus rows that open the anywhere, call-from and
 * dialing-service screens through the home screen.
 */
package org.belrito.iris.fragments;

import com.broadcloudpbx.connect.R;

/**
 * Do not disturb and the voicemail number.
 */
public class CallSettingsFragment extends CallSettingsScreenFragment {
    public static final String TAG = CallSettingsFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.call_settings);
    }

    @Override
    protected void addFields() {
        addSwitch("dnd", R.string.do_not_disturb);
        addText("voicemailNumber", R.string.voicemail_number, true);
        addRow(R.string.broadworks_anywhere, v -> home().showAnyWhereScreen(null));
        // CallFromFragment keeps its value in local preferences, unlike the call settings on this
        // screen.
        addRow(R.string.call_from, v -> home().showCallFromScreen(null));
        addRow(R.string.dialing_service, v -> home().showDialingService(null));
    }
}

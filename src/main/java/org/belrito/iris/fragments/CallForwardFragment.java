/*
 * Edits the target number of a server-side forwarding and offers rows that open the no-answer
 * forwarding and follow-me screens through the home screen. Without arguments the forwarding key
 * is "forward0".
 */
package org.belrito.iris.fragments;

import com.broadcloudpbx.connect.R;

/**
 * Forwards every call to a number.
 */
public class CallForwardFragment extends CallSettingsScreenFragment {
    public static final String TAG = CallForwardFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.call_forward);
    }

    @Override
    protected void addFields() {
        // the forwarding that the call_fwd_id argument names
        addText("forward" + (getArguments() != null ? getArguments().getInt("call_fwd_id") : 0), R.string.forward_to, true);
        // The rows act through home(), and the literal arguments are passed on unchanged to the
        // home screen's methods.
        addRow(R.string.call_forward_no_answer, v -> home().showCallForwardRingScreen(4, null));
        addRow(R.string.follow_me, v -> home().launchFragment(0, 1033, null, null));
    }
}

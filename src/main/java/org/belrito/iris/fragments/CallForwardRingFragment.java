/*
 * Edits the forward-to number of one forwarding as a server call setting, with no other rows. With
 * no arguments the key falls back to "forward0", and a bundle lacking call_fwd_id gives the same,
 * since getInt defaults to 0.
 */
package org.belrito.iris.fragments;

import com.broadcloudpbx.connect.R;

/**
 * Forwards unanswered calls to a number.
 */
public class CallForwardRingFragment extends CallSettingsScreenFragment {
    public static final String TAG = CallForwardRingFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.call_forward_no_answer);
    }

    @Override
    protected void addFields() {
        // the forwarding that the call_fwd_id argument names
        addText("forward" + (getArguments() != null ? getArguments().getInt("call_fwd_id") : 0), R.string.forward_to, true);
    }
}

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
        addText("forwardAlways", R.string.forward_to, true);
    }
}

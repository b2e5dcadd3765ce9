/*
 * Edits one call setting, the address, stored on the server under a key built from the phone
 * number in the arguments.
 */
package org.belrito.iris.fragments;

import com.broadcloudpbx.connect.R;

/**
 * The emergency address of the phone number given in the "telephonenumber" argument.
 */
public class AddLocationFragment extends CallSettingsScreenFragment {
    public static final String TAG = AddLocationFragment.class.getSimpleName();

    /**
     * Without arguments the key is just "location:"; with a number such as 5551234 it is
     * "location:5551234". A bundle lacking the number gives null, and the key then ends in "null".
     */
    private String key() {
        return "location:" + (getArguments() != null ? getArguments().getString("telephonenumber") : "");
    }

    @Override
    protected String getTitle() {
        return getString(R.string.add_location);
    }

    @Override
    protected void addFields() {
        addText(key(), R.string.address, false);
    }
}

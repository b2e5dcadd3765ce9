/*
 * Shows a single text field for the "anywhere" call setting, read and saved on the server through
 * CallSettingsScreenFragment, under a title taken through BrandingHelper.
 */
package org.belrito.iris.fragments;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.util.BrandingHelper;

/**
 * The other phones that ring with the user's number.
 */
public class AnywhereFragment extends CallSettingsScreenFragment {
    public static final String TAG = AnywhereFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        // requireContext throws if the fragment is not attached, so the title must be asked for
        // only while it is.
        return BrandingHelper.getBrandedString(requireContext(), R.string.broadworks_anywhere);
    }

    @Override
    protected void addFields() {
        addText("anywhere", R.string.anywhere_numbers, true);
    }
}

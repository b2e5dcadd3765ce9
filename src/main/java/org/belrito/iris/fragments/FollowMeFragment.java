/*
 * Shows the follow-me number as a single editable text field stored under the key "followMe".
 */
package org.belrito.iris.fragments;

import com.broadcloudpbx.connect.R;

/**
 * The number calls follow the user to.
 */
public class FollowMeFragment extends CallSettingsScreenFragment {
    public static final String TAG = FollowMeFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.follow_me);
    }

    @Override
    protected void addFields() {
        addText("followMe", R.string.forward_to, true);
    }
}

/*
 * Presents the assistant's away switch and a text field for the number a caller is transferred to.
 */
package org.belrito.iris.fragments;

import com.broadcloudpbx.connect.R;

/**
 * The personal assistant: callers hear that the user is away and may be transferred.
 */
public class PersonalAssistantFragment extends CallSettingsScreenFragment {
    public static final String TAG = PersonalAssistantFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.personal_assistant);
    }

    @Override
    protected void addFields() {
        addSwitch("assistantAway", R.string.assistant_away);
        addText("assistantTransfer", R.string.assistant_transfer, true);
    }
}

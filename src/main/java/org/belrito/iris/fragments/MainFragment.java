/*
 * Lets the home screen ask this screen to consume the back key. Back is consumed exactly while a
 * call is active.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

import app.client.core.call.CallController2;

/**
 * The in-call screen of the menu side; the home screen looks for it and hands it the back key.
 */
public class MainFragment extends Fragment {
    public static final String TAG = MainFragment.class.getSimpleName();

    /**
     * Back is kept while a call is on; true when it was used here.
     */
    public boolean handleBackPress() {
        // When false, the caller goes on with its normal back handling.
        return CallController2.getInstance().hasActiveCall();
    }
}

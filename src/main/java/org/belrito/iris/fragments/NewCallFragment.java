/*
 * Reuses the dial pad for a single call request.
 */
package org.belrito.iris.fragments;

/**
 * A new call: the dial pad opened for one call. Its "type" argument is the call request: 1 a new
 * call, 2 a transfer of the active call, 3 a conference with it.
 */
public class NewCallFragment extends DialpadFragment {
    public static final String TAG = NewCallFragment.class.getSimpleName();

    @Override
    protected int getSipType() {
        // Reads "type" instead of "sip_type". Type 2 transfers and type 3 conferences only while a
        // call is active.
        return getArguments() != null ? getArguments().getInt("type", 1) : 1;
    }

    @Override
    protected int getCallType() {
        // Always a voice call, whatever the arguments say.
        return 1;
    }
}

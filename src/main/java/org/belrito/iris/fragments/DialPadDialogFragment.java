/*
 * Hosts the dial pad inside a dialog. onCreateView builds a bare FrameLayout carrying the
 * dialpad_dialog_frame id, and onViewCreated then puts a DialpadFragment into that frame through
 * the child fragment manager. The frame id and the DialpadFragment tag link the two steps.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.broadcloudpbx.connect.R;

/**
 * The dial pad as a dialog.
 */
public class DialPadDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.dialpad_dialog_frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After the dialog is recreated, the child manager restores the DialpadFragment it already
        // held under this tag. The check keeps a second pad from being stacked on top of it.
        if (getChildFragmentManager().findFragmentByTag(DialpadFragment.TAG) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.dialpad_dialog_frame, new DialpadFragment(), DialpadFragment.TAG).commit();
        }
    }
}

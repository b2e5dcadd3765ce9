/*
 * A dialog that shows the tutorial layout and closes itself when its close view is tapped.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.broadcloudpbx.connect.R;

/**
 * The welcome tutorial, opened from the About screen.
 */
public class TutorialFragment extends DialogFragment {
    public static final String TAG = TutorialFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        // Closing only dismisses the dialog; no record of having seen the tutorial is kept here.
        view.findViewById(R.id.close).setOnClickListener(v -> dismiss());
        return view;
    }
}

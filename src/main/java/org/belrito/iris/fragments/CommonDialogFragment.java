/*
 * Gives BaseDialogFragment a bare FrameLayout with the content_frame id as its content, so a
 * fragment transaction targeting that id can put a screen inside this dialog.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.broadcloudpbx.connect.R;

/**
 * A dialog that holds a screen of the app (on tablets): the screen goes into its content frame.
 */
public class CommonDialogFragment extends BaseDialogFragment {

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The id is set in code because the frame is not inflated; transactions find their
        // container by this id.
        frame.setId(R.id.content_frame);
        return frame;
    }

    /**
     * New arguments for a dialog that is already shown.
     */
    public void updateArguments(Bundle bundle) {
        // Merges into the existing bundle: keys in the new bundle overwrite old ones and other
        // keys stay. setArguments is used only when there were none, since it cannot be called
        // once the fragment's state is saved.
        if (getArguments() != null) {
            getArguments().putAll(bundle);
        } else {
            setArguments(bundle);
        }
    }
}

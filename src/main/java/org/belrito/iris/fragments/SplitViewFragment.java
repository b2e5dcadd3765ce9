/*
 * A dialog whose whole view is one frame with the id content_frame, into which child screens are
 * placed through its child fragment manager. showWithBundle adds arguments, isDisplayed and
 * isFragmentAbsent report whether a tagged child is visible, and restoreContent pops the child
 * back stack.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.broadcloudpbx.connect.R;

/**
 * A dialog with the menu side and the content side next to each other (on tablets).
 */
public class SplitViewFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The fixed id lets child fragment transactions target this frame as R.id.content_frame.
        frame.setId(R.id.content_frame);
        return frame;
    }

    /**
     * Shows the screen the bundle describes.
     */
    public void showWithBundle(Bundle bundle) {
        if (getArguments() != null) {
            // New keys are merged into existing arguments. Earlier keys survive unless the new
            // bundle repeats them, in which case the new values win.
            getArguments().putAll(bundle);
        } else {
            setArguments(bundle);
        }
    }

    public boolean isDisplayed(String tag) {
        // The child fragment manager is not usable before the dialog is added, so nothing counts
        // as displayed then.
        if (!isAdded()) {
            return false;
        }
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    public boolean isFragmentAbsent(String tag) {
        return !isDisplayed(tag);
    }

    /**
     * Goes back to the first screen it showed.
     */
    public void restoreContent() {
        // Each call pops one back stack entry; with an empty stack or a detached dialog nothing
        // happens.
        if (isAdded() && getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
        }
    }
}

package org.belrito.iris.activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Shows the app's screens and dialogs in an activity.
 */
public class FragmentNavigator {

    private final FragmentActivity activity;

    private FragmentNavigator(FragmentActivity activity) {
        this.activity = activity;
    }

    public static FragmentNavigator from(FragmentActivity activity) {
        return new FragmentNavigator(activity);
    }

    public void showDialog(DialogFragment fragment, FragmentManager fragmentManager, String tag) {
        fragment.show(fragmentManager, tag);
    }
}

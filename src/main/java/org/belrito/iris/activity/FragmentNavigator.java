/*
 * Puts screens into the activity's content frame through its support fragment manager and shows
 * dialogs. Each back-stack entry carries its screen's tag. goToRoot and needsReset share the
 * resetPending flag: a reset asked for after the activity saved its state is stored, and the next
 * needsReset call hands it out once. Because from builds a new navigator on every call, only the
 * same instance sees a stored reset.
 */
package org.belrito.iris.activity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.broadcloudpbx.connect.R;

/**
 * Shows the app's screens in the activity's content frame, with back-stack entries named by
 * their tags, and its dialogs.
 */
public class FragmentNavigator {

    private final FragmentActivity activity;
    /**
     * Set only by goToRoot when the state is already saved, and cleared on every read by
     * needsReset.
     */
    private boolean resetPending;

    private FragmentNavigator(FragmentActivity activity) {
        this.activity = activity;
    }

    public static FragmentNavigator from(FragmentActivity activity) {
        return new FragmentNavigator(activity);
    }

    private FragmentManager manager() {
        return activity.getSupportFragmentManager();
    }

    /**
     * A dialog screen opens as a dialog; any other screen takes the content frame.
     */
    public void showFragment(Fragment fragment, String tag) {
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(manager(), tag);
            return;
        }
        // Replacing the screen and recording the tag lets back return to the previous screen.
        // Allowing state loss keeps the commit from throwing after state is saved, but the change
        // may then not survive a restore.
        manager().beginTransaction().replace(R.id.content_frame, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
    }

    public void addFragment(Fragment fragment, String tag) {
        // Unlike showFragment, the earlier screen stays in the frame beneath the new one.
        manager().beginTransaction().add(R.id.content_frame, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
    }

    /**
     * For dialogs that belong to another manager, such as a fragment's child manager.
     */
    public void showDialog(DialogFragment fragment, FragmentManager fragmentManager, String tag) {
        fragment.show(fragmentManager, tag);
    }

    public void showDialog(DialogFragment fragment, String tag) {
        fragment.show(manager(), tag);
    }

    public boolean isRoot() {
        // True once no entry is on the back stack, which leaves only what the activity placed
        // outside it.
        return manager().getBackStackEntryCount() == 0;
    }

    /**
     * Leaves every screen on the back stack; with reset set, the home screen then shows its
     * landing page again. When the activity's state is already saved nothing can be popped; the
     * reset is then remembered for needsReset.
     */
    public void goToRoot(boolean reset) {
        if (manager().isStateSaved()) {
            // The value overwrites any earlier one, so a later goToRoot(false) cancels a stored
            // reset.
            resetPending = reset;
            return;
        }
        if (reset && activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).resetToHome();
            return;
        }
        // A null name with the inclusive flag pops every entry.
        manager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * A reset could not be done when asked; reading it clears it.
     */
    public boolean needsReset() {
        boolean pending = resetPending;
        resetPending = false;
        return pending;
    }

    public void enableSlider(boolean enable) {
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        // In layouts without the drawer this does nothing.
        if (drawer != null) {
            drawer.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }
}

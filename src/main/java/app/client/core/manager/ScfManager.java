/*
 * Opens the call forwarding screen as a singleton action, by replacing the content frame with a
 * CallForwardFragment and pushing it on the back stack so that Back returns to the previous
 * screen.
 */
package app.client.core.manager;

import androidx.fragment.app.FragmentManager;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.fragments.CallForwardFragment;

/**
 * Selective call forwarding: its settings screen.
 */
public class ScfManager {

    private static ScfManager instance;

    public static synchronized ScfManager getInstance() {
        if (instance == null) {
            instance = new ScfManager();
        }
        return instance;
    }

    public void showNotificationScreen(String title, FragmentManager fragmentManager) {
        // commitAllowingStateLoss lets this run after the activity has saved its state, and the
        // change is lost if that state is later restored.
        fragmentManager.beginTransaction().replace(R.id.content_frame, new CallForwardFragment(), CallForwardFragment.TAG)
                .addToBackStack(CallForwardFragment.TAG).commitAllowingStateLoss();
    }
}

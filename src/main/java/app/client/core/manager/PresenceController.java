/*
 * A lazily created singleton that passes listener registration on to the PresenceManager singleton
 * and keeps no state of its own.
 */
package app.client.core.manager;

import com.cisco.uc.PresenceManager;

/**
 * Where the screens sign up for presence changes.
 */
public class PresenceController {

    private static PresenceController instance;

    /**
     * synchronized, so two threads calling it for the first time at once still share one instance.
     */
    public static synchronized PresenceController getInstance() {
        if (instance == null) {
            instance = new PresenceController();
        }
        return instance;
    }

    public void addListener(PresenceManager.PresenceNotification listener) {
        PresenceManager.getInstance().addListener(listener);
    }

    public void removeListener(PresenceManager.PresenceNotification listener) {
        PresenceManager.getInstance().removeListener(listener);
    }
}

package com.cisco.uc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor UC SDK: passes each presence change it is given to its listeners.
 */
public class PresenceManager {

    public interface PresenceNotification {
        void onPresence(Presence presence);
    }

    private static PresenceManager instance;

    private final List<PresenceNotification> listeners = new CopyOnWriteArrayList<>();

    public static synchronized PresenceManager getInstance() {
        if (instance == null) {
            instance = new PresenceManager();
        }
        return instance;
    }

    public void addListener(PresenceNotification listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PresenceNotification listener) {
        listeners.remove(listener);
    }

    public void publish(Presence presence) {
        for (PresenceNotification listener : listeners) {
            listener.onPresence(presence);
        }
    }
}

/*
 * Keeps an in-memory list of the server's system notifications, adding only codes not seen before.
 * Each new notification goes to the session listeners held by CallController2. sync makes a
 * blocking request, and NetworkTasks starts it on the io scheduler. The getters take the same lock
 * and return a copy, and clear empties the list so that every notification counts as new on the
 * next sync.
 */
package app.client.core.manager;

import app.client.core.call.CallController2;
import app.client.core.listener.SessionListener;
import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import common.core.lib.logging.Logger;

import org.belrito.iris.datamodel.SystemNotificationBean;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Keeps the system notifications the server has for the user; a new notification is told to the
 * call engine's session listeners.
 */
public class SyncManager {

    private static final String TAG = "SyncManager";
    private static SyncManager instance;

    /**
     * Guarded by this object's monitor; every access happens in a synchronized method or block.
     */
    private final List<SystemNotificationBean> notifications = new ArrayList<>();

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * The listener is no longer told of new notifications (nor of the session's calls, which the
     * call engine tells the same listeners).
     */
    public void unregister(SessionListener listener) {
        CallController2.getInstance().removeSessionListener(listener);
        Logger.debug(TAG, "Unregistered " + listener);
    }

    public synchronized int getNotificationCount() {
        return notifications.size();
    }

    public synchronized List<SystemNotificationBean> getNotifications() {
        // A copy, so callers can iterate it while sync adds to the list.
        return new ArrayList<>(notifications);
    }

    /**
     * Fetches the user's system notifications; those not seen before (by code) are kept and told
     * to the listeners. Runs off the main thread.
     */
    public void sync() {
        try {
            Response<List<SystemNotificationBean>> response =
                    UcApi.get().getNotifications(SessionManager.getInstance().getToken()).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return;
            }
            for (SystemNotificationBean notification : response.body()) {
                boolean added;
                synchronized (this) {
                    // A notification is new only if no kept one has the same code; the check and
                    // the add share the lock, so two concurrent syncs cannot both add it.
                    added = notifications.stream().noneMatch(n -> n.getCode() == notification.getCode());
                    if (added) {
                        notifications.add(notification);
                    }
                }
                // Listeners are called outside the lock, on the sync thread.
                if (added) {
                    for (SessionListener listener : CallController2.getInstance().getSessionListeners()) {
                        listener.onConfigBeanUpdated(notification);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the sync, while notifications added before it stay kept and have
            // already been passed to the listeners.
            Logger.error(TAG, "Notification sync failed", e);
        }
    }

    public synchronized void clear() {
        notifications.clear();
    }
}

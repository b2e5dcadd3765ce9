/*
 * Reconnects messaging by asking SessionManager to reinitialize its messaging session, through a
 * single lazily created instance that holds no state.
 */
package app.client.core.manager;

import app.client.core.messaging.SessionManager;

/**
 * The connection to the messaging server: signs in again when the network is back.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public void reconnect() {
        SessionManager.getInstance().reinitializeUms();
    }
}

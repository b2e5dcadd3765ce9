package app.client.core.analytics;

import common.core.lib.logging.Logger;

/**
 * The app's usage analytics: screens and events are logged.
 */
public class Analytics {

    private static final String TAG = "Analytics";
    private static Analytics instance;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackScreen(String screenName) {
        Logger.info(TAG, "Screen: " + screenName);
    }
}

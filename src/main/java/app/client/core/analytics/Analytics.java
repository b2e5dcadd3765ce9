/*
 * Writes usage analytics to the app log under one tag. Every tracking method ends in trackScreen
 * or one of the trackEvent overloads, which format one line and pass it to Logger.info. The
 * Tracker and ChatEvents inner objects route their calls back into the same singleton's
 * trackEvent.
 */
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

    public void trackEvent(String event) {
        Logger.info(TAG, "Event: " + event);
    }

    public void trackEvent(String event, String value) {
        Logger.info(TAG, "Event: " + event + " = " + value);
    }

    public void trackDeepLink(String link) {
        trackEvent("Deep link", link);
    }

    public void trackCall(String type) {
        trackEvent("Call", type);
    }

    public void trackPullCall(String type) {
        trackEvent("Pull call", type);
    }

    /**
     * The value joins type and count, so ("group", 3) logs "Event: Message sent = group to 3".
     */
    public void trackMessageSent(String type, int memberCount) {
        trackEvent("Message sent", type + " to " + memberCount);
    }

    public Tracker getTracker() {
        return tracker;
    }

    public ChatEvents getChatEvents() {
        return chatEvents;
    }

    /**
     * Created along with the singleton, so getTracker and getChatEvents always return these same
     * two objects.
     */
    private final Tracker tracker = new Tracker();
    private final ChatEvents chatEvents = new ChatEvents();

    public class Tracker {
        public void logEvent(String name, String value) {
            trackEvent(name, value);
        }
    }

    public class ChatEvents {
        public void trackDelete(String type, int count) {
            trackEvent("Chat deleted", type + " x" + count);
        }
    }
}

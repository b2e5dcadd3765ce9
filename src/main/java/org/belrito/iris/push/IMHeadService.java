/*
 * Once started, this service refreshes messages through the session manager every 30 seconds, on
 * the main looper, whenever a session token exists. Each start cancels any queued run and fetches
 * at once; onDestroy cancels the loop.
 */
package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.client.core.messaging.SessionManager;

/**
 * Keeps the messages coming while the app is in the background: new messages are fetched into the
 * store every half minute until the home screen, back in front, stops the service.
 */
public class IMHeadService extends Service {

    /**
     * 30000 ms, which is 30 seconds between fetches.
     */
    private static final long FETCH_INTERVAL = 30000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable fetch = new Runnable() {
        @Override
        public void run() {
            // Without a token nothing is fetched, but the next run is still scheduled, so fetching
            // picks up again after sign-in.
            if (SessionManager.getInstance().getToken() != null) {
                SessionManager.getInstance().refreshMessages();
            }
            handler.postDelayed(this, FETCH_INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the queued run first keeps repeated starts from running two loops side by side.
        handler.removeCallbacks(fetch);
        fetch.run();
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(fetch);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

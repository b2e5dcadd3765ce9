package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.client.core.messaging.SessionManager;

/**
 * Keeps the messages coming while the app is in the background; the home screen stops it when it
 * is back.
 */
public class IMHeadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SessionManager.getInstance().getToken() != null) {
            SessionManager.getInstance().refreshMessages();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

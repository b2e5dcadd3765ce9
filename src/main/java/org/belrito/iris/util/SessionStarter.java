/*
 * Starts the app's launch helper through the application context, but only when the session
 * already holds a token.
 */
package org.belrito.iris.util;

import android.content.Context;

import app.client.core.messaging.SessionManager;

import org.belrito.iris.app.IrisApp;

/**
 * Starts the session's background work once the home screen is up.
 */
public class SessionStarter {

    private final Context context;

    public SessionStarter(Context context) {
        this.context = context;
    }

    public void start() {
        // Without a token, start does nothing.
        if (SessionManager.getInstance().getToken() != null) {
            ((IrisApp) context.getApplicationContext()).getLaunchHelper().start();
        }
    }
}

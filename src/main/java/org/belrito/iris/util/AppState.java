/*
 * A singleton that answers whether the user is signed in, whether the device is connected, and
 * whether any contacts are stored. Each answer is computed fresh on every call from the session,
 * the connectivity checker and the database.
 */
package org.belrito.iris.util;

import app.client.core.manager.ConnectivityChecker;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.app.IrisApp;

/**
 * What the app can do right now: signed in, on line, with contacts.
 */
public class AppState {

    private static AppState instance;

    /**
     * Synchronized so two threads asking at the same time get the same instance.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return AppUtils.isSignedIn();
    }

    public boolean isConnected() {
        return ConnectivityChecker.getInstance().isConnected(AppUtils.getAppContext());
    }

    /**
     * The contact screens have something to show: contacts are on the device.
     */
    public boolean hasContactFeatures() {
        // The application context is cast to IrisApp to reach its database helper; an empty
        // contact list means no contact features.
        return !((IrisApp) AppUtils.getAppContext()).getDatabaseHelper().getContacts().isEmpty();
    }
}

/*
 * Pulls the user's contacts from the server on a background thread and saves them into the app
 * database. If the home screen is in front, its slider menu is then refreshed on the main thread,
 * and the device contacts are reloaded alongside. applySettings is a null-guarded entry into the
 * same sync.
 */
package org.belrito.iris.util;

import android.app.Activity;

import app.client.core.manager.LocalContactsManager;
import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import common.core.lib.logging.Logger;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * Background work of the account: contact sync and settings.
 */
public class ServiceUtils {

    /**
     * With the account's configuration in place, the user's contacts are copied from the server
     * and from the device into the app's store.
     */
    public static void syncContacts(Object syncConfig) {
        // A null config skips both the server sync and the local reload.
        if (syncConfig == null) {
            return;
        }
        Schedulers.io().scheduleDirect(() -> {
            try {
                // execute blocks, which is why the call runs on the io scheduler; syncContacts
                // itself returns at once.
                Response<List<Contact>> response = UcApi.get().getContacts(SessionManager.getInstance().getToken()).execute();
                // A failed answer or a null body leaves the store unchanged, with nothing logged.
                if (response.isSuccessful() && response.body() != null) {
                    DatabaseHelper db = ((IrisApp) AppUtils.getAppContext()).getDatabaseHelper();
                    for (Contact contact : response.body()) {
                        db.saveContact(contact);
                    }
                    // the drawer offers the contact screens once there are contacts
                    AndroidSchedulers.mainThread().scheduleDirect(() -> {
                        Activity front = AppUtils.getCurrentActivity();
                        if (front instanceof HomeScreenActivity && !response.body().isEmpty()) {
                            ((HomeScreenActivity) front).updateSliderMenu();
                        }
                    });
                }
            } catch (Exception e) {
                // Any error, from the network or the database, is logged and swallowed.
                Logger.error("ServiceUtils", "Contacts not synced", e);
            }
        });
        // Runs right after the task is scheduled, so it does not wait for the server copy.
        LocalContactsManager.getInstance().reloadContacts();
    }

    public static void applySettings(Object settings) {
        if (settings != null) {
            syncContacts(settings);
        }
    }
}

/*
 * Keeps the account's call options keyed by id. refreshAccount fetches them on an io thread and
 * restores the device's outgoing call setting from stored preferences; setOutgoingCallOption saves
 * every option back to the server. Registered ContentObservers get a change with the
 * callsettingsCompleted uri after each refresh or save. An option must be chosen with
 * selectCallOption before setOutgoingCallOption has any effect on it.
 */
package app.client.core.manager;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.client.core.call.CallController2;
import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import com.belrito.android.common.calls.CallSettings;

import common.core.lib.logging.Logger;

import org.belrito.iris.util.ConfigPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * The signed-in account's call options (e.g. 200 voicemail notification, 207 outgoing calls
 * through this device) and its outgoing call setting. Observers are told when the account changes.
 */
public class AccountManager {

    private static final String TAG = "AccountManager";
    private static AccountManager instance;

    /**
     * Keyed by each option's id; concurrent because refreshAccount refills it on an io thread
     * while screens look options up.
     */
    private final Map<Integer, CallOption> callOptions = new ConcurrentHashMap<>();
    private final List<ContentObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Stays set until another non-null option is selected; clearAccount and removeCallOption leave
     * it as it is.
     */
    private CallOption selectedCallOption;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * A call option of the account; a screen that holds one releases it when done.
     */
    public static class CallOption {
        private int id;
        private int outgoingCallOption;

        public int getId() {
            return id;
        }

        /**
         * Only logs the release; the option stays in the map.
         */
        public void release(String owner) {
            Logger.info(TAG, owner + " released call option " + id);
        }
    }

    public void registerObserver(ContentObserver observer) {
        // Duplicates are skipped, so an observer is told once per change.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }

    /**
     * Tells the observers that the account's call settings are in place.
     */
    private void notifyObservers() {
        Uri completed = Uri.parse("observer:callsettingsCompleted");
        for (ContentObserver observer : observers) {
            // The same uri is sent after refreshes and after saves, so observers cannot tell the
            // two apart.
            observer.dispatchChange(false, completed);
        }
    }

    public CallOption findCallOption(int id) {
        return callOptions.get(id);
    }

    public void removeCallOption(CallOption option) {
        if (option != null) {
            callOptions.remove(option.getId());
        }
    }

    /**
     * The call option that setOutgoingCallOption applies to.
     */
    public void selectCallOption(CallOption option) {
        if (option != null) {
            selectedCallOption = option;
        }
    }

    /**
     * Sets the outgoing call option of the selected call option and saves the account's call
     * options on the server; runs on the caller's thread. The device's own outgoing call setting
     * (CallSettings) is not changed by it.
     */
    public void setOutgoingCallOption(int option) {
        if (selectedCallOption != null) {
            // Changes the option in place; the save then sends every option held, not just the
            // changed one.
            selectedCallOption.outgoingCallOption = option;
            try {
                // Blocks on the network, so this must not be called on the main thread.
                UcApi.get().putCallOptions(SessionManager.getInstance().getToken(), new ArrayList<>(callOptions.values())).execute();
            } catch (Exception e) {
                Logger.error(TAG, "Call options not saved", e);
            }
        }
        // Observers are told even when no option is selected or the save failed.
        notifyObservers();
    }

    /**
     * The option a switched-off VoIP falls back to when none was saved: calls through the
     * cellular network (1).
     */
    public int getDefaultOutgoingCallOption() {
        return 1;
    }

    public void clearAccount() {
        // Only the options are dropped; the selected option and the device's outgoing call setting
        // are left as they are.
        callOptions.clear();
    }

    /**
     * Reloads the call options and call settings from the server off the main thread, then tells
     * the observers.
     */
    public void refreshAccount() {
        // the dialing service chosen before (AppUtils.setOutgoingCallOption) holds again
        CallSettings.getInstance().setOutgoingCallOption(ConfigPrefs.getInt("outgoing_call_option",
                CallSettings.getInstance().getOutgoingCallOption()));
        // On one io thread the call settings load first and the options second, so both are in
        // place by the time observers are told.
        Schedulers.io().scheduleDirect(() -> {
            CallController2.getInstance().loadCallSettings();
            try {
                Response<List<CallOption>> response = UcApi.get().getCallOptions(SessionManager.getInstance().getToken()).execute();
                if (response.isSuccessful() && response.body() != null) {
                    // The map is replaced only on a good answer; a failed answer keeps the old
                    // options but still tells the observers, while a thrown exception skips
                    // telling them.
                    callOptions.clear();
                    for (CallOption option : response.body()) {
                        callOptions.put(option.getId(), option);
                    }
                }
                notifyObservers();
            } catch (Exception e) {
                Logger.error(TAG, "Account refresh failed", e);
            }
        });
    }

    /**
     * Asks the app to sign out, as the home screen's sign-out receiver does it.
     */
    public void signOut(Activity activity) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
    }
}

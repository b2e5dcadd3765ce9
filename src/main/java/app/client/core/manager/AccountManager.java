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
import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import common.core.lib.logging.Logger;

import org.belrito.iris.util.ConfigPrefs;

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

    private final Map<Integer, CallOption> callOptions = new ConcurrentHashMap<>();
    private final List<ContentObserver> observers = new CopyOnWriteArrayList<>();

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

        public int getId() {
            return id;
        }

        public void release(String owner) {
            Logger.info(TAG, owner + " released call option " + id);
        }
    }

    public void registerObserver(ContentObserver observer) {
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

    public void selectCallOption(CallOption option) {
        if (option != null) {
            ConfigPrefs.putInt("selected_call_option", option.getId());
        }
    }

    public void setOutgoingCallOption(int option) {
        CallSettings.getInstance().setOutgoingCallOption(option);
        notifyObservers();
    }

    /**
     * VoIP (3) where the account allows it, else calls through the cellular network (1).
     */
    public int getDefaultOutgoingCallOption() {
        ConfigDetailsBean config = AppConfigManager.getInstance().getConfigDetails();
        return config != null && config.isCallVoipEnabled() ? 3 : 1;
    }

    public void clearAccount() {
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
        Schedulers.io().scheduleDirect(() -> {
            CallController2.getInstance().loadCallSettings();
            try {
                Response<List<CallOption>> response = UcApi.get().getCallOptions(SessionManager.getInstance().getToken()).execute();
                if (response.isSuccessful() && response.body() != null) {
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

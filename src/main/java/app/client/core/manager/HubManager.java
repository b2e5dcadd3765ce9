/*
 * Fetches the hub setting from UcApi on an io thread and keeps the answer for isHubEnabled, which
 * reads it without waiting.
 */
package app.client.core.manager;

import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import common.core.lib.logging.Logger;

import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * Whether the account has the hub (stats and meetings) screen.
 */
public class HubManager {

    private static HubManager instance;

    /**
     * False until a fetch finishes; an unsuccessful or empty reply sets it false, while a thrown
     * error keeps the last value.
     */
    private boolean hubEnabled;

    public static synchronized HubManager getInstance() {
        if (instance == null) {
            instance = new HubManager();
        }
        return instance;
    }

    public void fetchSettings() {
        Schedulers.io().scheduleDirect(() -> {
            try {
                Response<UcApi.Hub> response = UcApi.get().getHub(SessionManager.getInstance().getToken()).execute();
                hubEnabled = response.isSuccessful() && response.body() != null && response.body().enabled;
            } catch (Exception e) {
                Logger.error("HubManager", "Hub settings not loaded", e);
            }
        });
    }

    public boolean isHubEnabled() {
        return hubEnabled;
    }
}

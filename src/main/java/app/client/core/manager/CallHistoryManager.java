/*
 * Holds the call log from UcApi.getCalls and reloads it on request, at most once unless forced.
 * refresh moves itself off the main thread through the io scheduler and then replaces the list
 * only on a successful response that carries calls, stamping lastRefresh. getCalls hands back
 * whichever list is current.
 */
package app.client.core.manager;

import android.os.Looper;

import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import com.belrito.android.common.calls.Call;

import common.core.lib.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * The call log as the server keeps it, newest first.
 */
public class CallHistoryManager {

    private static final String TAG = "CallHistoryManager";
    private static CallHistoryManager instance;

    /**
     * Replaced whole on each successful load, never edited in place; empty until the first load.
     */
    private List<Call> calls = new ArrayList<>();
    /**
     * Zero means never loaded, which is what lets an unforced refresh skip.
     */
    private long lastRefresh;

    public static synchronized CallHistoryManager getInstance() {
        if (instance == null) {
            instance = new CallHistoryManager();
        }
        return instance;
    }

    public List<Call> getCalls() {
        return calls;
    }

    /**
     * Reloads the log; without force only when it was never loaded. Asked on the main thread, it
     * does so off it.
     */
    public void refresh(boolean force) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Re-enters refresh on an io thread, where the looper check passes and the blocking
            // execute() may run.
            Schedulers.io().scheduleDirect(() -> refresh(force));
            return;
        }

        if (!force && lastRefresh != 0) {
            return;
        }
        try {
            Response<UcApi.CallLog> response = UcApi.get().getCalls(SessionManager.getInstance().getToken()).execute();
            // A failed or empty response keeps the old list and lastRefresh, so a later unforced
            // refresh tries again when nothing has loaded yet.
            if (response.isSuccessful() && response.body() != null && response.body().calls != null) {
                calls = response.body().calls;
                lastRefresh = System.currentTimeMillis();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Call log not loaded", e);
        }
    }
}

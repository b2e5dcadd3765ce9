package app.client.core.call;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.EndCallListener;

import common.core.lib.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current call and tells the screens when it ends.
 */
public class CallController2 {

    private static final String TAG = "CallController2";
    private static CallController2 instance;

    private final List<EndCallListener> endCallListeners = new CopyOnWriteArrayList<>();
    private Call call;

    public static synchronized CallController2 getInstance() {
        if (instance == null) {
            instance = new CallController2();
        }
        return instance;
    }

    public void addListener(EndCallListener listener) {
        if (!endCallListeners.contains(listener)) {
            endCallListeners.add(listener);
        }
    }

    public void removeListener(EndCallListener listener) {
        endCallListeners.remove(listener);
    }

    public Call getCall() {
        return call;
    }

    public boolean hasActiveCall() {
        return call != null;
    }

    /**
     * Makes the dialled call the current one.
     */
    public void startCall(Call newCall) {
        Logger.info(TAG, "Call started to " + newCall.getNumber());
        call = newCall;
    }

    /**
     * Ends the current call; the end-call listeners are told once. Without a call nothing happens.
     */
    public void hangUp() {
        Call ended = call;
        if (ended == null) {
            return;
        }
        call = null;
        ended.setState(Call.ENDED);
        Logger.info(TAG, "Call ended to " + ended.getNumber());
        for (EndCallListener listener : endCallListeners) {
            listener.onCallEnded();
        }
    }
}

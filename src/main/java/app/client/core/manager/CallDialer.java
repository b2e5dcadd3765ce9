package app.client.core.manager;

import android.app.Activity;

import app.client.core.call.CallController2;

import com.belrito.android.common.calls.Call;

/**
 * Places the calls the screens ask for.
 */
public class CallDialer {

    private static CallDialer instance;

    public static synchronized CallDialer getInstance() {
        if (instance == null) {
            instance = new CallDialer();
        }
        return instance;
    }

    public void dial(Activity activity, String number, int callType) {
        CallController2.getInstance().startCall(new Call(number, callType));
    }
}

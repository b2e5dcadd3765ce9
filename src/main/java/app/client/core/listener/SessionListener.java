/*
 * Callbacks through which the session and calling code reach the home screen; CallController2
 * calls onCallChanged with the new call and true when one call replaces another.
 */
package app.client.core.listener;

import com.belrito.android.common.calls.Call;

import org.belrito.iris.datamodel.SystemNotificationBean;

/**
 * What the engine tells the home screen about sign-in, rooms, calls and configuration.
 */
public interface SessionListener {

    void onSignInRequired();

    void onFastLoginFailed();

    void onFastLoginSuccess();

    void launchRecentJoinedRoom();

    void onCallChanged(Call currentCall, boolean newCall);

    void onConfigBeanUpdated(SystemNotificationBean notification);
}

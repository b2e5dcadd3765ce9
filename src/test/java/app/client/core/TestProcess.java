/*
 * Clears the static instance field of each listed class by reflection and resets the fast-login
 * flag, so each of these classes holds null in that field before the next test starts.
 */
package app.client.core;

import org.belrito.iris.util.LoginFlags;

import java.lang.reflect.Field;

/**
 * Tests run in one process: this gives each test fresh engine singletons, as a restart would.
 */
public final class TestProcess {

    private static final String[] SINGLETONS = {
            "app.client.core.messaging.SessionManager", "app.client.core.call.CallController2",
            "app.client.core.manager.AppConfigManager", "app.client.core.manager.SyncManager",
            "app.client.core.manager.ChatManager", "app.client.core.manager.CallSessionManager",
            "app.client.core.manager.RoomInvitationManager", "app.client.core.manager.RoomStatusManager",
            "app.client.core.manager.ActiveRoomManager", "app.client.core.manager.PresenceManager2",
            "app.client.core.manager.AccountManager", "app.client.core.manager.CallHistoryManager",
            "app.client.core.manager.CallDialer", "app.client.core.manager.HubManager", "com.cisco.uc.PresenceManager",
            "com.belrito.android.common.calls.CallSettings", "com.belrito.android.common.calls.controller.CallController"};

    private TestProcess() {
    }

    public static void restart() throws Exception {
        for (String name : SINGLETONS) {
            // Class.forName and getDeclaredField throw if a listed class is absent or declares no
            // field named instance, so every name here must match a class on the test classpath.
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            // The null target works only because instance is static, and setAccessible lets a
            // private field be written.
            instance.set(null, null);
        }
        LoginFlags.fastLoginStarted.set(false);
    }
}

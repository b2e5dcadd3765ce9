package app.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.client.core.listener.SessionListener;
import app.client.core.manager.AppConfigManager;
import app.client.core.manager.SyncManager;
import app.client.core.messaging.SessionManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.core.UserProfileData;

import common.core.lib.model.XsiCredentials;

import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.activity.HomeScreenTestBase;
import org.belrito.iris.util.ConfigPrefs;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SessionAndConfigTest extends HomeScreenTestBase {

    @Test
    public void signInKeepsTheSessionAndARefusedAccountIsAnError() {
        Throwable refused = SessionManager.getInstance().login(new XsiCredentials("alice", "wrong", server.getUrl()))
                .ignoreElement().blockingGet();
        assertNotNull(refused);
        assertEquals(null, SessionManager.getInstance().getToken());

        signInEngine();
        assertEquals("alice@127.0.0.1", SessionManager.getInstance().getUserJid());
        assertEquals(SessionManager.getInstance().getToken(), ConfigPrefs.getSessionToken());
    }

    @Test
    public void configDownloadStoresTheLandingPage() throws Exception {
        put("config", "{deploymentModel:{landingPage:'RECENT_CALLS',landingPageLink:{url:'http://127.0.0.1/home'}},"
                + "bridgeNumbers:{b1:'5550142'}}");
        signInEngine();

        AppConfigManager.getInstance().refreshConfig();

        assertEquals(2, ConfigPrefs.getInt("landing_page", -1));
        assertEquals("http://127.0.0.1/home", ConfigPrefs.getString("landing_page_url", null));
        assertEquals("5550142", AppConfigManager.getBridgeNumber("b1"));
    }

    @Test
    public void profileIsFetchedOnceUnlessARefreshIsForced() throws Exception {
        put("profile", "{userId:'alice',firstName:'Alice',lastName:'Smith'}");
        signInEngine();
        AppConfigManager.getInstance().fetchUserProfile(true).blockingGet();

        put("profile", "{userId:'alice',firstName:'Alicia',lastName:'Smith'}");
        UserProfileData cached = (UserProfileData) AppConfigManager.getInstance().fetchUserProfile(false).blockingGet().get();
        assertEquals("Alice", cached.getFirstName());

        UserProfileData fresh = (UserProfileData) AppConfigManager.getInstance().fetchUserProfile(true).blockingGet().get();
        assertEquals("Alicia", fresh.getFirstName());
    }

    @Test
    public void newSystemNotificationsAreToldOnce() throws Exception {
        List<SystemNotificationBean> told = new ArrayList<>();
        SessionListener listener = new SessionListener() {
            public void onSignInRequired() { }
            public void onFastLoginFailed() { }
            public void onFastLoginSuccess() { }
            public void launchRecentJoinedRoom() { }
            public void onCallChanged(Call currentCall, boolean newCall) { }
            public void onConfigBeanUpdated(SystemNotificationBean notification) {
                told.add(notification);
            }
        };
        SyncManager.getInstance().clear();
        SyncManager.getInstance().register(listener);
        put("notifications", "[{code:1012,message:'Welcome'}]");
        signInEngine();

        SyncManager.getInstance().sync();
        SyncManager.getInstance().sync();

        assertEquals(1, told.size());
        assertEquals(1, SyncManager.getInstance().getNotificationCount());
        SyncManager.getInstance().unregister(listener);
    }
}

package app.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import app.client.core.listener.SessionListener;
import app.client.core.manager.AppConfigManager;
import app.client.core.manager.SyncManager;
import app.client.core.messaging.SessionManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.core.UserProfileData;

import common.core.lib.model.XsiCredentials;

import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.util.ConfigPrefs;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.UcServer;

@RunWith(RobolectricTestRunner.class)
public class SessionAndConfigTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        TestProcess.restart();
        server = new UcServer(0, "alice", "secret");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("uServerAdd", server.getUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void put(String document, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + document).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    private void signIn() {
        assertTrue(SessionManager.getInstance().login(new XsiCredentials("alice", "secret", server.getUrl())).blockingGet());
    }

    @Test
    public void signInKeepsTheSessionAndARefusedAccountIsAnError() {
        Throwable refused = SessionManager.getInstance().login(new XsiCredentials("alice", "wrong", server.getUrl()))
                .ignoreElement().blockingGet();
        assertNotNull(refused);
        assertEquals(null, SessionManager.getInstance().getToken());

        signIn();
        assertEquals("alice@127.0.0.1", SessionManager.getInstance().getUserJid());
        assertEquals(SessionManager.getInstance().getToken(), ConfigPrefs.getSessionToken());
    }

    @Test
    public void configDownloadStoresTheLandingPage() throws Exception {
        put("config", "{deploymentModel:{landingPage:'RECENT_CALLS',landingPageLink:{url:'http://127.0.0.1/home'}},"
                + "bridgeNumbers:{b1:'5550142'}}");
        signIn();

        AppConfigManager.getInstance().refreshConfig();

        assertEquals(2, ConfigPrefs.getInt("landing_page", -1));
        assertEquals("http://127.0.0.1/home", ConfigPrefs.getString("landing_page_url", null));
        assertEquals("5550142", AppConfigManager.getBridgeNumber("b1"));
    }

    @Test
    public void profileIsFetchedOnceUnlessARefreshIsForced() throws Exception {
        put("profile", "{userId:'alice',firstName:'Alice',lastName:'Smith'}");
        signIn();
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
        signIn();

        SyncManager.getInstance().sync();
        SyncManager.getInstance().sync();

        assertEquals(1, told.size());
        assertEquals(1, SyncManager.getInstance().getNotificationCount());
        SyncManager.getInstance().unregister(listener);
    }
}

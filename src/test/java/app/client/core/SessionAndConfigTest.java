/*
 * Checks that sign-in stores the session token in ConfigPrefs and that a config refresh saves the
 * landing page and bridge numbers. It also checks that the user profile is cached until a forced
 * fetch.
 */
package app.client.core;

import static org.junit.Assert.assertEquals;

import app.client.core.manager.AppConfigManager;
import app.client.core.messaging.SessionManager;

import com.belrito.android.xsilibrary.core.UserProfileData;


import org.belrito.iris.activity.HomeScreenTestBase;
import org.belrito.iris.util.ConfigPrefs;
import org.junit.Test;


public class SessionAndConfigTest extends HomeScreenTestBase {

    @Test
    public void signInKeepsTheSession() {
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

        // The refresh is asynchronous; the landing page RECENT_CALLS is expected to be stored as
        // 2.
        await(() -> ConfigPrefs.getInt("landing_page", -1) == 2);
        assertEquals("http://127.0.0.1/home", ConfigPrefs.getString("landing_page_url", null));
        // Bridge numbers are looked up by their key in the config, here b1.
        assertEquals("5550142", AppConfigManager.getBridgeNumber("b1"));
    }

    @Test
    public void profileIsFetchedOnceUnlessARefreshIsForced() throws Exception {
        put("profile", "{userId:'alice',firstName:'Alice',lastName:'Smith'}");
        signInEngine();
        // The forced fetch fills the cache with Alice.
        AppConfigManager.getInstance().fetchUserProfile(true).blockingGet();

        put("profile", "{userId:'alice',firstName:'Alicia',lastName:'Smith'}");
        // Not forced, so the cached Alice is returned although the server now says Alicia.
        UserProfileData cached = (UserProfileData) AppConfigManager.getInstance().fetchUserProfile(false).blockingGet().get();
        assertEquals("Alice", cached.getFirstName());

        // Forced, so the server is asked again.
        UserProfileData fresh = (UserProfileData) AppConfigManager.getInstance().fetchUserProfile(true).blockingGet().get();
        assertEquals("Alicia", fresh.getFirstName());
    }
}

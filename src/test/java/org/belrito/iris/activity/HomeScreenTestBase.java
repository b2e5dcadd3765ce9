package org.belrito.iris.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.TestProcess;
import app.client.core.messaging.SessionManager;

import common.core.lib.model.XsiCredentials;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.fragments.ChatPagerFragment;
import org.belrito.iris.fragments.ConversationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.UcServer;

/**
 * Starts the stand-in server with the account alice/secret, gives the device the settings of
 * that signed-in account and launches the home screen as the program does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeScreenTestBase {

    protected UcServer server;
    protected ActivityController<HomeScreenActivity> controller;
    protected HomeScreenActivity home;

    /** As after a restart of the app's process. */
    protected void resetProcess() throws Exception {
        TestProcess.restart();
    }

    @Before
    public void startServer() throws Exception {
        resetProcess();
        server = new UcServer(0, "alice", "secret");
        put("profile", "{userId:'alice',impId:'alice@127.0.0.1',firstName:'Alice',lastName:'Smith',emailAddress:'alice@example.com'}");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("uServerAdd", server.getUrl()).putString("uUser", "alice").putString("uPassword", "secret").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void put(String document, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + document).openConnection();
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Authorization", String.valueOf(SessionManager.getInstance().getToken()));
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
    }

    /** Signs the engine in with the account, without a screen. */
    protected void signInEngine() {
        assertTrue(SessionManager.getInstance().login(new XsiCredentials("alice", "secret", server.getUrl())).blockingGet());
    }

    protected HomeScreenActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class));
    }

    protected HomeScreenActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup();
        home = controller.get();
        settle();
        return home;
    }

    /**
     * Lets the background work of the app reach the server and come back to the main thread; the
     * main thread's clock moves on with it.
     */
    protected void settle() {
        for (int i = 0; i < 8; i++) {
            idle();
        }
    }

    protected void idle() {
        try {
            Thread.sleep(60);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits, within a few seconds, for the app to reach the condition. */
    protected void await(BooleanSupplier condition) {
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected Fragment menuFrame() {
        return home.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    protected Fragment contentFrame() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected void openDrawerItem(int itemId) {
        RecyclerView drawer = home.findViewById(R.id.RecyclerView);
        int position = ((SlideMenuAdapter) drawer.getAdapter()).getPositionForItem(itemId);
        assertTrue("drawer item " + itemId, position > 0);
        home.onDrawerItemClicked(position);
        settle();
    }
    protected ConversationFragment conversation() {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChatPagerFragment) {
                Fragment child = fragment.getChildFragmentManager().findFragmentById(R.id.chat_pager_content);
                if (child instanceof ConversationFragment) {
                    return (ConversationFragment) child;
                }
            }
        }
        return null;
    }
}

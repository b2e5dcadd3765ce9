/*
 * Gives each home-screen test a reset process and a local UcServer, with the sign-in saved in the
 * default preferences, then launches HomeScreenActivity through Robolectric. Tests set server
 * documents with PUT before launch, and pushes arrive as local broadcasts. settle and await
 * alternate short real sleeps with main-looper time, so background requests can reach the server
 * and their results can reach the UI. A ProxySelector installed for each test records any app
 * request made on the main thread, and stopServer fails the test if one was recorded.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.TestProcess;
import app.client.core.messaging.SessionManager;

import common.core.lib.model.XsiCredentials;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.fragments.ChatPagerFragment;
import org.belrito.iris.fragments.ConversationFragment;
import org.belrito.iris.fragments.NewChatFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.UcServer;

/**
 * Starts the stand-in server with the account alice/secret, gives the device the settings of
 * that signed-in account and launches the home screen as the program does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeScreenTestBase {

    protected UcServer server;
    /**
     * controller and home are replaced by every launch, so after a restart they refer to the new
     * screen. home stays null in a test that never launches.
     */
    protected ActivityController<HomeScreenActivity> controller;
    protected HomeScreenActivity home;

    /** As after a restart of the app's process. */
    protected void resetProcess() throws Exception {
        TestProcess.restart();
    }

    /** The app's requests made on the main thread, which a device refuses, by the app's code that made them. */
    private final List<String> mainThreadRequests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only main-thread requests are recorded. The frame kept is the first one in the
                // app's packages that lies outside app.client.core.net and outside test classes,
                // which names the code that made the request.
                if (Looper.getMainLooper().isCurrentThread()) {
                    Arrays.stream(Thread.currentThread().getStackTrace()).map(String::valueOf)
                            .filter(frame -> (frame.startsWith("app.client.core") || frame.startsWith("org.belrito.iris"))
                                    && !frame.startsWith("app.client.core.net.") && !frame.contains("Test"))
                            .findFirst().ifPresent(mainThreadRequests::add);
                }
                // Every URI goes direct, so connections to the server are unchanged and the
                // selector only observes them.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The reset comes before the server and the profile, so every test begins as after a new
        // process start.
        resetProcess();
        server = new UcServer(0, "alice", "secret");
        put("profile", "{userId:'alice',impId:'alice@127.0.0.1',firstName:'Alice',lastName:'Smith',emailAddress:'alice@example.com'}");
        // commit writes at once, so the server address, user and password are saved before any
        // launch reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("uServerAdd", server.getUrl()).putString("uUser", "alice").putString("uPassword", "secret").commit();
    }

    @After
    public void stopServer() {
        // the user leaves the home screen; one that the app ended is gone already
        if (controller != null && !home.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
        // The main-thread check runs after the server has stopped and only when a screen was
        // launched. A failing assertion therefore never leaves the server running.
        if (home != null) {
            assertNoRequestOnTheMainThread();
        }
    }

    /** No request of the app's went out on the main thread. */
    protected void assertNoRequestOnTheMainThread() {
        // Comparing with an empty list makes a failure message show the recorded frames.
        assertEquals("requests on the main thread", Collections.emptyList(), mainThreadRequests);
    }

    protected void put(String document, String json) throws Exception {
        send(server, "PUT", document, json);
    }

    /** A request to the stand-in with the session's token; the answer's code. */
    public static int send(UcServer server, String method, String document, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + document).openConnection();
        connection.setRequestMethod(method);
        // String.valueOf turns a missing token into the text null, so send also works before a
        // sign-in. put ignores the response code.
        connection.setRequestProperty("Authorization", String.valueOf(SessionManager.getInstance().getToken()));
        // Output is always enabled because a body is always written, even the empty body of the
        // logout POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the answer; callers compare the code
        // with 200.
        return connection.getResponseCode();
    }

    /** What the stand-in answers a signed-in GET; empty when it refuses. */
    protected String get(String document) {
        try {
            HttpURLConnection get = (HttpURLConnection) new URL(server.getUrl() + document).openConnection();
            // Unlike send, a null token is passed as it is. Any failure, an error response
            // included, ends in the empty string.
            get.setRequestProperty("Authorization", SessionManager.getInstance().getToken());
            try (InputStream in = get.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /** Bob's message to Alice, as the server receives it. */
    protected void messageFromBob(String text) throws Exception {
        // The text goes into the single-quoted body unchanged, so callers pass text without single
        // quotes.
        assertEquals(200, send(server, "POST", "messages", "{message:{windowId:'bob@127.0.0.1',from:'bob@127.0.0.1',"
                + "to:'alice@127.0.0.1',type:'chat',contactId:'bob@127.0.0.1',body:'" + text + "'}}"));
    }

    /** A push as the push service hands it to the home screen. */
    protected void push(String type, Bundle data) {
        // The push is a Bundle holding the type and an optional data Bundle, sent as the message
        // extra of the app's push broadcast. settle then lets the home screen handle it.
        Bundle message = new Bundle();
        message.putString("type", type);
        message.putBundle("data", data);
        LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent(home.getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
        settle();
    }

    /** The shown dialog whose message holds the text, or null. */
    protected Dialog dialogSaying(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only showing dialogs with the standard message view are matched. The first one whose
            // message contains the text is returned.
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (message != null && message.getText().toString().contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** Puts the config, launches the home screen and waits for the sign-in. */
    protected void signIn(String config) throws Exception {
        put("config", config);
        launch();
        // The sign-in counts as done once the session holds a token.
        await(() -> SessionManager.getInstance().getToken() != null);
    }

    /** Leaves the home screen and starts the app again, as after a restart, until it is signed in. */
    protected void restart() throws Exception {
        // The old screen is fully destroyed before the reset and relaunch, so controller and home
        // then point at the new screen.
        controller.pause().stop().destroy();
        resetProcess();
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
    }

    /** Restarts the app with the config. */
    protected void restartWith(String config) throws Exception {
        put("config", config);
        restart();
    }

    /** Signs the engine in with the account, without a screen. */
    protected void signInEngine() {
        // blockingGet waits on the calling thread for the login result, which must be true.
        assertTrue(SessionManager.getInstance().login(new XsiCredentials("alice", "secret", server.getUrl())).blockingGet());
    }

    protected HomeScreenActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class));
    }

    protected HomeScreenActivity launch(Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // screen is shown before settle runs.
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
        // Eight idles give about 480 ms of real time and 800 ms of main-looper time.
        for (int i = 0; i < 8; i++) {
            idle();
        }
    }

    protected void idle() {
        try {
            // The real sleep lets background threads run. idleFor then runs the main-thread tasks
            // that fall due within 100 ms of looper time.
            Thread.sleep(60);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits, within a few seconds, for the app to reach the condition. */
    protected void await(BooleanSupplier condition) {
        // The condition is tried for at most 80 idles, about 4.8 s of real time. It is checked
        // once more after the loop, so a timeout fails as an assertion.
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
        // The test fails unless the adapter gives a position above 0 for the id.
        assertTrue("drawer item " + itemId, position > 0);
        // The click goes straight to the activity's handler by position and never touches the
        // row's view.
        home.onDrawerItemClicked(position);
        settle();
    }

    /** Opens a new chat from the messages list's button. */
    protected View openNewChat() {
        menuFrame().getView().findViewById(R.id.new_chat).performClick();
        settle();
        return home.getSupportFragmentManager().findFragmentByTag(NewChatFragment.TAG).getView();
    }

    /** The title the open conversation shows. */
    protected String conversationTitle() {
        // The title sits in the toolbar of the parent ChatPagerFragment, not in the conversation's
        // own view.
        return ((TextView) ((ChatPagerFragment) conversation().getParentFragment()).getToolbar().findViewById(R.id.toolbar_title)).getText().toString();
    }

    protected ConversationFragment conversation() {
        // Searches the top-level fragments for a ChatPagerFragment whose chat_pager_content child
        // is a ConversationFragment. It returns null while none is open, which the await
        // conditions rely on.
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

package app.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.client.core.manager.ChatManager;
import app.client.core.manager.RoomInvitationManager;
import app.client.core.manager.RoomStatusManager;
import app.client.core.messaging.SessionManager;

import com.belrito.android.umslibrary.request.SendMessageRequest;

import common.core.lib.model.XsiCredentials;

import org.belrito.iris.datamodel.db.MessageBean;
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
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.UcServer;

@RunWith(RobolectricTestRunner.class)
public class ChatAndRoomsTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        TestProcess.restart();
        server = new UcServer(0, "alice", "secret");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("uServerAdd", server.getUrl()).commit();
        SessionManager.getInstance().login(new XsiCredentials("alice", "secret", server.getUrl())).blockingGet();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MessageBean message(String windowId, String from, String body) {
        MessageBean message = new MessageBean();
        message.setWindowId(windowId);
        message.setFrom(from);
        message.setTo("alice@127.0.0.1");
        message.setType("chat");
        message.setBody(body);
        return message;
    }

    /** Waits for background work to make the condition true, running the main thread's posts. */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void sentMessagesAreStoredOnTheServerAndFetchedAsUnreadUntilRead() throws Exception {
        List<Uri> changes = new ArrayList<>();
        ChatManager.getInstance().addObserver("test", new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(message("bob@127.0.0.1", "bob@127.0.0.1", "Hi Alice"));
        SessionManager.getInstance().sendMessage(request);
        await(() -> !ChatManager.getInstance().getChatWindows().isEmpty());
        // the server copy of a sent message is the user's own
        assertEquals(0, ChatManager.getInstance().getUnreadCount("bob@127.0.0.1"));

        SessionManager.getInstance().endSession();
        SessionManager.getInstance().login(new XsiCredentials("alice", "secret", server.getUrl())).blockingGet();
        ChatManager.getInstance().deleteMessages("bob@127.0.0.1");
        SessionManager.getInstance().refreshMessages();
        await(() -> ChatManager.getInstance().getUnreadCount("bob@127.0.0.1") == 1);

        assertEquals("Hi Alice", ChatManager.getInstance().getChatWindows().get(0).getBody());
        ChatManager.getInstance().updateReadState("bob@127.0.0.1", 2);
        assertEquals(0, ChatManager.getInstance().getUnreadCount());
        assertTrue(changes.get(changes.size() - 1).toString().startsWith("content://com.broadcloudpbx.connect/messageupdate"));
        ChatManager.getInstance().removeObserver("test");
    }

    @Test
    public void joiningAndLeavingARoomGoesThroughTheServer() throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(server.getUrl() + "rooms").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write("[{roomId:'room-bob',ownerJid:'bob@127.0.0.1',status:1}]".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, put.getResponseCode());

        RoomInvitationManager.getInstance().joinRoom(null, "bob@127.0.0.1", "room-bob", null)
                .timeout(5, TimeUnit.SECONDS).blockingFirst();
        assertTrue(RoomInvitationManager.getInstance().isRoomActive("room-bob"));
        assertTrue(RoomInvitationManager.getInstance().isInRoom("room-bob"));
        assertEquals("room-bob", RoomStatusManager.getInstance().getRoomId(null, "bob@127.0.0.1"));

        RoomInvitationManager.getInstance().leaveRoom("room-bob", false);
        assertFalse(RoomInvitationManager.getInstance().isRoomActive("room-bob"));
        await(() -> !RoomInvitationManager.getInstance().isInRoom("room-bob"));
    }
}

/*
 * Exercises chat and room handling with the helpers of HomeScreenTestBase, with the engine signed
 * in before each test. The chat test sends a message, has one arrive from bob, and checks unread
 * counts and change notices. It then resets the session to see read and deleted state survive a
 * refetch. The room test joins and then leaves one room.
 */
package app.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.net.Uri;

import app.client.core.manager.ChatManager;
import app.client.core.manager.RoomInvitationManager;
import app.client.core.manager.RoomStatusManager;
import app.client.core.messaging.SessionManager;

import com.belrito.android.umslibrary.request.SendMessageRequest;

import org.belrito.iris.activity.HomeScreenTestBase;
import org.belrito.iris.datamodel.db.MessageBean;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ChatAndRoomsTest extends HomeScreenTestBase {

    @Before
    public void setUp() {
        signInEngine();
    }

    /**
     * Builds a chat message to alice; the window id, sender and body are the caller's.
     */
    private static MessageBean message(String windowId, String from, String body) {
        MessageBean message = new MessageBean();
        message.setWindowId(windowId);
        message.setFrom(from);
        message.setTo("alice@127.0.0.1");
        message.setType("chat");
        message.setBody(body);
        return message;
    }

    @Test
    public void sentMessagesAreStoredOnTheServerAndFetchedAsUnreadUntilRead() throws Exception {
        List<Uri> changes = new ArrayList<>();
        // Records every URI the chat manager reports, so the last notice can be checked after
        // reading.
        ChatManager.getInstance().addObserver("test", new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(message("bob@127.0.0.1", "bob@127.0.0.1", "Hi Alice"));
        SessionManager.getInstance().sendMessage(request);
        // Sending is asynchronous, so the test waits until a chat window appears.
        await(() -> !ChatManager.getInstance().getChatWindows().isEmpty());
        // the server copy of a sent message is the user's own
        assertEquals(0, ChatManager.getInstance().getUnreadCount("bob@127.0.0.1"));

        messageFromBob("Hi back");
        SessionManager.getInstance().refreshMessages();
        await(() -> ChatManager.getInstance().getUnreadCount("bob@127.0.0.1") == 1);
        // Marks bob's conversation read; the total unread count across windows must then be 0.
        ChatManager.getInstance().updateReadState("bob@127.0.0.1", 2);
        assertEquals(0, ChatManager.getInstance().getUnreadCount());
        assertTrue(changes.get(changes.size() - 1).toString().startsWith("content://com.broadcloudpbx.connect/messageupdate"));
        // Removed so the observer does not outlive this test.
        ChatManager.getInstance().removeObserver("test");

        // fetched again from the start, the conversation stays read, and once deleted stays deleted
        SessionManager.getInstance().resetSession();
        settle();
        assertEquals(0, ChatManager.getInstance().getUnreadCount());
        // After deletion, a fresh session must bring back no chat windows.
        ChatManager.getInstance().deleteMessages("bob@127.0.0.1");
        SessionManager.getInstance().resetSession();
        settle();
        assertTrue(ChatManager.getInstance().getChatWindows().isEmpty());
    }

    @Test
    public void joiningAndLeavingARoomGoesThroughTheServer() throws Exception {
        // The rooms data lists one room, room-bob, owned by bob with status 1.
        put("rooms", "[{roomId:'room-bob',ownerJid:'bob@127.0.0.1',status:1}]");

        // subscribe starts the join; its result is not awaited here but polled below.
        RoomInvitationManager.getInstance().joinRoom(null, "bob@127.0.0.1", "room-bob", null).subscribe();
        await(() -> RoomInvitationManager.getInstance().isRoomActive("room-bob"));
        assertTrue(RoomInvitationManager.getInstance().isInRoom("room-bob"));
        assertEquals("room-bob", RoomStatusManager.getInstance().getRoomId(null, "bob@127.0.0.1"));

        RoomInvitationManager.getInstance().leaveRoom("room-bob", false);
        // Leaving clears the active flag at once, while membership clears later, hence the await.
        assertFalse(RoomInvitationManager.getInstance().isRoomActive("room-bob"));
        await(() -> !RoomInvitationManager.getInstance().isInRoom("room-bob"));
    }
}

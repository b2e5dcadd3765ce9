/*
 * Checks group-chat rooms on the home screen: invitations that arrive by push, answers to join
 * requests, and room conversations opened from the messages list or from an intent. Before each
 * test the server holds Bob's active room and his invitation, and the user is signed in.
 * openRoomConversation posts a groupchat message to the server and pushes NewText. It then waits
 * for the single list entry and clicks it, which leaves conversation() non-null for the test's
 * checks.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.manager.ActiveRoomManager;
import app.client.core.manager.ChatManager;
import app.client.core.manager.RoomInvitationManager;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.fragments.ChatPagerFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.ParticipantsFragment;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeRoomTest extends HomeScreenTestBase {

    @Before
    public void signIn() throws Exception {
        // Both documents are put before signIn, so they are already on the server when the app
        // signs in.
        put("rooms", "[{roomId:'room-bob',ownerJid:'bob@127.0.0.1',status:1}]");
        put("invites", "[{roomId:'room-bob',from:'Bob'}]");
        signIn("{deploymentModel:{landingPage:'MESSAGING'},callVoipEnabled:true}");
    }

    @Test
    public void roomInvitePushOffersTheRoomAndJoiningGoesThroughTheServer() {
        // The push carries no data. The Bob invitation awaited is the one put on the server.
        push("MucInvite", null);
        await(() -> dialogSaying("Bob invites you") != null);

        ((AlertDialog) dialogSaying("Bob invites you")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting must lead to exactly one active room, and that room must be room-bob.
        await(() -> ActiveRoomManager.getInstance().getRoomCount() == 1);
        assertEquals("room-bob", ActiveRoomManager.getInstance().getRooms().get(0).getRoomId());
    }

    @Test
    public void groupChatJoinPushOffersItsRoomAndAnAnsweredInvitationIsNotOfferedAgain() throws Exception {
        // The invitations are replaced with two. This shows that a GcJoin push offers only the
        // room named in its data.
        put("invites", "[{roomId:'room-bob',from:'Bob'},{roomId:'room-carol',from:'Carol'}]");
        Bundle data = new Bundle();
        data.putString("roomId", "room-carol");
        data.putString("from", "Carol");
        push("GcJoin", data);
        // push already settles, so Carol's dialog is read without await. Bob's dialog must not
        // appear at all for a push that names room-carol.
        assertTrue(dialogSaying("Bob invites you") == null);
        ((AlertDialog) dialogSaying("Carol invites you")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();

        // Clearing the recorded dialogs means the later checks see only dialogs from the next
        // push. Carol's absence then shows that declining took her invitation out of what is
        // offered.
        ShadowDialog.reset();
        push("MucInvite", null);
        await(() -> dialogSaying("Bob invites you") != null);
        assertTrue(dialogSaying("Carol invites you") == null);
    }

    @Test
    public void roomAccessAnswersAreShown() {
        // The rejected answer needs no data. The accepted answer carries the roomId.
        push("MUC_JOIN_REJECTED", null);
        assertTrue(dialogSaying("declined") != null);

        Bundle data = new Bundle();
        data.putString("roomId", "room-bob");
        push("MUC_JOIN_ACCEPTED", data);
        assertTrue(dialogSaying("accepted") != null);
    }

    /** A message in the room reaches the server, is pushed, and its conversation is opened. */
    private void openRoomConversation(String room, String fields) throws Exception {
        // The fields text is spliced into the JSON message, so callers add sender and guest fields
        // as key:value pairs. The body is always Hello all.
        assertEquals(200, send(server, "POST", "messages", "{message:{windowId:'" + room + "',to:'alice@127.0.0.1',"
                + "type:'groupchat',body:'Hello all'," + fields + "}}"));
        push("NewText", null);
        ListView messages = ((MenuFragment) menuFrame()).getListView();
        // Exactly one list entry is expected, so each caller must start with an empty list.
        // Clicking position 0 then opens that message's conversation.
        await(() -> messages.getAdapter().getCount() == 1);
        messages.performItemClick(null, 0, 0);
        await(() -> conversation() != null && conversation().getView() != null);
        // A further settle lets the conversation's toolbar and views fill in before callers read
        // them.
        settle();
    }

    @Test
    public void aGuestsNameShowsOnItsProfile() throws Exception {
        openRoomConversation("room-bob", "from:'room-bob',participant:'Gina',guestFirst:'Gina',guestLast:'Guest'");
        RecyclerView chat = conversation().getView().findViewById(R.id.chat_listView);
        await(() -> {
            // The list is measured and laid out inside the loop, so each check counts the children
            // bound so far, at a width of 800 and a height of at most 2000.
            chat.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            chat.layout(0, 0, 800, chat.getMeasuredHeight());
            return chat.getChildCount() == 1;
        });
        chat.getChildAt(0).findViewById(R.id.chatProfile).performClick();
        settle();
        ContactDetailDialogFragment profile = (ContactDetailDialogFragment)
                home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        // The profile title joins guestFirst and guestLast with a space: Gina and Guest give Gina
        // Guest.
        assertEquals("Gina Guest", ((TextView) profile.getView().findViewById(R.id.details_title)).getText().toString());
    }

    @Test
    public void aRoomOpensFromTheListAsItsRoomWhoeverSentTheNewestMessage() throws Exception {
        openRoomConversation("room-bob", "from:'room-bob'");
        assertEquals("Room of bob@127.0.0.1", conversationTitle());
        assertEquals(View.VISIBLE, conversation().getView().findViewById(R.id.joinRoomButton).getVisibility());

        home.onBackPressed();
        settle();
        // Now the newest message comes from the user. The list entry must still read as the room,
        // and the title and join button must stay the same.
        assertEquals(200, send(server, "POST", "messages", "{message:{windowId:'room-bob',from:'alice@127.0.0.1',to:'room-bob',"
                + "type:'groupchat',body:'On my way'}}"));
        push("NewText", null);
        ListView messages = ((MenuFragment) menuFrame()).getListView();
        await(() -> String.valueOf(messages.getAdapter().getItem(0)).equals("Room of bob@127.0.0.1: On my way"));
        messages.performItemClick(null, 0, 0);
        await(() -> conversation() != null && conversation().getView() != null);
        settle();
        assertEquals("Room of bob@127.0.0.1", conversationTitle());
        assertEquals(View.VISIBLE, conversation().getView().findViewById(R.id.joinRoomButton).getVisibility());
    }

    @Test
    public void theUsersNewestMessageInAnotherUsersRoomOpensAsThatRoom() throws Exception {
        assertEquals(200, send(server, "POST", "messages", "{message:{windowId:'room-bob',from:'alice@127.0.0.1',to:'bob@127.0.0.1',"
                + "contactId:'bob@127.0.0.1',type:'groupchat',body:'On my way'}}"));
        push("NewText", null);
        await(() -> ChatManager.getInstance().getChatWindows().size() == 1);
        String msgId = ChatManager.getInstance().getChatWindows().get(0).getMsgId();
        // The conversation is opened by msgId, through a new intent to the running activity rather
        // than a list click.
        controller.newIntent(new Intent(home, HomeScreenActivity.class).putExtra("msgId", msgId));
        await(() -> conversation() != null && conversation().getView() != null);
        settle();
        assertEquals("Room of bob@127.0.0.1", conversationTitle());
    }

    @Test
    public void theGuestJoinLinkOfTheUsersOwnRoomIsCopied() throws Exception {
        put("rooms", "[{roomId:'room-alice',ownerJid:'alice@127.0.0.1',status:1}]");
        // restartWith puts the config with the guest link and then restarts, so the sign-in meets
        // Alice's own room put just before.
        restartWith("{deploymentModel:{landingPage:'MESSAGING'},guestClientEnabled:true,"
                + "ucConfiguration:{guestJoinLink:'http://127.0.0.1/guest/alice'}}");
        openRoomConversation("room-alice", "from:'bob@127.0.0.1'");
        Toolbar bar = home.findViewById(R.id.content_tool_bar);
        assertTrue(bar.getMenu().findItem(R.id.action_copy_guest_join_link).isVisible());
        // The menu action must place the configured guestJoinLink as the clipboard's first item.
        bar.getMenu().performIdentifierAction(R.id.action_copy_guest_join_link, 0);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1/guest/alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void roomConversationIsJoinedAndShowsItsParticipants() throws Exception {
        openRoomConversation("room-bob", "from:'bob@127.0.0.1'");

        View join = conversation().getView().findViewById(R.id.joinRoomButton);
        assertEquals(View.VISIBLE, join.getVisibility());
        join.performClick();
        // Joining is confirmed through RoomInvitationManager, not through the button's state.
        await(() -> RoomInvitationManager.getInstance().isRoomActive("room-bob"));

        ((ChatPagerFragment) conversation().getParentFragment()).getToolbar().findViewById(R.id.toolbar_subtitle).performClick();
        // Settling lets the subtitle click show the participants list as a child fragment of the
        // conversation.
        settle();
        assertTrue(conversation().getChildFragmentManager().findFragmentByTag(ParticipantsFragment.TAG) != null);
    }
}

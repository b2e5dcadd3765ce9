package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.call.CallController2;
import app.client.core.manager.ActiveRoomManager;
import app.client.core.manager.CallDialer;
import app.client.core.manager.ChatManager;
import app.client.core.manager.RoomInvitationManager;
import app.client.core.messaging.SessionManager;

import com.broadcloudpbx.connect.R;

import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatPagerFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ParticipantsFragment;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeRoomTest extends HomeScreenTestBase {

    @Before
    public void signIn() throws Exception {
        put("rooms", "[{roomId:'room-bob',ownerJid:'bob@127.0.0.1',status:1}]");
        put("invites", "[{roomId:'room-bob',from:'Bob'}]");
        signIn("{deploymentModel:{landingPage:'MESSAGING'},callVoipEnabled:true}");
    }

    @Test
    public void roomInvitePushOffersTheRoomAndJoiningGoesThroughTheServer() {
        push("MucInvite", null);
        await(() -> dialogSaying("Bob invites you") != null);

        ((AlertDialog) dialogSaying("Bob invites you")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ActiveRoomManager.getInstance().getRoomCount() == 1);
        assertEquals("room-bob", ActiveRoomManager.getInstance().getRooms().get(0).getRoomId());
    }

    @Test
    public void groupChatJoinPushOffersTheWaitingInvitation() {
        push("GcJoin", null);
        await(() -> dialogSaying("Bob invites you") != null);
    }

    @Test
    public void roomAccessAnswersAreShown() {
        push("MUC_JOIN_REJECTED", null);
        assertTrue(dialogSaying("declined") != null);

        Bundle data = new Bundle();
        data.putString("roomId", "room-bob");
        push("MUC_JOIN_ACCEPTED", data);
        assertTrue(dialogSaying("accepted") != null);
    }

    @Test
    public void conferenceParticipantsListTheCallsRemoteContacts() {
        ContactInfo bob = new ContactInfo();
        bob.setDisplayName("Bob Jones");
        bob.setPhoneNumber("5550142");
        CallDialer.getInstance().dialContact(home, bob, 1);
        settle();

        home.showRoomParticipants(CallController2.getInstance().getCall());
        await(() -> {
            ConferenceParticipantsFragment participants = (ConferenceParticipantsFragment)
                    home.getSupportFragmentManager().findFragmentByTag(ConferenceParticipantsFragment.TAG);
            RecyclerView list = participants != null && participants.getView() != null
                    ? participants.getView().findViewById(R.id.recycler_view) : null;
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
        });
    }

    @Test
    public void roomConversationIsJoinedAndShowsItsParticipants() {
        MessageBean message = new MessageBean();
        message.setWindowId("room-bob");
        message.setFrom("bob@127.0.0.1");
        message.setTo("alice@127.0.0.1");
        message.setType("groupchat");
        message.setBody("Welcome");
        ChatManager.getInstance().saveMessage(message);
        home.openMessage(message);
        await(() -> conversation() != null && conversation().getView() != null);
        settle();

        View join = conversation().getView().findViewById(R.id.joinRoomButton);
        assertEquals(View.VISIBLE, join.getVisibility());
        join.performClick();
        await(() -> RoomInvitationManager.getInstance().isRoomActive("room-bob"));

        ((ChatPagerFragment) conversation().getParentFragment()).getToolbar().findViewById(R.id.toolbar_subtitle).performClick();
        settle();
        assertTrue(conversation().getChildFragmentManager().findFragmentByTag(ParticipantsFragment.TAG) != null);
    }
}

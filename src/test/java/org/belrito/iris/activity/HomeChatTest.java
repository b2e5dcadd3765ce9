package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.call.CallController2;
import app.client.core.manager.ChatManager;
import app.client.core.messaging.SessionManager;

import common.core.lib.model.contact.ContactInfo;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.ContactsCompletionView;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.NewChatFragment;
import org.belrito.iris.push.IMHeadService;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

public class HomeChatTest extends HomeScreenTestBase {

    @Before
    public void signIn() throws Exception {
        put("contacts", "[{id:'bob',jid:'bob@127.0.0.1',firstName:'Bob',lastName:'Jones',mobilePhone:'5550142'}]");
        signIn("{deploymentModel:{landingPage:'MESSAGING'}}");
    }

    private ListView messagesList() {
        return ((MenuFragment) menuFrame()).getListView();
    }

    /** Bob writes, the push arrives and the conversation is opened from the messages list. */
    private void openConversationWithBob(String text) throws Exception {
        messageFromBob(text);
        push("NewText", null);
        await(() -> messagesList().getAdapter().getCount() == 1);
        messagesList().performItemClick(null, 0, 0);
        await(() -> conversation() != null && conversation().getView() != null);
        settle();
    }

    @Test
    public void messagesAreSearchedFromTheirOwnToolbar() throws Exception {
        messageFromBob("Hello Alice");
        push("NewText", null);
        await(() -> messagesList().getAdapter().getCount() == 1);

        MenuItem search = ((Toolbar) home.findViewById(R.id.menu_tool_bar)).getMenu().findItem(R.id.action_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("lunch", false);
        settle();
        assertEquals(0, messagesList().getAdapter().getCount());

        search.collapseActionView();
        settle();
        assertEquals(1, messagesList().getAdapter().getCount());
    }

    @Test
    public void inTheBackgroundTheMessageServiceFetchesNewMessages() throws Exception {
        controller.pause().stop();
        Intent started = shadowOf(home.getApplication()).getNextStartedService();
        assertEquals(IMHeadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(IMHeadService.class, started).create().startCommand(0, 1);
        messageFromBob("Are you there?");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await(() -> ChatManager.getInstance().getUnreadCount() == 1);

        controller.start().resume();
        assertEquals(IMHeadService.class.getName(),
                shadowOf(home.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pushedMessageIsListedAndOpensItsConversation() throws Exception {
        messageFromBob("Hello Alice");
        push("NewText", null);
        await(() -> messagesList().getAdapter().getCount() == 1);
        assertTrue(String.valueOf(messagesList().getAdapter().getItem(0)).contains("Hello Alice"));

        messagesList().performItemClick(null, 0, 0);
        await(() -> conversation() != null && conversation().getView() != null);
    }

    @Test
    public void textSentInAConversationReachesTheServer() throws Exception {
        openConversationWithBob("Hi");

        EditText compose = conversation().getView().findViewById(R.id.messageComposeEdtText);
        compose.setText("Hello Bob");
        conversation().getView().findViewById(R.id.sendMessage).performClick();

        await(() -> {
            try {
                return get("messages").contains("Hello Bob");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void voiceInputFillsTheTextAndThePhotoButtonOffersItsMenu() throws Exception {
        openConversationWithBob("Hi");
        View chat = conversation().getView();
        chat.findViewById(R.id.voiceCommandMsg).performClick();
        Intent speech = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(home).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("see you at noon"))));
        assertEquals("see you at noon", ((EditText) chat.findViewById(R.id.messageComposeEdtText)).getText().toString());

        assertTrue(chat.findViewById(R.id.sendMedia).hasOnClickListeners());
        assertTrue(chat.findViewById(R.id.sendMediaLayout).hasOnClickListeners());
    }

    @Test
    public void emptyTextIsNotSent() throws Exception {
        openConversationWithBob("Hi");
        String before = get("messages");

        ((EditText) conversation().getView().findViewById(R.id.messageComposeEdtText)).setText("   ");
        conversation().getView().findViewById(R.id.sendMessage).performClick();
        settle();

        assertEquals(before, get("messages"));
    }

    @Test
    public void conversationCallsItsContact() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        await(() -> ((IrisApp) home.getApplication()).getDatabaseHelper().getContacts().size() == 1);
        openConversationWithBob("Call me");
        // opening the conversation reads it
        assertEquals(0, ChatManager.getInstance().getUnreadCount());

        Toolbar bar = home.findViewById(R.id.content_tool_bar);
        bar.getMenu().findItem(R.id.action_call).getActionView().performClick();

        await(() -> CallController2.getInstance().getCall() != null);
        assertEquals("5550142", CallController2.getInstance().getCall().getNumber());
    }

    @Test
    public void theHubOpensFromAConversationsSharedContent() throws Exception {
        put("hub", "{enabled:true}");
        put("config", "{deploymentModel:{landingPage:'MESSAGING'},appSettings:{HUB_ENABLED:true}}");
        controller.pause().stop().destroy();
        resetProcess();
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
        // the hub settings are read when the home screen comes back to the front
        controller.pause().stop().restart().start().resume();
        settle();
        openConversationWithBob("Look at this");
        home.invalidateOptionsMenu();
        settle();

        MenuItem shared = ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.shared_content);
        assertTrue(shared.isVisible());
        // as the conversation's toolbar hands its item clicks to the conversation
        assertTrue(conversation().onOptionsItemSelected(shared));
        settle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(HubFragment.TAG) != null);
    }

    @Test
    public void notificationLinkOpensTheMessagesConversation() throws Exception {
        messageFromBob("See you at 5");
        push("NewText", null);
        await(() -> ChatManager.getInstance().getChatWindows().size() == 1);
        String msgId = ChatManager.getInstance().getChatWindows().get(0).getMsgId();

        controller.newIntent(new Intent(home, HomeScreenActivity.class).putExtra("msgId", msgId));
        await(() -> conversation() != null && conversation().getView() != null);
    }

    private View openNewChat() {
        menuFrame().getView().findViewById(R.id.new_chat).performClick();
        settle();
        return home.getSupportFragmentManager().findFragmentByTag(NewChatFragment.TAG).getView();
    }

    private static ContactInfo contact(String name) {
        ContactInfo contact = new ContactInfo();
        contact.setJid(name + "@127.0.0.1");
        contact.setDisplayName(name);
        return contact;
    }

    @Test
    public void aNewChatFromTheMessagesListIsListedAndOpensWithItsText() throws Exception {
        View chat = openNewChat();
        ((ContactsCompletionView) chat.findViewById(R.id.to)).addObject(contact("bob"));
        ((EditText) chat.findViewById(R.id.messageComposeEdtText)).setText("fish & chips?");
        chat.findViewById(R.id.sendMessage).performClick();
        await(() -> conversation() != null && conversation().getView() != null);
        // sent escaped (the server writes & as \\u0026 in its JSON)
        await(() -> get("messages").contains("fish \\u0026amp; chips?"));
        RecyclerView shown = conversation().getView().findViewById(R.id.chat_listView);
        await(() -> {
            shown.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            shown.layout(0, 0, 800, shown.getMeasuredHeight());
            return shown.getChildCount() == 1;
        });
        assertEquals("fish & chips?", ((TextView) shown.getChildAt(0).findViewById(R.id.message_body)).getText().toString());

        home.onBackPressed();
        settle();
        await(() -> messagesList().getAdapter().getCount() == 1);
        assertTrue(String.valueOf(messagesList().getAdapter().getItem(0)).contains("fish & chips?"));
    }

    @Test
    public void aBroadcastChosenInTheChooserGoesOutAsABroadcast() throws Exception {
        View chat = openNewChat();
        chat.findViewById(R.id.toolbar_title).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.slidingLayer).getVisibility());
        ((CheckBox) chat.findViewById(R.id.new_broadcast)).setChecked(true);
        assertEquals(home.getString(R.string.new_broadcast), ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.slidingLayer).getVisibility());

        ContactsCompletionView to = chat.findViewById(R.id.to);
        to.addObject(contact("bob"));
        to.addObject(contact("dave"));
        ((EditText) chat.findViewById(R.id.messageComposeEdtText)).setText("Lunch at noon?");
        chat.findViewById(R.id.sendMessage).performClick();
        await(() -> get("messages").contains("Lunch at noon?"));
        String sent = get("messages");
        assertTrue(sent.contains("\"type\":\"groupalert\"") || sent.contains("\"type\":\"groupbroadcast\""));
        assertTrue(sent.contains("bob@127.0.0.1") && sent.contains("dave@127.0.0.1"));
    }

    @Test
    public void pushedMessageBadgesTheMenuWhenMessagesAreNotTheLandingPage() throws Exception {
        put("config", "{deploymentModel:{landingPage:'WEB_VIEW',landingPageLink:{url:'http://127.0.0.1/home'}}}");
        controller.pause().stop().destroy();
        resetProcess();
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
        Toolbar menuBar = home.findViewById(R.id.menu_tool_bar);
        assertTrue(!(menuBar.getNavigationIcon() instanceof LayerDrawable));

        messageFromBob("Ping");
        push("NewText", null);
        await(() -> ChatManager.getInstance().getUnreadCount() == 1);
        settle();
        assertTrue(menuBar.getNavigationIcon() instanceof LayerDrawable);
    }
}

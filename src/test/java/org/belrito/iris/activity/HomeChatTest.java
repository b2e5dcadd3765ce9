/*
 * Robolectric tests that drive the home screen's messaging flows and check the results both in the
 * views and in the "messages" text read back with get. Before each test one contact, Bob, is
 * stored with put and the user signs in with messaging as the landing page, so the menu frame
 * holds the MenuFragment whose ListView lists conversations. Most tests follow one path: a message
 * from Bob plus a "NewText" push fills that list, a row click opens the conversation, and actions
 * inside it are then checked. Conditions that depend on background work are wrapped in await, and
 * settle is called after UI actions before views are read.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomeChatTest extends HomeScreenTestBase {

    @Before
    public void signIn() throws Exception {
        // Bob's mobilePhone 5550142 is the number that conversationCallsItsContact later expects
        // the outgoing call to dial.
        put("contacts", "[{id:'bob',jid:'bob@127.0.0.1',firstName:'Bob',lastName:'Jones',mobilePhone:'5550142'}]");
        // With MESSAGING as the landing page, menuFrame() is the MenuFragment that messagesList()
        // casts, so every test here depends on this setting.
        signIn("{deploymentModel:{landingPage:'MESSAGING'}}");
    }

    private ListView messagesList() {
        // The cast assumes the menu frame holds a MenuFragment; it would throw ClassCastException
        // under any other landing page.
        return ((MenuFragment) menuFrame()).getListView();
    }

    /** Bob writes, the push arrives and the conversation is opened from the messages list. */
    private void openConversationWithBob(String text) throws Exception {
        // Waiting for exactly one row before clicking row 0 ensures the click hits Bob's
        // conversation rather than an empty list.
        messageFromBob(text);
        push("NewText", null);
        await(() -> messagesList().getAdapter().getCount() == 1);
        messagesList().performItemClick(null, 0, 0);
        // Both checks are needed because the fragment can exist before its view is created, and
        // the later steps call findViewById on that view.
        await(() -> conversation() != null && conversation().getView() != null);
        settle();
    }

    @Test
    public void messagesAreSearchedFromTheirOwnToolbar() throws Exception {
        messageFromBob("Hello Alice");
        push("NewText", null);
        await(() -> messagesList().getAdapter().getCount() == 1);

        // The search item is looked up on the menu toolbar, not the content toolbar, because the
        // messages list lives in the menu frame.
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
        // Sending the activity to the background is what starts IMHeadService, which Robolectric
        // records instead of running.
        controller.pause().stop();
        Intent started = shadowOf(home.getApplication()).getNextStartedService();
        assertEquals(IMHeadService.class.getName(), started.getComponent().getClassName());
        // The recorded intent is replayed into a service built by hand, with flags 0 and start id
        // 1, so the service's own start logic runs against it.
        Robolectric.buildService(IMHeadService.class, started).create().startCommand(0, 1);
        messageFromBob("Are you there?");
        // Advances the main looper by 31 s of fake time so the service's scheduled work runs and
        // fetches Bob's message while the screen is away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await(() -> ChatManager.getInstance().getUnreadCount() == 1);

        controller.start().resume();
        // Returning to the foreground must stop the same service that going to the background
        // started.
        assertEquals(IMHeadService.class.getName(),
                shadowOf(home.getApplication()).getNextStoppedService().getComponent().getClassName());
        // back in front, the list shows what was fetched
        await(() -> messagesList().getAdapter().getCount() == 1);
    }

    @Test
    public void pushedMessageIsListedAndOpensItsConversation() throws Exception {
        messageFromBob("Hello Alice");
        push("NewText", null);
        await(() -> messagesList().getAdapter().getCount() == 1);
        // The row item's string form is checked to contain the text, so the row shows the message
        // body and not only the sender.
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

        // get can throw while the request is in flight, so a failure counts as "not yet" and the
        // poll keeps going instead of ending the test.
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
        // The voice button must launch speech recognition for a result; its intent is fed straight
        // back by receiveResult below.
        Intent speech = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // The recognizer's first result, "see you at noon", is expected to land unchanged in the
        // compose field.
        shadowOf(home).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("see you at noon"))));
        assertEquals("see you at noon", ((EditText) chat.findViewById(R.id.messageComposeEdtText)).getText().toString());

        for (int button : new int[]{R.id.sendMedia, R.id.sendMediaLayout}) {
            // Clearing the latest dialog before each click stops the second button's check from
            // passing on the dialog the first button opened.
            ShadowDialog.reset();
            chat.findViewById(button).performClick();
            assertEquals(home.getString(R.string.send_media), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
    }

    @Test
    public void emptyTextIsNotSent() throws Exception {
        openConversationWithBob("Hi");
        // The server's message text is captured before sending so that any new request would show
        // up as a difference.
        String before = get("messages");

        ((EditText) conversation().getView().findViewById(R.id.messageComposeEdtText)).setText("   ");
        conversation().getView().findViewById(R.id.sendMessage).performClick();
        settle();

        assertEquals(before, get("messages"));
    }

    @Test
    public void conversationCallsItsContact() throws Exception {
        // Advancing 21 s lets the delayed contact sync run so Bob, with his phone number, is in
        // the database before the call is placed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        await(() -> ((IrisApp) home.getApplication()).getDatabaseHelper().getContacts().size() == 1);
        openConversationWithBob("Call me");
        // opening the conversation reads it
        assertEquals(0, ChatManager.getInstance().getUnreadCount());

        Toolbar bar = home.findViewById(R.id.content_tool_bar);
        // The call item uses a custom action view, so that view is clicked rather than the menu
        // item itself.
        bar.getMenu().findItem(R.id.action_call).getActionView().performClick();

        await(() -> CallController2.getInstance().getCall() != null);
        // The call goes to Bob's mobilePhone from the seeded contact, which is why the sync above
        // has to finish first.
        assertEquals("5550142", CallController2.getInstance().getCall().getNumber());
    }

    @Test
    public void theHubOpensFromAConversationsSharedContentOnTheFirstStart() throws Exception {
        put("hub", "{enabled:true}");
        // Both the stored hub setting and HUB_ENABLED in the app settings are given before
        // restarting, and the shared content item is expected to be visible once the conversation
        // opens.
        restartWith("{deploymentModel:{landingPage:'MESSAGING'},appSettings:{HUB_ENABLED:true}}");
        openConversationWithBob("Look at this");

        Toolbar bar = home.findViewById(R.id.content_tool_bar);
        assertTrue(bar.getMenu().findItem(R.id.shared_content).isVisible());
        // The menu action is fired through performIdentifierAction, and the HubFragment is then
        // found by its tag.
        bar.getMenu().performIdentifierAction(R.id.shared_content, 0);
        settle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(HubFragment.TAG) != null);
    }

    @Test
    public void notificationLinkOpensTheMessagesConversation() throws Exception {
        messageFromBob("See you at 5");
        push("NewText", null);
        await(() -> ChatManager.getInstance().getChatWindows().size() == 1);
        // The first chat window's message id is the value a notification would carry in its
        // "msgId" extra.
        String msgId = ChatManager.getInstance().getChatWindows().get(0).getMsgId();

        // Delivering the intent to the running activity through newIntent mirrors tapping a
        // notification while the app is already open.
        controller.newIntent(new Intent(home, HomeScreenActivity.class).putExtra("msgId", msgId));
        await(() -> conversation() != null && conversation().getView() != null);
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
        // Sending from the new chat screen replaces it with the conversation for the recipient.
        await(() -> conversation() != null && conversation().getView() != null);
        // sent escaped (the server writes & as \\u0026 in its JSON)
        await(() -> get("messages").contains("fish \\u0026amp; chips?"));
        RecyclerView shown = conversation().getView().findViewById(R.id.chat_listView);
        // The RecyclerView only binds rows when it is measured and laid out, so each poll lays it
        // out at 800 px wide and up to 2000 px tall until the one sent message is bound.
        await(() -> {
            shown.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            shown.layout(0, 0, 800, shown.getMeasuredHeight());
            return shown.getChildCount() == 1;
        });
        // The view shows the text unescaped, "fish & chips?", even though the server holds the
        // escaped form.
        assertEquals("fish & chips?", ((TextView) shown.getChildAt(0).findViewById(R.id.message_body)).getText().toString());
        // the conversation is with the recipient, also when opened again from the list
        assertEquals("bob@127.0.0.1", conversationTitle());

        // Rows read "<conversation name>: <last text>"; for a one-to-one chat the name here is the
        // recipient's jid.
        assertListedAs("bob@127.0.0.1: fish & chips?");
        messagesList().performItemClick(null, 0, 0);
        await(() -> conversation() != null && conversation().getView() != null);
        settle();
        assertEquals("bob@127.0.0.1", conversationTitle());
    }

    @Test
    public void aServerThreadOpensFromItsLinkTitledByItsMembersAndTakesAReply() throws Exception {
        restartWith("{deploymentModel:{landingPage:'MESSAGING'},appSettings:{conversations_enabled:true}}");
        // Status 200 confirms the server accepted the two-member thread before its id is read
        // back.
        assertEquals(200, send(server, "POST", "conversations", "{members:['bob@127.0.0.1','carol@127.0.0.1'],text:'Plans?'}"));
        // Picks the first "windowId" value in the server's message JSON as the thread id that the
        // launch intent below refers to.
        Matcher thread = Pattern.compile("\"windowId\":\"([^\"]+)\"").matcher(get("messages"));
        assertTrue(thread.find());

        // The "launch-action" and "threadId" extras together are what open this thread from
        // outside the app.
        controller.newIntent(new Intent(home, HomeScreenActivity.class).putExtra("launch-action", "message").putExtra("threadId", thread.group(1)));
        await(() -> conversation() != null && conversation().getView() != null);
        settle();
        // The title joins the members' jids with ", ", in the order the thread listed them.
        assertEquals("bob@127.0.0.1, carol@127.0.0.1", conversationTitle());
        EditText compose = conversation().getView().findViewById(R.id.messageComposeEdtText);
        assertEquals(View.VISIBLE, compose.getVisibility());
        compose.setText("Friday");
        conversation().getView().findViewById(R.id.sendMessage).performClick();
        // split with limit -1 keeps trailing empty pieces, so n occurrences of the thread id give
        // n+1 pieces; 3 pieces means the id appears twice, once for "Plans?" and once for the
        // "Friday" reply.
        await(() -> get("messages").contains("Friday") && get("messages").split(thread.group(1), -1).length == 3);
    }

    @Test
    public void anSmsIsSentOnceItsNumberAndTextAreGiven() throws Exception {
        // Opens the new chat screen in the mode this test needs, which has an smsTo field next to
        // the compose text.
        home.launchChatFragment(false, 16, null);
        settle();
        View chat = home.getSupportFragmentManager().findFragmentByTag(NewChatFragment.TAG).getView();
        ((EditText) chat.findViewById(R.id.messageComposeEdtText)).setText("On my way");
        // Text alone is not enough: the send button stays disabled until a number is entered
        // below.
        assertTrue(!chat.findViewById(R.id.sendMessage).isEnabled());
        ((EditText) chat.findViewById(R.id.smsTo)).setText("5550142");
        assertTrue(chat.findViewById(R.id.sendMessage).isEnabled());
        chat.findViewById(R.id.sendMessage).performClick();
        // Both the recipient number and the SMS type have to appear in the server's messages for
        // the send to count.
        await(() -> get("messages").contains("\"to\":\"5550142\"") && get("messages").contains("\"type\":\"SMS\""));
    }

    @Test
    public void addingParticipantsWithoutAConversationClosesTheScreen() {
        // With this mode and a null conversation, the screen must close itself, leaving no
        // NewChatFragment behind its tag.
        home.launchChatFragment(false, 64, null);
        settle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(NewChatFragment.TAG) == null);
    }

    /** Back on the messages list, the one conversation is listed as the row says. */
    private void assertListedAs(String row) {
        // Backing out of the conversation returns to the messages list, where exactly one row is
        // expected.
        home.onBackPressed();
        settle();
        await(() -> messagesList().getAdapter().getCount() == 1);
        assertEquals(row, String.valueOf(messagesList().getAdapter().getItem(0)));
    }

    /** Writes the text to Bob and Dave from the new chat shown. */
    private void sendToBobAndDave(View chat, String text) {
        // Adding two recipients turns the message into a group send, whose server type depends on
        // what the chooser says.
        ContactsCompletionView to = chat.findViewById(R.id.to);
        to.addObject(contact("bob"));
        to.addObject(contact("dave"));
        ((EditText) chat.findViewById(R.id.messageComposeEdtText)).setText(text);
        chat.findViewById(R.id.sendMessage).performClick();
    }

    @Test
    public void aBroadcastChosenInTheChooserGoesOutAsABroadcast() throws Exception {
        View chat = openNewChat();
        // Tapping the title opens the chooser; checking new_broadcast must retitle the screen and
        // close the chooser again.
        chat.findViewById(R.id.toolbar_title).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.slidingLayer).getVisibility());
        ((CheckBox) chat.findViewById(R.id.new_broadcast)).setChecked(true);
        assertEquals(home.getString(R.string.new_broadcast), ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.slidingLayer).getVisibility());

        sendToBobAndDave(chat, "Lunch at noon?");
        await(() -> get("messages").contains("Lunch at noon?"));
        String sent = get("messages");
        // Either of the two broadcast types is accepted, but both recipients' jids must appear in
        // the sent data.
        assertTrue(sent.contains("\"type\":\"groupalert\"") || sent.contains("\"type\":\"groupbroadcast\""));
        assertTrue(sent.contains("bob@127.0.0.1") && sent.contains("dave@127.0.0.1"));
        // listed under the name its conversation shows
        assertListedAs(home.getString(R.string.broadcast) + ": Lunch at noon?");
    }

    @Test
    public void aMessageToSeveralIsListedAsGroupMessaging() throws Exception {
        // With no chooser option set, two recipients go out as "groupalias" and the row is named
        // with the group messaging string.
        sendToBobAndDave(openNewChat(), "Team lunch");
        await(() -> get("messages").contains("\"type\":\"groupalias\""));
        assertListedAs(home.getString(R.string.group_messaging) + ": Team lunch");
    }

    @Test
    public void aBroadcastToAllGoesToTheCompany() throws Exception {
        View chat = openNewChat();
        chat.findViewById(R.id.toolbar_title).performClick();
        ((CheckBox) chat.findViewById(R.id.broadcast_all)).setChecked(true);
        ((EditText) chat.findViewById(R.id.messageComposeEdtText)).setText("Office closed Monday");
        chat.findViewById(R.id.sendMessage).performClick();
        ((android.app.AlertDialog) dialogSaying("everyone at 127.0.0.1")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> get("messages").contains("Office closed Monday"));
        assertTrue(get("messages").contains("\"to\":\"127.0.0.1\""));
        assertListedAs(home.getString(R.string.company_broadcast) + ": Office closed Monday");
    }

    @Test
    public void pushedMessageBadgesTheMenuWhenMessagesAreNotTheLandingPage() throws Exception {
        // The web view landing page means messages are not shown, so unread mail can only be
        // signalled on the menu icon.
        restartWith("{deploymentModel:{landingPage:'WEB_VIEW',landingPageLink:{url:'http://127.0.0.1/home'}}}");
        Toolbar menuBar = home.findViewById(R.id.menu_tool_bar);
        // Before any message, the navigation icon is a plain drawable; a LayerDrawable is what the
        // badged icon becomes.
        assertTrue(!(menuBar.getNavigationIcon() instanceof LayerDrawable));

        messageFromBob("Ping");
        push("NewText", null);
        await(() -> ChatManager.getInstance().getUnreadCount() == 1);
        settle();
        assertTrue(menuBar.getNavigationIcon() instanceof LayerDrawable);
    }
}

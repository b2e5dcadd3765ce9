/*
 * Exercises calling through the home screen: the dial pad, the call banner and call screen,
 * conference and transfer, deep links, recent calls and the choice of dialing service. Each test
 * uses the config from setUpServer unless it puts its own, then launches the home screen. It
 * compares what the screens show with the server's call log, read as JSON text through get.
 * Helpers reach the call screen through the banner and lay out lists by hand so that their rows
 * can be read.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.call.CallController2;
import app.client.core.messaging.SessionManager;
import app.client.core.ui.CallDialogFragment;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.broadcloudpbx.connect.R;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

public class HomeCallTest extends HomeScreenTestBase {

    @Before
    public void setUpServer() throws Exception {
        // Runs before each test, so a test that puts its own config replaces this one before it
        // launches.
        put("config", "{deploymentModel:{landingPage:'MESSAGING'},callVoipEnabled:true,dialpadDisplayEnabled:true}");
    }

    private void dialFromThePad(String number) {
        openDrawerItem(1009);
        View pad = contentFrame().getView();
        ((EditText) pad.findViewById(R.id.dialpad_digits)).setText(number);
        pad.findViewById(R.id.dialpad_call).performClick();
        // Returns only once the server log shows an active call, so callers can use the call
        // straight away.
        await(() -> get("calls").contains("\"state\":\"active\""));
    }

    @Test
    public void callFromTheDialPadShowsTheBannerAndEndsFromTheCallScreen() throws Exception {
        launch();
        dialFromThePad("5550100");
        assertTrue(contentFrame() instanceof DialpadFragment);
        assertTrue(get("calls").contains("5550100"));

        home.onBackPressed();
        settle();
        View banner = home.findViewById(R.id.call_progress_bar);
        assertEquals(View.VISIBLE, banner.getVisibility());

        banner.performClick();
        settle();
        CallDialogFragment callScreen = (CallDialogFragment) home.getSupportFragmentManager().findFragmentByTag(CallDialogFragment.TAG);
        callScreen.getView().findViewById(R.id.call_hang_up).performClick();
        await(() -> get("calls").contains("\"state\":\"ended\""));
        assertFalse(CallController2.getInstance().hasActiveCall());
    }

    private View callScreenButton(int id) {
        // The call screen is opened afresh through the banner on each use, since earlier steps may
        // have closed it.
        home.findViewById(R.id.call_progress_bar).performClick();
        settle();
        CallDialogFragment callScreen = (CallDialogFragment) home.getSupportFragmentManager().findFragmentByTag(CallDialogFragment.TAG);
        return callScreen.getView().findViewById(id);
    }

    private void dialOnThePadShown(String number) {
        ((EditText) contentFrame().getView().findViewById(R.id.dialpad_digits)).setText(number);
        contentFrame().getView().findViewById(R.id.dialpad_call).performClick();
        settle();
    }

    /** The name and presence shown on the participants list's row. */
    private String participantRow(RecyclerView list, int position) {
        // Rows exist only after layout, so the list is measured at exactly 800 px wide and at most
        // 2000 px high; a position outside the laid-out rows has no view holder and throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Joins the row's name and presence text with a space, matching the expected string built
        // from the name and the busy presence string.
        return ((TextView) row.findViewById(R.id.participant_name)).getText() + " " + ((TextView) row.findViewById(R.id.participant_presence)).getText();
    }

    @Test
    public void theCallScreenJoinsAConferenceAndTransfersTheCall() throws Exception {
        put("directory", "[{jid:'dave@127.0.0.1',firstName:'Dave',lastName:'Doe',phoneNumber:'5550111'}]");
        launch();
        dialFromThePad("5550100");
        home.onBackPressed();
        settle();

        callScreenButton(R.id.call_conference).performClick();
        settle();
        dialOnThePadShown("5550111");
        await(() -> get("calls").contains("\"participants\":[\"5550111\"]"));
        assertTrue(CallController2.getInstance().isInCall());

        // The participant's presence is changed on the server during the call, and send must
        // return HTTP 200.
        assertEquals(200, send(server, "PUT", "presence/dave@127.0.0.1", "{showValue:'busy'}"));
        callScreenButton(R.id.call_participants).performClick();
        settle();
        ConferenceParticipantsFragment participants = (ConferenceParticipantsFragment)
                home.getSupportFragmentManager().findFragmentByTag(ConferenceParticipantsFragment.TAG);
        RecyclerView list = participants.getView().findViewById(R.id.recycler_view);
        // Two rows are expected once the list has an adapter, with the directory user's row at
        // position 1.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // a participant found only in the directory shows its name and presence, also after a
        // refresh, and is not added to the user's contacts
        String dave = "Dave Doe " + home.getString(R.string.presence_busy);
        await(() -> dave.equals(participantRow(list, 1)));
        // a refresh while another is loading lists each participant once
        participants.onRefresh();
        // The second refresh starts before the first has settled, and that overlap is the case the
        // count of two guards.
        participants.onRefresh();
        settle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(dave, participantRow(list, 1));
        assertEquals(0, ((IrisApp) home.getApplication()).getDatabaseHelper().getContacts().size());
        // its add-participant action shows, and its back arrow leads back
        Toolbar bar = home.findViewById(R.id.content_tool_bar);
        assertTrue(bar.getMenu().findItem(R.id.action_add).isVisible());
        assertTrue(bar.getNavigationIcon() != null);
        home.onBackPressed();
        settle();

        callScreenButton(R.id.call_transfer).performClick();
        settle();
        dialOnThePadShown("5550122");
        // The transfer must record its target on this call and end it, and no separate call to the
        // target may appear in the log.
        await(() -> get("calls").contains("\"transferredTo\":\"5550122\"") && get("calls").contains("\"state\":\"ended\""));
        assertFalse(CallController2.getInstance().hasActiveCall());
        assertFalse(get("calls").contains("\"number\":\"5550122\""));
    }

    @Test
    public void theParticipantsListClosesWhenTheCallEndsAlsoAfterTheAddScreenWasOpened() throws Exception {
        launch();
        dialFromThePad("5550100");
        home.onBackPressed();
        settle();
        callScreenButton(R.id.call_participants).performClick();
        settle();
        Toolbar bar = home.findViewById(R.id.content_tool_bar);
        // The add action is fired through the toolbar menu and opens a screen that replaces the
        // participants list; back must bring the list back.
        bar.getMenu().performIdentifierAction(R.id.action_add, 0);
        settle();
        assertFalse(contentFrame() instanceof ConferenceParticipantsFragment);
        home.onBackPressed();
        settle();
        assertTrue(contentFrame() instanceof ConferenceParticipantsFragment);

        CallController2.getInstance().hangUp();
        settle();
        // Ending the call must close the list even though it was shown again from the back stack.
        assertFalse(contentFrame() instanceof ConferenceParticipantsFragment);
    }

    @Test
    public void deepLinkCallsTheNumber() throws Exception {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class)
                .putExtra("launch_login", true).putExtra("launch-action", "call").putExtra("launch-type", "number")
                .putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList("+1 555 0100")));
        // The link gives the number with spaces, "+1 555 0100", and the call must go to
        // "+15550100" with the spaces dropped.
        launch(link);

        await(() -> get("calls").contains("+15550100"));
        Call call = CallController2.getInstance().getCall();
        assertEquals("+15550100", call.getNumber());

        // while the app runs, a link is called once
        CallController2.getInstance().hangUp();
        settle();
        // The second link reaches the running activity through newIntent, with only the recipient
        // changed.
        controller.newIntent(new Intent(link).putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList("5550177"))));
        await(() -> get("calls").contains("5550177"));
        settle();
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of matches even when a match ends the text: one match gives two pieces, hence
        // 1.
        assertEquals(1, get("calls").split("\"number\":\"5550177\"", -1).length - 1);
        assertTrue(CallController2.getInstance().isInCall());
    }

    @Test
    public void contactDeepLinkCallsTheNumberOfAUserFoundOnlyInTheDirectoryAndClosesItsProgressDialog() throws Exception {
        put("directory", "[{displayName:'Carol Diaz',jid:'carol@127.0.0.1',phoneNumber:'+15550123'}]");
        launch();
        // Waiting for a session token makes sure sign-in has finished before the link arrives.
        await(() -> SessionManager.getInstance().getToken() != null);
        Intent link = new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class)
                .putExtra("launch_login", true).putExtra("launch-action", "call").putExtra("launch-type", "contact")
                .putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList("carol@127.0.0.1")));
        controller.newIntent(link);
        // The recipient's jid is looked up in the directory, and its phone number is what the
        // server must record.
        await(() -> get("calls").contains("\"number\":\"+15550123\""));
        await(() -> !progressDialogShowing());

        // an unknown recipient is not called, and its progress dialog closes too
        CallController2.getInstance().hangUp();
        settle();
        controller.newIntent(new Intent(link).putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList("zed@127.0.0.1"))));
        settle();
        await(() -> !progressDialogShowing());
        assertFalse(get("calls").contains("zed@127.0.0.1"));
    }

    private boolean progressDialogShowing() {
        // getShownDialogs also lists dialogs that have since been dismissed, so isShowing is
        // checked as well.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing());
    }

    @Test
    public void theBannerFollowsTheCallAndTheRecentCallsShownReloadWhenItEnds() throws Exception {
        launch();
        dialFromThePad("5550123");
        openDrawerItem(1010);
        CallsFragment calls = (CallsFragment) contentFrame();
        await(() -> calls.getListView().getAdapter().getCount() == 1);
        assertTrue(String.valueOf(calls.getListView().getAdapter().getItem(0)).contains("active"));
        View banner = home.findViewById(R.id.call_progress_bar);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Advancing the main looper's clock by three seconds lets the banner's timer tick; the
        // pattern allows 0:02 to 0:09, since the call began slightly earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((TextView) home.findViewById(R.id.callProgressText)).getText().toString().matches("0:0[2-9]"));

        CallController2.getInstance().hangUp();
        settle();
        // The banner must hide as soon as hangUp has settled, while the list entry is awaited
        // because its reload may finish later.
        assertEquals(View.GONE, banner.getVisibility());
        await(() -> String.valueOf(calls.getListView().getAdapter().getItem(0)).contains("ended"));

        // opening recent calls again, while shown and after the details, reuses the screen
        openDrawerItem(1010);
        ((CallsFragment) contentFrame()).getListView().performItemClick(null, 0, 0);
        settle();
        home.onBackPressed();
        settle();
        openDrawerItem(1010);
        assertTrue(contentFrame() instanceof CallsFragment);
    }

    @Test
    public void thePhoneNetworkChosenAsDialingServiceHoldsAfterARestartAndTakesTheCalls() throws Exception {
        launch();
        openDrawerItem(1034);
        ArrayList<View> rows = new ArrayList<>();
        // findViewsWithText finds the row by the dialing-service string, and rows.get(0) throws if
        // no view shows that string.
        contentFrame().getView().findViewsWithText(rows, home.getString(R.string.dialing_service), View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        settle();
        ((CompoundButton) contentFrame().getView().findViewWithTag("voip")).setChecked(false);
        contentFrame().getView().findViewById(R.id.settings_save).performClick();
        settle();
        // the drawer's Use VoIP switch follows the choice
        assertFalse(((SlideMenuAdapter) ((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter()).findItem(1030).isChecked());

        // After the restart, dialing from the pad must hand off an ACTION_DIAL intent with a tel:
        // URI and place no call on the server.
        restart();
        openDrawerItem(1009);
        View pad = contentFrame().getView();
        ((EditText) pad.findViewById(R.id.dialpad_digits)).setText("5550188");
        pad.findViewById(R.id.dialpad_call).performClick();
        settle();
        Intent dialer = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:5550188", dialer.getDataString());
        assertFalse(get("calls").contains("5550188"));
    }

    @Test
    public void useVoipSwitchesOffAndOnAndTheAccountsCallOptionIsSaved() throws Exception {
        put("callOptions", "[{id:207}]");
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
        settle();
        SlideMenuAdapter drawer = (SlideMenuAdapter) ((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter();
        // The drawer item must start checked once the session is ready and settled.
        assertTrue(drawer.findItem(1030).isChecked());

        openDrawerItem(1030);
        await(() -> !drawer.findItem(1030).isChecked());
        // After the switch is turned off, the local outgoing option and the server's saved record
        // must each hold the value asserted here.
        assertEquals(1, CallSettings.getInstance().getOutgoingCallOption());
        await(() -> get("callOptions").contains("\"outgoingCallOption\":3"));

        openDrawerItem(1030);
        // A second toggle must turn the item back on.
        await(() -> drawer.findItem(1030).isChecked());
    }

    @Test
    public void callMyRoomCallsTheUsersRoom() throws Exception {
        // This config leaves out callVoipEnabled, and the room is called straight away with no
        // choice dialog.
        put("config", "{deploymentModel:{landingPage:'MESSAGING'}}");
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
        openDrawerItem(1002);
        await(() -> get("calls").contains("\"roomId\":\"alice@127.0.0.1\""));
    }

    @Test
    public void callMyRoomOffersVoiceOrVideoWhereVideoIsPossible() throws Exception {
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
        openDrawerItem(1002);
        // With VoIP on from setUpServer, a choice dialog comes first; item 1 must read as a video
        // call, and picking it sets the call type asserted below.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.video_call), choice.getListView().getAdapter().getItem(1).toString());
        shadowOf(choice).clickOnItem(1);
        await(() -> get("calls").contains("\"roomId\":\"alice@127.0.0.1\""));
        assertEquals(2, CallController2.getInstance().getCall().getCallType());
    }

    @Test
    public void aCallLinkWithoutANumberDialsNothing() throws Exception {
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
        // "tel:" carries an empty number; pausing around newIntent mirrors delivery to a running
        // activity, and the log must stay exactly empty.
        controller.pause().newIntent(new Intent(home, HomeScreenActivity.class).setAction("action_voice_call").setData(Uri.parse("tel:"))).resume();
        settle();
        assertEquals("{\"calls\":[]}", get("calls"));
    }

    @Test
    public void aMissedCallsIntentReloadsTheRecentCallsShown() throws Exception {
        launch();
        openDrawerItem(1010);
        ListView list = ((CallsFragment) contentFrame()).getListView();
        await(() -> list.getAdapter() != null);
        // The list starts empty, so the single row awaited below can come only from the reload
        // that the intent triggers.
        assertEquals(0, list.getAdapter().getCount());
        // a call to this user that was missed
        assertEquals(200, send(server, "POST", "calls", "{number:'5550166'}"));
        // delivered, as to a running app, while the home screen is paused
        controller.pause().newIntent(new Intent(home, HomeScreenActivity.class).setAction("action_missed_calls")).resume();
        await(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void theEndOfACallReloadsTheRecentCallsOffTheMainThread() throws Exception {
        put("config", "{deploymentModel:{landingPage:'RECENT_CALLS'},callVoipEnabled:true,dialpadDisplayEnabled:true}");
        launch();
        dialFromThePad("5550155");
        CallController2.getInstance().hangUp();
        await(() -> get("calls").contains("\"state\":\"ended\""));
        // Two seconds of main-looper time let any delayed reload run before the check that no
        // request went out on the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertNoRequestOnTheMainThread();
    }

    @Test
    public void callHistoryListsTheCallsMade() throws Exception {
        launch();
        dialFromThePad("5550199");
        CallController2.getInstance().hangUp();
        await(() -> get("calls").contains("\"state\":\"ended\""));

        openDrawerItem(1010);
        CallsFragment calls = (CallsFragment) home.getSupportFragmentManager().findFragmentByTag(CallsFragment.TAG);
        ListView list = calls.getListView();
        // The only call made here must be the single entry, shown with its number.
        await(() -> list.getAdapter().getCount() == 1);
        assertTrue(String.valueOf(list.getAdapter().getItem(0)).contains("5550199"));
    }
}

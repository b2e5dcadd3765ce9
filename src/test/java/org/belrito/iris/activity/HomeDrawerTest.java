/*
 * Robolectric tests of the home screen's navigation drawer: its items, the screens they open, its
 * shortcuts and how its contents follow the account config. Before each test a config with VoIP
 * and the dial pad enabled is stored and the app is launched; several tests then restart with a
 * different config to see the drawer rebuilt. shown() and tapRow() let a test find whatever screen
 * is on top and tap a row by its visible text, which the settings tests chain to walk from a
 * drawer item into nested screens.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.call.CallController2;
import app.client.core.messaging.SessionManager;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.AppearanceFragment;
import org.belrito.iris.fragments.CallForwardRingFragment;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.FollowMeFragment;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.ContactFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.PreferencesFragment;
import org.belrito.iris.fragments.SearchFragment;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

public class HomeDrawerTest extends HomeScreenTestBase {

    @Before
    public void signIn() throws Exception {
        // Here the config is stored and launch is called directly instead of signIn, so the drawer
        // options depend on the VoIP and dial pad flags set here.
        put("config", "{deploymentModel:{landingPage:'MESSAGING'},callVoipEnabled:true,dialpadDisplayEnabled:true}");
        launch();
    }


    /**
     * Uses the content frame when it holds a fragment and otherwise the last fragment the manager
     * knows of, which covers screens shown outside that frame.
     */
    private Fragment shown() {
        Fragment content = contentFrame();
        // This fallback assumes at least one fragment is attached; an empty list would throw
        // IndexOutOfBoundsException.
        return content != null ? content : home.getSupportFragmentManager().getFragments().get(
                home.getSupportFragmentManager().getFragments().size() - 1);
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        // Drawer item ids are paired by index with the screen class each must show, so the two
        // arrays must stay the same length and order.
        int[] ids = {1009, 1007, 1017, 1034, 1013, 1014, 1015, 1019};
        Class<?>[] screens = {DialpadFragment.class, SearchFragment.class, ContactFragment.class, CallSettingsFragment.class,
                CallForwardFragment.class, PersonalAssistantFragment.class, PreferencesFragment.class, AboutFragment.class};
        for (int i = 0; i < ids.length; i++) {
            openDrawerItem(ids[i]);
            // On failure the message names the id and the fragment actually shown.
            assertTrue(ids[i] + " shows " + shown(), screens[i].isInstance(shown()));
        }
    }

    @Test
    public void drawerOffersVoipShowsDoNotDisturbAndTheContactScreensOnceContactsArrive() throws Exception {
        await(() -> SessionManager.getInstance().getToken() != null);
        SlideMenuAdapter drawer = (SlideMenuAdapter) ((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter();
        // A positive position means the item is listed; a negative one, as checked for 1005 below,
        // means it is absent.
        assertTrue(drawer.getPositionForItem(1030) > 0);

        openDrawerItem(1034);
        ((CompoundButton) contentFrame().getView().findViewWithTag("dnd")).setChecked(true);
        contentFrame().getView().findViewById(R.id.settings_save).performClick();
        settle();
        // The subtitle is a string resource id, so it is compared with the id R.string.dnd_enabled
        // rather than text.
        assertEquals(R.string.dnd_enabled, drawer.findItem(1009).getSubtitle());

        assertTrue(drawer.getPositionForItem(1005) < 0);
        // Contacts only arrive on the server now, after the drawer was first built without the
        // 1005 and 1006 items.
        put("contacts", "[{id:'bob',jid:'bob@127.0.0.1',firstName:'Bob',lastName:'Jones',favorite:true}]");
        // the contact sync runs 20 s after the home screen came up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        await(() -> drawer.getPositionForItem(1005) > 0 && drawer.getPositionForItem(1006) > 0);
        // the rebuilt drawer still shows do-not-disturb and VoIP in force
        assertEquals(R.string.dnd_enabled, drawer.findItem(1009).getSubtitle());
        assertTrue(drawer.findItem(1030).isChecked());

        // and so does the next start
        restart();
        SlideMenuAdapter restarted = (SlideMenuAdapter) ((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter();
        await(() -> restarted.findItem(1009).getSubtitle() == R.string.dnd_enabled);
    }

    @Test
    public void theDrawersShortcutsPullCallOpenMoreAndCallTheRoom() throws Exception {
        await(() -> SessionManager.getInstance().getToken() != null);
        // Without the pull-call setting and an access code, the pull shortcut must show the error
        // dialog instead of calling.
        home.findViewById(R.id.shortcut_pull_call_layout).performClick();
        await(() -> dialogSaying(home.getString(R.string.pull_call_error)) != null);

        // The primary profile's access code "*11" is what the pull call is expected to dial once
        // callPullEnabled is set.
        put("featureAccessCodes", "{primaryProfile:{number:'*11'}}");
        restartWith("{deploymentModel:{landingPage:'MESSAGING'},callPullEnabled:true,callVoipEnabled:true,"
                + "ucConfiguration:{meetingInviteEnabled:true}}");
        home.findViewById(R.id.shortcut_pull_call_layout).performClick();
        await(() -> get("calls").contains("*11"));
        // Hanging up leaves no active call, so the shortcuts below start from a clean call state.
        CallController2.getInstance().hangUp();
        settle();

        home.findViewById(R.id.shortcut_more_layout).performClick();
        settle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // With meetingInviteEnabled, the first entry in the "more" dialog is the room invitation
        // copy.
        assertEquals(home.getString(R.string.copy_my_room_invitation), menu.getListView().getAdapter().getItem(0).toString());

        // A long click, not a normal click, places the room call, and the room id sent to the
        // server is the user's own jid.
        home.findViewById(R.id.shortcut_call_room_layout).performLongClick();
        await(() -> get("calls").contains("\"roomId\":\"alice@127.0.0.1\""));
    }

    @Test
    public void messagesOpenEachTimeFromTheDrawerOverRecentCalls() throws Exception {
        restartWith("{deploymentModel:{landingPage:'RECENT_CALLS'},callVoipEnabled:true}");
        // Opening the messages item twice checks that a second open from the drawer still replaces
        // recent calls with the MenuFragment.
        for (int i = 0; i < 2; i++) {
            openDrawerItem(1001);
            assertTrue(contentFrame() instanceof MenuFragment);
        }
    }

    /** Taps the row that reads the text on the screen shown. */
    private void tapRow(View screen, String text) {
        // Laying the screen out at 800 px wide and up to 3000 px tall makes list-backed screens
        // create their row views, which findViewsWithText searches.
        screen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        screen.layout(0, 0, 800, screen.getMeasuredHeight());
        ArrayList<View> rows = new ArrayList<>();
        screen.findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view with matching text is clicked; if none matches, get(0) throws and the
        // test fails there.
        rows.get(0).performClick();
        settle();
    }

    @Test
    public void settingsScreensOpenFromTheirRows() {
        // Entries are string resource names resolved at runtime with getIdentifier; a misspelt
        // name resolves to 0 and getString then throws.
        String[] rows = {"broadworks_anywhere", "call_from", "dialing_service"};
        Class<?>[] screens = {AnywhereFragment.class, CallFromFragment.class, DialingServiceFragment.class};
        for (int i = 0; i < rows.length; i++) {
            openDrawerItem(1034);
            tapRow(contentFrame().getView(), home.getString(home.getResources().getIdentifier(rows[i], "string", home.getPackageName())));
            assertTrue(rows[i], screens[i].isInstance(shown()));
        }
        openDrawerItem(1013);
        tapRow(contentFrame().getView(), home.getString(R.string.call_forward_no_answer));
        assertTrue(shown() instanceof CallForwardRingFragment);
        // The ring screen must offer the "forward4" field once opened from the no-answer row.
        assertTrue(shown().getView().findViewWithTag("forward4") != null);
        openDrawerItem(1013);
        tapRow(contentFrame().getView(), home.getString(R.string.follow_me));
        assertTrue(shown() instanceof FollowMeFragment);

        openDrawerItem(1015);
        tapRow(contentFrame().getView(), home.getString(R.string.appearance));
        assertTrue(shown() instanceof AppearanceFragment);

        // the location is added for the user's own number
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("phone_number", "5550123").commit();
        home.findViewById(R.id.presence_container).performClick();
        settle();
        tapRow(shown().getView(), home.getString(R.string.add_location));
        assertTrue(shown() instanceof AddLocationFragment);
        ((EditText) shown().getView().findViewWithTag("location:5550123")).setText("1 Main St");
        shown().getView().findViewById(R.id.settings_save).performClick();
        // The saved setting's key is the same "location:" plus number tag, carrying the entered
        // address.
        await(() -> get("callSettings").contains("\"location:5550123\":\"1 Main St\""));
    }

    @Test
    public void theAccountsAppSettingsFilterTheDrawer() throws Exception {
        restartWith("{deploymentModel:{landingPage:'MESSAGING'},dialpadDisplayEnabled:true,appSettings:{slide_menu_filtered:true}}");
        SlideMenuAdapter drawer = (SlideMenuAdapter) ((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter();
        // up to the landing page's item only the directory and the dial pad stay
        await(() -> drawer.getPositionForItem(1002) < 0);
        assertTrue(drawer.getPositionForItem(1009) > 0 && drawer.getPositionForItem(1007) > 0 && drawer.getPositionForItem(1013) > 0);

        // a config that no longer gives the setting leaves the drawer whole again
        restartWith("{deploymentModel:{landingPage:'MESSAGING'},dialpadDisplayEnabled:true}");
        SlideMenuAdapter unfiltered = (SlideMenuAdapter) ((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter();
        await(() -> unfiltered.getPositionForItem(1002) > 0);
    }

    @Test
    public void helpOpensTheHelpPageOutsideTheApp() {
        openDrawerItem(1020);
        // Help leaves the app: the started activity's data must be the help_url string.
        Intent help = Shadows.shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(home.getString(R.string.help_url), help.getDataString());
    }
}

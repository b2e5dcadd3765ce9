/*
 * Signs in through the home screen and checks that account settings, presence, voicemail, branding
 * and notifications pass between the screens and the server. Server records are read back as JSON
 * text with get and matched by substring. Conditions that depend on background work are waited for
 * with await rather than checked once.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.call.CallController2;
import app.client.core.manager.PresenceManager2;
import app.client.core.messaging.SessionManager;
import app.client.core.ui.VoiceMailFragment;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.fragments.SettingsFragment;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public class HomeAccountTest extends HomeScreenTestBase {

    private void signIn() throws Exception {
        // The shared sign-in for tests that need no config of their own: a messaging landing page
        // with VoIP calling on.
        signIn("{deploymentModel:{landingPage:'MESSAGING'},callVoipEnabled:true}");
    }

    @Test
    public void callSettingsAreSavedThroughTheEngine() throws Exception {
        signIn();
        openDrawerItem(1034);
        View screen = contentFrame().getView();
        CompoundButton dnd = screen.findViewWithTag("dnd");
        // The saved values reach the server as strings, so the check below matches "true" in
        // quotes.
        dnd.setChecked(true);
        ((EditText) screen.findViewWithTag("voicemailNumber")).setText("5550999");
        screen.findViewById(R.id.settings_save).performClick();

        await(() -> get("callSettings").contains("\"dnd\":\"true\""));
        assertTrue(CallController2.getInstance().isDndActive());
        // both fields of the save reach the server, the last write holding both
        settle();
        assertTrue(get("callSettings").contains("\"voicemailNumber\":\"5550999\""));

        // the toolbar's Save stores call forwarding
        openDrawerItem(1013);
        ((EditText) contentFrame().getView().findViewWithTag("forward201")).setText("5550166");
        home.findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_cancel).performClick();
        await(() -> get("callSettings").contains("5550166"));
    }

    @Test
    public void ownPresenceShowsInTheDrawerAndIsSetFromSettings() throws Exception {
        signIn();
        // The presence is set on the server first and then fetched explicitly, so the drawer has a
        // fresh value to show.
        put("presence/alice@127.0.0.1", "{showValue:'away'}");
        RecyclerView drawer = home.findViewById(R.id.RecyclerView);
        app.client.core.manager.PresenceManager2.getInstance().fetchPresence(null);
        await(() -> {
            // Each try rebinds and lays out row 0 again, since a RecyclerView updates its child
            // views only on layout.
            drawer.getAdapter().notifyItemChanged(0);
            drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
            drawer.layout(0, 0, 800, drawer.getMeasuredHeight());
            TextView presence = drawer.getChildAt(0).findViewById(R.id.presence_status);
            return "Away".contentEquals(presence.getText());
        });

        drawer.getChildAt(0).findViewById(R.id.presence_container).performClick();
        settle();
        // The presence row's click must leave a SettingsFragment under its tag; a null here would
        // fail at getListView.
        SettingsFragment settings = (SettingsFragment) home.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        ListView choices = settings.getListView();
        // the four choices and the add-location row
        await(() -> choices.getAdapter().getCount() == 5);
        // The item at position 2 is the one the server must then record as busy, and the screen
        // title must follow it.
        choices.performItemClick(null, 2, 2);
        await(() -> get("presence?ids=alice@127.0.0.1").contains("busy"));
        TextView title = settings.getView().findViewById(R.id.list_title);
        await(() -> title.getText().toString().contains("busy"));
    }

    @Test
    public void automaticLocationAsksForThePermissionAtSignInAndARefusalFallsBackToManual() throws Exception {
        // the permissions the start asks for otherwise
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
        // With audio and contacts granted beforehand, the location permission is the last one
        // requested, and the checks below read that request.
        signIn("{deploymentModel:{landingPage:'MESSAGING'},appSettings:{location_mode:'AUTOMATIC_LOCATION'}}");
        await(() -> Shadows.shadowOf(home).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(home).getLastRequestedPermission();
        assertEquals(1002, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);

        // The refusal is delivered by hand, because Robolectric shows no permission dialog; it
        // must switch the location mode to manual.
        home.onRequestPermissionsResult(1002, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PresenceManager2.LocationMode.MANUAL_LOCATION, PresenceManager2.getInstance().getLocationMode());
    }

    @Test
    public void automaticLocationWithThePermissionHeldStartsAgain() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("{deploymentModel:{landingPage:'MESSAGING'},appSettings:{location_mode:'AUTOMATIC_LOCATION'}}");
        // no crash on the way: the start signs in
        restart();
    }

    @Test
    public void voicemailIsListedWithItsCountAndBadge() throws Exception {
        // Both records are seeded before sign-in, so the first load already sees them.
        put("callSettings", "{voicemailNumber:'5550999',visualVoicemail:true}");
        put("voicemail", "{messages:[{id:'1',from:'Bob',isNew:true},{id:'2',from:'Carol',isNew:false}]}");
        signIn();
        // One of the two messages is marked new, so the new count is 1 while the title counts both
        // messages, giving (2).
        await(() -> CallController2.getInstance().getNewVoicemailCount() == 1);
        openDrawerItem(1025);

        VoiceMailFragment voicemail = (VoiceMailFragment) home.getSupportFragmentManager().findFragmentByTag(VoiceMailFragment.TAG);
        TextView title = voicemail.getView().findViewById(R.id.list_title);
        await(() -> "Voicemail (2)".contentEquals(title.getText()));

        // the counts follow what the screen shows
        put("voicemail", "{messages:[{id:'1',from:'Bob',isNew:true},{id:'2',from:'Carol',isNew:false},{id:'3',from:'Dave',isNew:true}]}");
        openDrawerItem(1025);
        TextView newTitle = contentFrame().getView().findViewById(R.id.list_title);
        await(() -> "Voicemail (3)".contentEquals(newTitle.getText()));
        // The third message is new too, so the title counts three while the new count rises to 2.
        assertEquals(2, CallController2.getInstance().getNewVoicemailCount());

        home.onBackPressed();
        settle();
        Toolbar menuBar = home.findViewById(R.id.menu_tool_bar);
        // Back on the main screen, the menu bar's navigation icon must be a LayerDrawable.
        assertTrue(menuBar.getNavigationIcon() instanceof LayerDrawable);
    }

    @Test
    public void serverBrandingColoursTheToolbars() throws Exception {
        put("branding", "{branding:{colors:[{name:'PrimaryBackground',hex:'#7B1FA2'}]}}");
        signIn();
        // The toolbar is checked only after a full teardown, resetProcess and a fresh launch, so
        // the colour must survive a restart.
        controller.pause().stop().destroy();
        resetProcess();
        launch();

        Toolbar menuBar = home.findViewById(R.id.menu_tool_bar);
        // The server's #7B1FA2 becomes the opaque ARGB value 0xFF7B1FA2, with the alpha byte FF in
        // front.
        assertEquals(0xFF7B1FA2, ((ColorDrawable) menuBar.getBackground()).getColor());
    }

    @Test
    public void systemNotificationShowsInThePanelAndOpensTheList() throws Exception {
        put("notifications", "[{code:1018,message:'Your plan changes on Monday'}]");
        signIn();
        await(() -> "Your plan changes on Monday".contentEquals(((TextView) home.findViewById(R.id.notification)).getText()));

        home.findViewById(R.id.more).performClick();
        // getNextStartedActivity returns the next intent Robolectric recorded as started, so this
        // checks which screen the more button opens without running that screen.
        assertEquals(SystemNotificationsActivity.class.getName(),
                Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}

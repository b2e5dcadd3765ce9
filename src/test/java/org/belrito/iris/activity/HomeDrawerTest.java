package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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

import java.time.Duration;
import java.util.ArrayList;

public class HomeDrawerTest extends HomeScreenTestBase {

    @Before
    public void signIn() throws Exception {
        put("config", "{deploymentModel:{landingPage:'MESSAGING'},callVoipEnabled:true,dialpadDisplayEnabled:true}");
        launch();
    }


    private Fragment shown() {
        Fragment content = contentFrame();
        return content != null ? content : home.getSupportFragmentManager().getFragments().get(
                home.getSupportFragmentManager().getFragments().size() - 1);
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        int[] ids = {1009, 1007, 1017, 1034, 1013, 1014, 1015, 1019};
        Class<?>[] screens = {DialpadFragment.class, SearchFragment.class, ContactFragment.class, CallSettingsFragment.class,
                CallForwardFragment.class, PersonalAssistantFragment.class, PreferencesFragment.class, AboutFragment.class};
        for (int i = 0; i < ids.length; i++) {
            openDrawerItem(ids[i]);
            assertTrue(ids[i] + " shows " + shown(), screens[i].isInstance(shown()));
        }
    }

    @Test
    public void drawerOffersVoipShowsDoNotDisturbAndTheContactScreensOnceContactsArrive() throws Exception {
        await(() -> SessionManager.getInstance().getToken() != null);
        SlideMenuAdapter drawer = (SlideMenuAdapter) ((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter();
        assertTrue(drawer.getPositionForItem(1030) > 0);

        openDrawerItem(1034);
        ((CompoundButton) contentFrame().getView().findViewWithTag("dnd")).setChecked(true);
        contentFrame().getView().findViewById(R.id.settings_save).performClick();
        settle();
        assertEquals(R.string.dnd_enabled, drawer.findItem(1009).getSubtitle());

        assertTrue(drawer.getPositionForItem(1005) < 0);
        put("contacts", "[{id:'bob',jid:'bob@127.0.0.1',firstName:'Bob',lastName:'Jones',favorite:true}]");
        // the contact sync runs 20 s after the home screen came up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        await(() -> drawer.getPositionForItem(1005) > 0 && drawer.getPositionForItem(1006) > 0);
    }

    /** Taps the row that reads the text on the screen shown. */
    private void tapRow(View screen, String text) {
        screen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        screen.layout(0, 0, 800, screen.getMeasuredHeight());
        ArrayList<View> rows = new ArrayList<>();
        screen.findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        settle();
    }

    @Test
    public void settingsScreensOpenFromTheirRows() {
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
        assertTrue(shown().getView().findViewWithTag("forward4") != null);
        openDrawerItem(1013);
        tapRow(contentFrame().getView(), home.getString(R.string.follow_me));
        assertTrue(shown() instanceof FollowMeFragment);

        openDrawerItem(1015);
        tapRow(contentFrame().getView(), home.getString(R.string.appearance));
        assertTrue(shown() instanceof AppearanceFragment);

        home.findViewById(R.id.presence_container).performClick();
        settle();
        tapRow(shown().getView(), home.getString(R.string.add_location));
        assertTrue(shown() instanceof AddLocationFragment);
    }

    @Test
    public void theAccountsAppSettingsFilterTheDrawer() throws Exception {
        controller.pause().stop().destroy();
        put("config", "{deploymentModel:{landingPage:'MESSAGING'},dialpadDisplayEnabled:true,appSettings:{slide_menu_filtered:true}}");
        resetProcess();
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
        SlideMenuAdapter drawer = (SlideMenuAdapter) ((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter();
        // up to the landing page's item only the directory and the dial pad stay
        await(() -> drawer.getPositionForItem(1002) < 0);
        assertTrue(drawer.getPositionForItem(1009) > 0 && drawer.getPositionForItem(1007) > 0 && drawer.getPositionForItem(1013) > 0);
    }

    @Test
    public void helpOpensTheHelpPageOutsideTheApp() {
        openDrawerItem(1020);
        Intent help = Shadows.shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(home.getString(R.string.help_url), help.getDataString());
    }
}

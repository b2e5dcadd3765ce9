package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.messaging.SessionManager;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.fragments.AboutFragment;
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

    @Test
    public void helpOpensTheHelpPageOutsideTheApp() {
        openDrawerItem(1020);
        Intent help = Shadows.shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(home.getString(R.string.help_url), help.getDataString());
    }
}

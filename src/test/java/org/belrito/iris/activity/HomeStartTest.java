package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.client.core.messaging.SessionManager;

import com.broadcloudpbx.connect.R;


import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeStartTest extends HomeScreenTestBase {

    private void launchWith(String landingPage) throws Exception {
        resetProcess();
        put("config", "{deploymentModel:{landingPage:'" + landingPage + "',landingPageLink:{url:'http://127.0.0.1/home'}}}");
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
    }

    @Test
    public void startSignsInAndOpensTheMessagesLandingPage() throws Exception {
        launchWith("MESSAGING");

        assertTrue(menuFrame() instanceof MenuFragment);
        assertEquals("alice@127.0.0.1", SessionManager.getInstance().getUserJid());
    }

    @Test
    public void landingPageFollowsTheDeploymentTarget() throws Exception {
        String[] targets = {"RECENT_CALLS", "DIAL_PAD", "WEB_VIEW"};
        Class<?>[] screens = {CallsFragment.class, DialpadFragment.class, WebViewFragment.class};
        for (int i = 0; i < targets.length; i++) {
            launchWith(targets[i]);
            controller.pause().stop().destroy();
            resetProcess();
            launch();
            assertTrue(targets[i], screens[i].isInstance(menuFrame()) || screens[i].isInstance(contentFrame()));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void signOutBroadcastClearsTheAccountAndCloses() throws Exception {
        launchWith("MESSAGING");

        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
        settle();

        assertTrue(home.isFinishing());
        assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("uUser", null));
        assertNull(SessionManager.getInstance().getToken());
    }

    private boolean signedOut() {
        return home.isFinishing()
                && PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("uUser", null) == null;
    }

    @Test
    public void signOutFromTheDrawerAndOnADisabledAccount() throws Exception {
        launchWith("MESSAGING");
        openDrawerItem(1021);
        assertTrue(signedOut());

        server.stop();
        startServer();
        launchWith("MESSAGING");
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
        settle();
        assertTrue(signedOut());
    }

    @Test
    public void serverErrorSignsOutOnlyWhenConfirmed() throws Exception {
        launchWith("MESSAGING");
        LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent(home.getString(R.string.ucaas_error)).putExtra("error_message", "Account suspended"));
        settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(!home.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(signedOut());
    }
}

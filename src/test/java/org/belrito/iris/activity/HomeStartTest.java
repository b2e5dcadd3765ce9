/*
 * Checks how the home screen starts and ends. It covers the sign-in and the landing page chosen by
 * the deployment config, and each way of signing out: broadcast, logout intent, drawer item,
 * confirmed server error and disabled account. It also covers recovery from an ended server
 * session, listener removal on destroy, and the minimum-version prompt. launchWith resets the
 * process and signs in with the given landing page; signedOut requires both a finishing screen and
 * a removed saved user.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.client.core.call.CallController2;
import app.client.core.manager.AppConfigManager;
import app.client.core.manager.ChatManager;
import app.client.core.messaging.SessionManager;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.MenuFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.widget.CallFeatureWidgetProvider;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

public class HomeStartTest extends HomeScreenTestBase {

    private void launchWith(String landingPage) throws Exception {
        // The reset comes first, so launchWith can be called again in a loop after the previous
        // screen is destroyed.
        resetProcess();
        signIn("{deploymentModel:{landingPage:'" + landingPage + "',landingPageLink:{url:'http://127.0.0.1/home'}}}");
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
            settle();
            // A target may place its fragment in either the menu frame or the content frame, so
            // both are accepted.
            assertTrue(targets[i], screens[i].isInstance(menuFrame()) || screens[i].isInstance(contentFrame()));
            // The screen is destroyed before the next pass, because launchWith starts a new screen
            // each time.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void signOutBroadcastClearsTheAccountAndCloses() throws Exception {
        launchWith("MESSAGING");

        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
        settle();

        assertTrue(home.isFinishing());
        // Sign-out must remove the saved user name that the base class stored, and it must clear
        // the session's token.
        assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("uUser", null));
        assertNull(SessionManager.getInstance().getToken());
    }

    private boolean signedOut() {
        return home.isFinishing()
                && PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("uUser", null) == null;
    }

    @Test
    public void aLogoutIntentToTheRunningHomeScreenSignsOutAndCloses() throws Exception {
        launchWith("MESSAGING");
        // newIntent hands the logout action to the running screen instead of starting a new one.
        controller.newIntent(new Intent("action_logout"));
        settle();
        assertTrue(signedOut());
    }

    @Test
    public void signOutFromTheDrawerEndsTheServerSessionAndTheWidgetShowsIt() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // The widget is created before launch, so its status can be read while signed in and again
        // after sign-out.
        int widget = widgets.createWidget(CallFeatureWidgetProvider.class, R.layout.widget_call_feature);
        launchWith("MESSAGING");
        settle();
        TextView status = widgets.getViewFor(widget).findViewById(R.id.widget_status);
        assertEquals(home.getString(R.string.widget_ready), status.getText().toString());
        // The token is kept before sign-out so the server can then be asked whether it still
        // accepts it.
        String token = SessionManager.getInstance().getToken();
        openDrawerItem(1021);
        assertTrue(signedOut());
        // Sign-out from the drawer shows no toast, unlike the disabled-account case.
        assertNull(ShadowToast.getTextOfLatestToast());
        status = widgets.getViewFor(widget).findViewById(R.id.widget_status);
        assertEquals(home.getString(R.string.widget_signed_out), status.getText().toString());
        // The server's 401 for the old token is awaited rather than read at once, so the session
        // may end after the screen has finished.
        await(() -> {
            try {
                HttpURLConnection get = (HttpURLConnection) new URL(server.getUrl() + "messages").openConnection();
                get.setRequestProperty("Authorization", token);
                return get.getResponseCode() == 401;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void serverRefusalsOfASignedInRequest() throws Exception {
        launchWith("MESSAGING");
        // an ended session is signed in again, and the fetch goes on with the new token
        String token = SessionManager.getInstance().getToken();
        messageFromBob("Still there?");
        // The logout POST carries the app's current token, so it is that session which ends.
        assertEquals(200, send(server, "POST", "logout", ""));
        push("NewText", null);
        // Both must hold together: a token different from the kept one, and Bob's message in a
        // single chat window.
        await(() -> !token.equals(SessionManager.getInstance().getToken()) && ChatManager.getInstance().getChatWindows().size() == 1);
        assertTrue(!home.isFinishing());

        // a disabled account is signed out
        put("account", "{disabled:true}");
        // The next push makes the app meet the disabled account while it is still signed in.
        push("NewText", null);
        await(this::signedOut);
        assertEquals(home.getString(R.string.account_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDisabledAccountAtStartIsSignedOutAndTold() throws Exception {
        // The account is disabled before the first launch, so the sign-out comes during start-up
        // rather than after a push.
        put("account", "{disabled:true}");
        put("config", "{deploymentModel:{landingPage:'MESSAGING'}}");
        launch();
        await(this::signedOut);
        assertEquals(home.getString(R.string.account_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDestroyedHomeScreenStopsListeningToTheSession() throws Exception {
        launchWith("MESSAGING");
        // After launch the screen must be among CallController2's session listeners, and after
        // destroy it must be gone from them.
        assertTrue(CallController2.getInstance().getSessionListeners().contains(home));
        controller.pause().stop().destroy();
        assertTrue(!CallController2.getInstance().getSessionListeners().contains(home));
    }

    @Test
    public void serverErrorSignsOutOnlyWhenConfirmed() throws Exception {
        launchWith("MESSAGING");
        // A ucaas_error broadcast with a message only opens a dialog. The screen stays until the
        // positive button is pressed.
        LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent(home.getString(R.string.ucaas_error)).putExtra("error_message", "Account suspended"));
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(!home.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(signedOut());
    }

    @Test
    public void anOutdatedAppStopsAtTheUpgradeChoice() throws Exception {
        // With minimumAppVersion set, the prompt must appear, and no user profile may be loaded
        // while it waits.
        put("config", "{deploymentModel:{landingPage:'MESSAGING'},minimumAppVersion:'4.10'}");
        launch();
        await(() -> dialogSaying("newer version") != null);
        assertNull(AppConfigManager.getInstance().getUserProfile());

        ((AlertDialog) dialogSaying("newer version")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the prompt is declined, start-up goes on and the profile loads.
        await(() -> AppConfigManager.getInstance().getUserProfile() != null);

        controller.pause().stop().destroy();
        resetProcess();
        launch();
        await(() -> dialogSaying("newer version") != null);
        ((AlertDialog) dialogSaying("newer version")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After a fresh start the prompt returns. Accepting it opens the app's market page and
        // leaves the profile unloaded.
        settle();
        assertEquals("market://details?id=com.broadcloudpbx.connect", shadowOf(home).getNextStartedActivity().getDataString());
        assertNull(AppConfigManager.getInstance().getUserProfile());
    }
}

/*
 * Checks the home screen's expiry warnings: a password near its end raises a dialog, an expired
 * one starts the update-password page, and a sign-in near its end is warned after a restart. Each
 * case puts the config and profile on the server, launches, and waits. Between launches it
 * destroys the screen and resets the process, so the next launch starts over against the changed
 * documents.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.client.core.messaging.SessionManager;

import com.broadcloudpbx.connect.R;

import org.junit.Test;
import org.robolectric.Shadows;

public class HomeExpiryTest extends HomeScreenTestBase {

    @Test
    public void passwordExpiringSoonIsWarnedAndAnExpiredOneOpensTheUpdatePage() throws Exception {
        put("config", "{deploymentModel:{landingPage:'MESSAGING'},passwordExpiryWarnBeforeDays:7}");
        put("profile", "{userId:'alice',firstName:'Alice',lastName:'Smith',passwordExpiresDays:'3'}");
        launch();
        await(() -> dialogSaying("Your password expires in 3 days.") != null);

        // The first screen is destroyed and the process reset before the profile changes, so the
        // second launch signs in afresh and meets passwordExpiresDays of 0.
        controller.pause().stop().destroy();
        resetProcess();
        put("profile", "{userId:'alice',firstName:'Alice',lastName:'Smith',passwordExpiresDays:'0'}");
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
        Intent update = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(home.getString(R.string.update_password_url), update.getDataString());
    }

    @Test
    public void signInExpiringWithinTheWarningDaysIsWarned() throws Exception {
        put("config", "{deploymentModel:{landingPage:'MESSAGING'},tokenExpiryWarnBeforeDays:3}");
        put("tokenLifetime", "172800");
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
        controller.pause().stop().destroy();
        resetProcess();

        // The warning is awaited only after the restart. The assertion accepts either 1 or 2 days,
        // both within the tokenExpiryWarnBeforeDays of 3.
        launch();
        await(() -> dialogSaying("Your sign-in expires in") != null);
        assertTrue(dialogSaying("1 days") != null || dialogSaying("2 days") != null);
    }
}

package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import app.client.core.messaging.SessionManager;

import com.broadcloudpbx.connect.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class HomeExpiryTest extends HomeScreenTestBase {

    /** The messages of the dialogs shown so far, one a line. */
    private String dialogMessage() {
        StringBuilder messages = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.findViewById(android.R.id.message) != null) {
                messages.append(((TextView) dialog.findViewById(android.R.id.message)).getText()).append('\n');
            }
        }
        return messages.toString();
    }

    @Test
    public void passwordExpiringSoonIsWarnedAndAnExpiredOneOpensTheUpdatePage() throws Exception {
        put("config", "{deploymentModel:{landingPage:'MESSAGING'},passwordExpiryWarnBeforeDays:7}");
        put("profile", "{userId:'alice',firstName:'Alice',lastName:'Smith',passwordExpiresDays:'3'}");
        launch();
        await(() -> dialogMessage().contains("Your password expires in 3 days."));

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

        launch();
        await(() -> dialogMessage().contains("Your sign-in expires in"));
        assertTrue(dialogMessage().contains("1 days") || dialogMessage().contains("2 days"));
    }
}

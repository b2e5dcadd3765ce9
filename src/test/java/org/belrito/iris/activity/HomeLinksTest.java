package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import app.client.core.call.CallController2;
import app.client.core.messaging.SessionManager;

import com.broadcloudpbx.connect.R;

import org.junit.Test;
import org.robolectric.Shadows;

public class HomeLinksTest extends HomeScreenTestBase {


    @Test
    public void webLinkOpensWithTheUsersDetailsFilledIn() throws Exception {
        put("config", "{deploymentModel:{landingPage:'MESSAGING'},linkBean:{type:'direct',enabled:true,links:["
                + "{url:'http://127.0.0.1/portal?jid=%(JID)&name=%(FirstName)',target:'ext',ref:'portal'}]}}");
        put("profile", "{userId:'alice',impId:'alice@127.0.0.1',firstName:'Alice',lastName:'Smith'}");
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);

        openDrawerItem(1018);
        Intent page = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://127.0.0.1/portal?jid=alice@127.0.0.1&name=Alice", page.getDataString());
    }

    @Test
    public void pullCallDialsTheFeatureAccessCode() throws Exception {
        put("featureAccessCodes", "{primaryProfile:{number:'*11'}}");
        signIn("{deploymentModel:{landingPage:'MESSAGING'},callPullEnabled:true,callVoipEnabled:true}");
        settle();

        openDrawerItem(1029);
        await(() -> CallController2.getInstance().getCall() != null);
        assertEquals("*11", CallController2.getInstance().getCall().getNumber());
    }
}

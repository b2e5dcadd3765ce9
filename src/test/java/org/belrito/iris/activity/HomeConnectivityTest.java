package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import app.client.core.messaging.SessionManager;

import com.broadcloudpbx.connect.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class HomeConnectivityTest extends HomeScreenTestBase {

    private void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        home.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        settle();
    }

    @Test
    public void offlineBannerShowsWhileOffAndTheSessionIsRenewedWhenBack() throws Exception {
        put("config", "{deploymentModel:{landingPage:'MESSAGING'}}");
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
        String firstToken = SessionManager.getInstance().getToken();

        network(false);
        assertEquals(View.VISIBLE, home.findViewById(R.id.network_error_bar).getVisibility());

        network(true);
        assertEquals(View.GONE, home.findViewById(R.id.network_error_bar).getVisibility());
        await(() -> !firstToken.equals(SessionManager.getInstance().getToken()));
        assertNotEquals(null, SessionManager.getInstance().getToken());
    }
}

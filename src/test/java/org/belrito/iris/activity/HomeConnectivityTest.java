/*
 * Robolectric test of how the home screen reacts when the network drops and comes back. network()
 * sets the active NetworkInfo through the ConnectivityManager shadow and sends the connectivity
 * broadcast so the activity re-reads it. The single test goes offline, lets a message and a notice
 * build up on the server, then reconnects and expects the offline banner to hide, a new session
 * token and both pending items to show.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.client.core.messaging.SessionManager;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.fragments.MenuFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

public class HomeConnectivityTest extends HomeScreenTestBase {

    /**
     * The NetworkInfo's detailed state and state both follow the flag, so the activity sees either
     * a connected Wi-Fi network or a disconnected one.
     */
    private void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Changing the shadow alone is not noticed; the broadcast is what makes registered
        // receivers check connectivity again.
        home.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        settle();
    }

    @Test
    public void offlineBannerShowsWhileOffAndTheSessionIsRenewedWhenBack() throws Exception {
        signIn("{deploymentModel:{landingPage:'MESSAGING'}}");
        // Kept so the reconnect can be shown to have fetched a different token.
        String firstToken = SessionManager.getInstance().getToken();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        network(false);
        assertEquals(View.VISIBLE, home.findViewById(R.id.network_error_bar).getVisibility());
        assertFalse(home.isOnline());
        // This message and notification are stored while offline, so they can only show up through
        // what reconnecting fetches.
        messageFromBob("While you were away");
        put("notifications", "[{code:1018,message:'Maintenance tonight'}]");

        network(true);
        assertEquals(View.GONE, home.findViewById(R.id.network_error_bar).getVisibility());
        assertTrue(home.isOnline());
        // A changed token proves the session was renewed after reconnecting, not only that the
        // banner hid.
        await(() -> !firstToken.equals(SessionManager.getInstance().getToken()));
        assertNotEquals(null, SessionManager.getInstance().getToken());
        // what arrived meanwhile is listed, and the notice shows in the panel
        ListView messages = ((MenuFragment) menuFrame()).getListView();
        await(() -> messages.getAdapter().getCount() == 1);
        await(() -> "Maintenance tonight".contentEquals(((TextView) home.findViewById(R.id.notification)).getText()));
    }
}

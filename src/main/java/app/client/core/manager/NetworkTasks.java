/*
 * Starts the notification sync on the io scheduler when the network returns, because
 * SyncManager.sync makes a blocking request.
 */
package app.client.core.manager;

import io.reactivex.schedulers.Schedulers;

/**
 * Work that waits for the network: run again once it is back.
 */
public class NetworkTasks {

    public static void onNetworkAvailable() {
        Schedulers.io().scheduleDirect(() -> SyncManager.getInstance().sync());
    }
}

/*
 * Listens for network availability on behalf of WalkieService. Each time a network becomes
 * available, it posts a DeferredTask kind 1 to the service's main handler.
 */
package app.walkie.ui;

import android.net.ConnectivityManager;
import android.net.Network;

import com.renmetro.walkie.WalkieService;

public final class WalkieNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final WalkieService walkieService;

    public WalkieNetworkCallback(WalkieService walkieService) {
        this.walkieService = walkieService;
    }

    @Override
    public final void onAvailable(Network network) {
        // Posting hands the work to mainHandler's thread instead of running it inside the network
        // callback.
        this.walkieService.mainHandler.post(new DeferredTask(1, this));
    }
}

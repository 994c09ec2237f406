package network;

import android.net.ConnectivityManager;
import android.net.Network;

import com.cyvonor.app.LumiVpnService;
import com.cyvonor.app.MainActivity;

/**
 * Network callbacks of the app; kind picks the owner. Kind 0 (MainActivity): activeNetwork
 * follows the underlying non-VPN network, for the HTTP requests that bypass the tunnel. Kind 1
 * (LumiVpnService, the default network): a switch to another network is passed on to the core
 * through onNetworkChanged; lastNetworkKey keeps the network last seen.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {

    public final int kind;
    public final Object owner;

    public NetworkWatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onAvailable(Network network) {
        switch (this.kind) {
            // Replaced on every onAvailable, so the network that became available last is used.
            case 0:
                ((MainActivity) this.owner).activeNetwork = network;
                return;
            default:
                LumiVpnService service = (LumiVpnService) this.owner;
                // Network.toString gives the network's id, which serves as the key.
                String key = network.toString();
                // A repeated onAvailable for the network already seen does not notify. While
                // watching is off, the key is not updated either.
                if (service.networkWatchActive && !key.equals(service.lastNetworkKey)) {
                    service.lastNetworkKey = key;
                    LumiVpnService.onNetworkChanged(service, "available " + key);
                }
                return;
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.owner;
                // Only the network in use is cleared; losing another one leaves activeNetwork as
                // it is.
                if (network.equals(activity.activeNetwork)) {
                    activity.activeNetwork = null;
                }
                return;
            default:
                LumiVpnService service = (LumiVpnService) this.owner;
                if (service.networkWatchActive) {
                    // The key is reset, so the next available network is reported even if it is
                    // the one just lost.
                    service.lastNetworkKey = "";
                    // A loss is passed on whenever watching is on, without comparing keys.
                    LumiVpnService.onNetworkChanged(service, "lost " + network);
                }
                return;
        }
    }
}

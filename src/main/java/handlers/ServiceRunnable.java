package handlers;

import app.bridge.VpnServiceTask;

import com.cyvonor.app.LumiVpnService;

/**
 * The traffic ticker (LumiVpnService.trafficTicker): while the session is active it queues
 * VpnServiceTask mode 1 once a second and posts itself again.
 */
public final class ServiceRunnable implements Runnable {

    public final int kind;
    public final LumiVpnService service;

    public ServiceRunnable(int kind, LumiVpnService lumiVpnService) {
        this.kind = kind;
        this.service = lumiVpnService;
    }

    @Override
    public final void run() {
        LumiVpnService lumiVpnService = this.service;
        // releaseResources clears the flag and removes this runnable, so a torn-down session
        // stops ticking.
        if (!lumiVpnService.networkWatchActive) {
            return;
        }
        lumiVpnService.submitTask(new VpnServiceTask(lumiVpnService, 1));
        lumiVpnService.mainHandler.postDelayed(this, 1000L);
    }
}

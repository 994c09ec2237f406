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

    public ServiceRunnable(int kind, LumiVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        // releaseResources clears the flag and removes this runnable, so a torn-down session
        // stops ticking.
        if (!service.networkWatchActive) {
            return;
        }
        service.submitTask(new VpnServiceTask(service, 1));
        // The next tick is posted only after this run, so runs never overlap and there is one per
        // second.
        service.mainHandler.postDelayed(this, 1000L);
    }
}

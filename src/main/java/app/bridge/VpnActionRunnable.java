package app.bridge;

import com.cyvonor.app.LumiVpnService;

/**
 * mode 0 hands the network-change work to the service task queue; any other mode tears down right
 * here.
 */
public final class VpnActionRunnable implements Runnable {

    public final int mode;
    public final LumiVpnService service;

    public VpnActionRunnable(LumiVpnService lumiVpnService, int i) {
        this.mode = i;
        this.service = lumiVpnService;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LumiVpnService lumiVpnService = this.service;
                LumiVpnService current = LumiVpnService.instance;
                // Runs VpnServiceTask mode 0 through submitTask instead of directly in run.
                lumiVpnService.submitTask(new VpnServiceTask(lumiVpnService, 0));
                return;
            default:
                LumiVpnService lumiVpnService2 = this.service;
                LumiVpnService running = LumiVpnService.instance;
                // Unlike DisconnectTask, this path sets status without comparing startId and posts
                // no state update.
                lumiVpnService2.releaseResources();
                LumiVpnService.status = "disconnected";
                return;
        }
    }
}

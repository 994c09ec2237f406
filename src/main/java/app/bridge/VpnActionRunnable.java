/*
 * Runnable for the service: mode 0 queues a network-change notice to the core through submitTask,
 * and any other mode releases resources and marks the status disconnected.
 */
package app.bridge;

import com.cyvonor.app.LumiVpnService;

public final class VpnActionRunnable implements Runnable {

    public final int mode;
    public final LumiVpnService service;

    public VpnActionRunnable(LumiVpnService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                service.submitTask(new VpnServiceTask(service, 0));
                return;
            default:
                service.releaseResources();
                LumiVpnService.status = "disconnected";
                return;
        }
    }
}

package state;

import android.app.Service;

import com.cyvonor.app.LumiVpnService;

/**
 * Posted to the main thread once a session has ended (kind 3): the service leaves the foreground
 * and stops itself, unless a later start request has taken over startId.
 */
public final class StateRunnable implements Runnable {

    public final int startId;
    public final int kind;
    public final LumiVpnService service;

    public StateRunnable(int startId, int kind, LumiVpnService service) {
        this.startId = startId;
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        // If a newer start has changed service.startId, the ended session's stop is skipped. Other
        // kinds do nothing here.
        if (this.kind == 3 && service.startId == this.startId) {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            // stopSelf with an id also stops only when that id is the service's latest start.
            service.stopSelf(this.startId);
        }
    }
}

package app.bridge;

import com.cyvonor.app.LumiVpnService;

import state.StateRunnable;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Tears down the service for one request id and reports the outcome on the main thread.
 */
public final class DisconnectTask implements Function0 {

    public final LumiVpnService service;
    public final int requestId;

    public DisconnectTask(LumiVpnService lumiVpnService, int i) {
        this.service = lumiVpnService;
        this.requestId = i;
    }

    @Override
    public final Object invoke() {
        LumiVpnService lumiVpnService = this.service;
        int id = this.requestId;
        lumiVpnService.releaseResources();
        // Status is reset only when no later start has taken over startId; a stale disconnect must
        // not mark a newer session disconnected.
        if (lumiVpnService.startId == id) {
            LumiVpnService.status = "disconnected";
        }
        lumiVpnService.mainHandler.post(new StateRunnable(id, 3, lumiVpnService));
        Unit unit = Unit.INSTANCE;
        LumiVpnService current = LumiVpnService.instance;
        return unit;
    }
}

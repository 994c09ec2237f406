/*
 * Background action that releases the service's resources and then posts a state update for its
 * request id to the main handler.
 */
package app.bridge;

import com.cyvonor.app.LumiVpnService;

import state.StateRunnable;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DisconnectTask implements Function0 {

    public final LumiVpnService service;
    public final int requestId;

    public DisconnectTask(LumiVpnService service, int requestId) {
        this.service = service;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke() {
        service.releaseResources();
        // Status is set to disconnected only while this request's id still matches the service's
        // startId, so an old disconnect does not overwrite the status of a newer start; the state
        // update is posted either way.
        if (service.startId == requestId) {
            LumiVpnService.status = "disconnected";
        }
        service.mainHandler.post(new StateRunnable(requestId, 3, service));
        return Unit.INSTANCE;
    }
}

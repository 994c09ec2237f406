package app.bridge;

import com.cyvonor.app.LumiVpnService;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The runner that LumiVpnService.runAsync queues on its executor (kind 4): runs the task there,
 * then hands its result to the callback on the main thread. A task that throws gives null.
 */
public final class AsyncTaskRunnable implements Runnable {

    public final Function0 task;
    public final LumiVpnService service;
    public final Function1 callback;
    public final int kind;

    public AsyncTaskRunnable(Function0 task, LumiVpnService service, Function1 callback, int kind) {
        this.task = task;
        this.service = service;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Runs on the executor thread. Any Throwable, Error included, becomes a null result, so
        // the callback is always called.
        Object result;
        try {
            result = this.task.invoke();
        } catch (Throwable ignored) {
            result = null;
        }
        // A final copy for the lambda, which cannot capture the reassigned result.
        Object value = result;
        // The callback runs on the main thread, whichever thread ran the task.
        this.service.mainHandler.post(() -> this.callback.invoke(value));
    }
}

package tasks;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Small runnables that LumiVpnService and UrlTestRunnable hand to an executor or a handler; kind
 * picks the branch: 14 runs a task, 15 gives a callback no result, 16 answers a call with true.
 */
public final class DispatchRunnable implements Runnable {

    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // The task's return value is dropped.
            case 14:
                ((Function0) this.target).invoke();
                return;
            case 15:
                // The executor was shut down before the task ran: the callback gets null and
                // answers with its fallback value.
                ((Function1) this.target).invoke(null);
                return;
            // Any kind other than 14 and 15 answers true.
            default:
                ((Result) this.target).success(Boolean.TRUE);
                return;
        }
    }
}

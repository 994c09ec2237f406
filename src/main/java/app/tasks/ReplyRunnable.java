/*
 * Delivers one value to a Flutter channel endpoint when run: kind 10 sends the argument as an
 * event on an EventSink, while kinds 11 and 12 complete a MethodChannel Result with a String or a
 * HashMap.
 */
package app.tasks;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;

/**
 * One runnable type for small tasks posted to the main thread. kind selects the branch, target and
 * argument are cast to whatever that branch expects (a mismatch throws ClassCastException).
 */
public final class ReplyRunnable implements Runnable {

    /**
     * Any value other than 10, 11 or 12 makes run do nothing.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public ReplyRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 10:
                {
                    EventSink sink = (EventSink) this.target;
                    Object event = this.argument;
                    // Unlike kinds 11 and 12, an exception thrown by the sink here propagates out
                    // of run.
                    sink.success(event);
                    return;
                }
            case 11:
                {
                    Result result = (Result) this.target;
                    String value = (String) this.argument;
                    // Only the success call is guarded, so anything the Result throws is
                    // swallowed, while a failed cast above still escapes.
                    try {
                        result.success(value);
                        return;
                    } catch (Throwable unused) {
                        return;
                    }
                }
            case 12:
                {
                    Result result = (Result) this.target;
                    HashMap value = (HashMap) this.argument;
                    try {
                        result.success(value);
                        return;
                    } catch (Throwable unused) {
                        return;
                    }
                }
        }
    }
}

/*
 * Passes a background action's result to a Flutter MethodChannel Result, turning it by mode into
 * the string or boolean that the Dart side receives.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ResultCallback implements Function1 {

    public final Result callback;
    public final int mode;

    public ResultCallback(Result callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object result) {
        // Modes 0 and 1 map Boolean true to "ok" and anything else, including null, to "fail".
        // Mode 2 replaces a null speed pair with "0,0", mode 3 ignores its value and answers true,
        // and mode 4 replaces a null exit IP with an empty string. Any other mode treats the value
        // as log text, with a fixed fallback for null. Each cast assumes the value type for that
        // mode, and a mismatch throws ClassCastException.
        switch (this.mode) {
            case 0:
                Boolean selected = (Boolean) result;
                this.callback.success(Intrinsics.areEqual(selected, Boolean.TRUE) ? "ok" : "fail");
                return Unit.INSTANCE;
            case 1:
                Boolean modeSet = (Boolean) result;
                this.callback.success(Intrinsics.areEqual(modeSet, Boolean.TRUE) ? "ok" : "fail");
                return Unit.INSTANCE;
            case 2:
                String speeds = (String) result;
                if (speeds == null) {
                    speeds = "0,0";
                }
                this.callback.success(speeds);
                return Unit.INSTANCE;
            case 3:
                String ignored = (String) result;
                this.callback.success(Boolean.TRUE);
                return Unit.INSTANCE;
            case 4:
                String exitIp = (String) result;
                if (exitIp == null) {
                    exitIp = "";
                }
                this.callback.success(exitIp);
                return Unit.INSTANCE;
            default:
                String log = (String) result;
                if (log == null) {
                    log = "(读取失败)";
                }
                this.callback.success(log);
                return Unit.INSTANCE;
        }
    }
}

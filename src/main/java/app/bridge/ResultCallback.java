package app.bridge;

import com.cyvonor.app.MainActivity;

import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Turns a background task result into a channel reply; mode picks the conversion.
 */
public final class ResultCallback implements Function1 {

    public final Result callback;
    public final int mode;

    public ResultCallback(Result methodResult, int i) {
        this.mode = i;
        this.callback = methodResult;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                Boolean bool = (Boolean) obj;
                int i = MainActivity.defaultFlag;
                // Only Boolean.TRUE counts as success; null or false both reply "fail".
                this.callback.success(Intrinsics.areEqual(bool, Boolean.TRUE) ? "ok" : "fail");
                return Unit.INSTANCE;
            case 1:
                Boolean bool2 = (Boolean) obj;
                int i2 = MainActivity.defaultFlag;
                this.callback.success(Intrinsics.areEqual(bool2, Boolean.TRUE) ? "ok" : "fail");
                return Unit.INSTANCE;
            case 2:
                String str = (String) obj;
                int i3 = MainActivity.defaultFlag;
                Result methodResult = this.callback;
                if (str == null) {
                    // A null speed result becomes "0,0" so the caller always gets two
                    // comma-separated numbers.
                    str = "0,0";
                }
                methodResult.success(str);
                return Unit.INSTANCE;
            case 3:
                String str2 = (String) obj;
                int i4 = MainActivity.defaultFlag;
                // The string result is ignored; mode 3 always replies true.
                this.callback.success(Boolean.TRUE);
                return Unit.INSTANCE;
            case 4:
                String str3 = (String) obj;
                int i5 = MainActivity.defaultFlag;
                Result methodResult2 = this.callback;
                if (str3 == null) {
                    str3 = "";
                }
                methodResult2.success(str3);
                return Unit.INSTANCE;
            default:
                String str4 = (String) obj;
                int i6 = MainActivity.defaultFlag;
                Result methodResult3 = this.callback;
                if (str4 == null) {
                    // Null falls back to the same text the log reader returns on failure.
                    str4 = "(读取失败)";
                }
                methodResult3.success(str4);
                return Unit.INSTANCE;
        }
    }
}

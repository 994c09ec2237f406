package webview;

import android.webkit.ValueCallback;

public final class ReceiveValueCallback implements ValueCallback {
    public final kotlin.jvm.functions.Function1 callback;
    public final int kind;

    public ReceiveValueCallback(kotlin.jvm.functions.Function1 callback, int i) {
        this.kind = i;
        this.callback = callback;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        // Kind 0 expects a Boolean and every other kind a String. Either way the value is wrapped
        // in a BoxedResult before it reaches the callback.
        switch (this.kind) {
            case 0: {
                // The callback must be a ResultCallback, and its arity is checked as one before
                // the call.
                kotlin.jvm.functions.Function1 target = this.callback;
                Boolean bool = (Boolean) obj;
                kotlin.jvm.internal.TypeIntrinsics.beforeCheckcastToFunctionOfArity(target, 1);
                BoxedResult result = new BoxedResult(bool);
                target.invoke(result);
                return;
            }
            default: {
                kotlin.jvm.functions.Function1 target = this.callback;
                String str = (String) obj;
                kotlin.jvm.internal.TypeIntrinsics.beforeCheckcastToFunctionOfArity(target, 1);
                BoxedResult result = new BoxedResult(str);
                target.invoke(result);
                return;
            }
        }
    }
}

package webview;

import android.webkit.ValueCallback;

public final class ReceiveValueCallback implements ValueCallback {
    public final kotlin.jvm.functions.Function1 callback;
    public final int kind;

    public ReceiveValueCallback(kotlin.jvm.functions.Function1 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object value) {
        // Kind 0 expects a Boolean and every other kind a String. Either way the value is wrapped
        // in a BoxedResult before it reaches the callback.
        switch (this.kind) {
            case 0: {
                // The callback's arity is checked as one before the call.
                Boolean flag = (Boolean) value;
                kotlin.jvm.internal.TypeIntrinsics.beforeCheckcastToFunctionOfArity(this.callback, 1);
                this.callback.invoke(new BoxedResult(flag));
                return;
            }
            default: {
                String text = (String) value;
                kotlin.jvm.internal.TypeIntrinsics.beforeCheckcastToFunctionOfArity(this.callback, 1);
                this.callback.invoke(new BoxedResult(text));
                return;
            }
        }
    }
}

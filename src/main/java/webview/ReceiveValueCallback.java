package webview;

import android.webkit.ValueCallback;

public final class ReceiveValueCallback implements ValueCallback {
    public final callbacks.Callback callback;
    public final int kind;

    public ReceiveValueCallback(callbacks.Callback callback, int i) {
        this.kind = i;
        this.callback = callback;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        // Kind 0 expects a Boolean and every other kind a String. Either way the value is wrapped
        // in lang.Result before it reaches the callback.
        switch (this.kind) {
            case 0: {
                // The callback must be a ResultCallback, and its arity is checked as one before
                // the call.
                callbacks.Callback target = (ResultCallback) this.callback;
                Boolean bool = (Boolean) obj;
                typing.TypeChecks.checkArity(1, target);
                lang.Result result = new lang.Result(bool);
                target.call(result);
                return;
            }
            default: {
                callbacks.Callback target = (ResultCallback) this.callback;
                String str = (String) obj;
                typing.TypeChecks.checkArity(1, target);
                lang.Result result = new lang.Result(str);
                target.call(result);
                return;
            }
        }
    }
}

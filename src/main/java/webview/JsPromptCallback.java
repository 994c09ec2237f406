package webview;

import android.webkit.JsPromptResult;

import java.util.Objects;

public final class JsPromptCallback implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object message;
    public final Object owner;

    public JsPromptCallback(Object owner, int i, Object message) {
        this.kind = i;
        this.owner = owner;
        this.message = message;
    }

    @Override // callbacks.Callback
    public final Object invoke(Object obj) {
        // owner and message are a WebChromeClientImpl and a JsPromptResult.
        switch (this.kind) {
            default: {
                WebChromeClientImpl client = (WebChromeClientImpl) this.owner;
                JsPromptResult jsPromptResult = (JsPromptResult) this.message;
                TaskResult taskResult = (TaskResult) obj;
                if (taskResult.failed) {
                    core.Registrar registrar = client.api.registrar;
                    Throwable th = taskResult.error;
                    Objects.requireNonNull(th);
                    registrar.getClass();
                    core.Registrar.handleError(th);
                    return null;
                }
                String str = (String) taskResult.successValue;
                // Any non-null string confirms, including an empty one; only null cancels.
                if (str != null) {
                    jsPromptResult.confirm(str);
                    return null;
                }
                jsPromptResult.cancel();
                return null;
            }
        }
    }
}

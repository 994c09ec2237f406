/*
 * Completes a JavaScript prompt from a TaskResult: a returned string confirms the prompt with that
 * text, a null success cancels it, and a failure goes to the owner's registrar.
 */
package webview;

import android.webkit.JsPromptResult;

import java.util.Objects;

public final class JsPromptCallback implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object result;
    public final Object owner;

    public JsPromptCallback(Object owner, int kind, Object result) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        // owner and result are a WebChromeClientImpl and a JsPromptResult.
        switch (this.kind) {
            // The switch has only a default branch, so every kind runs this code.
            default: {
                WebChromeClientImpl client = (WebChromeClientImpl) this.owner;
                JsPromptResult jsPromptResult = (JsPromptResult) this.result;
                TaskResult taskResult = (TaskResult) value;
                if (taskResult.failed) {
                    core.Registrar registrar = client.api.registrar;
                    Throwable error = taskResult.error;
                    Objects.requireNonNull(error);
                    registrar.getClass();
                    core.Registrar.handleError(error);
                    return null;
                }
                String answer = (String) taskResult.successValue;
                // Example: success with "Ann" calls confirm("Ann"), while success with null calls
                // cancel. A non-String success value fails the cast above with ClassCastException.
                if (answer != null) {
                    jsPromptResult.confirm(answer);
                    return null;
                }
                jsPromptResult.cancel();
                return null;
            }
        }
    }
}

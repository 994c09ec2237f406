/*
 * Completes a pending JsResult once a TaskResult arrives; kind picks whether the success value
 * chooses between confirm and cancel or is ignored. The owner is used only to reach its registrar
 * when the result failed.
 */
package webview;

import android.webkit.JsResult;

import java.util.Objects;

public final class JsConfirmCallback implements kotlin.jvm.functions.Function1 {
    /**
     * 0 reads the success value as a Boolean; any other value confirms on every success.
     */
    public final int kind;
    public final WebChromeClientImpl owner;
    public final JsResult result;

    public JsConfirmCallback(WebChromeClientImpl owner, JsResult jsResult, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.result = jsResult;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                TaskResult taskResult = (TaskResult) value;
                // On failure the error goes to handleError, and the method returns without calling
                // confirm or cancel. The error is non-null because failed comes only from a
                // kotlin.Result.Failure.
                if (taskResult.failed) {
                    core.Registrar registrar = this.owner.api.registrar;
                    Throwable error = taskResult.error;
                    Objects.requireNonNull(error);
                    registrar.getClass();
                    core.Registrar.handleError(error);
                    return null;
                }
                // Only Boolean.TRUE confirms; false, null or any non-Boolean value cancels, so a
                // success of null cancels the dialog.
                if (Boolean.TRUE.equals(taskResult.successValue)) {
                    this.result.confirm();
                    return null;
                }
                this.result.cancel();
                return null;
            default:
                // Failure handling matches kind 0; on success the value is not read and confirm is
                // called.
                TaskResult otherResult = (TaskResult) value;
                if (otherResult.failed) {
                    core.Registrar registrar = this.owner.api.registrar;
                    Throwable error = otherResult.error;
                    Objects.requireNonNull(error);
                    registrar.getClass();
                    core.Registrar.handleError(error);
                    return null;
                }
                this.result.confirm();
                return null;
        }
    }
}

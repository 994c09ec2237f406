/*
 * Delivers a file chooser result to a WebView ValueCallback: a failure goes to the owner's
 * registrar, and a successful list of URI strings is parsed into Uri values.
 */
package webview;

import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.Objects;

public final class FileChooserResultCallback implements kotlin.jvm.functions.Function1 {
    public final WebChromeClientImpl owner;
    public final boolean allowMultiple;
    public final ValueCallback callback;

    public FileChooserResultCallback(WebChromeClientImpl owner, boolean allowMultiple, ValueCallback valueCallback) {
        this.owner = owner;
        this.allowMultiple = allowMultiple;
        this.callback = valueCallback;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        TaskResult taskResult = (TaskResult) value;
        if (taskResult.failed) {
            core.Registrar registrar = this.owner.api.registrar;
            Throwable error = taskResult.error;
            // A failed TaskResult carries a non-null error, which requireNonNull asserts before
            // handleError gets it.
            Objects.requireNonNull(error);
            registrar.getClass();
            core.Registrar.handleError(error);
            return null;
        }

        List uriStrings = (List) taskResult.successValue;
        // A null success value throws NullPointerException here instead of reaching the callback.
        Objects.requireNonNull(uriStrings);
        // Each string becomes a Uri at the same index, so a three-string list yields a
        // three-element array.
        if (this.allowMultiple) {
            Uri[] uris = new Uri[uriStrings.size()];
            for (int i = 0; i < uriStrings.size(); i++) {
                uris[i] = Uri.parse((String) uriStrings.get(i));
            }
            this.callback.onReceiveValue(uris);
            return null;
        }

        return null;
    }
}

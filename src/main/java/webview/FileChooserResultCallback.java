package webview;

import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.Objects;

public final class FileChooserResultCallback implements kotlin.jvm.functions.Function1 {
    public final WebChromeClientImpl owner;
    public final boolean allowMultiple;
    public final ValueCallback callback;

    public FileChooserResultCallback(WebChromeClientImpl owner, boolean z, ValueCallback valueCallback) {
        this.owner = owner;
        this.allowMultiple = z;
        this.callback = valueCallback;
    }

    @Override // callbacks.Callback
    public final Object invoke(Object obj) {
        TaskResult taskResult = (TaskResult) obj;
        // On failure the error goes to handleError and the callback is not invoked.
        if (taskResult.failed) {
            core.Registrar registrar = this.owner.api.registrar;
            Throwable th = taskResult.error;
            Objects.requireNonNull(th);
            registrar.getClass();
            core.Registrar.handleError(th);
            return null;
        }

        List list = (List) taskResult.successValue;
        // A successful result must carry a non-null list of URI strings.
        Objects.requireNonNull(list);
        if (this.allowMultiple) {
            // One Uri per string, in list order. Example: two strings yield an array of length 2.
            Uri[] uriArr = new Uri[list.size()];
            for (int i = 0; i < list.size(); i++) {
                uriArr[i] = Uri.parse((String) list.get(i));
            }
            this.callback.onReceiveValue(uriArr);
            return null;
        }

        return null;
    }
}

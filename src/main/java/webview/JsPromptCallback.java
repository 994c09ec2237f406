package webview;

import android.webkit.JsPromptResult;

import java.util.Objects;

public final class JsPromptCallback implements callbacks.Callback {
    public final int kind;
    public final Object message;
    public final Object owner;

    public JsPromptCallback(Object owner, int i, Object message) {
        this.kind = i;
        this.owner = owner;
        this.message = message;
    }

    @Override // callbacks.Callback
    public final Object call(Object obj) {
        // For kind 0, owner and message are a WebChromeClientImpl and a JsPromptResult. For other
        // kinds they are a UsageStore and a String.
        switch (this.kind) {
            case 0: {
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
            default: {
                usage.UsageStore store = (usage.UsageStore) this.owner;
                String value = (String) this.message;
                prefs.MutablePrefs preferences = (prefs.MutablePrefs) obj;
                // The latest value is written to the preferences before save receives them.
                preferences.set(usage.UsageStore.LATEST_VALUE_KEY, value);
                store.save(preferences, value);
                return null;
            }
        }
    }
}

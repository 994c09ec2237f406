package app.bridge;

import com.cyvonor.app.MainActivity;

import app.tasks.ReplyRunnable;
import tasks.DispatchRunnable;
import io.flutter.plugin.common.MethodChannel.Result;

import io.lumi.core.mobile.Mobile;

/**
 * Runs URL tests off the UI thread and posts the reply back through runOnUiThread.
 */
public final class UrlTestRunnable implements Runnable {

    public final Result callback;
    public final int mode;
    public final MainActivity activity;
    public final String url;

    public UrlTestRunnable(String str, MainActivity mainActivity, Result methodResult, int i) {
        this.mode = i;
        this.url = str;
        this.activity = mainActivity;
        this.callback = methodResult;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                int i = MainActivity.defaultFlag;
                String json = "{}";
                try {
                    // On failure the reply is "{}" rather than an error.
                    json = Mobile.urlTestConfig(this.url);
                } catch (Throwable ignored) {
                }
                // No reply is posted once the activity is finishing or destroyed, so the caller
                // gets no result at all in that case.
                if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
                    this.activity.runOnUiThread(new ReplyRunnable(this.callback, 11, json));
                    return;
                }
                return;
            default:
                int i2 = MainActivity.defaultFlag;
                try {
                    Mobile.urlTestConfigStart(this.url);
                } catch (Throwable ignored) {
                }
                // The start call always replies, whether or not it threw, and without checking the
                // activity state.
                this.activity.runOnUiThread(new DispatchRunnable(16, this.callback));
                return;
        }
    }
}

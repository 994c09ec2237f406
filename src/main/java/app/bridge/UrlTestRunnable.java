/*
 * Runnable for a worker thread that runs a URL delay test on a config and answers the Flutter call
 * on the UI thread.
 */
package app.bridge;

import com.cyvonor.app.MainActivity;

import app.tasks.ReplyRunnable;
import tasks.DispatchRunnable;
import io.flutter.plugin.common.MethodChannel.Result;

import io.lumi.core.mobile.Mobile;

public final class UrlTestRunnable implements Runnable {

    public final Result callback;
    public final int mode;
    public final MainActivity activity;
    public final String config;

    public UrlTestRunnable(String config, MainActivity activity, Result callback, int mode) {
        this.mode = mode;
        this.config = config;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Mode 0 runs the test to completion and replies with its JSON, which stays "{}" if the
        // test throws, but sends no reply once the activity is finishing or destroyed. Any other
        // mode only starts the test and then posts a reply without checking the activity.
        switch (this.mode) {
            case 0:
                String json = "{}";
                try {
                    json = Mobile.urlTestConfig(this.config);
                } catch (Throwable ignored) {
                }
                if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
                    // The reply goes through runOnUiThread because Flutter method-channel results
                    // are answered on the main thread.
                    this.activity.runOnUiThread(new ReplyRunnable(this.callback, 11, json));
                    return;
                }
                return;
            default:
                try {
                    Mobile.urlTestConfigStart(this.config);
                } catch (Throwable ignored) {
                }
                this.activity.runOnUiThread(new DispatchRunnable(16, this.callback));
                return;
        }
    }
}

/*
 * Wraps one Handler on the main looper to run work there now or later.
 */
package im.crisp.client.internal.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, at once when already there.
 */
public final class MainThreadRunner {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void runOnMainThread(Runnable runnable) {
        // A looper match means the caller is on the main thread; there the runnable runs before
        // this returns, and anywhere else it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            HANDLER.post(runnable);
        }
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        // This is always queued, even from the main thread, and runs after at least delayMillis.
        HANDLER.postDelayed(runnable, delayMillis);
    }
}

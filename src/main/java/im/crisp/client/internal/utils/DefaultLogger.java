/*
 * Forwards the SDK's log calls to Android logcat, mapping each Level to its Log priority; a
 * throwable is logged at error priority with its stack trace.
 */
package im.crisp.client.internal.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import im.crisp.client.external.Logger;

/**
 * Logger used until the host adds its own: writes to logcat.
 */
public final class DefaultLogger implements Logger {

    @Override
    public void log(@NonNull Level level, @NonNull String tag, @NonNull String message) {
        // DEBUG, INFO and WARN have their own priority; every other level, ERROR included, falls
        // through to Log.e.
        switch (level) {
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            default:
                Log.e(tag, message);
                break;
        }
    }

    @Override
    public void log(@NonNull String tag, @NonNull Throwable throwable) {
        // String.valueOf turns a throwable without a message into the text "null".
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}

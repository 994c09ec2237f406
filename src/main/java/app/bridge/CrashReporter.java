/*
 * Records an uncaught exception's time, device maker and model, Android release, thread name and
 * stack trace to last_crash.txt in the activity's files directory. It then passes the exception to
 * the handler that was installed before it, so normal crash handling still runs. The readCrashLog
 * call in VpnMethodHandler reads that file and deletes it.
 */
package app.bridge;

import android.os.Build;

import com.cyvonor.app.MainActivity;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final MainActivity activity;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(MainActivity activity, Thread.UncaughtExceptionHandler defaultHandler) {
        this.activity = activity;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // Any failure while building or writing the report is swallowed, so the report can never
        // replace the original exception or stop the chained handler from running.
        try {
            StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));
            File file = new File(activity.getFilesDir(), "last_crash.txt");
            Date date = new Date();
            // writeText replaces the file's content, so only the most recent crash is kept.
            FilesKt.writeText(file, "时间: " + date + "\n设备: " + Build.MANUFACTURER + " " + Build.MODEL + " Android" + Build.VERSION.RELEASE + "\n线程: " + thread.getName() + "\n" + stringWriter, Charsets.UTF_8);
        } catch (Throwable ignored) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}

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

    public CrashReporter(MainActivity mainActivity, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.activity = mainActivity;
        this.defaultHandler = uncaughtExceptionHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        MainActivity mainActivity = this.activity;
        try {
            StringWriter stringWriter = new StringWriter();
            th.printStackTrace(new PrintWriter(stringWriter));
            File file = new File(mainActivity.getFilesDir(), "last_crash.txt");
            Date date = new Date();
            String str = Build.MANUFACTURER;
            String str2 = Build.MODEL;
            String str3 = Build.VERSION.RELEASE;
            FilesKt.writeText(file, "时间: " + date + "\n设备: " + str + " " + str2 + " Android" + str3 + "\n线程: " + thread.getName() + "\n" + stringWriter, Charsets.UTF_8);
        } catch (Throwable th2) {
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, th);
        }
    }
}

package vortex.music.player.utils;

import android.content.Context;
import android.util.Log;

/**
 * Writes an uncaught exception to the log and hands it on to the handler that was installed
 * before. Attaching again keeps the one already installed, so handlers do not stack.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashReportHandler";
    private final Thread.UncaughtExceptionHandler previous;

    private CrashReportHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public static void attach(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CrashReportHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}

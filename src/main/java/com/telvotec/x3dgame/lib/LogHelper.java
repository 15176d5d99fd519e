/*
 * Installs a default uncaught-exception handler at most once per process. It logs the thread name
 * and stack trace, then passes the exception to whatever default handler was there before, so the
 * usual crash handling still runs.
 */
package com.telvotec.x3dgame.lib;

import android.util.Log;

/**
 * Logs the process's uncaught exceptions before handing them on to the handler that was there.
 */
public class LogHelper {
    private static final String TAG = "X3dCrash";
    private static boolean installed = false;

    public static synchronized void init() {
        // This flag stops a second init from wrapping the handler again, which would log each
        // crash twice.
        if (installed) {
            return;
        }
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(TAG, "uncaught exception in " + thread.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }
}

/*
 * Static logging helpers: the short aliases e, error and log all pass a throwable to logException,
 * which tags it with the app package prefix; d and debug go to logDebug, and i goes to
 * logAppMessage. The log file sits in the app cache directory, so initLogFile must run before
 * getLogFile returns anything other than null.
 */
package com.miberen.mapapp.util;

import android.content.Context;

import java.io.File;

public class AppLog {
    private static File logFile;

    public static File getLogFile() {
        return logFile;
    }

    public static void initLogFile(Context ctx) {
        logFile = new File(ctx.getCacheDir(), "miberen.log");
    }

    public static final void logDebug(String msg) {
    }

    public static final void logTagged(String msgStr, String tagPrefix) {
    }

    public static final void logException(Throwable t) {
        logExceptionTagged(t, "com.miberen.mapapp");
    }

    public static final void logExceptionTagged(Throwable t, String tagPrefix) {
    }

    public static void deleteLogFile() {
        if (logFile != null && logFile.exists()) {
            logFile.delete();
            // The reference is reset after the delete call, so getLogFile returns null until
            // initLogFile is called again.
            logFile = null;
        }
    }

    public static final void logAppMessage(String msg) {
        logTagged(msg, "com.miberen.mapapp");
    }

    public static void e(Throwable t) {
        logException(t);
    }

    public static void error(Throwable t) {
        logException(t);
    }

    public static void log(Throwable t) {
        logException(t);
    }

    public static void d(String msg) {
        logDebug(msg);
    }

    public static void debug(String msg) {
        logDebug(msg);
    }

    public static void i(String msg) {
        logAppMessage(msg);
    }
}

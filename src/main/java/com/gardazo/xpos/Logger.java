/*
 * Writes the SDK's log messages, one per call, to Android's log or, when that fails, to standard
 * output, and drops them all while logging is off.
 */
package com.gardazo.xpos;

/**
 * The SDK's log: Android's log under the tag "POS_SDK" while enabled, and standard output where
 * Android's log can't run (a plain JVM).
 */
public class Logger {
    /**
     * Logging is off by default, so nothing is written until a caller sets this to true.
     */
    public static boolean enabled = false;
    private static final String TAG = "POS_SDK";

    private static void log(int priority, String message) {
        if (!enabled) return;
        // The priority constants are compile-time constants, so only this call needs the Android
        // class; when it throws or can't be linked, the message goes to standard output instead.
        try {
            android.util.Log.println(priority, TAG, message);
        } catch (RuntimeException | LinkageError e) {
            System.out.println(TAG + ": " + message);
        }
    }

    public static void debug(String message) {
        log(android.util.Log.DEBUG, message);
    }

    public static void info(String message) {
        log(android.util.Log.INFO, message);
    }

    public static void verbose(String message) {
        log(android.util.Log.VERBOSE, message);
    }

    public static void trace(String message) {
        log(android.util.Log.VERBOSE, message);
    }

    public static void warn(String message) {
        log(android.util.Log.WARN, message);
    }

    public static void logFrame(String message) {
        log(android.util.Log.DEBUG, message);
    }

    public static void logInfo(String message) {
        log(android.util.Log.INFO, message);
    }

    public static void logDebug(String message) {
        log(android.util.Log.DEBUG, message);
    }
}

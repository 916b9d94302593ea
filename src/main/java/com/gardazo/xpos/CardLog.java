/*
 * Static wrappers over Android's Log, writing under the tag CardServer or a tag the caller gives.
 * All but logInfoAlways and logErrorAlways print only when debugEnabled is set, and it is false,
 * so they write nothing. Those two print while alwaysLog is true, which it is.
 */
package com.gardazo.xpos;

import android.util.Log;

public class CardLog {
    private static String logTag = "CardServer";
    private static Boolean debugEnabled = false;
    private static Boolean alwaysLog = true;
    public static void logInfo(String message) {
        if (debugEnabled)
            Log.i(logTag, message);
    }

    public static void logError(String message) {
        if (debugEnabled)
            Log.e(logTag, message);
    }

    public static void logErrorAlt(String message) {
        if (debugEnabled)
            Log.e(logTag, message);
    }

    public static void logDebug(String message) {
        if (debugEnabled)
            Log.d(logTag, message);
    }

    /**
     * Logs the value as decimal text under the default tag.
     */
    public static void logDebugInt(int value) {
        if (debugEnabled)
            Log.d(logTag, Integer.toString(value));
    }

    public static void logInfoTag(String tag, String message) {
        if (debugEnabled)
            Log.i(tag, message);
    }

    public static void logErrorTag(String tag, String message) {
        if (debugEnabled)
            Log.e(tag, message);
    }

    public static void logErrorTagAlt(String tag, String message) {
        if (debugEnabled)
            Log.e(tag, message);
    }

    public static void logDebugTag(String tag, String message) {
        if (debugEnabled)
            Log.d(tag, message);
    }

    public static void logDebugTagInt(String tag, int value) {
        if (debugEnabled)
            Log.d(tag, Integer.toString(value));
    }

    /**
     * Gated by alwaysLog rather than debugEnabled, so with the current settings these two are the
     * only methods that print.
     */
    public static void logInfoAlways(String tag, String message) {
        if (alwaysLog)
            Log.i(tag, message);
    }

    public static void logErrorAlways(String tag, String message) {
        if (alwaysLog)
            Log.e(tag, message);
    }
}

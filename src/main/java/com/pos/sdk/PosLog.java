/*
 * Passes debug and error messages, with an optional throwable, straight to Android's Log under
 * whatever tag each caller supplies.
 */
package com.pos.sdk;

import android.util.Log;

/** The SDK's log, under the caller's tag. */
public class PosLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}

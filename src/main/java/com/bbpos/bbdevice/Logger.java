/*
 * Logs to Android under one tag, but only while a static flag is on. The flag starts false, so
 * nothing is written until setEnabled(true) is called.
 */
package com.bbpos.bbdevice;

import android.util.Log;

/** The SDK's debug log, under the tag "BBDeviceController", while debug logging is on. */
public class Logger {
    private static final String TAG = "BBDeviceController";
    private static boolean enabled;

    public static void init() {
    }

    public static void setEnabled(boolean isEnabled, BBDeviceController controller) {
        enabled = isEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void debug(String message) {
        // debug, log and logInternal differ only in level: debug, info and verbose.
        if (enabled) Log.d(TAG, message);
    }

    public static void log(String message) {
        if (enabled) Log.i(TAG, message);
    }

    public static void logInternal(String message) {
        if (enabled) Log.v(TAG, message);
    }
}

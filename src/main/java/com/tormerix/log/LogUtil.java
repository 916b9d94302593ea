package com.tormerix.log;

import android.util.Log;

/**
 * The SDK's log: tagged with the calling class, written to Android's log while the log is open.
 * The flag argument picks a topic (init, 8583, print, PBOC) that writes only while that flag is on.
 * The IC data lines of the running card transaction are kept apart (addIcData) until the next starts.
 */
public class LogUtil {

	public static boolean ifShowLog = false;
	public static boolean LOG_INIT = true;
	public static boolean LOG_8583 = true;
	public static boolean LOG_PRINT = true;
	public static boolean LOG_PBOC = true;

	private static final StringBuilder icData = new StringBuilder();

	public static void openLog() {
		ifShowLog = true;
	}

	public static void closeLog() {
		ifShowLog = false;
	}

	public static void si(Class<?> cls, String msg) {
		si(cls, true, msg);
	}

	public static void si(Class<?> cls, boolean flag, String msg) {
		if (ifShowLog && flag) {
			Log.i(cls.getSimpleName(), String.valueOf(msg));
		}
	}

	public static void se(Class<?> cls, String msg) {
		se(cls, true, msg);
	}

	public static void se(Class<?> cls, boolean flag, String msg) {
		if (ifShowLog && flag) {
			Log.e(cls.getSimpleName(), String.valueOf(msg));
		}
	}

	public static void se(Class<?> cls, Exception e) {
		if (ifShowLog) {
			Log.e(cls.getSimpleName(), String.valueOf(e), e);
		}
	}

	/** Errors are written whether the log is open or not. */
	public static void e(Class<?> cls, String msg) {
		Log.e(cls.getSimpleName(), String.valueOf(msg));
	}

	public static void i(Class<?> cls, String msg) {
		si(cls, msg);
	}

	/** A line of the card's IC data: logged, and kept with the transaction's IC data. */
	public static void siicdata(Class<?> cls, String msg) {
		si(cls, msg);
		addIcData(msg);
	}

	public static synchronized void addIcData(String data) {
		icData.append(data).append('\n');
	}

	public static synchronized void clearIcData() {
		icData.setLength(0);
	}
}

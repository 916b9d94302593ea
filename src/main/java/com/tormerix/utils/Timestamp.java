package com.tormerix.utils;

public class Timestamp {

	/** The time now in milliseconds since 1970, as text. */
	public static String GetTimesTamp() {
		return String.valueOf(System.currentTimeMillis());
	}
}

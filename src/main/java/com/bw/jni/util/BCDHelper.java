package com.bw.jni.util;

/**
 * Hex text to bytes and back for the kernel's parameters. An odd count of digits is padded with a
 * 0 on the left, so that a number such as "15000" keeps its value ("015000").
 */
public class BCDHelper {

	public static byte[] StrToBCD(String hex) {
		String even = hex.length() % 2 == 0 ? hex : "0" + hex;
		return com.tormerix.utils.BCDHelper.StrToBCD(even);
	}

	public static String bcdToString(byte[] data, int off, int len) {
		return com.tormerix.utils.BCDHelper.bcdToString(data, off, len);
	}
}

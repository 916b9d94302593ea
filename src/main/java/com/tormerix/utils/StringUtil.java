package com.tormerix.utils;

public class StringUtil {

	public static String toHexString(byte[] data) {
		return toHexString(data, true);
	}

	/** The bytes as upper-case hex, with a space after each byte when spaced. */
	public static String toHexString(byte[] data, boolean spaced) {
		String hex = BCDHelper.bcdToString(data, 0, data.length);
		if (!spaced) {
			return hex;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			sb.append(hex, i, i + 2).append(' ');
		}
		return sb.toString().trim();
	}

	/** The text without its trailing F padding. */
	public static String trimF(String text) {
		return AppUtil.removeTailF(text);
	}
}

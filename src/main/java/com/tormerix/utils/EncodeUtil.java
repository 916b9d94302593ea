package com.tormerix.utils;

public class EncodeUtil {

	/** Each byte as its eight bits, for reading TVR and TSI in the log. */
	public static String binary(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			for (int bit = 7; bit >= 0; bit--) {
				sb.append((b >> bit) & 1);
			}
			sb.append(' ');
		}
		return sb.toString().trim();
	}
}

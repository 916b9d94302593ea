package com.tormerix.utils;

/** Packed-hex (BCD) helpers: bytes to hex text and back, and the C-style compare and fill of the card flows. */
public class BCDHelper {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** len bytes from off as upper-case hex. */
	public static String bcdToString(byte[] data, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/** The first len bytes as hex pairs divided by spaces, for the log. */
	public static String hex2DebugHexString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder(len * 3);
		for (int i = 0; i < len; i++) {
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]).append(' ');
		}
		return sb.toString().trim();
	}

	/** The first len hex digits of text packed two to a byte; an odd last digit is padded with 0 on the right. */
	public static byte[] stringToBcd(String text, int len) {
		byte[] out = new byte[(len + 1) / 2];
		for (int i = 0; i < len; i++) {
			int nibble = Character.digit(text.charAt(i), 16);
			if (nibble < 0) {
				throw new IllegalArgumentException("not a hex digit: " + text.charAt(i));
			}
			out[i / 2] |= (i % 2 == 0) ? nibble << 4 : nibble;
		}
		return out;
	}

	public static byte[] StrToBCD(String text) {
		return stringToBcd(text, text.length());
	}

	/** Whether len bytes of a from aOff equal those of b from bOff. */
	public static boolean memcmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
		for (int i = 0; i < len; i++) {
			if (a[aOff + i] != b[bOff + i]) {
				return false;
			}
		}
		return true;
	}

	public static void memset(byte[] data, byte value, int len) {
		for (int i = 0; i < len; i++) {
			data[i] = value;
		}
	}

	public static boolean ifContain(byte[] data, byte value) {
		for (byte b : data) {
			if (b == value) {
				return true;
			}
		}
		return false;
	}
}

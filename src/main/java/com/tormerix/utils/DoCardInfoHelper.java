package com.tormerix.utils;

/** The PAN, expiry and service code read from track 2 (separator '=' on a stripe, 'D' in the chip's tag 57). */
public class DoCardInfoHelper {

	private static int separator(String track) {
		for (int i = 0; i < track.length(); i++) {
			char c = track.charAt(i);
			if (c == '=' || c == 'D' || c == 'd') {
				return i;
			}
		}
		return -1;
	}

	private static String track(byte[] data, int len) {
		String t = new String(data, 0, len).trim();
		return t.startsWith(";") ? t.substring(1) : t;
	}

	public static String GetCardNumber(byte[] track2, int len) {
		String t = track(track2, len);
		int sep = separator(t);
		return sep < 0 ? t : t.substring(0, sep);
	}

	/** The PAN with all but its first six and last four digits shown as '*'. */
	public static String formatCardNum(String pan, boolean mask) {
		if (pan == null || !mask || pan.length() <= 10) {
			return pan;
		}
		StringBuilder sb = new StringBuilder(pan.substring(0, 6));
		for (int i = 6; i < pan.length() - 4; i++) {
			sb.append('*');
		}
		return sb.append(pan.substring(pan.length() - 4)).toString();
	}

	/** YYMM after the separator; null when the track has none. */
	public static String getMagCardExtDate(byte[] track2) {
		String t = track(track2, track2.length);
		int sep = separator(t);
		return sep < 0 || sep + 5 > t.length() ? null : t.substring(sep + 1, sep + 5);
	}

	public static String getMagCardServerCode(byte[] track2) {
		String t = track(track2, track2.length);
		int sep = separator(t);
		return sep < 0 || sep + 8 > t.length() ? null : t.substring(sep + 5, sep + 8);
	}
}

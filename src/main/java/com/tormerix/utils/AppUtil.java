package com.tormerix.utils;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** EMV TLV building and parsing, amount and PAN text, system properties, and the transaction mark. */
public class AppUtil {

	private static volatile boolean inTransaction;

	/**
	 * Appends tag, length and len bytes of value from off to out at outOff; a tag above 0xFF is
	 * written in two bytes. Returns the offset after what was written.
	 */
	public static int TLVAppend(short tag, byte[] value, int off, byte[] out, int outOff, int len) {
		int t = tag & 0xFFFF;
		if (t > 0xFF) {
			out[outOff++] = (byte) (t >> 8);
		}
		out[outOff++] = (byte) t;
		if (len > 0xFF) {
			out[outOff++] = (byte) 0x82;
			out[outOff++] = (byte) (len >> 8);
		} else if (len > 0x7F) {
			out[outOff++] = (byte) 0x81;
		}
		out[outOff++] = (byte) len;
		System.arraycopy(value, off, out, outOff, len);
		return outOff + len;
	}

	/** The TLV at off: {tag, offset of its value, length of its value}; null when data ends before them. */
	public static short[] TLVParse(byte[] data, int off) {
		if (off >= data.length) {
			return null;
		}
		int tag = data[off++] & 0xFF;
		if ((tag & 0x1F) == 0x1F) {
			if (off >= data.length) {
				return null;
			}
			tag = (tag << 8) | (data[off++] & 0xFF);
		}
		if (off >= data.length) {
			return null;
		}
		int len = data[off++] & 0xFF;
		if (len > 0x80) {
			int count = len & 0x7F;
			if (count > 2 || off + count > data.length) {
				return null;
			}
			len = 0;
			for (int i = 0; i < count; i++) {
				len = (len << 8) | (data[off++] & 0xFF);
			}
		}
		return new short[] { (short) tag, (short) off, (short) len };
	}

	public static byte[] shortToByte2(short value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/** Marks a card or PIN transaction as under way. */
	public static void TransStart() {
		inTransaction = true;
	}

	public static void TransEnd() {
		inTransaction = false;
	}

	public static String fillZeroLeft(String text, int len) {
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < len) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/** A system property, or def when it isn't set or can't be read. */
	public static String getProp(String key, String def) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			String value = (String) get.invoke(null, key, def);
			return value == null || value.isEmpty() ? def : value;
		} catch (Exception e) {
			return def;
		}
	}

	public static void setProp(String key, String value) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			c.getMethod("set", String.class, String.class).invoke(null, key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Whether the secure processor's version (its first three numbers) is below 3.5.6. */
	public static boolean ifSpVersionDown356(String spVersion) {
		if (spVersion == null) {
			return false;
		}
		Matcher m = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(spVersion);
		if (!m.find()) {
			return false;
		}
		int[] v = { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
		int[] limit = { 3, 5, 6 };
		for (int i = 0; i < 3; i++) {
			if (v[i] != limit[i]) {
				return v[i] < limit[i];
			}
		}
		return false;
	}

	/** A PAN or track without the F padding at its end. */
	public static String removeTailF(String text) {
		if (text == null) {
			return null;
		}
		int end = text.length();
		while (end > 0 && (text.charAt(end - 1) == 'F' || text.charAt(end - 1) == 'f')) {
			end--;
		}
		return text.substring(0, end);
	}

	/** An amount in minor units as the kernel takes it: twelve digits; none is zero. */
	public static String transAmtFormat2(String amount) {
		return fillZeroLeft(amount == null || amount.isEmpty() ? "0" : amount, 12);
	}
}

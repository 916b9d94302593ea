package com.tormerix.utils;

/** Byte helpers of the PSAM and key-splitting code. */
public class PSAM {

	/** a XOR b over the length of the shorter. */
	public static byte[] XOR(byte[] a, byte[] b) {
		byte[] out = new byte[Math.min(a.length, b.length)];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) (a[i] ^ b[i]);
		}
		return out;
	}

	/** len bytes of data from start. */
	public static byte[] subByte(byte[] data, int start, int len) {
		byte[] out = new byte[len];
		System.arraycopy(data, start, out, 0, len);
		return out;
	}

	public static String bytes2HexString(byte[] data) {
		return BCDHelper.bcdToString(data, 0, data.length);
	}

	public static byte[] hexString2Bytes(String hex) {
		return BCDHelper.StrToBCD(hex);
	}
}

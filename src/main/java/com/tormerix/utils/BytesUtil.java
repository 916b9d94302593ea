package com.tormerix.utils;

public class BytesUtil {

	/** A short as two bytes, high byte first. */
	public static byte[] shortToBytes(short value) {
		return AppUtil.shortToByte2(value);
	}
}

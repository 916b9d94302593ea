package com.tormerix.utils;

/**
 * Hex text (ASCII digits) packed into BCD bytes and back. With rightAlign an odd count of digits
 * is padded with a 0 nibble on the left, else on the right.
 */
public class BCDASCII {

	public static byte[] fromASCIIToBCD(byte[] ascii, int off, int len, boolean rightAlign) {
		byte[] bcd = new byte[(len + 1) / 2];
		fromASCIIToBCD(ascii, off, len, bcd, 0, rightAlign);
		return bcd;
	}

	public static void fromASCIIToBCD(byte[] ascii, int off, int len, byte[] bcd, int bcdOff, boolean rightAlign) {
		int start = (rightAlign && len % 2 != 0) ? 1 : 0;
		if (start == 1) {
			bcd[bcdOff] = 0;
		}
		for (int i = 0; i < len; i++) {
			int nibble = Character.digit((char) ascii[off + i], 16);
			if (nibble < 0) {
				nibble = 0;
			}
			int pos = start + i;
			if (pos % 2 == 0) {
				bcd[bcdOff + pos / 2] = (byte) (nibble << 4);
			} else {
				bcd[bcdOff + pos / 2] |= (byte) nibble;
			}
		}
	}

	/** asciiLen hex digits of bcd from bcdOff, written into ascii from asciiOff. */
	public static void fromBCDToASCII(byte[] bcd, int bcdOff, byte[] ascii, int asciiOff, int asciiLen, boolean rightAlign) {
		int start = (rightAlign && asciiLen % 2 != 0) ? 1 : 0;
		for (int i = 0; i < asciiLen; i++) {
			int pos = start + i;
			int b = bcd[bcdOff + pos / 2];
			int nibble = (pos % 2 == 0) ? (b >> 4) & 0x0F : b & 0x0F;
			ascii[asciiOff + i] = (byte) Character.toUpperCase(Character.forDigit(nibble, 16));
		}
	}

	public static byte[] fromBCDToASCII(byte[] bcd, int bcdOff, int asciiLen, boolean rightAlign) {
		byte[] ascii = new byte[asciiLen];
		fromBCDToASCII(bcd, bcdOff, ascii, 0, asciiLen, rightAlign);
		return ascii;
	}

	public static String bytesToHexString(byte[] data, int len) {
		return BCDHelper.bcdToString(data, 0, len);
	}
}

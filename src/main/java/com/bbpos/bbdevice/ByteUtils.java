/*
 * Converts between hex strings and bytes at two hex digits per byte, with uppercase output.
 * hexToBytes is the only parser, and the other two entry points delegate to it.
 */
package com.bbpos.bbdevice;

/** Hex conversions. */
public class ByteUtils {
    /** The bytes of a hex string; NumberFormatException for one that is not hex. */
    public static byte[] hexToBytes(String hex) {
        // An odd length is rejected before any parsing. A non-hex pair makes Integer.parseInt
        // throw NumberFormatException, and an empty string gives an empty array.
        if (hex.length() % 2 != 0) throw new NumberFormatException("odd hex length: " + hex);
        byte[] bytes = new byte[hex.length() / 2];
        // The cast keeps the low eight bits, so "FF" parses to 255 and is stored as -1.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public static byte[] hexStringToBytes(String hex) {
        return hexToBytes(hex);
    }

    public static byte[] toBytes(String hex) {
        return hexToBytes(hex);
    }

    public static String byteToHex(byte b) {
        // Masking widens the byte without its sign, so -1 prints as "FF" instead of "FFFFFFFF".
        return String.format("%02X", b & 0xFF);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(byteToHex(b));
        return hex.toString();
    }
}

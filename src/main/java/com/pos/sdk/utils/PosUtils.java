/*
 * Static helpers that log the SDK version, write byte ranges as uppercase hex text, and convert
 * between ints or shorts and big-endian bytes.
 */
package com.pos.sdk.utils;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;

/** Byte and hex conversions (big-endian), and the SDK version check that each client logs when it starts. */
public class PosUtils {
    public static void checkVersion(String client) {
        PosLog.d(client, "SDK " + PosConstants.SDK_VERSION);
    }

    public static String bytesToHexString(byte[] bytes) {
        return bytes == null ? null : bytesToHexString(bytes, 0, bytes.length);
    }

    public static String bytesToHexString(byte[] bytes, int offset, int length) {
        if (bytes == null) return null;
        StringBuilder hex = new StringBuilder(length * 2);
        // The loop also stops at the array end, so a length past the end gives a shorter string;
        // {0x0A, (byte) 0xFF} gives "0AFF".
        for (int i = offset; i < offset + length && i < bytes.length; i++) hex.append(String.format("%02X", bytes[i] & 0xFF));
        return hex.toString();
    }

    public static byte[] shortToBytesBe(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToBytesBe(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int bytesToIntBe(byte[] bytes, int offset, int length) {
        int value = 0;
        // Each byte shifts in below the earlier ones, so {0x01, 0x02} gives 258; past four bytes,
        // the first bytes are shifted out.
        for (int i = offset; i < offset + length; i++) value = (value << 8) | (bytes[i] & 0xFF);
        return value;
    }
}

package com.gardazo.xpos;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/** Hex, ASCII and integer conversions, and the parsers of the reader's trailing tag data. */
public class ByteUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex, two digits a byte; "" for null. */
    public static String byteArray2Hex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) hex.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        return hex.toString();
    }

    /** The bytes of a hex string (an odd last digit is dropped); a character that is no hex digit reads as -1. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) return new byte[0];
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    public static byte[] hexStringToByteArray(String hex) {
        return hexToBytes(hex);
    }

    public static byte[] hexStringToBytes(String hex) {
        return hexToBytes(hex);
    }

    public static String asciiToHex(String ascii) {
        return byteArray2Hex(ascii.getBytes(StandardCharsets.US_ASCII));
    }

    public static String hexToAscii(String hex) {
        return new String(hexToBytes(hex), StandardCharsets.US_ASCII);
    }

    public static String decodeHexString(String hex) {
        return hexToAscii(hex);
    }

    /** Big-endian, unsigned. */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) value = (value << 8) | (b & 0xFF);
        return value;
    }

    public static int byteArrayToInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static String bytesToDecimalString(byte[] bytes) {
        return new BigInteger(1, bytes).toString();
    }

    /** Big-endian in as few bytes as the value needs, one at least. */
    public static byte[] intToBytes(int value) {
        int length = 1;
        while (length < 4 && (value >>> (8 * length)) != 0) length++;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (value >>> (8 * (length - 1 - i)));
        return bytes;
    }

    /** Big-endian in 4 bytes. */
    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int[] bytesToInts(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) ints[i] = bytes[i] & 0xFF;
        return ints;
    }

    public static byte[] intsToBytes(int[] ints) {
        byte[] bytes = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) bytes[i] = (byte) ints[i];
        return bytes;
    }

    /** The hex string's bytes, two digits each. */
    public static String[] splitHexBytes(String hex) {
        String[] parts = new String[hex.length() / 2];
        for (int i = 0; i < parts.length; i++) parts[i] = hex.substring(2 * i, 2 * i + 2);
        return parts;
    }

    public static String[] reverseArray(String[] parts) {
        String[] reversed = new String[parts.length];
        for (int i = 0; i < parts.length; i++) reversed[i] = parts[parts.length - 1 - i];
        return reversed;
    }

    /** The hex string with its bytes in the other order. */
    public static String reverseHexBytes(String hex) {
        return String.join("", reverseArray(splitHexBytes(hex)));
    }

    public static boolean isNumeric(String text) {
        return text != null && !text.isEmpty() && text.chars().allMatch(Character::isDigit);
    }

    /**
     * The tag data that ends a card result: records of a one-byte tag, a one-byte length and the
     * value; tag 01 is the reader's POS id (ASCII), kept as "posID" ("" when absent).
     */
    public static Hashtable<String, String> parseTagData(int mode, byte[] data) {
        Hashtable<String, String> values = new Hashtable<>();
        values.put("posID", "");
        for (int at = 0; at + 2 <= data.length; ) {
            int tag = data[at] & 0xFF, length = data[at + 1] & 0xFF;
            if (at + 2 + length > data.length) break;
            if (tag == 0x01) values.put("posID", new String(data, at + 2, length, StandardCharsets.US_ASCII));
            at += 2 + length;
        }
        return values;
    }

    /** The same tag data, at the end of an EMV record. */
    public static Hashtable<String, String> parseModeData(int mode, byte[] data) {
        return parseTagData(mode, data);
    }

    /** ICC data of the transaction modes 0x11, 0x17 and 0x20: the TLV as it is, under "tlv". */
    public static Hashtable<String, String> parseTlvMode11(String tlv) {
        Hashtable<String, String> values = new Hashtable<>();
        values.put("tlv", tlv);
        return values;
    }

    public static Hashtable<String, String> parseTlvMode17(String tlv) {
        return parseTlvMode11(tlv);
    }

    public static Hashtable<String, String> parseTlvMode20(String tlv) {
        return parseTlvMode11(tlv);
    }
}

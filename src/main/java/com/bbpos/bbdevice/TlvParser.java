package com.bbpos.bbdevice;

import java.util.Hashtable;

/** BER-TLV in hex: tags of one or more bytes, lengths in short or long form. */
public class TlvParser {
    /** Tag to value (hex) of a TLV list; an empty table for one that does not parse. */
    public static Hashtable<String, String> parse(String tlv) {
        Hashtable<String, String> values = new Hashtable<>();
        try {
            String hex = tlv.toUpperCase();
            for (int at = 0; at < hex.length(); ) {
                int tagEnd = at + 2;
                if ((Integer.parseInt(hex.substring(at, at + 2), 16) & 0x1F) == 0x1F) {
                    while ((Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16) & 0x80) != 0) tagEnd += 2;
                    tagEnd += 2;
                }
                int length = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16), valueAt = tagEnd + 2;
                if (length > 0x80) {
                    int bytes = length - 0x80;
                    length = Integer.parseInt(hex.substring(valueAt, valueAt + 2 * bytes), 16);
                    valueAt += 2 * bytes;
                }
                values.put(hex.substring(at, tagEnd), hex.substring(valueAt, valueAt + 2 * length));
                at = valueAt + 2 * length;
            }
        } catch (RuntimeException e) {
            return new Hashtable<>();
        }
        return values;
    }

    public static Hashtable<String, String> parseTlv(String tlv) {
        return parse(tlv);
    }

    /** A TLV length in hex: one byte below 128, else 81 or 82 and the length. */
    public static String encodeLength(int length) {
        if (length < 0x80) return String.format("%02X", length);
        if (length < 0x100) return String.format("81%02X", length);
        return String.format("82%04X", length);
    }

    public static String lengthToHex(int length) {
        return encodeLength(length);
    }
}

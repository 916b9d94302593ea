package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice001.BluetoothTransport;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** What the controller builds for the new-protocol link: checks, TLVs, codes, and the printer's barcode command. */
public class BluetoothUtils {
    /** An even number of hex digits, at least two. */
    public static boolean isHexString(String text) {
        return text != null && !text.isEmpty() && text.length() % 2 == 0 && text.matches("[0-9A-Fa-f]+");
    }

    public static byte[] hexStringToBytes(String hex) {
        return ByteUtils.hexToBytes(hex);
    }

    public static byte[] buildPayload(String tlv) {
        return ByteUtils.hexToBytes(tlv);
    }

    /** The session data that goes with each legacy command: the reader's address, as hex. */
    public static byte[] toSessionData(String deviceAddress) {
        return isHexString(deviceAddress) ? ByteUtils.hexToBytes(deviceAddress) : deviceAddress.getBytes();
    }

    public static String describeDevice(BluetoothDevice device) {
        return device == null ? "null" : device.getName() + " (" + device.getAddress() + ")";
    }

    public static String describeDevices(List<BluetoothDevice> devices) {
        List<String> described = new ArrayList<>();
        for (BluetoothDevice device : devices) described.add(describeDevice(device));
        return described.toString();
    }

    /**
     * The value as a TLV under the tag: a number in as few bytes as it needs, hex as it is (digits
     * of odd length with a leading 0); null for anything else.
     */
    public static String tlvValue(Object value, String tag) {
        String hex;
        if (value instanceof Integer) {
            hex = Integer.toHexString((Integer) value);
        } else if (value instanceof String && ((String) value).matches("[0-9A-Fa-f]+")) {
            hex = (String) value;
        } else {
            return null;
        }
        if (hex.length() % 2 != 0) hex = "0" + hex;
        return tag + TlvParser.encodeLength(hex.length() / 2) + hex.toUpperCase();
    }

    public static String toTlv(Object value, String tag) {
        return tlvValue(value, tag);
    }

    /**
     * The amounts as EMV tags: 9F02 and 9F03 (minor units, 12 digits), 5F2A (the currency code)
     * and 9C (the transaction type); null when an amount or the code is not a number.
     */
    public static String tlvAmounts(Object amount, Object cashbackAmount, Object currencyCode, Object transactionType) {
        try {
            StringBuilder tlv = new StringBuilder();
            if (amount != null) tlv.append("9F0206").append(minorUnits(amount));
            if (cashbackAmount != null && !String.valueOf(cashbackAmount).isEmpty()) {
                tlv.append("9F0306").append(minorUnits(cashbackAmount));
            }
            if (currencyCode != null) tlv.append("5F2A02").append(String.format("%04d", Integer.parseInt(String.valueOf(currencyCode))));
            if (transactionType instanceof BBDeviceController.TransactionType) {
                tlv.append("9C01").append(((BBDeviceController.TransactionType) transactionType) == BBDeviceController.TransactionType.REFUND ? "20" : "00");
            }
            return tlv.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String minorUnits(Object amount) {
        return String.format("%012d", new BigDecimal(String.valueOf(amount)).movePointRight(2).longValueExact());
    }

    /** The tags of a list: two hex digits each, or four when the first byte's low five bits are all set. */
    public static List<String> splitTags(String tags) {
        List<String> list = new ArrayList<>();
        for (int at = 0; at + 2 <= tags.length(); ) {
            int length = (Integer.parseInt(tags.substring(at, at + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            list.add(tags.substring(at, Math.min(tags.length(), at + length)));
            at += length;
        }
        return list;
    }

    public static BluetoothTransport.TransactionTypeCode encodeTransactionType(BBDeviceController.TransactionType type) {
        return type == null ? null : BluetoothTransport.TransactionTypeCode.valueOf(type.name());
    }

    public static BluetoothTransport.CheckCardModeCode encodeCheckCardMode(BBDeviceController.CheckCardMode mode) {
        try {
            return BluetoothTransport.CheckCardModeCode.valueOf(mode.name());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The display codes of the characters, one after the other. */
    public static byte[] encodeCurrencyCharacters(BBDeviceController.CurrencyCharacter[] characters) {
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        for (BBDeviceController.CurrencyCharacter character : characters) {
            byte[] code = CurrencyCodeTable.characterCodes.get(character);
            codes.write(code, 0, code.length);
        }
        return codes.toByteArray();
    }

    public static BluetoothTransport.LedState toLedMode(BBDeviceController.LEDMode mode) {
        return mode == null ? null : BluetoothTransport.LedState.valueOf(mode.name());
    }

    public static BluetoothTransport.NfcTerminalMode toBluetoothVasTerminalMode(BBDeviceController.VASTerminalMode mode) {
        return mode == null ? null : BluetoothTransport.NfcTerminalMode.valueOf(mode.name());
    }

    public static String toBluetoothEncryptionMethod(BBDeviceController.EncryptionMethod method) {
        return String.valueOf(method);
    }

    public static String toBluetoothKeySource(BBDeviceController.EncryptionKeySource source) {
        return String.valueOf(source);
    }

    public static String toBluetoothKeyUsage(BBDeviceController.EncryptionKeyUsage usage) {
        return String.valueOf(usage);
    }

    public static String toBluetoothPaddingMethod(BBDeviceController.EncryptionPaddingMethod method) {
        return String.valueOf(method);
    }

    public static String toBluetoothNdefRecord(BBDeviceController.ReadNdefRecord record) {
        return String.valueOf(record);
    }

    // CAPKs

    /** Every field present and hex, the RID five bytes and the index one. */
    public static boolean isValidCapk(CAPK capk) {
        return capk != null && isHexString(capk.location) && isHexString(capk.rid) && capk.rid.length() == 10
                && isHexString(capk.index) && capk.index.length() == 2 && isHexString(capk.exponent)
                && isHexString(capk.modulus) && isHexString(capk.checksum) && isHexString(capk.size);
    }

    /** A location of one or two bytes. */
    public static boolean isValidCapkLocation(Hashtable<String, String> data) {
        String location = data.get("location");
        return location != null && location.matches("[0-9A-Fa-f]{1,4}");
    }

    /** A RID of up to five bytes and an index of one, in hex. */
    public static boolean isValidCapkLocationQuery(Hashtable<String, String> data) {
        String rid = data.get("rid"), index = data.get("index");
        return rid != null && index != null && rid.matches("[0-9A-Fa-f]{1,10}") && index.matches("[0-9A-Fa-f]{1,2}");
    }

    /** The EMV check value of a CA public key: SHA-1 over the RID, the index, the modulus and the exponent. */
    public static String calculateCapkChecksum(CAPK capk) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return ByteUtils.toHex(sha1.digest(ByteUtils.hexToBytes(capk.rid + capk.index + capk.modulus + capk.exponent)));
        } catch (NoSuchAlgorithmException | RuntimeException e) {
            return "";
        }
    }

    public static String capkToString(CAPK capk) {
        return "location " + capk.location + ", rid " + capk.rid + ", index " + capk.index + ", exponent " + capk.exponent
                + ", size " + capk.size + ", checksum " + capk.checksum + ", modulus " + capk.modulus;
    }

    public static Hashtable<String, String> toBluetoothCapk(CAPK capk) {
        Hashtable<String, String> fields = new Hashtable<>();
        fields.put("location", capk.location);
        fields.put("rid", capk.rid);
        fields.put("index", capk.index);
        fields.put("exponent", capk.exponent);
        fields.put("modulus", capk.modulus);
        fields.put("checksum", capk.checksum);
        fields.put("size", capk.size);
        return fields;
    }

    // The printer

    /**
     * A barcode's modules (1 dark, 0 light) as image rows, the given number of dots high: each row
     * ESC * C, its width (2 bytes, low first), the lengths of its runs from a light one (255 and 0
     * going on past 255), and a line feed.
     */
    public static byte[] buildBarcodeCommand(String modules, int height) {
        ByteArrayOutputStream row = new ByteArrayOutputStream();
        row.write(0x1B);
        row.write('*');
        row.write('C');
        row.write(modules.length());
        row.write(modules.length() >> 8);
        char color = '0';
        int run = 0;
        for (char module : modules.toCharArray()) {
            if (module == color) {
                run++;
                if (run > 255) {
                    row.write(255);
                    row.write(0);
                    run -= 255;
                }
            } else {
                row.write(run);
                color = module;
                run = 1;
            }
        }
        row.write(run);
        row.write(0x0A);
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        byte[] line = row.toByteArray();
        for (int i = 0; i < height; i++) rows.write(line, 0, line.length);
        return rows.toByteArray();
    }
}

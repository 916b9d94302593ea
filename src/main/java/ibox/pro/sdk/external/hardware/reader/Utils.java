package ibox.pro.sdk.external.hardware.reader;

/**
 * Hex helpers shared by the reader handlers and the TLV classes.
 */
public class Utils {

    /** "9F02 06" and "9f0206" both give 9F 02 06: white space is skipped, either case is read. */
    public static byte[] hexStringToByteArray(String hex) {
        String digits = hex.replaceAll("\\s", "");
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** Upper-case hex, two digits a byte, with no separator. */
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}

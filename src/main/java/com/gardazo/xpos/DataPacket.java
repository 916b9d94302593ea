package com.gardazo.xpos;

import java.util.Arrays;

/**
 * One frame between the host and the reader: 'M', the length of what follows it up to the check
 * byte (2 bytes, big-endian), the id (a command's id, or a reply's status), the code, the sub-code,
 * the timeout (a command) or result (a reply), the data, and a check byte, the XOR of every byte
 * before it.
 */
public class DataPacket {
    static final int HEADER = 7;

    private byte[] bytes;
    private int dataLength;

    /** A frame as read. */
    public DataPacket(byte[] raw) {
        bytes = raw == null ? new byte[0] : raw;
        dataLength = Math.max(0, bytes.length - HEADER - 1);
    }

    /** A frame to build, with room for the given number of bytes. */
    public DataPacket(int size) {
        bytes = new byte[Math.max(size, HEADER + 1)];
        bytes[0] = 'M';
    }

    public byte[] getBytes() {
        return bytes;
    }

    /** The length field matches the frame and the check byte matches its contents. */
    public boolean isCrcValid() {
        if (bytes.length < HEADER + 1 || bytes[0] != 'M') return false;
        int length = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
        return length + 4 == bytes.length && check(bytes, bytes.length - 1) == bytes[bytes.length - 1];
    }

    public void setStatus(byte status) {
        bytes[3] = status;
    }

    public void setCommandCode(byte code) {
        bytes[4] = code;
    }

    public void setSubCode(byte sub) {
        bytes[5] = sub;
    }

    public void setTimeout(byte timeout) {
        bytes[6] = timeout;
    }

    public void setData(byte[] data) {
        if (HEADER + data.length + 1 > bytes.length) bytes = Arrays.copyOf(bytes, HEADER + data.length + 1);
        System.arraycopy(data, 0, bytes, HEADER, data.length);
        dataLength = data.length;
    }

    /** Cuts the frame to its data, and sets its length and check byte. */
    public void build() {
        bytes = Arrays.copyOf(bytes, HEADER + dataLength + 1);
        int length = bytes.length - 4;
        bytes[1] = (byte) (length >> 8);
        bytes[2] = (byte) length;
        bytes[bytes.length - 1] = check(bytes, bytes.length - 1);
    }

    static byte check(byte[] frame, int length) {
        byte check = 0;
        for (int i = 0; i < length; i++) check ^= frame[i];
        return check;
    }

    /** A link that gives what has come in since the last call, up to the buffer's length (0 for nothing yet, -1 at its end). */
    interface Source {
        int read(byte[] buffer) throws java.io.IOException;
    }

    /**
     * One frame read from the link: 'M', its length, the rest. Empty when the link ends or fails, when
     * quit is asked, or when what comes does not start with 'M'.
     */
    static byte[] readFrame(Source source, java.util.function.BooleanSupplier quit) {
        java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        try {
            while (!quit.getAsBoolean()) {
                int n = source.read(buffer);
                if (n < 0) break;
                frame.write(buffer, 0, n);
                byte[] bytes = frame.toByteArray();
                if (bytes.length > 0 && bytes[0] != 'M') break;
                if (bytes.length >= 3) {
                    int length = (((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF)) + 4;
                    if (bytes.length >= length) return Arrays.copyOf(bytes, length);
                }
            }
        } catch (java.io.IOException e) {
            Logger.debug("read: " + e.getMessage());
        }
        return new byte[0];
    }

    /** The 8-byte MAC of the first len bytes: their 8-byte blocks (the last padded with zeros) XORed together. */
    public static byte[] calculateMac(byte[] data, int len) {
        byte[] mac = new byte[8];
        for (int i = 0; i < len; i++) mac[i % 8] ^= data[i];
        return mac;
    }
}

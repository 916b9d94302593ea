package com.bbpos.bbdevice;

/**
 * A legacy command, and a message from the reader: the command byte, its type (0 for a message
 * that ends an exchange), and its data; on the link, the command, the length (2 bytes), the data
 * and the session data when a session is set, then an XOR check byte.
 */
public class CommandMessage extends Request {
    public static boolean sessionDataSet;
    public static byte[] sessionData;

    private final byte command;
    private final byte[] data;
    private final int type;

    public CommandMessage(byte command, byte[] data) {
        this(command, data, 1);
    }

    public CommandMessage(byte command, byte[] data, int type) {
        this.command = command;
        this.data = data == null ? new byte[0] : data;
        this.type = type;
    }

    public byte getCommand() {
        return command;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] getBytes() {
        byte[] session = sessionDataSet && sessionData != null ? sessionData : new byte[0];
        int length = data.length + session.length;
        byte[] bytes = new byte[4 + length];
        bytes[0] = command;
        bytes[1] = (byte) (length >> 8);
        bytes[2] = (byte) length;
        System.arraycopy(data, 0, bytes, 3, data.length);
        System.arraycopy(session, 0, bytes, 3 + data.length, session.length);
        for (int i = 0; i < bytes.length - 1; i++) bytes[bytes.length - 1] ^= bytes[i];
        return bytes;
    }
}

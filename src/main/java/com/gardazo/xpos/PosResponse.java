package com.gardazo.xpos;

import java.util.Arrays;

/**
 * The reader's reply, a DataPacket: its status or id (0x24 done, 0x23 busy, 0x36 more follows,
 * 0x41/0x42/0x43/0x49/0x52/0x88/0x89 steps of a trade, others errors), the code and sub-code, the
 * result, and the data; data offsets count from the first data byte.
 */
public class PosResponse {
    private final byte[] raw;
    private final byte[] data;

    public PosResponse(DataPacket packet) {
        raw = packet.getBytes();
        data = raw.length > DataPacket.HEADER ? Arrays.copyOfRange(raw, DataPacket.HEADER, raw.length - 1) : new byte[0];
    }

    public int getStatus() {
        return raw[3] & 0xFF;
    }

    /** The status carries the business on: done (0x24), or a step of a trade. */
    public boolean isOk() {
        switch (getStatus()) {
            case 0x24: case 0x41: case 0x42: case 0x43: case 0x49: case 0x52: case 0x88: case 0x89:
                return true;
            default:
                return false;
        }
    }

    public byte getCommandId() {
        return raw[3];
    }

    public int responseCode() {
        return raw[3] & 0xFF;
    }

    public int getCommandCode() {
        return raw[4] & 0xFF;
    }

    public int getSubCode() {
        return raw[5] & 0xFF;
    }

    public byte getResultCode() {
        return raw[6];
    }

    public byte result() {
        return raw[6];
    }

    public int length() {
        return data.length;
    }

    public boolean isEmpty() {
        return data.length == 0;
    }

    public byte getByte(int index) {
        return data[index];
    }

    /** The len data bytes from off; what lies past the data reads as zeros. */
    public byte[] getBytes(int off, int len) {
        byte[] part = new byte[Math.max(0, len)];
        if (off < data.length) System.arraycopy(data, off, part, 0, Math.min(part.length, data.length - off));
        return part;
    }

    public byte[] getData(int off, int len) {
        return getBytes(off, len);
    }

    public byte[] subBytes(int off, int len) {
        return getBytes(off, len);
    }

    public byte[] subArray(int off, int len) {
        return getBytes(off, len);
    }

    public byte[] getRawData() {
        return data.clone();
    }

    public byte[] getRawBytes() {
        return raw.clone();
    }
}

package com.gardazo.xpos;

/**
 * A command to the reader: command id, code, sub-code, timeout in seconds and data, framed by
 * DataPacket.
 */
public class PosCommand {
    /** The id of an ordinary command; the reader's continue (0x22), ping (0x20) and chunk (0x36) have their own. */
    static final int COMMAND = 0x10;

    private final byte[] bytes;

    public PosCommand(int code, int sub, int timeout) {
        this(COMMAND, code, sub, timeout, new byte[0]);
    }

    public PosCommand(int code, int sub, int timeout, byte[] data) {
        this(COMMAND, code, sub, timeout, data);
    }

    public PosCommand(int cmdId, int code, int sub, int timeout) {
        this(cmdId, code, sub, timeout, new byte[0]);
    }

    private PosCommand(int cmdId, int code, int sub, int timeout, byte[] data) {
        DataPacket packet = new DataPacket(DataPacket.HEADER + data.length + 1);
        packet.setStatus((byte) cmdId);
        packet.setCommandCode((byte) code);
        packet.setSubCode((byte) sub);
        packet.setTimeout((byte) timeout);
        packet.setData(data);
        packet.build();
        bytes = packet.getBytes();
    }

    public byte[] getBytes() {
        return bytes;
    }
}

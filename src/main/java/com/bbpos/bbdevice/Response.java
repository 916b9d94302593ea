package com.bbpos.bbdevice;

/** A status on the legacy link: the command it is about and the status byte (0xF0 and up: acknowledged, busy, error...). */
public class Response extends Request {
    private final byte command;
    private final byte status;

    public Response(byte command, byte status) {
        this.command = command;
        this.status = status;
    }

    public byte getCommand() {
        return command;
    }

    /** The status, signed: 0xF0 is -16. */
    public int getStatus() {
        return status;
    }

    @Override
    public byte[] getBytes() {
        return new byte[]{command, status};
    }
}

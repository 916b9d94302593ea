package com.gardazo.xpos;

/** A reader on a serial line, which may still be setting its link up after openDevice returns. */
public abstract class SerialPosDevice extends BasePosDevice {
    protected abstract boolean isConnectFinished();
}

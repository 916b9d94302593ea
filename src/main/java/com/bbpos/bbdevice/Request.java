package com.bbpos.bbdevice;

/** A message to the reader on the legacy link. */
public abstract class Request {
    /** The message as it goes on the link. */
    public abstract byte[] getBytes();
}

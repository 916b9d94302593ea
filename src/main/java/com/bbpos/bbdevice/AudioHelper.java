package com.bbpos.bbdevice;

/** Whether a reader is plugged into the audio jack. */
public class AudioHelper {
    public boolean isDevicePlugged() {
        return false;
    }
}

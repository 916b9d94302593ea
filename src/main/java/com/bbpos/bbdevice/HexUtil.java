package com.bbpos.bbdevice;

/** The controller that the SDK's helpers report to. */
public class HexUtil {
    public static BBDeviceController controller;
}

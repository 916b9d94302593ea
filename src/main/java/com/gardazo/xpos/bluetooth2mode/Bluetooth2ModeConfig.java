package com.gardazo.xpos.bluetooth2mode;

/** Dual-mode readers talk to Android phones over classic Bluetooth (SPP), which this SDK uses. */
public class Bluetooth2ModeConfig {
    public static boolean isAndroidMode() {
        return true;
    }
}

package com.gardazo.xpos.bluetooth2mode;

import android.bluetooth.BluetoothDevice;

import com.gardazo.xpos.Logger;

/** Pairs with the reader, or forgets the pairing (a hidden call of BluetoothDevice, reached by reflection). */
public class BondHelper {
    public static boolean createBond(BluetoothDevice device) throws SecurityException {
        return device.createBond();
    }

    public static boolean removeBond(BluetoothDevice device) {
        try {
            return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.warn("removeBond: " + e);
            return false;
        }
    }
}

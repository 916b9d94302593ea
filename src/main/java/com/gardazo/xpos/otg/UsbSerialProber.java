/*
 * Maps attached USB devices to serial driver objects. findAllDrivers walks every device the
 * UsbManager reports and hands each one to probeDevice. probeDevice asks the probe table for a
 * driver class matching the device's vendor and product IDs, then builds an instance by
 * reflection. The default prober uses a table filled with five driver classes.
 */
package com.gardazo.xpos.otg;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for automatic serial device detection.
 *
 */
@SuppressLint("NewApi")
public class UsbSerialProber {
    /**
     * Lookup table used on every probe; it is supplied once at construction and never replaced.
     */
    private final ProbeTable mProbeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        mProbeTable = probeTable;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(getDefaultProbeTable());
    }

    public static ProbeTable getDefaultProbeTable() {
        final ProbeTable probeTable = new ProbeTable();
        probeTable.addDriver(PrimarySerialDriver.class);
        probeTable.addDriver(SecondarySerialDriver.class);
        probeTable.addDriver(TertiarySerialDriver.class);
        probeTable.addDriver(QuaternarySerialDriver.class);
        probeTable.addDriver(QuinarySerialDriver.class);

        return probeTable;
    }

    /**
     * Returns one driver per matched device and skips devices with no matching class; with no
     * devices or no matches the list is empty, never null.
     */
    public List<Checksum> findAllDrivers(UsbManager usbManager) {
        List<Checksum> result = new ArrayList<>();
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            Checksum driver = probeDevice(usbDevice);

            if (driver != null) {
                result.add(driver);
            }
        }
        return result;
    }

    /**
     * Returns null when the table has no class for the vendor/product pair. A matched class must
     * expose a public constructor taking a UsbDevice. Any reflection failure, including an
     * exception thrown by that constructor, is rethrown wrapped in RuntimeException rather than
     * treated as no match.
     */
    public Checksum probeDevice(UsbDevice usbDevice) {
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();

        Checksum driver = null;
        Class<? extends Checksum> driverClass = mProbeTable.findDriverClass(vendorId, productId);
        if (driverClass != null) {
            try {
                Constructor<? extends Checksum> ctor = driverClass.getConstructor(UsbDevice.class);
                driver = ctor.newInstance(usbDevice);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        return driver;
    }
}

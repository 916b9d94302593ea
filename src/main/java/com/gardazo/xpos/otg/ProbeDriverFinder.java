/*
 * Finds a USB serial driver for each attached USB device. It looks up the device's vendor and
 * product IDs in a ProbeTable and builds the matched driver class by reflection. createDefault
 * fills the table with five vendor driver classes. findDrivers runs probeDriver over every device
 * the UsbManager reports.
 */
package com.gardazo.xpos.otg;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"NewApi"})
public class ProbeDriverFinder {
    // Maps vendor/product ID pairs to driver classes. It is the only source of matches and is not
    // replaced after construction.
    private final ProbeTable probeTable;

    public ProbeDriverFinder(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    public static ProbeDriverFinder createDefault() {
        return new ProbeDriverFinder(createProbeTable());
    }

    public static ProbeTable createProbeTable() {
        ProbeTable probeTable = new ProbeTable();
        probeTable.addDriver(VendorDriverA.class);
        probeTable.addDriver(VendorDriverD.class);
        probeTable.addDriver(VendorDriverE.class);
        probeTable.addDriver(VendorDriverH.class);
        probeTable.addDriver(VendorDriverB.class);
        return probeTable;
    }

    // Devices with no table entry are skipped, so an empty device list or no matches yields an
    // empty list. A construction failure in probeDriver escapes as a RuntimeException and ends the
    // whole scan.
    public List<UsbSerialDriver> findDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> result = new ArrayList<>();
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDriver(usbDevice);
            if (driver != null) {
                result.add(driver);
            }
        }
        return result;
    }

    public UsbSerialDriver probeDriver(UsbDevice usbDevice) {
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();
        Class<? extends UsbSerialDriver> driverClass = this.probeTable.findDriver(vendorId, productId);
        UsbSerialDriver driver = null;
        // A null class means no entry, and the method returns null. A matched class needs a public
        // constructor taking one UsbDevice. Any reflective failure, including an exception thrown
        // inside that constructor, is rethrown unchecked.
        if (driverClass != null) {
            try {
                driver = (UsbSerialDriver) driverClass.getConstructor(new Class[]{UsbDevice.class}).newInstance(new Object[]{usbDevice});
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

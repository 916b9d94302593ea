package ru.obvonex.drivers10.fptr.ports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PortsTest {
    private static final String MAC = "00:11:22:33:44:55";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bluetoothPortWritesAndReads() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(MAC);
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

        BluetoothPort port = new BluetoothPort(context);
        port.setSettings(MAC.toLowerCase(), false, false);
        port.open();
        assertTrue(port.isConnected());
        assertEquals(3, port.write(new byte[]{0x10, 0x20, 0x30}));
        byte[] sent = new byte[3];
        assertEquals(3, ((ShadowBluetoothSocket) shadowOf(socket)).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[]{0x10, 0x20, 0x30}, sent);
        ((ShadowBluetoothSocket) shadowOf(socket)).getInputStreamFeeder().write(new byte[]{0x06, 0x02, 0x41});
        assertArrayEquals(new byte[]{0x06, 0x02}, port.read(2));
        assertArrayEquals(new byte[]{0x41}, port.read(1));
        port.setWaitTimeout(100);
        AtomicReference<byte[]> late = new AtomicReference<>(new byte[0]);
        Thread reader = new Thread(() -> {
            try {
                late.set(port.read(1));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        reader.start();
        Thread.sleep(50);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200)); // nothing came within the timeout
        reader.join(5000);
        assertNull(late.get());
        port.close();
        assertFalse(port.isOpened());
    }

    @Test
    public void bluetoothPortWithoutAnAdapter() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothPort port = new BluetoothPort(context);
        port.setSettings(MAC, true, false);
        try {
            port.open();
            fail("opened");
        } catch (IOException e) {
            assertEquals("Bluetooth-адаптер не найден", e.getMessage());
        }
    }

    @Test
    public void usbConnectorOpensTheDeviceOnceAllowed() throws Exception {
        UsbDevice device = Driver.attach(context, 0x2912, 0x0005);
        assertEquals("/dev/bus/usb/001/002", UsbDeviceConnector.getFilePath(context, 0x2912, 0xffff));
        assertFalse(UsbDeviceConnector.hasPermission(context, 0x2912, 0x0005));

        UsbDeviceConnector connector = new UsbDeviceConnector();
        AtomicReference<UsbDeviceConnection> opened = new AtomicReference<>();
        Thread driver = new Thread(() -> opened.set(connector.getConnection(context, 0x2912, 0x0005)));
        driver.start();
        Driver.allow(context, device, driver); // the person allows it, and the system answers the request
        assertNotNull(opened.get());
        assertEquals(device, connector.getDevice());
        assertTrue(UsbDeviceConnector.hasPermission(context, 0x2912, 0x0005));
    }

    @Test
    public void usbConnectorWithNoDeviceAttached() {
        UsbDeviceConnector connector = new UsbDeviceConnector();
        assertNull(connector.getConnection(context, 0x2912, 0x0005));
        assertEquals(-1, connector.getFD(context, 0x2912, 0x0005));
        assertEquals("", UsbDeviceConnector.getFilePath(context, 0x2912, 0xffff));
    }
}

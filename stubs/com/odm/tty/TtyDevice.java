// Stand-in for the terminal vendor's native tty library (com.odm.tty): the serial device at its path, in memory. What
// is written to it goes to the other end (logged under the tag "Terminal"); a read returns at once with what the
// other end sent (arrive), 0 for nothing.
package com.odm.tty;

import android.util.Log;

import com.pos.service.Terminal;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class TtyDevice {
    private static final Map<String, ByteArrayOutputStream> incoming = new HashMap<>();
    private final String path;
    private boolean opened;

    public TtyDevice(String path) {
        this.path = path;
    }

    /** Bytes that the other end sends to the device at the path. */
    public static void arrive(String path, byte[] data) {
        synchronized (incoming) {
            incoming.computeIfAbsent(path, p -> new ByteArrayOutputStream()).write(data, 0, data.length);
        }
    }

    /** Opens the device; the flags of open(2) are not needed here. */
    public int ttyOpen(int flags) {
        opened = true;
        return 0;
    }

    public boolean isOpened() {
        return opened;
    }

    /** Baud rate, data bits (5-8), stop bits (1 or 2) and parity ('N', 'O', 'E' or 0, 1, 2); -1 for others. */
    public int ttyInit(int baudRate, byte dataBits, byte stopBits, byte parity) {
        boolean validParity = parity == 'N' || parity == 'O' || parity == 'E' || (parity >= 0 && parity <= 2);
        boolean valid = baudRate > 0 && dataBits >= 5 && dataBits <= 8 && (stopBits == 1 || stopBits == 2) && validParity;
        return opened && valid ? 0 : -1;
    }

    /** A USB gadget port takes no line settings. */
    public int ttyUsbInit(boolean usb) {
        return opened ? 0 : -1;
    }

    public int ttyWrite(byte[] data) {
        Log.i(Terminal.TAG, path + " sent " + Terminal.hex(data));
        return data.length;
    }

    /** What has arrived, up to the buffer's size: the count, 0 for nothing. */
    public int ttyRead(byte[] buffer) {
        synchronized (incoming) {
            ByteArrayOutputStream arrived = incoming.get(path);
            byte[] data = arrived == null ? new byte[0] : arrived.toByteArray();
            int count = Math.min(data.length, buffer.length);
            System.arraycopy(data, 0, buffer, 0, count);
            if (arrived != null) {
                arrived.reset();
                arrived.write(data, count, data.length - count);
            }
            return count;
        }
    }

    public int ttyClose() {
        opened = false;
        return 0;
    }
}

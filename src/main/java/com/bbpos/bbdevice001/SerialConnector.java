/*
 * Opens a serial port at 115200 baud on a device path chosen by device model, and hands its input
 * and output streams to the Device listener; close releases the port and tells the listener. State
 * is 3 while open and 0 otherwise, and open and close are synchronized so they cannot interleave.
 * bytesToHex is a standalone helper that renders bytes as uppercase hex.
 */
package com.bbpos.bbdevice001;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SerialConnector {

    private static final String TAG = SerialConnector.class.getName();

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Starts at 0; open sets it to 3 and close resets it to 0.
     */
    private int state;

    protected SerialPort serialPort;
    private Device listener;

    protected OutputStream outputStream;
    private InputStream inputStream;

    protected SerialConnector(android.content.Context context, Device listener) {
        this.listener = listener;
    }

    protected synchronized void open() {
        log("connect");

        // Acts only when no port exists, so a second open neither reopens the port nor notifies
        // the listener again.
        if (serialPort == null) {
            try {

                if (Device.getDeviceModel() == Device.DeviceModel.WisePOS2) {
                    serialPort = new SerialPort(new File("/dev/ttyMT2"), 115200, 0);

                } else {
                    serialPort = new SerialPort(new File("/dev/ttyMT1"), 115200, 0);

                }

            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Construction errors were only printed; returning here leaves the state and the
            // listener untouched.
            if (serialPort == null) {
                return;
            }

            this.outputStream = serialPort.getOutputStream();
            this.inputStream = serialPort.getInputStream();
            setState(3);

            listener.onSerialConnected(inputStream, outputStream);
        }
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    protected synchronized void close() {
        if (this.state != 0) {
            if (serialPort != null) {
                serialPort.close();
                serialPort = null;
            }

            setState(0);
            listener.onSerialDisconnected();
        }

    }

    private void log(String msg) {
    }

    /**
     * Example: {0x0A, (byte)0xFF} gives "0AFF"; the & 0xFF keeps negative bytes within 0..255.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

}

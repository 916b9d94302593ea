/*
 * Declares the operations on one serial port of a USB device: opening on a UsbDeviceConnection,
 * setting line parameters and DTR/RTS, timed reads and writes, modem-status queries and closing.
 * Most of these can throw IOException. The int constants are the codes for data bits, flow
 * control, parity and stop bits.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int DATA_BITS_5 = 5;
    int DATA_BITS_6 = 6;
    int DATA_BITS_7 = 7;
    int DATA_BITS_8 = 8;
    // Flow control flags, combinable as a bit mask
    int FLOW_CONTROL_NONE = 0;
    int FLOW_CONTROL_RTS_CTS_IN = 1;
    int FLOW_CONTROL_RTS_CTS_OUT = 2;
    int FLOW_CONTROL_XON_XOFF_IN = 4;
    int FLOW_CONTROL_XON_XOFF_OUT = 8;
    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;
    int STOP_BITS_1 = 1;
    /**
     * 1.5 stop bits cannot be an int, so it gets the code 3, after 1 and 2. Pass the constant, not
     * a count of bits.
     */
    int STOP_BITS_1_5 = 3;
    int STOP_BITS_2 = 2;

    void close() throws IOException;

    UsbSerialDriver getDriver();

    int getPortNumber();

    String getSerial();

    boolean isCdEnabled() throws IOException;

    boolean isCtsEnabled() throws IOException;

    boolean isDsrEnabled() throws IOException;

    boolean isDtrEnabled() throws IOException;

    boolean isRiEnabled() throws IOException;

    boolean isRtsEnabled() throws IOException;

    void open(UsbDeviceConnection usbDeviceConnection) throws IOException;

    boolean purgeBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException;

    int read(byte[] dest, int timeoutMillis) throws IOException;

    void setDtr(boolean enabled) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setRts(boolean enabled) throws IOException;

    int write(byte[] src, int timeoutMillis) throws IOException;
}

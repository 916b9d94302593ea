// Stand-in for the terminal vendor's native tty library (com.odm.tty): a serial device by its path, opened,
// set up, read and written through jSerialComm. A read returns at once with what has arrived (0 for nothing).
package com.odm.tty;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

public class TtyDevice {
    private final String path;
    private SerialPort port;

    public TtyDevice(String path) {
        this.path = path;
    }

    /** Opens the device; 0, or -1 when it can't be opened. The flags of open(2) are not needed here. */
    public int ttyOpen(int flags) {
        try {
            SerialPort candidate = SerialPort.getCommPort(path);
            if (!candidate.openPort()) {
                return -1;
            }
            candidate.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
            port = candidate;
            return 0;
        } catch (SerialPortInvalidPortException e) {
            return -1;
        }
    }

    public boolean isOpened() {
        return port != null && port.isOpen();
    }

    /** Baud rate, data bits (5-8), stop bits (1 or 2) and parity ('N', 'O', 'E' or 0, 1, 2). */
    public int ttyInit(int baudRate, byte dataBits, byte stopBits, byte parity) {
        int p;
        switch (parity) {
            case 'O': case 'o': case 1: p = SerialPort.ODD_PARITY; break;
            case 'E': case 'e': case 2: p = SerialPort.EVEN_PARITY; break;
            default: p = SerialPort.NO_PARITY;
        }
        int s = stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
        return port.setComPortParameters(baudRate, dataBits, s, p) ? 0 : -1;
    }

    /** A USB gadget port takes no line settings. */
    public int ttyUsbInit(boolean usb) {
        return isOpened() ? 0 : -1;
    }

    public int ttyWrite(byte[] data) {
        return port.writeBytes(data, data.length);
    }

    /** What has arrived, up to the buffer's size: the count, 0 for nothing, -1 when the port fails. */
    public int ttyRead(byte[] buffer) {
        int available = port.bytesAvailable();
        if (available < 0) {
            return -1;
        }
        if (available == 0) {
            return 0;
        }
        return port.readBytes(buffer, Math.min(available, buffer.length));
    }

    public int ttyClose() {
        boolean closed = port.closePort();
        port = null;
        return closed ? 0 : -1;
    }
}

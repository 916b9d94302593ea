package com.gardazo.xpos;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/** A reader on a serial line (a COM port, or a serial device of the system), named by the port's name or path. */
public class SerialPosDevice extends BasePosDevice {
    private String portName;
    private SerialPort port;

    public SerialPosDevice(String portName) {
        this.portName = portName;
    }

    /** The port is open. */
    protected boolean isConnectFinished() {
        return port != null && port.isOpen();
    }

    @Override
    protected boolean checkConnection() {
        return isConnectFinished();
    }

    @Override
    protected String getAddress() {
        return portName;
    }

    /** Opens the port at 115200 bauds, 8N1; false when there is no such port or it can't be opened. */
    @Override
    public boolean openDevice() {
        if (isConnectFinished()) return true;
        try {
            SerialPort candidate = SerialPort.getCommPort(portName);
            candidate.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            candidate.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
            if (candidate.openPort()) port = candidate;
        } catch (SerialPortInvalidPortException e) {
            Logger.debug("open " + portName + ": " + e.getMessage());
        }
        return isConnectFinished();
    }

    @Override
    public void close() {
        setQuitRequested(true);
        if (port != null) port.closePort();
        port = null;
    }

    @Override
    protected void destroy() {
        close();
    }

    @Override
    protected void connect(String address) {
        if (address == null || address.isEmpty()) close();
        else portName = address;
    }

    @Override
    public byte[] read() {
        return DataPacket.readFrame(buffer -> port == null ? -1 : Math.max(0, port.readBytes(buffer, buffer.length)),
                this::isQuitRequested);
    }

    @Override
    public void write(byte[] command) {
        if (port != null) port.writeBytes(command, command.length);
    }
}

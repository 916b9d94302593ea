package com.gardazo.xpos;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;


/** A reader on USB (OTG, CDC ACM): frames go out and come in over the data interface's bulk endpoints. */
public class UsbPosDevice extends BasePosDevice {
    private static UsbPosDevice instance;

    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint in, out;

    public static UsbPosDevice getInstance() {
        if (instance == null) instance = new UsbPosDevice();
        return instance;
    }

    public void setUsbDevice(UsbDevice device) {
        this.device = device;
    }

    @Override
    protected boolean checkConnection() {
        return connection != null;
    }

    @Override
    protected String getAddress() {
        return device == null ? "" : device.getDeviceName();
    }

    /** Opens the device and claims the interface that has a bulk endpoint each way. */
    @Override
    public boolean openDevice() {
        if (connection != null) return true;
        if (device == null || getContext() == null) return false;
        UsbManager manager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        for (int i = 0; i < device.getInterfaceCount() && dataInterface == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint bulkIn = null, bulkOut = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) bulkIn = endpoint;
                else bulkOut = endpoint;
            }
            if (bulkIn != null && bulkOut != null) {
                dataInterface = candidate;
                in = bulkIn;
                out = bulkOut;
            }
        }
        if (dataInterface == null || !manager.hasPermission(device)) return false;
        connection = manager.openDevice(device);
        if (connection != null && !connection.claimInterface(dataInterface, true)) close();
        return connection != null;
    }

    @Override
    public void close() {
        setQuitRequested(true);
        if (connection != null) {
            if (dataInterface != null) connection.releaseInterface(dataInterface);
            connection.close();
        }
        connection = null;
        dataInterface = null;
    }

    @Override
    protected void destroy() {
        close();
        device = null;
    }

    @Override
    protected void connect(String address) {
        if (address == null || address.isEmpty()) close();
    }

    @Override
    public byte[] read() {
        return DataPacket.readFrame(buffer -> connection == null ? -1 : Math.max(0, connection.bulkTransfer(in, buffer,
                Math.min(buffer.length, in.getMaxPacketSize()), 100)), this::isQuitRequested);
    }

    @Override
    public void write(byte[] command) {
        setQuitRequested(false);
        if (connection != null) connection.bulkTransfer(out, command, command.length, 1000);
    }
}

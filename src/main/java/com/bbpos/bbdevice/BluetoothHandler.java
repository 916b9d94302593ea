package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The reader's Bluetooth on Android: scanning for readers, and the paired reader that the link
 * goes to; the controller then builds the link (connectByMode). On the legacy link it writes the
 * messages to the socket it was handed and tracks the command that waits for its answer.
 */
public class BluetoothHandler {
    /** The serial port profile (SPP). */
    public static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int bufferSize = 1024;
    /** The key the BLE link is opened with; the reader takes none. */
    public static final byte[] keyBytes = new byte[0];
    /** The reader the link goes to. */
    public static BluetoothDevice instance;

    public UUID readUuid, writeUuid;
    public volatile boolean scanActive;

    private final Context context;
    private final BBDeviceController controller;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final List<BluetoothDevice> found = new ArrayList<>();
    private String[] namePrefixes = new String[0];
    private BluetoothSocket socket;
    private byte currentCommand;

    private final BroadcastReceiver discovery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null || found.contains(device)) return;
            String name = device.getName() == null ? "" : device.getName();
            for (String prefix : namePrefixes) {
                if (name.startsWith(prefix)) {
                    found.add(device);
                    controller.notifyScanResults(new ArrayList<>(found));
                    return;
                }
            }
        }
    };

    public BluetoothHandler(Context context, BBDeviceController controller) {
        this.context = context;
        this.controller = controller;
    }

    // Scanning

    /** Looks for readers whose names start with one of the prefixes (all names when none), for the seconds given. */
    public void startBTv2Scan(String[] names, int seconds) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "Bluetooth is off");
            return;
        }
        stopBTv2Scan();
        namePrefixes = names == null || names.length == 0 ? new String[]{""} : names;
        found.clear();
        context.registerReceiver(discovery, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        scanActive = adapter.startDiscovery();
        if (!scanActive) {
            context.unregisterReceiver(discovery);
            return;
        }
        timer.postDelayed(() -> {
            if (!scanActive) return;
            endScan();
            controller.notifyBluetooth2ScanTimeout();
        }, seconds * 1000L);
    }

    public void stopBTv2Scan() {
        if (!scanActive) return;
        endScan();
        controller.notifyBluetooth2ScanStopped();
    }

    private void endScan() {
        scanActive = false;
        timer.removeCallbacksAndMessages(null);
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        context.unregisterReceiver(discovery);
    }

    /** The paired classic device of the same name as a BLE one, or null. */
    public BluetoothDevice findClassicDevice(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || device.getName() == null) return null;
        for (BluetoothDevice paired : adapter.getBondedDevices()) {
            if (device.getName().equals(paired.getName()) && paired.getType() != BluetoothDevice.DEVICE_TYPE_LE) return paired;
        }
        return null;
    }

    // The link

    /** Classic Bluetooth to a paired reader; one that is not paired fails to start. */
    public void connectBTv2(BluetoothDevice device) {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
            controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "The reader is not paired");
            return;
        }
        instance = device;
        controller.connectByMode();
    }

    /** A socket that the app opened itself, to the reader. */
    public void attachBTv2(BluetoothDevice device, BluetoothSocket socket) {
        this.socket = socket;
        instance = device;
        controller.connectByMode();
    }

    public void prepareConnection() {
        currentCommand = 0;
    }

    public void disconnectBTv2(BBDeviceController.NotifyID notifyID) {
        closeSocket();
        instance = null;
        if (notifyID == BBDeviceController.NotifyID.NotifyOnBTv2Disconnected) controller.notifyBluetooth2Disconnected();
    }

    public void initBTv4() {
        readUuid = null;
        writeUuid = null;
    }

    public void connectBTv4(BluetoothDevice device) {
        instance = device;
        controller.connectByMode();
    }

    public void attachBTv4(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream in, Object lock) {
        instance = gatt.getDevice();
        writeUuid = characteristic.getUuid();
        controller.connectByMode();
    }

    /** The stream that the BLE link reads the reader from. */
    public PipedInputStream openStream() {
        return new PipedInputStream(bufferSize);
    }

    public void disconnectBTv4() {
        instance = null;
        controller.notifyBluetooth4Disconnected();
    }

    private void closeSocket() {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
            Logger.debug("[BluetoothHandler] close: " + e.getMessage());
        }
        socket = null;
    }

    // The legacy link

    /** Writes the message to the reader's socket: false when there is none or the write fails. */
    public boolean send(Request request) {
        if (socket == null) return false;
        try {
            socket.getOutputStream().write(request.getBytes());
            if (request instanceof CommandMessage) currentCommand = ((CommandMessage) request).getCommand();
            return true;
        } catch (IOException e) {
            Logger.debug("[BluetoothHandler] send: " + e.getMessage());
            return false;
        }
    }

    public void acknowledge() {
        currentCommand = 0;
    }

    public byte getCurrentCommand() {
        return currentCommand;
    }

    public void handleResponse(Response response) {
        if (response.getCommand() == currentCommand) currentCommand = 0;
    }

    public void reset() {
        currentCommand = 0;
    }
}

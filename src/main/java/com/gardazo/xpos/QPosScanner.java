package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Bluetooth discovery for the fingerprint reader: each device found is kept and reported, then the end of the scan. */
public class QPosScanner {
    private static QPosScanner instance;

    private final DspFingerPrint owner;
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private final Handler timer = new Handler(Looper.getMainLooper());
    private Context context;
    private volatile boolean scanning;

    private final BroadcastReceiver found = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && !devices.contains(device)) {
                devices.add(device);
                owner.onDeviceFound(device);
            }
        }
    };

    private QPosScanner(DspFingerPrint owner) {
        this.owner = owner;
    }

    public static QPosScanner getInstance(DspFingerPrint owner) {
        if (instance == null) instance = new QPosScanner(owner);
        return instance;
    }

    /** Scans for the given milliseconds. */
    public void startScan(Context context, long timeout) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            owner.onRequestDeviceScanFinished();
            return;
        }
        this.context = context.getApplicationContext();
        this.context.registerReceiver(found, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        scanning = adapter.startDiscovery();
        if (!scanning) {
            this.context.unregisterReceiver(found);
            owner.onRequestDeviceScanFinished();
            return;
        }
        timer.postDelayed(this::stopScan, timeout);
    }

    public void stopScan() {
        if (!scanning) return;
        scanning = false;
        timer.removeCallbacksAndMessages(null);
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        context.unregisterReceiver(found);
        owner.onRequestDeviceScanFinished();
    }

    public boolean isScanning() {
        return scanning;
    }

    public List<BluetoothDevice> getDeviceList() {
        return new ArrayList<>(devices);
    }

    public void clearBuffer() {
        devices.clear();
    }
}

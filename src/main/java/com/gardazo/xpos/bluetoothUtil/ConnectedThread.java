package com.gardazo.xpos.bluetoothUtil;

import android.bluetooth.BluetoothSocket;

import com.gardazo.xpos.ByteUtils;
import com.gardazo.xpos.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads what the reader sends while running, and writes to it; a link that breaks while running fails the connection. */
public class ConnectedThread extends Thread {
    public interface DataListener {
        void onDataReceived(byte[] buf, int len);

        void onStateChanged(ConnectionStateHolder.ConnectionState state);
    }

    public volatile boolean running;

    private final BluetoothSocket socket;
    private final DataListener listener;

    public ConnectedThread(BluetoothSocket socket, DataListener listener) {
        this.socket = socket;
        this.listener = listener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            for (int n; running && (n = in.read(buffer)) >= 0; ) {
                if (n > 0) listener.onDataReceived(buffer, n);
            }
            if (running) throw new IOException("the reader closed the link");
        } catch (IOException e) {
            if (running) {
                Logger.warn("link lost: " + e.getMessage());
                running = false;
                ConnectionStateHolder.setState(ConnectionStateHolder.ConnectionState.CONNECTED_FAIL);
                listener.onStateChanged(ConnectionStateHolder.ConnectionState.CONNECTED_FAIL);
            }
        }
    }

    /** Writes the bytes of the hex string. */
    public void write(String hex) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(ByteUtils.hexToBytes(hex));
            out.flush();
        } catch (IOException e) {
            Logger.warn("write: " + e.getMessage());
        }
    }

    public void close() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            Logger.warn("close: " + e.getMessage());
        }
    }
}

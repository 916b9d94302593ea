package com.gardazo.xpos.bluetoothUtil;

/** The state of the reader's Bluetooth link, shared by the threads that open and read it. */
public class ConnectionStateHolder {
    public enum ConnectionState {
        NOCONNECT, CONNECTING, CONNECTED, CONNECTED_FAIL, DISCONNECTED
    }

    private static volatile ConnectionState state = ConnectionState.NOCONNECT;

    public static ConnectionState getState() {
        return state;
    }

    public static void setState(ConnectionState newState) {
        state = newState;
    }
}

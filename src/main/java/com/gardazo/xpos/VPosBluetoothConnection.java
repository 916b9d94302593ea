/*
 * Manages one Bluetooth serial link to a POS reader as a lazily created singleton, and turns the
 * bytes it receives into frames. connect only stores the target address. openDevice pairs with the
 * device if needed, starts a ConnectThread, polls the shared ConnectionStateHolder until the link
 * succeeds, fails, times out or is cancelled, and then starts a ConnectedThread on the resulting
 * socket. Incoming bytes go through ConnectionCallback into receiveBuffer and receiveLength, where
 * the read methods poll them as 'M'-headed frames, 'D''P'-headed upgrade frames or pushed frames
 * handled by doTrade. write sends data as hex text, and close, disconnectInternal and destroy tear
 * the link down.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.gardazo.xpos.bluetooth2mode.BondHelper;
import com.gardazo.xpos.bluetooth2mode.Bluetooth2ModeConfig;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.ConnectedThread;
import com.gardazo.xpos.bluetoothUtil.ConnectionStateHolder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * This class describes a QPOS communication
 */
public class VPosBluetoothConnection extends BasePosDevice {

    public static final String TAG = "VPosBluetooth";
    public static final int MSG_STATE_CHANGED = 1000000002;
    public static final int MSG_DEVICE_FOUND = 1000000003;
    public static final int MSG_DATA_READ = 1000000004;
    public static final String TOAST_KEY = "toast";
    public static final int MSG_ALERT = 1000000005;
    public static final int MSG_ERROR = 1000000006;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    /**
     * Capacity of receiveBuffer. onDataReceived drops any incoming block that would push
     * receiveLength past this value.
     */
    private static final int BUFFER_SIZE = 10240;
    /**
     * Number of bytes per chunk when write splits a payload before hex-encoding each piece.
     */
    private static final int CHUNK_SIZE = 128;
    public static final String NOTIFY_UI_KEY = "NOTIFY_UI";
    public static final String INCOMING_MSG_KEY = "INCOMING_MSG";
    public static final String OUTGOING_MSG_KEY = "OUTGOING_MSG";
    public static final String ALERT_MSG_KEY = "ALERT_MSG";
    public static final String DEVICE_ADDRESS_KEY = "device_address";
    public static final String DISCONNECTED_DEVICE_KEY = "disconnected_device_address";
    public static final int MSG_CONNECTED = 1000000001;
    /**
     * Device from the most recent openDevice attempt. It is static, so getDevice returns it
     * without an instance.
     */
    private static BluetoothDevice currentDevice;
    /**
     * Singleton slot filled by getInstance and cleared by resetInstance.
     */
    private static VPosBluetoothConnection instance = null;
    /**
     * Set true only when openDevice sees the CONNECTED state. close, connect with an empty
     * address, and a failed open set it back to false.
     */
    private static boolean isConnected = false;
    /**
     * Reader or writer thread for the open socket. disconnectInternal, onDeviceAddress and onStop
     * stop it through its running flag, and sendHex writes through it.
     */
    private ConnectedThread connectedThread;
    // 保存配对后，连接的BluetoothSocket对象
    private Set<BluetoothSocket> connectedSockets = new HashSet<BluetoothSocket>();

    /**
     * Target address. An empty string means no device is selected, and openDevice then returns
     * false.
     */
    private String deviceAddress = "";

    /**
     * Set by sendHex when data reached connectedThread. readFrame and readUpdateResponse return an
     * empty frame at once while it is false.
     */
    private boolean isWriting = false;
    /**
     * Lock taken by close when it clears isConnected.
     */
    private Object obj = new Object();
    private boolean isAndroidMode = Bluetooth2ModeConfig.isAndroidMode();
    private ConnectThread connectThread = null;

    private boolean isClosing = false;
    private boolean addressCleared = false;

    private ConnectedThread.DataListener dataListener = null;
    private boolean isConnecting = false;

    /**
     * Accumulates received bytes from offset zero until onReceiveFinished rewinds receiveLength.
     */
    private byte[] receiveBuffer = new byte[BUFFER_SIZE];
    /**
     * Count of valid bytes in receiveBuffer. It is volatile because onDataReceived updates it
     * while the read loops keep re-reading it.
     */
    private volatile int receiveLength = 0;
    /**
     * Total frame size that readChunk derives from the 'M' header. doTrade resets it once it has a
     * frame.
     */
    private int expectedLength = 0;
    private int lastLength = 0;
    private byte[] emptyBytes = new byte[0];
    private boolean isChunkedWrite = true;
    private boolean openReceiver = false;
    public boolean statusFlag = false;
    /**
     * Maps a connect-success broadcast to the CONNECTED state in ConnectionStateHolder, and only
     * logs the data action.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_CONNECT_SUCCESS".equals(action)) {
                ConnectionStateHolder.setState(ConnectionStateHolder.ConnectionState.CONNECTED);
            } else if ("ACTION_DATA_TO_GAME".equals(action)) {
                Logger.info("ACTION_DATA_TO_GAME");
            }

        }
    };

    /**
     * Private so that instances come only from getInstance. The callback is created once here and
     * handed to each new ConnectedThread.
     */
    private VPosBluetoothConnection() {
        this.dataListener = new ConnectionCallback();
    }

    protected static BluetoothDevice getDevice() {
        return currentDevice;
    }

    /**
     * Runs from onDataReceived while receiver mode is on, so a pushed frame is handled as soon as
     * it is complete. Whatever readChunk returns (null when not connected, an empty array when
     * there is no full frame, one byte when the buffer holds more than the header announced, or
     * the full frame otherwise), every branch ends in onReceiveFinished, which rewinds
     * receiveLength to zero.
     */
    private void doTrade() {
        byte[] b = readChunk();
        if (b == null) {
            Logger.debug("没有连接");
            onReceiveFinished();
        } else if (b.length == 0) {
            Logger.debug("b.length == 0");
            onReceiveFinished();
        } else if (b.length == 1) {
            Logger.debug("b.length ==1");
            onReceiveFinished();
        } else {
            setReceiver2(false);
            Logger.verbose("doTrade()setReceiver(false);");
            expectedLength = 0;
            lastLength = 0;
            // Receiver mode stays off while the frame is parsed and is turned back on afterwards,
            // so data arriving meanwhile does not re-enter doTrade.
            PosResponse res = parseResponse(b);

            // Layout read from the parsed response: byte 2 is the mode, byte 3 is the guid length
            // n, bytes 4 to 4+n-1 are the guid text, byte 4+n is the uid length m, and the next m
            // bytes are the uid, which is reported as hex. For example, with n=3 the uid length
            // sits at index 7 and the uid starts at index 8.
            if (res != null && !res.isEmpty()) {
                int mod = ByteUtils.bytesToInt(res.getBytes(2, 1));
                int guidLen = ByteUtils.bytesToInt(res.getBytes(3, 1));
                String guid = new String(res.getBytes(4, guidLen));
                int uidLen = ByteUtils.bytesToInt(res.getBytes(guidLen + 4, 1));
                String uid = ByteUtils.byteArray2Hex(res.getBytes(guidLen + 4 + 1, uidLen));
                Logger.debug("mod:" + mod);
                if (posListener != null)
                    posListener.onGetPosComm(mod, guid, uid);
                Logger.debug("MESSAGE_READ:" + ByteUtils.byteArray2Hex(b));
            }
            // Rewinds the buffer for the next frame before receiver mode is switched on again.
            onReceiveFinished();
            setReceiver2(true);
        }
    }

    /**
     * Lets the next getInstance call build a fresh object with new buffers and flags.
     */
    protected void resetInstance() {
        instance = null;
    }

    @Override
    protected boolean checkConnection() {
        return (ConnectionStateHolder.getState() == ConnectionStateHolder.ConnectionState.CONNECTED);
    }

    @Override
    protected String getAddress() {
        return deviceAddress;
    }

    /**
     * Tears down an open link. The socket set is emptied and the address cleared, so a later
     * openDevice needs connect to supply an address again.
     */
    private void disconnectInternal() {
        isClosing = true;
        // Does nothing unless both an address and a connected thread exist, so calling it
        // repeatedly is harmless.
        if (deviceAddress != null && !"".equals(deviceAddress) && connectedThread != null) {
            try {
                // The 150 ms pause runs before the thread is stopped, and the 200 ms pause after
                // the sockets are closed. The caller is blocked for at least 350 ms.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            connectedThread.running = false;

            // The state is set to DISCONNECTED right after the thread closes, so checkConnection
            // and the read loops see the link as gone before the sockets themselves are closed.
            connectedThread.close();
            ConnectionStateHolder.setState(ConnectionStateHolder.ConnectionState.DISCONNECTED);
            connectedThread = null;
            for (BluetoothSocket mmSocket : connectedSockets) {
                if (mmSocket != null) {
                    try {
                        mmSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            connectedSockets.clear();
            deviceAddress = "";
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        isClosing = false;
    }

    /**
     * Whenever a connected thread exists, stops it, closes every recorded socket, clears the
     * address and marks the link DISCONNECTED, whatever the new address is.
     */
    @Override
    protected void onDeviceAddress(String address) {
        if (connectedThread != null) {
            connectedThread.running = false;
            connectedThread.close();
            for (BluetoothSocket mmSocket : connectedSockets) {
                if (mmSocket != null) {
                    try {
                        mmSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            connectedSockets.clear();
            deviceAddress = "";

            ConnectionStateHolder.setState(ConnectionStateHolder.ConnectionState.DISCONNECTED);
            if (deviceAddress != null && !"".equals(deviceAddress) && deviceAddress.equals(address)) {

                deviceAddress = "";
            }
        }

    }

    /**
     * A non-empty address is only stored, and the link is opened later by openDevice. A null or
     * empty address instead cancels any pending work through close and tears the current link
     * down.
     */
    @Override
    protected void connect(String blueToothAddress) {
        Logger.debug("[VPosBluetooth_2mode--]" + blueToothAddress);
        if (blueToothAddress != null && !"".equals(blueToothAddress)) {
            Logger.info("[VPosBluetooth]------address is" + blueToothAddress);
            deviceAddress = blueToothAddress;
            return;
        } else {
            addressCleared = true;
            Logger.info("[VPosBluetooth-]------address is null");
            // close runs before disconnectInternal so that the quit flag is already set when the
            // link goes away.
            close();

            isConnected = false;
            disconnectInternal();
            deviceAddress = "";
        }
    }

    /**
     * Creates the instance on the first call and returns the same object until resetInstance
     * clears it.
     */
    public static VPosBluetoothConnection getInstance() {
        if (instance == null) {
            instance = new VPosBluetoothConnection();
        }
        return instance;
    }


    /**
     * Waits for the device to reach the bonded state and starts bonding at most once. It makes up
     * to 120 passes and sleeps 500 ms while bonding or just after createBond. A device that drops
     * back to no bond after a request counts as a failure. Two specific device models skip all
     * this and return true, and an exception escaping the loop also makes the method return true.
     */
    private boolean ensurePaired(BluetoothDevice device) {
        int during = 0;
        boolean paired = false;
        boolean requestBond = false;
        try {

            // 避开某些无法bond
            if (Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t")) {
                return true;
            }

            Logger.debug("VPosBluetoothbondtime====" + getBondTime());
            // On one specific model and brand, an existing bond is removed first, so the loop
            // below always goes through a fresh bond.
            if (Build.MODEL.equals("BL-915441") && Build.BRAND.equals("BL-915441")) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    BondHelper.removeBond(device);
                    paired = false;
                    Logger.warn("+++++BluetoothDevice");
                }
            }
            // Each pass reads the bond state again. The 500 ms sleeps bound the wait at roughly
            // one minute.
            while (during < 120 && !paired) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    paired = true;
                    requestBond = false;
                    Logger.debug("VPosBluetoothdevice bonded.");
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    try {
                        Logger.debug("VPosBluetoothbonding ...");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        // requestBond tells the first BOND_NONE, which triggers createBond, apart
                        // from a later BOND_NONE, which means the bond request was rejected.
                        if (requestBond) {
                            Logger.debug("VPosBluetoothbond failed");
                            break;
                        } else {
                            Logger.debug("VPosBluetoothstart bond device");
                            BondHelper.createBond(device);
                            requestBond = true;
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                during++;
            }
            if (!paired) {
                return false;
            }
            return true;
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Blocks until the link is up, fails, times out or close is called. It returns true only when
     * a ConnectedThread was started on the new socket, and after a failure it calls
     * disconnectInternal so no half-open socket remains.
     */
    @Override
    public boolean openDevice() {
        isConnecting = true;

        // A disabled adapter or an empty address returns false at once, and no thread is started.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            isConnecting = false;
            return false;
        }
        if (deviceAddress != null && !"".equals(deviceAddress)) {
            // An existing CONNECTED state is reused without opening a new socket.
            if (ConnectionStateHolder.getState() == ConnectionStateHolder.ConnectionState.CONNECTED) {
                isConnecting = false;
                isConnected = true;
                return true;
            } else {
                // Clears the quit flag that an earlier close may have left set, because the poll
                // loop below ends as soon as the flag is set.
                connectedSockets.clear();
                setQuitRequested(false);
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                currentDevice = device;

                if (isAutoBond()) {

                    Logger.debug("isAutoBondBeforeConnect");
                    // On a retry after the first connect attempt, any existing bond is removed and
                    // the code waits 2 s, so ensurePaired pairs again from scratch.
                    if (getConnectCount() > 1&&getRetryCount()!=0) {
                        Logger.debug("conect bluetooth: "+getConnectCount()+" ,: "+getRetryCount());
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            BondHelper.removeBond(device);
                            Logger.debug("removebond+++++BluetoothDevice");
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    boolean canConnect = ensurePaired(device);
                    // A pairing failure aborts only when the connect count is not 1. On the first
                    // attempt the connection is tried anyway.
                    if (!canConnect && getConnectCount() != 1) {
                        Logger.warn("pair fail");
                        return false;
                    }
                }
                // The state is set to CONNECTING before the thread starts, so an old CONNECTED or
                // CONNECTED_FAIL value cannot end the poll loop early.
                ConnectionStateHolder.setState(ConnectionStateHolder.ConnectionState.CONNECTING);
                connectThread = new ConnectThread(device);
                connectThread.start();
                // i counts 1 ms sleeps. For example, getBondTime() of 2 allows 20000 passes, which
                // is at least 20 s before the timeout branch fires.
                int i = 0;
                while (true) {
                    // The NOCONNECT state is skipped and polling simply continues. Only CONNECTED
                    // or CONNECTED_FAIL ends the wait from the state side.
                    if (ConnectionStateHolder.getState() != ConnectionStateHolder.ConnectionState.NOCONNECT) {
                        if (ConnectionStateHolder.getState() == ConnectionStateHolder.ConnectionState.CONNECTED) {
                            // Short pause after CONNECTED before the static socket published by
                            // ConnectThread is used.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Logger.warn("开启线程查询pos状态");
                            // The socket is added to connectedSockets so that disconnectInternal
                            // and onDeviceAddress can close it later.
                            connectedThread = new ConnectedThread(ConnectThread.socket, this.dataListener);
                            connectedThread.running = true;
                            connectedThread.start();

                            isConnected = true;
                            connectedSockets.add(ConnectThread.socket);

                            break;
                        } else if (ConnectionStateHolder.getState() == ConnectionStateHolder.ConnectionState.CONNECTED_FAIL) {
                            Logger.debug("open false+++");
                            isConnected = false;
                            break;
                        }
                    }
                    // close sets the quit flag, which lets another thread cancel a pending open.
                    if (isQuitRequested()) {
                        isConnected = false;
                        break;
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (i >= (getBondTime() * 10) * 1000) {
                        isConnected = false;
                        Logger.warn("时间超出连接");
                        break;
                    }
                    i = i + 1;
                }
                // Every failure path (timeout, CONNECTED_FAIL or quit) releases resources through
                // disconnectInternal and drops the ConnectThread reference.
                if (!isConnected) {
                    disconnectInternal();
                    connectThread = null;
                }
            }
        }else{
            isConnecting = false;
            return false;
        }
        if (!isConnected) {
            isConnecting = false;

        }
        return isConnected;
    }

    protected boolean isSocketConnected() {
        return ConnectionStateHolder.getState() == ConnectionStateHolder.ConnectionState.CONNECTED;
    }

    protected boolean isAndroidMode() {
        return isAndroidMode;
    }

    protected void setAndroidMode(boolean isAndroidMode) {
        this.isAndroidMode = isAndroidMode;
    }

    /**
     * Sets the quit flag that the openDevice, readFrame and readUpdateResponse loops check, and
     * marks the link as not connected. Threads and sockets stay open; destroy adds
     * disconnectInternal to close them.
     */
    @Override
    public void close() {
        Logger.info("[VPosBluetooth] close()");
        setQuitRequested(true);
        if (isConnected) {
            synchronized (obj) {
                isConnected = false;
            }
        }
    }

    /**
     * Only receiveLength has to be rewound. The first four bytes are also zeroed so that stale 'M'
     * or 'D''P' header bytes do not remain at the start of the buffer.
     */
    @Override
    protected void onReceiveFinished() {
        receiveLength = 0;
        for (int i = 0; i < 4; i++) {
            receiveBuffer[i] = 0;
        }
    }

    /**
     * Any exception turns into an empty array, so callers never get null from read.
     */
    @Override
    public byte[] read() {
        byte[] outBytes = null;
        try {
            // During an upgrade, replies use the 'D''P' frame format instead of the 'M' format.
            if (this.isUpgrading()) {
                Logger.debug("Read:readUpdateResponse");
                outBytes = readUpdateResponse();
            } else {
                outBytes = readFrame();
            }
        } catch (final Exception ex) {
            outBytes = new byte[0];
        }
        return outBytes;
    }

    /**
     * Busy-waits for a complete upgrade reply. Bytes 0 and 1 must be 'D' and 'P', bytes 4 and 5
     * give the payload length len, and the whole frame is len + 12 bytes long. The method returns
     * an empty array on a header mismatch, when quit is requested, when the link drops or when the
     * checksum fails.
     */
    private byte[] readUpdateResponse() {
        byte[] outBytes = new byte[0];
        try {
            // An empty array comes back at once unless the last write reached the connected
            // thread.
            if (!isWriting) {
                Logger.debug("Read:!isWrite");
                return outBytes;
            }
            int len = 0;
            byte[] head = new byte[2];
            while (isSocketConnected()) {
                if (isQuitRequested()) {
                    outBytes = new byte[0];
                    return outBytes;
                }
                // The length is read only after at least 6 bytes have arrived. Until then len
                // stays 0, and the frame is then taken to be 12 bytes.
                if (receiveLength >= 6) {
                    if (receiveBuffer[0] != 'D') {
                        outBytes = new byte[0];
                        Logger.debug("head[0] != 'D'");
                        return outBytes;
                    }
                    if (receiveBuffer[1] != 'P') {
                        outBytes = new byte[0];
                        Logger.debug("head[1] != 'P'");
                        return outBytes;
                    }
                    int index = 4;
                    for (int i = 0; i < head.length; i++) {
                        if (isQuitRequested()) {
                            outBytes = new byte[0];
                            Logger.debug("超时超时超时超时超时超时6");
                            return outBytes;
                        }
                        head[i] = receiveBuffer[index++];

                    }


                    len = ByteUtils.bytesToInt(head);

                }
                // A frame is returned only when receiveLength equals len + 12 exactly. For
                // example, len = 20 needs 32 bytes, and the loop keeps polling while fewer have
                // arrived.
                if ((receiveLength >= 13 || len == 0) && (receiveLength == (len + 12))) {
                    outBytes = new byte[len + 12];
                    System.arraycopy(receiveBuffer, 0, outBytes, 0, (len + 12));
                    Logger.debug("Read: " + ByteUtils.byteArray2Hex(outBytes));
                    // 效验
                    byte check = 0;
                    // Byte 11 holds the checksum: the XOR of every other byte in the frame. If it
                    // does not match, the result is an empty array.
                    for (int i = 0; i < outBytes.length; i++) {
                        if (i == 11)
                            continue;
                        check ^= outBytes[i];
                    }
                    Logger.debug("crc: " + check + ", check: " + outBytes[11]);
                    if (check != outBytes[11]) {
                        outBytes = new byte[0];
                        Logger.debug("-------crc error------------- " + check);
                    }
                    return outBytes;
                }
            }
            Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
        } catch (final Exception ex) {
            outBytes = new byte[0];
            Logger.verbose("Read:" + ex.toString());
            ex.printStackTrace();
        }
        return outBytes;
    }

    /**
     * Polls receiveBuffer for one 'M' frame whose total length is the two-byte length at positions
     * 1 and 2 plus 4. It leaves the buffer untouched, so the caller or doTrade has to call
     * onReceiveFinished.
     */
    private byte[] readFrame() {
        byte[] outBytes = new byte[0];
        try {
            // An empty frame comes back at once unless receiver mode is on or the last write
            // succeeded.
            if (!isReceiver() && !isWriting) {
                return outBytes;
            }
            int length = 0;
            int oldLength = 0;
            // The loop spins without sleeping and ends only on disconnect, a complete frame, a bad
            // header, an overlong buffer or a quit request.
            while (true) {
                if (!isSocketConnected()) {
                    outBytes = new byte[0];
                    Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
                    return outBytes;
                }
                // receiveLength is copied once per pass, so the header check and the copy use the
                // same count even while more bytes arrive.
                length = receiveLength;
                if (length > 0 && length != oldLength) {
                    byte[] snapshot = new byte[length];
                    System.arraycopy(receiveBuffer, 0, snapshot, 0, length);

                }
                oldLength = length;
                if (length > 3) {
                    if (receiveBuffer[0] != 'M') {// header not start with M
                        break;
                    }
                    // Byte 2 is the low length byte and is corrected from signed to 0 to 255. Byte
                    // 1 times 256 is added, then 4 for the bytes around the payload. For example,
                    // bytes 0x00 and 0x10 give 16 + 4 = 20 bytes in all.
                    int len = receiveBuffer[2];
                    if (len < 0) {
                        len = len + 256;
                    }
                    len += receiveBuffer[1] * 256;
                    len += 4;
                    // An exact match returns a copy of the frame. More bytes than announced ends
                    // the loop with an empty array, and fewer keeps polling.
                    if (len == length) {
                        outBytes = new byte[length];
                        System.arraycopy(receiveBuffer, 0, outBytes, 0, length);
                        break;
                    } else {
                        if (len < length) {
                            break;
                        }
                    }
                }
                // Lets close end a read that is still waiting for bytes.
                if (isQuitRequested()) {
                    Logger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    outBytes = new byte[0];
                    return outBytes;
                }
            }
        } catch (final Exception ex) {
            outBytes = new byte[0];
            ex.printStackTrace();
        }
        Logger.info("Read:" + ByteUtils.byteArray2Hex(outBytes));
        return outBytes;
    }



    /**
     * Checks the buffer once, without waiting, for doTrade. It returns null when not connected, an
     * empty array for a non-'M' header, for three bytes or fewer or for a partial frame, a
     * one-byte array when more bytes arrived than the header announced, and otherwise a copy of
     * the full frame. The length is computed the same way as in readFrame.
     */
    private byte[] readChunk() {
        try {
            // emptyBytes is reset on every call, so a frame kept from an earlier call is never
            // returned again.
            emptyBytes = new byte[0];
            if (!isSocketConnected()) {
                Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            int length = receiveLength;
            if (length > 0 && length != lastLength) {
                byte[] snapshot = new byte[length];
                System.arraycopy(receiveBuffer, 0, snapshot, 0, length);
            }
            lastLength = length;
            // At least four bytes are needed before the three header bytes (marker and two length
            // bytes) can be read.
            if (length > 3) {
                if (receiveBuffer[0] != 'M') {//'M'
                    return emptyBytes;
                }
                expectedLength = receiveBuffer[2];
                if (expectedLength < 0) {
                    expectedLength = expectedLength + 256;
                }
                expectedLength += receiveBuffer[1] * 256;
                expectedLength += 4;
                if (expectedLength == length) {
                    emptyBytes = new byte[length];
                    System.arraycopy(receiveBuffer, 0, emptyBytes, 0, length);
                } else {
                    // The one-byte array is a distinct signal that doTrade tells apart from an
                    // empty result.
                    if (expectedLength < length) {
                        return new byte[1];
                    }
                }
            }
            // A pending quit request replaces even a complete frame with an empty array.
            if (isQuitRequested()) {
                Logger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                emptyBytes = new byte[0];
            }
        } catch (final Exception ex) {
            emptyBytes = new byte[0];
            ex.printStackTrace();
        }
        return emptyBytes;
    }

    /**
     * Clears the receive buffer and turns off receiver and write mode before sending, so the reply
     * builds up from offset zero. Write mode ends up true only if every piece was handed to the
     * connected thread.
     */
    @Override
    public void write(byte[] aData) {
        onReceiveFinished();
        setReceiver2(false);
        setWriteMode(false);
        boolean success = false;
        if (!TextUtils.isEmpty(ByteUtils.byteArray2Hex(aData))) {
            Logger.verbose("Write:" + ByteUtils.byteArray2Hex(aData));
        }
        // In chunked mode the data is cut into 128-byte pieces with 20 ms between them. For
        // example, 300 bytes go out as 128, 128 and then the remaining 44 bytes.
        if (this.isChunkedWrite) {
            int length = aData.length;
            // Empty data or more than 1024 bytes is not sent, and write mode stays false.
            if (length == 0 || length > 1024) {
                return;
            }
            int count = length / CHUNK_SIZE;
            int offset = 0;
            byte[] writeBytes = null;
            for (int i = 0; i < count; i++) {
                writeBytes = new byte[CHUNK_SIZE];
                System.arraycopy(aData, offset, writeBytes, 0, CHUNK_SIZE);
                success = sendHex(ByteUtils.byteArray2Hex(writeBytes));
                // A failed chunk stops the send, and the rest of the data is not sent.
                if (!success){
                    this.setWriteMode(false);
                    return;
                }
                length -= CHUNK_SIZE;
                offset += CHUNK_SIZE;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Sends whatever is left after the whole chunks, which can be up to 127 bytes.
            if (length != 0) {
                writeBytes = new byte[length];
                System.arraycopy(aData, offset, writeBytes, 0, length);
                success = sendHex(ByteUtils.byteArray2Hex(writeBytes));
            }
            // If the data length is a multiple of 128, success here comes from the last full
            // chunk.
            this.setWriteMode(success);
        } else {
            success = sendHex(ByteUtils.byteArray2Hex(aData));
            this.setWriteMode(success);
        }
    }

    /**
     * Sets isWriting to true only when the hex string is non-empty and a connected thread exists
     * to take it. The result is also returned, so readFrame and readUpdateResponse see whether
     * anything was written.
     */
    private boolean sendHex(String str) {
        isWriting = false;
        String outStr = str;
        if (outStr.length() > 0) {
            if (connectedThread != null) {
                connectedThread.write(outStr);
                isWriting = true;
            }
        }
        return isWriting;
    }

    /**
     * close runs first to set the quit flag and stop pending loops, and then disconnectInternal
     * closes the thread and sockets.
     */
    @Override
    protected void destroy() {
        close();
        disconnectInternal();
    }

    /**
     * Returns the live set and not a copy, so the caller sees and can change the same sockets that
     * disconnectInternal closes.
     */
    @Override
    protected Set<BluetoothSocket> getConnectedSocketList() {
        return connectedSockets;
    }

    @Override
    protected void setOpenReceiver(boolean openReceiver) {
        this.openReceiver = openReceiver;
    }

    protected void onStart() {
    }


    /**
     * Only clears the thread's running flag. The socket and the connection state are left as they
     * are.
     */
    protected void onStop() {
        if (connectedThread != null) {
            connectedThread.running = false;
        }
    }

    /**
     * Receives the connected thread's data and state events. It appends bytes to the shared buffer
     * and passes connection failures on to the listeners.
     */
    private class ConnectionCallback implements ConnectedThread.DataListener {

        @Override
        public void onDataReceived(byte[] buf, int len) {
            // A block that would overflow the 10240-byte buffer is dropped as a whole. For
            // example, with 10200 bytes stored, a 50-byte block is ignored.
            if ((receiveLength + len) <= BUFFER_SIZE) {
                System.arraycopy(buf, 0, receiveBuffer, receiveLength, len);
                receiveLength += len;
                byte[] buf2 = new byte[len];
                System.arraycopy(buf, 0, buf2, 0, len);
                Logger.debug("MESSAGE_READ>>" + len + ", " + ByteUtils.byteArray2Hex(buf2));
                // In receiver mode each appended block triggers doTrade, after the quit flag is
                // cleared so that readChunk does not discard the frame.
                if (isReceiver()) {
                    setQuitRequested(false);
                    doTrade();
                }
            }
        }

        /**
         * Only CONNECTED_FAIL is handled here. It notifies both the POS listener and the
         * fingerprint listener when they are set.
         */
        @Override
        public void onStateChanged(ConnectionStateHolder.ConnectionState state) {
            if (state == ConnectionStateHolder.ConnectionState.CONNECTED_FAIL) {
                if (posListener != null) {
                    posListener.onRequestQposDisconnected();
                }
                if (fingerPrintListener != null) {
                    fingerPrintListener.onRequestQposDisconnected();
                }
            }
        }

    }
}

/*
 * Provides the request/response and firmware-upgrade logic that sits on top of a POS device's byte
 * transport. Subclasses supply open, close, connect, read and write. `sendCommand` writes a
 * command, and `receiveResponse` then waits on a background reader thread that sets
 * `packetReceived` and `receivedPacket`; the waiting thread polls that flag once per millisecond,
 * and `quitRequested` can cut any wait short. For upgrades, `setUpgradeData` must load a
 * type-length-value script before `upgrade` runs it through `doUpgrade`, which opens and closes
 * the link, writes frames and checks replies, then reconnects.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

/**
 * Subclasses implement the eight abstract transport primitives; every exchange here ends up in
 * `read` or `write`.
 */
public abstract class BasePosDevice {
    private Context mContext;
    /**
     * Length of the upgrade script after the header skip; it is the denominator for
     * `getUpgradeProgress`.
     */
    private int totalLength;
    protected QPOSService posListener;
    protected DspFingerPrint fingerPrintListener;

    /**
     * Volatile because the `PacketReceiver` thread sets it while the waiting thread polls it.
     */
    private volatile boolean packetReceived = false;
    private boolean crcError = false;

    private boolean quitRequested = false;
    private int timeout = 10;
    /**
     * Written by the reader thread. It is also overwritten by `receiveResponse` with the merged
     * packet of a multi-part reply.
     */
    private volatile DataPacket receivedPacket = null;

    private boolean upgrading = false;
    private boolean receiverMode = true;
    private boolean autoBond = true;
    private int bondTime = 20;
    private boolean writeMode = false;

    /**
     * Seconds added to every caller-supplied delay in `receiveResponse`.
     */
    private int baseTimeout = 5;
    private PosCommand lastCommand = null;

    private boolean usbMode = false;
    private boolean usbUpgrade=false;
    private int retryCount = 0;
    private int connectCount = 1;

    protected boolean audioControl = true;
    /**
     * Raw bytes of the last `read()`, kept unparsed for `readUpgradeResponse`.
     */
    private byte[] receivedData = new byte[0];
    private int remainingLength = 0;

    /**
     * Script bytes walked by `doUpgrade`; `upgradeIndex` is the read cursor and `remainingLength`
     * counts the bytes not yet consumed.
     */
    private byte[] upgradeData = new byte[0];
    private int upgradeIndex = 0;
    private int updateTime = 10;

    protected QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;

    protected int getConnectCount() {
        return connectCount;
    }

    protected void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }

    protected int getRetryCount() {
        return retryCount;
    }

    protected void setRetryCount(int whatConnectCount) {
        retryCount = whatConnectCount;
    }

    protected boolean isWriteMode() {
        return writeMode;
    }

    protected void setWriteMode(boolean isWrite) {
        writeMode = isWrite;
    }

    protected Context getContext() {
        return mContext;
    }

    protected boolean isUsbMode() {
        return usbMode;
    }

    protected void setUsbMode(boolean isUsb) {
        usbMode = isUsb;
    }


    protected boolean attachContext(Context context) {
        this.mContext = context;
        return true;
    }

    protected int getBondTime() {
        return bondTime;
    }

    protected abstract boolean checkConnection();

    protected void setBondTime(int bondtime) {
        bondTime = bondtime;
    }

    protected boolean isAutoBond() {
        return autoBond;
    }

    protected void setAutoBond(boolean autoBondBeforeConnect) {
        autoBond = autoBondBeforeConnect;
    }

    public boolean isReceiver() {
        return receiverMode;
    }

    /**
     * `receiveResponse` sets this to true on each of its return paths.
     */
    public void setReceiver2(boolean isReceiver) {
        receiverMode = isReceiver;
    }

    protected boolean isUpgrading() {
        return upgrading;
    }

    protected void setUpgrading(boolean update) {
        upgrading = update;
    }

    /**
     * Resets per-wait state before a new reader thread starts, so a flag or packet from the
     * previous exchange is not taken as the new reply. It also clears `quitRequested`, so a quit
     * set before a wait begins is discarded.
     */
    private void clear() {
        setQuitRequested(false);
        receivedPacket = null;
        setCrcError(false);
        packetReceived = false;
        receivedData = new byte[0];
    }

    public boolean isCrcError() {
        return crcError;
    }

    public void setCrcError(boolean crcError) {
        this.crcError = crcError;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isQuitRequested() {
        return quitRequested;
    }

    public void setQuitRequested(boolean needQuit) {
        quitRequested = needQuit;
    }

    /**
     * Empty hook for subclasses; the base class never calls it.
     */
    protected void onDeviceAddress(String address) {
    }

    protected void setAudioControl(boolean flag) {
        this.audioControl = flag;
    }

    protected boolean getAudioControl() {
        return this.audioControl;
    }

    /**
     * Empty hook; `receiveResponse` calls it on each of its return paths, including after an
     * exception.
     */
    protected void onReceiveFinished() {
    }

    protected Set<BluetoothSocket> getConnectedSocketList() {
        return null;
    }

    protected void setOpenReceiver(boolean flag) {

    }

    protected abstract String getAddress();

    public abstract boolean openDevice();

    public abstract void close();

    protected abstract void destroy();

    protected abstract void connect(String address);


    //Receive
    private class PacketReceiver implements Runnable {
        /**
         * Sets `packetReceived` only after `readPacket` returns. If the read throws, the flag
         * stays false and the waiting thread runs to its timeout.
         */
        @Override
        public void run() {
            try {
                receivedPacket = readPacket();
                packetReceived = true;
                //wait for packet成功才置1
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("Vpos: receivePacket Exception");
            }
        }
    }

    public abstract byte[] read();

    private DataPacket readPacket() {
        Logger.debug("receivePacket====");
        byte[] barray = read();
        // Raw bytes are stored before parsing so the upgrade path can inspect replies that are not
        // checked as packets.
        receivedData = barray;
        DataPacket packet = new DataPacket(barray);
        return packet;
    }


    public abstract void write(byte[] command);

    private void writeBytes(byte[] command) {
        write(command);
    }

    /**
     * Clears the write and upgrade flags before each ordinary command, so later writes are not
     * treated as upgrade frames.
     */
    public void sendCommand(PosCommand command) {
        setWriteMode(false);
        setUpgrading(false);
        lastCommand = command;
        writeBytes(command.getBytes());
    }

    protected void sendData(byte[] paras) {
        setWriteMode(false);
        setUpgrading(false);
        writeBytes(paras);
    }

    /**
     * `delay` is in seconds and becomes `delay * 1000` one-millisecond sleeps; for example, delay
     * 5 gives 5000 iterations, so the real wait is at least 5 s. It returns null on timeout, on
     * quit, on an empty packet or on a CRC failure; only the CRC case sets `crcError`.
     */
    private PosResponse waitForPacket(int delay) {
        PosResponse response = null;
        clear();

        Thread thread = new Thread(new PacketReceiver());
        thread.start();

        int timeLeft = delay * 1000;
        while (!packetReceived) {
            --timeLeft;
            sleepMs(1);

            // Quit is checked on every iteration, so another thread calling
            // `setQuitRequested(true)` ends the wait within about a millisecond.
            if (timeLeft == 0 || isQuitRequested()) {
                Logger.debug("[Vpos] receiveCommand: timeout: " + isQuitRequested() + ", tie: " + timeLeft);
                // The flag stays true after this return until the next `clear()`.
                setQuitRequested(true);
                thread.interrupt();
                try {
                    // `join` blocks until the reader thread ends, so this return waits for
                    // `read()` to come back.
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return response;
            }
        }

        if (receivedPacket != null) {
            if (receivedPacket.getBytes().length != 0) {
                if (receivedPacket.isCrcValid()) {
                    response = new PosResponse(receivedPacket);
                    setCrcError(false);
                } else {
                    Logger.debug("Vpos: read packet crc error");
                    setCrcError(true);
                }
            }
        }

        return response;
    }

    /**
     * Applies the same empty-packet and CRC checks as `waitForPacket` to bytes the caller has
     * already read.
     */
    protected PosResponse parseResponse(byte[] bytes) {
        DataPacket dataPacket = new DataPacket(bytes);
        PosResponse response = null;
        if (dataPacket != null) {
            if (dataPacket.getBytes().length != 0) {
                if (dataPacket.isCrcValid()) {
                    response = new PosResponse(dataPacket);
                    setCrcError(false);
                } else {
                    Logger.debug("Vpos: read packet crc error");
                    setCrcError(true);
                }
            }
        }
        return response;

    }

    /**
     * The first wait lasts `baseTimeout + delay` seconds; with delay 10 that is 15 s. Status 0x23
     * and status 0x36 replies trigger follow-up exchanges before the final response is returned.
     */
    public PosResponse receiveResponse(int delay) {
        PosResponse response = null;
        try {
            response = waitForPacket(baseTimeout + delay);
            if (response == null) {
                Logger.debug("[Vpos] receiveCommandWaitResult time out");

                if (response == null) {
                    setReceiver2(true);
                    onReceiveFinished();
                    Logger.verbose("receiveCommandWaitResult(1)setReceiver(true);");
                    return response;
                }
            }

            // Clears any quit so the follow-up loops below start without a pending abort.
            setQuitRequested(false);
            int timeLeft = (baseTimeout + delay) * 1000;
            // While the device answers 0x23, send command 0x22 and wait `delay + 13 + baseTimeout`
            // seconds; with delay 10 that is 28 s. If that wait gets nothing, send 0x22 with a
            // last argument of 0x0C, take whatever arrives within 2 s, and leave the loop.
            while (response.getStatus() == 0x23) {
                --timeLeft;
                sleepMs(1);

                // `timeLeft` drops by one per iteration, so it limits the number of polling rounds
                // rather than elapsed milliseconds.
                if (timeLeft == 0) {
                    response = null;
                    break;
                } else if (isQuitRequested()) {
                    response = null;
                    break;
                } else {
                    PosCommand command = new PosCommand(0x22, 0, 0, 0x0F);
                    sendCommand(command);
                    response = null;
                    response = waitForPacket(delay + 0x0D + baseTimeout);
                    if (response == null) {
                        command = new PosCommand(0x22, 0, 0, 0x0C);
                        sendCommand(command);
                        response = null;
                        response = waitForPacket(2);
                        break;
                    }
                }
            }

            // Status 0x36 marks a multi-part reply. Each chunk's data is appended to a 20480-byte
            // buffer, and every chunk is requested with command 0x36 and a wait of `baseTimeout +
            // 15` seconds (20 s by default).
            if (response != null && response.getStatus() == 0x36) {
                int comdCode = response.getCommandCode();
                int comdSubCode = response.getSubCode();
                byte[] paras = new byte[1024 * 20];
                int index = 0;

                byte[] tmp = response.getData(0, response.length());
                // A first chunk larger than the buffer ends the exchange with null, before
                // anything is copied.
                if (response.length() > paras.length - index) {
                    Logger.debug("Vpos: response data exceeds buffer");
                    onReceiveFinished();
                    setReceiver2(true);
                    return null;
                }
                System.arraycopy(tmp, 0, paras, index, response.length());
                index += response.length();

                // Allows up to 15000 rounds, each with a 10 ms sleep plus a full send-and-wait.
                timeLeft = 15000;
                while (response.getStatus() == 0x36) {
                    --timeLeft;
                    sleepMs(10);

                    if (timeLeft == 0) {
                        response = null;
                        break;
                    } else if (isQuitRequested()) {
                        response = null;
                        break;
                    } else {
                        PosCommand command = new PosCommand(0x36, 0, 0, 0x0F);
                        sendCommand(command);
                        response = null;
                        response = waitForPacket(baseTimeout + 15);
                        if (response == null) {
                            break;
                        }

                        // Each reply is appended before the loop re-checks its status, so the
                        // final chunk with a status other than 0x36 is also included.
                        tmp = response.getData(0, response.length());
                        if (response.length() > paras.length - index) {
                            Logger.debug("Vpos: response data exceeds buffer");
                            response = null;
                            break;
                        }
                        System.arraycopy(tmp, 0, paras, index, response.length());
                        index += response.length();
                    }
                }

                // The merged packet takes its command and sub codes from the first chunk and gets
                // status 0x24. Callers therefore see one ordinary reply holding all `index` bytes.
                if (response != null) {
                    // Merge the collected chunks into a single packet
                    byte[] ptmp = new byte[index];
                    System.arraycopy(paras, 0, ptmp, 0, index);
                    receivedPacket = new DataPacket(paras.length);
                    receivedPacket.setStatus((byte) 0x24);
                    receivedPacket.setCommandCode((byte) comdCode);
                    receivedPacket.setSubCode((byte) comdSubCode);
                    receivedPacket.setTimeout((byte) 0x0F);
                    receivedPacket.setData(ptmp);
                    receivedPacket.build();
                    response = new PosResponse(receivedPacket);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("Vpos: receiveCommandWaitResult Exception");
        }
        onReceiveFinished();
        setReceiver2(true);
        return response;
    }

    /**
     * Catching the interrupt clears the thread's interrupted status, so callers' polling loops
     * keep running after an interrupt.
     */
    private static void sleepMs(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            Logger.debug("Vpos sleepMs: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Requires at least 32 bytes; a shorter array gives a negative array size and throws. A
     * 1056-byte file yields a 1024-byte script, and the cursor restarts at 0 so the script runs
     * from its start.
     */
    public void setUpgradeData(byte[] data) {
        // The first 32 bytes are skipped
        int packlen = data.length - 32;
        upgradeData = new byte[packlen];
        System.arraycopy(data, 32, upgradeData, 0, packlen);
        totalLength=packlen;
        remainingLength = packlen;
        Logger.debug("data len:" + remainingLength);
        upgradeIndex = 0;

    }

    protected enum UpgradeStatus {
        SUCCESS,
        FAIL,
        LOWPOWER,
        PACKED_ERROR,
        AGAIN,
        USBRECONNECT
    }

    /**
     * Integer percentage of the script consumed; for example, 256 of 1024 bytes gives 25. It
     * returns 0 while no script is loaded.
     */
    protected int getUpgradeProgress() {

        return totalLength==0?0:(int)(((float)upgradeIndex)/totalLength*100);
    }

    /**
     * Whatever `doUpgrade` returns, the link is closed, `connect("")` is called and the upgrading
     * flag is cleared before the status is passed back.
     */
    protected UpgradeStatus upgrade(String device, boolean isusb) {
        UpgradeStatus status = UpgradeStatus.FAIL;
        status = doUpgrade(null, 0, device, isusb);
        close();

        connect("");
        setUpgrading(false);
        return status;
    }

    /**
     * Same wait as `waitForPacket`, but it returns the raw bytes without any CRC check. It gives
     * an empty array on timeout, on quit or when the read throws, because `clear()` emptied
     * `receivedData`.
     */
    private byte[] readUpgradeResponse(int delay) {
        byte[] received = new byte[0];
        clear();

        Thread thread = new Thread(new PacketReceiver());
        thread.start();

        int timeLeft = delay * 1000;
        while (!packetReceived) {
            --timeLeft;
            sleepMs(1);

            if (timeLeft == 0 || isQuitRequested()) {
                Logger.debug("[Vpos] receiveUpgradeData: timeout");
                setQuitRequested(true);
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.debug("[Vpos] receiveUpgradeData: timeout end");
                return received;
            }
        }

        received = receivedData;
        return received;
    }

    protected boolean isUsbUpgrade(){
        return usbUpgrade;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updatetime) {
        this.updateTime = updatetime;
    }

    /**
     * Walks the script as records of a 1-byte type, a 2-byte length decoded by
     * `ByteUtils.bytesToInt`, and a value of that length. It acts on each type until
     * `remainingLength` reaches 0 and returns SUCCESS then; any bad header or failed step returns
     * at once.
     */
    private UpgradeStatus doUpgrade(byte[] pAckFrame, int FrameLen, String address,
                                    boolean isusbChar) {

        UpgradeStatus result = UpgradeStatus.FAIL;
        if(usbMode){
            usbUpgrade=true;
        }
        Logger.info("Vpos UpgradeProcess address: " + address);
        do {
            // Each record is type (1 byte), length (2 bytes), value
            if (remainingLength < 3 || upgradeIndex < 0 || upgradeIndex > upgradeData.length - 3) {
                Logger.info("Vpos UpgradeProcess: invalid record header");
                return UpgradeStatus.FAIL;
            }
            int type = upgradeData[upgradeIndex];
            byte[] byteLen = new byte[2];
            byteLen[0] = upgradeData[upgradeIndex+1];
            byteLen[1] = upgradeData[upgradeIndex+2];
            int length = ByteUtils.bytesToInt(byteLen);
            // The value must fit in both the array and the remaining count, so the copy below
            // stays in bounds.
            if (length < 0 || length > upgradeData.length - upgradeIndex - 3
                    || length > remainingLength - 3) {
                Logger.info("Vpos UpgradeProcess: invalid record length " + length);
                return UpgradeStatus.FAIL;
            }
            byte[] value = new byte[length];
            try {
                System.arraycopy(upgradeData, upgradeIndex + 3, value, 0, length);
            } catch (Exception e) {
                if (e instanceof ArrayIndexOutOfBoundsException) {
                }
            }

            Logger.debug("g_UpgPackDataIndex: " + (upgradeIndex) + "T: " + type + " ,L: " + length
                    + " ,V: " + ByteUtils.byteArray2Hex(value));
            // The cursor advances before the record is acted on; for example, a 5-byte value moves
            // it by 8. An early return therefore leaves the cursor and progress past the failed
            // record.
            upgradeIndex += length + 3;
            this.remainingLength = remainingLength - (length + 3);
            Logger.debug("开始升级-----------");
            switch (type) {
                // Open step: wait 1 s, call `connect(address)`, then try `openDevice` up to three
                // times 1 s apart. Over USB, `onNeedPermissionDevice` is called before each try,
                // so `posListener` must be set. Three failures give USBRECONNECT over USB and FAIL
                // otherwise.
                case 0x03:
                    Logger.debug("打开连接open ...");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    connect(address);
                    if (isusbChar) {
                        posListener.onNeedPermissionDevice();
                    }

                    boolean f = openDevice();
                    Logger.debug("+++++++++++++++111111111: open f = " + f);
                    if (f) {

                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (isusbChar) {
                            posListener.onNeedPermissionDevice();
                        }
                        f = openDevice();
                        Logger.debug("+++++++++++++++222222222: open f = " + f);
                        if (f) {

                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (isusbChar) {
                                posListener.onNeedPermissionDevice();
                            }
                            f = openDevice();
                            Logger.debug("+++++++++++++++33333333: open f = " + f);
                            if (f) {

                            } else {
                                Logger.info("+++++++++++++++4444444: open f = " + f);
                                if (isusbChar) {
                                    return UpgradeStatus.USBRECONNECT;
                                } else {
                                    return UpgradeStatus.FAIL;
                                }

                            }
                        }
                    }
                    break;
                // Close step: drops the link and calls `connect("")`, as `upgrade` does at its
                // end.
                case 0x04:
                    Logger.debug("关闭连接open ...");
                    close();
                    connect("");
                    break;

                // Marks the following writes as upgrade frames, pauses 200 ms over USB, then sends
                // the value.
                case 0x11:

                    setUpgrading(true);

                    if (isusbChar) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    write(value);

                    try {
                        byte[] bTmp = readUpgradeResponse(5);
                        Logger.debug("Read: " + ByteUtils.byteArray2Hex(bTmp));
                        // An empty reply fails the step, and byte 6 of the reply must be 0. A
                        // reply shorter than 7 bytes throws, and the catch below turns that into
                        // FAIL.
                        if (bTmp.length == 0 || bTmp[6] != 0) {
                            Logger.info("0x11升级失败");
                            return UpgradeStatus.FAIL;
                        }
                    } catch (Exception e) {
                        Logger.info("0x11升级失败 ...");
                        e.printStackTrace();
                        return UpgradeStatus.FAIL;
                    }
                    break;

                case 0x12:
                    Logger.debug("开始升级");
                    // Clears the upgrade flag before this frame is written.
                    setUpgrading(false);
                    write(value);

                    try {
                        byte[] bTmp = readUpgradeResponse(5);
                        Logger.debug("Read: " + ByteUtils.byteArray2Hex(bTmp));
                        // An empty reply lets the script continue. Otherwise byte 3 must be 0x24:
                        // 0x27 gives PACKED_ERROR and any other value gives LOWPOWER.
                        if (bTmp.length != 0 && bTmp[3] != 0x24) {
                            Logger.info("0x12电量低!");

                            if (bTmp[3] == '\'')return UpgradeStatus.PACKED_ERROR;
                            else
                                return UpgradeStatus.LOWPOWER;
                        }
                    } catch (Exception e) {
                        Logger.info("0x12升级失败 ...");
                        e.printStackTrace();
                        return UpgradeStatus.FAIL;
                    }
                    break;

                // Waits up to 5 s for any data and discards it; a timeout does not fail the step.
                case 0x01:
                    Logger.debug("升级Waitting Connection ...");
                    try {
                        readUpgradeResponse(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return UpgradeStatus.FAIL;
                    }
                    break;

                case 0x02:
                    Logger.debug("休眠Thread.sleep(" + ByteUtils.bytesToInt(value) + ")");
                    try {
                        // The value is a number of seconds; a value decoding to 3 sleeps 3000 ms.
                        Thread.sleep(ByteUtils.bytesToInt(value) * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Logger.debug("----------->升级后");
                    break;

                // Unknown record types are skipped, since the cursor has already moved past them.
                default:
                    break;
            }
        } while (remainingLength != 0);
        if (remainingLength == 0) {
            Logger.debug("升级Success!");
            return UpgradeStatus.SUCCESS;
        }
        return result;
    }

    /**
     * Must be set before a USB upgrade reaches an open record, which calls
     * `onNeedPermissionDevice` on this listener.
     */
    public void setPosListener(QPOSService listener) {
        posListener = listener;
    }

    public void setFingerPrintListener(DspFingerPrint listener) {
        this.fingerPrintListener = listener;
    }

    /**
     * Stored for subclasses; the shown code does not read it.
     */
    public void setBtConnType(QPOSService.BTCONNTYPE btConnType) {
        this.btConnType = btConnType;
    }
}

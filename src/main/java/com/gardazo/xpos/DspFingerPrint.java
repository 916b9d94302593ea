package com.gardazo.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DspFingerPrint {

    private static final boolean DEBUG = false;

    private static final String sdkVersion = "1.1.2";

    /**
     * Read only by doTradeInternal: while true every trade goes through doKeyboardTrade, which
     * first waits for setAmount and validates the amount; when false the trade executor is called
     * at once with whatever amount fields are stored.
     */
    private static boolean useDefaultTrade = true;

    /**
     * Active transport, replaced by switchToUsb or switchToBluetooth when setPosMode sees a new
     * mode. It stays null until the first getInstance with BLUETOOTH or USB_OTG_CDC_ACM, and
     * initListener and onRequestNoQposDetected dereference it, so a mode must be chosen first.
     */
    protected BasePosDevice posDevice = null;
    private static DspFingerPrint instance;
    /**
     * Static, so it survives across getInstance calls; it starts null, which never equals a
     * requested mode, so the first getInstance with a supported mode always builds a transport.
     * setCommunicationMode also persists it through ConfigStore.
     */
    private static CommunicationMode communicationMode;
    private List<BluetoothDevice> deviceList;

    /**
     * Hex payload left here by getFingerTrasmission and getModuleAndSerial; the worker thread
     * reads it in handleBusiness for the capture, info and pass-through cases, so it must be set
     * before runBusiness starts the thread.
     */
    private String data = "";

    /**
     * Result of the blocking transmission calls: reset to an empty string on entry, then replaced
     * by the reassembled hex reply or by null.
     */
    private String lastResult;
    private String receivedData;

    private Context sdkContext;
    private Context appContext;

    private boolean volumeFlag = true;

    private HeadsetPlugReceiver audioReceiver = null;

    private TradeProcessor tradeExecutor;
    public TradeConsole console;
    private AmountWaiter amountController;

    private void setLcdDisplayStr(String lcdShowCustomDisplaystr){
        lcdDisplayStr = lcdShowCustomDisplaystr;
    }

    /**
     * Hex string for the LCD command, built as alignment byte plus caller text plus 00 by
     * lcdShowCustomDisplay and turned into bytes by sendLcdDisplay.
     */
    private String lcdDisplayStr = "";
    /**
     * Seconds; doTrade and lcdShowCustomDisplay overwrite it with their timeout. It is sent inside
     * the LCD and trade commands, and sendLcdDisplay also sleeps for this many seconds.
     */
    private int lcdTimeout = 60;

    /**
     * When true, doKeyboardTrade hands the trade to console instead of tradeExecutor, and
     * resetPosStatus skips the exit handshake.
     */
    private boolean byGoodFlag = false;
    /**
     * Whether a device is considered attached. checkPosReady opens the transport only when this is
     * false, resetPosStatus returns true at once when it is false, and checkCmdId reports TIMEOUT
     * for a missing reply only while it is true.
     */
    private boolean posExistFlag = false;

    /**
     * Fallback used by openUsb when it is called with a null device.
     */
    private UsbDevice selectedUsbDevice;

    private DspFingerPrint() {
    }

    public void openLog(boolean flag_log) {
        Logger.enabled = flag_log;
    }

    public static String getSDKVersion() {
        String version = sdkVersion;
        return version;
    }

    public void setUsbDevice(UsbDevice dev) {
        selectedUsbDevice  = dev;
    }

    public UsbDevice getUsbDevice() {
        return selectedUsbDevice ;
    }


    public void setContext(Context con){
        appContext = con;
    }
    /**
     * Opens the USB transport for dev, or for the stored device when dev is null. No device at all
     * gives onRequestNoQposDetected; a successful open sets the presence flag and calls
     * onRequestQposConnected; no transport or a failed open gives onRequestQposDisconnected.
     */
    public void openUsb(UsbDevice dev){
        Logger.debug("openUsb begin--");

        if (posDevice != null) {

            if(dev==null) {
                dev = this.getUsbDevice();
                if(dev==null){
                    boolean f = false;
                    setPosExistFlag(f);
                    onRequestNoQposDetected();
                    return;
                }
            }

            // The cast needs the USB transport, which only switchToUsb installs, so setPosMode
            // with USB_OTG_CDC_ACM must have run; with a Bluetooth transport this throws
            // ClassCastException.
            UsbPosDevice up = (UsbPosDevice) posDevice;

            up.setUsbDevice(dev);
            boolean f = posDevice.openDevice();
            Logger.info("UsbSerialPort open f: " + f);
            setPosExistFlag(f);
            if (f)
            {
                onRequestQposConnected();
                return;
            }
        }

        // Reached when there is no transport or openDevice returned false.
        boolean r = false;
        setPosExistFlag(r);
        onRequestQposDisconnected();
    }

    /**
     * Unlike disconnectWithReason, this closes the transport regardless of autoDisconnect, then
     * reports the disconnection.
     */
    public void closeUsb(){
        if (posDevice != null) {
            posDevice.close();
        }
        setPosExistFlag(false);

        onRequestQposDisconnected();
    }

    /**
     * Lazily creates the single shared instance and routes every call through setPosMode, so the
     * same object comes back for each mode while its transport may be swapped underneath. Null is
     * returned only when setPosMode rejects the mode.
     */
    public static DspFingerPrint getInstance(CommunicationMode commode) {
        if (null == instance) {
            instance = new DspFingerPrint();
        }
        boolean f = instance.setPosMode(commode);
        Logger.debug("DspFingerPrint------:" + instance);
        if (f) {
            return instance;
        } else {
            return null;
        }
    }

    /**
     * ConfigStore.init runs on every call, even with a null context. The result is true when
     * context equals the stored appContext and false when context is null or no transport exists;
     * otherwise an audio transport bound to a different context is closed first, the new context
     * is adopted and the transport's attachContext result is returned.
     */
    public boolean setConext(Context context) {
        boolean result = false;
        sdkContext = context;
        ConfigStore.init(context, QPOSService.getSdkVersion());
        if (context != null) {
            if (appContext != null && appContext.equals(context)) {
                result = true;
            } else {
                if (posDevice == null) {
                    Logger.verbose("audio---pos null--------------");
                } else {
                    if (appContext != null && !appContext.equals(context)) {
                        if (posDevice instanceof AudioChannel) {
                            closeAudio();
                        } else {
                            Logger.verbose("setConext nnnnnnnn----------------- ");
                        }
                    }
                    appContext = context;
                    result = posDevice.attachContext(context);
                }
            }
        }
        return result;
    }

    /**
     * Disconnects first, then unregisters the headset receiver only if both a context and a
     * receiver are present, clearing the field so a second call does nothing more.
     */
    public void closeAudio() {
        disconnectWithReason("closeAudio");

        if (appContext != null) {
            if(audioReceiver != null){
                appContext.unregisterReceiver(audioReceiver);
                audioReceiver = null;
            }
        }
    }

    /**
     * Must follow getInstance: every callback posts through the handler stored here and reaches
     * the listener stored here, and the last step dereferences posDevice to register this
     * singleton as the transport's listener. For an audio transport with a wired headset plugged
     * in, setVolume runs first.
     */
    public void initListener(Handler handler,
                             final DspFingerPrintListener fpListener) {
        this.listener = fpListener;
        this.handler = handler;


        if (posDevice instanceof AudioChannel) {
            AudioManager audioManager = (AudioManager) appContext
                    .getSystemService(Context.AUDIO_SERVICE);
            boolean volumeon = audioManager.isWiredHeadsetOn();

            if (volumeon) {
                setVolume(appContext);
            }
        }
        posDevice.setFingerPrintListener(instance);
    }

    protected static CommunicationMode currentCommunicationMode() {
        return communicationMode;
    }

    /**
     * Stores the mode statically and saves its enum name through ConfigStore.
     */
    public void setCommunicationMode(CommunicationMode commode) {
        communicationMode = commode;
        ConfigStore.saveCommunicationMode(String.valueOf(communicationMode));
    }
    /**
     * Does nothing and returns true when commode already equals the stored mode. Otherwise the new
     * mode is stored before the transport branch; BLUETOOTH and USB_OTG_CDC_ACM install their
     * transport, and any other mode returns false without touching posDevice.
     */
    public boolean setPosMode(CommunicationMode commode) {
        Logger.verbose("[DspFingerPrint]->setPosMode");
        boolean result = true;
        if (currentCommunicationMode() == commode) {
        } else {
            instance.setCommunicationMode(commode);
            if (CommunicationMode.BLUETOOTH == commode) {
                instance.switchToBluetooth();
            } else if (CommunicationMode.USB_OTG_CDC_ACM == commode) {
                instance.switchToUsb();
            } else {
                return false;
            }
            result = true;
            Logger.verbose("setPosMode: this.context: " + appContext);
        }
        return result;
    }


    /**
     * Takes the USB transport singleton and clears the presence flag; openUsb must run before the
     * device counts as present.
     */
    private void switchToUsb() {
        posDevice = UsbPosDevice.getInstance();
        setPosExistFlag(false);
    }

    /**
     * Both branches install the same Bluetooth transport; the presence flag is cleared only when
     * there was no transport or it reports no live connection, so switching while connected keeps
     * posExistFlag as it was.
     */
    private void switchToBluetooth() {
        if (posDevice != null && getBluetoothState() == true) {
            posDevice = null;
            posDevice = VPosBluetoothConnection.getInstance();
        } else {
            posDevice = VPosBluetoothConnection.getInstance();
            setPosExistFlag(false);
        }
    }

    /**
     * Asynchronous: after checkPosReady passes, the worker thread runs getPosInfoInternal and the
     * parsed fields arrive through onQposInfoResult.
     */
    public void getQposInfo() {
        if (checkPosReady()) {
            runBusiness(BusinessMode.BusinessMode_GET_POS_INFO);
        }
    }

    /**
     * Blocks the calling thread for the whole exchange; mode 1 makes getModuleAndSerial return the
     * serial-number slice of the product text.
     */
    public String getSerialNumber()
    {
        return getModuleAndSerial("0501002F", 20, 1);
    }

    /**
     * Same request as getSerialNumber; mode 2 returns the model slice instead.
     */
    public String getModuleNumber()
    {
        return getModuleAndSerial("0501002F", 20, 2);

    }

    /**
     * Asks whichever transport is active, USB or Bluetooth, whether its connection is up; false
     * when there is no transport.
     */
    public boolean getBluetoothState() {
        boolean result = true;
        Logger.verbose("DspFingerPrint getBluetoothState");
        if (posDevice != null) {
            result = posDevice.checkConnection();
            Logger.verbose("getBluetoothState ======== " + result);
        } else {
            result = false;
        }
        return result;
    }

    public boolean isSetVolumeFlag() {
        return volumeFlag;
    }

    public void setVolumeFlag(boolean isSetVolume) {
        volumeFlag = isSetVolume;
    }

    protected void onRequestDeviceScanFinished() {
        handler.post((new Runnable() {
            public void run() {
                if (listener != null) {
                }
            }
        }));
    }

    protected void onDeviceFound(final BluetoothDevice device) {
        handler.post((new Runnable() {
            public void run() {
                if (listener != null) {
                }
            }
        }));
    }


    /**
     * Adopts context as appContext, creates the scanner on first use and stops any running scan
     * before starting a new one with the given timeout, so one scan runs at a time; returns true
     * once the scan is started.
     */
    public boolean scanQPos2Mode(Context context, long timeout) {
        appContext = context;
        if (scanner == null) {
            if (instance != null) {
                scanner = QPosScanner.getInstance(instance);
            }
        }
        scanner.stopScan();
        scanner.startScan(context, timeout);
        return true;
    }

    public boolean getScanStatus() {
        return scanner.isScanning();
    }

    /**
     * False only when no scan was ever started, since the scanner is created lazily by
     * scanQPos2Mode.
     */
    private boolean stopScanInternal() {
        boolean result = false;
        if (scanner != null) {
            scanner.stopScan();
            result = true;
        }
        return result;
    }

    public boolean stopScanQPos2Mode() {
        return stopScanInternal();
    }



    private QPosScanner scanner = null;

    /**
     * Keeps the scanner's latest list in deviceList as well as returning it.
     */
    public List<BluetoothDevice> getDeviceList() {
        deviceList = scanner.getDeviceList();
        return deviceList;
    }

    public void clearBluetoothBuffer() {
        if (scanner != null) {
            scanner.clearBuffer();
        }
    }

    /**
     * Adjusts the volume through ConfigStore only while volumeFlag is set, which setVolumeFlag
     * controls.
     */
    public void setVolume(Context context) {

        if (isSetVolumeFlag()) {
            ConfigStore.adjustVolume();
        }
    }

    /**
     * Busy marker shared by all operations: runBusiness and connectBluetoothInternal set it,
     * disconnectWithReason clears it, and checkCmdId writes its own result into it, so an accepted
     * reply leaves the device marked busy until the next disconnect.
     */
    protected boolean isTradeFlag() {
        return tradeBusy;
    }

    protected void setTradeFlag(boolean tradeFlag) {
        Logger.verbose("setTradeFlag;;;;;;;;;;;;;;;;;; " + tradeFlag);
        tradeBusy = tradeFlag;
    }

    /**
     * Every error except DEVICE_BUSY first tears down the connection, so reporting that the device
     * is busy does not interrupt the operation that holds it. The listener call is posted to the
     * handler and dropped if no listener is set.
     */
    protected void onError(final Error errorState) {
        if(errorState != Error.DEVICE_BUSY){
            disconnectWithReason("onError");
        }
        handler.post((new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onError(errorState);
            }
        }));
    }

    /**
     * With false, disconnectWithReason only resets state and leaves the transport open;
     * closeDevice restores true before disconnecting.
     */
    public void setAutomaticDisconnect(boolean flag)
    {
        autoDisconnect = flag;
    }
    public void closeDevice()
    {
        autoDisconnect = true;
        disconnectWithReason("closeDevice");
    }

    public void setPosExistFlag(boolean existFlag) {
        posExistFlag = existFlag;
    }

    /**
     * Sets connectState to DISCONNECTING for the duration, so checkPosReady and runBusiness, which
     * poll it, wait up to about two seconds for DISCONNECTED. Exceptions from close are printed
     * and swallowed, and amountOverLimit and the trade flag are reset whether or not the transport
     * is closed. The argument is only logged.
     */
    protected void disconnectWithReason(String functionname)
    {
        Logger.verbose("<<<<<<<<<<<<disConnect start: " + functionname);
        connectState = ConnectState.DISCONNECTING;
        try {
            // The transport is closed only while autoDisconnect is true; otherwise it stays open
            // between operations.
            if (posDevice != null && autoDisconnect == true) {
                posDevice.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        amountOverLimit = false;
        setTradeFlag(false);
        Logger.verbose("disConnect end>>>>>>>>>>>");
        connectState = ConnectState.DISCONNECTED;
    }


    /**
     * Only BLUETOOTH and USB_OTG_CDC_ACM lead to a transport in setPosMode; UNKNOW makes it return
     * false.
     */
    public enum CommunicationMode {
        BLUETOOTH, UNKNOW, USB_OTG_CDC_ACM
    }

    public enum BTCONNTYPE {
        AUTO, OLDAPI, NEWAPI
    }

    private static BTCONNTYPE btConnType = BTCONNTYPE.AUTO;

    /**
     * Last non-empty address passed to connectBluetoothInternal.
     */
    private String bluetoothAddress = "";

    public boolean connectBluetoothDevice(boolean isAutoBond, int timeout,
                                          String address) {
        return connectBluetoothInternal(isAutoBond, timeout, address);
    }

    protected void onRequestSetAmount() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onRequestSetAmount();
            }
        });
    }

    /**
     * Returns true only after the transport opens. A busy device reports DEVICE_BUSY, a
     * non-Bluetooth transport reports UNKNOWN, and with no transport nothing happens. connect is
     * skipped when the address equals the transport's current one, so reconnecting to the same
     * device just reopens it.
     */
    private boolean connectBluetoothInternal(boolean isAutoBond, int timeout,
                                             String bluetoothAddress) {
        boolean result = false;
        Logger.verbose("DspFingerPrint connectBT blueToothAddress: "
                + bluetoothAddress);
        if (posDevice != null) {
            if (isTradeFlag()) {
                onError(Error.DEVICE_BUSY);
            } else {
                posDevice.setAutoBond(isAutoBond);
                posDevice.setBondTime(timeout);
                if (posDevice instanceof VPosBluetoothConnection
                        || posDevice instanceof BluetoothBle
                        || posDevice instanceof VPosBluetoothConnection) {
                    // A null or empty address is handed to connect as is and the method returns
                    // false without opening; disconnectBT relies on this path through
                    // connectBT(null).
                    if (bluetoothAddress == null || "".equals(bluetoothAddress)) {
                        posDevice.connect(bluetoothAddress);
                        return result;
                    }
                    this.bluetoothAddress = bluetoothAddress;
                    if (posDevice.getAddress() == null
                            || posDevice.getAddress().equals("")) {
                        Logger.info("++++++++++++++++++++++++++");
                        posDevice.connect(bluetoothAddress);
                    } else {
                        if (!bluetoothAddress.equals(posDevice.getAddress())) {
                            Logger.info(">>>>>>>>>>>>>two buletooth");
                            posDevice.connect(bluetoothAddress);
                        }
                    }
                    // Marked busy before opening so concurrent callers see the device in use;
                    // connectWithRetry clears the flag again.
                    setTradeFlag(true);
                    result = connectWithRetry();
                } else {
                    Logger.debug("connectBT: is not VPosBluetooth");
                    onError(Error.UNKNOWN);
                    setTradeFlag(false);
                }
            }
        }
        return result;
    }

    /**
     * Makes one open attempt; the trade flag is cleared once the attempt completes without
     * throwing, and on success the device is marked present. A thrown exception is reported as
     * UNKNOWN.
     */
    private boolean connectWithRetry() {
        boolean result = false;
        try {
            boolean bollean = openPosWithRetry(1);
            Logger.verbose("connect bluetooth end");
            setTradeFlag(false);
            if (bollean) {
                setPosExistFlag(true);
                result = true;
                return result;
            }

        } catch (Exception e) {
            onError(Error.UNKNOWN);
        }
        return result;
    }

    /**
     * Result callbacks like this one first run disconnectWithReason on the calling thread,
     * clearing the busy flag and closing the transport when autoDisconnect is true, and only then
     * post the listener call to the handler.
     */
    protected void onLcdShowCustomDisplay(final boolean isSuccess) {
        disconnectWithReason("onLcdShowCustomDisplay");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onLcdShowCustomDisplay(isSuccess);
            }
        });
    }

    protected void onFingerPrintTranmis(final Hashtable<String, String> data) {
        disconnectWithReason("onFingerPrintTranmis");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFingerPrintTranmis(data);
            }
        });
    }

    protected void onFingerEnrollTransmit(final String data) {
        disconnectWithReason("onFingerErollPrintTranmis");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                }
            }
        });
    }

    protected void onFingerPenetrateResult(final String data) {
        disconnectWithReason("onFingerPenetrate");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                }
            }
        });
    }

    /**
     * Same order as the other result callbacks: disconnect first, then the listener receives the
     * field map on the handler's thread.
     */
    protected void onQposInfoResult(final Hashtable<String, String> posInfoData) {
        disconnectWithReason("onQposInfoResult");
        handler.post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onQposInfoResult(posInfoData);
            }
        });
    }


    /**
     * Marks the device present and then disconnects, which closes the transport just opened when
     * autoDisconnect is true; later operations reopen it through openPosWithRetry. The 500 ms
     * sleep blocks the caller, such as openUsb or the headset receiver.
     */
    protected void onRequestQposConnected() {
        Logger.verbose("onRequestQposConnected");
        setPosExistFlag(true);
        disconnectWithReason("onRequestQposConnected");
        try {
            Thread.sleep(500);
        } catch (InterruptedException excetoption) {
            excetoption.printStackTrace();
        }
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {

                    } else {
                        Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
                    }
                }
            });
        }
    }

    /**
     * Disconnects only when an operation is marked busy; otherwise the transport is left as it is
     * and only the presence flag is cleared.
     */
    protected void onRequestQposDisconnected() {
        Logger.verbose("onRequestQposDisconnected");

        if (isTradeFlag()) {
            disconnectWithReason("onRequestQposDisconnected");
            setTradeFlag(false);
        }
        setPosExistFlag(false);
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException excetoption) {
                            excetoption.printStackTrace();
                        }
                    } else {
                        Log.i("POS_SDK", ">>>>>>>DspFingerPrintListener is null");
                    }
                }
            });
        }
    }


    /**
     * Clears any busy operation, calls connect with an empty address, the same call
     * connectBluetoothInternal makes when given no address, and clears the presence flag before
     * telling the listener. Nothing happens when no instance exists.
     */
    protected void onRequestNoQposDetected() {
        Logger.verbose("onRequestNoQposDetected");
        if (instance != null) {
            if (isTradeFlag()) {
                disconnectWithReason("onRequestNoQposDetected");
                setTradeFlag(false);
            }
            posDevice.connect("");
            setPosExistFlag(false);
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRequestNoQposDetected();
                        } else {
                            Log.i("POS_SDK",
                                    ">>>>>>>QPOSServiceListener is null");
                        }
                    }
                });
            }
        }
    }

    /**
     * One openDevice attempt is made, as the loop bound is 1, and any exception becomes false. On
     * failure it reports onRequestNoQposDetected and clears the trade flag, except in the serial
     * auto-bond case described below.
     */
    private boolean openPosWithRetry(int retryTime) {
        boolean bollean = false;
        try {
            for (int i = 0; i < 1 && posDevice != null; i++) {
                bollean = posDevice.openDevice();
                if (bollean) {
                    break;
                } else {
                    if (1 > 1) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.verbose("open exception");
            e.printStackTrace();
            bollean = false;
        }
        if (!bollean) {
            // a serial device that is still bonding automatically is not reported as missing
            if (posDevice instanceof SerialPosDevice
                    && (!((SerialPosDevice) posDevice).isConnectFinished()
                    && posDevice.isAutoBond())) {
            } else {
                // Covers every failure outside that bonding case, including a missing transport.
                onRequestNoQposDetected();
                Logger.verbose("bollean open false");
                setTradeFlag(bollean);
            }
        }
        return bollean;
    }

    /**
     * Reset handshake: disconnect, pause 50 ms, reopen, ping the device once, then disconnect
     * again whatever the ping gave. Returns the ping result; used by resetPosStatus and the
     * MSG_EXIT_TRADE worker.
     */
    private boolean exit() {
        boolean result = false;
        try {
            disconnectWithReason("exit disConnect() 1");
            Thread.sleep(50);
            result = openPosWithRetry(1);

            if (result) {
                for (int i = 0; i < 1; i++) {
                    result = pingPos(posDevice);
                    if (result) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnectWithReason("exit disConnect() 2");
        return result;
    }

    /**
     * Opens posDevice again, sends command 32 with timeout 5, waits 5 for the reply and returns
     * true only when checkCmdId accepts it; a missing reply is only logged and gives false without
     * reaching checkCmdId.
     */
    protected boolean pingPos(BasePosDevice pos) {
        boolean rf = false;
        if (openPosWithRetry(1)) {
            PosCommand command = new PosCommand(32, 0, 0, 5);
            Logger.logFrame("w: " + ByteUtils.byteArray2Hex(command.getBytes()));
            pos.sendCommand(command);
            PosResponse uc = pos.receiveResponse(5);
            if (uc == null) {
                Logger.logFrame("r: " + "null");
            } else {
                Logger.logFrame("r: " + ByteUtils.byteArray2Hex(uc.getRawBytes()));
                rf = checkCmdId(uc);
            }
        }
        return rf;
    }

    private String getLcdDisplayStr() {
        return lcdDisplayStr;
    }

    private void showCustomDisplay() {
        if (openPosWithRetry(1)) {
            sendLcdDisplay(posDevice);
        }
        return;
    }

    /**
     * A reply accepted by checkCmdId triggers onLcdShowCustomDisplay(true) and then holds this
     * worker thread for lcdTimeout seconds before clearing tradeBusy, e.g. 60 gives a 60000 ms
     * sleep; a rejected or missing reply gives no success callback.
     */
    private void sendLcdDisplay(BasePosDevice pos) {
        byte[] packet = ByteUtils.hexToBytes(getLcdDisplayStr());
        PosCommand command = new PosCommand(65, 16, lcdTimeout, packet);
        pos.sendCommand(command);
        PosResponse uc = pos.receiveResponse(5);
        boolean flag = checkCmdId(uc);
        if (flag) {
            onLcdShowCustomDisplay(flag);
            try {
                Thread.sleep(lcdTimeout * 1000);
                tradeBusy = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same probe as pingPos, but with isCheckCmdID false any non-null reply counts as success and
     * checkCmdId, with its effects on the trade flag and errors, is skipped.
     */
    protected boolean checkPosResponse(BasePosDevice pos, boolean isCheckCmdID) {
        boolean rf = false;
        if (openPosWithRetry(1)) {
            PosCommand command = new PosCommand(32, 0, 0, 5);
            Logger.logFrame("w: " + ByteUtils.byteArray2Hex(command.getBytes()));
            pos.sendCommand(command);
            PosResponse uc = pos.receiveResponse(5);
            if (uc == null) {
                Logger.logFrame("r: " + "null");
            } else {
                Logger.logFrame("r: " + ByteUtils.byteArray2Hex(uc.getRawBytes()));
                rf = true;
                if (isCheckCmdID) {
                    rf = checkCmdId(uc);
                }
            }
        }
        return rf;
    }

    /**
     * Callbacks are posted to the handler given to initListener or created in checkPosReady, so
     * they run on that handler's thread rather than on the worker thread that produced them.
     */
    public interface DspFingerPrintListener {

        public void onError(Error errorState);

        public void onFingerPrintTranmis(Hashtable<String, String> fpMsg);

        public void onLcdShowCustomDisplay(boolean isSuccess);

        public void onQposInfoResult(Hashtable<String, String> posInfoData);

        public void onRequestNoQposDetected();

        public void onRequestSetAmount();
    }

    protected DspFingerPrintListener listener;


    /**
     * Decimal digit string from setAmount, validated by checkAmount before a keyboard trade;
     * checkAmount clears it when it is 00000000.
     */
    private String amount = "";
    private String cashbackAmount = "";

    private String tradeExtra5 = "";

    protected enum DoTradeMode {
        COMMON, IS_DEBIT_OR_CREDIT
    }

    /**
     * When set, setDoTradeMode ignores its argument and selects IS_DEBIT_OR_CREDIT.
     */
    private boolean judgeDebitFlag = false;

    public void setJudgeDebitOrCreditFlag(boolean isJudge) {
        judgeDebitFlag = isJudge;
    }

    private void setDoTradeMode(DoTradeMode mode) {
        if (judgeDebitFlag) {
            doTradeMode = DoTradeMode.IS_DEBIT_OR_CREDIT;
        } else {
            doTradeMode = mode;
        }
    }

    protected DoTradeMode doTradeMode = DoTradeMode.COMMON;

    public enum DspCardTradeMode {
        ONLY_INSERT_CARD, ONLY_SWIPE_CARD, SWIPE_INSERT_CARD, UNALLOWED_LOW_TRADE, SWIPE_TAP_INSERT_CARD, SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE, ONLY_TAP_CARD
    }

    private DspCardTradeMode cardTradeMode = DspCardTradeMode.SWIPE_TAP_INSERT_CARD;


    public enum Error {
        TIMEOUT, MAC_ERROR, CMD_TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, WR_DATA_ERROR, EMV_APP_CFG_ERROR, EMV_CAPK_CFG_ERROR, APDU_ERROR, ICC_ONLINE_TIMEOUT, AMOUNT_OUT_OF_LIMIT, ILVERR_ERROR, INVALID_ID_PROTOCOL, ALREADY_ENROLLED, TRANSMISSION_ERROR, RC_DIFFERENT, RC_SAME, POWER_FAIL, AES_KEY_INVALID, AES_KEY_ERROR
    }

    /**
     * UNKNOW is the start value and is set again by resetPosStatus; the wait loops in
     * checkPosReady and runBusiness abort with an UNKNOWN error when they see it.
     */
    private enum ConnectState {
        UNKNOW, DISCONNECTING, DISCONNECTED
    }

    private ConnectState connectState = ConnectState.UNKNOW;

    /**
     * Gate for the asynchronous operations, run on the caller's thread. It fails with UNKNOWN when
     * there is no instance or listener, then waits for a pending disconnect, and if nothing is
     * busy makes sure the transport is open when the device is neither marked present nor
     * connected, reporting no device on failure. If an operation is busy it starts the exit-trade
     * worker and returns false.
     */
    private boolean checkPosReady() {
        boolean flag = false;
        Logger.info("QPOSService isPosExistFlag");
        if (instance == null) {
            Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrint is null");
            onError(Error.UNKNOWN);
        } else {
            if (handler == null) {
                // new Handler() binds to the calling thread's Looper, so later callbacks run there
                // and that thread must have a Looper.
                handler = new Handler();
            }
            if (listener == null) {
                Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrintListener is null");
                onError(Error.UNKNOWN);
            } else {
                // Polls every 10 ms and stops waiting after 200 polls, about two seconds, then
                // carries on even if the disconnect has not finished.
                int count = 0;
                if (connectState == ConnectState.DISCONNECTING) {
                    while (connectState != ConnectState.DISCONNECTED) {
                        if (connectState == ConnectState.UNKNOW) {
                            onError(Error.UNKNOWN);
                            return flag;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (count == 200) {
                            break;
                        }
                        count++;
                    }
                }
                if (!isTradeFlag()) {
                    count = 0;
                    Logger.info("isTradeFlag: " + isTradeFlag());
                    while (isTradeFlag()) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (count == 200) {
                            onError(Error.DEVICE_BUSY);
                            return flag;
                        }
                        count++;
                        Logger.info("QPOSService isPosExistFlag disConnect()");
                        disconnectWithReason("isPosExistFlag");
                    }
                    Logger.info("posExistFlag: " + posExistFlag);
                    // Only when the device is not marked present and the transport reports no
                    // connection is one open attempt made, and that result becomes the return
                    // value.
                    if (!posExistFlag) {
                        if (!getBluetoothState()) {
                            Logger.info("posExistFlag getBluetoothState(): "
                                    + getBluetoothState());
                            flag = openPosWithRetry(1);
                            if (!flag) {
                                onRequestNoQposDetected();
                            }
                            return flag;
                        }
                        flag = true;
                        return flag;
                    }
                    flag = true;
                    return flag;
                }
                // Busy path: marks a reset in progress, disconnects and starts the worker with
                // MSG_EXIT_TRADE, which reports DEVICE_BUSY, runs exit() and sets resetState to
                // RESETED; the caller gets false.
                resetState = ResetState.RESETING;
                disconnectWithReason("isPosExistFlag");
                startBusinessThread(Message.MSG_EXIT_TRADE);
            }
        }
        return flag;
    }


    /**
     * Returns false only when no instance exists and true at once when no device is marked
     * present. Otherwise, unless byGood is set, it runs exit() and returns the ping result, then
     * disconnects; exceptions are swallowed. Setting connectState to UNKNOW makes any waiting
     * checkPosReady or runBusiness abort, and serialIndex restarts at 0 so the next frame is
     * numbered 00.
     */
    public boolean resetPosStatus() {
        Logger.verbose("dpsFingerPrint resetPosStatus");
        boolean rf = false;
        if (instance == null) {
            return rf;
        }
        connectState = ConnectState.UNKNOW;
        resetState = ResetState.INIT;

        if (!posExistFlag) {
            rf = true;
            return rf;
        }
        try {
            if (!isByGood()) {
                resetState = ResetState.RESETING;
                rf = exit();
                if (rf) {
                    serialIndex = 0;
                }
                resetState = ResetState.RESETED;
            }
            disconnectWithReason("resetPosStatus");
        } catch (Exception e) {
        }
        setTradeFlag(false);
        serialIndex = 0;
        return rf;
    }


    private boolean tradeBusy = false;

    protected Handler handler;

    private Context getContext() {
        return appContext;
    }


    /**
     * Stores the amounts and currency, encodes the transaction type as one hex byte through
     * transactionTypeCode, e.g. CASHBACK gives byte 4, which doKeyboardTrade recognises as 04, and
     * calls confirmAmount only after every field is stored.
     */
    public void setAmount(String amount, String cashbackAmount, String currencyCode,
                          QPOSService.TransactionType transactionType) {
        Logger.verbose("setAmount");

        this.amount = amount;
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = currencyCode;
        Logger.verbose("transactionType :" + this.transactionTypeCode(transactionType));
        tradeType = ByteUtils.byteArray2Hex(new byte[]{this.transactionTypeCode(transactionType)});
        setPosDisplayAmountFlag(true);
        Logger.verbose("setAmount tradeType: " + tradeType);
        amountController.confirmAmount();
    }

    private String currencyCode = "";


    private String tradeType;

    /**
     * Maps the transaction type to its byte code; null or an unlisted type falls back to 1, the
     * same as GOODS, and PBOCLOG and ECQ_INQUIRE_LOG share 10. UPDATE_PIN's 240 does not fit a
     * signed byte, so the cast yields -16, bit pattern 0xF0.
     */
    private byte transactionTypeCode(QPOSService.TransactionType transactionType) {
        int tType = 1;
        if (transactionType == QPOSService.TransactionType.GOODS) {
            tType = 1;
        } else if (transactionType == QPOSService.TransactionType.SERVICES) {
            tType = 2;
        } else if (transactionType == QPOSService.TransactionType.CASH) {
            tType = 3;
        } else if (transactionType == QPOSService.TransactionType.CASHBACK) {
            tType = 4;
        } else if (transactionType == QPOSService.TransactionType.INQUIRY) {
            tType = 5;
        } else if (transactionType == QPOSService.TransactionType.TRANSFER) {
            tType = 6;
        } else if (transactionType == QPOSService.TransactionType.ADMIN) {
            tType = 7;
        } else if (transactionType == QPOSService.TransactionType.CASHDEPOSIT) {
            tType = 8;
        } else if (transactionType == QPOSService.TransactionType.PAYMENT) {
            tType = 9;
        } else if (transactionType == QPOSService.TransactionType.PBOCLOG
                || transactionType == QPOSService.TransactionType.ECQ_INQUIRE_LOG) {
            tType = 10;
        } else if (transactionType == QPOSService.TransactionType.SALE) {
            tType = 11;
        } else if (transactionType == QPOSService.TransactionType.PREAUTH) {
            tType = 12;
        } else if (transactionType == QPOSService.TransactionType.ECQ_DESIGNATED_LOAD) {
            tType = 16;
        } else if (transactionType == QPOSService.TransactionType.ECQ_UNDESIGNATED_LOAD) {
            tType = 17;
        } else if (transactionType == QPOSService.TransactionType.ECQ_CASH_LOAD) {
            tType = 18;
        } else if (transactionType == QPOSService.TransactionType.ECQ_CASH_LOAD_VOID) {
            tType = 19;
        } else if (transactionType == QPOSService.TransactionType.REFUND) {
            tType = 20;
        } else if (transactionType == QPOSService.TransactionType.UPDATE_PIN) {
            tType = 240;
        }
        return (byte) tType;
    }

    private boolean displayAmountFlag = true;

    protected boolean isDisplayAmount() {
        return displayAmountFlag;
    }

    protected void setPosDisplayAmountFlag(boolean flag) {
        displayAmountFlag = flag;
    }

    /**
     * Set by checkAmount when the amount string is exactly FFFFFFFF; cleared at the start of every
     * checkAmount call and by disconnectWithReason.
     */
    private boolean amountOverLimit = false;

    private int tradeIndex = 0;
    private String pendingInfo = "";
    private String tradeExtra1 = "";
    private String tradeExtra2 = "";
    private String tradeExtra3 = "";

    /**
     * The timeout is stored in lcdTimeout, which doTradeInternal passes to the trade as its
     * timeout; the trade itself runs on the worker thread once checkPosReady passes.
     */
    public void doTrade(int timeout) {
        Logger.verbose("QPOSService doTrade: " + timeout);
        if (checkPosReady()) {
            tradeIndex = 0;
            lcdTimeout = timeout;
            setDoTradeMode(DoTradeMode.COMMON);
            runBusiness(BusinessMode.BusinessMode_DO_TRADE);
        }
    }

    /**
     * Opens the transport once; on failure openPosWithRetry has already reported no device and
     * nothing else happens.
     */
    private void doTradeInternal() {
        boolean rf = openPosWithRetry(1);
        if (rf) {
            if (useDefaultTrade) {
                doKeyboardTrade();
            } else {
                boolean isContinue = true;
                if (isContinue) {
                    pendingInfo = "";
                    isContinue = tradeExecutor.doDspTrade(posDevice, amount, lcdTimeout, pendingInfo,
                            tradeExtra1, tradeExtra2, tradeExtra3, tradeIndex,
                            cardTradeMode, tradeType, currencyCode, tradeExtra5);
                }
            }
        }
    }

    /**
     * Blocks on the amount controller until an amount is supplied; if that wait fails the
     * transport is closed. Otherwise the amount, and for trade type 04 also the cashback, must
     * pass validation before console (byGood set) or tradeExecutor runs the trade with the same
     * stored fields; a failed check has already reported its error.
     */
    private void doKeyboardTrade() {
        boolean rf = amountController.waitForAmount();
        Logger.verbose("set amount f = " + rf);
        if (rf) {
            boolean isContinue = true;
            Logger.verbose("set amount ");
            if (isContinue) {
                isContinue = checkAmount(amount);
                if (isContinue) {
                    if (tradeType.equals("04")) {
                        isContinue = checkCashback(cashbackAmount);
                    }

                    if (isContinue) {
                        if (isByGood()) {
                            rf = console.startTrade(posDevice, amount, lcdTimeout,
                                    pendingInfo, tradeExtra1, tradeExtra2, tradeExtra3, tradeIndex,
                                    cardTradeMode, tradeType, currencyCode, tradeExtra5);
                        } else {
                            rf = tradeExecutor.doDspTrade(posDevice, amount, lcdTimeout,
                                    pendingInfo, tradeExtra1, tradeExtra2, tradeExtra3, tradeIndex,
                                    cardTradeMode, tradeType, currencyCode, tradeExtra5);
                        }
                    }
                }
            }
        } else {
            disconnectWithReason("isKeyboardTrade");
        }
    }

    /**
     * Returns true when the trade may go on and reports an error for each rejection. A null or
     * empty amount is allowed only for trade type 05. FFFFFFFF sets amountOverLimit and passes;
     * 00000000 clears amount and passes. Otherwise the string may not start with 0 and must parse
     * as a long: currency 0704 or 704 allows up to 10 characters and at most 2,000,000,000,
     * currency 0360 or 360 up to 10 characters and 200,000,000,000, any other currency up to 8
     * characters with no range check.
     */
    private boolean checkAmount(String amountCheck) {
        boolean flag = true;
        amountOverLimit = false;
        if (amountCheck != null && !amountCheck.equals("")) {
            if ("FFFFFFFF".equals(amountCheck)) {
                amountOverLimit = true;
                return flag;
            }
            if ("00000000".equals(amountCheck)) {
                amount = "";
                return flag;
            }

            if (currencyCode.equals("0704") || currencyCode.equals("704")) {
                int maxLen = 10;
                if (amountCheck.length() > maxLen
                        || amountCheck.startsWith("0")) {
                    onError(Error.INPUT_INVALID);
                    flag = false;
                    return flag;
                } else {
                    // Example: 2500000000 has 10 digits so it passes the length test, but exceeds
                    // the maximum and gives AMOUNT_OUT_OF_LIMIT; -5 parses as -5 and fails the
                    // lower bound.
                    int amountMax = 2000000000;
                    int amountMin = 0;
                    try {
                        long amountTest = Long.parseLong(amountCheck);
                        if (amountTest < amountMin || amountTest > amountMax) {
                            flag = false;
                            onError(Error.AMOUNT_OUT_OF_LIMIT);
                            Logger.verbose("amount out of limit");
                        } else {
                            flag = true;
                        }
                    } catch (NumberFormatException e) {
                        Logger.verbose("amount format error");
                        onError(Error.INPUT_INVALID_FORMAT);
                        flag = false;
                    }
                }
            } else if (currencyCode.equals("0360") || currencyCode.equals("360")) {
                int maxLen = 10;
                if (amountCheck.length() > maxLen
                        || amountCheck.startsWith("0")) {
                    onError(Error.INPUT_INVALID);
                    flag = false;
                    return flag;
                } else {

                    long amountMax = 200000000000L;
                    int amountMin = 0;
                    try {
                        long amountTest = Long.parseLong(amountCheck);
                        if (amountTest < amountMin || amountTest > amountMax) {
                            flag = false;
                            onError(Error.AMOUNT_OUT_OF_LIMIT);
                            Logger.verbose("amount out of limit");
                        } else {
                            flag = true;
                        }
                    } catch (NumberFormatException e) {
                        Logger.verbose("amount format error");
                        onError(Error.INPUT_INVALID_FORMAT);
                        flag = false;
                    }
                }
            } else {
                // Example: 123456789 has 9 characters and is rejected with INPUT_INVALID; 12a
                // fails parsing and gives INPUT_INVALID_FORMAT.
                int maxLen = 8;
                if (amountCheck.length() > maxLen
                        || amountCheck.startsWith("0")) {
                    onError(Error.INPUT_INVALID);
                    flag = false;
                    return flag;
                } else {

                    try {
                        Long.parseLong(amountCheck);
                    } catch (NumberFormatException e) {
                        Logger.verbose("amount format error");
                        onError(Error.INPUT_INVALID_FORMAT);
                        flag = false;
                    }
                }
            }
        } else {
            // Reached for a null or empty amount; every trade type except 05 needs one.
            if (!tradeType.equals("05")) {
                onError(Error.INPUT_INVALID);
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Cashback is mandatory here: null or empty gives INPUT_INVALID_FORMAT. Otherwise it may have
     * at most 8 characters, no leading 0, and must parse as an int, e.g. 500 passes and 0500 gives
     * INPUT_INVALID.
     */
    private boolean checkCashback(String cashbackAmount) {
        boolean flag = true;
        if (cashbackAmount != null && !cashbackAmount.equals("")) {
            int maxLen = 8;
            if (cashbackAmount.length() > maxLen
                    || cashbackAmount.startsWith("0")) {
                onError(Error.INPUT_INVALID);
                flag = false;
            } else {
                try {
                    Integer.parseInt(cashbackAmount);
                } catch (NumberFormatException e) {
                    Logger.verbose("amount format error");
                    onError(Error.INPUT_INVALID_FORMAT);
                    flag = false;
                }
            }
        } else {
            Logger.verbose("amount format error");
            onError(Error.INPUT_INVALID_FORMAT);
            flag = false;
        }
        return flag;
    }

    /**
     * Clears any busy operation, then connectBT(null) takes the empty-address path of
     * connectBluetoothInternal, which returns false, so the frame counter restarts at 0 and the
     * result is true whenever an instance exists.
     */
    public boolean disconnectBT() {
        boolean result = false;
        Logger.verbose("DspFingerPrint disconnect buletooth");
        if (instance != null) {
            if (isTradeFlag()) {
                disconnectWithReason("disconnectBT");
                setTradeFlag(false);
            }
            boolean isDisConnect = connectBT(null);
            setPosExistFlag(false);
            if (!isDisConnect) {
                serialIndex = 0;
            }
            if (!isDisConnect) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Connects with auto-bond on and a bond time of 30.
     */
    public boolean connectBT(String address) {
        boolean flag = false;
        flag = connectBluetoothInternal(true, 30, address);
        return flag;
    }

    static final String HEX_CHARS = "0123456789ABCDEF";

    protected boolean isByGood() {
        return byGoodFlag;
    }

    protected void setByGood(boolean isByGood) {
        byGoodFlag = isByGood;
    }

    private enum BusinessMode {
        Business_DspFingerPrint_Capture, BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY, BusinessMode_DO_TRADE, Business_GetDspFingerPrint_Info, Business_DspFingerPrint_Penetrate, BusinessMode_GET_POS_INFO
    }

    /**
     * Waits like checkPosReady for a pending disconnect, aborting with UNKNOWN and stepping
     * serialIndex back if a reset sets UNKNOW meanwhile. A reset already in progress gives
     * DEVICE_BUSY. If an operation is busy it is torn down and MSG_EXIT_TRADE is only recorded as
     * the status; otherwise the trade flag is set, the mode is mapped to its message code and a
     * worker thread is started for it.
     */
    private void runBusiness(BusinessMode businessMode) {
        Logger.verbose("BusinessMode: " + businessMode);
        int i = 0;
        if (connectState == ConnectState.DISCONNECTING) {
            while (connectState != ConnectState.DISCONNECTED) {
                if (connectState == ConnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    serialIndex--;
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (i == 200) {
                    break;
                }
                i++;
            }
        }
        // RESETING is set by checkPosReady, resetPosStatus and the busy branch below, and replaced
        // when the exit worker or resetPosStatus finishes.
        if (resetState == ResetState.RESETING) {
            onError(Error.DEVICE_BUSY);
            return;
        }
        resetState = ResetState.INIT;
        if (isTradeFlag()) {
            resetState = ResetState.RESETING;
            disconnectWithReason("onDoTrade(DDDD)");
            updateStatus(Message.MSG_EXIT_TRADE);
            setBusinessStatus(Message.MSG_EXIT_TRADE);
        } else {
            setTradeFlag(true);
            switch (businessMode) {
                case Business_DspFingerPrint_Capture:
                    updateStatus(Message.MSG_FINGER_CAPTURE);
                    setBusinessStatus(Message.MSG_FINGER_CAPTURE);
                    break;
                case Business_GetDspFingerPrint_Info:
                    updateStatus(Message.MSG_FINGER_INFO);
                    setBusinessStatus(Message.MSG_FINGER_INFO);
                    break;
                case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
                    updateStatus(Message.MSG_LCD_SHOW_CUSTOM_DISPLAY);
                    setBusinessStatus(Message.MSG_LCD_SHOW_CUSTOM_DISPLAY);
                    break;
                case BusinessMode_DO_TRADE:
                    updateStatus(Message.MSG_DO_TRADE);
                    setBusinessStatus(Message.MSG_DO_TRADE);
                    break;
                case Business_DspFingerPrint_Penetrate:
                    updateStatus(Message.MSG_FINGER_Penetrate);
                    setBusinessStatus(Message.MSG_FINGER_Penetrate);
                    break;

                case BusinessMode_GET_POS_INFO:
                    updateStatus(Message.MSG_GET_POS_INFO);
                    setBusinessStatus(Message.MSG_GET_POS_INFO);
                    break;
                default:
                    break;
            }
            // startBusinessThread records the same status again and runs it on a new thread.
            startBusinessThread(businessStatus);
        }
    }

    private void updateStatus(int what) {
    }

    /**
     * Each call starts a fresh thread, so the work runs off the caller's thread and results return
     * to the listener through the handler.
     */
    private void startBusinessThread(final int doTradeStatus) {
        updateStatus(doTradeStatus);
        setBusinessStatus(doTradeStatus);
        new Thread() {
            @Override
            public void run() {
                handleBusiness(doTradeStatus);
            }
        }.start();
    }

    /**
     * Dispatches on the message code; each case catches any exception, disconnects and reports
     * UNKNOWN, so exceptions from these calls end as an error callback instead of escaping the
     * thread.
     */
    private void handleBusiness(int doTradeStatus) {
        switch (doTradeStatus) {
            case Message.MSG_DO_TRADE:
                Logger.verbose("TradeMsg.MSG_DO_TRADE");
                try {
                    doTradeInternal();
                } catch (Exception e) {
                    disconnectWithReason("MSG_DO_TRADE");
                    onError(Error.UNKNOWN);
                }
                break;
            case Message.MSG_GET_POS_INFO:
                try {
                    getPosInfoInternal();
                } catch (Exception e) {
                    disconnectWithReason("MSG_GET_POS_INFO");
                    onError(Error.UNKNOWN);
                }
                break;
            case Message.MSG_LCD_SHOW_CUSTOM_DISPLAY:
                try {
                    showCustomDisplay();
                } catch (Exception e) {
                    disconnectWithReason("MSG_LCD_SHOW_CUSTOM_DISPLAY");
                    onError(Error.UNKNOWN);
                }
                break;
            // Exit path: DEVICE_BUSY is reported first, then the reset handshake runs; resetState
            // becomes RESETED afterwards whether or not an exception was thrown, which lets
            // runBusiness accept work again.
            case Message.MSG_EXIT_TRADE:
                try {
                    onError(Error.DEVICE_BUSY);
                    exit();
                    disconnectWithReason("MSG_EXIT_TRADE");
                } catch (Exception e) {
                    disconnectWithReason("MSG_EXIT_TRADE222");
                    onError(Error.UNKNOWN);
                }
                resetState = ResetState.RESETED;
                break;
            case Message.MSG_FINGER_CAPTURE:
                try {
                    receiveTransmission(data, timeout);
                } catch (Exception e) {
                    disconnectWithReason("MSG_FINGER_CAPTURE");
                    onError(Error.UNKNOWN);
                }
                break;
            case Message.MSG_FINGER_INFO:
                try {
                    Logger.info("-----2----" + data);
                    parseFingerInfo(data, timeout);
                } catch (Exception e) {
                    disconnectWithReason("MSG_FINGER_CAPTURE");
                    onError(Error.UNKNOWN);
                }
                break;
            case Message.MSG_FINGER_Penetrate:
                Logger.verbose("TradeMsg.MSG_FINGER_Penetrate");
                try {
                    receivePenetration(data, timeout);
                } catch (Exception e) {
                    disconnectWithReason("MSG_DO_TRADE");
                    onError(Error.UNKNOWN);
                }
                break;
            default:
                break;
        }
    }

    private void getPosInfoInternal() {
        if (openPosWithRetry(1)) {
            queryDeviceInfo(posDevice);
        }
    }


    /**
     * Internal status codes; in this class they are only compared in handleBusiness and stored in
     * businessStatus.
     */
    private static final class Message {
        public static final int MSG_DO_TRADE = 30001;
        public static final int MSG_GET_POS_INFO = 30006;
        public static final int MSG_LCD_SHOW_CUSTOM_DISPLAY = 30017;
        public static final int MSG_EXIT_TRADE = 30020;
        public static final int MSG_FINGER_CAPTURE = 30062;
        public static final int MSG_FINGER_INFO = 30064;
        public static final int MSG_FINGER_Penetrate = 30065;
    }

    private int businessStatus = 0;

    private void setBusinessStatus(int statusc) {
        businessStatus = statusc;
    }

    /**
     * Set by receiveTransmission and receivePenetration on every failed exchange; the blocking
     * callers read it to return null.
     */
    private boolean transmitFailed = false;

    /**
     * Blocking capture call, serialized on this instance by synchronized: it runs
     * receiveTransmission on the calling thread and returns the reassembled hex reply, or null
     * when the device is not ready, cannot be opened or the exchange fails. On success the
     * transport is disconnected; on failure serialIndex is stepped back by one.
     */
    public synchronized String FingerTrasmission(String data, int timeout) {
        lastResult = "";
        transmitFailed = false;
        boolean rf = checkPosReady();
        if (rf) {
            boolean result = openPosWithRetry(1);
            if (result) {
                this.timeout = timeout;
                setDoTradeMode(DoTradeMode.COMMON);
                lastResult = receiveTransmission(data, timeout);
                while (true) {
                    if (transmitFailed) {
                        serialIndex--;
                        return null;
                    } else {
                        if (lastResult != null) {
                            Logger.debug("return per====" + lastResult);
                            disconnectWithReason("FingerTrasmission");
                            return lastResult;
                        } else {
                            continue;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same flow as FingerTrasmission but through receivePenetration, and the shared timeout field
     * is not updated.
     */
    public synchronized String FingerPenetrate(String data, int timeout) {
        lastResult = "";
        transmitFailed = false;
        Logger.debug("触发透传");
        boolean rf = checkPosReady();
        if (rf) {
            boolean result = openPosWithRetry(1);
            if (result) {
                setDoTradeMode(DoTradeMode.COMMON);
                lastResult = receivePenetration(data, timeout);
                while (true) {
                    if (transmitFailed) {
                        serialIndex--;
                        return null;
                    } else {
                        if (lastResult != null) {
                            Logger.debug("return per====" + lastResult);
                            disconnectWithReason("onFingerPenetrate");
                            return lastResult;
                        } else {
                            continue;
                        }
                    }
                }
            }
        }
        return null;
    }

    private int dataProgress = 0;

    public int getDataProgress() {
        return dataProgress;
    }

    /**
     * Asynchronous: sends the fixed request 0501002F, and the parsed product, sensor and software
     * strings arrive through onFingerPrintTranmis.
     */
    public void getFingerInfo(int timeout) {
        getFingerTrasmission("0501002F", timeout);
    }

    /**
     * Opens the transport directly instead of going through checkPosReady, stores the payload and
     * timeout for the worker, then queues the info operation; nothing happens if the open fails.
     */
    public void getFingerTrasmission(String data, int timeout) {
        boolean rf = openPosWithRetry(1);
        if (rf) {
            this.data = data;
            Logger.info("-----1----" + data);
            this.timeout = timeout;
            runBusiness(BusinessMode.Business_GetDspFingerPrint_Info);
        }
    }


    /**
     * Runs on the calling thread and returns the chosen slice of the product text, or null when
     * the transport cannot be opened or the exchange fails.
     */
    public String getModuleAndSerial(String data, int timeout,int mode) {
        boolean rf = openPosWithRetry(1);

        if (!rf) {
            return null;
        }
        this.data = data;
        this.timeout = timeout;
        return getModuleAndSerialInternal(this.data, timeout,mode);
    }

    // Sends the frame in chunks of 512 hex characters; the last chunk is marked with "FF".
    private PosResponse sendLargeCommand(String finglinstruction,
                                         int timeout) {
        PosResponse uc;
        // 512 hex characters are 256 bytes. Full chunks are sent while more than 512 characters
        // remain, so the last chunk holds 1 to 512. Example: 1200 characters go out as chunk 00
        // with characters 0-511, chunk 01 prefixed 0000 with 512-1023, then the final 176
        // characters prefixed FF0000.
        final int type = 512;
        sendOffset = 0;
        packetIndex = 0;
        String BugParas = finglinstruction;
        // Exactly 512 characters skip the loop and go out as one FF0000-prefixed chunk; anything
        // shorter goes out as FF followed by the data, with no 0000.
        if (BugParas.length() >= type) {
            while (sendOffset <= BugParas.length()
                    && BugParas.length() - sendOffset > type) {
                Logger.debug("begin sc");
                String dataXor = BugParas.substring(sendOffset, sendOffset
                        + type);
                String head = Integer.toHexString(packetIndex);
                if (head.length() < 2) {
                    head = "0" + head;
                    if (!head.equals("00")) {
                        dataXor = "0000" + dataXor;
                    }

                }
                PosCommand command = new PosCommand(
                        65, 160,
                        timeout + 10, ByteUtils.hexToBytes(head + dataXor));
                Logger.logFrame("w: " + ByteUtils.byteArray2Hex(command.getBytes()));
                posDevice.sendCommand(command);
                // Replies to intermediate chunks, awaited with timeout + 15, are only logged; only
                // the last reply, awaited with timeout + 5, is returned.
                uc = posDevice.receiveResponse(timeout + 15);
                if (uc != null) {
                    Logger.logFrame("r: " + ByteUtils.byteArray2Hex(uc.getRawBytes()));
                } else {
                    Logger.logFrame("r: null");
                }
                sendOffset = sendOffset + type;
                packetIndex++;
                Logger.debug("next sc");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            String dataFinal = BugParas.substring(sendOffset, BugParas.length());
            PosCommand command = new PosCommand(
                    65, 160,
                    timeout + 10, ByteUtils.hexToBytes("FF" + "0000" + dataFinal));
            Logger.logFrame("w: " + ByteUtils.byteArray2Hex(command.getBytes()));
            posDevice.sendCommand(command);
            uc = posDevice.receiveResponse(timeout + 5);
            if (uc != null) {
                Logger.logFrame("r: " + ByteUtils.byteArray2Hex(uc.getRawBytes()));
            } else {
                Logger.logFrame("r: null");
            }

        } else {
            PosCommand command = new PosCommand(
                    65, 160,
                    timeout + 10, ByteUtils.hexToBytes("FF" + BugParas));
            Logger.logFrame("w: " + ByteUtils.byteArray2Hex(command.getBytes()));
            posDevice.sendCommand(command);
            uc = posDevice.receiveResponse(timeout + 5);
            if (uc != null) {
                Logger.logFrame("r: " + ByteUtils.byteArray2Hex(uc.getRawBytes()));
            } else {
                Logger.logFrame("r: null");
            }

        }
        return uc;
    }

    // Splits the payload into packets of 2048 hex characters, each wrapped into its own frame.
    private PosResponse sendCommandPackets(BasePosDevice pos, String BugParas, int timeout) {
        String fristdata;
        String bugPac;
        String cmdId;
        PosResponse uc;
        // 2048 hex characters are 1024 bytes per packet. Every packet passes through buildFrame,
        // so each one takes its own serialIndex value.
        final int type = 2048;
        bugPac = BugParas;
        int bufPacket = 0;
        // Example: 5000 characters become a first packet 0-2047 with prefix 00000241, a middle
        // packet 2048-4095 with 00000201 and a last packet of 904 characters with 00000221; 2048
        // characters or fewer go out as one packet with 00000261.
        if (bugPac.length() > type) {
            while (bufPacket <= bugPac.length() && bugPac.length() - bufPacket > type) {
                String real = bugPac.substring(bufPacket, bufPacket + type);
                if (bufPacket == 0) {
                    fristdata = "00000241";
                } else {
                    fristdata = "00000201";
                }
                fristdata = fristdata + buildFrame(real);
                uc = sendLargeCommand(fristdata,
                        timeout);
                bufPacket += type;
                if (uc == null) {
                    return null;
                }
                // Between packets a null reply aborts with null and result code 181 reports
                // RC_DIFFERENT and aborts; code 173 and any other code let the next packet go.
                if (ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}) == 181) {
                    onError(Error.RC_DIFFERENT);
                    return null;
                } else if (ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}) == 173) {
                } else {
                    Logger.info("bufPac+++" + bufPacket);
                }
            }
            String end = bugPac.substring(bufPacket, bugPac.length());
            end = "00000221" + buildFrame(end);
            uc = sendLargeCommand(end, timeout);
        } else {
            cmdId = "00000261";
            uc = sendLargeCommand(cmdId + buildFrame(bugPac), timeout);
        }
        return uc;
    }

    /**
     * Runs on the worker thread. When checkCmdId rejects the reply nothing is posted apart from
     * the errors checkCmdId raises; with result code 0 the map goes to onFingerPrintTranmis,
     * otherwise null does.
     */
    private void parseFingerInfo(String data, int timeout) {
        PosResponse uc = sendCommandPackets(posDevice, data, timeout);
        Logger.debug("uc: " + uc);
        boolean rf = checkCmdId(uc);
        if (rf) {
            Hashtable<String, String> fingdata = new Hashtable<String, String>();
            String strfingdata = ByteUtils.byteArray2Hex(uc.subBytes(0, uc.length()));
            String productPro = "";
            String software = "";
            String sensorPro = "";
            // tags 29, 2B and 2A carry product, sensor and software descriptions
            if (strfingdata.contains("29") || strfingdata.contains("2B") || strfingdata.contains("2A")) {
                // The four hex characters after each tag pass through reverseHexBytes and are
                // parsed as a hex byte count; a count of 5 takes the next 10 hex characters,
                // decodes them as ASCII, and the search for the next tag resumes after them.
                int index = strfingdata.indexOf("29");
                String produceLength = strfingdata.substring(index + 2, index + 6);
                produceLength = ByteUtils.reverseHexBytes(produceLength);
                int intProduceLength = Integer.parseInt(produceLength, 16);
                productPro = strfingdata.substring(index + 6, index + 6 + intProduceLength * 2);
                productPro = ByteUtils.hexToAscii(productPro);
                strfingdata = strfingdata.substring(index + 6 + intProduceLength * 2);

                int index2 = strfingdata.indexOf("2B");
                String sensorProLength = strfingdata.substring(index2 + 2, index2 + 6);
                sensorProLength = ByteUtils.reverseHexBytes(sensorProLength);
                int intSensorProLength = Integer.parseInt(sensorProLength, 16);
                sensorPro = strfingdata.substring(index2 + 6, index2 + 6 + intSensorProLength * 2);
                sensorPro = ByteUtils.hexToAscii(sensorPro);
                strfingdata = strfingdata.substring(index2 + 6 + intSensorProLength * 2);


                int index3 = strfingdata.indexOf("2A");
                String softwareLength = strfingdata.substring(index3 + 2, index3 + 6);
                softwareLength = ByteUtils.reverseHexBytes(softwareLength);
                int intSoftwareLength = Integer.parseInt(softwareLength, 16);
                software = strfingdata.substring(index3 + 6, index3 + 6 + intSoftwareLength * 2);
                software = ByteUtils.hexToAscii(software);


                fingdata.put("productPro", productPro);
                fingdata.put("sensorPro", sensorPro);
                fingdata.put("softwarePro", software);
            }

            // With result code 0 the map is delivered even if it stayed empty, as happens when the
            // tag check above fails.
            if (uc.getResultCode() == 0 && fingdata != null) {
                onFingerPrintTranmis(fingdata);
            } else {
                onFingerPrintTranmis(null);
            }
        }
    }


    /**
     * Same request path and tag parsing as parseFingerInfo, but the result is returned to the
     * caller instead of posted.
     */
    private String getModuleAndSerialInternal(String data, int timeout,int mode) {

        PosResponse uc = sendCommandPackets(posDevice, data, timeout);
        String productPro = "";
        String software = "";
        String sensorPro = "";


        String serialNO = "";
        String ModleNO = "";

        Logger.debug("uc: " + uc);
        boolean rf = checkCmdId(uc);
        if (rf) {
            Hashtable<String, String> fingdata = new Hashtable<String, String>();
            String strfingdata = ByteUtils.byteArray2Hex(uc.subBytes(0, uc.length()));
           if (strfingdata.contains("29") || strfingdata.contains("2B") || strfingdata.contains("2A")) {
                int index = strfingdata.indexOf("29");
                String produceLength = strfingdata.substring(index + 2, index + 6);
                produceLength = ByteUtils.reverseHexBytes(produceLength);
                int intProduceLength = Integer.parseInt(produceLength, 16);
                productPro = strfingdata.substring(index + 6, index + 6 + intProduceLength * 2);
                productPro = ByteUtils.hexToAscii(productPro);
                strfingdata = strfingdata.substring(index + 6 + intProduceLength * 2);

                int index2 = strfingdata.indexOf("2B");
                String sensorProLength = strfingdata.substring(index2 + 2, index2 + 6);
                sensorProLength = ByteUtils.reverseHexBytes(sensorProLength);
                int intSensorProLength = Integer.parseInt(sensorProLength, 16);
                sensorPro = strfingdata.substring(index2 + 6, index2 + 6 + intSensorProLength * 2);
                sensorPro = ByteUtils.hexToAscii(sensorPro);
                strfingdata = strfingdata.substring(index2 + 6 + intSensorProLength * 2);


                int index3 = strfingdata.indexOf("2A");
                String softwareLength = strfingdata.substring(index3 + 2, index3 + 6);
                softwareLength = ByteUtils.reverseHexBytes(softwareLength);
                int intSoftwareLength = Integer.parseInt(softwareLength, 16);
                software = strfingdata.substring(index3 + 6, index3 + 6 + intSoftwareLength * 2);
                software = ByteUtils.hexToAscii(software);

               Logger.verbose("sensorPro:"+sensorPro);

               // Each slice keeps its leading label and runs up to the next label, e.g. product
               // text Product Name:X1 Board... gives Product Name:X1 followed by a space; both
               // markers of a pair must be present for substring to succeed.
               int indexModle = productPro.indexOf("Product Name:");
               int lastIndexModle = productPro.indexOf("Board");

               int indexSerial = productPro.indexOf("OEM S/N:");
               int lastIndexSerial = productPro.indexOf("OEM P/N:");


               ModleNO = productPro.substring(indexModle,lastIndexModle);
               serialNO = productPro.substring(indexSerial,lastIndexSerial);

            }

            // Mode 1 returns the serial slice and mode 2 the model slice, both after
            // disconnecting; any other mode, or a non-zero result code, returns null and steps
            // serialIndex back by one. A reply rejected by checkCmdId returns null without
            // touching serialIndex.
            if (uc.getResultCode() == 0 && productPro != null) {
                if (mode == 1) {
                    disconnectWithReason("doGetSerialAndModuleInfo");
                } else if (mode == 2) {
                    disconnectWithReason("doGetSerialAndModuleInfo");
                    serialNO = ModleNO;
                }else {
                    serialNO = null;
                    serialIndex--;
                }

            } else {
                disconnectWithReason("doGetSerialAndModuleInfo");
                serialNO = null;
                serialIndex--;
            }
        }else {
            serialNO = null;
        }
        return serialNO;
    }

    /**
     * Timeout shared with the worker thread; getFingerTrasmission, getModuleAndSerial and
     * FingerTrasmission set it before their exchange.
     */
    private int timeout;

    // Collects the reply; frames other than "E1" are continued until a frame marked "A1" arrives.
    private String receiveTransmission(String data,
                                       int timeout) {
        String str;
        PosResponse uc;
        StringBuilder dataBuild = new StringBuilder();
        uc = sendCommandPackets(posDevice, data, timeout);
        Logger.debug("uc: " + uc);
        if (uc == null) {
            transmitFailed = true;
            return null;
        } else {
            // With result code 0 the unescaped reply is read by the marker at hex characters 6-7,
            // and each frame's body runs from character 10 to 8 characters before the end.
            boolean rf = checkCmdId(uc);
            if (rf) {
                String str2 = ByteUtils.byteArray2Hex(uc.subBytes(0, uc.length()));
                str = getOriData(str2);
                if (uc.getResultCode() == 0) {
                    // Marker E1 means the whole payload is in this one frame.
                    String first = str.substring(6, 8);
                    if (first.equals("E1")) {
                        str = str.substring(10, str.length() - 8);
                    } else {
                        // Multi-frame reply: each frame's body is appended and command 34 with
                        // timeout 15 asks for the next frame, waiting 10 for it; a missing reply
                        // ends the call with TIMEOUT.
                        while (true) {
                            String str1;
                            if (!str.substring(6, 8).equals("A1")) {
                                Logger.debug("receive=====:");
                                dataBuild.append(str.substring(10,
                                        str.length() - 8));
                                PosCommand command = new PosCommand(
                                        34,
                                        0, 0, 15);
                                posDevice.sendCommand(command);
                                uc = posDevice.receiveResponse(10);
                                if (uc == null) {
                                    onError(Error.TIMEOUT);
                                    transmitFailed = true;
                                    return null;
                                }
                                str1 = ByteUtils.byteArray2Hex(uc.subBytes(0,
                                        uc.length()));
                                // The A1 frame's body is appended here because on the next pass
                                // the loop's top check breaks on A1 before its own append.
                                if (str1.substring(6, 8).equals("A1")) {
                                    dataBuild.append(str1.substring(10,
                                            str1.length() - 8));
                                }
                                Logger.verbose("second:===" + str1);
                                str = str1;
                            } else {
                                break;
                            }
                        }
                        str = dataBuild.toString();
                    }
                    Logger.verbose("build====" + dataBuild.length());
                    Logger.debug("a:" + str);
                } else {
                    // Non-zero result codes 181, 250, 182, 180 and 255 map to RC_DIFFERENT,
                    // TIMEOUT, TRANSMISSION_ERROR, RC_SAME and ILVERR_ERROR; any other code fails
                    // without an error callback.
                    if (ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}) == 181) {
                        onError(Error.RC_DIFFERENT);
                    } else if (ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}) == 250) {
                        Logger.info("========fa");
                        onError(Error.TIMEOUT);
                    } else if (ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}) == 182) {
                        onError(Error.TRANSMISSION_ERROR);
                    } else if (ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}) == 180) {
                        onError(Error.RC_SAME);
                    } else if (ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}) == 255) {
                        onError(Error.ILVERR_ERROR);
                    }
                    transmitFailed = true;
                    return null;
                }
            } else {
                transmitFailed = true;
                return null;
            }
        }
        return str;
    }

    /**
     * Same exchange and reassembly as receiveTransmission, but it clears transmitFailed itself at
     * the start.
     */
    private String receivePenetration(String data,
                                      int timeout) {
        transmitFailed = false;
        String str;
        PosResponse uc;
        StringBuilder dataBuild = new StringBuilder();
        uc = sendCommandPackets(posDevice, data, timeout);
        if (uc == null) {
            transmitFailed = true;
            return null;
        } else {
            boolean rf = checkCmdId(uc);
            if (rf) {
                String str2 = ByteUtils.byteArray2Hex(uc.subBytes(0, uc.length()));
                str = getOriData(str2);
                Logger.debug("a===" + str);
                if (uc.getResultCode() == 0) {
                    String first = str.substring(6, 8);
                    if (first.equals("E1")) {
                        str = str.substring(10, str.length() - 8);
                    } else {
                        while (true) {
                            String str1;
                            if (!str.substring(6, 8).equals("A1")) {
                                dataBuild.append(str.substring(10,
                                        str.length() - 8));
                                PosCommand command = new PosCommand(
                                        34,
                                        0, 0, 15);
                                posDevice.sendCommand(command);
                                uc = posDevice.receiveResponse(10);
                                if (uc == null) {
                                    onError(Error.TIMEOUT);
                                    transmitFailed = true;
                                    return null;
                                }
                                str1 = ByteUtils.byteArray2Hex(uc.subBytes(0,
                                        uc.length()));
                                if (str1.substring(6, 8).equals("A1")) {
                                    dataBuild.append(str1.substring(10,
                                            str1.length() - 8));
                                }
                                Logger.verbose("second:===" + str1);
                                str = str1;
                            } else {
                                break;
                            }
                        }
                        str = dataBuild.toString();
                        Logger.info("all++++++" + str);
                    }
                    Logger.verbose("build====" + str.length());
                } else {
                    if (ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}) == 181) {
                        onError(Error.RC_DIFFERENT);
                    } else if (ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}) == 250) {
                        onError(Error.TIMEOUT);
                    } else if (ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}) == 182) {
                        onError(Error.TRANSMISSION_ERROR);
                    } else if (ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}) == 180) {
                        onError(Error.RC_SAME);
                    } else if (ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}) == 255) {
                        onError(Error.ILVERR_ERROR);
                    }
                    transmitFailed = true;
                    return null;
                }
            } else {
                transmitFailed = true;
                return null;
            }
        }
        return str;
    }


    /**
     * The payload is one alignment byte (00 for left or unknown, 20 right, 40 centre), the
     * caller's text already in hex, and a trailing 00. Example: centre with 0102 gives 40010200.
     * Null or empty text leaves the payload empty. The timeout becomes lcdTimeout, so the worker
     * also sleeps that many seconds after success.
     */
    public void lcdShowCustomDisplay(LcdModeAlign lcdModeAlign,
                                     String lcdFont, int timeout) {
        if (checkPosReady()) {
            String d = "";
            String f = "";
            if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNLEFT) {
                d = "00";
            } else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNRIGHT) {
                d = "20";
            } else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNCENTER) {
                d = "40";
            } else {
                d = "00";
            }

            if (lcdFont != null && !"".equals(lcdFont)){
                f = f + d + lcdFont + "00";
            }

            setLcdDisplayStr(f);
            lcdTimeout = timeout;
            runBusiness(BusinessMode.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY);
        }
    }


    /**
     * Accepts replies whose command id is 36, 136, 65, 66, 67, 73, 137 or 82. A null reply
     * disconnects and reports TIMEOUT only when no reset is running and a device is marked
     * present. Any other id disconnects and reports its mapped error, except 38, which is silent,
     * and 32, which reports DEVICE_RESET yet returns true. The result is also written to the trade
     * flag.
     */
    protected boolean checkCmdId(PosResponse uc) {
        boolean rf = false;
        Logger.verbose("============== checkCmdID: " + uc);
        if (uc == null) {
            Logger.info("QPOSService checkCmdId disConnect() uc == null");
            disconnectWithReason("checkCmdId disConnect() uc == null");
            if (resetState != ResetState.RESETING && posExistFlag) {
                Logger.verbose("============== onError(Error.TIMEOUT);");
                onError(Error.TIMEOUT);
            }
        } else {
            Logger.info("uc+++++++result==" + ByteUtils.bytesToInt(new byte[]{uc.getResultCode()}));
            if (uc.getCommandId() == 36 || uc.getCommandId() == 136) {
                rf = true;
            } else if (uc.getCommandId() == 65) {
                rf = true;
                if (uc.length() > 0 && uc.getByte(0) == 0) {
                }
            } else if (uc.getCommandId() == 66) {
                rf = true;
            } else if (uc.getCommandId() == 67) {
                rf = true;
            } else if (uc.getCommandId() == 73) {
                rf = true;
            } else if (uc.getCommandId() == 137) {
                rf = true;
            } else if (uc.getCommandId() == 82) {
                rf = true;
            } else {
                rf = false;
                Logger.info("QPOSService checkCmdId disConnect() 22");
                disconnectWithReason("checkCmdId disConnect()222");
                // Example: id 37 gives CMD_TIMEOUT and false; ids 48, 50 and unlisted ones are
                // logged and reported as UNKNOWN.
                if (uc.getCommandId() != 38) {
                    if (uc.getCommandId() == 37) {
                        onError(Error.CMD_TIMEOUT);
                    } else if (uc.getCommandId() == 41) {
                        onError(Error.MAC_ERROR);
                    } else if (uc.getCommandId() == 53) {
                        onError(Error.CMD_NOT_AVAILABLE);
                    } else if (uc.getCommandId() == 0) {
                        onError(Error.CMD_NOT_AVAILABLE);
                    } else if (uc.getCommandId() == 32) {
                        rf = true;
                        onError(Error.DEVICE_RESET);
                    } else if (uc.getCommandId() == 57) {
                        onError(Error.WR_DATA_ERROR);
                    } else if (uc.getCommandId() == 55) {
                        onError(Error.EMV_APP_CFG_ERROR);
                    } else if (uc.getCommandId() == 56) {
                        onError(Error.EMV_CAPK_CFG_ERROR);
                    } else {
                        if (uc.getCommandId() == 48) {
                            Log.i("POS_SDK", "CmdId.CMDID_ICC_INIT_ERROR,48");
                        } else if (uc.getCommandId() == 50) {
                            Log.i("POS_SDK", "CmdId.CMDID_ICC_TRADE_ERROR,50");
                        } else {
                            Log.i("POS_SDK", "uc command id = " + (int) uc.getCommandId());
                        }
                        onError(Error.UNKNOWN);
                    }
                }
            }
        }
        Logger.verbose("checkCmdId rf = " + rf);
        setTradeFlag(rf);
        return rf;
    }


    /**
     * Parses length-prefixed fields in a fixed order: bootloader, firmware and hardware text,
     * battery voltage, charging and USB flags and three track-support flags, then up to four
     * optional fields read only while bytes remain. A flag whose hex is exactly 00 becomes false
     * and anything else true. The map is posted through onQposInfoResult, which disconnects first.
     */
    protected void queryDeviceInfo(BasePosDevice pos) {
        PosResponse response = sendDeviceInfoRequest(pos);
        boolean cmdIDRf = checkCmdId(response);
        if (cmdIDRf) {
            Logger.verbose("device info : " + ByteUtils.byteArray2Hex(response.subBytes(0, response.length())));
            int index = 0;
            int totalLength = response.length();
            // Each field is a length byte followed by that many bytes, and index moves past both
            // before the next field.
            int loadLen = response.getByte(index++);
            byte[] loaderVersion = response.subBytes(index, loadLen);
            index += loadLen;

            String loaderVersionstr = new String(loaderVersion);

            int firmWareLen = response.getByte(index++);
            byte[] firmWare = response.subBytes(index, firmWareLen);
            index += firmWareLen;
            String firmWarestr = new String(firmWare);

            int hardwareLen = response.getByte(index++);
            byte[] hardware = response.subBytes(index, hardwareLen);
            index += hardwareLen;
            String hardwarestr = new String(hardware);
            String SUBreal = "";
            // Hardware text longer than three characters is split: the first three stay as
            // hardwareVersion and the rest becomes SUB, e.g. H01AB gives H01 and AB.
            if (hardwarestr.length() > 3) {
                SUBreal = hardwarestr.substring(3, hardwareLen);
                hardwarestr = hardwarestr.substring(0, 3);
            }

            String batteryLevelString = "";
            int batteryVolLen = response.getByte(index++);
            Logger.verbose("batteryLevelLen:" + batteryVolLen);
            byte[] batteryVol = response.subBytes(index, batteryVolLen);
            index += batteryVolLen;

            // The voltage bytes are converted by ByteUtils.bytesToInt and reported with an mV
            // suffix.
            int intBatteryLevelStr = ByteUtils.bytesToInt(batteryVol);
            batteryLevelString = intBatteryLevelStr + " mV";

            int chargeBytLen = response.getByte(index++);
            byte[] chargeByte = response.subBytes(index, chargeBytLen);

            index += chargeBytLen;
            String chargeStr = ByteUtils.byteArray2Hex(chargeByte);
            if ("00".equals(chargeStr)) {
                chargeStr = "false";
            } else {
                chargeStr = "true";
            }

            int usbStateBytLen = response.getByte(index++);
            byte[] usbStateByte = response
                    .subBytes(index, usbStateBytLen);
            index += usbStateBytLen;
            String usbStateStr = ByteUtils.byteArray2Hex(usbStateByte);
            if ("00".equals(usbStateStr)) {
                usbStateStr = "false";
            } else {
                usbStateStr = "true";
            }

            int track1_data_byte_len = response.getByte(index++);
            byte[] track_1_data_support = response.subBytes(index, track1_data_byte_len);
            index += track1_data_byte_len;
            String track_1_data_support_str = ByteUtils.byteArray2Hex(track_1_data_support);
            if ("00".equals(track_1_data_support_str)) {
                track_1_data_support_str = "false";
            } else {
                track_1_data_support_str = "true";
            }

            int track2_data_byte_len = response.getByte(index++);
            byte[] track_2_data_support = response.subBytes(index, track2_data_byte_len);
            index += track2_data_byte_len;
            String track_2_data_support_str = ByteUtils.byteArray2Hex(track_2_data_support);
            if ("00".equals(track_2_data_support_str)) {
                track_2_data_support_str = "false";
            } else {
                track_2_data_support_str = "true";
            }

            int track3_data_byte_len = response.getByte(index++);
            byte[] track_3_data_support = response.subBytes(index, track3_data_byte_len);
            index += track3_data_byte_len;
            String track_3_data_support_str = ByteUtils.byteArray2Hex(track_3_data_support);
            if ("00".equals(track_3_data_support_str)) {
                track_3_data_support_str = "false";
            } else {
                track_3_data_support_str = "true";
            }

            // The encryption type is read when present but only logged; it does not go into the
            // map.
            String dataEncryptType = "";
            if (index < totalLength) {
                int dataEncryptTypeLen = response.getByte(index++);
                byte[] dataEncryptTypeByte = response
                        .subBytes(index, dataEncryptTypeLen);
                dataEncryptType = ByteUtils.byteArray2Hex(dataEncryptTypeByte);
                index += dataEncryptTypeLen;
            }
            Logger.info("dataEncryptionMode: " + dataEncryptType);

            String updateWorkKeyFlag = "";
            if (index < totalLength) {
                int updateWorkKeyLen = response.getByte(index++);
                byte[] updateWorkKeyFlagByte = response.subBytes(index,
                        updateWorkKeyLen);
                updateWorkKeyFlag = ByteUtils
                        .byteArray2Hex(updateWorkKeyFlagByte);
                if ("00".equals(updateWorkKeyFlag)) {
                    updateWorkKeyFlag = "false";
                } else {
                    updateWorkKeyFlag = "true";
                }
                index += updateWorkKeyLen;
            }
            String keyboardflag = "";

            if (index < totalLength) {
                int keyboardflaglen = response.getByte(index++);
                byte[] keyboardflagByte = response.subBytes(index,
                        keyboardflaglen);
                keyboardflag = ByteUtils
                        .byteArray2Hex(keyboardflagByte);
                if ("00".equals(keyboardflag)) {
                    keyboardflag = "false";
                } else {
                    keyboardflag = "true";
                }
                index += keyboardflaglen;
            }
            String batteryPercentageStr = "";
            if (index < totalLength) {
                int batteryPercentageStrLen = response.getByte(index++);
                byte[] batteryPercentageStrByte = response.subBytes(index, batteryPercentageStrLen);
                // Only the first byte is used and, being a signed Java byte, it is clamped to
                // 0-100: 0x65 (101) gives 100%, and 0x96 reads as -106 and gives 0%.
                int status = batteryPercentageStrByte[0];
                int temp = 0;
                if (status > 100) {
                    temp = 100;
                } else if (status < 0) {
                    temp = 0;
                } else {
                    temp = status;
                }
                batteryPercentageStr = String.valueOf(temp);
                batteryPercentageStr = batteryPercentageStr + "%";
                index += batteryPercentageStrLen;
            }


            final Hashtable<String, String> map = new Hashtable<String, String>();
            map.put("isSupportedTrack1", track_1_data_support_str);
            map.put("isSupportedTrack2", track_2_data_support_str);
            map.put("isSupportedTrack3", track_3_data_support_str);
            map.put("bootloaderVersion", loaderVersionstr);
            map.put("firmwareVersion", firmWarestr);
            map.put("isUsbConnected", usbStateStr);
            map.put("isCharging", chargeStr);
            map.put("batteryLevel", batteryLevelString);
            map.put("hardwareVersion", hardwarestr);
            map.put("SUB", SUBreal);
            map.put("updateWorkKeyFlag", updateWorkKeyFlag);
            map.put("isKeyboard", keyboardflag);
            map.put("batteryPercentage", batteryPercentageStr);
            onQposInfoResult(map);

        }
    }

    /**
     * Sends command 17 with 48 and timeout 5, waits 5 for the reply and returns it, null included;
     * checkCmdId in the caller handles a missing reply.
     */
    private PosResponse sendDeviceInfoRequest(BasePosDevice pos) {
        PosCommand command = new PosCommand(17, 48, 5);
        Logger.logFrame("w: " + ByteUtils.byteArray2Hex(command.getBytes()));
        pos.sendCommand(command);
        PosResponse uc = pos.receiveResponse(5);
        if (uc == null) {
            Logger.logFrame("r: null");
        } else {
            Logger.logFrame("r: " + ByteUtils.byteArray2Hex(uc.getRawBytes()));
        }
        return uc;
    }


    /**
     * RESETING makes runBusiness refuse work with DEVICE_BUSY and keeps checkCmdId from reporting
     * TIMEOUT; RESETED or INIT lets work start.
     */
    private ResetState resetState = ResetState.INIT;


    private enum ResetState {
        INIT, RESETING, RESETED
    }

    public enum LcdModeAlign {
        LCD_MODE_ALIGNLEFT, LCD_MODE_ALIGNRIGHT, LCD_MODE_ALIGNCENTER
    }


    /**
     * Frame sequence number: buildFrame writes its low 8 bits and then increments it;
     * resetPosStatus and disconnectBT set it to 0, and several failure paths step it back by one.
     */
    private int serialIndex = 0;
    private int bufChangeCount = 0;
    /**
     * Progress of the chunk loop in sendLargeCommand, reset at each call.
     */
    private int sendOffset = 0;
    private int packetIndex = 0;

    // Reverses the frame escaping: 1B1B -> 1B, 1B12 -> 11, 1B14 -> 13.
    public static String getOriData(String sourceData) {
        int k = 0;
        int i = 0;
        int sourceLen = sourceData.length();
        final StringBuilder sb = new StringBuilder();
        sb.append(sourceData);
        // Walks the hex two characters at a time and expects even-length uppercase input. After a
        // collapse the walk resumes after the kept pair, so 1B1B1B12 becomes 1B1B12 and then 1B11.
        // A 1B followed by any other pair, or at the very end, is kept.
        while (i < sourceLen) {
            k = i;
            k = k + 2;
            String check_1b = sb.substring(i, k);
            if (check_1b.equals("1B")) {
                if (k != sourceLen) {
                    int two = k + 2;
                    String check_12 = sb.substring(k, two);
                    if (check_12.equals("1B")) {
                        sb.replace(i, k, "1B");
                        sb.replace(k, two, "");
                        sourceLen -= 2;
                        Logger.debug("1B1B->1B======" + i);
                    } else if (check_12.equals("12")) {
                        sb.replace(i, k, "11");
                        sb.replace(k, two, "");
                        sourceLen -= 2;
                        Logger.debug("1B12->11======" + i);
                    } else if (check_12.equals("14")) {
                        sb.replace(i, k, "13");
                        sb.replace(k, two, "");
                        sourceLen -= 2;
                        Logger.debug("1B14->13======" + i);
                    }

                }
            }
            i = k;
        }
        return sb.toString();
    }

    // Builds a frame: serial number, escaped data (11, 13, 1B), byte-swapped CRC and the 1B03 terminator.
    private String buildFrame(String data) {
        String start = "";
        // Only the low 8 bits are used, so after 255 the numbering wraps to 00.
        start = serialToHex(serialIndex & 0xFF);

        data = data.toUpperCase();
        Logger.verbose("data====" + data);
        // The CRC covers the data before escaping.
        final int dataC = crc16(ByteUtils.hexToBytes(data),
                data.length() / 2);

        Logger.verbose("crc===:" + dataC);
        // The CRC's two bytes are swapped and zero-padded to four hex digits, e.g. 0x1021 is
        // written 2110.
        String dataCh = Integer.toHexString((dataC & 0xff) << 8 | dataC >> 8);
        while (dataCh.length() < 4) {
            dataCh = "0" + dataCh;
        }
        Logger.debug("dataC: " + dataCh);
        StringBuilder bufc = new StringBuilder();
        bufc = bufc.append(data);
        int len = bufc.length();
        Logger.debug("len==" + len);
        // When a pair is escaped the text grows by two and i skips the inserted pair, so the new
        // 12, 14 or 1B is not escaped again. Example: 0111 becomes 011B12.
        for (int i = 0; i < len; i += 2) {
            int k = i;
            k += 2;
            String str = bufc.substring(i, k);

            if (str.equals("11")) {
                len += 2;
                bufc.replace(i, k, "1B");
                int three = i + 2;
                bufc.insert(three, "12");
                i += 2;
                ++bufChangeCount;
                Logger.info("11->1B12===" + bufChangeCount);
            } else if (str.equals("13")) {
                len += 2;
                bufc.replace(i, k, "1B");
                int three = i + 2;
                bufc.insert(three, "14");
                i += 2;
                ++bufChangeCount;
                Logger.info("13->1B14======" + bufChangeCount);
            } else if (str.toUpperCase().equals("1B")) {
                len += 2;
                bufc.replace(i, k, "1B");
                int three = i + 2;
                bufc.insert(three, "1B");
                i += 2;
                ++bufChangeCount;
                Logger.info("1B->1B1B======" + bufChangeCount);
            }
        }
        Logger.info("bufChange+++" + bufChangeCount);
        data = bufc.toString();

        Logger.debug("data s: " + data);
        // Frame layout: serial text, escaped data, swapped CRC, then 1B03; serialIndex advances
        // only after the frame is built.
        String end = start + data + dataCh + "1B03";
        serialIndex++;
        Logger.debug("data e: " + end + " ===aSerial: " + serialIndex);
        return end;
    }

    /**
     * Turns the sequence number into hex: 0-15 are zero-padded to two digits, 17, 19 and 27 come
     * out in the escaped forms 1B12, 1B14 and 1B1B that buildFrame uses for 11, 13 and 1B, and
     * other values use Integer.toHexString, so letters are lowercase, e.g. 200 gives c8 and 10
     * gives 0a.
     */
    private String serialToHex(int aSerial) {
        String str = "";
        if (aSerial == 256) {
            str = "";
        } else if (aSerial >= 0 && aSerial < 16) {
            str = "0" + Integer.toHexString(aSerial);
        } else if (aSerial == 17) {
            str = "1B12";
        } else if (aSerial == 27) {
            str = "1B1B";
        } else if (aSerial == 19) {
            str = "1B14";
        } else {
            str = Integer.toHexString(aSerial);
        }
        return str;
    }

    /**
     * AES in ECB mode without padding: the hex cleartext must decode to a multiple of 16 bytes, or
     * doFinal throws IllegalBlockSizeException. Returns the raw cipher bytes.
     */
    public static byte[] encrypt(String cleartext, String seed)
            throws Exception {
        SecretKeySpec skeySpec = buildAesKey(seed);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] result = cipher.doFinal(ByteUtils
                .hexToBytes(cleartext));

        return result;
    }

    /**
     * Reverse of encrypt with the same key rules; clearData must also be a multiple of 16 bytes,
     * and the result comes back as hex.
     */
    public static String decrypt(byte[] clearData, String key)
            throws Exception {
        SecretKeySpec skeySpec = buildAesKey(key);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(clearData);
        return ByteUtils.byteArray2Hex((decrypted));
    }

    /**
     * The key is always 16 bytes, giving AES-128: a shorter hex key is zero-filled at the end and
     * a longer one is cut to its first 16 bytes.
     */
    private static SecretKeySpec buildAesKey(String secretKey)
            throws Exception {
        byte[] arrBTmp = ByteUtils.hexToBytes(secretKey);
        byte[] arrB = new byte[16];
        for (int i = 0; i < arrBTmp.length && i < arrB.length; i++)
        {
            arrB[i] = arrBTmp[i];
        }

        SecretKeySpec skeySpec = new SecretKeySpec(arrB, "AES");
        return skeySpec;
    }

    /**
     * Two uppercase hex digits per byte from HEX_CHARS, e.g. {0x0A, (byte) 0xFF} gives 0AFF; a
     * null array gives null.
     */
    public static String byteArray2Hex(byte src[]) {
        if (src == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder(2 * src.length);
        for (byte item : src) {
            stringBuilder.append(HEX_CHARS.charAt((item & 0xF0) >> 4)).append(
                    HEX_CHARS.charAt((item & 0x0F)));
        }
        String result = stringBuilder.toString();
        return result;
    }

    /**
     * Appends msg to fingerMsg.txt in the app's private storage and shows a toast once written;
     * null does nothing and IO errors are printed.
     */
    private void write(String msg) {
        if (msg != null) {
            BufferedWriter writer = null;
            try {
                FileOutputStream fos = appContext.openFileOutput("fingerMsg.txt", Context.MODE_APPEND);
                writer = new BufferedWriter(new OutputStreamWriter(fos));
                writer.write(msg);
                Toast.makeText(appContext, "success", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // CRC-16 with polynomial 0x1021 and initial value 0
    private static int crc16(final byte[] buffer, int length) {
        // Each byte enters the high half of crc and is processed in eight shift steps. A negative
        // byte sign-extends past bit 15, but bits above 15 never move into the low 16 and are
        // masked off at the end. Example: the single byte 01 gives 0x1021.
        int crc = 0;
        int j;
        for (int i = 0; i < length; i++) {
            crc ^= buffer[i] << 8;
            for (j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc = crc << 1;
                }
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Read by disconnectWithReason to decide whether to close the transport; the headset receiver
     * and closeDevice set it to true.
     */
    private boolean autoDisconnect = true;

    /**
     * Reacts to the state extra of any intent it receives; the action check only logs. State 0
     * reports either no device or a disconnection depending on posExistFlag, state 1 applies the
     * volume, marks the device present and reports a connection, and other values are ignored.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Logger.verbose("onReceive action : " + action);

            Logger.verbose("--- : android.intent.action.HEADSET_PLUG");
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                Logger.verbose("ok ok ok ok " + action);

            }
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    Logger.verbose("state no no: " + 0);
                    // With no device marked present, unplugging is reported as no device;
                    // otherwise autoDisconnect is forced on so the disconnect closes the
                    // transport, and the disconnection is reported.
                    if (!posExistFlag) {
                        onRequestNoQposDetected();
                    } else {
                        autoDisconnect = true;
                        if (isTradeFlag()) {
                            disconnectWithReason("MyBroadcastReceiver");
                            setTradeFlag(false);
                        }
                        setPosExistFlag(false);
                        onRequestQposDisconnected();
                    }
                } else if (intent.getIntExtra("state", 0) == 1) {
                    Logger.verbose("state ok ok: " + 1);
                    setVolume(getContext());
                    setPosExistFlag(true);
                    onRequestQposConnected();
                }
            }
        }
    }
}

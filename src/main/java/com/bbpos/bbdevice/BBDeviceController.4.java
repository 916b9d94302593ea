package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bb03z.AudioDeviceManager;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.BluetoothTransport;
import java.util.Hashtable;

/*
 * This file is one part of the BBDeviceController class. This part holds the device event
 * notifiers that forward callbacks to the listener on the main thread, and the device info
 * and KSN requests. Members used here but declared in other parts:
 *
 * protected void setConnectionState(ConnectionState state)
 * protected void setConnectionMode(ConnectionModeInternal internal)
 * protected boolean sendMessage(Request request)
 * protected void closeConnection()
 * protected ConnectionModeInternal getConnectionModeInternal()
 * public void stopSerial()
 * public void stopAudio()
 * public void stopUsb()
 * public void disconnectBT()
 */
public class BBDeviceController {

    /**
     * Enum for batteryStatus when calling onBatteryLow().
     */
    public enum BatteryStatus {
        LOW,
        CRITICALLY_LOW;
    }

    public enum CheckCardMode {
        SWIPE_OR_INSERT,
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_TAP,
        INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP,
        MANUAL_PAN_ENTRY;
    }

    public enum NfcDetectCardResult {
        WAITING_FOR_CARD,
        CARD_DETECTED,
        WAITING_CARD_REMOVAL,
        CARD_REMOVED,
        TIMEOUT,
        CARD_NOT_SUPPORTED,
        MULTIPLE_CARD_DETECTED;
    }

    protected void notifyAdviceProcess(String tlv) {
        DebugLog.log("[BBDeviceController] [onRequestAdviceProcess] resultTable : " + tlv);
    }

    protected void notifyFinalConfirm() {
        DebugLog.log("[BBDeviceController] [onRequestFinalConfirm]");
        // Every listener callback is posted to the main looper, so the listener always runs on the
        // main thread, in the order the events were posted. The static listener field is read when
        // the runnable runs. A callback queued before getInstance swaps the listener therefore
        // goes to the new listener.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinalConfirm();
            }
        });
    }

    protected void notifyVerifyId(String tlv){
        DebugLog.log("[BBDeviceController] [onRequestVerifyID] tlv : " + tlv);
    }

    protected void notifyWaitingForCard(final CheckCardMode checkCardMode) {
        DebugLog.log("[BBDeviceController] [onWaitingForCard] checkCardMode : " + checkCardMode);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingForCard(checkCardMode);
            }
        });
    }

    protected void notifyPrintData(final int index, final boolean isReprint) {
        DebugLog.log("[BBDeviceController] [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPrintData(index, isReprint);
            }
        });
    }

    protected void notifyBatteryLow(final BatteryStatus batteryStatus) {
        DebugLog.log("[BBDeviceController] [onBatteryLow] batteryStatus : " + batteryStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBatteryLow(batteryStatus);
            }
        });
    }

    protected void notifyBtV2DeviceNotFound() {
        DebugLog.log("[BBDeviceController] [onBTv2DeviceNotFound]");
    }

    protected void notifyNoAudioDeviceDetected() {
        DebugLog.log("[BBDeviceController] [onNoAudioDeviceDetected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAudioDeviceDetected();
            }
        });
    }

    protected void notifyDeviceHere(boolean isDeviceHere) {
        DebugLog.log("[BBDeviceController] [onDeviceHere]");
        // An anonymous class may only capture effectively final locals. The parameter is copied
        // into a final local for that reason.
        final boolean isHere = isDeviceHere;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceHere(isHere);
            }
        });
    }

    protected void notifyAudioDevicePlugged() {
        DebugLog.log("[BBDeviceController] [onAudioDevicePlugged]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDevicePlugged();
            }
        });
    }

    protected void notifyAudioDeviceUnplugged() {
        DebugLog.log("[BBDeviceController] [onAudioDeviceUnplugged]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDeviceUnplugged();
            }
        });
    }

	/* ************************* Session Events ************************************ */

    public enum SessionError {
        FIRMWARE_NOT_SUPPORTED,

        INVALID_SESSION,

        INVALID_VENDOR_TOKEN,

        SESSION_NOT_INITIALIZED;
    }

    /**
     * Notifies that the session has been initialized.
     */
    protected void notifySessionInitialized() {
        DebugLog.log("[BBDeviceController] [onSessionInitialized]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionInitialized();
            }
        });
    }

    /**
     * Notifies that there is a session error.
     *
     * @param errorState   session error state, one of the SessionError values
     * @param errorMessage detailed error message describing the error
     */
    protected void notifySessionError(final SessionError errorState, final String errorMessage) {
        DebugLog.log("[BBDeviceController] [onSessionError] sessionError : " + errorState + ", errorMessage : " + errorMessage);
        // In OTA mode the OTA controller is told first, then the listener. Both runnables go to
        // the same main-thread queue, so the OTA callback always runs before onSessionError. Every
        // SessionError value has its own OTA message.
        if (isOtaMode) {
            if (errorState == SessionError.SESSION_NOT_INITIALIZED) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any Throwable from the OTA controller is swallowed so that it cannot
                            // escape on the main thread.
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Session not initialized");
                        } catch (Throwable ex) {
                        }
                    }
                });
            } else if (errorState == SessionError.FIRMWARE_NOT_SUPPORTED) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Fimware not supported");
                        } catch (Throwable ex) {
                        }
                    }
                });
            } else if (errorState == SessionError.INVALID_SESSION) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid session");
                        } catch (Throwable ex) {
                        }
                    }
                });
            } else if (errorState == SessionError.INVALID_VENDOR_TOKEN) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid Vendor Token");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionError(errorState, errorMessage);
            }
        });
    }

    protected void notifyError(final Error error, final String msg) {
        DebugLog.log("[BBDeviceController] [onError] errorState : " + error + ", errorMessage : " + msg);
        // Only the seven errors checked below reach the OTA controller. Any other Error in OTA
        // mode goes to the listener alone. The checks are separate ifs, but at most one can match
        // because each compares the same enum value.
        if (isOtaMode) {
            if (error == Error.COMM_ERROR) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Communication error");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }

            if (error == Error.CRC_ERROR) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "CRC error");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }

            if (error == Error.DEVICE_BUSY) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device busy");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }

            if (error == Error.INPUT_INVALID) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Input invalid");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }

            if (error == Error.UNKNOWN) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Unknown");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }

            if (error == Error.CMD_NOT_AVAILABLE) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // getKsn raises CMD_NOT_AVAILABLE on unsupported paths, so in OTA mode
                            // it also shows up here as this OTA failure.
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }

            if (error == Error.TIMEOUT) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }
        }

        // These errors mean a connection could not start or was refused. The state is reset to
        // IDLE here on the calling thread, before the callback is posted, so the listener already
        // sees IDLE when onError runs.
        if (error == Error.USB_DEVICE_NOT_FOUND ||
                error == Error.USB_DEVICE_PERMISSION_DENIED ||
                error == Error.USB_NOT_SUPPORTED ||
                error == Error.BLUETOOTH_PERMISSION_DENIED ||
                error == Error.BTV4_NOT_SUPPORTED ||
                error == Error.FAIL_TO_START_AUDIO ||
                error == Error.FAIL_TO_START_BT ||
                error == Error.FAIL_TO_START_SERIAL)
            setConnectionState(ConnectionState.IDLE);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error, msg);
            }
        });
    }

    protected void notifyAudioAutoConfigProgressUpdate(final double percentage) {
        DebugLog.log("[BBDeviceController] [onAudioAutoConfigProgressUpdate] percentage : " + percentage);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigProgressUpdate(percentage);
            }
        });
    }

    protected void notifyAudioAutoConfigCompleted(final boolean isDefaultSettings, final String mccStatus) {
        DebugLog.log("[BBDeviceController] [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + mccStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigCompleted(isDefaultSettings, mccStatus);
            }
        });
    }

    protected void notifyAudioAutoConfigError(final AudioAutoConfigError autoConfigError) {
        DebugLog.log("[BBDeviceController] [onAudioAutoConfigError] autoConfigError : " + autoConfigError);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigError(autoConfigError);
            }
        });
    }

    protected void notifyBatchDataDetected() {
        DebugLog.log("[BBDeviceController] [onBatchDataDetected]");
    }

    protected void notifyOnlineProcessDataDetected() {
        DebugLog.log("[BBDeviceController] [onOnlineProcessDataDetected]");
    }

    protected void notifyPowerDown() {
        DebugLog.log("[BBDeviceController] [onPowerDown]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerDown();
            }
        });
    }

    protected void notifyPowerButtonPressed() {
        DebugLog.log("[BBDeviceController] [onPowerButtonPressed]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerButtonPressed();
            }
        });
    }

    protected void notifyDeviceReset() {
        DebugLog.log("[BBDeviceController] [onDeviceReset]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceReset();
            }
        });
    }

    protected void notifyEnterStandbyMode() {
        DebugLog.log("[BBDeviceController] [onEnterStandbyMode]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnterStandbyMode();
            }
        });
    }

    protected void notifyRequestDisconnect() {
        DebugLog.log("[BBDeviceController] [onRequestDisconnect]");

        // Immediately disconnect through the active connection mode
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The mode is read when the runnable runs on the main thread, not when the
                // disconnect was requested. If the mode changed in between, the newer mode is the
                // one stopped. NONE matches no branch and nothing is stopped.
                if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
                    stopAudio();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
                    stopSerial();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
                    stopUsb();
                }
            }
        });
    }

    protected void notifyNfcDataExchangeResult(final boolean isSuccess, final Hashtable<String, String> mccStatus){
        DebugLog.log("[BBDeviceController] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + mccStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDataExchangeResult(isSuccess, mccStatus);
            }
        });
    }

    protected void notifyNfcDetectCardResult(final NfcDetectCardResult nfcDetectCardResult, final Hashtable<String, Object> mccStatus) {
        DebugLog.log("[BBDeviceController] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult + ", data : " + mccStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDetectCardResult(nfcDetectCardResult, mccStatus);
            }
        });
    }

    protected void notifyControlLedResult(final boolean isSuccess, final String errorMsg) {
        DebugLog.log("[BBDeviceController] [onReturnControlLEDResult] isSuccess : " + isSuccess + ", errorMessage : " + errorMsg);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnControlLEDResult(isSuccess, errorMsg);
            }
        });
    }

    public enum VASResult{
        SUCCESS,
        VAS_DATA_NOT_FOUND,
        VAS_DATA_NOT_ACTIVATED,
        USER_INTERVENTION_REQUIRED,
        INCORRECT_COMMAND_DATA,
        UNSUPPORTED_APP_VERSION,
        NON_VAS_CARD_DETECTED;
    }

    public void onReturnVasResult(final VASResult vasResult, final Hashtable<String, Object> mccStatus) {
        DebugLog.log("[BBDeviceController] [onReturnVasResult] result : " + vasResult + ", data : " + mccStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnVasResult(vasResult, mccStatus);
            }
        });
    }

    protected void notifyRequestStartEmv() {
        DebugLog.log("[BBDeviceController] [onRequestStartEmv]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestStartEmv();
            }
        });
    }

    protected void notifyReversalDataDetected() {
        DebugLog.log("[BBDeviceController] [onReversalDataDetected]");
    }

    protected void notifyRequestPinEntry() {
        DebugLog.log("[BBDeviceController] [onRequestPinEntry]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The source passed to the listener is always PHONE, whatever triggered the
                // request.
                listener.onRequestPinEntry(PinEntrySource.PHONE);
            }
        });
    }

    protected void notifyBarcodeReaderConnected() {
        DebugLog.log("[BBDeviceController] [onBarcodeReaderConnected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderConnected();
            }
        });
    }

    protected void notifyBarcodeReaderDisconnected() {
        DebugLog.log("[BBDeviceController] [onBarcodeReaderDisconnected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderDisconnected();
            }
        });
    }


    protected void notifyBarcode(final String barcode) {
        DebugLog.log("[BBDeviceController] [onReturnBarcode] barcode : " + barcode);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBarcode(barcode);
            }
        });
    }

    protected void notifyEmpty(String str) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }


    /**
     * Enum for pinEntrySource for onRequestPinEntry(PinEntrySource pinEntrySource).
     */
    public enum PinEntrySource {
        PHONE, KEYPAD
    }


    public enum AudioAutoConfigError {
        PHONE_NOT_SUPPORTED,
        INTERRUPTED;
    }

    protected enum ConnectionState {
        IDLE,
        CONNECTING,
        DISCONNECTING,
        CONNECTED;
    }

    protected enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }

    /**
     * The handler is bound to the main looper when the class loads, whatever thread loads it. That
     * is why posted callbacks never run on a worker thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static ResponseParser connectionManager;

    /**
     * All state below is static, so it is shared by every caller and outlives the instance until
     * it is cleared explicitly.
     */
    protected static BBDeviceControllerListener listener;

    protected static BluetoothTransport btV2Controller = null;
    protected static AudioDeviceManager audioDevice = null;
    protected static ControllerAdapter audioListener = null;
    private static AudioHelper audioHelper;
    protected static ChunkSender callbackHandler = null;
    protected static byte[] responseBuffer = null;
    protected static boolean bluetoothV2Active = false;
    private static BluetoothHandler bluetoothHandler;
    private static ConnectionModeInternal connectionMode;
    /**
     * Starts IDLE and is put back to IDLE by notifyError for start and permission failures.
     */
    private static ConnectionState connectionState = ConnectionState.IDLE;
    private static int pendingVolumeStep = 0;

    private static boolean ignoreResponses = false;
    private static int activeSlot = -1;

    private static boolean amountPending = false;
    private static String amount = "0";
    private static String amountText = "0";
    private static String otherAmountText = "";
    private static byte[] encryptionData;
    private static boolean readyFlag;
    private static TransactionType transactionType = null;
    private static byte[] capkData;
    private static CurrencyCharacter[] currencyCharacters = null;
    private static int chunkIndex = 0;

    private static boolean commandPending = false;

    protected static boolean isOtaMode = false;
    protected static byte commandHeader;

    // singleton
    protected static BBDeviceController instance;

    private String deviceAddress = "", deviceAddress2 = "";
    private boolean initialized = false;

    /**
     * Gets BBDeviceController instance.
     *
     * @param context  application context
     * @param listener device listener to listen to events from BBDeviceController
     * @return BBDeviceController instance
     */
    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        DebugLog.log("[BBDeviceController] [getInstance] context : " + context + ", listener : " + listener);

        // A listener is required on every call. A context is required only on the first call, when
        // the instance is created.
        if (listener == null) {
            throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
        }
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            } else {
                // On the first call the listener reaches the controller only through the
                // constructor. Later calls keep the same instance and only replace the static
                // listener.
                instance = new BBDeviceController(context, listener);
            }
        } else {
            BBDeviceController.listener = listener;
        }

        // These are rebuilt lazily. After releaseBBDeviceController nulls them, the next
        // getInstance creates new ones using the context passed to that call.
        if (audioListener == null) {
            audioListener = new ControllerAdapter(instance);
        }
        if (audioDevice == null) {
            audioDevice = AudioDeviceManager.getInstance(context, audioListener);
        }

        return instance;
    }

    /**
     * The singleton instance itself is kept, so a later getInstance returns the same object with
     * fresh audio objects. The Bluetooth link is closed only if a controller was created.
     */
    public void releaseBBDeviceController() {
        DebugLog.log("[BBDeviceController] [releaseBBDeviceController]");

        if (btV2Controller != null) {
            closeConnection();
        }
        if (audioDevice != null) {
            if (audioDevice instanceof AudioDeviceManager) {
                audioDevice.release();

            } else {
                audioDevice.stop();
            }
            // Both fields are nulled so that getInstance knows to recreate them.
            audioDevice = null;
        }
        audioListener = null;
        // The mode is set to NONE last, after the transports are torn down.
        setConnectionMode(ConnectionModeInternal.NONE);
    }

    /**
     * Gets device information.
     */
    public void getDeviceInfo() {
        DebugLog.log("[BBDeviceController] [getDeviceInfo]");

        // The transport is chosen in priority order: audio mode first, then an active Bluetooth v2
        // link, then the generic request path used by the other connections.
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.getDeviceInfo();
        } else if (bluetoothV2Active) {
            btV2Controller.getDeviceInfo();
        } else {
            // In audio mode with no device detected, the listener gets onNoAudioDeviceDetected and
            // nothing is sent.
            if (connectionMode == ConnectionModeInternal.AUDIO && audioHelper.isDeviceDetected() == false) {
                notifyNoAudioDeviceDetected();
                return;
            }

            // Parser state and the pending flag are cleared before the request is sent. Clearing
            // them after the send could discard a reply that arrives quickly.
            connectionManager.resetState();
            commandPending = false;
            // The payload is the single byte commandHeader.
            Request request = new CommandPacket((byte) 8, new byte[]{ commandHeader });
            sendMessage(request);
        }
    }

    protected void getKsn() {
        DebugLog.log("[BBDeviceController] [getKsn]");

        // The KSN can only be requested over audio or an active Bluetooth v2 link. Any other
        // connection reports CMD_NOT_AVAILABLE with an empty message, and in OTA mode that also
        // produces the OTA "Device cannot support OTA" failure.
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.getKsn();
        } else if (bluetoothV2Active) {
            btV2Controller.getKsn();
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

}

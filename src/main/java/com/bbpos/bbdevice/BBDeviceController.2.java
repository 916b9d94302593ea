package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bb03z.AudioDeviceManager;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.BluetoothTransport;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

/**
 * Almost all state is static and so shared by every instance, including the listener and the
 * connection mode. deviceAddress, deviceAddress2, checkCardMode and stateFlag are per instance.
 */
public class BBDeviceController {

    protected static BBDeviceControllerListener listener;

    protected enum ConnectionState {
        IDLE, CONNECTING, DISCONNECTING, CONNECTED
    }

    public enum TransactionType {
        GOODS,
        SERVICES,
        CASHBACK,
        INQUIRY,
        TRANSFER,
        PAYMENT,
        REFUND,
        VOID,
        REVERSAL
    }

    public enum SessionError {
        FIRMWARE_NOT_SUPPORTED,
        INVALID_SESSION,
        INVALID_VENDOR_TOKEN,
        SESSION_NOT_INITIALIZED
    }

    public enum BatteryStatus {
        LOW,
        CRITICALLY_LOW
    }

    public enum CheckCardResult {
        NO_CARD,
        INSERTED_CARD,
        NOT_ICC,
        BAD_SWIPE,
        MSR,
        MAG_HEAD_FAIL,
        USE_ICC_CARD,
        TAP_CARD_DETECTED,
        MANUAL_PAN_ENTRY
    }

    private static ConnectionModeInternal connectionMode;
    private static ConnectionState connectionState = ConnectionState.IDLE;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());


    protected static boolean inputAmountEnabled;

    protected static final Hashtable<String, Integer> currencyDigits = new Hashtable<String, Integer>();

    protected static boolean ackReceived = false;

    private static BluetoothHandler bluetoothHandler;


    private static ResponseParser connectionManager;

    protected static BluetoothTransport btV2Controller = null;
    protected static AudioDeviceManager audioDevice = null;
    protected static ControllerAdapter audioListener = null;

    protected static ChunkSender callbackHandler = null;
    protected static byte[] responseBuffer = null;
    protected static boolean bluetoothV2Active = false;

    private static boolean ignoreResponses = false;

    private static boolean amountPending = false;
    private static String amount = "0";
    private static String amountText = "0";
    private static String otherAmountText = "";

    private static TransactionType transactionType = null;

    private static CurrencyCharacter[] currencyCharacters = null;
    protected static boolean isCurrencyEnabled = false;

    protected static int lastError = -1;

    private static int chunkIndex = 0;
    private static byte[] encryptionData;
    private static byte[] capkData;
    private static AudioHandler audioHandler;

    protected static byte commandHeader;

    protected static boolean sFlagV = false;
    protected static boolean isOtaMode = false;

    protected CheckCardMode checkCardMode = null;

    private boolean stateFlag = false;

    /**
     * Terminates communication with the currently connected BBDeviceController.
     */
    protected void closeConnection() {
        // The disconnect call is chosen by the transport's own connection type, not by
        // connectionMode. The transport is released and dropped for every type, so a second call
        // does nothing.
        if (btV2Controller != null) {
            if (btV2Controller.getConnectionType() == BluetoothTransport.ConnectionType.AUDIO) {
                btV2Controller.disconnectAudio();
            } else if (btV2Controller.getConnectionType() == BluetoothTransport.ConnectionType.USB) {
                btV2Controller.disconnectUsb();
            } else if (btV2Controller.getConnectionType() == BluetoothTransport.ConnectionType.BLUETOOTH_2) {
                btV2Controller.disconnectBluetooth2();
            } else if (btV2Controller.getConnectionType() == BluetoothTransport.ConnectionType.BLUETOOTH_4) {
                btV2Controller.disconnectBluetooth4();
            } else if (btV2Controller.getConnectionType() == BluetoothTransport.ConnectionType.SERIAL){
                btV2Controller.disconnectSerial();
            }
            btV2Controller.release();
            btV2Controller = null;
        }
    }

    private String deviceAddress = "";
    /**
     * Clearing the address also clears the response data and the session data on CommandMessage.
     */
    protected void clearDeviceAddress() {
        deviceAddress = "";
        clearResponseData();
    }

    protected String getDeviceAddress() { return deviceAddress; }
    protected void setDeviceAddress(String readerType) { deviceAddress = readerType; }

    private String deviceAddress2 = "";
    protected void clearResponseData() {
        deviceAddress2 = "";
        CommandMessage.sessionDataSet = false;
        CommandMessage.sessionData = null;
    }

    protected String getResponseData() { return deviceAddress2; }
    /**
     * Setting response data also marks the session data as set and rebuilds it from this string.
     */
    protected void setResponseData(String responseData) {
        deviceAddress2 = responseData;
        CommandMessage.sessionDataSet = true;
        CommandMessage.sessionData = BluetoothUtils.toSessionData(deviceAddress2);
    }

    protected void setConnectionMode(ConnectionModeInternal mode) { connectionMode = mode; }
    protected ConnectionModeInternal getConnectionMode2() { return connectionMode; }
    protected void setConnectionState(ConnectionState state) { connectionState = state; }
    protected ConnectionState getConnectionState() { return connectionState; }

    protected enum ConnectionModeInternal {
        NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
    }


    // ----------------------------------------------------------------------------------------
    // Command message handling

    /**
     * Sends a message to the device.
     * @param request the message to send
     * @return          the transport's result, or true when no communication link is set up
     */
    protected boolean sendMessage(Request request) {
        boolean isSent;

        // Only a CommandMessage re-enables response processing and clears the acknowledgement.
        // Responses sent through sendCommandCode leave both flags as they were.
        if(request instanceof CommandMessage) {
            ignoreResponses = false;
            ackReceived = false;
        }

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            isSent = audioHandler.send(request);
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            isSent = bluetoothHandler.send(request);
        } else {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            isSent = true;
        }

        return isSent;
    }

    /**
     * Sends a Response message to the device.
     * @param code the response code to send
     */
    protected void sendCommandCode(byte code) {
        // The two variants differ only in the second byte: 0x00 here, 0xF2 in
        // sendCommandCodeWithFlag.
        sendMessage(new Response(code, (byte)0x00));
    }

    protected void sendCommandCodeWithFlag(byte code){
        sendMessage(new Response(code, (byte) 0xF2));
    }

    /**
     * Processes a Response message received from the device.
     *
     * @param response the Response message
     */
    protected void onResponseReceived(Response response) {
        // ackReceived is cleared on every response, even when responses are ignored, so it stays
        // true only after an acknowledging status.
        ackReceived = false;
        if (ignoreResponses) {
            return;
        }
        if (response.getStatus() == -16 || response.getStatus() == -14) {
            // Acknowledged
            ackReceived = true;
            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.acknowledge(response.getCommand());
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.acknowledge();
            }
        }
        else if (response.getStatus() == -15) {
            // Command not accepted
            if (connectionMode == ConnectionModeInternal.AUDIO) {
                // A rejection is acted on only when it names the command the handler is currently
                // waiting for. A rejection of any other command is dropped without a callback.
                if (audioHandler.getCurrentCommand() == response.getCommand()) {
                    if (response.getCommand() == 126) {
                        notifyCancelCheckCardResult(false);
                    } else if (response.getCommand() == 92) {
                        if (inputAmountEnabled) {
                            notifyEnableInputAmountResult(false);
                        } else {
                            notifyDisableInputAmountResult(false);
                        }
                    } else {
                        notifyError(Error.CMD_NOT_AVAILABLE, "");
                    }
                    audioHandler.handleResponse(response);
                }
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                if (bluetoothHandler.getCurrentCommand() == response.getCommand()) {
                    if (response.getCommand() == 126) {
                        notifyCancelCheckCardResult(false);
                    } else if (response.getCommand() == 92) {
                        if (inputAmountEnabled) {
                            notifyEnableInputAmountResult(false);
                        } else {
                            notifyDisableInputAmountResult(false);
                        }
                    } else if(response.getCommand() == 80){
                        if(getConnectionModeInternal() == BBDeviceController.ConnectionModeInternal.BLUETOOTH_2) {
                            notifyBluetooth2Connected(BluetoothHandler.instance);
                        } else if(getConnectionModeInternal() == BBDeviceController.ConnectionModeInternal.BLUETOOTH_4) {
                            notifyBluetooth4Connected(BluetoothHandler.instance);
                        }
                    } else {
                        notifyError(Error.CMD_NOT_AVAILABLE, "");
                    }
                    bluetoothHandler.handleResponse(response);
                }
            }
        }
        else if (response.getStatus() == -13) {
            notifyError(Error.TIMEOUT, "");

            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }
        }
        else if (response.getStatus() == -12) {
            // Nothing to do for this status
        }
        else if (response.getStatus() == -11) {
            if (response.getCommand() == 126){
                notifyCancelCheckCardResult(true);
            } else if(response.getCommand() == 92) {
                if(inputAmountEnabled) {
                    notifyEnableInputAmountResult(true);
                } else {
                    notifyDisableInputAmountResult(true);
                }
            } else if(response.getCommand() == 104){
                sendNextDataBlock();
            }

            // This status reports the command's own result first and then always reports a low
            // battery, whatever the command was.
            notifyBatteryLow(BatteryStatus.LOW);

            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }
        }
        else if (response.getStatus() == -10) {
            notifyBatteryLow(BatteryStatus.CRITICALLY_LOW);

            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }
        }
        else if (response.getStatus() == -9) {
            notifyError(Error.DEVICE_BUSY, "");

            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }
        }
        else if (response.getStatus() == -8) {
            notifySessionError(SessionError.INVALID_SESSION, "");

            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }
        }
        else if (response.getStatus() == -7) {
            notifySessionError(SessionError.INVALID_SESSION, "");

            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }
        }
        else {
            // For the remaining statuses the handler sees the response before the listener results
            // are posted. With connection mode NONE, no handler is called but the results are
            // still reported.
            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }

            if(response.getCommand() == 126){
                notifyCancelCheckCardResult(true);
            }
            else if(response.getCommand() == 92) {
                if(inputAmountEnabled) {
                    notifyEnableInputAmountResult(true);
                } else {
                    notifyDisableInputAmountResult(true);
                }
            }
            else if(response.getCommand() == 104){
                sendNextDataBlock();
            }
        }
    }


    // ----------------------------------------------------------------------------------------
    // APIs

    protected void resetTransactionState() {
        // These are the values left after each transaction request and after a Bluetooth
        // disconnect: "0" for both amounts, no type, and empty otherAmountText.
        amount = "0";
        amountText = "0";
        transactionType = null;
        otherAmountText = "";
    }

    /**
     * Sends the transaction request to the connected device.
     */
    protected void sendTransactionRequest() {
        String amt = amount;
        String msg = amountText;
        String otherAmt = otherAmountText;
        TransactionType txnType = transactionType;

        int decimalPositions;
        // The digit count is looked up by otherAmountText and falls back to 2 when no entry
        // exists. The same value sizes both amounts and is written into the currency block.
        if (currencyDigits.containsKey(otherAmt)) {
            decimalPositions = currencyDigits.get(otherAmt);
        } else {
            decimalPositions = 2;
        }
        int separatorIndex = amt.indexOf(".");
        String integer = "";
        String fraction = "";
        if (separatorIndex != -1) {
            integer = amt.substring(0, separatorIndex);
            fraction = amt.substring(separatorIndex + 1);
        } else {
            integer = amt;
        }
        while (integer.length() < (12-decimalPositions)) {
            integer = "0" + integer;
        }
        while (fraction.length() < decimalPositions) {
            fraction = fraction + "0";
        }
        byte[] amountBuffer = ByteUtils.hexToBytes(integer + fraction);

        separatorIndex = msg.indexOf(".");
        integer = "";
        fraction = "";
        if (separatorIndex != -1) {
            integer = msg.substring(0, separatorIndex);
            fraction = msg.substring(separatorIndex + 1);
        } else {
            integer = msg;
        }
        while (integer.length() < (12-decimalPositions)) {
            integer = "0" + integer;
        }
        while (fraction.length() < decimalPositions) {
            fraction = fraction + "0";
        }
        byte[] amountTextBuffer = ByteUtils.hexToBytes(integer + fraction);

        ByteArrayOutputStream baos = new ByteArrayOutputStream( );
        // When otherAmountText is rejected, nothing is sent, amountPending is left as it was, and
        // the transaction fields are kept rather than reset.
        if (!BluetoothUtils.isHexString(otherAmt)) {
            notifyError(Error.INPUT_INVALID, "Invalid HEX string");
        } else {
            // Every type writes amount, amount text, this buffer, then one trailing type byte.
            // INQUIRY writes two 6-byte zero blocks instead of the amounts. When transactionType
            // is null, none of these is written, but the message is still sent.
            byte[] buffer = ByteUtils.hexToBytes(otherAmt);
            if (txnType == TransactionType.GOODS) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x04);
            } else if (txnType == TransactionType.SERVICES) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x08);
            } else if (txnType == TransactionType.CASHBACK) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x02);
            } else if (txnType == TransactionType.INQUIRY) {
                baos.write(new byte[]{0, 0, 0, 0, 0, 0}, 0, 6);
                baos.write(new byte[]{0, 0, 0, 0, 0, 0}, 0, 6);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x06);
            } else if (txnType == TransactionType.TRANSFER) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x10);
            } else if (txnType == TransactionType.PAYMENT) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x12);
            } else if (txnType == TransactionType.REFUND) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x14);
            } else if (txnType == TransactionType.VOID) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x5a);
            } else if (txnType == TransactionType.REVERSAL) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x5b);
            }
            // The currency block is appended only when currency is enabled and characters are set.
            // It holds the decimal count, the character count, then the code bytes of each
            // character in array order.
            if (isCurrencyEnabled && currencyCharacters!=null) {
                baos.write((byte)decimalPositions);
                baos.write((byte)currencyCharacters.length);
                for (int i = 0; i < currencyCharacters.length; i++) {
                    byte[] codes = CurrencyCodeTable.characterCodes.get(currencyCharacters[i]);
                    baos.write(codes, 0, codes.length);
                }
            }

            sendMessage(new CommandMessage((byte) 4, baos.toByteArray()));

            // The pending flag and the transaction fields are cleared whatever sendMessage
            // returned, so a failed send needs the amount set again.
            amountPending = false;
            resetTransactionState();
        }
    }

    /**
     * Sends the next block of encryption data to the connected device.
     */
    protected void sendNextFirmwareBlock() {
        int blockLength = 0; // Max block size to send

        // Bluetooth LE uses 80 byte packets
        if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            blockLength = 80;
        }
        else {
            blockLength = 240;
        }

        int copyLength = 0; // The actual data block size to send

        // Determine whether the current block size exceeds remaining data and get block to send
        if (chunkIndex*blockLength+blockLength > encryptionData.length) {
            copyLength = encryptionData.length-(chunkIndex*blockLength);
        }
        else {
            copyLength = blockLength;
        }

        // If there is any remaining data then send the next block
        if (copyLength > 0) {
            final byte[] chunk = new byte[copyLength];
            // Data block to send
            System.arraycopy(encryptionData, (chunkIndex*blockLength), chunk, 0, copyLength);

            // The parser state is reset before the block goes out, on the caller's thread, while
            // the send itself runs on a new thread.
            connectionManager.resetState();

            final int captureBlockLength = blockLength;
            final int captureCopyLength = copyLength;
            new Thread(new Runnable() { public void run() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(commandHeader);
                // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the block count
                // and the index each fit in one byte only up to 255.
                baos.write((int) Math.ceil((double) encryptionData.length / (double) captureBlockLength)); // Total number of blocks
                // chunkIndex is advanced inside the worker thread, so the index on the wire is
                // 1-based. A second call made before this thread runs reads the old index and
                // copies the same block again.
                chunkIndex += 1;
                baos.write(chunkIndex); // Index of current chunk
                baos.write(chunk, 0, captureCopyLength); // Chunk data block to send for current index

                // A false result from the transport is reported as DEVICE_BUSY. A missing link
                // returns true, so it does not also raise DEVICE_BUSY.
                boolean isSent = sendMessage(new CommandMessage((byte) 66, baos.toByteArray()));
                if (!isSent) {
                    notifyError(Error.DEVICE_BUSY, "");
                }
            }}).start();
        }
    }

    /**
     * Sends the next data block to the connected device.
     */
    protected void sendNextDataBlock() {
        // The block size is always 240 here, whatever the link type, and the block count below
        // divides by the same 240.
        int blockLength = 240; // Max block size to send
        int copyLength = 0; // The actual data block size to send

        // Determine whether the current block size exceeds remaining data and get block to send
        if (chunkIndex*blockLength+blockLength > capkData.length) {
            copyLength = capkData.length-(chunkIndex*blockLength);
        }
        else {
            copyLength = blockLength;
        }

        // If there is any remaining data then send the next block
        if (copyLength > 0) {
            final byte[] chunk = new byte[copyLength];
            // Data block to send
            System.arraycopy(capkData, (chunkIndex*blockLength), chunk, 0, copyLength);

            final int captureCopyLength = copyLength;
            new Thread(new Runnable() { public void run() {
                // With bluetoothV2Active set, only CMD_NOT_AVAILABLE is reported. chunkIndex is
                // not advanced, so a later call resends the same block.
                if (bluetoothV2Active) {
                    notifyError(Error.CMD_NOT_AVAILABLE, "");
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write(commandHeader);
                    baos.write((int) Math.ceil((double) capkData.length / 240.0)); // Total number of blocks
                    chunkIndex += 1;
                    baos.write(chunkIndex); // Index of current chunk
                    baos.write(chunk, 0, captureCopyLength); // Chunk data block to send for current index
                    connectionManager.resetState();
                    boolean isSent = sendMessage(new CommandMessage((byte) 104, baos.toByteArray()));
                    if (!isSent) {
                        notifyError(Error.DEVICE_BUSY, "");
                    }
                }
            }}).start();
        }
    }


    // ----------------------------------------------------------------------------------------
    // Messaging helper functions

    protected void processPendingMessage(CommandMessage m) {
        if (ignoreResponses) {
            return;
        }

        // Reset the transport when the command changes or the message has type 0
        if ((connectionManager.getLastCommand() != m.getCommand()) || (m.getType() == 0)) {
            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.reset();
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.reset();
            }
        }

        connectionManager.handleMessage(m);
    }

    /**
     * Compares bytes as unsigned values, so 0xFF ranks above 0x01. Only bytes1.length bytes are
     * compared: a shorter bytes2 throws, and a longer one still counts as equal when its prefix
     * matches. A null bytes1 always gives -1.
     */
    protected static int compareBytes(byte[] bytes1, byte[] bytes2) {
        if (bytes1 == null) {
            return -1;
        }
        for (int i = 0; i < bytes1.length; i++) {
            if ((bytes1[i]&0xff) > (bytes2[i]&0xff)) {
                return 1;
            } else if ((bytes1[i]&0xff) < (bytes2[i]&0xff)) {
                return -1;
            }
        }
        return 0;
    }



    // ----------------------------------------------------------------------------------------
    // Listener functions

    protected void onInitialized() {
    }

    protected void notifyScanResults(final List<BluetoothDevice> foundDevices) {
        Logger.debug("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : " + BluetoothUtils.describeDevices(foundDevices));
        // Listener calls are always posted to the main looper, so they run after the current call
        // returns. The static listener must be set before any notification runs.
        mainHandler.post(new Runnable() { public void run() { listener.onBTReturnScanResults(foundDevices); }});
    }

    protected void notifyBluetooth2Connected(final BluetoothDevice bluetoothDevice) {
        Logger.debug("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);

        clearDeviceAddress();
        mainHandler.post(new Runnable() { public void run() { listener.onBTConnected(bluetoothDevice); }});
    }

    protected void notifyBluetooth2Disconnected() {
        Logger.debug("[BBDeviceController] [onBTDisconnected] (2)");

        // The OTA callback is posted before the listener callback, so it runs first on the main
        // thread. Anything it throws is swallowed, and the disconnect is still reported.
        if (isOtaMode) {
            mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth disconnected");
                    } catch (Throwable e) {}
                }});
        }

        // A Bluetooth disconnect resets the mode to NONE and clears the transaction fields. Serial
        // and USB disconnects below clear neither.
        bluetoothV2Active = false;
        setConnectionMode(ConnectionModeInternal.NONE);
        resetTransactionState();
        clearDeviceAddress();
        mainHandler.post(new Runnable() { public void run() { listener.onBTDisconnected(); }});
    }

    protected void notifyBluetooth2ScanStopped() {
        Logger.debug("[BBDeviceController] [onBTScanStopped] (2)");
        mainHandler.post(new Runnable() { public void run() { listener.onBTScanStopped(); }});
    }

    protected void notifyBluetooth2ScanTimeout() {
        Logger.debug("[BBDeviceController] [onBTScanTimeout] (2)");
        mainHandler.post(new Runnable() { public void run() { listener.onBTScanTimeout(); }});
    }

    protected void notifyBluetooth4Connected(final BluetoothDevice bluetoothDevice) {
        Logger.debug("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : " + bluetoothDevice);

        clearDeviceAddress();
        mainHandler.post(new Runnable() { public void run() { listener.onBTConnected(bluetoothDevice); }});
    }

    protected void notifyBluetooth4Disconnected() {
        Logger.debug("[BBDeviceController] [onBTDisconnected] (4)");

        if (isOtaMode) {
            mainHandler.post(new Runnable() {
            public void run() {
                try {
                    BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "BLE disconnected");
                } catch (Throwable e) {}
            }});
        }

        bluetoothV2Active = false;
        setConnectionMode(ConnectionModeInternal.NONE);
        resetTransactionState();
        clearDeviceAddress();
        mainHandler.post(new Runnable() { public void run() { listener.onBTDisconnected(); }});
    }

    protected void notifyEmptyEvent() {
        // This only queues an empty task on the main looper and has no other effect.
        mainHandler.post(new Runnable() { public void run() { }});
    }

    protected void notifySerialConnected() {
        Logger.debug("[BBDeviceController] [onSerialConnected]");

        clearDeviceAddress();
        mainHandler.post(new Runnable() { public void run() { listener.onSerialConnected(); }});
    }

    protected void notifySerialDisconnected() {
        Logger.debug("[BBDeviceController] [onSerialDisconnected]");

        bluetoothV2Active = false;
        clearDeviceAddress();

        if (isOtaMode) {
            mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Serial disconnected");
                    } catch (Throwable e) {}
            }});
        }

        mainHandler.post(new Runnable() { public void run() { listener.onSerialDisconnected(); }});
    }

    protected void notifyUsbConnected() {
        Logger.debug("[BBDeviceController] [onUsbConnected]");

        // Only the USB paths update connectionState. Bluetooth and serial connects leave it as it
        // was.
        setConnectionState(ConnectionState.CONNECTED);

        clearDeviceAddress();
        mainHandler.post(new Runnable() { public void run() { listener.onUsbConnected(); }});
    }

    protected void notifyUsbDisconnected() {
        Logger.debug("[BBDeviceController] [onUsbDisconnected]");

        bluetoothV2Active = false;
        setConnectionState(ConnectionState.IDLE);
        clearDeviceAddress();

        if (isOtaMode) {
            mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "USB disconnected");
                    } catch (Throwable e) {}
            }});
        }

        mainHandler.post(new Runnable() { public void run() { listener.onUsbDisconnected(); }});
    }

    protected void notifyCheckCardResult(CheckCardResult cardStatus) {
        Logger.debug("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
        // Without decoded data, the listener receives null for decodeData.
        notifyCheckCardResultWithData(cardStatus, (Hashtable<String, String>)null);
    }

    protected void notifyCheckCardResultWithData(final CheckCardResult result, final Hashtable<String, String> decodeData) {
        Logger.debug("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + result);
        Logger.debug("[BBDeviceController] [onReturnCheckCardResult] decodeData : " + decodeData);

        mainHandler.post(new Runnable() { public void run() {
            // For INSERTED_CARD and MSR the main thread sleeps 100 ms before the callback, which
            // also holds back every other queued main-thread task.
            if (result == CheckCardResult.INSERTED_CARD) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } else if (result == CheckCardResult.MSR) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            listener.onReturnCheckCardResult(result, decodeData);
        }});
    }

    protected void notifyCancelCheckCardResult(final boolean isSuccess) {
        Logger.debug("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() { public void run() { listener.onReturnCancelCheckCardResult(isSuccess); }});
    }

}

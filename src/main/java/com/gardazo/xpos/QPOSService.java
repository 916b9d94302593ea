/*
 * Drives a card reader over a Bluetooth link from an Android app. Public calls store the trade's
 * settings and start each piece of business on a new thread, where helper objects built with this
 * service work on posDevice and this class sends its own NFC and ping commands. The business
 * threads, connectBluetoothDevice and getNFCBatchData all hold the business lock, so only one
 * exchange with the reader runs at a time, while stopBusiness and the cancel calls act at once,
 * outside it. The app answers the reader's requests (amount, time, app choice, online result)
 * through setters whose values a waiting thread picks up. Replies are judged by checkResponse or
 * verifyResponse, and results go to the listener through post.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The QPOS reader's service: it owns the link to the reader and the helpers that speak to it, runs
 * each piece of business (connect, device info, card check, EMV, Mifare, NFC) on a thread of its
 * own, one at a time, and reports through the listener on the listener's Handler.
 */
public class QPOSService {
    /**
     * Returned as is by getSdkVersion.
     */
    private static final String SDK_VERSION = "2.0.34";
    /** The reader's status for a trade that the cardholder cancelled on its keypad. */
    private static final int STATUS_CANCELLED = 38;
    /**
     * Created on the first getInstance and kept for the life of the class; every later call
     * returns the same object.
     */
    private static QPOSService instance;

    /**
     * Set again on each getInstance call, always to VPosBluetoothConnection's instance.
     */
    BasePosDevice posDevice;
    /** The console-mode card reader; this service runs the reader's own EMV, never the console. */
    TradeConsole console;
    /**
     * Written by verifyResponse on a failed synchronous reply; nothing in this class clears it, so
     * it holds the last failure even after later successes.
     */
    Error syncError;

    private Context context;
    private Handler handler;
    private QPOSServiceListener listener;
    /**
     * The lock that orders business: run, connectBluetoothDevice and getNFCBatchData hold it for
     * the whole exchange with the reader.
     */
    private final Object business = new Object();
    /**
     * Each helper is built with this service, so it can read the trade settings and report through
     * the package-private methods below.
     */
    private final TradeProcessor tradeProcessor = new TradeProcessor(this);
    private final EmvTransactionHandler emv = new EmvTransactionHandler(this);
    private final QposCommandHandler commands = new QposCommandHandler(this);
    private final PosCardReader mifare = new PosCardReader(this);
    private final AmountWaiter amountWaiter = new AmountWaiter(this);
    private final DevicePermissionWaiter permissionWaiter = new DevicePermissionWaiter(this);

    /**
     * True after a successful openDevice in connectBluetoothDevice, false after a failed one or
     * disconnectBT; resetQPOS runs nothing while it is false.
     */
    private volatile boolean present;
    /**
     * Volatile because the business thread reads it while the app's thread clears it through
     * stopBusiness, cancelSelectEmvApp or a failed reply.
     */
    private volatile boolean tradeRunning;
    private CardTradeMode cardTradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD;
    private EmvOption emvOption = EmvOption.START;
    /**
     * The empty defaults are what a trade sends if setAmount was never called; "01" is GOODS's
     * code as one hex byte.
     */
    private String amount = "", cashbackAmount = "", currencyCode = "", tradeType = "01";
    /**
     * Written by sendTime on the app's thread and polled by the EMV thread, which is why these
     * three are volatile.
     */
    private volatile String terminalTime;
    private volatile String pin;
    private volatile int selectedAppIndex;
    private int iccMode;
    private boolean posInputAmount, posDisplayAmount = true;
    private boolean finalConfirm, serverConnected;
    /**
     * Set by setBlockaddr, setKeyValue and setMafireLen, and read by PosCardReader through the
     * getters further down.
     */
    private String mifareBlockAddr = "", mifareData = "";
    private int mifareDataLen;
    /**
     * Only used in the log line of generateSessionKeys.
     */
    private String callbackName = "";

    public enum CommunicationMode {
        BLUETOOTH
    }

    public enum BTCONNTYPE {
        AUTO
    }

    public enum CardTradeMode {
        ONLY_INSERT_CARD, ONLY_SWIPE_CARD, ONLY_TAP_CARD, ONLY_TAP_CARD_QF, SWIPE_INSERT_CARD, SWIPE_TAP_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD_NOTUP, SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE, UNALLOWED_LOW_TRADE
    }

    public enum DoTradeMode {
        COMMON, CHECK_CARD_NO_IPNUT_PIN, IS_DEBIT_OR_CREDIT
    }

    public enum DoTradeResult {
        NONE, MCR, ICC, BAD_SWIPE, NOT_ICC, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED
    }

    public enum EmvOption {
        START, START_WITH_FORCE_ONLINE
    }

    public enum Error {
        TIMEOUT, MAC_ERROR, CMD_TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_RESET, UNKNOWN, INPUT_INVALID, INPUT_INVALID_FORMAT,
        CRC_ERROR, WR_DATA_ERROR, EMV_APP_CFG_ERROR, EMV_CAPK_CFG_ERROR, APDU_ERROR, APP_SELECT_TIMEOUT, ICC_ONLINE_TIMEOUT
    }

    public enum Display {
        PIN_OK, PLEASE_WAIT, PROCESSING, REMOVE_CARD, TRANSACTION_TERMINATED
    }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, CARD_NOT_SUPPORTED,
        MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA, FALLBACK, NFC_TERMINATED, TRADE_LOG_FULL
    }

    /** The transaction types with the codes that the reader takes. */
    public enum TransactionType {
        /**
         * The code is sent as one byte, so it must stay within 0 to 255; PBOCLOG and
         * ECQ_INQUIRE_LOG share code 10 and so reach the reader as the same type.
         */
        GOODS(1), SERVICES(2), CASH(3), CASHBACK(4), INQUIRY(5), TRANSFER(6), ADMIN(7), CASHDEPOSIT(8), PAYMENT(9),
        PBOCLOG(10), ECQ_INQUIRE_LOG(10), SALE(11), PREAUTH(12), ECQ_DESIGNATED_LOAD(16), ECQ_UNDESIGNATED_LOAD(17),
        ECQ_CASH_LOAD(18), ECQ_CASH_LOAD_VOID(19), REFUND(20), UPDATE_PIN(240);

        private final int code;

        TransactionType(int code) {
            this.code = code;
        }
    }

    public enum DoTransactionType {
        Clear, GetAll, GetOne, ClearOne, ClearLast, ClearOneByBatchID, GetOneByBatchID
    }

    public enum UpdateInformationResult {
    }

    /** What the reader reports, on the Handler given to initListener. */
    public interface QPOSServiceListener {
        void onRequestSetAmount();

        void onRequestQposConnected();

        void onRequestQposDisconnected();

        void onQposInfoResult(Hashtable<String, String> posInfoData);

        void onRequestWaitingUser();

        void onQposIdResult(Hashtable<String, String> posIdTable);

        void onQposKsnResult(Hashtable<String, String> posKsnTable);

        void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);

        void onRequestSelectEmvApp(ArrayList<String> apps);

        void onRequestIsServerConnected();

        void onRequestFinalConfirm();

        void onRequestOnlineProcess(String tlv);

        void onRequestTime();

        void onRequestTransactionResult(TransactionResult transactionResult);

        void onRequestTransactionLog(String arg0);

        void onRequestBatchData(String tlv);

        void onRequestNoQposDetected();

        void onRequestNoQposDetectedUnbond();

        void onError(Error errorState);

        void onRequestDisplay(Display displayMsg);

        void onReturnReversalData(String arg0);

        void onReturnGetPinResult(Hashtable<String, String> arg0);

        void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3);

        void onReturnPowerOffIccResult(boolean arg0);

        void onReturnApduResult(boolean arg0, String arg1, int arg2);

        void onReturnSetSleepTimeResult(boolean arg0);

        void onGetCardNoResult(String cardNo);

        void onRequestSignatureResult(byte[] arg0);

        void onRequestCalculateMac(String arg0);

        void onRequestUpdateWorkKeyResult(UpdateInformationResult arg0);

        void onReturnCustomConfigResult(boolean arg0, String arg1);

        void onRequestSetPin();

        void onReturnSetMasterKeyResult(boolean arg0);

        void onRequestUpdateKey(String arg0);

        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0);

        void onBluetoothBonding();

        void onBluetoothBonded();

        void onWaitingforData(String s);

        void onBluetoothBondFailed();

        void onBluetoothBondTimeout();

        void onReturniccCashBack(Hashtable<String, String> arg0);

        void onLcdShowCustomDisplay(boolean arg0);

        void onUpdatePosFirmwareResult(UpdateInformationResult arg0);

        void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0);

        void onGetPosComm(int arg0, String arg1, String arg2);

        void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1);

        void onPinKey_TDES_Result(String arg0);

        void onEmvICCExceptionData(String arg0);

        void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1);

        void onGetInputAmountResult(boolean arg0, String arg1);

        void onReturnNFCApduResult(boolean arg0, String arg1, int arg2);

        void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3);

        void onReturnPowerOffNFCResult(boolean arg0);

        void onCbcMacResult(String arg0);

        void onReadBusinessCardResult(boolean arg0, String arg1);

        void onWriteBusinessCardResult(boolean arg0);

        void onConfirmAmountResult(boolean arg0);

        void onQposIsCardExist(boolean arg0);

        void onRequestDeviceScanFinished();

        void onSetBuzzerResult(boolean arg0);

        void onQposDoTradeLog(boolean arg0);

        void onQposDoGetTradeLogNum(String arg0);

        void onQposDoGetTradeLog(String arg0, String arg1);

        void onRequestDevice();

        void onSetManagementKey(boolean blnResult);

        void onReturnUpdateIPEKResult(boolean blnResult);

        void onSearchMifareCardResult(Hashtable<String, String> info);

        void onBatchReadMifareCardResult(String msg, Hashtable<String, List<String>> cardList);

        void onBatchWriteMifareCardResult(String msg, Hashtable<String, List<String>> cardList);

        void onReturnUpdateEMVRIDResult(boolean blnResult);

        void onReturnUpdateEMVResult(boolean blnResult);

        void onReturnGetQuickEmvResult(boolean blnResult);

        void onReturnGetEMVListResult(String arg0);

        void onSetSleepModeTime(boolean blnResult);

        void onEncryptData(String arg0);

        void onAddKey(boolean arg0);

        void onBluetoothBoardStateResult(boolean arg0);

        void onDeviceFound(BluetoothDevice arg0);

        void verifyMifareULData(Hashtable<String, String> arg0);

        void onFinishMifareCardResult(boolean arg0);

        void onVerifyMifareCardResult(boolean arg0);

        void onReadMifareCardResult(Hashtable<String, String> arg0);

        void onWriteMifareCardResult(boolean arg0);

        void onOperateMifareCardResult(Hashtable<String, String> data);

        void getMifareCardVersion(Hashtable<String, String> arg0);

        void getMifareReadData(Hashtable<String, String> arg0);

        void getMifareFastReadData(Hashtable<String, String> arg0);

        void writeMifareULData(String arg0);

        void onGetShutDownTime(String arg0);

        void onGetSleepModeTime(String arg0);

        void onQposGenerateSessionKeysResult(Hashtable<String, String> arg0);

        void onQposDoSetRsaPublicKey(boolean arg0);

        void transferMifareData(String arg0);

        void onReturnRSAResult(String arg0);

        void onGetBuzzerStatusResult(String arg0);

        void onSetBuzzerStatusResult(boolean arg0);

        void onSetBuzzerTimeResult(boolean arg0);
    }

    /**
     * The mode is not read: the link is always the Bluetooth connection's instance, and this
     * service is made its listener again on every call.
     */
    public static QPOSService getInstance(CommunicationMode mode) {
        if (instance == null) instance = new QPOSService();
        instance.posDevice = VPosBluetoothConnection.getInstance();
        instance.posDevice.setPosListener(instance);
        return instance;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public void setContext(Context context) {
        this.context = context;
        // posDevice must already be set, so getInstance has to come before setContext.
        posDevice.attachContext(context);
    }

    /**
     * The pair is read at each post, so a later initListener redirects every report made after it,
     * including those of business already running.
     */
    public void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    private void post(final java.util.function.Consumer<QPOSServiceListener> call) {
        // The listener is read once, so a report made while the listener changes goes whole to one
        // of them; with no listener the report is dropped, and with no Handler it runs on the
        // calling thread.
        final QPOSServiceListener l = listener;
        if (l == null) return;
        if (handler != null) handler.post(() -> call.accept(l));
        else call.accept(l);
    }

    /** Runs a piece of business on a thread of its own, after the one before it has ended. */
    private void run(final String name, final Runnable work) {
        // Each call starts a fresh thread that blocks on the business lock; Java monitors do not
        // promise first-come order, so two calls made close together may run in either order.
        new Thread(() -> {
            synchronized (business) {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    // A RuntimeException ends only this piece of business; it is logged and the
                    // listener gets UNKNOWN, and the lock is released for the next one.
                    Logger.warn(name + ": " + e);
                    onError(Error.UNKNOWN);
                }
            }
        }, "QPOS " + name).start();
    }

    // The connection

    /** Pairs if asked, opens the link to the reader at the address and reports how it went. */
    public void connectBluetoothDevice(boolean autoBond, int timeout, int connectCount, String address) {
        // Runs on the caller's thread and holds the business lock, so it waits for any business
        // under way and blocks the caller until the link opens or fails.
        synchronized (business) {
            posDevice.setAutoBond(autoBond);
            posDevice.setBondTime(timeout);
            posDevice.setConnectCount(connectCount);
            posDevice.connect(address);
            present = posDevice.openDevice();
        }
        // The report is made after the lock is released, so a listener that starts new business
        // from it does not wait on this call.
        if (present) onRequestQposConnected();
        else onRequestNoQposDetected();
    }

    public synchronized void disconnectBT() {
        // Stops first, so a business thread that is waiting or polling sees tradeRunning false;
        // connecting to the empty address is how the link is dropped here.
        stopBusiness();
        present = false;
        posDevice.connect("");
    }

    public boolean isQposPresent() {
        // Both the flag and the link's own check must hold; a link that dropped on its own makes
        // this false even when present is still true.
        return present && posDevice.checkConnection();
    }

    public void getQposInfo() {
        run("info", () -> commands.getDeviceInfo(posDevice));
    }

    /** Ends what the reader is doing and pings it. */
    public void resetQPOS() {
        // stopBusiness acts outside the lock so it reaches the running business at once; the ping
        // then queues behind it and only runs once that business has ended.
        stopBusiness();
        if (present) run("reset", () -> resetDevice(posDevice));
    }

    private void stopBusiness() {
        // Clears the flags that every waiting step checks: the amount wait, the EMV state and the
        // link's quit request, which only resetDevice lowers again in this class.
        tradeRunning = false;
        amountWaiter.cancelAmountWait();
        emv.setTradeState(EmvTransactionHandler.EmvTradeState.CANCEL);
        posDevice.setQuitRequested(true);
    }

    // The trade

    public void setCardTradeMode(CardTradeMode mode) {
        cardTradeMode = mode;
    }

    /** Asks for the amount, then has the reader wait for a card; the card comes in onDoTradeResult. */
    public void doCheckCard() {
        // Set before the thread starts, so a stop that comes before the thread runs still leaves
        // it false and the trade is skipped after the amount wait.
        tradeRunning = true;
        run("trade", () -> {
            // The trade starts only when waitForAmount returns true and no stop came meanwhile;
            // setAmount calls confirmAmount, while cancelSetAmount and stopBusiness call
            // cancelAmountWait.
            if (amountWaiter.waitForAmount() && tradeRunning) {
                tradeProcessor.doTrade(posDevice, amount, getTradeTimeout(), "", "", "", "", 0, cardTradeMode,
                        tradeType, currencyCode, "");
            }
        });
    }

    /** The amount in minor units, the currency's numeric code (4 digits). */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        this.amount = amount;
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = currencyCode;
        // The code becomes one hex byte: GOODS gives "01", REFUND (20) gives the byte 0x14,
        // UPDATE_PIN (240) gives 0xF0; a null type counts as GOODS.
        tradeType = ByteUtils.byteArray2Hex(new byte[]{(byte) (type == null ? TransactionType.GOODS : type).code});
        // Called last, so the stored amount, currency and type are in place when the waiting trade
        // thread is released.
        amountWaiter.confirmAmount();
    }

    public void cancelSetAmount() {
        amountWaiter.cancelAmountWait();
    }

    /** Runs the chip card's EMV transaction on the reader, after asking for the terminal's time. */
    public void doEmvApp(EmvOption option) {
        emvOption = option;
        tradeRunning = true;
        // Cleared before the thread starts, so a time sent for an earlier trade is not taken for
        // this one.
        terminalTime = null;
        run("emv", () -> {
            onRequestTime();
            // Polls every 20 ms until sendTime gives a time or the trade is stopped; with the 60 s
            // trade timeout the test first passes at waited = 60020, after 3001 sleeps.
            for (int waited = 0; terminalTime == null && tradeRunning; waited += 20) {
                if (waited > getTradeTimeout() * 1000) {
                    // A timeout here reports TIMEOUT and returns without starting EMV.
                    onError(Error.TIMEOUT);
                    return;
                }
                sleep(20);
            }
            // A stop during the wait leaves terminalTime null and tradeRunning false, so EMV is
            // skipped and the thread ends quietly.
            if (tradeRunning) emv.startEmvTransaction(amount, tradeType, terminalTime, currencyCode, posDevice, cashbackAmount);
            tradeRunning = false;
        });
    }

    public void sendTime(String time) {
        terminalTime = time;
    }

    public void selectEmvApp(int index) {
        // The index is stored before the state is set, so the EMV helper reads the chosen index
        // once it is woken by SET.
        selectedAppIndex = index;
        emv.setTradeState(EmvTransactionHandler.EmvTradeState.SET);
    }

    public void cancelSelectEmvApp() {
        tradeRunning = false;
        emv.setTradeState(EmvTransactionHandler.EmvTradeState.CANCEL);
    }

    public void cancelPin() {
        // The PIN is cleared before CANCEL, so a PIN from earlier in the trade is not used once
        // the cancel is seen.
        pin = null;
        emv.setTradeState(EmvTransactionHandler.EmvTradeState.CANCEL);
    }

    /** The host's answer (TLV, 8A the response code) goes back to the card. */
    public void sendOnlineProcessResult(String tlv) {
        // A null answer becomes an empty string, and it is stored before SET so the waiting EMV
        // step finds it.
        emv.setGoOnLineData(tlv == null ? "" : tlv);
        emv.setTradeState(EmvTransactionHandler.EmvTradeState.SET);
    }

    public void finalConfirm(boolean confirm) {
        finalConfirm = confirm;
    }

    public void isServerConnected(boolean connected) {
        serverConnected = connected;
    }

    /** The batch data of the contactless card just read: the EMV data under "tlv", null when the reader gives none. */
    public Hashtable<String, String> getNFCBatchData() {
        // Synchronous, on the caller's thread: it waits for any business under way, so calling it
        // from the listener's Handler while a trade holds the lock blocks that thread.
        synchronized (business) {
            // Three ints take the ordinary command id: code 22, sub-code 0xA0, timeout 10 seconds,
            // no data.
            posDevice.sendCommand(new PosCommand(22, 0xA0, 10));
            PosResponse response = posDevice.receiveResponse(10);
            // A failed reply still reaches the listener through checkResponse, besides the null
            // return; a reset status (0x20) returns true there, so a table is built from that
            // reply.
            if (!checkResponse(response)) return null;
            Hashtable<String, String> data = new Hashtable<>();
            data.put("tlv", ByteUtils.byteArray2Hex(response.getBytes(0, response.length())));
            return data;
        }
    }

    // Mifare and contactless cards

    public void setBlockaddr(String blockAddr) {
        mifareBlockAddr = blockAddr;
    }

    public void setKeyValue(String keyValue) {
        mifareData = keyValue;
    }

    public void setMafireLen(int length) {
        mifareDataLen = length;
    }

    public void doMifareCard(final String operation, final int timeout) {
        // The block address, key and length set beforehand are read by PosCardReader through the
        // getters when this business runs, not when it is called.
        run("mifare", () -> mifare.processResponse(posDevice, operation, timeout));
    }

    public String getMifareStatusMsg() {
        return mifare.getStatus();
    }

    /** Powers the contactless card on: the answer carries its ATR. */
    public void powerOnNFC(final int mode, final int type) {
        run("nfc on", () -> {
            // The data is two bytes, mode then type; the same code 22 serves the NFC calls, told
            // apart by sub-code 0x61, 0x81 or 0x71.
            posDevice.sendCommand(new PosCommand(22, 0x61, 10, new byte[]{(byte) mode, (byte) type}));
            PosResponse response = posDevice.receiveResponse(10);
            boolean ok = checkResponse(response);
            // The ATR is the reply's whole data as hex, and its byte count is half the string's
            // length: a 10-byte ATR gives 20 characters and 10; a failure gives "" and 0.
            String atr = ok ? ByteUtils.byteArray2Hex(response.getBytes(0, response.length())) : "";
            onReturnPowerOnNFCResult(ok, "", atr, atr.length() / 2);
        });
    }

    public void powerOffNFC(final int type) {
        run("nfc off", () -> {
            posDevice.sendCommand(new PosCommand(22, 0x81, 10, new byte[]{(byte) type}));
            onReturnPowerOffNFCResult(checkResponse(posDevice.receiveResponse(10)));
        });
    }

    /** Sends a command APDU (hex) to the contactless card; the answer carries its response APDU. */
    public void sendApduByNFC(final String apdu, final int type) {
        run("nfc apdu", () -> {
            // The APDU goes as raw bytes: "00A4040000" becomes five data bytes; the answer's
            // length is counted the same way as the ATR's.
            posDevice.sendCommand(new PosCommand(22, 0x71, 10, ByteUtils.hexToBytes(apdu)));
            PosResponse response = posDevice.receiveResponse(10);
            boolean ok = checkResponse(response);
            String answer = ok ? ByteUtils.byteArray2Hex(response.getBytes(0, response.length())) : "";
            onReturnNFCApduResult(ok, answer, answer.length() / 2);
        });
    }

    // What the helpers share

    /** The error that a reply tells of, null for a reply that carries on the business. */
    private Error errorOf(PosResponse response) {
        // No reply at all is told apart by the link: a frame it rejected on its CRC gives
        // CRC_ERROR, anything else TIMEOUT.
        if (response == null) return posDevice.isCrcError() ? Error.CRC_ERROR : Error.TIMEOUT;
        // The statuses isOk accepts (done and the trade's steps) are not errors, so they never
        // reach the table below.
        if (response.isOk()) return null;
        switch (response.getStatus()) {
            case 0x20:
                return Error.DEVICE_RESET;
            case 0x25:
                return Error.CMD_TIMEOUT;
            case 0x29:
                return Error.MAC_ERROR;
            // Two statuses mean the same here; any status not listed, for example 0x26, comes out
            // as UNKNOWN.
            case 0x00: case 0x35:
                return Error.CMD_NOT_AVAILABLE;
            case 0x37:
                return Error.EMV_APP_CFG_ERROR;
            case 0x38:
                return Error.EMV_CAPK_CFG_ERROR;
            case 0x39:
                return Error.WR_DATA_ERROR;
            default:
                return Error.UNKNOWN;
        }
    }

    /**
     * True for a reply that carries on the business; otherwise the business ends and the listener
     * is told why: the trade was cancelled on the reader, or the error.
     */
    boolean checkResponse(PosResponse response) {
        // The cancel status 38 (0x26) is tested before errorOf, which would map it to UNKNOWN; a
        // cancel is reported as a terminated display and a CANCEL result, not as an error.
        if (response != null && response.getStatus() == STATUS_CANCELLED) {
            tradeRunning = false;
            onRequestDisplay(Display.TRANSACTION_TERMINATED);
            onRequestTransactionResult(TransactionResult.CANCEL);
            return false;
        }
        Error error = errorOf(response);
        if (error == null) return true;
        tradeRunning = false;
        onError(error);
        // After any error the trade stops and the listener hears of it; only DEVICE_RESET still
        // returns true, so the caller goes on with that reply.
        return error == Error.DEVICE_RESET;
    }

    /**
     * Same as checkResponse, so helpers get the same stop and reports through either name.
     */
    boolean isResponseValid(PosResponse response) {
        return checkResponse(response);
    }

    boolean isResponseOk(PosResponse response) {
        return checkResponse(response);
    }

    /** For the synchronous calls: the error goes to syncError and the result table instead of the listener. */
    boolean verifyResponse(PosResponse response, Hashtable<String, Object> result) {
        // A cancel counts as UNKNOWN here; unlike checkResponse this tells the listener nothing
        // and leaves tradeRunning as it was.
        Error error = response != null && response.getStatus() == STATUS_CANCELLED ? Error.UNKNOWN : errorOf(response);
        if (error == null) return true;
        syncError = error;
        // On failure the caller's table gets "code" false and "error"; on success the table is
        // left untouched, so the caller sets its own success entries.
        result.put("code", false);
        result.put("error", error);
        return false;
    }

    boolean isSyncResponseOk(PosResponse response, Hashtable<String, Object> result) {
        return verifyResponse(response, result);
    }

    void releaseSync(String reason) {
        Logger.debug("release sync: " + reason);
    }

    /**
     * The reader's next reply, with no command sent. As a command's write does, it first takes the link out of
     * receiver mode, in which a frame that arrives goes to the link's own handler instead of to this wait.
     */
    PosResponse readResponse(BasePosDevice pos) {
        pos.setReceiver2(false);
        // Waits up to getTradeTimeout, 60 seconds.
        return pos.receiveResponse(getTradeTimeout());
    }

    PosResponse waitForResponse(BasePosDevice pos) {
        return readResponse(pos);
    }

    /** Pings the reader, which ends whatever it was doing. */
    void resetDevice(BasePosDevice pos) {
        // stopBusiness raised the quit request; it is lowered here before the ping so the new
        // exchange goes ahead.
        pos.setQuitRequested(false);
        pos.sendCommand(new PosCommand(0x20, 0, 0, 5));
        // The reply, if any, is read and dropped; no result of the reset reaches the listener.
        pos.receiveResponse(5);
    }

    boolean isTradeRunning() {
        return tradeRunning;
    }

    void setTradeRunning(boolean running) {
        tradeRunning = running;
    }

    /** 1: the reader takes chip cards only; 2: it falls back to the stripe. */
    void setIccMode(int mode) {
        iccMode = mode;
    }

    /**
     * These fixed values are what the helpers read for options this service does not let the app
     * set: kernel mode 0, no quick EMV, empty ids and flags, COMMON trade mode.
     */
    int getKernelMode() {
        return 0;
    }

    boolean isConsoleMode() {
        return console != null;
    }

    boolean isQuickEmv() {
        return false;
    }

    EmvOption getEmvOption() {
        return emvOption;
    }

    /** Seconds. */
    int getTradeTimeout() {
        // Used for the trade's wait for a card, the EMV thread's wait for the time (times 1000 for
        // milliseconds) and readResponse.
        return 60;
    }

    String getPin() {
        return pin;
    }

    void clearPin() {
        pin = null;
    }

    int getSelectedAppIndex() {
        return selectedAppIndex;
    }

    String getFormatId() {
        return "";
    }

    String getBatchId() {
        return "";
    }

    String getDecimalPoint() {
        return "";
    }

    boolean getIsSaveLog() {
        return false;
    }

    String getReturnPanFlag() {
        return "";
    }

    DoTradeMode getDoTradeMode() {
        return DoTradeMode.COMMON;
    }

    boolean getPosInputAmountFlag() {
        return posInputAmount;
    }

    void setPosInputAmountFlag(boolean flag) {
        posInputAmount = flag;
    }

    boolean getPosDisplayAmountFlag() {
        // True unless setPosDisplayAmountFlag changes it; the input flag starts false.
        return posDisplayAmount;
    }

    void setPosDisplayAmountFlag(boolean flag) {
        posDisplayAmount = flag;
    }

    String getMifareBlockAddr() {
        return mifareBlockAddr;
    }

    String getMifareData() {
        return mifareData;
    }

    int getMifareDataLen() {
        return mifareDataLen;
    }

    /** Session keys come in one round here: the PIN key and the data key together. */
    boolean isPinKeyRound() {
        return false;
    }

    void setCallbackName(String name) {
        callbackName = name;
    }

    void generateSessionKeys() {
        // Only logs the name last given to setCallbackName.
        Logger.debug("generate session keys for " + callbackName);
    }

    /** A firmware upgrade over USB waits for the person to allow the device. */
    void onNeedPermissionDevice() {
        permissionWaiter.requestPermission();
    }

    void onUpdateRsaKeyResult(final boolean ok) {
        post(l -> l.onQposDoSetRsaPublicKey(ok));
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt status is set again, so the calling thread still sees the interrupt
            // after this returns.
            Thread.currentThread().interrupt();
        }
    }

    // The listener's calls, posted to its Handler

    void onRequestSetAmount() {
        // Each method from here on is one post call, so it runs on the listener's Handler and is
        // dropped while no listener is set.
        post(l -> l.onRequestSetAmount());
    }

    void onRequestQposConnected() {
        post(l -> l.onRequestQposConnected());
    }

    void onRequestQposDisconnected() {
        post(l -> l.onRequestQposDisconnected());
    }

    void onQposInfoResult(final Hashtable<String, String> posInfoData) {
        post(l -> l.onQposInfoResult(posInfoData));
    }

    void onRequestWaitingUser() {
        post(l -> l.onRequestWaitingUser());
    }

    void onQposIdResult(final Hashtable<String, String> posIdTable) {
        post(l -> l.onQposIdResult(posIdTable));
    }

    void onQposKsnResult(final Hashtable<String, String> posKsnTable) {
        post(l -> l.onQposKsnResult(posKsnTable));
    }

    void onDoTradeResult(final DoTradeResult result, final Hashtable<String, String> decodeData) {
        // The table is handed on as it is, so the listener gets the same object the helper built.
        post(l -> l.onDoTradeResult(result, decodeData));
    }

    void onRequestSelectEmvApp(final ArrayList<String> apps) {
        post(l -> l.onRequestSelectEmvApp(apps));
    }

    void onRequestOnlineProcess(final String tlv) {
        post(l -> l.onRequestOnlineProcess(tlv));
    }

    void onRequestTime() {
        post(l -> l.onRequestTime());
    }

    void onRequestTransactionResult(final TransactionResult transactionResult) {
        post(l -> l.onRequestTransactionResult(transactionResult));
    }

    void onEmvICCExceptionData(final String data) {
        post(l -> l.onEmvICCExceptionData(data));
    }

    void onRequestBatchData(final String tlv) {
        post(l -> l.onRequestBatchData(tlv));
    }

    void onRequestNoQposDetected() {
        post(l -> l.onRequestNoQposDetected());
    }

    void onError(final Error errorState) {
        // Reached from run's catch, from checkResponse and from the EMV time wait, always after
        // tradeRunning was set false where the trade is involved.
        post(l -> l.onError(errorState));
    }

    void onRequestDisplay(final Display displayMsg) {
        post(l -> l.onRequestDisplay(displayMsg));
    }

    void onReturnReversalData(final String arg0) {
        post(l -> l.onReturnReversalData(arg0));
    }

    void onReturnGetPinResult(final Hashtable<String, String> arg0) {
        post(l -> l.onReturnGetPinResult(arg0));
    }

    void onReturnPowerOnIccResult(final boolean arg0, final String arg1, final String arg2, final int arg3) {
        post(l -> l.onReturnPowerOnIccResult(arg0, arg1, arg2, arg3));
    }

    void onReturnPowerOffIccResult(final boolean arg0) {
        post(l -> l.onReturnPowerOffIccResult(arg0));
    }

    void onReturnApduResult(final boolean arg0, final String arg1, final int arg2) {
        post(l -> l.onReturnApduResult(arg0, arg1, arg2));
    }

    void onReturnSetSleepTimeResult(final boolean arg0) {
        post(l -> l.onReturnSetSleepTimeResult(arg0));
    }

    void onGetCardNoResult(final String cardNo) {
        post(l -> l.onGetCardNoResult(cardNo));
    }

    void onRequestSetPin() {
        post(l -> l.onRequestSetPin());
    }

    void onReturnBatchSendAPDUResult(final LinkedHashMap<Integer, String> arg0) {
        post(l -> l.onReturnBatchSendAPDUResult(arg0));
    }

    void onReturniccCashBack(final Hashtable<String, String> arg0) {
        post(l -> l.onReturniccCashBack(arg0));
    }

    void onGetPosComm(final int arg0, final String arg1, final String arg2) {
        post(l -> l.onGetPosComm(arg0, arg1, arg2));
    }

    void onReturnNFCApduResult(final boolean arg0, final String arg1, final int arg2) {
        post(l -> l.onReturnNFCApduResult(arg0, arg1, arg2));
    }

    void onReturnPowerOnNFCResult(final boolean arg0, final String arg1, final String arg2, final int arg3) {
        post(l -> l.onReturnPowerOnNFCResult(arg0, arg1, arg2, arg3));
    }

    void onReturnPowerOffNFCResult(final boolean arg0) {
        post(l -> l.onReturnPowerOffNFCResult(arg0));
    }

    void onQposIsCardExist(final boolean arg0) {
        post(l -> l.onQposIsCardExist(arg0));
    }

    void onRequestDeviceScanFinished() {
        post(l -> l.onRequestDeviceScanFinished());
    }

    void onSetBuzzerResult(final boolean arg0) {
        post(l -> l.onSetBuzzerResult(arg0));
    }

    void onQposDoTradeLog(final boolean arg0) {
        post(l -> l.onQposDoTradeLog(arg0));
    }

    void onQposDoGetTradeLogNum(final String arg0) {
        post(l -> l.onQposDoGetTradeLogNum(arg0));
    }

    void onQposDoGetTradeLog(final String arg0, final String arg1) {
        post(l -> l.onQposDoGetTradeLog(arg0, arg1));
    }

    void onRequestDevice() {
        post(l -> l.onRequestDevice());
    }

    void onSetManagementKey(final boolean blnResult) {
        post(l -> l.onSetManagementKey(blnResult));
    }

    void onSearchMifareCardResult(final Hashtable<String, String> info) {
        // The Mifare reports are made by PosCardReader while it holds the business lock; posting
        // them frees its thread at once.
        post(l -> l.onSearchMifareCardResult(info));
    }

    void onBatchReadMifareCardResult(final String msg, final Hashtable<String, List<String>> cardList) {
        post(l -> l.onBatchReadMifareCardResult(msg, cardList));
    }

    void onBatchWriteMifareCardResult(final String msg, final Hashtable<String, List<String>> cardList) {
        post(l -> l.onBatchWriteMifareCardResult(msg, cardList));
    }

    void onSetSleepModeTime(final boolean blnResult) {
        post(l -> l.onSetSleepModeTime(blnResult));
    }

    void onEncryptData(final String arg0) {
        post(l -> l.onEncryptData(arg0));
    }

    void onAddKey(final boolean arg0) {
        post(l -> l.onAddKey(arg0));
    }

    void onDeviceFound(final BluetoothDevice arg0) {
        post(l -> l.onDeviceFound(arg0));
    }

    void verifyMifareULData(final Hashtable<String, String> arg0) {
        post(l -> l.verifyMifareULData(arg0));
    }

    void onFinishMifareCardResult(final boolean arg0) {
        post(l -> l.onFinishMifareCardResult(arg0));
    }

    void onVerifyMifareCardResult(final boolean arg0) {
        post(l -> l.onVerifyMifareCardResult(arg0));
    }

    void onReadMifareCardResult(final Hashtable<String, String> arg0) {
        post(l -> l.onReadMifareCardResult(arg0));
    }

    void onWriteMifareCardResult(final boolean arg0) {
        post(l -> l.onWriteMifareCardResult(arg0));
    }

    void onOperateMifareCardResult(final Hashtable<String, String> data) {
        post(l -> l.onOperateMifareCardResult(data));
    }

    void getMifareCardVersion(final Hashtable<String, String> arg0) {
        post(l -> l.getMifareCardVersion(arg0));
    }

    void getMifareReadData(final Hashtable<String, String> arg0) {
        post(l -> l.getMifareReadData(arg0));
    }

    void getMifareFastReadData(final Hashtable<String, String> arg0) {
        post(l -> l.getMifareFastReadData(arg0));
    }

    void writeMifareULData(final String arg0) {
        post(l -> l.writeMifareULData(arg0));
    }

    void onGetShutDownTime(final String arg0) {
        post(l -> l.onGetShutDownTime(arg0));
    }

    void onGetSleepModeTime(final String arg0) {
        post(l -> l.onGetSleepModeTime(arg0));
    }

    void onQposGenerateSessionKeysResult(final Hashtable<String, String> arg0) {
        post(l -> l.onQposGenerateSessionKeysResult(arg0));
    }

    void transferMifareData(final String arg0) {
        post(l -> l.transferMifareData(arg0));
    }

    void onGetBuzzerStatusResult(final String arg0) {
        post(l -> l.onGetBuzzerStatusResult(arg0));
    }

    void onSetBuzzerStatusResult(final boolean arg0) {
        post(l -> l.onSetBuzzerStatusResult(arg0));
    }

    void onSetBuzzerTimeResult(final boolean arg0) {
        // A report queued here may still run on the Handler after disconnectBT, since posting does
        // not check whether the reader is present.
        post(l -> l.onSetBuzzerTimeResult(arg0));
    }
}

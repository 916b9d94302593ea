/*
 * Bridges an IReaderHandler API to a BBDeviceController card reader over a serial, USB, Bluetooth
 * or audio link, acting both as the command side and as the controller's listener. Callers drive
 * start, pause, resume and stop and set the amount and accepted card inputs. connect() picks the
 * controller call for the active link. The controller's callbacks update shared volatile flags
 * (isStopped, isPaused, isDeviceHere, isWaiting4Card, emvTransactionStarted,
 * shouldStartTransaction) and forward results to the ReaderListener. Most callbacks do nothing
 * while stopped or paused. Delays, retries and listener round-trips run on short-lived threads
 * that recheck those flags before calling the controller again.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Abstract base for the reader handlers. Subclasses supply getLogTag and may override isSerial to
 * use the serial link, or isAutoConfigSupported to run audio auto-configuration.
 */
public abstract class AbstractBbposReader implements IReaderHandler, BBDeviceController.BBDeviceControllerListener {

    /**
     * Seconds. Sent as the pinEntryTimeout of startPinEntry, and as the string "120" as the
     * checkCardTimeout of every checkCard request made in requestInsertCard.
     */
    private static final int PIN_ENTRY_TIMEOUT = 120;

    /**
     * Starts true so that the first start() takes the full initialisation path; stop() sets it
     * back. Most callbacks and background threads return early while it is true.
     */
    protected volatile boolean isStopped = true;
    /**
     * Set by pause() and cleared by start() and resume(). Together with isStopped it gates
     * callbacks and the delayed threads.
     */
    protected volatile boolean isPaused;
    /**
     * Last reported link state, returned by isConnected(). It is written by the connect,
     * disconnect and plug callbacks, onDeviceHere and onError, and read from background threads.
     */
    protected volatile boolean isDeviceHere;
    /**
     * True from onWaitingForCard until a check-card result, a successful cancel, a transaction
     * result or an error. requestInsertCard sends nothing while it is set, so it must be cleared
     * before a new card request can go out.
     */
    protected volatile boolean isWaiting4Card;
    /**
     * Set by requestPin. Cleared when the PIN result arrives, or when pause or requestInsertCard
     * cancels the entry. A PIN result is only forwarded to the listener if this flag was set.
     */
    protected volatile boolean isWaiting4Pin;
    /**
     * Whether card results should lead to a transaction. An inserted card starts EMV only when it
     * is set, and NOT_ICC and NO_CARD are only reported when it is set. It is cleared by a
     * transaction result, by an abandoning error, and when NFC is wanted but unsupported.
     */
    protected boolean shouldStartTransaction;
    /**
     * Caller's choice of accepted inputs. requestInsertCard combines these flags with the reader's
     * own support to choose the check-card mode.
     */
    protected boolean acceptSwipe = true;
    /**
     * Defaults to false, so contactless stays off until setAcceptNFC(true) is called.
     */
    protected boolean acceptNFC;
    protected boolean acceptEMV = true;
    /**
     * Marks that a card has been read and an EMV flow is under way. While it is true,
     * requestInsertCard issues nothing, pause on a non-wireless link keeps the connection open,
     * and onDeviceHere skips device info. Disconnects, errors on non-wireless links and
     * finalizeTransaction clear it.
     */
    protected boolean emvTransactionStarted;
    /**
     * Controller transaction type derived by setAmount and sent in onRequestSetAmount. It is null
     * when the chip transaction type has no mapping.
     */
    protected BBDeviceController.TransactionType transactionType;
    /**
     * Time of the last device info that was read in full; responses within 60 seconds of it skip
     * parsing. Cleared by stop and pause so that the next response is read in full.
     */
    protected Date deviceInfoDate;

    /**
     * Amount in major units. Zero makes onRequestSetAmount cancel the amount request instead of
     * sending it.
     */
    protected double mAmount = 0.0;
    /**
     * Digits after the decimal point used when formatting the amount; for example, 2 turns 12.5
     * into "12.50".
     */
    protected int decimalsCount = 2;
    /**
     * Passed unchanged as the currency argument of the controller's setAmount.
     */
    protected String mCurrency = null;
    /**
     * Source of the at most three currency characters sent to the reader. When null, they come
     * from shared preferences instead.
     */
    protected String mCurrencyName = null;
    /**
     * TLV from onReturnBatchData. It is passed to onEMVFinished and reset when a new chip
     * transaction starts.
     */
    protected String mBatchData = null;

    /**
     * Controller obtained from BBDeviceController.getInstance in the constructor, with this object
     * as its listener.
     */
    protected  BBDeviceController deviceController;
    /**
     * Cleared by stop(), so every forward to it checks for null first.
     */
    protected ReaderListener readerListener;
    protected Context context = null;
    /**
     * Filled from the isSupportedNfc key of device info; reset to false on start and stop.
     */
    protected boolean NFCSupported;
    /**
     * Stops connect() from issuing another connection command until a connect, disconnect,
     * device-here or error callback clears it.
     */
    private boolean isConnectionInProgress;
    /**
     * start() sets it false. When true, onAudioDevicePlugged treats the plug event as a connection
     * right away instead of probing with isDeviceHere.
     */
    protected boolean simpleOnConnected;
    /**
     * Audio auto-config string. When not null, connect and requestInsertCard apply it before
     * starting audio.
     */
    protected String config;
    /**
     * Bluetooth address used by connect() on wireless links. A null or blank address means no
     * connection attempt is made.
     */
    protected String btAddress;
    /**
     * Set to the current time each time a chip transaction starts.
     */
    protected Date transactionStartDate = new Date();
    /**
     * Pending delayed card retry scheduled by onError. Stop, pause and onWaitingForCard interrupt
     * it, so a retry does not fire after the card wait has begun or the reader has gone idle.
     */
    protected Thread checkCardRetryThread;
    /**
     * Pending delayed reconnect. Creating a new one interrupts the previous one, whose sleep then
     * ends without calling connect().
     */
    protected Thread reconnectThread;
    /**
     * Number of card requests since the last reset, capped at 5 by requestInsertCard. It scales
     * the busy-retry delay in onError and decides whether onError retries at all. Start, stop,
     * pause, resume on wireless links and onWaitingForCard reset it to zero.
     */
    protected int waitingForCheckCard = 0;
    /**
     * Fixed at construction. It selects USB ahead of Bluetooth and audio in connect, disconnect
     * and the error paths.
     */
    protected final boolean usbMode;

    /**
     * Delegates with USB not requested, so the link is chosen among serial, Bluetooth and audio.
     */
    protected AbstractBbposReader(Context context,
                                  ReaderListener readerListener,
                                  String config,
                                  String btAddress) {
        this(context, readerListener, config, btAddress, false);
    }

    protected AbstractBbposReader(Context context,
                                  ReaderListener readerListener,
                                  String config,
                                  String btAddress, boolean usbModeRequested) {
        // Set through setListener so that the same assignment path is used as for later listener
        // changes.
        setListener(readerListener);
        this.context = context;
        // Registers this object as the controller's listener; the callback methods below are
        // invoked through it.
        this.deviceController = BBDeviceController.getInstance(this.context, this);
        BBDeviceController.setDebugLogEnabled(PaymentController.DEBUG);
        this.config = config;
        this.btAddress = btAddress;
        // USB mode needs both the reader's support and the caller's request. For example, if USB
        // is requested but isUSBSupported() is false, the result is false.
        usbMode = isUSBSupported() && usbModeRequested;
    }

    protected abstract  String getLogTag();

    /**
     * Resets transaction and card-wait state, drops the listener and then closes the link. It acts
     * once per start; a repeat call finds isStopped already true and does nothing. isStopped is
     * set before disconnect(), so disconnect callbacks that arrive afterwards take their stopped
     * branch.
     */
    @Override
    public void stop() {
        if ( !isStopped) {
            waitingForCheckCard = 0;
            isWaiting4Card = false;
            if (checkCardRetryThread != null) {
                checkCardRetryThread.interrupt();
                checkCardRetryThread = null;
            }
            NFCSupported = false;
            shouldStartTransaction = false;
            emvTransactionStarted = false;
            mAmount = 0.0;
            transactionType = null;
            decimalsCount = 2;
            mCurrency = null;
            mBatchData = null;
            // From here on, listener-facing callbacks have no target until setListener is called
            // again.
            readerListener = null;
            deviceInfoDate = null;
            isStopped = true;
            disconnect();
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "Stopped!");
            }
        }
    }

    /**
     * If the reader is already running, it only resumes a pause. Otherwise it resets flags,
     * connects, and only then clears isStopped. connect() therefore runs while isStopped is still
     * true, which is what lets the audio path call startAudio from here and not from resume().
     */
    @Override
    public void start() {
        if ( !isStopped) {
            if ( isPaused) {
                resume();
            }
        } else {
            isPaused = false;
            simpleOnConnected = false;
            shouldStartTransaction = true;
            waitingForCheckCard = 0;
            isWaiting4Card = false;
            NFCSupported = false;
            // Must precede clearing isStopped; see the startAudio check in connect().
            connect();
            isStopped = false;
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "Started!");
            }
        }
    }

    /**
     * Issues the controller call for the active link, checking serial, then USB, then Bluetooth,
     * then audio. isConnectionInProgress prevents overlapping attempts, and the link callbacks or
     * onError clear it. If USB or Bluetooth is already up, it asks for device info instead, which
     * drives the init sequence through onReturnDeviceInfo.
     */
    private void connect() {
        if (!isConnectionInProgress) {
            isConnectionInProgress = true;
            // BBDeviceController class function depends on selected connection mode
            if (isSerial()) {
                deviceController.startSerial();
            } else if (usbMode) {
                // Already connected over USB: device info restarts init without reopening the
                // link.
                if (isConnected()) {
                    deviceController.getDeviceInfo();
                } else {
                    deviceController.startUsb();
                }
            } else if (isWireless()) {
                if (isConnected()) {
                    deviceController.getDeviceInfo();
                } else if (btAddress != null && btAddress.trim().length() > 0) {
                    if (BluetoothAdapter.getDefaultAdapter() != null) {
                        BluetoothDevice wisepad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
                        deviceController.connectBT(wisepad);
                    } else {
                        // With no Bluetooth adapter, the attempt is treated as a disconnect: flags
                        // are cleared, and a reconnect is scheduled only if the reader is running.
                        onBTDisconnected();
                    }
                }
            } else {
                // Audio link: applies the saved auto-config, enables plug detection and probes for
                // the reader. The probe's answer arrives through onDeviceHere.
                if ( config != null) {
                    deviceController.setAudioAutoConfig(config);
                }
                // True only when called from start(), before isStopped is cleared. resume and
                // error paths only re-enable detection and probe.
                if ( isStopped) {
                    deviceController.startAudio();
                }
                deviceController.setDetectAudioDevicePlugged(true);
                deviceController.isDeviceHere();
            }
        }
    }

    private void disconnect() {
        // Closes the link using the same mode order as connect(). An IllegalStateException from
        // the controller is swallowed so that stop() still finishes.
        try {
            // BBDeviceController class function depends on selected connection mode
            if (isSerial()) {
                deviceController.stopSerial();
            } else if (usbMode) {
                deviceController.stopUsb();
            } else if (isWireless()) {
                deviceController.disconnectBT();
            } else {
                deviceController.stopAudio();
            }
        } catch (IllegalStateException ignored) {

        }
    }

    /**
     * Wireless links keep the connection and only cancel pending card, PIN and amount requests.
     * Other links call stop(), which also drops the listener, unless an EMV flow is under way, in
     * which case they stay as they are.
     */
    @Override
    public void pause() {
        if ( !isPaused && !isStopped) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "Pause");
            }
            isPaused = true;
            // Clearing the timestamp makes the next device info after resume be read in full.
            deviceInfoDate = null;
            if (isWireless()) {
                if (checkCardRetryThread != null) {
                    checkCardRetryThread.interrupt();
                    checkCardRetryThread = null;
                }
                waitingForCheckCard = 0;
                if (isConnected()) {
                    if (PaymentController.DEBUG) {
                        Log.d(getLogTag(), "Cancelling checkpin");
                    }
                    // A pending PIN entry is cancelled, and its flag is cleared, so that no PIN
                    // result is forwarded after the pause.
                    if (isWaiting4Pin) {
                        deviceController.cancelPinEntry();
                        isWaiting4Pin = false;
                    }
                    // During an EMV flow, the card wait is cancelled only on readers with
                    // multi-input support. Those readers also get cancelSetAmount whether or not a
                    // flow is under way.
                    if (!emvTransactionStarted || isMultiInputSupported()) {
                        if (isWaiting4Card) {
                            if (PaymentController.DEBUG) {
                                Log.d(getLogTag(), "Cancelling checkcard");
                            }
                            deviceController.cancelCheckCard();
                        }
                        if (isMultiInputSupported()) {
                            deviceController.cancelSetAmount();
                        }
                    }
                }
                // Cleared whether or not a cancel was sent, so that requestInsertCard can issue a
                // fresh check after resume.
                isWaiting4Card = false;
            } else {
                if ( !emvTransactionStarted) {
                    stop();
                }
            }
        }
    }

    /**
     * Acts only when running and paused. A wireless link reconnects if it dropped; otherwise it is
     * probed with isDeviceHere, whose onDeviceHere can restart device info. Other links reconnect
     * only outside an EMV flow.
     */
    @Override
    public void resume() {
        if ( !isStopped && isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "Resume");
            }
            isPaused = false;
            if (isWireless()) {
                // Restarts retry counting so that the first request after resume uses the shortest
                // busy-retry delay.
                waitingForCheckCard = 0;
                if ( !isConnected()) {
                    connect();
                } else {
                    deviceController.isDeviceHere();
                }
            } else {
                if ( !emvTransactionStarted) {
                    connect();
                }
            }
        }
    }

    /**
     * Returns the last reported link state, not a live query of the reader.
     */
    @Override
    public boolean isConnected() {
        return isDeviceHere;
    }

    @Override
    public void setAcceptSwipe(boolean acceptSwipe) {
        this.acceptSwipe = acceptSwipe;
    }

    @Override
    public void setAcceptEMV(boolean doEMV) {
        this.acceptEMV = doEMV;
    }

    @Override
    public void setAcceptNFC(boolean acceptNFC) {
        this.acceptNFC = acceptNFC;
    }

    @Override
    public void setCurrencyName(String currencyName) {
        this.mCurrencyName  = currencyName;
    }

    @Override
    public void setListener(ReaderListener listener) {
        this.readerListener = listener;
    }

    /**
     * Key, EMV, CAPK, config and custom parameter hooks do nothing in this class.
     */
    @Override
    public void generateKeys() {

    }

    @Override
    public void injectKeys(Hashtable<String, String> data) {

    }

    @Override
    public void configEMV(Hashtable<String, Object> data) {

    }

    @Override
    public void configCAPK(Hashtable<String, Object> data) {

    }

    @Override
    public void resetConfig() {

    }

    @Override
    public void setCustomReaderParams(Hashtable<String, Object> data) {

    }

    /**
     * Shared by the EMV and NFC entry points. It records the amount and type, drops batch data
     * from any earlier transaction and allows the next card result to start a transaction. Nothing
     * is sent to the reader here; the amount goes out when the reader asks for it in
     * onRequestSetAmount.
     */
    private void startChipTransaction(IReaderHandler.ChipTransactionType chipTransactionType,
                                      double amount,
                                      String currency,
                                      int decimalsCount)  {
        setAmount(chipTransactionType, amount, currency, decimalsCount);
        mBatchData = null;
        transactionStartDate = new Date();
        shouldStartTransaction = true;
    }

    @Override
    public void startEMVTransaction(IReaderHandler.ChipTransactionType chipTransactionType,
                                    double amount,
                                    String currency,
                                    int decimalsCount) {
        if (PaymentController.DEBUG) {
            Log.d(getLogTag(), "startEMVTransaction " + chipTransactionType);
        }
        startChipTransaction(chipTransactionType, amount, currency, decimalsCount);
    }

    @Override
    public void startNFCTransaction(IReaderHandler.ChipTransactionType chipTransactionType,
                                    double amount,
                                    String currency,
                                    int decimalsCount) {
        if (PaymentController.DEBUG) {
            Log.d(getLogTag(), "startNFCTransaction");
        }
        startChipTransaction(chipTransactionType, amount, currency, decimalsCount);
    }

    /**
     * Clears the EMV flow state and the amount. Until setAmount is called again, an
     * onRequestSetAmount cancels and ends with ZERO_TRAN_EMV.
     */
    @Override
    public void finalizeTransaction() {
        emvTransactionStarted = false;
        mAmount = 0.0;
        transactionType = null;
    }

    /**
     * The Mifare and NFC power and APDU hooks do nothing here, and getMifareStatusMsg returns
     * null.
     */
    @Override
    public void setMifareBlockaddr(String blockaddr) {

    }

    @Override
    public void setMifareKeyValue(String keyValue) {

    }

    @Override
    public void setMifareLen(int dataLen) {

    }

    @Override
    public void doMifareCard(String paras, int timeout) {

    }

    @Override
    public String getMifareStatusMsg() {
        return null;
    }

    @Override
    public void powerOnNFC(int isEncrypt, int timeout) {

    }

    @Override
    public void powerOffNFC(int timeout) {

    }

    @Override
    public void sendApduByNFC(String apduStr, int timeout) {

    }

    /**
     * Runs only while running, unpaused and connected. Readers without auto-config support report
     * completion at once, with a null mode and isDefault true.
     */
    @Override
    public void startAutoConfig() {
        if ( !isStopped && !isPaused && isConnected()) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "startAutoConfig");
            }
            if (isAutoConfigSupported()) {
                deviceController.startAudioAutoConfig();
            } else if(readerListener != null){
                readerListener.onAutoConfigFinished(null, true);
            }
        }
    }

    @Override
    public boolean isNFCSupported() {
        return NFCSupported;
    }

    /**
     * Contactless uses the same signature rule as chip.
     */
    @Override
    public boolean requestSignForNFC() {
        return requestSignForEMV();
    }

    /**
     * Maps the chip transaction type to the controller's type and stores the amount, currency and
     * decimals for onRequestSetAmount. SALE gives GOODS and RETURN gives REFUND; any other type
     * not listed gives null.
     */
    @Override
    public void setAmount(IReaderHandler.ChipTransactionType chipTransactionType,
                          double amount,
                          String currency,
                          int decimalsCount) {
        if (PaymentController.DEBUG) {
            Log.d(getLogTag(), "setAmount " + chipTransactionType + " " + amount + ", " + currency + ", " + decimalsCount);
        }
        switch (chipTransactionType){
            case SALE:
                this.transactionType = BBDeviceController.TransactionType.GOODS;
                break;
            case CANCEL:
                // For CANCEL the mapping depends on the concrete class: an EMVSwipeHandler sends
                // REFUND, and all other readers send VOID.
                if (this instanceof EMVSwipeHandler) {
                    this.transactionType = BBDeviceController.TransactionType.REFUND;
                } else {
                    this.transactionType = BBDeviceController.TransactionType.VOID;
                }
                break;
            case RETURN:
                this.transactionType = BBDeviceController.TransactionType.REFUND;
                break;
            default:
                this.transactionType = null;
        }
        this.mAmount = amount;
        this.mCurrency = currency;
        this.decimalsCount = decimalsCount;
    }

    /**
     * Subclasses return true to use the serial link. connect, disconnect and the error paths check
     * this before USB and Bluetooth.
     */
    protected boolean isSerial() {
        return false;
    }

    /**
     * When false, startAutoConfig reports an immediate default result instead of running audio
     * auto-configuration.
     */
    protected boolean isAutoConfigSupported() {
        return false;
    }

    /**
     * Forwards the percentage only while running and unpaused.
     */
    @Override
    public void onAudioAutoConfigProgressUpdate(double percentage) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onAutoConfigProgressUpdate " + percentage);
            }
            if ( readerListener != null) {
                readerListener.onAutoConfigProgress(percentage);
            }
        }
    }

    /**
     * Passes the mode and default flag to the listener.
     */
    @Override
    public void onAudioAutoConfigCompleted(boolean isDefault, String mode) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onAutoConfigCompleted " + isDefault + ", " + mode);
            }
            if ( readerListener != null) {
                readerListener.onAutoConfigFinished(mode, isDefault);
            }
            // After a default result the reader is probed again after 500 ms. The wait runs on its
            // own thread, so the callback returns at once; the probe's answer arrives in
            // onDeviceHere.
            if (isDefault) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        deviceController.isDeviceHere();
                    }
                }).start();
            }
        }
    }

    /**
     * Reported to the listener without details; the error value is only logged.
     */
    @Override
    public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioAutoConfigError) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onAutoConfigError " + audioAutoConfigError);
            }
            if ( readerListener != null) {
                readerListener.onAutoConfigError();
            }
        }
    }

    /**
     * Marks the card wait as live. Any pending retry is interrupted, because the request it would
     * repeat has been accepted, and the retry counter restarts at zero.
     */
    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onWaitingForCard " + checkCardMode);
            }
            isWaiting4Card = true;
            if (checkCardRetryThread != null) {
                checkCardRetryThread.interrupt();
                checkCardRetryThread = null;
            }
            waitingForCheckCard = 0;
            if( readerListener != null){
                readerListener.onWaitingForCard();
            }
        } else {
            // A wait that begins while stopped or paused is cancelled on wireless links, whose
            // connection stays open across pause.
            if (isWireless()) {
                deviceController.cancelCheckCard();
            }
        }
    }

    /**
     * Final, so subclasses cannot change how card results are routed. A swipe goes to
     * onCardSwiped, a tap to onNFCDetected, and an insert starts EMV. NOT_ICC and NO_CARD either
     * end the flow or report a timeout, and every other result retries the card request.
     */
    @Override
    public final void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult,
                                              Hashtable<String, String> decodeData) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnCheckCardResult : " + checkCardResult);
            }
            isWaiting4Card = false;
            if (checkCardResult == BBDeviceController.CheckCardResult.MSR) {
                // A swipe counts as a started flow, so requestInsertCard sends nothing more until
                // the flow is cleared.
                emvTransactionStarted = true;
                // The swipe payload is the ksn and encrypted track 2 joined directly, then ';' and
                // encrypted track 1. For example, parts K, T2 and T1 give "KT2;T1".
                String ksn = decodeData.get("ksn");
                String encTrack2 = decodeData.get("encTrack2");
                String encTrack1 = decodeData.get("encTrack1");
                if ( readerListener != null) {
                    readerListener.onCardSwiped(ksn + encTrack2 + ";" + encTrack1);
                }
            } else if (checkCardResult == BBDeviceController.CheckCardResult.TAP_CARD_DETECTED) {
                // A tap is ignored unless the caller accepts NFC and device info reported NFC
                // support.
                if (acceptNFC && isNFCSupported()) {
                    if ( readerListener != null) {
                        readerListener.onNFCDetected();
                    }
                }
            } else if (checkCardResult == BBDeviceController.CheckCardResult.INSERTED_CARD) {
                // Chip not accepted: the thread waits 500 ms and requests the card again.
                // isWaiting4Card was cleared above, so the new request can go out.
                if ( !acceptEMV) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    requestInsertCard();
                } else {
                    // Starts EMV with the START option and the current terminal time. Nothing is
                    // started when no transaction is wanted.
                    if (shouldStartTransaction) {
                        Hashtable<String, Object> data = new Hashtable<>();
                        data.put("emvOption", BBDeviceController.EmvOption.START);
                        data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                        // Twelve digits: two-digit year, then month, day, hour, minute and second,
                        // taken in the device's default time zone.
                        String terminalTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
                        data.put("terminalTime", terminalTime);
                        deviceController.startEmv(data);
                        if ( readerListener != null) {
                            readerListener.onEMVInserted();
                        }
                    }
                }
            } else if (checkCardResult == BBDeviceController.CheckCardResult.NOT_ICC && shouldStartTransaction) {
                // With chip accepted, NOT_ICC ends the flow with NOT_ICC and marks it started.
                // With chip not accepted, the card is requested again after 500 ms.
                if ( !acceptEMV) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    requestInsertCard();
                } else {
                    emvTransactionStarted = true;
                    if ( readerListener != null) {
                        readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, null);
                    }
                }
            } else if (checkCardResult == BBDeviceController.CheckCardResult.NO_CARD && shouldStartTransaction) {
                // NO_CARD is reported as a card timeout, and no new request follows.
                if ( readerListener != null) {
                    readerListener.onEvent(ReaderListener.ReaderEvent.CARD_TIMEOUT);
                }
            } else {
                // Every other result ends up here, including NOT_ICC and NO_CARD when no
                // transaction is wanted.
                if (PaymentController.DEBUG) {
                    Log.d(getLogTag(), "onReturnCheckCardResult error: " + checkCardResult);
                }
                if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE) {
                    if ( readerListener != null) {
                        readerListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
                    }
                }
                // Retries after 500 ms only while the link is up. Each retry raises
                // waitingForCheckCard by one, up to 5.
                if (deviceController != null && isConnected()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                    requestInsertCard(); // one more time
                }
            }
        }
    }

    /**
     * Used only on the audio link. With simpleOnConnected, the plug counts as connected and init
     * begins at once. Otherwise the reader is probed after 500 ms on another thread, and
     * onDeviceHere decides.
     */
    @Override
    public void onAudioDevicePlugged() {
        if ( !isStopped && !isPaused && !isWireless() && !isSerial()) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onDevicePlugged");
            }
            if (simpleOnConnected) {
                isConnectionInProgress = false;
                isDeviceHere = true;
                if ( readerListener != null) {
                    readerListener.onConnectionChanged(true);
                }
                if ( readerListener != null) {
                    readerListener.onStartInit();
                }
                deviceController.getDeviceInfo();
            } else {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        deviceController.isDeviceHere();
                    }
                });
                t.start();
            }
        }
    }

    /**
     * Applies only to the audio link. The flags are cleared even while stopped or paused; only the
     * listener notification is gated.
     */
    @Override
    public void onAudioDeviceUnplugged() {
        if (!isWireless() && !usbMode && !isSerial()) {
            isDeviceHere = false;
            isConnectionInProgress = false;
            emvTransactionStarted = false;
            if ( !isStopped && !isPaused) {
                if (PaymentController.DEBUG) {
                    Log.d(getLogTag(), "onDeviceUnplugged");
                }
                if ( readerListener != null) {
                    readerListener.onConnectionChanged(false);
                }
            }
        }
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        // The cancel is reported only when it succeeded and a card wait was pending at that
        // moment. Cancels sent from pause or from onWaitingForCard find the flag already false and
        // are not reported.
        boolean wasWaiting4Card = isWaiting4Card;
        if (isSuccess && wasWaiting4Card) {
            isWaiting4Card = false;
        }
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnCancelCheckCardResult");
            }
            if ( readerListener != null && isSuccess && wasWaiting4Card) {
                readerListener.onWaitingForCardCanceled();
            }
        }
    }

    /**
     * Encryption results are only logged.
     */
    @Override
    public void onReturnEncryptPinResult(boolean isSuccess,
                                         Hashtable<String, String> decodeData) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnEncryptPinResult");
            }
        }
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess,
                                          Hashtable<String, String> decodeData) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnEncryptDataResult");
            }
        }
    }

    /**
     * Handles device info, which ends each init sequence. NFC support and battery level are read
     * from it, and then onStopInit(true) is sent if the reader is connected.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> info) {
        if ( !isStopped && !isPaused) {
            // ignore the contents of responses that arrive within a minute of the previous one,
            // but still report init as finished
            if (deviceInfoDate != null && (new Date().getTime() - deviceInfoDate.getTime()) < 60000) {
                if (isConnected() && readerListener != null) {
                    readerListener.onStopInit(true);
                }
                return;
            }
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnDeviceInfo " + info);
            }
            // The timestamp is recorded before parsing, so a quick repeat is skipped even if the
            // parsing below fails.
            deviceInfoDate = new Date();
            try {
                // A missing key, or any value other than "true" in any letter case, gives false.
                NFCSupported = info.containsKey("isSupportedNfc") && Boolean.valueOf(info.get("isSupportedNfc"));
            } catch (Exception e) {
                e.printStackTrace();
                NFCSupported = false;
            }
            try {
                // Battery percentage with an optional '%': "85%" gives 85, and "7%" gives 7 plus
                // LOW_BATTERY. A missing key becomes "", which fails to parse; the exception is
                // caught, so no battery status is sent but init still completes.
                String batteryLevelStr = info.get("batteryPercentage");
                if (batteryLevelStr == null) {
                    batteryLevelStr = "";
                }
                batteryLevelStr = batteryLevelStr.replace("%", "");
                int batteryLevel = Integer.parseInt(batteryLevelStr);
                if (readerListener != null) {
                    readerListener.onBatteryStatus(batteryLevel);
                    if (batteryLevel < 10) {
                        readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // onStopInit is sent only while the link is marked up.
            if (isConnected() && readerListener != null) {
                readerListener.onStopInit(true);
            }
        }
    }

    /**
     * Translates the controller's transaction result into the listener's enum, using ERROR for any
     * value not listed. It then ends the card wait and the transaction request, and reports the
     * result together with any batch data collected.
     */
    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnTransactionResult: " + transactionResult);
            }
            ReaderListener.TransactionResult res = ReaderListener.TransactionResult.ERROR;
            if (transactionResult == BBDeviceController.TransactionResult.APPLICATION_BLOCKED) {
                res = ReaderListener.TransactionResult.APPLICATION_BLOCKED;
            } else if (transactionResult == BBDeviceController.TransactionResult.APPROVED) {
                res = ReaderListener.TransactionResult.APPROVED;
            } else if (transactionResult == BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT) {
                // A cancel or timeout while still waiting for a card, before any EMV step and
                // while a transaction is wanted, is reported as CARD_TIMEOUT. It returns early, so
                // the wait and request flags keep their values.
                if (isWaiting4Card && !emvTransactionStarted && shouldStartTransaction) {
                    if (readerListener != null) {
                        readerListener.onEvent(ReaderListener.ReaderEvent.CARD_TIMEOUT);
                    }
                    return;
                } else {
                    res = ReaderListener.TransactionResult.CANCEL;
                }
            } else if (transactionResult == BBDeviceController.TransactionResult.CAPK_FAIL) {
                res = ReaderListener.TransactionResult.CAPK_FAIL;
            } else if (transactionResult == BBDeviceController.TransactionResult.CARD_BLOCKED) {
                res = ReaderListener.TransactionResult.CARD_BLOCKED;
            } else if (transactionResult == BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED) {
                res = ReaderListener.TransactionResult.CARD_NOT_SUPPORTED;
            } else if (transactionResult == BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED) {
                res = ReaderListener.TransactionResult.CONDITION_NOT_SATISFIED;
            } else if (transactionResult == BBDeviceController.TransactionResult.DECLINED) {
                res = ReaderListener.TransactionResult.DECLINED;
            } else if (transactionResult == BBDeviceController.TransactionResult.DEVICE_ERROR) {
                res = ReaderListener.TransactionResult.DEVICE_ERROR;
            } else if (transactionResult == BBDeviceController.TransactionResult.APPROVED) {
                res = ReaderListener.TransactionResult.APPROVED;
            } else if (transactionResult == BBDeviceController.TransactionResult.INVALID_ICC_DATA) {
                res = ReaderListener.TransactionResult.INVALID_ICC_DATA;
            } else if (transactionResult == BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA) {
                res = ReaderListener.TransactionResult.MISSING_MANDATORY_DATA;
            } else if (transactionResult == BBDeviceController.TransactionResult.NO_EMV_APPS) {
                res = ReaderListener.TransactionResult.NO_EMV_APPS;
            } else if (transactionResult == BBDeviceController.TransactionResult.NOT_ICC) {
                res = ReaderListener.TransactionResult.NOT_ICC;
            } else if (transactionResult == BBDeviceController.TransactionResult.TERMINATED) {
                res = ReaderListener.TransactionResult.TERMINATED;
            } else if (transactionResult == BBDeviceController.TransactionResult.ICC_CARD_REMOVED) {
                res = ReaderListener.TransactionResult.ICC_CARD_REMOVED;
            } else if (transactionResult == BBDeviceController.TransactionResult.SELECT_APP_FAIL) {
                res = ReaderListener.TransactionResult.SELECT_APP_FAIL;
            } else if (transactionResult == BBDeviceController.TransactionResult.CARD_SCHEME_NOT_MATCHED) {
                res = ReaderListener.TransactionResult.CARD_SCHEME_NOT_MATCHED;
            }
            // Cleared only for results that reach onEMVFinished, so a new card request needs
            // requestInsertCard after this.
            isWaiting4Card = false;
            shouldStartTransaction = false;
            if ( readerListener != null) {
                readerListener.onEMVFinished(res, mBatchData);
            }
        }
    }

    /**
     * Stored for the onEMVFinished that follows; ignored when stopped or paused.
     */
    @Override
    public void onReturnBatchData(String tlv) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnBatchData: " + tlv);
            }
            mBatchData = tlv;
        }
    }

    /**
     * Reversal data, ICC power results, APDU results and card data are only logged.
     */
    @Override
    public void onReturnReversalData(String tlv) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnReversalData");
            }
        }
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String response, String ksn, int length) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnPowerOnIccResult");
            }
        }
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnPowerOffIccResult");
            }
        }
    }

    /**
     * NFC data exchange and detection results are ignored.
     */
    @Override
    public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {

    }

    @Override
    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data) {

    }

    @Override
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnApduResult");
            }
        }
    }

    @Override
    public void onReturnEmvCardDataResult(boolean result, String cardData) {

        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnEmvCardDataResult");
            }
        }
    }

    /**
     * The listener's choice is awaited on a new thread, so a blocking onSelectApplication does not
     * hold up the controller's callback. A reply of 9999 cancels the selection; any other value is
     * passed to selectApplication.
     */
    @Override
    public void onRequestSelectApplication(final ArrayList<String> applications) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onRequestSelectApplication");
            }
            // Application selection means the card is in an EMV flow, which blocks new card
            // requests.
            emvTransactionStarted = true;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if ( readerListener != null) {
                        int response = readerListener.onSelectApplication(applications);
                        if (PaymentController.DEBUG) {
                            Log.d(getLogTag(), "onRequestSelectApplication result = " + response);
                        }
                        if (response == 9999) {
                            deviceController.cancelSelectApplication();
                            if (PaymentController.DEBUG) {
                                Log.d(getLogTag(), "onRequestSelectApplication canceled!");
                            }
                        } else {
                            deviceController.selectApplication(response);
                            if (PaymentController.DEBUG) {
                                Log.d(getLogTag(), "onRequestSelectApplication selected!");
                            }
                        }
                    } else if (PaymentController.DEBUG) {
                        Log.d(getLogTag(), "onRequestSelectApplication readerListener = null!");
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Sends the amount when the reader asks for it. A zero amount cancels the request and ends the
     * flow with ZERO_TRAN_EMV.
     */
    @Override
    public void onRequestSetAmount() {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onRequestSetAmount");
            }
            if (mAmount != 0) {
                // With NFC off, the flow is marked as started here. With NFC on, the decision is
                // left to onRequestOnlineProcess, which sends onNFCDetected only if the flow had
                // not yet started.
                if ( !acceptNFC) {
                    emvTransactionStarted = true;
                }
                String currency;
                // With no currency name set, the characters come from the currencyId entry in the
                // package-named private preferences, defaulting to "". Otherwise the trimmed name
                // is cut to at most 3 characters; for example, " abcd " gives "abc".
                if( null == mCurrencyName ) {
                    SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                    currency = preferences.getString("currencyId", "");
                } else {
                    String trimmedCurrencyName = mCurrencyName.trim();
                    currency = trimmedCurrencyName.substring(0, Math.min(trimmedCurrencyName.length(), 3));
                }

                BBDeviceController.CurrencyCharacter[] currencyChars = null;
                // An empty string leaves currencyChars null. Each character is upper-cased and
                // looked up by name among the CurrencyCharacter constants, so "abc" gives A, B and
                // C.
                if ( !currency.equals("")) {
                    currencyChars = new BBDeviceController.CurrencyCharacter[currency.length()];
                    for (int i = 0; i < currency.length(); i++) {
                        currencyChars[i] = BBDeviceController.CurrencyCharacter.valueOf(String.valueOf(currency.charAt(i)).toUpperCase());
                    }
                }

                // Default for zero decimals: the amount is truncated to a whole number and the
                // pattern is "0". For example, 12.7 gives "12".
                String amount = String.format("%d", (long)mAmount);
                String amountCurrency = "0";
                // With decimals, the pattern is "0." followed by that many zeros, and the amount
                // is rounded to that many places with a '.' separator. For example, decimalsCount
                // 2 and 12.5 give "12.50" and "0.00".
                if ( decimalsCount > 0) {
                    StringBuilder sb = new StringBuilder(decimalsCount + 2);
                    sb.append('0').append('.');
                    for(int i=0;i < decimalsCount;i++) {
                        sb.append('0');
                    }
                    amountCurrency = sb.toString();
                    amount = String.format(Locale.US, "%." + decimalsCount + "f", mAmount);
                }

                deviceController.setAmount(amount, amountCurrency, mCurrency, transactionType, currencyChars);

            } else {
                deviceController.cancelSetAmount();
                if ( readerListener != null) {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
                }
            }
        }
    }

    /**
     * The PIN request is only passed to the listener.
     */
    @Override
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onRequestPinEntry");
            }
            if ( readerListener != null) {
                readerListener.onPinRequest();
            }
        }
    }

    /**
     * Hands the card's TLV to the listener for online processing on a new thread and returns the
     * listener's reply to the reader. If the listener throws, the reply stays null and is still
     * sent.
     */
    @Override
    public void onRequestOnlineProcess(final String tlv) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onRequestOnlineProcess : " + tlv);
            }
            isWaiting4Card = false;
            // The earlier value shows whether this is the first sign of a card. If it is, and NFC
            // is accepted and supported, onNFCDetected is sent before online processing.
            boolean wasEmvStarted = emvTransactionStarted;
            emvTransactionStarted = true;
            if ( !wasEmvStarted && acceptNFC && isNFCSupported()) {
                if ( readerListener != null) {
                    readerListener.onNFCDetected();
                }
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    String tlv2 = null;
                    try {
                        if ( readerListener == null) {
                            tlv2 = null;
                        } else {
                            tlv2 = readerListener.onProcessOnline(tlv);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // Rechecked after the listener returns, because the reader may have been
                    // paused or stopped in the meantime.
                    if ( !isStopped && !isPaused && deviceController != null) {
                        deviceController.sendOnlineProcessResult(tlv2);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Answers the reader's time request in the same 12-digit format used when starting EMV. As in
     * onRequestSetAmount, the flow is marked started only when NFC is off.
     */
    @Override
    public void onRequestTerminalTime() {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onRequestTerminalTime");
            }
            if ( !acceptNFC) {
                emvTransactionStarted = true;
            }
            String terminalTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
            deviceController.sendTerminalTime(terminalTime);
        }
    }

    /**
     * Display requests are only logged.
     */
    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText msgId) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onRequestDisplayText: " + msgId);
            }
        }
    }

    @Override
    public void onRequestClearDisplay() {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onRequestClearDisplay");
            }
        }
    }

    /**
     * Final confirmation is answered with true without asking the listener, and the flow is marked
     * started.
     */
    @Override
    public void onRequestFinalConfirm() {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onRequestFinalConfirm");
            }
            emvTransactionStarted = true;
            deviceController.sendFinalConfirmResult(true);
        }
    }

    /**
     * Reported as 0 percent followed by LOW_BATTERY.
     */
    @Override
    public void onBatteryLow(BBDeviceController.BatteryStatus status) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onBatteryLow");
            }
            if ( readerListener != null) {
                readerListener.onBatteryStatus(0);
                readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
            }
        }
    }

    /**
     * Applies to links other than wireless and USB. It clears the link and EMV flags and reports a
     * disconnection.
     */
    @Override
    public void onNoAudioDeviceDetected() {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onNoAudioDeviceDetected");
            }
            if ( !isWireless() && !usbMode) {
                isConnectionInProgress = false;
                emvTransactionStarted = false;
                isDeviceHere = false;
                if ( readerListener != null) {
                    readerListener.onConnectionChanged(false);
                }
            }
        }
    }

    /**
     * Stores the probe result even while stopped or paused. When the reader is present, running
     * and outside an EMV flow, init starts and device info is requested 500 ms later on another
     * thread, after rechecking the state.
     */
    @Override
    public void onDeviceHere(boolean isDeviceHere) {
        this.isDeviceHere = isDeviceHere;
        this.isConnectionInProgress = false;
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onDeviceHere " + isDeviceHere);
            }
            if ( readerListener != null) {
                readerListener.onConnectionChanged(isDeviceHere);
            }
            // if device is here. get the info
            if ( !emvTransactionStarted && null != deviceController && isDeviceHere) {
                if ( null != readerListener) {
                    readerListener.onStartInit();
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                            if ( !isStopped && !isPaused) {
                                deviceController.getDeviceInfo();
                            }
                        } catch (Exception e) {
                            Log.e(getLogTag(), e.toString());
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Central error handler. Busy or unavailable commands retry the card request with a growing
     * delay, or request device info again. A timeout or an uninitialised link schedules a
     * reconnect after 3 s. Link-start failures reset the link and reconnect. Any other error
     * abandons the wanted transaction, reports it, and on non-wireless links retries the card
     * request.
     */
    @Override
    public void onError(final BBDeviceController.Error error, final String message) {
        // Cleared even while stopped or paused, so that a later connect() is not blocked.
        isConnectionInProgress = false;
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onError: " + error.toString() + " | " + message);
            }
            // Any error ends the card wait. The old value decides below whether to wait before
            // asking for device info.
            final boolean wasWaiting4Card = isWaiting4Card;
            isWaiting4Card = false;
            if (error == BBDeviceController.Error.DEVICE_BUSY
                    || error == BBDeviceController.Error.CMD_NOT_AVAILABLE) {
                // A positive counter means a card request was issued recently. The retry waits 300
                // ms plus 100 ms per request, for example 400 ms after the first and 800 ms once
                // capped at 5. It gives up if the counter was reset meanwhile or the thread was
                // interrupted.
                if (waitingForCheckCard > 0) {
                    checkCardRetryThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                try {
                                    Thread.sleep(300 + waitingForCheckCard * 100);
                                } catch (InterruptedException e) {
                                    return;
                                }
                                if (waitingForCheckCard > 0) {
                                    requestInsertCard();
                                }
                            } finally {
                                // Cleared when the retry thread finishes, whether it retried,
                                // skipped or was interrupted.
                                checkCardRetryThread = null;
                            }
                        }
                    });
                    checkCardRetryThread.start();
                } else {
                    // With no card request pending: if connected and no card wait was active, the
                    // callback thread waits 500 ms before re-requesting device info. An interrupt
                    // abandons the request.
                    if (isConnected() && !wasWaiting4Card) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    deviceController.getDeviceInfo();
                }
            } else if ((error == BBDeviceController.Error.TIMEOUT)
                    || (error == BBDeviceController.Error.COMM_LINK_UNINITIALIZED)
                    || (error == BBDeviceController.Error.FAIL_TO_START_SERIAL &&
                        isSerial())) {
                // An uninitialised link also counts as a disconnect and is reported to the
                // listener. After 3 s, the reconnect runs only for wireless or serial links that
                // are still running, unpaused and disconnected.
                if (error == BBDeviceController.Error.COMM_LINK_UNINITIALIZED) {
                    isDeviceHere = false;
                    if (readerListener != null) {
                        readerListener.onConnectionChanged(false);
                    }
                }
                // Interrupting the earlier attempt ends its sleep, so only the newest reconnect
                // can call connect().
                if (null != reconnectThread) {
                    reconnectThread.interrupt();
                }
                reconnectThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            if ( !isStopped && !isPaused && !isConnected() && (isWireless() || isSerial())) {
                                connect();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                });
                reconnectThread.start();
            } else {
                if (error == BBDeviceController.Error.COMM_LINK_UNINITIALIZED) {
                    isDeviceHere = false;
                }
                // Link-start failures are handled on a new thread. The link is torn down for its
                // mode, and connect() runs again after 500 ms if the reader is still running and
                // unpaused.
                if ((error == BBDeviceController.Error.FAIL_TO_START_BT) ||
                        error == BBDeviceController.Error.USB_DEVICE_NOT_FOUND ||
                        error == BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if ( !isStopped) {
                                    if (error ==
                                            BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE) {
                                        // For these message prefixes, the reader is marked present
                                        // and init restarts with device info, with no reconnect.
                                        // Any other message under this error disconnects and then
                                        // reconnects.
                                        if (message.startsWith("Cannot connect bluetooth again")
                                                || message.startsWith("Cannot start audio again")
                                                || message.startsWith("Cannot start USB again")) {
                                            isDeviceHere = true;
                                            if (readerListener != null) {
                                                readerListener.onStartInit();
                                            }
                                            deviceController.getDeviceInfo();
                                            return;
                                        }
                                        disconnect();
                                    } else if (isConnected()) {
                                        // Torn down only if the link was marked up.
                                        // FAIL_TO_START_BT uses disconnectBT; USB_DEVICE_NOT_FOUND
                                        // uses the stop call for the current mode.
                                        if (error == BBDeviceController.Error.FAIL_TO_START_BT) {
                                            deviceController.disconnectBT();
                                        } else if (usbMode) {
                                            deviceController.stopUsb();
                                        } else if (isSerial()) {
                                            deviceController.stopSerial();
                                        } else {
                                            deviceController.stopAudio();
                                        }
                                    }
                                }
                                // Runs after the teardown, and also when the reader was stopped or
                                // not connected; the state check below then decides whether to
                                // reconnect.
                                Thread.sleep(500);
                                if ( !isStopped && !isPaused) {
                                    connect();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    // Other errors abandon the wanted transaction once. The listener gets onError,
                    // and if an EMV flow was under way, onEMVFinished follows from a new thread
                    // with the error mapped to a result, or ERROR for errors not mapped.
                    if (shouldStartTransaction) {
                        shouldStartTransaction = false;
                        if ( readerListener != null) {
                            readerListener.onError();
                        }
                        if (emvTransactionStarted) {
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    if ( !isStopped && !isPaused) {
                                        ReaderListener.TransactionResult res = ReaderListener.TransactionResult.ERROR;
                                        if (error == BBDeviceController.Error.CMD_NOT_AVAILABLE) {
                                            res = ReaderListener.TransactionResult.CMD_NOT_AVAILABLE;
                                        } else if (error == BBDeviceController.Error.TIMEOUT) {
                                            res = ReaderListener.TransactionResult.TIMEOUT;
                                        } else if (error == BBDeviceController.Error.DEVICE_BUSY) {
                                            res = ReaderListener.TransactionResult.DEVICE_BUSY;
                                        } else if (error == BBDeviceController.Error.INPUT_OUT_OF_RANGE) {
                                            res = ReaderListener.TransactionResult.INPUT_OUT_OF_RANGE;
                                        } else if (error == BBDeviceController.Error.INPUT_INVALID_FORMAT) {
                                            res = ReaderListener.TransactionResult.INPUT_INVALID_FORMAT;
                                        } else if (error == BBDeviceController.Error.INPUT_INVALID) {
                                            res = ReaderListener.TransactionResult.INPUT_INVALID;
                                        } else if (error == BBDeviceController.Error.CASHBACK_NOT_SUPPORTED) {
                                            res = ReaderListener.TransactionResult.CASHBACK_NOT_SUPPORTED;
                                        } else if (error == BBDeviceController.Error.CRC_ERROR) {
                                            res = ReaderListener.TransactionResult.CRC_ERROR;
                                        } else if (error == BBDeviceController.Error.COMM_ERROR) {
                                            res = ReaderListener.TransactionResult.COMM_ERROR;
                                        }
                                        if ( readerListener != null) {
                                            readerListener.onEMVFinished(res, mBatchData);
                                        }
                                    }
                                }
                            });
                            t.start();
                        }
                    }
                    // Non-wireless links also end the EMV flow, wait 500 ms, and repeat the card
                    // request. They skip the repeat if the error was INPUT_INVALID, an EMV flow
                    // had been under way, or no card request was pending.
                    if ( !isWireless()) { // for non-wireless readers restart the request
                        boolean wasEmvStarted = emvTransactionStarted;
                        emvTransactionStarted = false;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if( !(error == BBDeviceController.Error.INPUT_INVALID
                                || wasEmvStarted
                                || waitingForCheckCard <= 0)) {
                            requestInsertCard();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a card read. It does nothing while stopped, paused, in an EMV flow or already waiting
     * for a card. A disconnected audio reader is restarted instead. Otherwise a checkCard or
     * startEmv request is sent, with a mode that follows the accepted and supported inputs.
     */
    @Override
    public void requestInsertCard() {
        if ( !isStopped && !isPaused) {
            if ( !emvTransactionStarted && !isWaiting4Card) {
                if (PaymentController.DEBUG) {
                    Log.d(getLogTag(), "requestInsertCard");
                }
                shouldStartTransaction = true;
                // Records repeated requests with a cap: the sixth and later calls keep the counter
                // at 5.
                waitingForCheckCard = Math.min(5, waitingForCheckCard + 1);

                if (deviceController != null) {
                    // A disconnected audio reader is restarted and probed instead of being asked
                    // for a card, with 300 ms between stopping and restarting audio. A
                    // disconnected USB reader gets nothing.
                    if ( !isWireless() && !isSerial() && !isConnected()) {
                        if ( !usbMode) {
                            deviceController.stopAudio();
                            try {
                                Thread.sleep(300);
                                deviceController.setDetectAudioDevicePlugged(true);
                                if (config != null) {
                                    deviceController.setAudioAutoConfig(config);
                                }
                                deviceController.startAudio();
                                deviceController.isDeviceHere();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Any pending PIN entry is cancelled before the new card request.
                        if (isWaiting4Pin) {
                            deviceController.cancelPinEntry();
                            isWaiting4Pin = false;
                        }
                        // Chip and tap are used only where the caller accepts them and the reader
                        // supports them; swipe needs only the caller's acceptance.
                        boolean allowEMV = isEMVSupported() && acceptEMV;
                        boolean allowNFC = isNFCSupported() && acceptNFC;
                        // Readers with multi-input support get one combined mode. Modes that
                        // include tap go through startEmv with the START option; the others use
                        // checkCard with the timeout.
                        if (isMultiInputSupported() && (allowEMV || allowNFC)) {
                            Hashtable<String, Object> data = new Hashtable<>();
                            if (acceptSwipe) {
                                if (allowEMV && allowNFC) {
                                    data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
                                } else if (allowEMV) {
                                    data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                                    // check card timeout in seconds
                                    data.put("checkCardTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
                                    deviceController.checkCard(data);
                                    return;
                                } else if (allowNFC) {
                                    data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_TAP);
                                } else {
                                    data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
                                    // check card timeout in seconds
                                    data.put("checkCardTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
                                    deviceController.checkCard(data);
                                    return;
                                }
                            } else {
                                if (allowEMV && allowNFC) {
                                    data.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT_OR_TAP);
                                } else if (allowEMV) {
                                    data.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT);
                                    // check card timeout in seconds
                                    data.put("checkCardTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
                                    deviceController.checkCard(data);
                                    return;
                                } else if (allowNFC) {
                                    data.put("checkCardMode", BBDeviceController.CheckCardMode.TAP);
                                } else {
                                    return;
                                }
                            }
                            data.put("emvOption", BBDeviceController.EmvOption.START);
                            deviceController.startEmv(data);
                        } else {
                            // Without multi-input support, NFC-only use (NFC accepted and chip not
                            // usable) starts a tap-only EMV. If the reader lacks NFC, the request
                            // is dropped and the flow ends with NFC_NOT_SUPPORTED.
                            if ( acceptNFC && !allowEMV) {
                                if (isNFCSupported()) {
                                    Hashtable<String, Object> data = new Hashtable<>();
                                    data.put("checkCardMode", BBDeviceController.CheckCardMode.TAP);
                                    data.put("emvOption", BBDeviceController.EmvOption.START);
                                    deviceController.startEmv(data);
                                } else {
                                    shouldStartTransaction = false;
                                    waitingForCheckCard = 0;
                                    if ( readerListener != null) {
                                        readerListener.onEMVFinished(ReaderListener.TransactionResult.NFC_NOT_SUPPORTED, null);
                                    }
                                }
                            } else {
                                Hashtable<String, Object> data = new Hashtable<>();
                                // Otherwise the checkCard mode follows only the caller's acceptEMV
                                // and acceptSwipe. If neither is set, nothing is sent.
                                if (acceptEMV) {
                                    data.put("checkCardMode", acceptSwipe ? BBDeviceController.CheckCardMode.SWIPE_OR_INSERT
                                            : BBDeviceController.CheckCardMode.INSERT);
                                } else if (acceptSwipe) {
                                    data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
                                } else {
                                    return;
                                }
                                // check card timeout in seconds
                                data.put("checkCardTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
                                deviceController.checkCard(data);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks a PIN as pending, so that onReturnPinEntryResult forwards the result, and starts PIN
     * entry with the 120-second timeout.
     */
    @Override
    public void requestPin() {
        if (PaymentController.DEBUG) {
            Log.d(getLogTag(), "requestPin");
        }
        isWaiting4Pin = true;
        Hashtable<String, Object> params = new Hashtable<String, Object>(2);
        params.put("pinEntryTimeout", PIN_ENTRY_TIMEOUT);
        deviceController.startPinEntry(params);
    }

    /**
     * Restarts the init sequence by sending onStartInit and asking the reader for device info.
     */
    @Override
    public void cancelRequestPin() {
        if (PaymentController.DEBUG) {
            Log.d(getLogTag(), "cancelRequestPin");
        }
        if (null != readerListener) {
            readerListener.onStartInit();
        }
        deviceController.getDeviceInfo();
    }

    @Override
    public void onReturnAmountConfirmResult(boolean isSuccess) {

    }

    @Override
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult,
                                       Hashtable<String, String> decodeData) {
        if ( !isStopped && !isPaused) {
            if (PaymentController.DEBUG) {
                Log.d(getLogTag(), "onReturnPinEntryResult(" + pinEntryResult + ")");
            }
            // The flag is cleared first in either case. A result that arrives with no pending PIN,
            // such as one following a cancel from pause, is not forwarded.
            boolean wasWaiting4Pin = isWaiting4Pin;
            isWaiting4Pin = false;
            if ( readerListener != null && wasWaiting4Pin) {
                if(pinEntryResult == BBDeviceController.PinEntryResult.ENTERED) {
                    // An entered PIN is sent as the ksn followed directly by the encrypted PIN
                    // block.
                    String ksn = decodeData.get("ksn");
                    String epb = decodeData.get("epb");
                    readerListener.onPinEntered(ksn + epb);
                } else {
                    // Any result other than ENTERED is reported as a cancel key press.
                    readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
                }
            }
        }
    }

    /**
     * Print, amount, GPRS, Wi-Fi and Bluetooth scan callbacks are ignored.
     */
    @Override
    public void onWaitingReprintOrPrintNext() {

    }

    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {

    }

    @Override
    public void onReturnAmount(Hashtable<String, String> amounts) {

    }

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> tags) {

    }

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> tags) {

    }

    @Override
    public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> settings) {

    }

    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> devices) {

    }

    @Override
    public void onBTScanTimeout() {

    }

    @Override
    public void onBTScanStopped() {

    }

    /**
     * Bluetooth link up on a wireless reader: it is marked present, and if running the connection
     * is reported and init starts. Device info is requested after 500 ms on another thread,
     * provided the state check passes.
     */
    @Override
    public void onBTConnected(BluetoothDevice bluetoothDevice) {
        if (isWireless()) {
            this.isDeviceHere = true;
            isConnectionInProgress = false;
            if ( !isStopped && !isPaused) {
                if (PaymentController.DEBUG) {
                    Log.d(getLogTag(), "onConnected");
                }
                if ( readerListener != null) {
                    readerListener.onConnectionChanged(true);
                }
                if ( null != readerListener) {
                    readerListener.onStartInit();
                }
                // if wireless device is here. get the info
                if (null != deviceController) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if ( !isStopped && !isPaused) {
                                    Thread.sleep(500);
                                    deviceController.getDeviceInfo();
                                }
                            } catch (Exception e) {
                                Log.e(getLogTag(), e.toString());
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Marks the wireless reader gone and ends any EMV flow. If running, it reports the
     * disconnection and tries to reconnect after 500 ms, replacing any earlier reconnect thread.
     */
    @Override
    public void onBTDisconnected() {
        if (isWireless()) {
            isDeviceHere = false;
            isConnectionInProgress = false;
            emvTransactionStarted = false;
            if ( !isStopped && !isPaused) {
                if (PaymentController.DEBUG) {
                    Log.d(getLogTag(), "onBTDisconnected");
                }
                if ( readerListener != null) {
                    readerListener.onConnectionChanged(false);
                }
                if (null != reconnectThread) {
                    reconnectThread.interrupt();
                }
                reconnectThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                            if ( !isStopped && !isPaused && !isConnected() && isWireless() && !isStopped) {
                                connect();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                });
                reconnectThread.start();
            }
        }
    }

    /**
     * Serial link up: handled like onBTConnected but without onStartInit, and its log line is
     * written whether or not debug is enabled.
     */
    @Override
    public void onSerialConnected() {
        if (isSerial()) {
            isDeviceHere = true;
            isConnectionInProgress = false;
            if ( !isStopped && !isPaused) {
                Log.d(getLogTag(), "onConnected");
                if (readerListener != null) {
                    readerListener.onConnectionChanged(true);
                }
                // if device is here. get the info
                if (null != deviceController) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!isStopped && !isPaused) {
                                    Thread.sleep(500);
                                    deviceController.getDeviceInfo();
                                }
                            } catch (Exception e) {
                                Log.e(getLogTag(), e.toString());
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Serial link down: clears the link and EMV flags and, if running, reports the disconnection.
     * No reconnect is scheduled here.
     */
    @Override
    public void onSerialDisconnected() {
        if (isSerial()) {
            isDeviceHere = false;
            emvTransactionStarted = false;
            isConnectionInProgress = false;
            if ( !isStopped && !isPaused) {
                Log.i(getLogTag(), "onUsbDisconnected");
                if ( readerListener != null) {
                    readerListener.onConnectionChanged(false);
                }
            }
        }
    }

    /**
     * USB link up: marks the reader present, reports it, starts init and requests device info
     * after 500 ms, as for Bluetooth.
     */
    @Override
    public void onUsbConnected() {
        if (usbMode) {
            this.isDeviceHere = true;
            isConnectionInProgress = false;
            if ( !isStopped && !isPaused) {
                if (PaymentController.DEBUG) {
                    Log.d(getLogTag(), "onConnected");
                }
                if ( readerListener != null) {
                    readerListener.onConnectionChanged(true);
                }
                if ( null != readerListener) {
                    readerListener.onStartInit();
                }
                // if device is here. get the info
                if (null != deviceController) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if ( !isStopped && !isPaused) {
                                    Thread.sleep(500);
                                    deviceController.getDeviceInfo();
                                }
                            } catch (Exception e) {
                                Log.e(getLogTag(), e.toString());
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * USB link down: clears the link and EMV flags and, if running, reports the disconnection. No
     * reconnect is scheduled here.
     */
    @Override
    public void onUsbDisconnected() {
        if (usbMode) {
            isDeviceHere = false;
            isConnectionInProgress = false;
            emvTransactionStarted = false;
            if ( !isStopped && !isPaused) {
                if (PaymentController.DEBUG) {
                    Log.d(getLogTag(), "onUsbDisconnected");
                }
                if ( readerListener != null) {
                    readerListener.onConnectionChanged(false);
                }
            }
        }
    }

    /**
     * AID, CAPK, terminal setting, report, session, barcode, power, contactless indicator and VAS
     * callbacks are ignored.
     */
    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> tags) {

    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> tags) {

    }

    @Override
    public void onReturnCAPKLocation(String s) {

    }

    @Override
    public void onReturnUpdateCAPKResult(boolean b) {

    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnEmvReport(String s) {

    }

    @Override
    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {

    }

    @Override
    public void onReturnReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus, String s) {

    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> settings) {

    }

    @Override
    public void onReturnEnableInputAmountResult(boolean isSuccess) {

    }

    @Override
    public void onReturnCAPKList(List<CAPK> capkList) {

    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {

    }

    @Override
    public void onReturnDisableInputAmountResult(boolean isSuccess) {

    }

    @Override
    public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String phoneNumber) {

    }

    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {

    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {

    }

    @Override
    public void onRequestDisplayAsterisk(int count) {

    }

    @Override
    public void onRequestPrintData(int index, boolean isReprint) {

    }

    @Override
    public void onPrintDataCancelled() {

    }

    @Override
    public void onPrintDataEnd() {

    }

    @Override
    public void onSessionInitialized() {

    }

    @Override
    public void onSessionError(BBDeviceController.SessionError sessionError, String errorMessage) {

    }

    @Override
    public void onBarcodeReaderConnected() {

    }

    @Override
    public void onBarcodeReaderDisconnected() {

    }

    @Override
    public void onReturnBarcode(String barcode) {

    }

    @Override
    public void onDeviceReset() {

    }

    @Override
    public void onPowerButtonPressed() {

    }

    @Override
    public void onPowerDown() {

    }

    @Override
    public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) {

    }

    @Override
    public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {

    }

    @Override
    public void onReturnVasResult(BBDeviceController.VASResult result, Hashtable<String, Object> data) {

    }

    @Override
    public void onEnterStandbyMode() {

    }

    @Override
    public void onReturnControlLEDResult(boolean isSuccess, String errorMessage) {

    }

    /**
     * configTerminal, the account-selection callbacks and onRequestStartEmv do nothing in this
     * class.
     */
    @Override
    public void configTerminal(Hashtable<String, String> data) {
    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean isSuccess) {
    }

    @Override
    public void onReturnAccountSelectionResult(
            BBDeviceController.AccountSelectionResult accountSelectionResult,
            int selectedAccountType) {
    }

    @Override
    public void onReturnDisableAccountSelectionResult(boolean isSuccess) {
    }

    @Override
    public void onRequestStartEmv() {
    }

}

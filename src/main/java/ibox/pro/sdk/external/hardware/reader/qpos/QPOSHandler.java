/*
 * Bridges a Bluetooth card reader, driven through QPOSService, to the SDK's IReaderHandler
 * contract and its ReaderListener callbacks. SDK calls such as start, setAmount, requestInsertCard
 * and startEMVTransaction set flags and issue service commands. The service answers through the
 * QPOSServiceListener callbacks on the handler thread, and those callbacks turn device results
 * into listener events. The volatile isStopped and isPaused flags gate every SDK command and most
 * callbacks, which then return without touching the listener. Connection attempts run on
 * short-lived threads that share connectionLock and are limited by isConnectionInProgress.
 * Disconnects, no-device reports and some errors schedule a reconnect.
 */
package ibox.pro.sdk.external.hardware.reader.qpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.QPOSService.CardTradeMode;
import com.gardazo.xpos.QPOSService.CommunicationMode;
import com.gardazo.xpos.QPOSService.QPOSServiceListener;

import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.ReaderListener.ReaderEvent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import static ibox.pro.sdk.external.PaymentController.DEBUG;

public class QPOSHandler implements IReaderHandler, QPOSServiceListener {
    protected Context mContext;
    /**
     * Service singleton for Bluetooth mode, taken from getService; every reader command goes
     * through it.
     */
    protected QPOSService pos;
    /**
     * Handler on handlerThread's looper. start passes it to initListener, so the service delivers
     * its callbacks on that thread.
     */
    protected Handler handler;
    /**
     * Quit in stop and replaced there by an unstarted thread, which start launches before binding
     * again.
     */
    private HandlerThread handlerThread;
    protected String btAddress;
    /**
     * Volatile because worker threads, such as online processing and application selection, read
     * it while setListener may replace it.
     */
    protected volatile ReaderListener readerListener = null;

    public static final String logTag = "QPOS";

    private volatile boolean isPaused;
    /**
     * Starts true, so every SDK command and most callbacks are ignored until start runs.
     */
    private volatile boolean isStopped = true;
    /**
     * Set by initChipTransaction and by the EMV callbacks; cleared by finalizeTransaction and
     * stop. It decides whether a CANCEL result or an error is reported as an EMV outcome or as a
     * cancelled card wait, and whether resume re-queries device info.
     */
    private boolean emvTransactionStarted;
    /**
     * Count of outstanding card checks, capped at 5 by requestInsertCard. Reset to 0 by any trade
     * result, by resume, by stop and by a command timeout during a card wait. While it is
     * positive, a DEVICE_RESET error retries the card check instead of reconnecting.
     */
    private int waitingForCheckCard = 0;
    /**
     * Set when a card wait or chip transaction begins. Cleared by a final transaction result that
     * is not a pre-EMV cancel, by stop, and by the generic branch of onError, so that branch
     * reports at most once until the flag is set again.
     */
    private boolean shouldStartTransaction;
    /**
     * acceptSwipe, acceptEMV and acceptNFC together choose the CardTradeMode in requestInsertCard.
     * Swipe starts enabled; the other two start disabled.
     */
    private boolean acceptSwipe = true;
    private boolean acceptEMV = false;
    private boolean acceptNFC = false;
    /**
     * Set by requestPin. onReturnGetPinResult forwards a PIN only while this is set, and
     * requestInsertCard first cancels a pending PIN entry.
     */
    private volatile boolean isWaiting4Pin;
    /**
     * Filled from the NOTUP entry of setCustomReaderParams; it selects the NOTUP variant when all
     * three input methods are allowed.
     */
    private boolean notup = false;

    /**
     * Stays null when the SDK type has no mapping; it is passed unchanged to pos.setAmount.
     */
    private QPOSService.TransactionType transactionType;
    /**
     * Numeric currency code. onRequestSetAmount prepends one zero before sending it, so 810 goes
     * out as 0810.
     */
    private String mCurrency = null;
    private String mCurrencyName = null;
    /**
     * TLV received in onRequestBatchData and attached to every EMV result in
     * onRequestTransactionResult. Cleared when a chip transaction starts and on stop.
     */
    private String mBatchData = null;
    private String mDisplayTextString = "";
    private Date transactionStartDate = new Date();

    /**
     * decimalsCount and mAmount hold the amount in major units and its precision.
     * onRequestSetAmount scales one by the other into minor units, and a zero amount ends the flow
     * as a zero transaction.
     */
    private int decimalsCount = 2;
    private double mAmount = 0d;

    /**
     * While set, connect starts no second attempt. onRequestQposConnected, the no-device
     * callbacks, or an attempt abandoned after stop or pause clear it.
     */
    private volatile boolean isConnectionInProgress;
    /**
     * Both the delayed connect worker and the post-disconnect delay hold this lock, so a reconnect
     * waits until the disconnect pause has passed.
     */
    private final Object connectionLock = new Object();

    /**
     * Leaves pos, handler, handlerThread and the context unset, apart from the field initializers.
     */
    protected QPOSHandler() {
    }

    /**
     * Obtains the service, hands it the context and starts a dedicated HandlerThread whose looper
     * backs handler. The reader itself is not contacted until start.
     */
    public QPOSHandler(Context context, String address, ReaderListener listener) {
        pos = getService();
        pos.setContext(context);
        btAddress = address;
        mContext = context;
        handlerThread = new HandlerThread("ServiceStartArguments");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        setListener(listener);
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public void setListener(ReaderListener listener) {
        this.readerListener = listener;
    }

    /**
     * Overridable factory called first by the public constructor, so a subclass can supply a
     * service in another communication mode.
     */
    protected QPOSService getService() {
        return QPOSService.getInstance(CommunicationMode.BLUETOOTH);
    }

    /**
     * Returns at once while an attempt is in progress. Otherwise a worker thread takes
     * connectionLock and waits 2 s. If the handler was stopped or paused in the meantime, it
     * clears the flag and gives up; if not, it asks the service to connect to btAddress.
     */
    protected synchronized void connect() {
        if (!isConnectionInProgress) {
            Log.d(logTag, "Connect");
            isConnectionInProgress = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (connectionLock) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (isStopped || isPaused) {
                            isConnectionInProgress = false;
                            return;
                        }
                        // The flag stays set until the service reports a connection or no device.
                        pos.connectBluetoothDevice(true, 25, 3, btAddress);
                    }
                }
            }).start();
        }
    }

    /**
     * Drops the link at once. A worker thread then holds connectionLock for 2 s, so a connect
     * issued right after waits out that delay plus its own 2 s before dialing.
     */
    protected void disconnect() {
        pos.disconnectBT();

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (connectionLock) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void setAmount(IReaderHandler.ChipTransactionType transactionType, double amount, String currency, int dcmCount) {
        if (DEBUG) Log.d(logTag, "setAmount " + transactionType + " " + amount + ", " + currency + ", " + decimalsCount);
        mAmount = amount;
        mCurrency = currency;
        decimalsCount = dcmCount;
        if (transactionType != null) {
            switch (transactionType) {
                case CANCEL:
                case RETURN:
                    this.transactionType = QPOSService.TransactionType.REFUND;
                    break;
                case SALE:
                    this.transactionType = QPOSService.TransactionType.GOODS;
                    break;
                default:
                    this.transactionType = null;
            }
        } else {
            this.transactionType = null;
        }
    }

    @Override
    public void start() {
        // An already running handler is only resumed if it is paused; a second start does nothing
        // else.
        if (!isStopped) {
            if (isPaused)
                resume();
            return;
        }

        // The callback thread quit by stop() is replaced by a fresh one before binding.
        if (handlerThread != null && handlerThread.getState() == Thread.State.NEW) {
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        // Clears the amount, currency and type left from an earlier session; the precision goes
        // back to 2.
        setAmount(null, 0, null, 2);
        // From here on the service delivers its callbacks on handler's thread, using the looper
        // started just above.
        pos.initListener(handler, this);

        isPaused = false;
        acceptNFC = false;
        waitingForCheckCard = 0;
        shouldStartTransaction = true;
        // Cleared before connect, because the connect worker abandons the attempt if it still sees
        // the handler stopped.
        isStopped = false;
        if (DEBUG) Log.d(logTag, "Started");
        connect();
    }

    @Override
    public void stop() {
        // Ignored when already stopped. isStopped is set first, so callbacks arriving during
        // teardown return early.
        if (!(isStopped)) {

            isStopped = true;
            waitingForCheckCard = 0;
            acceptNFC = false;
            shouldStartTransaction = false;
            emvTransactionStarted = false;
            isWaiting4Pin = false;
            mBatchData = null;
            setAmount(null, 0, null, 2);
            // The device is reset before the link is dropped, which abandons any card check or EMV
            // flow in progress.
            pos.resetQPOS();
            disconnect();
            if (handlerThread != null) {
                // A quit HandlerThread cannot be restarted, so an unstarted replacement is kept
                // for start to launch. handler keeps pointing at the quit looper until then.
                handlerThread.quit();
                handlerThread = new HandlerThread("ServiceStartArguments");
            }
            if (DEBUG) Log.d(logTag, "Stopped");
        }
    }

    @Override
    public void pause() {
        // Keeps the link up. It only cancels a pending PIN, amount or application prompt on a
        // connected device, and resets the device only when a card check or PIN entry is
        // outstanding.
        if (isStopped || isPaused)
            return;

        if (DEBUG) Log.d(logTag, "Pause");

        isPaused = true;

        if (isConnected()) {
            pos.cancelPin();
            pos.cancelSetAmount();
            pos.cancelSelectEmvApp();

            if (waitingForCheckCard > 0 || isWaiting4Pin) {
                pos.resetQPOS();
            }
        }
    }

    @Override
    public void resume() {
        // Does nothing unless the handler is running and paused.
        if (isStopped || !isPaused)
            return;

        if (DEBUG) Log.d(logTag, "Resume");
        isPaused = false;
        // Card checks from before the pause are forgotten, so a later DEVICE_RESET reconnects
        // instead of retrying a card check.
        waitingForCheckCard = 0;

        // If the link was lost during the pause, it is reopened. Otherwise, outside an EMV
        // transaction, device info is requested, and its result ends with onStopInit.
        if (!isConnected())
            connect();
        else if (!emvTransactionStarted)
            pos.getQposInfo();

    }

    @Override
    public boolean isConnected() {
        // Reflects the service's own view of device presence, not the connection flags kept in
        // this class.
        return pos.isQposPresent();
    }

    @Override
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean isUSBSupported() {
        return false;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return false;
    }

    @Override
    public void requestInsertCard() {
        // The counter rises even when the device is absent, but the trade command is sent only to
        // a present device.
        if (isStopped || isPaused)
            return;

        if (DEBUG) Log.d(logTag, "requestInsertCard");
        // Capped at 5, so repeated requests cannot grow it without bound; any value above zero
        // counts the same in onError.
        waitingForCheckCard = Math.min(5, waitingForCheckCard + 1);
        shouldStartTransaction = true;

        if (pos != null && isConnected()) {
            // A pending PIN entry is cancelled so the device is free to wait for a card.
            if (isWaiting4Pin) {
                pos.cancelPin();
                isWaiting4Pin = false;
            }

            // set card trade mode
            CardTradeMode tradeMode;
            // With NFC off: swipe only if chip is off; insert only if chip is on and swipe is off;
            // otherwise swipe or insert. With NFC on: tap only if swipe and chip are both off;
            // otherwise all three, using the NOTUP variant when notup is set. For example, NFC on,
            // swipe off and chip on selects SWIPE_TAP_INSERT_CARD.
            if (!acceptNFC) {
                if (!acceptEMV) {
                    tradeMode = CardTradeMode.ONLY_SWIPE_CARD;
                } else if (!acceptSwipe) {
                    tradeMode = CardTradeMode.ONLY_INSERT_CARD;
                } else {
                    tradeMode = CardTradeMode.SWIPE_INSERT_CARD;
                }
            } else if (!acceptSwipe && !acceptEMV) {
                tradeMode = CardTradeMode.ONLY_TAP_CARD;
            } else if (notup) {
                tradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP;
            } else {
                tradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD;
            }
            pos.setCardTradeMode(tradeMode);

            // The outcome arrives later in onDoTradeResult.
            pos.doCheckCard();
        }
    }

    @Override
    public void onRequestSetAmount() {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestSetAmount");

        // The service asks for the amount during a trade or chip flow; the value stored by
        // setAmount or initChipTransaction is used.
        if (mAmount != 0d) {
            // amount in minor units
            String amount = String.format(Locale.ENGLISH, "%d", new BigDecimal(mAmount).setScale(decimalsCount, RoundingMode.HALF_UP).unscaledValue().longValue());
            String change = "0";
            // Change is always zero, and the currency code gets a leading zero.
            pos.setAmount(amount, change, "0" + mCurrency, transactionType);
        } else {
            // A zero amount cancels the prompt and ends the flow with ZERO_TRAN_EMV and no data.
            pos.cancelSetAmount();
            if (readerListener != null)
                readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
        }
    }

    @Override
    public void requestPin() {
        if (isStopped || isPaused)
            return;
        // Only arms the flag; the PIN itself comes back through onReturnGetPinResult.
        isWaiting4Pin = true;
    }

    @Override
    public void cancelRequestPin() {
    }

    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return false; // no signature needed
    }

    @Override
    public boolean requestSignForNFC() {
        // Contactless follows the chip rule, so it needs no signature either.
        return requestSignForEMV();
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
    public void setCurrencyName(String currencyName) {
        this.mCurrencyName = currencyName;
    }

    /**
     * Setup shared by EMV and NFC. It records the amount for onRequestSetAmount, drops old batch
     * data and stamps the start time. It also marks the transaction as started, so CANCEL results
     * and errors are reported as EMV outcomes.
     */
    private void initChipTransaction(IReaderHandler.ChipTransactionType transactionType, double amount, String currency, int decimalsCount) {
        setAmount(transactionType, amount, currency, decimalsCount);
        mBatchData = null;
        transactionStartDate = new Date();
        shouldStartTransaction = true;
        emvTransactionStarted = true;
    }

    @Override
    public void startEMVTransaction(IReaderHandler.ChipTransactionType transactionType, double amount, String currency, int decimalsCount) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "StartEMVTransaction " + transactionType);

        initChipTransaction(transactionType, amount, currency, decimalsCount);
        // Starts the chip application on the device, which then calls back for amount, application
        // selection, online processing and the final result.
        pos.doEmvApp(QPOSService.EmvOption.START);
    }

    @Override
    public void startNFCTransaction(IReaderHandler.ChipTransactionType transactionType, double amount, String currency, int decimalsCount) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "StartNFCTransaction " + transactionType);

        // Sends no device command; it only primes the amount and flags that later callbacks read.
        initChipTransaction(transactionType, amount, currency, decimalsCount);
    }

    @Override
    public boolean isEMVSupported() {
        return true;
    }

    @Override
    public boolean isNFCSupported() {
        return true;
    }

    @Override
    public boolean isMultiInputSupported() {
        return true;
    }

    @Override
    public void setAcceptNFC(boolean acceptNFC) {
        // The value is stored only if the reader reports NFC support, which this reader always
        // does.
        if (isNFCSupported())
            this.acceptNFC = acceptNFC;
    }

    @Override
    public void finalizeTransaction() {
        // Ends the EMV phase, so a later CANCEL is treated as a cancelled card wait and resume may
        // query device info again.
        emvTransactionStarted = false;
    }

    @Override
    public void startAutoConfig() {
        // Reports success at once with no data; nothing is configured on the device.
        if (readerListener != null)
            readerListener.onAutoConfigFinished(null, true);
    }

    @Override
    public void generateKeys() {
    }

    @Override
    public void injectKeys(Hashtable<String, String> keyData) {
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
    public void setMifareBlockaddr(String blockaddr) {
        // This Mifare call and the raw NFC calls below forward to the service when one exists.
        // Their results come back through the Mifare and NFC callbacks further down, which pass
        // them to the listener.
        if (pos != null) {
            pos.setBlockaddr(blockaddr);
        }
    }

    @Override
    public void setMifareKeyValue(String keyVlaue) {
        if (pos != null) {
            pos.setKeyValue(keyVlaue);
        }
    }

    @Override
    public void setMifareLen(int dataLen) {
        if (pos != null) {
            pos.setMafireLen(dataLen);
        }
    }

    @Override
    public void doMifareCard(String operateType, int timeout) {
        if (pos != null) {
            pos.doMifareCard(operateType, timeout);
        }
    }

    @Override
    public String getMifareStatusMsg() {
        return pos.getMifareStatusMsg();
    }

    @Override
    public void powerOnNFC(int mode, int type) {
        if (pos != null) {
            pos.powerOnNFC(mode, type);
        }
    }

    @Override
    public void powerOffNFC(int type) {
        if (pos != null) {
            pos.powerOffNFC(type);
        }
    }

    @Override
    public void sendApduByNFC(String data, int type) {
        if (pos != null) {
            pos.sendApduByNFC(data, type);
        }
    }

    // ***********************************
    // ********* Service Methods *********
    // ***********************************

    @Override
    public void onRequestQposConnected() {
        // Cleared before the stop check, so a connection reported after stop still lets the next
        // connect proceed.
        isConnectionInProgress = false;
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestQposConnected");

        // The listener first learns that the link is up, then that initialization has begun;
        // onQposInfoResult later ends it.
        if (readerListener != null)
            readerListener.onConnectionChanged(true);
        if (readerListener != null)
            readerListener.onStartInit();
        // Device info is requested 500 ms later on a worker thread, and the request is skipped if
        // the handler was stopped or paused in the meantime.
        if (pos != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        if (isStopped || isPaused)
                            return;

                        pos.getQposInfo();
                    } catch (Exception e) {
                        Log.e(logTag, e.toString());
                    }
                }
            }).start();
        }
    }

    @Override
    public void onRequestQposDisconnected() {
        // Only notifies the listener; reconnecting is left to the no-device callbacks and error
        // handling.
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestQposDisconnected");

        if (readerListener != null)
            readerListener.onConnectionChanged(false);
    }

    @Override
    public void onQposInfoResult(Hashtable<String, String> posInfoData) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onQposInfoResult");

        try {
            // A missing or non-numeric percentage throws NumberFormatException, which skips
            // battery reporting but still lets initialization finish. For example, "55%" reports
            // 55, while "7%" reports 7 and also raises LOW_BATTERY.
            String batteryLevel = posInfoData.get("batteryPercentage") == null ? "" : posInfoData.get("batteryPercentage");
            int batteryLevelInt = Integer.parseInt(batteryLevel.replace("%", ""));
            if (readerListener != null) {
                readerListener.onBatteryStatus(batteryLevelInt);
                if (batteryLevelInt < 10) readerListener.onEvent(ReaderEvent.LOW_BATTERY);
            }
        } catch (NumberFormatException e) { }

        // Initialization is reported complete only if the device is still present.
        if (isConnected() && readerListener != null)
            readerListener.onStopInit(true);
    }

    @Override
    public void onRequestWaitingUser() {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestWaitingUser");
        // The device is now waiting for a card to be presented.
        if (readerListener != null) readerListener.onWaitingForCard();
    }

    @Override
    public void onQposIdResult(Hashtable<String, String> posIdTable) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onQposIdResult");
    }

    @Override
    public void onQposKsnResult(Hashtable<String, String> posKsnTable) {
    }

    @Override
    public final void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        if (isStopped || isPaused)
            return;

        if (DEBUG) Log.d(logTag, "onDoTradeResult: " + result.toString());
        // Any trade result ends the outstanding card checks, so a later DEVICE_RESET reconnects
        // instead of retrying.
        waitingForCheckCard = 0;
        Log.d(logTag, "onDoTradeResult : " + result);
        if (decodeData != null) {
            for (String key : decodeData.keySet()) {
                if (DEBUG) Log.d(logTag, key + " : " + decodeData.get(key));
            }
        } else {
            Log.d(logTag, "decodeData is NULL!");
        }

        // NONE means no card arrived before the device gave up. It is reported as CARD_TIMEOUT
        // only while a transaction is wanted.
        if (result == QPOSService.DoTradeResult.NONE) {
            if (shouldStartTransaction && readerListener != null)
                readerListener.onEvent(ReaderEvent.CARD_TIMEOUT);
        } else if (result == QPOSService.DoTradeResult.ICC) {
            // A chip card was inserted. With chip disabled it is rejected with EMV_NOT_ALLOWED;
            // otherwise the listener is told to begin the EMV flow, but only while a transaction
            // is wanted.
            if (!acceptEMV) {
                if (readerListener != null)
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
            } else if (shouldStartTransaction) {
                if (readerListener != null)
                    readerListener.onEMVInserted();
            }
        } else if (result == QPOSService.DoTradeResult.NOT_ICC) {
            // The card was not a usable chip card. It is reported as EMV_NOT_ALLOWED or NOT_ICC
            // depending on acceptEMV.
            if (!acceptEMV) {
                if (readerListener != null)
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
            } else {
                if (readerListener != null)
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, null);
            }
        } else if (result == QPOSService.DoTradeResult.BAD_SWIPE) {
            // After a bad swipe the card check is sent again, which raises the pending-check
            // counter once more.
            if(readerListener != null) readerListener.onEvent(ReaderEvent.BAD_SWIPE);
            requestInsertCard();
        } else if (result == QPOSService.DoTradeResult.MCR) {
            String trackksn, encTrack2, encTrack1;
            trackksn = encTrack2 = encTrack1 = null;

            // formatID selects which set of decoded fields the device returned. Of the three
            // branches, only the last one assigns trackksn, encTrack1 and encTrack2.
            String formatID = decodeData.get("formatID");
            if (formatID.equals("31") || formatID.equals("40") || formatID.equals("37") || formatID.equals("17") || formatID.equals("11") || formatID.equals("10")) {
                String maskedPAN = decodeData.get("maskedPAN");
                String expiryDate = decodeData.get("expiryDate");
                String cardHolderName = decodeData.get("cardholderName");
                String serviceCode = decodeData.get("serviceCode");
                String trackblock = decodeData.get("trackblock");
                String psamId = decodeData.get("psamId");
                String posId = decodeData.get("posId");
                String pinblock = decodeData.get("pinblock");
                String macblock = decodeData.get("macblock");
                String activateCode = decodeData.get("activateCode");
                String trackRandomNumber = decodeData.get("trackRandomNumber");
            } else if (formatID.equals("FF")) {
                String type = decodeData.get("type");
                String encTrack1Value = decodeData.get("encTrack1");
                String encTrack2Value = decodeData.get("encTrack2");
                String encTrack3 = decodeData.get("encTrack3");
            } else {
                String maskedPAN = decodeData.get("maskedPAN");
                String expiryDate = decodeData.get("expiryDate");
                String cardHolderName = decodeData.get("cardholderName");
                String serviceCode = decodeData.get("serviceCode");
                String track1Length = decodeData.get("track1Length");
                String track2Length = decodeData.get("track2Length");
                String track3Length = decodeData.get("track3Length");
                String encTracks = decodeData.get("encTracks");
                encTrack1 = decodeData.get("encTrack1");
                encTrack2 = decodeData.get("encTrack2");
                trackksn = decodeData.get("trackksn");
                String encTrack3 = decodeData.get("encTrack3");
                String partialTrack = decodeData.get("partialTrack");
                String pinKsn = decodeData.get("pinKsn");
                String pinBlock = decodeData.get("pinBlock");
                String encPAN = decodeData.get("encPAN");
                String trackRandomNumber = decodeData.get("trackRandomNumber");
                String pinRandomNumber = decodeData.get("pinRandomNumber");

            }
            //ksn; tr2; tr1;
            if (readerListener != null) {
                // The key serial number is followed directly by track 2, then a semicolon and
                // track 1. For example, K, T2 and T1 give KT2;T1.
                readerListener.onCardSwiped(trackksn + encTrack2 + ";" + encTrack1);
            }
        } else if (result == QPOSService.DoTradeResult.NFC_ONLINE || result == QPOSService.DoTradeResult.NFC_OFFLINE) {
            // Contactless read: the listener learns that a card was detected, then the device's
            // batch TLV is sent for online processing.
            if (readerListener != null)
                readerListener.onNFCDetected();
            Hashtable<String, String> h = pos.getNFCBatchData();
            if (h != null) {
                for (String key : h.keySet()) {
                    if (DEBUG) Log.d(logTag, key + " " + h.get(key));
                }

                final String tlv = h.get("tlv");
                // Online processing runs on a worker thread so the callback thread is not blocked
                // while the listener waits for the host. A reply starting with the fixed prefix
                // below, compared in upper case, counts as APPROVED; any other reply counts as
                // DECLINED. In both cases the request TLV, not the reply, goes to the listener.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String replyTlv = readerListener == null ? null : readerListener.onProcessOnline(tlv);
                            if (replyTlv != null && replyTlv.toUpperCase().startsWith("8A023030")) {
                                readerListener.onEMVFinished(ReaderListener.TransactionResult.APPROVED, tlv);
                            } else {
                                readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, tlv);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            } else {
                Log.d(logTag, "NFC batch data is NULL");
            }
        } else if (result == QPOSService.DoTradeResult.NFC_DECLINED) {
            // A contactless decline is reported with no data attached.
            if (readerListener != null)
                readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, null);
        }
    }

    @Override
    public void onRequestSelectEmvApp(final ArrayList<String> apps) {
        // Application selection runs on a worker thread, since onSelectApplication may wait for
        // the user. The sentinel 9999 cancels the selection; any other value is sent as the chosen
        // index. Without a listener the device gets no answer.
        if (isStopped || isPaused)
            return;

        if (DEBUG) Log.d(logTag, "onRequestSelectEmvApp");
        emvTransactionStarted = true;

        Thread t = new Thread(new Runnable() {
            public void run() {
                if (readerListener != null) {
                    int index = readerListener.onSelectApplication(apps);
                    if (DEBUG) Log.d(logTag, "onRequestSelectEmvApp result = " + index);
                    if (index == 9999) {
                        QPOSHandler.this.pos.cancelSelectEmvApp();
                        if (DEBUG) Log.d(logTag, "onRequestSelectEmvApp canceled");
                    } else {
                        QPOSHandler.this.pos.selectEmvApp(index);
                        if (DEBUG) Log.d(logTag, "onRequestSelectEmvApp selected");
                    }
                } else {
                    if (DEBUG) Log.d(logTag, "onRequestSelectApplication readerListener = null");
                }
            }
        });
        t.start();
    }

    @Override
    public void onRequestIsServerConnected() {
        if (isStopped || isPaused)
            return;

        if (DEBUG) Log.d(logTag, "onRequestIsServerConnected");
        // Always reports the server as reachable, which lets the device go on to online
        // processing.
        pos.isServerConnected(true);
    }

    @Override
    public void onRequestFinalConfirm() {
        if (isStopped || isPaused)
            return;

        if (DEBUG) Log.d(logTag, "onRequestFinalConfirm");
        emvTransactionStarted = true;
        // Confirms automatically; the listener is not asked.
        pos.finalConfirm(true);
    }

    @Override
    public void onRequestOnlineProcess(final String tlv) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestOnlineProcess");
        // The host exchange runs on a worker thread. The reply TLV is always sent back to the
        // device, or null if there is no listener or it throws, so the device can finish the
        // transaction.
        emvTransactionStarted = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                String replyTlv = null;
                try {
                    replyTlv = readerListener == null ? null : readerListener.onProcessOnline(tlv);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                QPOSHandler.this.pos.sendOnlineProcessResult(replyTlv);
            }
        });
        t.start();
    }

    @Override
    public void onRequestTime() {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestTime");

        // Fourteen digits of local time: a four-digit year, then two digits each for month, day,
        // 24-hour hour, minute and second.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String terminalTime = dateFormat.format(Calendar.getInstance().getTime());
        pos.sendTime(terminalTime);
    }

    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        if (isStopped || isPaused)
            return;

        if (DEBUG) Log.d(logTag, "onRequestTransactionResult : " + transactionResult);

        // A CANCEL before any EMV phase is just an abandoned card wait. It returns before
        // shouldStartTransaction is cleared.
        if (!emvTransactionStarted && transactionResult == QPOSService.TransactionResult.CANCEL) {
            if (readerListener != null) readerListener.onWaitingForCardCanceled();
            return;
        }

        // Any other result closes the transaction for onError's generic branch.
        shouldStartTransaction = false;
        if (readerListener != null) {
            // Each device result maps to a listener result that carries the batch TLV. FALLBACK,
            // NFC_TERMINATED and TERMINATED all become TERMINATED, and CARD_BLOCKED_OR_NO_EMV_APPS
            // becomes CARD_BLOCKED. Results not listed here are not reported.
            switch (transactionResult) {
                case CANCEL:
                    if (emvTransactionStarted)
                        readerListener.onEMVFinished(ReaderListener.TransactionResult.CANCEL, mBatchData);
                    else
                        readerListener.onWaitingForCardCanceled();
                    break;
                case APPROVED:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.APPROVED, mBatchData);
                    break;
                case CAPK_FAIL:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.CAPK_FAIL, mBatchData);
                    break;
                case CARD_BLOCKED_OR_NO_EMV_APPS:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.CARD_BLOCKED, mBatchData);
                    break;
                case CARD_NOT_SUPPORTED:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.CARD_NOT_SUPPORTED, mBatchData);
                    break;
                case DECLINED:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, mBatchData);
                    break;
                case DEVICE_ERROR:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.DEVICE_ERROR, mBatchData);
                    break;
                case FALLBACK:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, mBatchData);
                    break;
                case INVALID_ICC_DATA:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.INVALID_ICC_DATA, mBatchData);
                    break;
                case MISSING_MANDATORY_DATA:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.MISSING_MANDATORY_DATA, mBatchData);
                    break;
                case NFC_TERMINATED:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, mBatchData);
                    break;
                case NOT_ICC:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, mBatchData);
                    break;
                case SELECT_APP_FAIL:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.SELECT_APP_FAIL, mBatchData);
                    break;
                case TERMINATED:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, mBatchData);
                    break;
            }
        }
    }

    @Override
    public void onRequestTransactionLog(String arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestTransactionLog");
    }

    @Override
    public void onRequestBatchData(String tlv) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestBatchData");
        // The batch TLV arrives before the final result and is kept so onRequestTransactionResult
        // can attach it.
        mBatchData = tlv;
    }

    @Override
    public void onRequestNoQposDetected() {
        // Clears the in-progress flag and reports the link down. It retries after 2.5 s unless the
        // handler is then stopped, paused or already connected. With connect's own 2 s wait, each
        // retry cycle takes at least 4.5 s.
        isConnectionInProgress = false;
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestNoQposDetected");
        if (readerListener != null)
            readerListener.onConnectionChanged(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isStopped || isPaused)
                    return;
                if (!isConnected())
                    connect();
            }
        }).start();
    }

    @Override
    public void onRequestNoQposDetectedUnbond() {
        // Same retry path as onRequestNoQposDetected.
        isConnectionInProgress = false;
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestNoQposDetectedUnbond");
        if (readerListener != null)
            readerListener.onConnectionChanged(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isStopped || isPaused)
                    return;
                if (!isConnected())
                    connect();
            }
        }).start();
    }

    @Override
    public void onError(QPOSService.Error errorState) {
        if (isStopped || isPaused)
            return;

        if (DEBUG) Log.d(logTag, "onError: " + errorState.toString());

        // A DEVICE_RESET with card checks outstanding, the device present and no EMV phase waits
        // 500 ms and re-sends the card check. Any other reset with checks outstanding falls
        // through to the handling below. A reset with no outstanding check drops and reopens the
        // link.
        if (errorState == QPOSService.Error.DEVICE_RESET) {
            if (waitingForCheckCard > 0) {
                if (isConnected() && !emvTransactionStarted) {
                    try {
                        // This sleep runs on the callback thread, so other callbacks wait 500 ms
                        // behind it.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    requestInsertCard();
                    return;
                }
            } else if (!isStopped && !isPaused) {
                disconnect();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                connect();
                return;
            }
        }

        // A command timeout during a card wait outside EMV is reported as CARD_TIMEOUT. During EMV
        // it clears the counter and falls through to the handling below.
        if (errorState == QPOSService.Error.CMD_TIMEOUT && waitingForCheckCard > 0) {
            waitingForCheckCard = 0;
            if (!emvTransactionStarted) {
                if (readerListener != null)
                    readerListener.onEvent(ReaderEvent.CARD_TIMEOUT);
                return;
            }
        }

        // TIMEOUT drops and reopens the link, the same way as a reset with no outstanding card
        // check.
        if (errorState == QPOSService.Error.TIMEOUT && !isStopped && !isPaused) {
            disconnect();

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            connect();
        } else if (errorState == QPOSService.Error.INPUT_INVALID) {
            if (readerListener != null)
                readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);

        } else if (shouldStartTransaction) {
            // Any other error is reported once per transaction: the listener gets onError, plus an
            // ERROR result when a chip transaction is under way.
            shouldStartTransaction = false;

            if (readerListener != null) {
                readerListener.onError();

                if (emvTransactionStarted)
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
            }
        }
    }

    @Override
    public void onRequestDisplay(QPOSService.Display displayMsg) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestDisplay : " + displayMsg);
    }

    @Override
    public void onReturnReversalData(String arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnReversalData");
    }

    @Override
    public void onReturnGetPinResult(Hashtable<String, String> arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnGetPinResult");
        // Forwarded only after requestPin has armed the flag. The listener receives the PIN key
        // serial number immediately followed by the PIN block.
        if (readerListener != null && isWaiting4Pin) {
            isWaiting4Pin = false;
            readerListener.onPinEntered(arg0.get("pinKsn") + arg0.get("pinBlock"));
        }
    }

    @Override
    public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
        // Like many of the callbacks below, this only logs when DEBUG is set and otherwise ignores
        // the result.
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnPowerOnIccResult");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnPowerOffIccResult");
    }

    @Override
    public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnApduResult");
    }

    @Override
    public void onReturnSetSleepTimeResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnSetSleepTimeResult");
    }

    @Override
    public void onGetCardNoResult(String cardNo) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onGetCardNoResult");
    }

    @Override
    public void onRequestSignatureResult(byte[] arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestSignatureResult");
    }

    @Override
    public void onRequestCalculateMac(String arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestCalculateMac");
    }

    @Override
    public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestUpdateWorkKeyResult");
    }

    @Override
    public void onReturnCustomConfigResult(boolean arg0, String arg1) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnCustomConfigResult");
    }

    @Override
    public void onRequestSetPin() {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onRequestSetPin");
        // Only notifies the listener through onPinRequest; nothing is sent back to the device
        // here.
        if (readerListener != null)
            readerListener.onPinRequest();
    }

    @Override
    public void onReturnSetMasterKeyResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnSetMasterKeyResult");
    }

    @Override
    public void onRequestUpdateKey(String arg0) {
    }

    @Override
    public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnBatchSendAPDUResult");
    }

    @Override
    public void onBluetoothBonding() {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onBluetoothBonding");
    }

    @Override
    public void onBluetoothBonded() {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onBluetoothBonded");
    }

    @Override
    public void onWaitingforData(String s) {

    }

    @Override
    public void onBluetoothBondFailed() {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onBluetoothBondFailed");
    }

    @Override
    public void onBluetoothBondTimeout() {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onBluetoothBondTimeout");
    }

    @Override
    public void onReturniccCashBack(Hashtable<String, String> arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturniccCashBack");
    }

    @Override
    public void onLcdShowCustomDisplay(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onLcdShowCustomDisplay");
    }

    @Override
    public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onUpdatePosFirmwareResult");
    }

    @Override
    public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnDownloadRsaPublicKey");
    }

    @Override
    public void onGetPosComm(int arg0, String arg1, String arg2) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onGetPosComm");
    }

    @Override
    public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onUpdateMasterKeyResult");
    }

    @Override
    public void onPinKey_TDES_Result(String arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onPinKey_TDES_Result");
    }

    @Override
    public void onEmvICCExceptionData(String arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onEmvICCExceptionData");
    }

    @Override
    public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onSetParamsResult");
    }

    @Override
    public void onGetInputAmountResult(boolean arg0, String arg1) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onGetInputAmountResult");
    }

    @Override
    public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnNFCApduResult");
        // Passes the contactless APDU result to the listener unchanged, apart from the stop and
        // pause gate.
        if (readerListener != null)
            readerListener.onReturnNFCApduResult(arg0, arg1, arg2);
    }

    @Override
    public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {
        if (isStopped || isPaused)
            return;
        // Only the success flag reaches the listener; the other values are dropped.
        if (readerListener != null)
            readerListener.onReturnPowerOnNFCResult(arg0);
        if (DEBUG) Log.d(logTag, "onReturnPowerOnNFCResult");
    }

    @Override
    public void onReturnPowerOffNFCResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (readerListener != null)
            readerListener.onReturnPowerOffNFCResult(arg0);
        if (DEBUG) Log.d(logTag, "onReturnPowerOffNFCResult");
    }

    @Override
    public void onCbcMacResult(String arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onCbcMacResult");
    }

    @Override
    public void onReadBusinessCardResult(boolean arg0, String arg1) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReadBusinessCardResult");
    }

    @Override
    public void onWriteBusinessCardResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onWriteBusinessCardResult");
    }

    @Override
    public void onConfirmAmountResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onConfirmAmountResult");
    }

    @Override
    public void onQposIsCardExist(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onQposIsCardExists");
    }

    @Override
    public void onRequestDeviceScanFinished() {
    }

    @Override
    public void onSetBuzzerResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onSetBuzzerResult");
    }

    @Override
    public void onQposDoTradeLog(boolean arg0) {
    }

    @Override
    public void onQposDoGetTradeLogNum(String arg0) {
    }

    @Override
    public void onQposDoGetTradeLog(String arg0, String arg1) {
    }

    @Override
    public void onRequestDevice() {

    }

    @Override
    public void onSetManagementKey(boolean blnResult) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onSetManagementKey");
    }

    @Override
    public void onReturnUpdateIPEKResult(boolean blnResult) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnUpdateIPEKResult");
    }

    @Override
    public void onSearchMifareCardResult(Hashtable<String, String> info) {
        // Unlike most callbacks here, the Mifare results are forwarded even while stopped or
        // paused, because they skip the isStopped and isPaused check.
        if (readerListener != null)
            readerListener.onSearchMifareCardResult(info);
        if (DEBUG) Log.d(logTag, "onSearchMifareCardResult");
    }

    @Override
    public void onBatchReadMifareCardResult(String msg, Hashtable<String, List<String>> cardList) {

    }

    @Override
    public void onBatchWriteMifareCardResult(String msg, Hashtable<String, List<String>> cardList) {

    }

    @Override
    public void onReturnUpdateEMVRIDResult(boolean blnResult) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnUpdateEMVRIDResult");
    }

    @Override
    public void onReturnUpdateEMVResult(boolean blnResult) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onReturnUpdateEMVResult");
    }

    @Override
    public void onReturnGetQuickEmvResult(boolean blnResult) {
    }

    @Override
    public void onReturnGetEMVListResult(String arg0) {
    }

    @Override
    public void onSetSleepModeTime(boolean blnResult) {
        if (isStopped || isPaused)
            return;
        if (DEBUG) Log.d(logTag, "onSetSleepModeTime");
    }

    @Override
    public void onEncryptData(String arg0) {

    }

    @Override
    public void onAddKey(boolean arg0) {

    }

    @Override
    public void onBluetoothBoardStateResult(boolean arg0) {

    }

    @Override
    public void onDeviceFound(BluetoothDevice arg0) {

    }

    @Override
    public void verifyMifareULData(Hashtable<String, String> arg0) {

    }

    @Override
    public void onFinishMifareCardResult(boolean arg0) {
        if (readerListener != null)
            readerListener.onFinishMifareCardResult(arg0);
    }

    @Override
    public void onVerifyMifareCardResult(boolean arg0) {
        if (readerListener != null)
            readerListener.onVerifyMifareCardResult(arg0);
    }

    @Override
    public void onReadMifareCardResult(Hashtable<String, String> arg0) {
        if (readerListener != null)
            readerListener.onReadMifareCardResult(arg0);
    }

    @Override
    public void onWriteMifareCardResult(boolean arg0) {
        if (readerListener != null)
            readerListener.onWriteMifareCardResult(arg0);
    }

    @Override
    public void onOperateMifareCardResult(Hashtable<String, String> data) {
        if (readerListener != null)
            readerListener.onOperateMifareCardResult(data);
    }

    @Override
    public void getMifareCardVersion(Hashtable<String, String> arg0) {

    }

    @Override
    public void getMifareReadData(Hashtable<String, String> arg0) {

    }

    @Override
    public void getMifareFastReadData(Hashtable<String, String> arg0) {

    }

    @Override
    public void writeMifareULData(String arg0) {

    }

    @Override
    public void onGetShutDownTime(String arg0) {

    }

    @Override
    public void onGetSleepModeTime(String arg0) {

    }

    @Override
    public void onQposGenerateSessionKeysResult(Hashtable<String, String> arg0) {

    }

    @Override
    public void onQposDoSetRsaPublicKey(boolean arg0) {

    }

    @Override
    public void transferMifareData(String arg0) {
        // Also forwarded without the stop and pause check.
        if (readerListener != null) readerListener.onTransferMifareData(arg0);
    }

    @Override
    public void onReturnRSAResult(String arg0) {

    }

    @Override
    public void onGetBuzzerStatusResult(String arg0) {

    }

    @Override
    public void onSetBuzzerStatusResult(boolean arg0) {

    }

    @Override
    public void onSetBuzzerTimeResult(boolean arg0) {

    }

    @Override
    public void configTerminal(Hashtable<String, String> arg0) {

    }

    @Override
    public void setCustomReaderParams(Hashtable<String, Object> params) {
        // Reads only the NOTUP key, and it takes effect on the next requestInsertCard. A missing
        // key leaves notup unchanged. A null or non-Boolean value throws, is logged, and leaves
        // notup unchanged.
        try {
            if (params.containsKey("NOTUP")) {
                this.notup = (Boolean) params.get("NOTUP");
            }
        } catch (Exception e) {
            Log.i(logTag, e.toString());
        }
    }
}

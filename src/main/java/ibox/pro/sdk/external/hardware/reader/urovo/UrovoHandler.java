/*
 * Adapts the Urovo i9000S terminal's built-in device controller to the SDK's reader-handler
 * interface. Calls from the payment flow become requests on one UrovoDeviceController, and the
 * controller's callbacks become ReaderListener events. A single shared instance holds the session
 * state: the stopped flag, the accepted card interfaces, the amount and currency, and flags that
 * guard PIN forwarding and the single final result. The usual order is start, the accept setters,
 * startEMVTransaction or startNFCTransaction to store the amount, then requestInsertCard. A
 * detected card starts the EMV kernel, whose callbacks for application choice, PIN and online
 * authorisation lead to onTransResult. Printing blocks the caller until the print callback answers
 * or ten seconds pass.
 */
package ibox.pro.sdk.external.hardware.reader.urovo;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.Log;

import com.urovo.i9000s.api.UrovoDeviceController;
import com.urovo.i9000s.api.UrovoDeviceControllerListener;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVParseResult;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVTag;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Every controller callback here except requestAidSelect returns without effect while isStopped is
 * true, so device events that arrive after stop() are dropped.
 */
public class UrovoHandler implements IReaderHandler, UrovoDeviceControllerListener {
    private static final String LogTag = "Urovo";
    /**
     * Sent to the controller as the text "120" under the pinEntryTimeout key in requestPin.
     */
    private static final int PIN_ENTRY_TIMEOUT = 120;
    /**
     * Built lazily by getInstance; later calls get this same object and their context and listener
     * arguments are ignored, so setListener is the way to swap listeners.
     */
    private static UrovoHandler instance = null;
    private UrovoDeviceController urovoDeviceController = null;
    /**
     * Volatile because it is read from the worker threads started by printText, requestAidSelect
     * and onRequestOnline.
     */
    private volatile ReaderListener readerListener = null;
    /**
     * Number of minor-unit digits used to turn mAmount into the integer amount given to the
     * kernel.
     */
    private int decimalsCount = 2;
    private double mAmount = 0;
    /**
     * Starts true, so nothing reaches the device until start() is called.
     */
    private volatile boolean isStopped = true;
    private int waitingForCheckCard = 0;
    /**
     * Swipe is accepted by default while chip and contactless must be switched on; start() also
     * resets acceptNFC to false.
     */
    private boolean acceptSwipe = true;
    private boolean acceptEMV = false;
    private boolean acceptNFC = false;
    /**
     * Passed as given for chip cards but parsed as base-16 for contactless cards, so it must be a
     * hex-digit string.
     */
    private String mCurrency = null;
    private String mCurrencyName = null;
    private String mBatchData = null;
    /**
     * Armed by start() and initChipTransaction; onFindICCard and onFindRFCard launch the kernel
     * only while it is true.
     */
    private boolean shouldStartTransaction;
    private boolean emvTransactionStarted;
    /**
     * Makes sure one outcome reaches onEMVFinished per transaction: onTransResult reports only
     * while it is false, and the online-failure path sets it so a later onTransResult adds
     * nothing. It is cleared when a chip transaction is set up or a card is found.
     */
    private volatile boolean hasTransResult;
    /**
     * Set by requestPin; onReturnPinEntryResult passes PIN results to the listener only once it is
     * true.
     */
    private volatile boolean isWaiting4Pin;

    /**
     * First call creates the handler bound to this context and listener; every later call returns
     * that handler unchanged.
     */
    public static UrovoHandler getInstance(Context context, ReaderListener readerListener) {
        if (instance == null) {
            synchronized (UrovoHandler.class) {
                if (instance == null) {
                    instance = new UrovoHandler(context, readerListener);
                }
            }
        }
        return instance;
    }

    private UrovoHandler(Context context, ReaderListener readerListener) {
        // The handler registers itself as the controller's listener, so all the device callbacks
        // below are delivered to this object.
        urovoDeviceController = new UrovoDeviceController(context, this);

        setListener(readerListener);
    }

    /**
     * Stores the amount, forgets earlier batch data and clears the result flag so the next
     * onTransResult is reported; arming shouldStartTransaction lets the next detected chip or
     * contactless card start the kernel.
     */
    private void initChipTransaction(ChipTransactionType type, double amount, String currency, int decimalsCount) {
        setAmount(type, amount, currency, decimalsCount);
        mBatchData = null;
        shouldStartTransaction = true;
        emvTransactionStarted = true;

        hasTransResult = false;
    }

    protected final UrovoDeviceController getDeviceController() {
        return urovoDeviceController;
    }

    protected final boolean isStopped() {
        return isStopped;
    }

    private PaymentController.PrintResult printResult;
    private final Object printerResponseMonitor = new Object();
    /**
     * Returns PRINTER_ERROR at once when stopped. Otherwise the caller holds
     * printerResponseMonitor, starts a worker that sends the job, then waits up to 10000 ms. Since
     * onReturnPrintResult must take the same monitor, it cannot run until wait releases it, so its
     * notifyAll cannot be missed. With no answer the method returns TIMEOUT.
     */
    public PaymentController.PrintResult printText(final String text, final Layout.Alignment alignment) {
        if (isStopped) {
            return PaymentController.PrintResult.PRINTER_ERROR;
        }
        if (PaymentController.DEBUG) Log.d(LogTag, "printText: " + text + " | " + alignment);
        // Reset on every call so a result left by an earlier print is never returned for this one.
        printResult = PaymentController.PrintResult.TIMEOUT;
        synchronized (printerResponseMonitor) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStopped) {
                            // ALIGN_CENTER maps to centre and ALIGN_OPPOSITE to right;
                            // ALIGN_NORMAL, or any other value including null, prints
                            // left-aligned.
                            UrovoDeviceController.FrontalignType align = UrovoDeviceController.FrontalignType.ALIGN_LEFT;
                            if (alignment == Layout.Alignment.ALIGN_CENTER) align = UrovoDeviceController.FrontalignType.ALIGN_CENTER;
                            else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) align = UrovoDeviceController.FrontalignType.ALIGN_RIGHT;
                            Hashtable<String, Object> data = new Hashtable<String, Object>();
                            data.put("textString", text);
                            data.put("align", align);
                            data.put("isUnderline", "false");
                            data.put("fontsize", UrovoDeviceController.FrontSizeType.FONT_SIZE_MIDDLE);
                            data.put("isBoldFont", UrovoDeviceController.FrontBoldType.FONT_SIZE_0);
                            // printText only queues the text with its style; printExcute runs the
                            // job, and the outcome arrives later through onReturnPrintResult.
                            urovoDeviceController.printText(data);

                            urovoDeviceController.printExcute();
                        }
                    }
                });
                t.start();
                // result is set by onReturnPrintResult, otherwise stays TIMEOUT
                printerResponseMonitor.wait(10000);
            } catch (InterruptedException e) {
                // After an interrupt the method still returns printResult, which is TIMEOUT unless
                // the callback already ran.
                e.printStackTrace();
            }
        }
        return printResult;
    }

    @Override
    public void setAmount(ChipTransactionType type, double amount, String currency, int decimalCount) {
        if (PaymentController.DEBUG) Log.d(LogTag, "setAmount " + type + " " + amount + ", " + currency + ", " + decimalsCount);
        mAmount = amount;
        mCurrency = currency;
        decimalsCount = decimalCount;
    }

    @Override
    public void setListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
    }

    @Override
    public void start() {
        if (isStopped) {
            acceptNFC = false;
            waitingForCheckCard = 0;
            shouldStartTransaction = true;

            isStopped = false;
            if (PaymentController.DEBUG) Log.d(LogTag, "STARTED");

            if (readerListener != null) {
                boolean isConnected = isConnected();
                readerListener.onConnectionChanged(isConnected);
                if (isConnected) {
                    readerListener.onStartInit();
                    readerListener.onStopInit(true);
                }
            }
        }
    }

    @Override
    public void stop() {
        if (!isStopped) {
            urovoDeviceController.cancelCheckCard();

            isStopped = true;
            if (PaymentController.DEBUG) Log.d(LogTag, "STOPPED");
        }
    }

    @Override
    public void resume() {
        start();
    }

    @Override
    public void pause() {
        stop();
    }

    @Override
    public boolean isConnected() {
        // Connection is judged by whether the app runs on the terminal itself, from the Build
        // manufacturer and model; there is no link to open or lose.
        return Build.MANUFACTURER.equalsIgnoreCase("UBX") && Build.MODEL.equalsIgnoreCase("i9000S");
    }

    @Override
    public void startAutoConfig() {
        // There is nothing to auto-configure, so the listener is told at once that it finished,
        // with a null result and success true.
        if (readerListener != null) {
            readerListener.onAutoConfigFinished(null, true);
        }
    }

    @Override
    public void requestPin() {
        if (!isStopped) {
            isWaiting4Pin = true;
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("pinEntryTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
            data.put("keyUsage", UrovoDeviceController.EncryptionKeyUsage.PIN);
            urovoDeviceController.startPinEntry(data);
        }
    }

    @Override
    public void cancelRequestPin() {
    }

    @Override
    public void requestInsertCard() {
        if (!isStopped) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("supportMag", String.valueOf(acceptSwipe));
            data.put("supportIC", String.valueOf(acceptEMV));
            data.put("supportRF", String.valueOf(acceptNFC));
            data.put("timeout", "30000");
            urovoDeviceController.checkCard(data);
            if (readerListener != null) {
                readerListener.onWaitingForCard();
            }
        }
    }

    @Override
    public void startEMVTransaction(ChipTransactionType type, double amount, String currency, int decimalCount) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "StartEMVTransaction " + type);
            initChipTransaction(type, amount, currency, decimalCount);
        }
    }

    @Override
    public void startNFCTransaction(ChipTransactionType type, double amount, String currency, int decimalCount) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "startNFCTransaction " + type);
            initChipTransaction(type, amount, currency, decimalCount);
        }
    }

    @Override
    public void finalizeTransaction() {
        emvTransactionStarted = false;
    }

    @Override
    public void setCurrencyName(String currencyName) {
        mCurrencyName = currencyName;
    }

    @Override
    public void setAcceptSwipe(boolean acceptSwipe) {
        this.acceptSwipe = acceptSwipe;
    }

    @Override
    public void setAcceptEMV(boolean acceptEMV) {
        this.acceptEMV = acceptEMV;
    }

    @Override
    public void setAcceptNFC(boolean acceptNFC) {
        this.acceptNFC = acceptNFC;
    }

    @Override
    public boolean isUSBSupported() {
        return false;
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
    public boolean isWireless() {
        return false;
    }

    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return false;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return true;
    }

    @Override
    public boolean requestSignForNFC() {
        return requestSignForEMV();
    }

    @Override
    public void configTerminal(Hashtable<String, String> config) {

    }

    @Override
    public void generateKeys() {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "startInject");
            urovoDeviceController.generateRsaKey();
            urovoDeviceController.getRsaPK();
        }
    }

    @Override
    public void injectKeys(Hashtable<String, String> paramMap) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "injectSessionKey");
            urovoDeviceController.injectSessionKey(paramMap);
        }
    }

    @Override
    public void configEMV(Hashtable<String, Object> configMap) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "configEMV");
            boolean result = false;
            try {
                result = urovoDeviceController.updateAID(configMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (readerListener != null) {
                readerListener.onEmvConfigFinished(result);
            }
        }
    }

    @Override
    public void configCAPK(Hashtable<String, Object> capkMap) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "configCAPK");
            boolean result = false;
            try {
                result = urovoDeviceController.updateCAPK(capkMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (readerListener != null) {
                readerListener.onCapkConfigFinished(result);
            }
        }
    }

    @Override
    public void resetConfig() {
        urovoDeviceController.clearAID("NfcCard");
        urovoDeviceController.clearAID("IcCard");
        urovoDeviceController.clearCapk("IcCard");
        urovoDeviceController.clearCapk("NfcCard");
    }

    @Override
    public void setMifareBlockaddr(String blockAddr) {
    }

    @Override
    public void setMifareKeyValue(String keyValue) {
    }

    @Override
    public void setMifareLen(int len) {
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
    public void setCustomReaderParams(Hashtable<String, Object> data) {

    }

    @Override
    public void sendApduByNFC(String apdu, int timeout) {
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> paramMap) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onReturnInjectSessionKeyResult " + isSuccess);
            if (readerListener != null) {
                readerListener.onReturnInjectSessionKeyResult(isSuccess);
            }
        }
    }

    @Override
    public void onReturnGetRsaPkResult(boolean isSuccess, Hashtable<String, String> returnInfoMap) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onReturnGetRsaPkResult " + isSuccess);
            if (readerListener != null) {
                // Only the "Pk" entry is passed on; a null map gives the listener a null key.
                readerListener.onReturnGetRsaPkResult(isSuccess, returnInfoMap == null ? null : returnInfoMap.get("Pk"));
            }
        }
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> returnInfoMap) {
        if (!isStopped) {
            // The encryption result is only logged and never reaches the listener.
            if (PaymentController.DEBUG) Log.d(LogTag, "onReturnEncryptDataResult " + isSuccess);
        }
    }

    @Override
    public void onReturnPrintResult(UrovoDeviceController.PrintResult printResult) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onReturnPrintResult " + printResult);
            // Writing under the monitor makes the new value visible to printText when it wakes. A
            // device status outside the listed cases leaves printResult at TIMEOUT but still wakes
            // the waiter.
            synchronized (printerResponseMonitor) {
                if (printResult == UrovoDeviceController.PrintResult.SUCCESS) {
                    this.printResult = PaymentController.PrintResult.SUCCESS;
                } else {
                    switch (printResult) {
                        case OVERHEAT:
                            this.printResult = PaymentController.PrintResult.OVERHEAT;
                            break;
                        case NO_PAPER_OR_COVER_OPENED:
                            this.printResult = PaymentController.PrintResult.NO_PAPER;
                            break;
                        case ERROR_BUSY:
                        case PRINTER_LOW_POWER:
                        case PRINTER_ERROR:
                            this.printResult = PaymentController.PrintResult.PRINTER_ERROR;
                            break;
                    }
                }
                printerResponseMonitor.notifyAll();
            }
        }
    }

    @Override
    public void onReturnBarcode(boolean isSuccess, Hashtable<String, String> returnInfoMap) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onReturnBarcode " + isSuccess + ", " + returnInfoMap);
            // A barcode reaches the listener only when the map has a "barcode" entry.
            if (readerListener != null && returnInfoMap != null && returnInfoMap.containsKey("barcode")) {
                readerListener.onScanned(String.valueOf(returnInfoMap.get("barcode")));
            }
        }
    }

    @Override
    public void onReturnPinEntryResult(UrovoDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> pinData) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onReturnPinEntryResult " + pinEntryResult);
            // ENTERED imports the encrypted PIN block into the controller so the kernel can
            // continue, then gives the listener KSN followed by the block; BYPASS imports an empty
            // map and sends an empty string. The import happens even when isWaiting4Pin is false.
            // CANCEL becomes a cancel key press, TIMEOUT becomes onPinTimeout, and other results
            // are dropped.
            if (pinEntryResult == UrovoDeviceController.PinEntryResult.ENTERED) {
                Hashtable<String, Object> data = new Hashtable<String, Object>();
                data.put("epb", pinData.get("epb"));
                urovoDeviceController.importPin(data);

                if (isWaiting4Pin && readerListener != null) {
                    readerListener.onPinEntered(pinData.get("ksn") +  pinData.get("epb"));
                }
            } else if (pinEntryResult == UrovoDeviceController.PinEntryResult.BYPASS) {
                Hashtable<String, Object> data = new Hashtable<String, Object>();
                urovoDeviceController.importPin(data);

                if (isWaiting4Pin && readerListener != null) {
                    readerListener.onPinEntered("");
                }
            } else if (pinEntryResult == UrovoDeviceController.PinEntryResult.CANCEL) {
                if (isWaiting4Pin && readerListener != null) {
                    readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
                }
            } else if (pinEntryResult == UrovoDeviceController.PinEntryResult.TIMEOUT) {
                if (isWaiting4Pin && readerListener != null) {
                    readerListener.onPinTimeout();
                }
            }
        }
    }

    @Override
    public void onFindMagCard(Hashtable<String, Object> data) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onFindMagCard");
            // Sends the listener one string: KSN, then encrypted track 2, then ";" plus encrypted
            // track 1 when present. For KSN "K", track2 "T2" and an empty track1 the result is
            // "KT2"; a missing track2 adds nothing.
            emvTransactionStarted = true;

            if (readerListener != null) {
                String ksn = String.valueOf(data.get("KSN"));
                String track2 = data.containsKey("encTrack2") ? String.valueOf(data.get("encTrack2")) : null;
                String track1 = data.containsKey("encTrack1") ? String.valueOf(data.get("encTrack1")) : null;
                if (readerListener!= null) readerListener.onCardSwiped(ksn + (track2 == null ? "" : track2) + (track1 == null || track1.length()==0?"":";"+track1));
            }
        }
    }

    @Override
    public void onSwipeCardFail() {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onSwipeCardFail");
            if (readerListener != null) readerListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
            requestInsertCard();
        }
    }

    @Override
    public void onFindICCard() {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onFindICCard");
            // A chip inserted while chip payment is off ends the transaction with EMV_NOT_ALLOWED
            // and the kernel is never started.
            if (!acceptEMV) {

                if (readerListener != null) {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
                }
            }
            else if (shouldStartTransaction) {
                if (readerListener != null) {
                    readerListener.onEMVInserted();
                }

                hasTransResult = false;
                Hashtable<String, Object> acTagMap = new Hashtable<String, Object>();
                Hashtable<String, Object> data = new Hashtable<String, Object>();
                data.put("cardType", "IcCard");
                data.put("currencyCode", mCurrency);
                // The amount becomes minor units: 12.5 with two decimals becomes 12.50 and then
                // 1250; with zero decimals HALF_UP gives 13. intValue keeps only the low 32 bits,
                // so amounts above Integer.MAX_VALUE minor units wrap.
                data.put("Amount", BigDecimal.valueOf(mAmount).setScale(decimalsCount, RoundingMode.HALF_UP).unscaledValue().
                        intValue());
                data.put("cashbackAmount", "0");
                data.put("checkCardTimeout", "30");
                urovoDeviceController.processEmvKernel(data);
            }
        }
    }

    @Override
    public void onFindRFCard() {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onFindRFCard");
            // Starts the kernel for a contactless card using the stored amount, sending the
            // currency as a number rather than text.
            if (shouldStartTransaction) {
                if (readerListener != null) {
                    readerListener.onNFCDetected();
                }

                hasTransResult = false;
                Hashtable<String, Object> acTagMap = new Hashtable<String, Object>();
                Hashtable<String, Object> data = new Hashtable<String, Object>();
                data.put("cardType", "NfcCard");
                data.put("Amount", BigDecimal.valueOf(mAmount).setScale(decimalsCount, RoundingMode.HALF_UP).unscaledValue().
                        intValue());
                // The code is read as hex, so "0100" becomes 256; a null or non-hex mCurrency
                // throws NumberFormatException here.
                data.put("TransCurrCode", Integer.parseInt(mCurrency,16));
                data.put("AountBack", 0);
                data.put("AccountType", 1);
                data.put("cashbackAmount", "0");
                data.put("checkCardTimeout", "30");
                urovoDeviceController.processEmvKernel(data);
            }
        }
    }

    @Override
    public void onTimeout() {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onTimeout");
        }
    }

    @Override
    public void onCanceled() {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onCanceled");
        }
    }

    @Override
    public void requestTipsConfirm(Hashtable<String, Object> checkCardInfoMap) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "requestTipsConfirm " + checkCardInfoMap);
        }
    }

    /**
     * Logs the map, then expects "aids" to hold a String array; any other type throws
     * ClassCastException. This callback does not check isStopped.
     */
    public void requestAidSelect(Hashtable<String, Object> requestAidSelectMap) {
        if (PaymentController.DEBUG) Log.d(LogTag, "requestAidSelect " + requestAidSelectMap);

        Log.i("Urovo","requestAidSelect");
        for (String key : requestAidSelectMap.keySet())
            Log.i("Urovo",key + " : " + requestAidSelectMap.get(key));

        emvTransactionStarted = true;
        List<String> apps = Arrays.asList((String[])requestAidSelectMap.get("aids"));
        for (String app : apps)
            Log.i("Urovo",app);

        // onSelectApplication returns the choice synchronously, so it runs on its own thread and
        // the controller callback returns at once.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (readerListener != null) {
                    int res = readerListener.onSelectApplication(apps);
                    if (PaymentController.DEBUG) Log.d(LogTag, "onRequestSelectEmvApp result = " + res);
                    // 9999 means the selection was cancelled
                    if (res == 9999) {
                        urovoDeviceController.abortEmvKernel();
                        if (PaymentController.DEBUG) Log.d(LogTag, "onRequestSelectEmvApp canceled");
                    } else  {
                        urovoDeviceController.importAidSelectRes(res + 1);
                        if (PaymentController.DEBUG) Log.d(LogTag, "onRequestSelectEmvApp selected");
                    }
                } else {
                    if (PaymentController.DEBUG) Log.d(LogTag, "onRequestSelectApplication readerListener = null");
                }
            }
        });
        t.start();
    }

    @Override
    public void onConfirmCardInfo(Hashtable<String, Object> checkCardInfoMap) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onConfirmCardInfo ");
            // Card details are always confirmed without asking the listener.
            urovoDeviceController.importConfirmCardInfoRes(true);
        }
    }

    @Override
    public void requestImportPin(Hashtable<String, Object> checkCardInfoMap) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "requestImportPin ");
            requestPin();
            if (readerListener != null) {
                readerListener.onPinRequest();
            }
        }
    }

    @Override
    public void requestUserAuth(Hashtable<String, Object> checkCardInfoMap2) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "requestUserAuth ");
        }
    }

    @Override
    public void onRequestOnline(final Hashtable<String, Object> data) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onRequestOnline ");
            emvTransactionStarted = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isStopped) {
                            String onlineResult = null;
                            String requestData = data == null ? null : String.valueOf(data.get("strKsn")) + String.valueOf(data.get("strEnField55"));
                            if (readerListener != null) {
                                onlineResult = readerListener.onProcessOnline(requestData);
                            }
                            if (PaymentController.DEBUG) Log.d(LogTag, "RequestOnlineResult: " + onlineResult);
                            // The answer is hex-encoded TLV. Tag 8A goes over as its string value;
                            // tag 91, when present, is rebuilt as "91", a length and the value
                            // hex, so a 10-byte value gets the single length byte 0x0A.
                            if (onlineResult != null && onlineResult.trim().length() > 0) {
                                BerTLVParseResult parseResult = BerTLVTag.Parse(Utils.hexStringToByteArray(onlineResult));
                                // 8A: authorisation response code, 91: issuer authentication data
                                BerTLVTag tag = parseResult.find(0x8a);
                                String s8a = tag.getString();
                                BerTLVTag tag91 = parseResult.find(0x91);
                                String s91=null;
                                if (tag91 != null) {
                                    s91="91"+Utils.byteArrayToHexString(BigInteger.valueOf(tag91.getArray().length).toByteArray()).trim();
                                    s91+=tag91.getHex();
                                }
                                // The first argument is true whenever an answer arrived; the
                                // issuer's decision travels in s8a.
                                urovoDeviceController.importOnlineResp(true, s8a, s91);
                            } else {
                                // A null or blank answer ends the transaction as ERROR here, and
                                // hasTransResult keeps a later onTransResult from reporting a
                                // second outcome.
                                hasTransResult = true;
                                if (readerListener != null)
                                    readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception while parsing or importing the answer, such as from a
                        // malformed response, is reported as ERROR in the same way.
                        ex.printStackTrace();
                        hasTransResult = true;
                        if (readerListener != null)
                            readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
                    }
                }
            });
            t.start();
        }
    }

    @Override
    public void onTransResult(Hashtable<String, Object> tlvInfoMap) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onTransResult " + tlvInfoMap);

            // Only the first result per transaction is reported. The result text is compared
            // case-insensitively: "approval" maps to APPROVED, "abort" to CANCEL, "deny" to
            // DECLINED, anything else to ERROR. A null map or one without "result" still sets the
            // flag but reports nothing.
            if (readerListener != null && !hasTransResult) {
                hasTransResult = true;
                if (tlvInfoMap != null && tlvInfoMap.containsKey("result")) {
                    String res = String.valueOf(tlvInfoMap.get("result"));
                    if (res.equalsIgnoreCase("approval")) {
                        readerListener.onEMVFinished(ReaderListener.TransactionResult.APPROVED, null);
                    } else if (res.equalsIgnoreCase("abort")) {
                        readerListener.onEMVFinished(ReaderListener.TransactionResult.CANCEL, null);
                    } else if (res.equalsIgnoreCase("deny")) {
                        readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, null);
                    } else {
                        readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
                    }
                }
            }
        }
    }

    @Override
    public void onError(Hashtable<String, Object> errorInfoMap) {
        if (!isStopped) {
            if (PaymentController.DEBUG) Log.d(LogTag, "onError " + errorInfoMap);
            // The error details are only logged; the listener receives onError with no arguments.
            if (readerListener != null) {
                readerListener.onError();
            }
        }
    }
}

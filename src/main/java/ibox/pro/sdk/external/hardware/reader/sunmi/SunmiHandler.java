/*
 * Adapts a Sunmi payment terminal's built-in reader to the SDK's IReaderHandler contract by
 * driving the Sunmi pay kernel and turning its binder callbacks into ReaderListener events.
 * start() connects the kernel, and the connect callback caches the card-reading, security, EMV and
 * PIN pad service handles. requestInsertCard() then waits for a card, and the detected card type
 * decides whether a swipe is reported directly or an EMV/contactless flow runs. The EMV flow moves
 * through app selection, card confirmation, PIN entry, online processing and a final result, each
 * answered back to the kernel. The volatile isStopped flag gates nearly every entry point, so
 * callbacks that arrive after stop() are dropped.
 */
package ibox.pro.sdk.external.hardware.reader.sunmi;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.bean.EMVTransDataV2;
import com.sunmi.pay.hardware.aidlv2.bean.EmvTermParamV2;
import com.sunmi.pay.hardware.aidlv2.bean.PinPadConfigV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVOptV2;
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadListenerV2;
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadOptV2;
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVTag;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import sunmi.paylib.SunmiPayKernel;

/**
 * One process-wide instance, obtained through getInstance; the constructor is private.
 */
public class SunmiHandler implements IReaderHandler {
    public static final String LogTag = "SunmiHandler";
    private static SunmiHandler instance = null;

    /**
     * Which card interfaces requestInsertCard asks the kernel to watch for, and which detected
     * cards may proceed; only swipe is enabled by default.
     */
    private boolean acceptSwipe = true;
    private boolean acceptEMV = false;
    private boolean acceptNFC = false;

    private ReaderListener readerListener = null;

    private ReadCardOptV2 mReadCardOpt;
    private SecurityOptV2 mSecurityOpt;
    private PinPadOptV2 mPinPadOpt;
    private EMVOptV2 mEMVOpt;

    private static void Log(String str) {
        if (PaymentController.DEBUG) Log.d(LogTag, str);
    }

    private String mCurrencyName;
    private String mBatchData;

    private int decimalsCount = 2;
    private double mAmount = 0;
    private String mCurrency;
    private String mPAN;
    private String mTransactionType;

    private boolean emvTransactionStarted;
    /**
     * Starts true so the first start() call goes through; written from caller threads and read on
     * kernel callback threads, hence volatile.
     */
    private volatile boolean isStopped = true;
    private volatile boolean isConnected;
    private volatile boolean isWaiting4Pin;
    private int waitingForCheckCard = 0;

    private boolean shouldStartTransaction;
    private Context mContext;
    private SunmiPayKernel mSunmiPayKernel;

    /**
     * Bridges kernel connection events into onConnected/onDisconnected, which refresh the cached
     * service handles and notify the listener.
     */
    private final SunmiPayKernel.ConnectCallback mConnCallback = new SunmiPayKernel.ConnectCallback() {

        @Override
        public void onConnectPaySDK() {
            onConnected();
        }

        @Override
        public void onDisconnectPaySDK() {
            onDisconnected();
        }
    };

    /**
     * Kernel EMV callbacks; each forwards to a private handler that must answer through the
     * matching mEMVOpt import call so the kernel can continue the transaction.
     */
    private final EMVListenerV2 mEMVListener = new EMVListenerV2.Stub() {

        @Override
        public void onWaitAppSelect(List<String> appNameList, boolean isFirstSelect) throws RemoteException {
            // The listener's chosen index goes straight back to the kernel; onRequestSelectApp
            // yields 0 when stopped and -1 when no listener is set.
            mEMVOpt.importAppSelect(onRequestSelectApp(appNameList));
        }

        @Override
        public void onAppFinalSelect(String tag9F06value) throws RemoteException {
            // Final application selection is always accepted with status 0 without consulting the
            // listener.
            mEMVOpt.importAppFinalSelectStatus(0);
        }

        @Override
        public void onConfirmCardNo(String cardNo) throws RemoteException {
            onConfirmCard(cardNo);
        }

        @Override
        public void onRequestShowPinPad(int pinType, int remainTime) throws RemoteException {
            SunmiHandler.this.onRequestShowPinPad(pinType);
        }

        @Override
        public void onCertVerify(String certType, String certInfo) throws RemoteException {
            SunmiHandler.this.onCertVerify(certInfo);
        }

        @Override
        public void onOnlineProc() throws RemoteException {
            onProcessOnline();
        }

        @Override
        public void onTransResult(int code, String desc) throws RemoteException {
            onTransactionResult(code, desc);
        }
    };

    /**
     * PIN pad callbacks; confirm, cancel and error each report a PIN input status back to the EMV
     * kernel.
     */
    private final PinPadListenerV2 mPinPadListener = new PinPadListenerV2.Stub() {

        @Override
        public void onPinLength(int len) throws RemoteException {
            SunmiHandler.this.onPinLength(len);
        }

        @Override
        public void onConfirm(int i, byte[] bytes) throws RemoteException {
            onPinPadConfirm(i, bytes);
        }

        @Override
        public void onCancel() throws RemoteException {
            onPinPadCancel();
        }

        @Override
        public void onError(int code) throws RemoteException {
            onPinPadError(code);
        }
    };

    /**
     * Last PIN type passed to showPinPad, reused by onPinPadCancel and onPinPadError when they
     * report status for a pad that gives no type.
     */
    private int pinType;

    /**
     * Card detection callbacks for the checkCard call started in requestInsertCard, one per card
     * interface plus an error path.
     */
    private final CheckCardCallbackV2 mCheckCardCallback = new CheckCardCallbackV2.Stub() {

        @Override
        public void findMagCard(Bundle info) {
            onSwipeDetected(info);
        }

        @Override
        public void findICCard(String atr) {
            onEMVDetected(atr);
        }

        @Override
        public void findRFCard(String uuid) {
            onNFCDetected(uuid);
        }

        @Override
        public void onError(int code, String message) {
            onCheckCardError(code, message);
        }
    };

    /**
     * Writes one plaintext key at index 10, then four ciphertext keys at indexes 11 to 14 using
     * the same key material; the PIN pad in showPinPad reads index 12.
     */
    private static void InitSecretKey(SecurityOptV2 mSecurityOpt) throws RemoteException {
        byte[] kek = Utils.hexStr2Bytes("11111111111111111111111111111111");

        byte[] tmk = Utils.hexStr2Bytes("F40379AB9E0EC533F40379AB9E0EC533");
        byte[] cv = Utils.hexStr2Bytes("82E13665B4624DF5");

        int rec = 0;
        int rec1 = 0;
        int rec2 = 0;
        int rec3 = 0;
        int rec4 = 0;

        try {
            // Each return code is kept only for the log line below; a RemoteException is printed
            // and not rethrown.
            rec = mSecurityOpt.savePlaintextKey(2, kek, cv, 1, 10);
            //tmk加密数据密钥
            rec1 = mSecurityOpt.saveCiphertextKey(2, tmk, cv,
                    10, 1, 11);
            //pin加密密钥
            rec4 = mSecurityOpt.saveCiphertextKey(3, tmk, cv,
                    11, 1, 12);
            //mac加密密钥
            rec3 = mSecurityOpt.saveCiphertextKey(4, tmk, cv,
                    11, 1, 13);
            //磁道加密密钥
            rec2 = mSecurityOpt.saveCiphertextKey(5, tmk, cv,
                    11, 1, 14);

            Log("InitSecretKey " + rec + "." + rec1 + "." + rec2 + "." + rec3 + "." + rec4);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked creation: context and listener from the first call build the instance, and
     * later calls return it unchanged, so use setListener to swap the listener.
     */
    public static SunmiHandler getInstance(Context context, ReaderListener listener) {
        if (instance == null) {
            synchronized (SunmiHandler.class) {
                if (instance == null) {
                    instance = new SunmiHandler(context, listener);
                }
            }
        }
        return instance;
    }

    private SunmiHandler(Context context, ReaderListener listener) {
        mContext = context;
        setListener(listener);
        mSunmiPayKernel = SunmiPayKernel.getInstance();
    }

    /**
     * Logs the failure and reports the reader as disconnected; used wherever a kernel call throws
     * RemoteException.
     */
    private void handleRemoteException(RemoteException e) {
        Log(e.toString());
        if (readerListener != null) readerListener.onConnectionChanged(false);
    }

    /**
     * Returns null for a null or empty PAN (setAmount resets mPAN to ""), so the pad then gets no
     * PAN bytes.
     */
    private byte[] getPanBlock(String pan) {
        if (StringUtils.isNotEmpty(pan)) {
            int lenght = pan.length();
            // Takes the 12 digits just before the last one; for "1234567890123456" (length 16)
            // this is substring(3, 15) = "456789012345". A PAN needs at least 13 characters for
            // these bounds.
            String pinBlock = pan.substring(lenght - 13, lenght - 1);
            try {
                return pinBlock.getBytes("US-ASCII");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Opens the kernel PIN pad for the given PIN type; on success isWaiting4Pin is set, and a
     * failure to open ends the transaction with ERROR.
     */
    private void showPinPad(int type) {
        if (isStopped) return;
        Log("showPinPad");
        pinType = type;
        PinPadConfigV2 pinPadConfig = new PinPadConfigV2();
        pinPadConfig.setPinPadType(0);
        pinPadConfig.setPinType(pinType);
        pinPadConfig.setOrderNumKey(false);
        pinPadConfig.setAlgorithmType(0);
        pinPadConfig.setKeySystem(0);
        pinPadConfig.setPan(getPanBlock(mPAN));
        pinPadConfig.setTimeout(30000);
        // Key index 12 matches the PIN key slot written by InitSecretKey.
        pinPadConfig.setPinKeyIndex(12);
        pinPadConfig.setMaxInput(12);
        pinPadConfig.setMinInput(0);
        try {
            mPinPadOpt.initPinPad(pinPadConfig, mPinPadListener);
            isWaiting4Pin = true;
        } catch (Exception ex) {
            Log(ex.toString());
            if (readerListener != null)
                readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
        }
    }

    /**
     * Builds the kernel's transaction request from the amount and type stored by setAmount.
     */
    private EMVTransDataV2 createTransData(int cardType) {
        EMVTransDataV2 emvTransData = new EMVTransDataV2();
        // Amount goes in minor units: 12.345 with decimalsCount 2 rounds HALF_UP to 12.35 and its
        // unscaled value gives "1235".
        emvTransData.amount = BigDecimal.valueOf(mAmount).setScale(decimalsCount, RoundingMode.HALF_UP).unscaledValue().toString();
        emvTransData.transType = mTransactionType;
        emvTransData.flowType = 1;
        emvTransData.cardType = cardType;
        return emvTransData;
    }

    @Override
    public boolean isWireless() {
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

    /**
     * Only swiped cards ask for a signature; chip and contactless return false.
     */
    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return false;
    }

    @Override
    public boolean requestSignForNFC() {
        return requestSignForEMV();
    }

    @Override
    public void setListener(ReaderListener listener) {
        readerListener = listener;
    }

    @Override
    public void setAcceptSwipe(boolean accept) {
        acceptSwipe = accept;
    }

    @Override
    public void setAcceptEMV(boolean accept) {
        acceptEMV = accept;
    }

    @Override
    public void setAcceptNFC(boolean accept) {
        acceptNFC = accept;
    }

    /**
     * Stores the amount, currency, decimals and kernel transaction type for the next
     * createTransData, and clears the PAN captured by any earlier card.
     */
    @Override
    public void setAmount(ChipTransactionType transactionType, double amount, String currency, int decimals) {
        Log("setAmount " + transactionType + " " + amount + ", " + currency + ", " + decimalsCount);
        mAmount = amount;
        mCurrency = currency;
        mPAN = "";
        decimalsCount = decimals;
        // SALE maps to "00", CANCEL and RETURN both to "32"; any other or null type leaves the
        // transaction type null.
        if (transactionType != null) {
            switch (transactionType) {
                case SALE:
                    mTransactionType = "00";
                    break;
                case CANCEL:
                case RETURN:
                    mTransactionType = "32";
                    break;
                default:
                    mTransactionType = null;
                    break;
            }
        } else {
            mTransactionType = null;
        }
    }

    @Override
    public void setCurrencyName(String name) {
        mCurrencyName = name;
    }

    /**
     * Runs only from the stopped state; the actual service handles arrive later in onConnected, so
     * card and EMV calls made before then use stale or null handles.
     */
    @Override
    public void start() {
        if (isStopped) {
            Log("start");
            // Contactless is switched off on every start, so setAcceptNFC(true) must be called
            // after start() to take effect.
            acceptNFC = false;
            waitingForCheckCard = 0;
            shouldStartTransaction = true;
            isStopped = false;
            mSunmiPayKernel.initPaySDK(mContext, mConnCallback);
        }
    }

    /**
     * Cancels any pending card check before tearing down the SDK connection; setting isStopped
     * afterwards makes later kernel callbacks no-ops.
     */
    @Override
    public void stop() {
        if (!isStopped) {
            Log("stop");
            try {
                // Reads the kernel's own field rather than mReadCardOpt, so the cancel works even
                // if onConnected never cached it.
                if (mSunmiPayKernel.mReadCardOptV2 != null)
                    mSunmiPayKernel.mReadCardOptV2.cancelCheckCard();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mSunmiPayKernel.destroyPaySDK();
            isStopped = true;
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
        return isConnected;
    }

    @Override
    public void requestInsertCard() {
        // Resets the per-card flags and arms a new card check; also re-entered by onBadSwipe after
        // a failed swipe.
        if (isStopped) return;
        try {
            Log("requestInsertCard");
            emvTransactionStarted = false;
            isWaiting4Pin = false;
            // Builds a bitmask of allowed interfaces, e.g. swipe and chip only gives MAGNETIC |
            // IC; if none are accepted the mask is 0.
            int cardType = acceptSwipe ? AidlConstants.CardType.MAGNETIC.getValue() : 0;
            cardType |= acceptEMV ? AidlConstants.CardType.IC.getValue() : 0;
            cardType |= acceptNFC ? AidlConstants.CardType.NFC.getValue() : 0;
            // The 60 is passed to the kernel as the check timeout; expiry comes back through
            // onCheckCardError as the card-timeout event.
            mReadCardOpt.checkCard(cardType, mCheckCardCallback, 60);
            if (readerListener != null) readerListener.onWaitingForCard();
        } catch (RemoteException ex) {
            Log(ex.toString());
            if (readerListener != null) {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
                readerListener.onConnectionChanged(false);
            }
        }
    }

    /**
     * Shared by the EMV and NFC start calls: records the amount and type and clears batch data;
     * the kernel flow itself starts only when a card is detected.
     */
    private void initChipTransaction(ChipTransactionType transactionType, double amount, String currency, int decimals) {
        setAmount(transactionType, amount, currency, decimals);
        mBatchData = null;
        shouldStartTransaction = true;
        emvTransactionStarted = true;
    }

    @Override
    public void startEMVTransaction(ChipTransactionType transactionType, double amount, String currency, int decimals) {
        if (isStopped) return;
        Log("startEMVTransaction");
        initChipTransaction(transactionType, amount, currency, decimals);
    }

    @Override
    public void startNFCTransaction(ChipTransactionType transactionType, double amount, String currency, int decimals) {
        if (isStopped) return;
        Log("startNFCTransaction");
        initChipTransaction(transactionType, amount, currency, decimals);
    }

    @Override
    public void finalizeTransaction() {
        emvTransactionStarted = false;
    }

    @Override
    public void requestPin() {
        if (isStopped) return;
        Log("requestPin");
        showPinPad(0);
    }

    @Override
    public void cancelRequestPin() {}

    @Override
    public void startAutoConfig() {}

    @Override
    public void generateKeys() {}

    @Override
    public void injectKeys(Hashtable<String, String> type) {}

    /**
     * Only the table's keys are used, each parsed as an AID; values are ignored.
     */
    @Override
    public void configEMV(Hashtable<String, Object> data) {
        if (isStopped) return;
        Log("configEMV");
        try {
            int result = 0;
            // Stops at the first non-zero kernel result; Hashtable key order is unspecified, so
            // which AIDs were added before a failure can vary.
            for (String key : data.keySet()) {
                result = mEMVOpt.addAid(Utils.hexStr2Aid(key));
                if (result != 0) break;
            }
            // An empty table leaves result at 0 and reports success.
            if (readerListener != null) readerListener.onEmvConfigFinished(result == 0);
        } catch (RemoteException ex) {
            handleRemoteException(ex);
        }
    }

    @Override
    public void configCAPK(Hashtable<String, Object> data) {
        if (isStopped) return;
        Log("configCAPK");
        try {
            int result = 0;
            for (String key : data.keySet()) {
                result = mEMVOpt.addCapk(Utils.hexStr2Capk(key));
                if (result != 0) break;
            }
            if (readerListener != null) readerListener.onCapkConfigFinished(result == 0);
        } catch (RemoteException ex) {
            handleRemoteException(ex);
        }
    }

    /**
     * Results are only logged; no listener callback reports the outcome.
     */
    @Override
    public void resetConfig() {
        if (isStopped) return;
        Log("resetConfig");
        try {
            int aids = mEMVOpt.deleteAid(null);
            int capks = mEMVOpt.deleteCapk(null,null);
            Log("resetConfig result " + aids + " | " + capks);
        } catch (RemoteException ex) {
            handleRemoteException(ex);
        }
    }

    /**
     * Copies the recognised EMV terminal tags into kernel terminal parameters; absent keys keep
     * the defaults of a new EmvTermParamV2.
     */
    @Override
    public void configTerminal(Hashtable<String, String> data) {
        if (isStopped) return;
        Log("configTerminal");
        try {
            EmvTermParamV2 termsParam = new EmvTermParamV2();
            if (data.containsKey("9F35")) termsParam.terminalType = data.get("9F35");
            if (data.containsKey("9F1A")) termsParam.countryCode = data.get("9F1A");
            if (data.containsKey("9F33")) termsParam.capability = data.get("9F33");
            if (data.containsKey("9F40")) termsParam.addCapability = data.get("9F40");
            if (data.containsKey("9F66")) termsParam.TTQ = data.get("9F66");
            // Errors here are only logged; the listener is not told whether the terminal
            // parameters were applied.
            final int result = mEMVOpt.setTerminalParam(termsParam);
            Log("configTerminal result " + result);
        } catch (Exception ex) {
            Log(ex.toString());
        }
    }

    @Override
    public void setMifareBlockaddr(String addr) {}

    @Override
    public void setMifareKeyValue(String value) {}

    @Override
    public void setMifareLen(int len) {}

    @Override
    public void doMifareCard(String type, int code) {}

    @Override
    public String getMifareStatusMsg() {
        return null;
    }

    @Override
    public void powerOnNFC(int type, int retFmt) {}

    @Override
    public void powerOffNFC(int retFmt) {}

    @Override
    public void sendApduByNFC(String type, int retFmt) {}

    @Override
    public void setCustomReaderParams(Hashtable<String, Object> data) {}

    /**
     * isConnected is updated before the stop check so isConnected() reflects the link even when
     * stopped.
     */
    private void onConnected() {
        isConnected = true;
        if (isStopped) return;
        Log("onConnected");
        if (readerListener != null) {
            readerListener.onConnectionChanged(true);
            readerListener.onStartInit();
        }
        try {
            // The handles are refreshed on each connection because start() re-initialises the SDK
            // every time.
            mReadCardOpt = mSunmiPayKernel.mReadCardOptV2;
            mSecurityOpt = mSunmiPayKernel.mSecurityOptV2;
            mEMVOpt = mSunmiPayKernel.mEMVOptV2;
            mPinPadOpt = mSunmiPayKernel.mPinPadOptV2;
            readerListener.onStopInit(true);
        } catch (Exception ex) {
            Log(ex.toString());
            if (readerListener != null) readerListener.onStopInit(false);
        }
    }

    /**
     * Clears the connection flag even while stopped, but tells the listener only while running.
     */
    private void onDisconnected() {
        isConnected = false;
        if (isStopped) return;
        Log("onDisconnected");
        if (readerListener != null) readerListener.onConnectionChanged(false);
    }

    /**
     * A missing bundle or empty track 2 counts as a bad swipe, which also re-arms card detection.
     */
    private void onSwipeDetected(Bundle data) {
        if (isStopped) return;
        Log("onSwipeDetected");
        if (readerListener != null) {
            if (data != null) {
                String t1 = data.getString("TRACK1", "");
                String t2 = data.getString("TRACK2", "");
                if (t2.length() == 0) {
                    onBadSwipe();
                } else {
                    // Track 2 comes first, then ";" and track 1, which may be empty.
                    readerListener.onCardSwiped(t2 + ";" + t1);
                }
            } else {
                onBadSwipe();
            }
        }
    }

    /**
     * Starts the kernel EMV flow for an inserted chip card, or reports EMV_NOT_ALLOWED when chip
     * cards are off.
     */
    private void onEMVDetected(String atr) {
        if (isStopped) return;
        Log("onEMVDetected");
        if (readerListener != null) {
            if (acceptEMV) {
                readerListener.onEMVInserted();
                try {
                    mEMVOpt.initEmvProcess();
                    // Sets three fixed TLV values in the kernel before the transaction starts; the
                    // NFC path does not set them.
                    String[] paypassTags = {"DF8124", "DF8125", "DF8126"};
                    String[] paypassValues = {"999999999999", "999999999999", "000000000000"};
                    mEMVOpt.setTlvList(1, paypassTags, paypassValues);
                    // From here the kernel drives the flow through mEMVListener until
                    // onTransResult.
                    mEMVOpt.transactProcess(createTransData(AidlConstants.CardType.IC.getValue()), mEMVListener);
                } catch (RemoteException e) {
                    handleRemoteException(e);
                }
            } else {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
            }
        }
    }

    /**
     * Same flow as chip insertion but with the NFC card type; acceptNFC is false after each
     * start() unless re-enabled.
     */
    private void onNFCDetected(String atr) {
        if (isStopped) return;
        Log("onNFCDetected");
        if (readerListener != null) {
            if (acceptNFC) {
                readerListener.onNFCDetected();
                try {
                    mEMVOpt.initEmvProcess();
                    mEMVOpt.transactProcess(createTransData(AidlConstants.CardType.NFC.getValue()), mEMVListener);
                } catch (RemoteException e) {
                    handleRemoteException(e);
                }
            } else {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
            }
        }
    }

    /**
     * Returns the listener's choice of application index; the kernel receives it in
     * onWaitAppSelect.
     */
    private int onRequestSelectApp(List<String> appNameList) {
        if (isStopped) return 0;
        Log("onRequestSelectApp");
        return readerListener != null ? readerListener.onSelectApplication(appNameList) : -1;
    }

    /**
     * Keeps the PAN from the kernel for the PIN block, then always confirms the card number with
     * status 0.
     */
    private void onConfirmCard(String panNumber) {
        if (isStopped) return;
        Log("onConfirmCard");
        mPAN = panNumber;
        emvTransactionStarted = true;
        try {
            // An interrupted sleep skips the confirmation and is swallowed, so the kernel is not
            // answered in that case.
            Thread.sleep(300); // short pause before confirming the card number
            mEMVOpt.importCardNoStatus(0);
        } catch (Exception ex) {
            if (ex instanceof RemoteException) {
                handleRemoteException((RemoteException) ex);
            }
        }
    }

    /**
     * Certificate verification is always accepted with status 0; the certificate info is not
     * inspected.
     */
    private void onCertVerify(String certInfo) {
        if (isStopped) return;
        Log("onCertVerify");
        emvTransactionStarted = true;
        try {
            Thread.sleep(300); // short pause before confirming the certificate
            mEMVOpt.importCertStatus(0);
        } catch (Exception ex) {
            if (ex instanceof RemoteException) {
                handleRemoteException((RemoteException) ex);
            }
        }
    }

    /**
     * Tells the listener first, then opens the pad; the pad's result is reported back to the
     * kernel in onPinPadConfirm, onPinPadCancel or onPinPadError.
     */
    private void onRequestShowPinPad(int type) {
        if (isStopped) return;
        Log("onRequestShowPinPad");
        if (readerListener != null) readerListener.onPinRequest();
        showPinPad(type);
    }

    /**
     * Collects tag data, hands it to the listener for authorisation, and reports the online
     * outcome to the kernel.
     */
    private void onProcessOnline() {
        if (isStopped) return;
        Log("onProcessOnline");
        emvTransactionStarted = true;
        byte[] outBuffer = new byte[2048];
        try {
            // A negative length means no data was read; the kernel then gets no online status from
            // this method.
            int len = mEMVOpt.getTlvList(0, Consts.EMV_TAGS, outBuffer);
            if (len < 0) {
                Log("no tags");
            } else {
                byte[] outData = new byte[len];
                System.arraycopy(outBuffer, 0, outData, 0, len);
                StringBuilder sb = new StringBuilder(Utils.bytes2HexStr(outData));

                outBuffer = new byte[2048];
                // A second read with the NFC tag list is appended to the same hex string when it
                // returns data.
                len = mEMVOpt.getTlvList(1, Consts.NFC_TAGS, outBuffer);
                if (len > 0) {
                    outData = new byte[len];
                    System.arraycopy(outBuffer, 0, outData, 0, len);
                    sb.append(Utils.bytes2HexStr(outData));
                }
                if (readerListener != null) {
                    String resultStr = readerListener.onProcessOnline(sb.toString());
                    // Defaults to status 2 when the listener returns null or the response lacks
                    // tag 0x8A; the two matched values map to 0 and 1.
                    int onlineResult = 2;
                    if (resultStr != null) {
                        // Whitespace is stripped and the hex lowercased before conversion to bytes
                        // for TLV parsing.
                        byte[] data = Utils.hexStr2Bytes(resultStr.replaceAll("\\s", "").toLowerCase());
                        // tag 0x8A: authorisation response code
                        BerTLVTag result = BerTLVTag.Parse(data).find(138);
                        if (result != null) {
                            if (result.getHex().equals("3030"))
                                onlineResult = 0;
                            else if (result.getHex().equals("3031"))
                                onlineResult = 1;
                        }
                    }
                    mEMVOpt.importOnlineProcStatus(onlineResult);
                } else {
                    // Without a listener no online decision can be made, so status 1 is sent.
                    mEMVOpt.importOnlineProcStatus(1);
                }
            }
        } catch (RemoteException e) {
            handleRemoteException(e);
        }
    }

    /**
     * Converts the kernel's final code to a TransactionResult; codes fromInt does not know become
     * APPROVED for 0 and ERROR otherwise.
     */
    private void onTransactionResult(int code, String message) {
        if (isStopped) return;
        Log("onTransactionResult (" + code + ") " + message);
        ReaderListener.TransactionResult result;
        result = ReaderListener.TransactionResult.fromInt(code);
        if (result == null) {
            result = code == 0 ? ReaderListener.TransactionResult.APPROVED
                    : ReaderListener.TransactionResult.ERROR;
        }
        if (readerListener != null) readerListener.onEMVFinished(result, null);
    }

    /**
     * Kernel check errors arrive negative and are negated for matching, so -30005 becomes 30005,
     * the card timeout event.
     */
    private void onCheckCardError(int code, String message) {
        if (isStopped) return;
        Log("onCheckCardError (" + code + ") " + message);
        emvTransactionStarted = false;
        if (readerListener != null) {
            // 30001 is handled as a bad swipe (event plus a retry); every other code ends the
            // transaction with ERROR.
            switch (code * -1) {
                case 30001:
                    onBadSwipe();
                    break;
                case 30005:
                    readerListener.onEvent(ReaderListener.ReaderEvent.CARD_TIMEOUT);
                    break;
                default:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
                    break;
            }
        }
    }

    /**
     * Only the fact that a key was pressed is passed on as KEY_NUM; the length itself is only
     * logged.
     */
    private void onPinLength(int len) {
        if (isStopped) return;
        Log("onPinLength " + len);
        if (readerListener != null)
            readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_NUM);
    }

    /**
     * A null PIN block is reported to the kernel with status 2, any block with status 0; the block
     * is then handed to the listener as hex.
     */
    private void onPinPadConfirm(int type, byte[] content) {
        if (isStopped) return;
        Log("onPinPadConfirm");
        isWaiting4Pin = false;
        try {
            if (content == null) {
                mEMVOpt.importPinInputStatus(type, 2);
            } else {
                mEMVOpt.importPinInputStatus(type, 0);
            }
            if (readerListener != null) readerListener.onPinEntered(Utils.bytes2HexStr(content));
        } catch (RemoteException ex) {
            handleRemoteException(ex);
        }
    }

    /**
     * Uses the stored pinType because the cancel callback carries none, and reports status 1.
     */
    private void onPinPadCancel() {
        if (isStopped) return;
        Log("onPinPadCancel");
        isWaiting4Pin = false;
        try {
            mEMVOpt.importPinInputStatus(pinType, 1);
            if (readerListener != null)
                readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
        } catch (RemoteException ex) {
            handleRemoteException(ex);
        }
    }

    /**
     * Reports status 3 to the kernel in every error case before telling the listener.
     */
    private void onPinPadError(int errorCode) {
        if (isStopped) return;
        Log("onPinPadError " + errorCode);
        isWaiting4Pin = false;
        try {
            mEMVOpt.importPinInputStatus(pinType, 3);
            if (readerListener != null) {
                // Error -60001 is reported as a PIN timeout; any other code ends the transaction
                // with ERROR.
                if (errorCode == -60001)
                    readerListener.onPinTimeout();
                else
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
            }
        } catch (RemoteException ex) {
            handleRemoteException(ex);
        }
    }

    /**
     * Has no stop check of its own; requestInsertCard returns early when stopped, so no new check
     * starts then.
     */
    private void onBadSwipe() {
        if (readerListener != null)
            readerListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
        try {
            // Waits one second on the callback thread before re-arming; if interrupted the retry
            // is skipped.
            Thread.sleep(1000);
            requestInsertCard();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

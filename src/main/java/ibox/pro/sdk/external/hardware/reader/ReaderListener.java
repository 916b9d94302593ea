/*
 * Declares the callbacks that a card-reader handler reports to its client: device discovery,
 * auto-configuration progress, connection and battery state, waiting for a card, swipe, chip and
 * NFC events, PIN entry, EMV completion, Mifare and NFC APDU results, and EMV and CAPK
 * configuration. Two callbacks hand a value back to the reader flow: onSelectApplication returns
 * an int for a list of application names, and onProcessOnline returns a String for a TLV string.
 * The nested enums type the arguments of onEMVFinished, onPinPadPressed and onEvent.
 */
package ibox.pro.sdk.external.hardware.reader;

import java.util.Hashtable;
import java.util.List;

public interface ReaderListener {
    void onScanned(String name);

    void onAutoConfigProgress(double progress);

    void onAutoConfigFinished(String encryptedConfigIBOX, boolean deviceDidConfiguredSuccessfully);

    void onAutoConfigError();

    void onConnectionChanged(boolean isConnected);

    void onBatteryStatus(int val);

    void onError();

    void onNFCDetected();

    void onStartInit();

    void onStopInit(boolean isReaderInitialized);

    void onWaitingForCard();

    void onWaitingForCardCanceled();

    void onCardSwiped(String rawCardData);

    void onEMVInserted();

    void onPinPadPressed(PinPadKeyCode keyCode);

    void onEMVFinished(ReaderListener.TransactionResult result, String emvCardData);

    void onPinRequest();

    void onPinEntered(String pin);

    void onPinTimeout();

    /**
     * One of only two callbacks with a return value, the other being onProcessOnline; it receives
     * the candidate application names and answers with an int.
     */
    int onSelectApplication(List<String> applicationNames);

    String onProcessOnline(String tlv);

    void onEvent(ReaderEvent event);

    void onTransferMifareData(String data);

    void onReturnInjectSessionKeyResult(boolean isSuccess);

    void onFinishMifareCardResult(boolean isSuccess);

    void onWriteMifareCardResult(boolean isSuccess);

    void onVerifyMifareCardResult(boolean isSuccess);

    void onSearchMifareCardResult(Hashtable<String, String> decodeData);

    void onOperateMifareCardResult(Hashtable<String, String> decodeData);

    void onReadMifareCardResult(Hashtable<String, String> decodeData);

    void onReturnPowerOnNFCResult(boolean isSuccess);

    void onReturnPowerOffNFCResult(boolean isSuccess);

    void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLength);

    void onEmvConfigFinished(boolean isComplete);

    void onCapkConfigFinished(boolean isComplete);

    void onReturnGetRsaPkResult(boolean isSuccess, String publicKey);

    /**
     * Result codes passed to onEMVFinished; each constant carries a fixed integer that fromInt
     * maps back to the constant.
     */
    enum TransactionResult {
        NFC_NOT_SUPPORTED(-2),
        EMV_NOT_ALLOWED(-1),
        ERROR(20),
        APPROVED (1),
        TERMINATED (30),
        DECLINED (31),
        CONDITION_NOT_SATISFIED (32),
        CANCEL (33),
        CAPK_FAIL (34),
        NOT_ICC (35),
        MISSING_MANDATORY_DATA (36),
        INVALID_ICC_DATA (37),
        NO_EMV_APPS (38),
        CARD_BLOCKED (39),
        APPLICATION_BLOCKED (40),
        DEVICE_ERROR (41),
        CARD_NOT_SUPPORTED (42),
        SELECT_APP_FAIL (43),
        CMD_NOT_AVAILABLE(2001),
        TIMEOUT(2002),
        DEVICE_RESET(2003),
        DEVICE_BUSY(2004),
        INPUT_OUT_OF_RANGE(2005),
        INPUT_INVALID_FORMAT(2006),
        INPUT_ZERO_VALUES(2007),
        INPUT_INVALID(2008),
        CASHBACK_NOT_SUPPORTED(2009),
        CRC_ERROR(2010),
        COMM_ERROR(2011),
        ZERO_TRAN_EMV(2012),
        CARD_SCHEME_NOT_MATCHED(2013),
        ICC_CARD_REMOVED(2014);

        /**
         * Integer code set once by the constructor and exposed through getValue.
         */
        private int mValue;

        TransactionResult(int val) {
            this.mValue = val;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Linear search over values(); an int that matches no constant, for example 0 or 3,
         * returns null rather than throwing.
         */
        public static TransactionResult fromInt(int val) {
            for (TransactionResult mCode : TransactionResult.values()) {
                if (mCode.getValue() == val) {
                    return mCode;
                }
            }
            return null;
        }
    }

    /**
     * Key classes reported through onPinPadPressed.
     */
    enum PinPadKeyCode {
        KEY_NUM,
        KEY_CANCEL,
        KEY_OK
    }

    /**
     * Reader conditions reported through onEvent.
     */
    enum ReaderEvent {
        BAD_SWIPE,
        LOW_BATTERY,
        CARD_TIMEOUT
    }
}

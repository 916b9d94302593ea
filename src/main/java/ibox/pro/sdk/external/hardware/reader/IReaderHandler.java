/*
 * Declares what a card reader must offer: capability queries, switches for the card inputs it
 * accepts, setting the amount and starting chip or contactless transactions, terminal, EMV, CAPK
 * and key configuration, and raw Mifare and NFC commands. The command methods return void, so
 * their outcomes can only come back through the ReaderListener given to setListener.
 */
package ibox.pro.sdk.external.hardware.reader;

import java.util.Hashtable;

/**
 * A card reader as PaymentController drives it: the reader reports what happens to its
 * ReaderListener, and the controller answers through these calls.
 */
public interface IReaderHandler {

    /**
     * Names the kind of operation passed to setAmount, startEMVTransaction and
     * startNFCTransaction.
     */
    enum ChipTransactionType {
        SALE,
        CANCEL,
        RETURN
    }

    void setListener(ReaderListener readerListener);

    void start();

    void stop();

    void pause();

    void resume();

    boolean isConnected();

    boolean isUSBSupported();

    boolean isEMVSupported();

    boolean isNFCSupported();

    boolean isMultiInputSupported();

    boolean isWireless();

    boolean isPinInputSupported();

    boolean canDetectChip();

    boolean requestSignForSwipe();

    boolean requestSignForEMV();

    boolean requestSignForNFC();

    void startAutoConfig();

    void requestPin();

    void cancelRequestPin();

    void requestInsertCard();

    void setAcceptSwipe(boolean acceptSwipe);

    void setAcceptEMV(boolean acceptEMV);

    void setAcceptNFC(boolean acceptNFC);

    void setCurrencyName(String currencyName);

    /**
     * Takes the same four arguments as the two transaction starts: the amount as a double, with
     * the currency and its count of decimals beside it.
     */
    void setAmount(ChipTransactionType type, double amount, String currency, int decimalsCount);

    void startEMVTransaction(ChipTransactionType type, double amount, String currency, int decimalsCount);

    void startNFCTransaction(ChipTransactionType type, double amount, String currency, int decimalsCount);

    void finalizeTransaction();

    void configTerminal(Hashtable<String, String> config);

    void configEMV(Hashtable<String, Object> configMap);

    void configCAPK(Hashtable<String, Object> capkMap);

    void resetConfig();

    void generateKeys();

    void injectKeys(Hashtable<String, String> paramMap);

    void setCustomReaderParams(Hashtable<String, Object> data);

    void setMifareBlockaddr(String blockAddr);

    void setMifareKeyValue(String keyValue);

    void setMifareLen(int len);

    void doMifareCard(String paras, int timeout);

    String getMifareStatusMsg();

    /**
     * isEncrypt is an int rather than a boolean, and each NFC power and APDU call takes its own
     * timeout.
     */
    void powerOnNFC(int isEncrypt, int timeout);

    void powerOffNFC(int timeout);

    void sendApduByNFC(String apdu, int timeout);
}

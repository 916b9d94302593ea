package com.gardazo.xpos;

import java.util.Hashtable;

/**
 * A trade on a reader on a serial line, with no Android: open the port, set the transaction, and
 * the reader's card comes to the TradeListener.
 */
public class PosTradeManager {
    /** The transaction types with the codes that the reader takes. */
    public enum TransactionType {
        GOODS(1);

        private final int code;

        TransactionType(int code) {
            this.code = code;
        }
    }

    public enum PosPromptType {
    }

    public enum TradeError {
        TIMEOUT, BAD_FRAME, DEVICE_ERROR
    }

    public interface TradeListener {
        void onRequestWaitingUser();

        void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData);

        void onRequestOnlineProcess(String tlv);

        void onRequestTime();

        void onRequestTransactionResult(QPOSService.TransactionResult result);

        void onRequestBatchData(String tlv);

        void onPromptState(PosPromptType type);
    }

    private SerialPosDevice device;
    private TradeListener tradeListener;
    private String amount = "", cashbackAmount = "", currencyCode = "", tradeType = "01";
    private volatile boolean tradeRunning, cardReported;
    private TradeError error;

    public void setTradeListener(TradeListener listener) {
        tradeListener = listener;
    }

    /** Opens the serial port and pings the reader: true when it answers. */
    public boolean sendCommandAndCheck(String portName) {
        if (device != null) device.close();
        device = new SerialPosDevice(portName);
        if (!device.openDevice()) return false;
        device.sendCommand(new PosCommand(0x20, 0, 0, 5));
        return checkResponse(device.receiveResponse(5));
    }

    /** The amount in minor units and the currency's numeric code. */
    public void setTransactionInfo(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        this.amount = amount;
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = currencyCode;
        tradeType = ByteUtils.byteArray2Hex(new byte[]{(byte) type.code});
    }

    /** The reader waits up to the timeout (seconds) for a card: true when a card came to the listener. */
    public boolean doTradeWithTimeout(int timeout) {
        if (device == null) return false;
        cardReported = false;
        error = null;
        tradeRunning = true;
        new TradeProcessor(this).doTrade(device, amount, timeout, "", "", "", "", 0,
                QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD, tradeType, currencyCode, "");
        tradeRunning = false;
        return cardReported && error == null;
    }

    /**
     * The cardholder types the PIN on the reader for the card number: true when the reader gives
     * its block (the block for the data, under the key of the index, encrypted as asked).
     */
    public boolean getPinBlock(int encryptType, int keyIndex, int maxLen, String typeFace, String cardNo, String data,
                               int timeout) {
        if (device == null) return false;
        byte[] face = typeFace.getBytes(), card = cardNo.getBytes(), extra = ByteUtils.hexToBytes(data);
        byte[] command = new byte[6 + face.length + card.length + extra.length];
        command[0] = (byte) encryptType;
        command[1] = (byte) keyIndex;
        command[2] = (byte) maxLen;
        int at = 3;
        for (byte[] part : new byte[][]{face, card, extra}) {
            command[at++] = (byte) part.length;
            System.arraycopy(part, 0, command, at, part.length);
            at += part.length;
        }
        device.sendCommand(new PosCommand(16, 112, timeout, command));
        PosResponse response = device.receiveResponse(timeout);
        return checkResponse(response) && response.length() > 2;
    }

    /** A reply that carries on the trade; otherwise the trade's error is kept. */
    boolean checkResponse(PosResponse response) {
        if (response == null) {
            getErrorMessage(device.isCrcError() ? TradeError.BAD_FRAME : TradeError.TIMEOUT);
            return false;
        }
        if (response.isOk()) return true;
        getErrorMessage(response.getStatus() == 0x25 ? TradeError.TIMEOUT : TradeError.DEVICE_ERROR);
        return false;
    }

    PosResponse readResponse(BasePosDevice pos) {
        return pos.receiveResponse(60);
    }

    boolean isTradeRunning() {
        return tradeRunning;
    }

    void onRequestWaitingUser() {
        if (tradeListener != null) tradeListener.onRequestWaitingUser();
    }

    void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        cardReported = true;
        if (tradeListener != null) tradeListener.onDoTradeResult(result, decodeData);
    }

    /** Keeps the error as the trade's, and tells what it is. */
    String getErrorMessage(TradeError tradeError) {
        error = tradeError;
        switch (tradeError) {
            case TIMEOUT:
                return "The reader did not answer in time";
            case BAD_FRAME:
                return "The reader's frame was damaged";
            default:
                return "The reader refused the command";
        }
    }
}

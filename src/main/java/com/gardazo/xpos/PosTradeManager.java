package com.gardazo.xpos;

import java.util.Hashtable;

/** A trade on a reader reached without Android (a serial line): what TradeProcessor reports goes to the TradeListener. */
public class PosTradeManager {
    public enum TradeError {
        TIMEOUT
    }

    public interface TradeListener {
        void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData);
    }

    private TradeListener tradeListener;

    public void setTradeListener(TradeListener listener) {
        tradeListener = listener;
    }

    /** A reply that carries on the trade. */
    boolean checkResponse(PosResponse response) {
        if (response == null) return false;
        switch (response.getStatus()) {
            case 0x24: case 0x41: case 0x42: case 0x43: case 0x49: case 0x52: case 0x88: case 0x89:
                return true;
            default:
                return false;
        }
    }

    PosResponse readResponse(BasePosDevice pos) {
        return pos.receiveResponse(60);
    }

    void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        if (tradeListener != null) tradeListener.onDoTradeResult(result, decodeData);
    }

    String getErrorMessage(TradeError error) {
        return error == TradeError.TIMEOUT ? "The reader did not answer in time" : String.valueOf(error);
    }
}

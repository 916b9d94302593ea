// Stand-in for the reader vendor's console mode (a card reader driven from the host). The service runs in the
// reader's own mode and creates no console; this one has no card in its reader.
package com.gardazo.xpos;

public class TradeConsole {
    public final CardReader cardReader = new CardReader();

    public static class CardReader {
        public boolean isCardReady() {
            return false;
        }

        public int[] transmitApdu(int[] apdu) {
            return new int[0];
        }

        public int[] resetCard() {
            return new int[0];
        }
    }

    /** The console reads no card: false. */
    public boolean startTrade(BasePosDevice pos, String amount, int timeout, String pendingInfo, String extra1,
                              String extra2, String extra3, int index, DspFingerPrint.DspCardTradeMode mode,
                              String tradeType, String currencyCode, String extra5) {
        return false;
    }

    public void closeIcc() {
    }
}

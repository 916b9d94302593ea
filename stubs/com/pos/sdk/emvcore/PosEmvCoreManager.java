// Stand-in for the SmartPeak terminal's EMV core service (com.pos.service.emvcore). Only its entry point so far:
// the EMV steps over the card that the start command presents come with the SmartPeak reader's issue.
package com.pos.sdk.emvcore;

public class PosEmvCoreManager {
    private static final PosEmvCoreManager instance = new PosEmvCoreManager();

    public static PosEmvCoreManager getDefault() {
        return instance;
    }

    public interface EventListener {
        void onError(PosEmvCoreManager mgr, int what, int extra);
        void onInfo(PosEmvCoreManager mgr, int what, int extra);
        void onCardDetected(PosEmvCoreManager mgr, int what);
    }

    /** The card's answer (SW1 SW2) to VERIFY with this plain PIN: 6985 (conditions not satisfied) with no card in. */
    public int verifyOfflinePin(String pin) {
        return 0x6985;
    }
}

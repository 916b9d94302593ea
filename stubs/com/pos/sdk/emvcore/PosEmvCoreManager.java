// Stand-in for the SmartPeak terminal's EMV core service (com.pos.service.emvcore). So far its parameter store:
// the applications (AIDs) and CA public keys the terminal supports, its terminal parameters and the options of the
// transaction. The EMV steps over the card that the start command presents come with the SmartPeak reader's issue;
// until then a plain offline PIN is answered as with no card in.
package com.pos.sdk.emvcore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PosEmvCoreManager {
    private static final PosEmvCoreManager instance = new PosEmvCoreManager();

    private final List<PosEmvAppList> apps = new ArrayList<>();
    private final List<PosEmvCapk> capks = new ArrayList<>();
    private PosEmvParam termPara = new PosEmvParam();
    private PosTermInfo termInfo = new PosTermInfo();

    public static PosEmvCoreManager getDefault() {
        return instance;
    }

    public interface EventListener {
        void onError(PosEmvCoreManager mgr, int what, int extra);
        void onInfo(PosEmvCoreManager mgr, int what, int extra);
        void onCardDetected(PosEmvCoreManager mgr, int what);
    }

    /** Adds an application, replacing the one with the same AID. */
    public synchronized int EmvAddApp(PosEmvAppList app) {
        if (app == null || app.AidLen <= 0) {
            return -1;
        }
        apps.removeIf(a -> a.AidLen == app.AidLen && Arrays.equals(Arrays.copyOf(a.AID, a.AidLen), Arrays.copyOf(app.AID, app.AidLen)));
        apps.add(app);
        return 0;
    }

    /** Adds a CA public key, replacing the one with the same RID and index. */
    public synchronized int EmvAddCapk(PosEmvCapk capk) {
        if (capk == null || capk.ModulLen <= 0) {
            return -1;
        }
        capks.removeIf(c -> c.KeyID == capk.KeyID && Arrays.equals(c.RID, capk.RID));
        capks.add(capk);
        return 0;
    }

    public synchronized int EmvDelAllTermSptApp() {
        apps.clear();
        return 0;
    }

    public synchronized int EmvDelAllCapk() {
        capks.clear();
        return 0;
    }

    public synchronized PosEmvParam EmvGetTermPara() {
        return termPara;
    }

    public synchronized int EmvSetTermPara(PosEmvParam param) {
        if (param == null) {
            return -1;
        }
        termPara = param;
        return 0;
    }

    public synchronized PosTermInfo EmvGetTermInfo() {
        return termInfo;
    }

    public synchronized int EmvSetTermInfo(PosTermInfo info) {
        if (info == null) {
            return -1;
        }
        termInfo = info;
        return 0;
    }

    /** The card's answer (SW1 SW2) to VERIFY with this plain PIN: 6985 (conditions not satisfied) with no card in. */
    public int verifyOfflinePin(String pin) {
        return 0x6985;
    }
}

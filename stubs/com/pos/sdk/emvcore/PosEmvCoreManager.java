// Stand-in for the SmartPeak terminal's EMV core service (com.pos.service.emvcore): its parameter store (the
// applications and CA public keys that the terminal supports, its terminal parameters, the transaction's options)
// and the EMV steps over the card at the terminal's readers (com.pos.service.Terminal): the card search, the
// stripe's tracks, the candidate list and selection, the card's records, restrictions, cardholder verification by
// the card's CVM (online PIN when it has a PIN), risk management, the card's cryptograms (an HMAC under a key of the
// card's own over the amounts, TVR, country, currency, date, type, unpredictable number, AIP and counter), the
// host's answer with its issuer scripts, and the contactless (qPBOC) steps. EmvGetTlvData reads what the steps
// gave. The cards here carry no certificates or signed data: offline data authentication is not performed (TVR),
// fDDA fails, and they keep no electronic cash or transaction log.
package com.pos.sdk.emvcore;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.pos.service.Terminal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PosEmvCoreManager {
    private static final PosEmvCoreManager instance = new PosEmvCoreManager();

    private final List<PosEmvAppList> apps = new ArrayList<>();
    private final List<PosEmvCapk> capks = new ArrayList<>();
    private PosEmvParam termPara = new PosEmvParam();
    private PosTermInfo termInfo = new PosTermInfo();
    private final List<EventListener> listeners = new ArrayList<>();
    private final Map<Integer, byte[]> data = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private final List<PosEmvAppList> candidates = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private PosEmvAppList selected;
    private byte[] cvms = new byte[0];
    private byte[] ttq = {0x26, 0, 0, 0};
    private byte[] scriptResults;
    private int cvm, onlinePinResult, plainVerifyResult, search;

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

    public synchronized void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    // ---- the card ----

    /** Starts a transaction: the last one's data go, the parameters stay. */
    public synchronized int EmvEnvInit() {
        data.clear();
        candidates.clear();
        selected = null;
        cvms = new byte[0];
        cvm = 0;
        onlinePinResult = plainVerifyResult = -1;
        scriptResults = null;
        data.put(0x95, new byte[5]);
        data.put(0x9B, new byte[2]);
        return 0;
    }

    /**
     * Looks for a card at the readers of the mask (1 contact, 2 contactless, 4 stripe) on a thread of its own; the
     * listeners hear onCardDetected with the reader, or onError 1 when none came before the timeout (ms).
     */
    public int EmvDevDetect(int readers, int timeoutMs) {
        int mine;
        synchronized (this) {
            mine = ++search;
        }
        long end = System.currentTimeMillis() + timeoutMs;
        new Thread(() -> {
            while (mine == search) {
                Terminal.Card card = Terminal.take(readers);
                if (card != null || System.currentTimeMillis() > end) {
                    for (EventListener l : listeners()) {
                        if (card != null) {
                            l.onCardDetected(this, card.reader());
                        } else {
                            l.onError(this, 1, 0);
                        }
                    }
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        return 0;
    }

    /** One look at the readers of the mask: the reader of the card there (1, 2 or 4), else 0. */
    public int EmvDevDetectExt(int readers, int timeoutMs, String options) {
        Terminal.Card card = Terminal.take(readers);
        return card == null ? 0 : card.reader();
    }

    /** Ends the card search. */
    public synchronized int EmvDevRelease() {
        search++;
        return 0;
    }

    public byte[] EmvReadMagData(int track) {
        Terminal.Card card = Terminal.card();
        return card == null ? null : card.track(track);
    }

    private synchronized List<EventListener> listeners() {
        return new ArrayList<>(listeners);
    }

    // ---- the contact EMV steps ----

    /** The amount and the other amount in minor units; -1 when one is not a number. */
    public synchronized int EmvInputAmt(String amount, String other) {
        try {
            data.put(0x9F02, bcd(amount, 6));
            data.put(0x9F03, bcd(other == null || other.isEmpty() ? "0" : other, 6));
            return 0;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The terminal's data for the transaction: amount, date, time, type, country, currency, capabilities, a random. */
    public synchronized int EmvPreProc(String amount) {
        try {
            data.put(0x9F02, bcd(amount, 6));
        } catch (NumberFormatException e) {
            return -1;
        }
        LocalDateTime now = LocalDateTime.now();
        data.put(0x9A, hex(now.format(DateTimeFormatter.ofPattern("yyMMdd"))));
        data.put(0x9F21, hex(now.format(DateTimeFormatter.ofPattern("HHmmss"))));
        data.put(0x9C, new byte[] {(byte) (termInfo.bTransType == 8 ? 0x09 : 0x00)});
        data.put(0x9F1A, termPara.CountryCode.clone());
        data.put(0x5F2A, termPara.TransCurrCode.clone());
        data.put(0x9F33, termPara.Capability.clone());
        data.put(0x9F35, new byte[] {termPara.TerminalType});
        byte[] unpredictable = new byte[4];
        random.nextBytes(unpredictable);
        data.put(0x9F37, unpredictable);
        return 0;
    }

    /** The terminal's applications that the card has (the terminal's AID a prefix of the card's); -6 for none. */
    public synchronized int EmvCreateAppList(int forLog) {
        Terminal.Card card = Terminal.card();
        candidates.clear();
        if (card == null || card.reader() == Terminal.STRIPE) {
            return -1;
        }
        for (PosEmvAppList app : apps) {
            if (card.aid().startsWith(hex(app.AID, app.AidLen))) {
                candidates.add(app);
            }
        }
        return candidates.isEmpty() ? -6 : 0;
    }

    public synchronized int EmvGetAppListNum() {
        return candidates.size();
    }

    public synchronized String EmvGetAppName(int index) {
        return index >= 0 && index < candidates.size() ? Terminal.card().label() : null;
    }

    public synchronized PosEmvAppList[] EmvGetReadyAppList() {
        return candidates.toArray(new PosEmvAppList[0]);
    }

    public synchronized int EmvSelectApp(int index, int mode) {
        if (index < 0 || index >= candidates.size()) {
            return -4;
        }
        selected = candidates.get(index);
        Terminal.Card card = Terminal.card();
        data.put(0x4F, hex(card.aid()));
        data.put(0x84, hex(card.aid()));
        data.put(0x50, card.label().getBytes(StandardCharsets.US_ASCII));
        data.put(0x9F09, selected.Version.clone());
        return 0;
    }

    public int EmvSelectAppForLog(int index, int mode, int option) {
        return EmvSelectApp(index, mode);
    }

    public int PiccSelectAppNoGPO(int index) {
        return EmvSelectApp(index, 0);
    }

    /** The card's processing options: its AIP (cardholder verification, terminal risk management); its counter moves on. */
    public synchronized int EmvGetProcOpt() {
        if (selected == null) {
            return -2;
        }
        data.put(0x82, new byte[] {0x18, 0x00});
        int atc = counters.merge(Terminal.card().pan, 1, Integer::sum);
        data.put(0x9F36, new byte[] {(byte) (atc >> 8), (byte) atc});
        return 0;
    }

    /** The card's records: number, expiry (its month's last day), track 2, sequence number, name. */
    public synchronized int EmvReadRecordData() {
        if (selected == null) {
            return -2;
        }
        Terminal.Card card = Terminal.card();
        YearMonth expiry = YearMonth.of(2000 + Integer.parseInt(card.expiry.substring(0, 2)), Integer.parseInt(card.expiry.substring(2)));
        data.put(0x5A, hex(padded(card.pan)));
        data.put(0x5F24, hex(card.expiry + expiry.lengthOfMonth()));
        data.put(0x57, hex(padded(card.track2().replace('=', 'D'))));
        data.put(0x5F34, new byte[] {1});
        data.put(0x5F20, "CARDHOLDER/TEST".getBytes(StandardCharsets.US_ASCII));
        return 0;
    }

    /** Offline data authentication: the cards here have no certificates, so it is not performed. */
    public synchronized int EmvCardAuth() {
        bit(0x95, 0, 0x80);
        return 0;
    }

    /** Processing restrictions: an expired card is marked in the TVR. */
    public synchronized int EmvProcRestric() {
        byte[] expiry = data.get(0x5F24);
        if (expiry != null && hex(expiry, 3).compareTo(hex(data.get(0x9A), 3)) < 0) {
            bit(0x95, 1, 0x40);
        }
        return 0;
    }

    /** The card's CVMs as the core's codes: online PIN (2) for a card with a PIN, else no CVM (31). */
    public synchronized int EmvGetCvmList(byte[] out) {
        Terminal.Card card = Terminal.card();
        cvms = new byte[] {(byte) (card != null && card.pin != null ? 2 : 31)};
        cvm = 0;
        Arrays.fill(out, (byte) 0);
        System.arraycopy(cvms, 0, out, 0, Math.min(out.length, cvms.length));
        bit(0x9B, 0, 0x40);
        return 0;
    }

    public synchronized void EmvSetOnlinePinResult(int result) {
        onlinePinResult = result;
    }

    public synchronized void EmvSetPlainVerifyResult(int result) {
        plainVerifyResult = result;
    }

    public synchronized void EmvSetCertVerifyResult(int result) {
    }

    public synchronized int EmvCheckPinCnt() {
        Terminal.Card card = Terminal.card();
        return card == null ? 0 : card.pinTries;
    }

    /**
     * The outcome of the CVM in turn: 0 when verification is done with (the CVM results say how), -7 when the
     * cardholder cancelled the PIN, -99 when it failed and the card has another CVM.
     */
    public synchronized int EmvDoHolderVerify() {
        if (cvm >= cvms.length) {
            return failed(0x3F);
        }
        int code = cvms[cvm++];
        int result = code == 2 ? onlinePinResult : code == 1 ? plainVerifyResult : 0;
        if (result == -7) {
            return -7;
        }
        if (result != 0) {
            bit(0x95, 2, 0x08);
            return cvm < cvms.length ? -99 : failed(code == 2 ? 0x02 : 0x01);
        }
        data.put(0x9F34, code == 2 ? new byte[] {0x02, 0, 0} : code == 1 ? new byte[] {0x01, 0, 2}
                : code == 30 ? new byte[] {0x1E, 0, 0} : new byte[] {0x1F, 0, 2});
        if (code == 2) {
            bit(0x95, 2, 0x04);
        }
        return 0;
    }

    private int failed(int code) {
        bit(0x95, 2, 0x80);
        data.put(0x9F34, new byte[] {(byte) code, 0, 1});
        return 0;
    }

    /** Terminal risk management: an amount at or over the application's floor limit is marked in the TVR. */
    public synchronized int EmvRiskManagement() {
        if (selected != null && amount() >= selected.FloorLimit) {
            bit(0x95, 3, 0x80);
        }
        bit(0x9B, 0, 0x08);
        return 0;
    }

    /**
     * Terminal action analysis and the card's first cryptogram: an AAC, declined (-11), when the TVR meets the
     * application's denial action code; else the terminal, which is online, asks for an ARQC and goes online (-31).
     */
    public synchronized int EmvTransProc() {
        if (selected == null) {
            return -2;
        }
        byte[] tvr = data.get(0x95);
        for (int i = 0; i < 5; i++) {
            if ((tvr[i] & selected.TACDenial[i]) != 0) {
                cryptogram(0x00);
                return -11;
            }
        }
        cryptogram(0x80);
        bit(0x9B, 0, 0x20);
        return -31;
    }

    /**
     * The host's answer: its response code (8A) and issuer scripts; the card's second cryptogram is a TC (0) when
     * the host approved, an AAC (-11) otherwise.
     */
    public synchronized int EmvOnlineTrans(int onlineResult, byte[] responseCode, byte[] referral, int referralLen,
                                           byte[] issuerAuth, int issuerAuthLen, byte[] script, int scriptLen) {
        if (responseCode != null) {
            data.put(0x8A, responseCode.clone());
        }
        if (script != null && scriptLen > 0) {
            ByteArrayOutputStream results = new ByteArrayOutputStream();
            for (BerTlv template : new BerTlvParser().parse(script, 0, scriptLen).getList()) {
                BerTlv id = template.isConstructed() ? template.find(new BerTag(0x9F, 0x18)) : null;
                results.write(0x20);
                results.write(id == null ? new byte[4] : id.getBytesValue(), 0, 4);
            }
            scriptResults = results.toByteArray();
        }
        cryptogram(onlineResult == 0 ? 0x40 : 0x00);
        return onlineResult == 0 ? 0 : -11;
    }

    public synchronized byte[] EmvGetTlvData(int tag) {
        byte[] value = data.get(tag < 0 ? tag & 0xFFFF : tag);
        return value == null ? null : value.clone();
    }

    public synchronized byte[] EmvGetScriptResult() {
        return scriptResults == null ? null : scriptResults.clone();
    }

    /** The terminal keeps no exception file here, so no card is on one. */
    public int EmvCheckException() {
        return 0;
    }

    /** No electronic cash on the cards here: its balance can't be read. */
    public int EmvReadEcBalance() {
        return -20;
    }

    /** The cards here keep no transaction log. */
    public String EmvReadCardLog(int index) {
        return null;
    }

    public void EmvSetTermFunc(int function) {
    }

    public void EmvSetTransChannel(int channel) {
    }

    public void EmvSetGmSupport(boolean support) {
    }

    /** The stand-in has no JBIG encoder for a signature image. */
    public int EmvCompressToJbg(String source, String destination) {
        return -1;
    }

    // ---- the contactless (qPBOC) steps ----

    public synchronized byte[] QPbocGetTerminalTransAttr() {
        return ttq.clone();
    }

    public synchronized void QPbocSetTerminalTransAttr(byte[] attributes) {
        ttq = attributes.clone();
    }

    /** The terminal's qPBOC processing: go on with qPBOC (-70008) for a card in the field. */
    public synchronized int QPbocTerminalProcess() {
        data.put(0x9F66, ttq.clone());
        Terminal.Card card = Terminal.card();
        return card != null && card.reader() == Terminal.CONTACTLESS ? -70008 : -70009;
    }

    /**
     * The card's qPBOC processing options with its cryptogram: 0x50 (use the contact reader) over the application's
     * contactless limit; an ARQC (2, go online) when the terminal asks for an online cryptogram or the amount is over
     * its offline limit; else a TC (1).
     */
    public synchronized int QPbocTrans() {
        if (EmvGetProcOpt() != 0 || EmvReadRecordData() != 0) {
            return -2;
        }
        long amount = amount();
        if (selected.ContactlessTransMoneyLimit > 0 && amount > selected.ContactlessTransMoneyLimit) {
            return 0x50;
        }
        boolean online = (ttq[1] & 0x80) != 0 || amount > selected.ContactlessOfflineTransMoneyLimit;
        cryptogram(online ? 0x80 : 0x40);
        return online ? 2 : 1;
    }

    /** A contactless card asks for no CVM here. */
    public synchronized int QPbocDoCvm() {
        data.put(0x9F34, new byte[] {0x1F, 0, 2});
        return 0;
    }

    public int QPbocReadRecordData() {
        return EmvReadRecordData();
    }

    public int QPbocReadPanByReadRecord() {
        return EmvReadRecordData();
    }

    /** The cards here carry no signed dynamic data. */
    public int QPbocFdda() {
        return -1;
    }

    /** No electronic cash: no offline spending amount (-1). */
    public long QPbocGetAvailableOffSpdAmt() {
        return -1;
    }

    /** A declined offline transaction goes online. */
    public int QPbocIfOffToOnline() {
        return -70010;
    }

    /** The card's answer (SW1 SW2) to VERIFY with this plain PIN; 6985 (conditions not satisfied) with no chip in. */
    public synchronized int verifyOfflinePin(String pin) {
        Terminal.Card card = Terminal.card();
        if (card == null || card.reader() != Terminal.CONTACT || card.pin == null) {
            return 0x6985;
        }
        if (card.pinTries == 0) {
            return 0x6983;
        }
        if (card.pin.equals(pin)) {
            card.pinTries = 3;
            return 0x9000;
        }
        return 0x63C0 | --card.pinTries;
    }

    /** The card's cryptogram of the kind (AAC 00, TC 40, ARQC 80) under its key, over the transaction's data. */
    private void cryptogram(int kind) {
        data.put(0x9F27, new byte[] {(byte) kind});
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        for (int tag : new int[] {0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37, 0x82, 0x9F36, 0x9F27}) {
            byte[] value = data.get(tag);
            input.write(value == null ? new byte[0] : value, 0, value == null ? 0 : value.length);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Terminal.card().pan.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            data.put(0x9F26, Arrays.copyOf(mac.doFinal(input.toByteArray()), 8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private long amount() {
        byte[] amount = data.get(0x9F02);
        return amount == null ? 0 : Long.parseLong(hex(amount, amount.length));
    }

    private void bit(int tag, int index, int mask) {
        data.get(tag)[index] |= mask;
    }

    private static String padded(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    private static byte[] bcd(String digits, int length) {
        return hex(String.format("%0" + 2 * length + "d", Long.parseLong(digits.trim())));
    }

    private static byte[] hex(String hex) {
        return Terminal.hex(hex);
    }

    private static String hex(byte[] bytes, int length) {
        return Terminal.hex(Arrays.copyOf(bytes, length));
    }
}

// Stand-in for the Urovo i9000S SDK's device controller: the terminal's built-in card reader, EMV kernel,
// PIN pad and printer. A card is put in front of the reader with presentCard (by the start command or a test);
// checkCard then finds it (swipe, chip or tap), and the kernel runs the EMV steps through the listener:
// application choice, card confirmation, PIN (ISO 9564 format 0 block, not encrypted here), the online
// request with field 55 and the host's answer, then the result. Track and field 55 data are sent in clear.
package com.urovo.i9000s.api;

import android.content.Context;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UrovoDeviceController {
    public enum FrontalignType {ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT}

    public enum FrontSizeType {FONT_SIZE_MIDDLE}

    public enum FrontBoldType {FONT_SIZE_0}

    public enum EncryptionKeyUsage {PIN}

    public enum PrintResult {SUCCESS, OVERHEAT, NO_PAPER_OR_COVER_OPENED, ERROR_BUSY, PRINTER_LOW_POWER, PRINTER_ERROR}

    public enum PinEntryResult {ENTERED, BYPASS, CANCEL, TIMEOUT}

    private static final String TAG = "UrovoDevice";
    private static final BlockingQueue<Card> presented = new LinkedBlockingQueue<>();
    private static int transactionCounter;

    private final UrovoDeviceControllerListener listener;
    private final BlockingQueue<Object[]> imports = new LinkedBlockingQueue<>();
    private final Hashtable<String, Object> aids = new Hashtable<>(), capks = new Hashtable<>();
    private final StringBuilder printBuffer = new StringBuilder();
    private volatile Thread checking;
    private volatile Card card;
    private String ksn;
    private KeyPair rsaKeys;

    /** A card in front of the reader. */
    private static class Card {
        final String entry, pan, expiry, pin;
        final String[] applications;

        Card(String entry, String pan, String expiry, String pin, String[] applications) {
            this.entry = entry;
            this.pan = pan;
            this.expiry = expiry;
            this.pin = pin;
            this.applications = applications;
        }
    }

    /**
     * Puts a card in front of the reader: entry is "swipe", "chip" or "tap", expiry is YYMM, pin
     * may be null (none asked), and a chip with more than one application has the cardholder
     * choose.
     */
    public static void presentCard(String entry, String pan, String expiry, String pin, String... applications) {
        presented.clear();
        presented.add(new Card(entry, pan, expiry, pin, applications));
    }

    public UrovoDeviceController(Context context, UrovoDeviceControllerListener listener) {
        this.listener = listener;
    }

    public void checkCard(Hashtable<String, Object> data) {
        long timeout = Long.parseLong(String.valueOf(data.get("timeout")));
        imports.clear();
        checking = new Thread(() -> {
            long deadline = System.currentTimeMillis() + timeout;
            try {
                while (true) {
                    Card found = presented.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                    if (found == null) {
                        listener.onTimeout();
                        return;
                    }
                    if (!"true".equals(data.get(supportKey(found.entry)))) continue;
                    card = found;
                    ksn = String.format("FFFF9876543210E%05X", ++transactionCounter);
                    if (found.entry.equals("swipe")) {
                        Hashtable<String, Object> mag = new Hashtable<>();
                        mag.put("KSN", ksn);
                        mag.put("encTrack2", hex((found.pan + "=" + found.expiry + "201").getBytes()));
                        mag.put("encTrack1", "");
                        listener.onFindMagCard(mag);
                    } else if (found.entry.equals("chip")) {
                        listener.onFindICCard();
                    } else {
                        listener.onFindRFCard();
                    }
                    return;
                }
            } catch (InterruptedException e) {
                listener.onCanceled();
            }
        });
        checking.start();
    }

    private static String supportKey(String entry) {
        return entry.equals("swipe") ? "supportMag" : entry.equals("chip") ? "supportIC" : "supportRF";
    }

    public void cancelCheckCard() {
        Thread thread = checking;
        if (thread != null) thread.interrupt();
        abortEmvKernel();
    }

    /** Runs the EMV steps for the card found, each answered through the import calls. */
    public void processEmvKernel(Hashtable<String, Object> data) {
        Card current = card;
        new Thread(() -> {
            String aid = current.applications.length > 0 ? current.applications[0] : "A0000000031010";
            if (current.applications.length > 1) {
                Hashtable<String, Object> select = new Hashtable<>();
                select.put("aids", current.applications);
                listener.requestAidSelect(select);
                Object[] chosen = await("aid");
                if (chosen == null) {
                    result("abort");
                    return;
                }
                aid = current.applications[(Integer) chosen[1] - 1];
            }
            Hashtable<String, Object> info = new Hashtable<>();
            info.put("CardNo", current.pan);
            listener.onConfirmCardInfo(info);
            Object[] confirmed = await("confirm");
            if (confirmed == null || !(Boolean) confirmed[1]) {
                result("abort");
                return;
            }
            // Only a chip card given a PIN is asked for one. A real EMV kernel picks cardholder
            // verification from the card's CVM list and the terminal settings, so a tap can ask
            // too.
            if (current.pin != null && current.entry.equals("chip")) {
                listener.requestImportPin(info);
                if (await("pin") == null) {
                    result("abort");
                    return;
                }
            }
            Object currency = data.containsKey("currencyCode") ? data.get("currencyCode")
                    : String.format("%04X", (Integer) data.get("TransCurrCode"));
            // Field 55 carries just these six tags and no application cryptogram (9F26). A real
            // kernel gets that cryptogram from the card with GENERATE AC before going online.
            String field55 = tlv("4F", aid) + tlv("5A", current.pan + (current.pan.length() % 2 == 0 ? "" : "F"))
                    + tlv("5F24", current.expiry + "31") + tlv("9F02", String.format("%012d", (Integer) data.get("Amount")))
                    + tlv("5F2A", String.valueOf(currency)) + tlv("9F27", "80");
            Hashtable<String, Object> online = new Hashtable<>();
            online.put("strKsn", ksn);
            online.put("strEnField55", field55);
            listener.onRequestOnline(online);
            Object[] answer = await("online");
            // Only the success flag and response code "00" decide the outcome here. The issuer
            // data is dropped, where a real kernel passes it to the card for the second GENERATE
            // AC.
            result(answer == null ? "abort" : (Boolean) answer[1] && "00".equals(answer[2]) ? "approval" : "deny");
        }).start();
    }

    private void result(String result) {
        Hashtable<String, Object> map = new Hashtable<>();
        map.put("result", result);
        listener.onTransResult(map);
    }

    /** The next import of this name, or null when the kernel is aborted or nobody answers in a minute. */
    private Object[] await(String name) {
        try {
            while (true) {
                Object[] next = imports.poll(60, TimeUnit.SECONDS);
                if (next == null || next[0].equals("abort")) return null;
                if (next[0].equals(name)) return next;
            }
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void abortEmvKernel() {
        imports.add(new Object[]{"abort"});
    }

    public void importAidSelectRes(int index) {
        imports.add(new Object[]{"aid", index});
    }

    public void importConfirmCardInfoRes(boolean confirmed) {
        imports.add(new Object[]{"confirm", confirmed});
    }

    public void importPin(Hashtable<String, Object> data) {
        imports.add(new Object[]{"pin", data});
    }

    public void importOnlineResp(boolean success, String responseCode, String issuerData) {
        imports.add(new Object[]{"online", success, responseCode, issuerData});
    }

    /** The cardholder enters the card's PIN on the pad; a card with no PIN is bypassed. */
    public void startPinEntry(Hashtable<String, Object> data) {
        Card current = card;
        new Thread(() -> {
            Hashtable<String, String> pinData = new Hashtable<>();
            if (current.pin == null) {
                listener.onReturnPinEntryResult(PinEntryResult.BYPASS, pinData);
                return;
            }
            pinData.put("ksn", ksn);
            pinData.put("epb", pinBlock(current.pin, current.pan));
            listener.onReturnPinEntryResult(PinEntryResult.ENTERED, pinData);
        }).start();
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 rightmost PAN digits before the check digit. */
    private static String pinBlock(String pin, String pan) {
        StringBuilder pinField = new StringBuilder("0" + pin.length() + pin);
        while (pinField.length() < 16) pinField.append('F');
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        return String.format("%016X", new BigInteger(pinField.toString(), 16).xor(new BigInteger(panField, 16)));
    }

    public void printText(Hashtable<String, Object> data) {
        printBuffer.append(data.get("textString")).append('\n');
    }

    /**
     * Nothing reaches paper: the buffered text goes to the log and the result is always SUCCESS. A
     * real printer can answer with the other PrintResult values, such as NO_PAPER_OR_COVER_OPENED.
     */
    public void printExcute() {
        Log.i(TAG, "printed: " + printBuffer);
        printBuffer.setLength(0);
        new Thread(() -> listener.onReturnPrintResult(PrintResult.SUCCESS)).start();
    }

    public void generateRsaKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            rsaKeys = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            rsaKeys = null;
        }
    }

    public void getRsaPK() {
        Hashtable<String, String> info = new Hashtable<>();
        if (rsaKeys != null) info.put("Pk", hex(rsaKeys.getPublic().getEncoded()));
        listener.onReturnGetRsaPkResult(rsaKeys != null, info);
    }

    /** Session keys come encrypted under the reader's RSA key, so there must be one. */
    public void injectSessionKey(Hashtable<String, String> keys) {
        listener.onReturnInjectSessionKeyResult(rsaKeys != null && !keys.isEmpty(), keys);
    }

    /**
     * The tables are only stored. processEmvKernel takes the application from the presented card
     * and never reads aids or capks, whereas a real EMV kernel chooses among the loaded AIDs and
     * uses the CAPKs for offline data authentication.
     */
    public boolean updateAID(Hashtable<String, Object> config) {
        aids.putAll(config);
        return !config.isEmpty();
    }

    public boolean updateCAPK(Hashtable<String, Object> config) {
        capks.putAll(config);
        return !config.isEmpty();
    }

    public void clearAID(String cardType) {
        aids.clear();
    }

    public void clearCapk(String cardType) {
        capks.clear();
    }

    private static String tlv(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02X", b & 0xff));
        return hex.toString();
    }
}

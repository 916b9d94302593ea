// Stand-in for the Sunmi terminal's pay service behind PayLib: the built-in card reader, EMV kernel, PIN pad
// and key store in one. A card is put in front of the reader with presentCard (by the start command or a test);
// checkCard finds it (magnetic, chip or contactless), and transactProcess runs the EMV steps through the
// listener: application choice, final selection, card number, PIN pad (ISO 9564 format 0 block, not encrypted
// here), the online step and the result (0 approved, 31 declined, 33 cancelled). Card data is sent in clear.
package sunmi.paylib;

import android.os.Bundle;
import android.os.RemoteException;

import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.CapkV2;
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

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PayService implements ReadCardOptV2, EMVOptV2, PinPadOptV2, SecurityOptV2 {
    public static final int APPROVED = 0, DECLINED = 31, CANCELLED = 33, CHECK_CARD_TIMEOUT = -30005;

    private static final PayService instance = new PayService();
    private static final BlockingQueue<Card> presented = new LinkedBlockingQueue<>();

    private final BlockingQueue<Object[]> imports = new LinkedBlockingQueue<>();
    private final List<AidV2> aids = new ArrayList<>();
    private final List<CapkV2> capks = new ArrayList<>();
    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final Map<String, String> tlv = new HashMap<>();
    private EmvTermParamV2 terminal = new EmvTermParamV2();
    private volatile Thread checking;
    private volatile Card card;

    private static class Card {
        final String entry, pan, expiry, pin;
        final String[] applications;

        Card(String entry, String pan, String expiry, String pin, String[] applications) {
            this.entry = entry;
            this.pan = pan;
            this.expiry = expiry;
            this.pin = pin;
            this.applications = applications.length == 0 ? new String[]{"A0000000031010"} : applications;
        }
    }

    static PayService get() {
        return instance;
    }

    /**
     * Puts a card in front of the reader: entry is "swipe", "chip" or "tap", expiry is YYMM; pin
     * null asks for none, and an empty pin has the cardholder press Cancel on the PIN pad.
     */
    public static void presentCard(String entry, String pan, String expiry, String pin, String... applications) {
        presented.clear();
        presented.add(new Card(entry, pan, expiry, pin, applications));
    }

    @Override
    public void checkCard(int cardType, CheckCardCallbackV2 callback, int timeout) {
        checking = new Thread(() -> {
            long deadline = System.currentTimeMillis() + timeout * 1000L;
            try {
                while (true) {
                    Card found = presented.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                    if (found == null) {
                        callback.onError(CHECK_CARD_TIMEOUT, "timeout");
                        return;
                    }
                    if ((cardType & typeOf(found).getValue()) == 0) continue;
                    card = found;
                    if (found.entry.equals("swipe")) {
                        Bundle tracks = new Bundle();
                        tracks.putString("TRACK1", "");
                        tracks.putString("TRACK2", found.pan + "=" + found.expiry + "201");
                        callback.findMagCard(tracks);
                    } else if (found.entry.equals("chip")) {
                        callback.findICCard("3B6800000073C84013009000");
                    } else {
                        callback.findRFCard(found.pan.substring(found.pan.length() - 8));
                    }
                    return;
                }
            } catch (InterruptedException | RemoteException e) {
                // cancelled: the reader stops looking
            }
        });
        checking.start();
    }

    private static AidlConstants.CardType typeOf(Card card) {
        return card.entry.equals("swipe") ? AidlConstants.CardType.MAGNETIC
                : card.entry.equals("chip") ? AidlConstants.CardType.IC : AidlConstants.CardType.NFC;
    }

    @Override
    public void cancelCheckCard() {
        Thread thread = checking;
        if (thread != null) thread.interrupt();
        imports.add(new Object[]{"abort"});
    }

    @Override
    public void initEmvProcess() {
        imports.clear();
        tlv.clear();
    }

    @Override
    public void setTlvList(int opCode, String[] tags, String[] values) {
        for (int i = 0; i < tags.length; i++) tlv.put(tags[i].toUpperCase(), values[i]);
    }

    @Override
    public void transactProcess(EMVTransDataV2 data, EMVListenerV2 listener) {
        Card current = card;
        new Thread(() -> {
            try {
                listener.onTransResult(run(current, data, listener), "");
            } catch (RemoteException e) {
                // the app is gone
            }
        }).start();
    }

    /** The EMV steps for the card found; gives the result code. */
    private int run(Card current, EMVTransDataV2 data, EMVListenerV2 listener) throws RemoteException {
        String aid = current.applications[0];
        if (current.applications.length > 1) {
            listener.onWaitAppSelect(Arrays.asList(current.applications), true);
            Object[] chosen = await("app");
            if (chosen == null || (Integer) chosen[1] < 0 || (Integer) chosen[1] >= current.applications.length) {
                return CANCELLED;
            }
            aid = current.applications[(Integer) chosen[1]];
        }
        listener.onAppFinalSelect(aid);
        if (!ok(await("final"))) return CANCELLED;
        listener.onConfirmCardNo(current.pan);
        if (!ok(await("cardNo"))) return CANCELLED;
        if (current.pin != null && current.entry.equals("chip")) {
            listener.onRequestShowPinPad(0, 60);
            Object[] pin = await("pin");
            if (pin == null || (Integer) pin[1] == 1 || (Integer) pin[1] == 3) return CANCELLED;
        }
        tlv.put("4F", aid);
        tlv.put("5A", current.pan + (current.pan.length() % 2 == 0 ? "" : "F"));
        tlv.put("5F24", current.expiry + "31");
        tlv.put("9F02", String.format("%012d", Long.parseLong(data.amount)));
        tlv.put("5F2A", "0643");
        tlv.put("9F27", "80");
        listener.onOnlineProc();
        return ok(await("online")) ? APPROVED : DECLINED;
    }

    private static boolean ok(Object[] status) {
        return status != null && (Integer) status[1] == 0;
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

    @Override
    public void importAppSelect(int index) {
        imports.add(new Object[]{"app", index});
    }

    @Override
    public void importAppFinalSelectStatus(int status) {
        imports.add(new Object[]{"final", status});
    }

    @Override
    public void importCardNoStatus(int status) {
        imports.add(new Object[]{"cardNo", status});
    }

    @Override
    public void importCertStatus(int status) {
        imports.add(new Object[]{"cert", status});
    }

    @Override
    public void importPinInputStatus(int pinType, int status) {
        imports.add(new Object[]{"pin", status});
    }

    @Override
    public void importOnlineProcStatus(int status) {
        imports.add(new Object[]{"online", status});
    }

    /** The values of the tags asked for, as TLV, for the card in the kernel; 0 bytes for the contactless list. */
    @Override
    public int getTlvList(int opCode, String[] tags, byte[] out) {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (String tag : opCode == 0 ? tags : new String[0]) {
            String value = tlv.get(tag.toUpperCase());
            if (value == null) continue;
            byte[] item = bytes(tag + String.format("%02X", value.length() / 2) + value);
            list.write(item, 0, item.length);
        }
        System.arraycopy(list.toByteArray(), 0, out, 0, list.size());
        return list.size();
    }

    /** The cardholder types the card's PIN, or presses Cancel when the card's PIN is empty. */
    @Override
    public void initPinPad(PinPadConfigV2 config, PinPadListenerV2 listener) {
        Card current = card;
        new Thread(() -> {
            try {
                if (current.pin.isEmpty()) {
                    listener.onCancel();
                    return;
                }
                for (int i = 1; i <= current.pin.length(); i++) listener.onPinLength(i);
                listener.onConfirm(config.getPinType(), pinBlock(current.pin, new String(config.getPan(), StandardCharsets.US_ASCII)));
            } catch (RemoteException e) {
                // the app is gone
            }
        }).start();
    }

    /** ISO 9564 format 0: the PIN field XOR "0000" and the 12 PAN digits the pad was given. */
    private static byte[] pinBlock(String pin, String pan12) {
        StringBuilder pinField = new StringBuilder("0" + pin.length() + pin);
        while (pinField.length() < 16) pinField.append('F');
        return bytes(String.format("%016X", new BigInteger(pinField.toString(), 16).xor(new BigInteger("0000" + pan12, 16))));
    }

    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    @Override
    public int addAid(AidV2 aid) {
        aids.add(aid);
        return 0;
    }

    @Override
    public int addCapk(CapkV2 capk) {
        capks.add(capk);
        return 0;
    }

    /** Null deletes them all; gives 0, or -1 when there was none to delete. */
    @Override
    public int deleteAid(String aid) {
        boolean removed = aid == null ? !aids.isEmpty() : aids.removeIf(a -> toHex(a.aid).equalsIgnoreCase(aid));
        if (aid == null) aids.clear();
        return removed ? 0 : -1;
    }

    @Override
    public int deleteCapk(String rid, String index) {
        boolean removed = rid == null ? !capks.isEmpty()
                : capks.removeIf(c -> toHex(c.rid).equalsIgnoreCase(rid) && String.format("%02X", c.index).equalsIgnoreCase(index));
        if (rid == null) capks.clear();
        return removed ? 0 : -1;
    }

    @Override
    public int setTerminalParam(EmvTermParamV2 param) {
        terminal = param;
        return 0;
    }

    @Override
    public int savePlaintextKey(int keyType, byte[] keyValue, byte[] checkValue, int keyAlgType, int keyIndex) {
        keys.put(keyIndex, keyValue);
        return 0;
    }

    /** A key sent encrypted needs the key that encrypts it to be stored already. */
    @Override
    public int saveCiphertextKey(int keyType, byte[] keyValue, byte[] checkValue, int encryptIndex, int keyAlgType,
                                 int keyIndex) {
        if (!keys.containsKey(encryptIndex)) return -1;
        keys.put(keyIndex, keyValue);
        return 0;
    }

    private static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02X", b & 0xff));
        return hex.toString();
    }
}

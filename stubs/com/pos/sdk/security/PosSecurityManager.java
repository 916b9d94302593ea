// Stand-in for the SmartPeak terminal's PIN entry device (PED), the security module behind
// com.pos.service.security: it keeps keys by type and index (TLK 1, TMK 2, TPK 3, TAK 4, TDK 5, TEK 6, TTK 9),
// loads each in the clear or enciphered under another key and checks its KCV (the key enciphering zeros),
// enciphers and MACs with them (triple DES; SM4 or AES for keys written with algorithm 32 or 16), runs DUKPT
// (ANSI X9.24) per group, keeps named key-store entries, and takes PINs on its keypad: PedGetPinBlock shows the
// keypad (onKeyboardShow), typePin plays the cardholder's keys (onKeyboardInput per key) and returns the ISO 9564
// format 0 PIN block enciphered under the PIN key (onPedPinBlockRet); cancelPin is the cardholder's Cancel key.
// A plain offline PIN is handed to the card in the EMV core for its VERIFY (onPedVerifyPin with SW1 SW2).
package com.pos.sdk.security;

import static com.pos.service.Terminal.hex;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PosSecurityManager {
    public static final int ONLINE_PIN = 131;
    public static final int OFFLINE_PIN = 134;
    /** Error codes as the PED gives them: no such key, KCV mismatch, bad argument, entry cancelled, busy. */
    public static final int ERR_NO_KEY = 65520;
    public static final int ERR_KCV = 65521;
    public static final int ERR_PARAM = 65522;
    public static final int ERR_CANCELLED = 65533;
    public static final int ERR_BUSY = 65530;
    private static final int ALG_AES = 16;
    private static final int ALG_SM4 = 32;

    public interface EventListener {
        void onKeyboardShow(PosSecurityManager mgr, byte[] layout, int timeout);
        void onKeyboardInput(PosSecurityManager mgr, int keyCount);
        void onPedVerifyPin(PosSecurityManager mgr, int what, byte[] result);
        void onPedPinBlockRet(PosSecurityManager mgr, int what, byte[] result);
        void onPedKeyManageRet(PosSecurityManager mgr, int what);
        void onHwSensorTriggered(PosSecurityManager mgr, int sensorId, byte[] triggerData, byte[] lastTriggerInfo);
        void onHwSelfCheckRet(PosSecurityManager mgr, int result, int needPower);
        void onError(PosSecurityManager mgr, int what, int errorCode);
        void onInfo(PosSecurityManager mgr, int what, int extra);
    }

    private static final class Key {
        final byte[] value;
        final int algorithm;

        Key(byte[] value, int algorithm) {
            this.value = value;
            this.algorithm = algorithm;
        }
    }

    private static final class Dukpt {
        byte[] ipek;
        byte[] ksn;
    }

    /** What the keypad is taking now: an online PIN block or a plain PIN for the card. */
    private static final class Entry {
        int what;
        int system;
        int keyIdx;
        byte[] panData;
        int[] lengths;
    }

    private static final PosSecurityManager instance = new PosSecurityManager();
    private final Map<Long, Key> keys = new HashMap<>();
    private final Map<Integer, Dukpt> dukpt = new HashMap<>();
    private final Map<String, byte[]> entries = new TreeMap<>();
    private final List<EventListener> listeners = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Entry entry;

    public static PosSecurityManager getDefault() {
        return instance;
    }

    public synchronized void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    private synchronized List<EventListener> listeners() {
        return new ArrayList<>(listeners);
    }

    private static long slot(int type, int index) {
        return ((long) type << 32) | (index & 0xffffffffL);
    }

    // ---- keys ----

    public synchronized int PedWriteKey(PedKeyInfo info, PedKcvInfo kcv) {
        byte[] value = Arrays.copyOf(info.dstKeyData, info.dstKeyLen);
        if (info.srcKeyType != 0) {
            Key src = keys.get(slot(info.srcKeyType, info.srcKeyIdx));
            if (src == null) {
                return ERR_NO_KEY;
            }
            value = cipher(src, false, value, null);
        }
        Key key = new Key(value, info.dstAlgorithm);
        if (kcv != null && kcv.checkMode == 1 && !kcvMatches(key, kcv.checkBuf)) {
            return ERR_KCV;
        }
        keys.put(slot(info.dstKeyType, info.dstKeyIdx), key);
        Log.i("Terminal", "key " + info.dstKeyType + "/" + info.dstKeyIdx + " loaded, KCV "
                + hex(Arrays.copyOf(cipher(key, true, new byte[blockSize(key)], null), 4)));
        return 0;
    }

    /** The check buffer holds its length in byte 0, then that many bytes of the KCV. */
    private boolean kcvMatches(Key key, byte[] check) {
        if (check == null || check.length == 0) {
            return false;
        }
        int len = Math.min(check[0], check.length - 1);
        byte[] kcv = cipher(key, true, new byte[blockSize(key)], null);
        return len > 0 && Arrays.equals(Arrays.copyOf(kcv, len), Arrays.copyOfRange(check, 1, 1 + len));
    }

    /** The stored key XORed with a variant, as some key schemes derive their working keys. */
    public synchronized int PedWriteKeyVar(int keyType, int keyIdx, byte[] xorVar) {
        Key key = keys.get(slot(keyType, keyIdx));
        if (key == null) {
            return ERR_NO_KEY;
        }
        if (xorVar == null || xorVar.length == 0) {
            return ERR_PARAM;
        }
        byte[] value = key.value.clone();
        for (int i = 0; i < value.length; i++) {
            value[i] ^= xorVar[i % xorVar.length];
        }
        keys.put(slot(keyType, keyIdx), new Key(value, key.algorithm));
        return 0;
    }

    public synchronized int PedGetKcv(int keyType, int keyIdx, PedKcvInfo kcvInfo, PosByteArray out) {
        Key key = keys.get(slot(keyType, keyIdx));
        if (key == null) {
            return ERR_NO_KEY;
        }
        byte[] kcv = Arrays.copyOf(cipher(key, true, new byte[blockSize(key)], null), 8);
        fill(out, kcv);
        return 0;
    }

    /** ECB with the data key at keyIdx: mode 1 enciphers, 0 deciphers. */
    public synchronized int PedCalDes(int keyIdx, int mode, byte[] data, PosByteArray out) {
        Key key = keys.get(slot(5, keyIdx));
        if (key == null) {
            return ERR_NO_KEY;
        }
        if (data == null || data.length % blockSize(key) != 0) {
            return ERR_PARAM;
        }
        fill(out, cipher(key, mode == 1, data, null));
        return 0;
    }

    /**
     * The MAC of data under the MAC key at keyIdx: mode 0 XORs the blocks and enciphers the result, mode 2 is
     * ANSI X9.19 (single DES chaining, triple DES on the last block), any other mode chains with the whole key.
     */
    public synchronized int PedGetMac(int keyIdx, int mode, byte[] data, PosByteArray out) {
        Key key = keys.get(slot(4, keyIdx));
        if (key == null) {
            return ERR_NO_KEY;
        }
        fill(out, mac(key, mode, data));
        return 0;
    }

    private byte[] mac(Key key, int mode, byte[] data) {
        int bs = blockSize(key);
        byte[] padded = Arrays.copyOf(data, (data.length + bs - 1) / bs * bs);
        if (padded.length == 0) {
            padded = new byte[bs];
        }
        if (mode == 0) {
            byte[] x = new byte[bs];
            for (int i = 0; i < padded.length; i++) {
                x[i % bs] ^= padded[i];
            }
            return Arrays.copyOf(cipher(key, true, x, null), 8);
        }
        if (mode == 2 && key.algorithm == 0 && key.value.length >= 16) {
            byte[] chain = cipher(new Key(Arrays.copyOf(key.value, 8), 0), true, padded, new byte[8]);
            return x919(key, Arrays.copyOfRange(chain, chain.length - 8, chain.length));
        }
        byte[] chain = cipher(key, true, padded, new byte[bs]);
        return Arrays.copyOfRange(chain, chain.length - bs, chain.length - bs + 8);
    }

    /** X9.19's end: decipher the chained block with the right half, encipher with the left. */
    private byte[] x919(Key key, byte[] last) {
        byte[] right = cipher(new Key(Arrays.copyOfRange(key.value, 8, 16), 0), false, last, null);
        return cipher(new Key(Arrays.copyOf(key.value, 8), 0), true, right, null);
    }

    public synchronized int PedErase() {
        keys.clear();
        dukpt.clear();
        return 0;
    }

    public int PedGetRandom(int len, PosByteArray out) {
        if (len <= 0) {
            return ERR_PARAM;
        }
        byte[] r = new byte[len];
        random.nextBytes(r);
        fill(out, r);
        return 0;
    }

    // ---- DUKPT ----

    /** The initial key of a DUKPT group, in the clear (srcKeyIdx 0) or under the TLK at srcKeyIdx. */
    public synchronized int PedWriteTIK(int group, int srcKeyIdx, int keyLen, byte[] keyValue, byte[] ksn, PedKcvInfo kcv) {
        if (keyValue == null || ksn == null || ksn.length != 10) {
            return ERR_PARAM;
        }
        byte[] ipek = Arrays.copyOf(keyValue, keyLen);
        if (srcKeyIdx != 0) {
            Key tlk = keys.get(slot(1, srcKeyIdx));
            if (tlk == null) {
                return ERR_NO_KEY;
            }
            ipek = cipher(tlk, false, ipek, null);
        }
        if (kcv != null && kcv.checkMode == 1 && !kcvMatches(new Key(ipek, 0), kcv.checkBuf)) {
            return ERR_KCV;
        }
        Dukpt d = new Dukpt();
        d.ipek = ipek;
        d.ksn = ksn.clone();
        dukpt.put(group, d);
        return 0;
    }

    public synchronized int PedGetDukptKsn(int group, PosByteArray out) {
        Dukpt d = dukpt.get(group);
        if (d == null) {
            return ERR_NO_KEY;
        }
        fill(out, d.ksn.clone());
        return 0;
    }

    /** Steps the transaction counter (the KSN's low 21 bits) on. */
    public synchronized int PedDukptIncreaseKsn(int group) {
        Dukpt d = dukpt.get(group);
        if (d == null) {
            return ERR_NO_KEY;
        }
        long counter = (((d.ksn[7] & 0x1fL) << 16) | ((d.ksn[8] & 0xffL) << 8) | (d.ksn[9] & 0xffL)) + 1;
        if (counter > 0x1fffff) {
            return ERR_PARAM;
        }
        d.ksn[7] = (byte) ((d.ksn[7] & 0xe0) | (counter >> 16));
        d.ksn[8] = (byte) (counter >> 8);
        d.ksn[9] = (byte) counter;
        return 0;
    }

    /** The current transaction key of a group (ANSI X9.24 non-reversible key generation). */
    private byte[] dukptKey(Dukpt d) {
        byte[] key = d.ipek.clone();
        byte[] reg = Arrays.copyOfRange(d.ksn, 2, 10);
        reg[5] &= (byte) 0xe0;
        reg[6] = 0;
        reg[7] = 0;
        long counter = ((d.ksn[7] & 0x1fL) << 16) | ((d.ksn[8] & 0xffL) << 8) | (d.ksn[9] & 0xffL);
        for (long bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                key = nonReversible(key, reg);
            }
        }
        return key;
    }

    private byte[] nonReversible(byte[] key, byte[] reg) {
        byte[] left = nrkgp(key, reg);
        byte[] mask = key.clone();
        byte[] c0 = {(byte) 0xc0, (byte) 0xc0, (byte) 0xc0, (byte) 0xc0, 0, 0, 0, 0};
        for (int i = 0; i < 16; i++) {
            mask[i] ^= c0[i % 8];
        }
        byte[] right = left;
        left = nrkgp(mask, reg);
        byte[] out = new byte[16];
        System.arraycopy(left, 0, out, 0, 8);
        System.arraycopy(right, 0, out, 8, 8);
        return out;
    }

    /** One half: (reg XOR key right) enciphered with key left, XOR key right. */
    private byte[] nrkgp(byte[] key, byte[] reg) {
        byte[] kr = Arrays.copyOfRange(key, 8, 16);
        byte[] x = new byte[8];
        for (int i = 0; i < 8; i++) {
            x[i] = (byte) (reg[i] ^ kr[i]);
        }
        x = cipher(new Key(Arrays.copyOf(key, 8), 0), true, x, null);
        for (int i = 0; i < 8; i++) {
            x[i] ^= kr[i];
        }
        return x;
    }

    private static byte[] variant(byte[] key, int position) {
        byte[] v = key.clone();
        v[position] ^= (byte) 0xff;
        v[position + 8] ^= (byte) 0xff;
        return v;
    }

    public synchronized int PedGetMacDukpt(int group, int mode, byte[] data, PosByteArray macOut, PosByteArray ksnOut) {
        Dukpt d = dukpt.get(group);
        if (d == null) {
            return ERR_NO_KEY;
        }
        fill(macOut, mac(new Key(variant(dukptKey(d), 6), 0), mode, data));
        fill(ksnOut, d.ksn.clone());
        return 0;
    }

    /** Triple DES with the group's data key: mode 1 enciphers, 0 deciphers; keyType 1 chains (CBC) from iv. */
    public synchronized int PedDukptDes(int group, int keyType, byte[] iv, int mode, byte[] data, PosByteArray ksnOut,
                                        PosByteArray out) {
        Dukpt d = dukpt.get(group);
        if (d == null) {
            return ERR_NO_KEY;
        }
        if (data == null || data.length % 8 != 0) {
            return ERR_PARAM;
        }
        Key key = new Key(variant(dukptKey(d), 5), 0);
        fill(out, cipher(key, mode == 1, data, keyType == 1 ? (iv == null ? new byte[8] : iv) : null));
        fill(ksnOut, d.ksn.clone());
        return 0;
    }

    // ---- PIN entry ----

    /**
     * Starts PIN entry: system 1 takes the PIN key at keyIdx, system 2 the DUKPT group keyIdx; data begins with
     * the 16 ASCII digits of the PAN field; lengths gives the PIN's length limits: it lies between the smallest and
     * the largest listed ("0,6,12": none, or up to 12 digits).
     */
    public synchronized int PedGetPinBlock(int system, int keyIdx, int format, int timeoutMs, byte[] data, String lengths) {
        if (entry != null) {
            return ERR_BUSY;
        }
        if (system == 1 ? !keys.containsKey(slot(3, keyIdx)) : !dukpt.containsKey(keyIdx)) {
            return ERR_NO_KEY;
        }
        Entry e = new Entry();
        e.what = ONLINE_PIN;
        e.system = system;
        e.keyIdx = keyIdx;
        e.panData = data;
        e.lengths = parseLengths(lengths);
        startEntry(e, timeoutMs);
        return 0;
    }

    /** Starts a plain offline PIN entry; the PIN goes to the card in the EMV core. */
    public synchronized int PedVerifyPlainPin(int iccSlot, int mode, int timeoutMs, String lengths) {
        if (entry != null) {
            return ERR_BUSY;
        }
        Entry e = new Entry();
        e.what = OFFLINE_PIN;
        e.lengths = parseLengths(lengths);
        startEntry(e, timeoutMs);
        return 0;
    }

    /** An enciphered offline PIN: taken like a plain one; the card checks the PIN it holds. */
    public synchronized int PedVerifyCipherPin(int iccSlot, int mode, int timeoutMs, String lengths, PedRsaPinKey key) {
        if (key == null || key.modData == null) {
            return ERR_PARAM;
        }
        return PedVerifyPlainPin(iccSlot, mode, timeoutMs, lengths);
    }

    private static int[] parseLengths(String lengths) {
        if (lengths == null || lengths.isEmpty()) {
            return new int[] {4, 5, 6, 7, 8, 9, 10, 11, 12};
        }
        String[] parts = lengths.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Integer.parseInt(parts[i].trim());
        }
        return out;
    }

    private void startEntry(Entry e, int timeoutMs) {
        entry = e;
        List<Byte> digits = new ArrayList<>();
        for (byte b = '0'; b <= '9'; b++) {
            digits.add(b);
        }
        java.util.Collections.shuffle(digits, random);
        byte[] keypad = new byte[12];
        for (int i = 0, d = 0; i < 12; i++) {
            keypad[i] = i == 9 ? 0x1b : i == 11 ? 0x0d : digits.get(d++);
        }
        final int timeout = timeoutMs / 1000;
        handler.post(() -> {
            for (EventListener l : listeners()) {
                l.onKeyboardShow(this, keypad.clone(), timeout);
            }
        });
    }

    /**
     * The key positions that the app's PIN pad drew (8 bytes a key). A device maps the touches with them; here the
     * cardholder's keys come through typePin, so only their form is checked.
     */
    public int PedSetKeyLayout(byte[] layout, int mode) {
        return layout == null || layout.length % 8 != 0 ? ERR_PARAM : 0;
    }

    /** The cardholder types digits on the keypad and presses Enter. An empty PIN is a bypass (error 2). */
    public void typePin(String pin) {
        Entry e;
        synchronized (this) {
            e = entry;
        }
        if (e == null) {
            throw new IllegalStateException("no PIN entry is running");
        }
        for (int i = 1; i <= pin.length(); i++) {
            for (EventListener l : listeners()) {
                l.onKeyboardInput(this, i);
            }
        }
        int min = Integer.MAX_VALUE, max = 0;
        for (int len : e.lengths) {
            min = Math.min(min, len);
            max = Math.max(max, len);
        }
        boolean allowed = pin.length() >= min && pin.length() <= max;
        synchronized (this) {
            entry = null;
        }
        if (pin.isEmpty()) {
            error(e.what, allowed ? 2 : ERR_PARAM);
        } else if (!allowed) {
            error(e.what, ERR_PARAM);
        } else if (e.what == OFFLINE_PIN) {
            int sw = PosEmvCoreManager.getDefault().verifyOfflinePin(pin);
            for (EventListener l : listeners()) {
                l.onPedVerifyPin(this, e.what, new byte[] {2, (byte) (sw >> 8), (byte) sw});
            }
        } else {
            byte[] block = pinBlock(e, pin);
            if (block == null) {
                error(e.what, ERR_NO_KEY);
                return;
            }
            byte[] result = new byte[1 + block.length];
            result[0] = (byte) block.length;
            System.arraycopy(block, 0, result, 1, block.length);
            for (EventListener l : listeners()) {
                l.onPedPinBlockRet(this, e.what, result);
            }
        }
    }

    /** The cardholder presses Cancel. */
    public void cancelPin() {
        Entry e;
        synchronized (this) {
            e = entry;
            entry = null;
        }
        if (e != null) {
            error(e.what, ERR_CANCELLED);
        }
    }

    /** The app ends the PIN entry it started. */
    public int PedCancelPinBlock() {
        cancelPin();
        return 0;
    }

    private void error(int what, int code) {
        for (EventListener l : listeners()) {
            l.onError(this, what, code);
        }
    }

    /** ISO 9564 format 0: 0, length, the PIN, F padding, XOR 0000 and the 12 PAN digits; enciphered. */
    private synchronized byte[] pinBlock(Entry e, String pin) {
        StringBuilder field = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
        while (field.length() < 16) {
            field.append('F');
        }
        String pan = e.panData == null ? "0000000000000000" : new String(e.panData, 0, Math.min(16, e.panData.length));
        byte[] block = hex(field.toString());
        byte[] panField = hex(pan);
        for (int i = 0; i < 8; i++) {
            block[i] ^= panField[i];
        }
        if (e.system == 2) {
            Dukpt d = dukpt.get(e.keyIdx);
            return d == null ? null : cipher(new Key(variant(dukptKey(d), 7), 0), true, block, null);
        }
        Key key = keys.get(slot(3, e.keyIdx));
        return key == null ? null : cipher(key, true, block, null);
    }

    // ---- key store entries ----

    public synchronized int PedSetKeyEntry(String name, byte[] data) {
        if (name == null || data == null) {
            return ERR_PARAM;
        }
        entries.put(name, data.clone());
        return 0;
    }

    public synchronized int PedGetKeyEntry(String name, PosByteArray out) {
        byte[] data = entries.get(name);
        if (data == null) {
            return ERR_NO_KEY;
        }
        fill(out, data.clone());
        return 0;
    }

    /** The names of the entries that begin with prefix. */
    public synchronized String[] PedListKeyEntry(String prefix) {
        List<String> names = new ArrayList<>();
        for (String name : entries.keySet()) {
            if (prefix == null || name.startsWith(prefix)) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    public synchronized int PedDeleteKeyEntry(String name) {
        return entries.remove(name) != null ? 0 : ERR_NO_KEY;
    }

    // ---- device state ----

    public int PedSetIntervalTime(int first, int next) {
        return first < 0 || next < 0 ? ERR_PARAM : 0;
    }

    /** Whether the keys written were accepted: the PED keeps the last word given. */
    public int PedSetWriteKeyResult(int type, int result) {
        return 0;
    }

    public int SysSetWriteKeyResult(int result) {
        return 0;
    }

    /** No tamper sensor has fired on this device. */
    public int SysHwSelfCheck(int device) {
        handler.post(() -> {
            for (EventListener l : listeners()) {
                l.onHwSelfCheckRet(this, 0, 0);
            }
        });
        return 0;
    }

    // ---- SM2 / SM3 ----

    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());

    /** A public key as its 64 bytes X and Y (a leading 04 allowed). */
    private static ECPublicKeyParameters publicKey(byte[] key) {
        byte[] point = key.length == 64 ? concat(new byte[] {4}, key) : key;
        return new ECPublicKeyParameters(SM2.getCurve().decodePoint(point), DOMAIN);
    }

    private static ECPrivateKeyParameters privateKey(byte[] key) {
        return new ECPrivateKeyParameters(new BigInteger(1, key), DOMAIN);
    }

    public int GmSM2Encrypt(byte[] publicKey, byte[] plain, PosByteArray out) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(publicKey(publicKey), random));
            fill(out, engine.processBlock(plain, 0, plain.length));
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    public int GmSM2Decrypt(byte[] privateKey, byte[] cipherData, PosByteArray out) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, privateKey(privateKey));
            fill(out, engine.processBlock(cipherData, 0, cipherData.length));
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    /** Signs a 32-byte digest (as GmSM2Digest gives it): r and s, 32 bytes each. */
    public int GmSM2Sign(byte[] privateKey, byte[] hash, PosByteArray out) {
        try {
            BigInteger n = SM2.getN();
            BigInteger e = new BigInteger(1, hash);
            BigInteger d = new BigInteger(1, privateKey);
            BigInteger r;
            BigInteger s;
            do {
                BigInteger k = new BigInteger(n.bitLength(), random).mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE);
                BigInteger x1 = SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
                r = e.add(x1).mod(n);
                s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            } while (r.signum() == 0 || r.add(BigInteger.ONE).equals(n) || s.signum() == 0);
            fill(out, concat(fixed(r), fixed(s)));
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    /** 0 when the signature (r and s) is the public key's over the digest. */
    public int GmSM2Verify(byte[] publicKey, byte[] hash, byte[] signature) {
        try {
            BigInteger n = SM2.getN();
            BigInteger r = new BigInteger(1, Arrays.copyOf(signature, 32));
            BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
            BigInteger t = r.add(s).mod(n);
            if (t.signum() == 0) {
                return ERR_KCV;
            }
            BigInteger x1 = SM2.getG().multiply(s).add(publicKey(publicKey).getQ().multiply(t)).normalize()
                    .getAffineXCoord().toBigInteger();
            return new BigInteger(1, hash).add(x1).mod(n).equals(r) ? 0 : ERR_KCV;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    /** SM3 of the signer's Z (its id and public key with the curve) followed by the message. */
    public int GmSM2Digest(byte[] publicKey, byte[] id, byte[] message, PosByteArray out) {
        try {
            SM3Digest z = new SM3Digest();
            ECPublicKeyParameters key = publicKey(publicKey);
            int bits = id.length * 8;
            z.update((byte) (bits >> 8));
            z.update((byte) bits);
            z.update(id, 0, id.length);
            for (BigInteger v : new BigInteger[] {SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger(),
                    SM2.getG().getAffineXCoord().toBigInteger(), SM2.getG().getAffineYCoord().toBigInteger(),
                    key.getQ().getAffineXCoord().toBigInteger(), key.getQ().getAffineYCoord().toBigInteger()}) {
                byte[] b = fixed(v);
                z.update(b, 0, b.length);
            }
            byte[] zValue = new byte[32];
            z.doFinal(zValue, 0);
            SM3Digest digest = new SM3Digest();
            digest.update(zValue, 0, 32);
            digest.update(message, 0, message.length);
            byte[] result = new byte[32];
            digest.doFinal(result, 0);
            fill(out, result);
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    public int GmSM3Digest(byte[] data, PosByteArray out) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] result = new byte[32];
        digest.doFinal(result, 0);
        fill(out, result);
        return 0;
    }

    /** Raw commands to the SM module: this PED takes its SM2 and SM3 calls only. */
    public int GmTransmitData(byte[] tlv, PosByteArray out) {
        return ERR_PARAM;
    }

    // ---- helpers ----

    private static int blockSize(Key key) {
        return key.algorithm == ALG_SM4 || key.algorithm == ALG_AES ? 16 : 8;
    }

    /** ECB, or CBC from iv: triple DES (a 16-byte key as K1 K2 K1, an 8-byte key as single DES), SM4 or AES. */
    private static byte[] cipher(Key key, boolean encrypt, byte[] data, byte[] iv) {
        try {
            String mode = iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding";
            Cipher c;
            if (key.algorithm == ALG_SM4) {
                c = Cipher.getInstance("SM4" + mode, new org.bouncycastle.jce.provider.BouncyCastleProvider());
                initCipher(c, encrypt, new SecretKeySpec(key.value, "SM4"), iv);
            } else if (key.algorithm == ALG_AES) {
                c = Cipher.getInstance("AES" + mode);
                initCipher(c, encrypt, new SecretKeySpec(key.value, "AES"), iv);
            } else {
                byte[] k = key.value;
                byte[] k24 = new byte[24];
                for (int i = 0; i < 24; i++) {
                    k24[i] = k[k.length == 8 ? i % 8 : (k.length == 16 && i >= 16 ? i - 16 : i)];
                }
                c = Cipher.getInstance("DESede" + mode);
                initCipher(c, encrypt, new SecretKeySpec(k24, "DESede"), iv);
            }
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void initCipher(Cipher c, boolean encrypt, SecretKeySpec key, byte[] iv) throws Exception {
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (iv == null) {
            c.init(mode, key);
        } else {
            c.init(mode, key, new IvParameterSpec(iv));
        }
    }

    private static void fill(PosByteArray out, byte[] data) {
        if (out != null) {
            out.buffer = data;
            out.len = data.length;
        }
    }

    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}

// Stand-in for the SmartPeak terminal itself: the system services that com.pos.sdk's managers look up by name,
// which install() gives for the host to register with Android's ServiceManager before the managers load, and the
// card in front of its readers. The accessory service has the terminal's versions, beeper, LEDs and clock; the card
// reader service its contact, contactless and stripe readers; the card service the card that its search finds, and
// that card's answers to APDUs; the feature and printer services say one secure processor and one printer.
// presentCard (by a start command or a test) puts a card at the reader of its entry: a swipe gives its tracks, a
// chip sits in the contact slot, a tap is in the field; the EMV core (PosEmvCoreManager) runs its EMV steps over it.
// When the PIN entry device shows its keypad, the cardholder types the card's PIN there; an empty PIN is Cancel.
// What the terminal does is logged under the tag "Terminal". Each service has only the members that the SDK calls;
// the other members of its interface answer 0, false or null.
package com.pos.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.pos.sdk.accessory.IPosAccessoryService;
import com.pos.sdk.card.IPosCardListener;
import com.pos.sdk.card.IPosCardService;
import com.pos.sdk.cardreader.IPosCardReaderService;
import com.pos.sdk.cardreader.IPosIccCardReaderImpl;
import com.pos.sdk.cardreader.IPosMagCardReaderImpl;
import com.pos.sdk.cardreader.IPosPiccCardReaderImpl;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.printer.IPosPrinterService;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.servicemanager.IPosServiceManagerService;
import com.pos.sdk.utils.PosByteArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;

public class Terminal {
    public static final String TAG = "Terminal";
    public static final int CONTACT = 1, CONTACTLESS = 2, STRIPE = 4, MEMORY = 8;

    /** A card: its entry (swipe, chip or tap), number, expiry (YYMM) and PIN, none for a card without one. */
    public static final class Card {
        public final String entry, pan, expiry, pin;
        public int pinTries = 3;
        final Mifare mifare;
        final Memory4442 memory;

        Card(String entry, String pan, String expiry, String pin) {
            this.entry = entry;
            this.pan = pan;
            this.expiry = expiry;
            this.pin = pin;
            mifare = entry.equals("m1") ? new Mifare() : null;
            memory = entry.equals("4442") ? new Memory4442() : null;
        }

        /** The reader that takes it: a chip the contact slot, a memory card (4442) the memory card slot, a tap or
         * a Mifare card (m1) the field, else the stripe reader. */
        public int reader() {
            switch (entry) {
                case "chip": return CONTACT;
                case "4442": return MEMORY;
                case "tap": case "m1": return CONTACTLESS;
                default: return STRIPE;
            }
        }

        /** Its application by the card number: UnionPay (62), Mir (2200-2204), Mastercard (5, 2), else Visa. */
        public String aid() {
            return pan.startsWith("62") ? "A000000333010101" : pan.matches("220[0-4].*") ? "A0000006581010"
                    : pan.startsWith("5") || pan.startsWith("2") ? "A0000000041010" : "A0000000031010";
        }

        public String label() {
            return pan.startsWith("62") ? "UNIONPAY" : pan.matches("220[0-4].*") ? "MIR"
                    : pan.startsWith("5") || pan.startsWith("2") ? "MASTERCARD" : "VISA";
        }

        /** Track 2: the number, '=', expiry, the service code (201 on a chip card, 101 on a stripe-only one). */
        public String track2() {
            return pan + "=" + expiry + (entry.equals("swipe") ? "101" : "201") + "00000";
        }

        /**
         * The card's answer to an APDU, with SW1 SW2: SELECT of its application or of the payment directory
         * (2PAY.SYS.DDF01) gives the file's control information, GET CHALLENGE a random number; other commands are
         * not supported (6D00).
         */
        public byte[] apdu(byte[] command) {
            if (command.length >= 5 && command[1] == (byte) 0xA4 && command[2] == 0x04) {
                String name = hex(Arrays.copyOfRange(command, 5, Math.min(command.length, 5 + (command[4] & 0xFF))));
                String directory = hex("2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII));
                String application = tlv("50", hex(label().getBytes(StandardCharsets.US_ASCII))) + tlv("87", "01");
                if (name.equals(directory)) {
                    return hex(tlv("6F", tlv("84", name) + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", aid()) + application)))) + "9000");
                }
                return hex(name.isEmpty() || !aid().startsWith(name) ? "6A82" : tlv("6F", tlv("84", aid()) + tlv("A5", application)) + "9000");
            }
            if (command.length >= 4 && command[1] == (byte) 0x84) {
                byte[] challenge = new byte[command.length > 4 && command[4] != 0 ? command[4] & 0xFF : 8];
                new SecureRandom().nextBytes(challenge);
                return hex(hex(challenge) + "9000");
            }
            return hex("6D00");
        }

        /** A track of a swiped card, as its characters; null for one it lacks or a card that was not swiped. */
        public byte[] track(int track) {
            if (!entry.equals("swipe") || track < 1 || track > 2) {
                return null;
            }
            return (track == 1 ? "B" + pan + "^CARDHOLDER/TEST^" + expiry + "10100000" : track2()).getBytes(StandardCharsets.US_ASCII);
        }
    }

    /**
     * A Mifare Classic 1K card: 64 blocks of 16 bytes; each sector's last block holds key A, the access bits and key
     * B (all keys FFFFFFFFFFFF at first). A block is read or written once its sector has been authenticated; a value
     * block holds its value (4 bytes, least significant first), the value inverted and the value again.
     */
    static final class Mifare {
        final byte[][] blocks = new byte[64][16];
        int authenticated = -1;

        Mifare() {
            for (int sector = 0; sector < 16; sector++) {
                blocks[sector * 4 + 3] = Terminal.hex("FFFFFFFFFFFFFF078069FFFFFFFFFFFF");
            }
        }

        /** Key A ('A') or key B ('B') of the block's sector; 0, or -1 for the wrong key. */
        int authenticate(int keyType, int block, byte[] key) {
            authenticated = -1;
            if (block >= 0 && block < 64) {
                byte[] trailer = blocks[block / 4 * 4 + 3];
                byte[] expected = Arrays.copyOfRange(trailer, keyType == 'B' ? 10 : 0, keyType == 'B' ? 16 : 6);
                authenticated = Arrays.equals(expected, key) ? block / 4 : -1;
            }
            return authenticated < 0 ? -1 : 0;
        }

        boolean open(int block) {
            return block >= 0 && block < 64 && block / 4 == authenticated;
        }

        /** A value block's operation ('+' adds, '-' takes away, '>' copies) into the target block. */
        int operate(int operation, int block, int amount, int target) {
            if (!open(block) || !open(target)) {
                return -1;
            }
            int value = (blocks[block][0] & 0xFF) | (blocks[block][1] & 0xFF) << 8 | (blocks[block][2] & 0xFF) << 16 | blocks[block][3] << 24;
            value = operation == '+' ? value + amount : operation == '-' ? value - amount : value;
            for (int i = 0; i < 4; i++) {
                blocks[target][i] = blocks[target][i + 8] = (byte) (value >> 8 * i);
                blocks[target][i + 4] = (byte) ~(value >> 8 * i);
            }
            return 0;
        }
    }

    /**
     * An SLE4442 memory card: 256 bytes of main memory (area 0), whose first 32 bytes can be locked for good by
     * their bits in the protection memory (area 1); the security memory (area 2) holds the error counter and the PSC
     * (FFFFFF at first). Writing and changing the PSC need the PSC verified; three wrong ones lock the card.
     */
    static final class Memory4442 {
        final byte[] main = new byte[256];
        int protection = -1, errors = 3;
        byte[] psc = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        boolean verified;

        Memory4442() {
            Arrays.fill(main, (byte) 0xFF);
        }

        /** A command as the SDK frames it (tags 10 card type, 11 operation, 12 area, 15 offset, 16 length, 17 data):
         * 2 read, 3 write, 4 verify the PSC, 5 change it, 6 the error counter; the answer, null when refused. */
        byte[] command(byte[] frame) {
            Map<Integer, byte[]> fields = new HashMap<>();
            for (int at = 0; at + 1 < frame.length; at += 2 + (frame[at + 1] & 0xFF)) {
                fields.put(frame[at] & 0xFF, Arrays.copyOfRange(frame, at + 2, at + 2 + (frame[at + 1] & 0xFF)));
            }
            int area = fields.containsKey(0x12) ? fields.get(0x12)[0] : 0;
            int offset = fields.containsKey(0x15) ? fields.get(0x15)[0] & 0xFF : 0;
            byte[] data = fields.getOrDefault(0x17, new byte[0]);
            switch (fields.getOrDefault(0x11, new byte[] {0})[0]) {
                case 2:
                    int length = fields.getOrDefault(0x16, new byte[1])[0] & 0xFF;
                    byte[] memory = area == 0 ? main : area == 1 ? protectionBytes() : security();
                    return offset + length > memory.length ? null : Arrays.copyOfRange(memory, offset, offset + length);
                case 3:
                    if (!verified || offset + data.length > (area == 0 ? 256 : 32)) {
                        return null;
                    }
                    for (int i = 0; i < data.length; i++) {
                        int at = offset + i;
                        if (area == 1) {
                            protection &= data[i] == main[at] ? ~(1 << at) : -1;
                        } else if (at >= 32 || (protection & 1 << at) != 0) {
                            main[at] = data[i];
                        }
                    }
                    return new byte[0];
                case 4:
                    verified = errors > 0 && Arrays.equals(psc, data);
                    errors = verified ? 3 : Math.max(0, errors - 1);
                    return verified ? new byte[0] : null;
                case 5:
                    if (!verified || data.length != 3) {
                        return null;
                    }
                    psc = data.clone();
                    return new byte[0];
                case 6:
                    return new byte[] {(byte) errors};
                default:
                    return null;
            }
        }

        private byte[] protectionBytes() {
            return new byte[] {(byte) protection, (byte) (protection >> 8), (byte) (protection >> 16), (byte) (protection >> 24)};
        }

        private byte[] security() {
            return verified ? new byte[] {(byte) errors, psc[0], psc[1], psc[2]} : new byte[] {(byte) errors, 0, 0, 0};
        }
    }

    private static volatile Card presented, current;
    private static boolean cardholderListening;

    /** Puts the card at its reader; it stays there until a search finds it, and is then the transaction's card. */
    public static void presentCard(String entry, String pan, String expiry, String pin) {
        presented = new Card(entry, pan, expiry, pin);
    }

    /** The card that the last search found. */
    public static Card card() {
        return current;
    }

    /** The card at one of the readers of the mask, which then becomes the transaction's card; else null. */
    public static synchronized Card take(int readers) {
        Card card = presented;
        if (card == null || (card.reader() & readers) == 0) {
            return null;
        }
        presented = null;
        current = card;
        return card;
    }

    /**
     * Has the cardholder type on the PIN entry device's keypad and provisions the EMV core; gives the terminal's
     * services by name, for the host to register.
     */
    public static synchronized Map<String, IInterface> install() {
        Map<String, IInterface> services = new LinkedHashMap<>();
        services.put("com.pos.service.accessory", service(IPosAccessoryService.class, new Accessory()));
        services.put("com.pos.service.servicemanager", service(IPosServiceManagerService.class, new Features()));
        services.put("com.pos.service.card", service(IPosCardService.class, new Cards()));
        services.put("com.pos.service.cardreader", service(IPosCardReaderService.class, new CardReaders()));
        services.put("com.pos.service.printer", service(IPosPrinterService.class, new Printers()));
        if (!cardholderListening) {
            cardholderListening = true;
            PosSecurityManager.getDefault().registerListener((PosSecurityManager.EventListener) proxy(PosSecurityManager.EventListener.class, new Cardholder(), null));
        }
        provision();
        return services;
    }

    /** The applications that the terminal's EMV core comes with, one per card scheme here. */
    private static void provision() {
        for (String aid : new String[] {"A0000000031010", "A0000000041010", "A0000006581010", "A000000333010101"}) {
            PosEmvAppList app = new PosEmvAppList();
            System.arraycopy(hex(aid), 0, app.AID, 0, aid.length() / 2);
            app.AidLen = aid.length() / 2;
            app.Version = new byte[] {0, (byte) 0x8C};
            PosEmvCoreManager.getDefault().EmvAddApp(app);
        }
    }

    public static class Accessory {
        private static final String[] LEDS = {"blue", "green", "yellow", "red"};
        private long clockOffset;

        /** By type: SP, MP, AP, hardware, SDK, PCB serial, device serial, second device serial, kernel. */
        public String getVersion(int type) {
            String[] versions = {"", "SP_V1.0.8", "MP_V1.0.2", "AP_V2.0.23", "HW_V1.0", "2.1.36_20171110",
                    "PSN00000001", "SP100000000001", "SP100000000002", "EMV_V4.3"};
            return type > 0 && type < versions.length ? versions[type] : "";
        }

        public String getSpVersion() {
            return getVersion(1);
        }

        public void setBeep(boolean on, int frequency, int duration) {
            if (on) {
                Log.i(TAG, "beep " + frequency + " Hz, " + duration + " ms");
            }
        }

        public void setLed(int leds, boolean on) {
            Log.i(TAG, "LED " + names(leds) + (on ? " on" : " off"));
        }

        public void setLedFlash(int leds, int onMs, int offMs) {
            Log.i(TAG, "LED " + names(leds) + " flashing, " + onMs + " ms on, " + offMs + " ms off");
        }

        private static String names(int leds) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < LEDS.length; i++) {
                if ((leds & (0x10 << i)) != 0) {
                    names.append(names.length() == 0 ? "" : "+").append(LEDS[i]);
                }
            }
            return names.toString();
        }

        /** The secure processor's clock: BCD year (4 digits), month, day, hour, minute, second. */
        public byte[] getDateTime() {
            String now = LocalDateTime.now().plusSeconds(clockOffset).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            return hex(now);
        }

        public void setDateTime(byte[] time) {
            LocalDateTime set = LocalDateTime.parse(hex(time), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            clockOffset = Duration.between(LocalDateTime.now(), set).getSeconds();
            Log.i(TAG, "clock set to " + set);
        }
    }

    public static class Features {
        public int getNumberOfSp() {
            return 1;
        }
    }

    /** The card service: the card that its search found at the readers it opened (1 contact, 2 contactless, 4 stripe). */
    public static class Cards {
        private final List<IPosCardListener> listeners = new CopyOnWriteArrayList<>();
        private int opened;
        private Card card;

        public void registerListener(IPosCardListener listener) {
            listeners.add(listener);
        }

        public int open(int readers, Bundle options, IBinder caller) {
            opened = readers;
            return 0;
        }

        public int close(IBinder caller) {
            opened = 0;
            card = null;
            return 0;
        }

        /**
         * 0 once a card is at an opened reader, within the timeout (ms; 0 looks once); 1 when none came. The listeners
         * hear the card's reader, or the timeout (error 1).
         */
        public int detectCard(Bundle options, int timeoutMs) throws InterruptedException, RemoteException {
            long end = System.currentTimeMillis() + timeoutMs;
            while ((card = take(opened)) == null) {
                if (System.currentTimeMillis() >= end) {
                    Log.i(TAG, "no card");
                    for (IPosCardListener listener : listeners) {
                        listener.onError(opened, 1);
                    }
                    return 1;
                }
                Thread.sleep(20);
            }
            Log.i(TAG, "card " + card.pan + " (" + card.entry + ")");
            for (IPosCardListener listener : listeners) {
                listener.onCardDetected(card.reader());
            }
            return 0;
        }

        public int M1CardKeyAuth(int keyType, int block, byte[] key, byte[] uid) {
            return card == null || card.mifare == null ? -1 : card.mifare.authenticate(keyType, block, key);
        }

        public int M1CardReadBlock(int block, PosByteArray data) {
            if (card == null || card.mifare == null || !card.mifare.open(block)) {
                return -1;
            }
            data.buffer = card.mifare.blocks[block].clone();
            data.len = 16;
            return 0;
        }

        public int M1CardWriteBlock(int block, byte[] data) {
            if (card == null || card.mifare == null || !card.mifare.open(block) || data.length != 16) {
                return -1;
            }
            card.mifare.blocks[block] = data.clone();
            Log.i(TAG, "block " + block + " written: " + hex(data));
            return 0;
        }

        public int M1CardOperateBlock(int operation, int block, int value, int target) {
            return card == null || card.mifare == null ? -1 : card.mifare.operate(operation, block, value, target);
        }

        public int MemoryCardTransmitCmd(byte[] command, PosByteArray response) {
            byte[] answer = card == null || card.memory == null ? null : card.memory.command(command);
            Log.i(TAG, "memory card " + hex(command) + " -> " + (answer == null ? "refused" : hex(answer)));
            if (answer == null) {
                return -1;
            }
            response.buffer = answer;
            response.len = answer.length;
            return 0;
        }

        /** The card's answer; -1 with no card found. */
        public int transmitApduToCard(byte[] command, PosByteArray response, PosByteArray status) {
            if (card == null) {
                return -1;
            }
            byte[] answer = card.apdu(command);
            response.buffer = Arrays.copyOf(answer, answer.length - 2);
            response.len = answer.length - 2;
            status.buffer = Arrays.copyOfRange(answer, answer.length - 2, answer.length);
            status.len = 2;
            Log.i(TAG, "APDU " + hex(command) + " -> " + hex(answer));
            return 0;
        }
    }

    public static class Printers {
        public int getNumberOfPrinters() {
            return 1;
        }
    }

    public static class CardReaders {
        public int getSupportTypes() {
            return PosCardReaderManager.CARDREADER_TYPE_ICC | PosCardReaderManager.CARDREADER_TYPE_PICC
                    | PosCardReaderManager.CARDREADER_TYPE_MAG;
        }

        public IBinder getCardReaderByType(int type) {
            switch (type) {
                case PosCardReaderManager.CARDREADER_TYPE_ICC:
                    return service(IPosIccCardReaderImpl.class, new Reader(CONTACT)).asBinder();
                case PosCardReaderManager.CARDREADER_TYPE_PICC:
                    return service(IPosPiccCardReaderImpl.class, new Reader(CONTACTLESS)).asBinder();
                case PosCardReaderManager.CARDREADER_TYPE_MAG:
                    return service(IPosMagCardReaderImpl.class, new Reader(STRIPE)).asBinder();
                default:
                    return null;
            }
        }
    }

    public static class Reader {
        private final int reader;

        Reader(int reader) {
            this.reader = reader;
        }

        /** 0 when a card is at this reader; otherwise -1, after the time that one look at the reader takes. */
        public int detect() throws InterruptedException {
            if (take(reader) != null) {
                return 0;
            }
            Thread.sleep(20);
            return -1;
        }

        public byte[] getTraceData(int track) {
            Card card = current;
            return card == null ? null : card.track(track);
        }
    }

    /** Types the card's PIN once the keypad shows (after the app has laid its keys out); an empty PIN is Cancel. */
    public static class Cardholder {
        public void onKeyboardShow(PosSecurityManager mgr, byte[] layout, int timeout) {
            Card card = current;
            if (card == null || card.pin == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (card.pin.isEmpty()) {
                    mgr.cancelPin();
                } else {
                    mgr.typePin(card.pin);
                }
            });
        }
    }

    /** The device as the interface, held by a binder of its own (asBinder). */
    private static IInterface service(Class<? extends IInterface> type, Object device) {
        Binder binder = new Binder();
        IInterface service = (IInterface) proxy(type, device, binder);
        binder.attachInterface(service, type.getSimpleName());
        return service;
    }

    /** The interface answered by the device's methods of the same names; the others answer 0, false or null. */
    private static Object proxy(Class<?> type, Object device, IBinder binder) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "asBinder":
                    return binder;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName();
            }
            Object answer = null;
            for (Method own : device.getClass().getMethods()) {
                if (own.getName().equals(method.getName()) && own.getDeclaringClass() != Object.class) {
                    try {
                        answer = own.invoke(device, own.getParameterCount() == 0 ? new Object[0] : args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    break;
                }
            }
            Class<?> kind = method.getReturnType();
            if (answer != null || !kind.isPrimitive() || kind == void.class) {
                return answer;
            }
            return kind == long.class ? (Object) 0L : kind == boolean.class ? (Object) false : (Object) 0;
        });
    }

    public static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    public static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}

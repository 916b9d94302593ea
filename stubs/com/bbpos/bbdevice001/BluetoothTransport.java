// Stand-in for the BBPOS reader SDK's link to the reader (com.bbpos.bbdevice001.BluetoothTransport, the "new
// protocol" over Bluetooth, USB, serial or audio), and for the reader behind it: a WisePad-type card reader with a
// keypad and a receipt printer. It connects when asked, reports its device info, waits for the card put in front of
// it with presentCard (by the start command or a test): a swipe gives its tracks after a KSN (not encrypted here), a
// chip runs the EMV steps (amount, application choice, the PIN typed on its keypad, the terminal time, the online
// request with field 55 and the PIN block in C7, its KSN in C1, the result from the host's 8A); an empty PIN is the
// cardholder pressing Cancel. It prints what it is sent, and keeps it for printed(). dropConnection() is the reader
// going away. Commands it does not take are answered with CMD_NOT_AVAILABLE.
package com.bbpos.bbdevice001;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BluetoothTransport {
    public enum ConnectionType {
        AUDIO, USB, BLUETOOTH_2, BLUETOOTH_4, SERIAL
    }

    public enum LedState {
        DEFAULT, ON, OFF, FLASH
    }

    public enum TransactionTypeCode {
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
    }

    public enum CheckCardModeCode {
        SWIPE_OR_INSERT, SWIPE, INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY
    }

    public enum EmvOptionCode {
        START, START_WITH_FORCE_ONLINE
    }

    public enum NfcTerminalMode {
        VAS, DUAL, SINGLE, PAYMENT
    }

    /** What the reader reports; results and errors by the names of the controller's enums. */
    public interface Listener {
        void onConnected(ConnectionType type);

        void onDisconnected(ConnectionType type);

        void onDeviceInfo(Hashtable<String, String> info);

        void onDeviceHere(boolean here);

        void onWaitingForCard(String checkCardMode);

        void onCheckCardResult(String result, Hashtable<String, String> data);

        void onCancelCheckCardResult(boolean success);

        void onRequestSetAmount();

        void onRequestSelectApplication(ArrayList<String> applications);

        void onRequestPinEntry();

        void onPinEntryResult(String result, Hashtable<String, String> data);

        void onRequestTerminalTime();

        void onDisplayText(String text);

        void onRequestOnlineProcess(String tlv);

        void onBatchData(String tlv);

        void onTransactionResult(String result);

        void onRequestPrintData(int index, boolean reprint);

        void onPrintResult(String result);

        void onError(String error, String message);
    }

    /** A card in front of the reader. */
    private static class Card {
        final String entry, pan, expiry, pin;

        Card(String entry, String pan, String expiry, String pin) {
            this.entry = entry;
            this.pan = pan;
            this.expiry = expiry;
            this.pin = pin;
        }
    }

    private static final BlockingQueue<Card> presented = new LinkedBlockingQueue<>();
    private static final List<BluetoothTransport> connected = new CopyOnWriteArrayList<>();
    private static final List<String> printed = new CopyOnWriteArrayList<>();
    private static int transactionCounter;

    private final Listener listener;
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    private volatile ConnectionType type;
    private volatile Thread working;
    private volatile String amount = "0";
    private boolean ready, session;

    /** Puts a card in front of the reader: entry is "swipe", "chip" or "tap", expiry is YYMM, pin is null for none. */
    public static void presentCard(String entry, String pan, String expiry, String pin) {
        presented.clear();
        presented.add(new Card(entry, pan, expiry, pin));
    }

    /** The readers that are connected go away. */
    public static void dropConnection() {
        for (BluetoothTransport transport : connected) transport.lost();
    }

    /** What the printers received, a line each, since the last call. */
    public static List<String> printed() {
        List<String> lines = new ArrayList<>(printed);
        printed.clear();
        return lines;
    }

    public BluetoothTransport(Context context, Listener listener) {
        this.listener = listener;
    }

    // The link

    private void open(ConnectionType type) {
        this.type = type;
        connected.add(this);
        listener.onConnected(type);
    }

    private void lost() {
        ConnectionType was = type;
        close();
        if (was != null) listener.onDisconnected(was);
    }

    private void close() {
        endWork();
        connected.remove(this);
        type = null;
    }

    public void connect(UUID serviceUuid, int bufferSize) {
        open(ConnectionType.BLUETOOTH_2);
    }

    public void connectWithStream(UUID readUuid, UUID writeUuid, PipedInputStream in, byte[] key) {
        open(ConnectionType.BLUETOOTH_4);
    }

    public void startSerial() {
        open(ConnectionType.SERIAL);
    }

    public void startUsb() {
        open(ConnectionType.USB);
    }

    public void startAudio() {
        open(ConnectionType.AUDIO);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public ConnectionType getConnectionType() {
        return type;
    }

    public void disconnectAudio() {
        lost();
    }

    public void disconnectUsb() {
        lost();
    }

    public void disconnectBluetooth2() {
        lost();
    }

    public void disconnectBluetooth4() {
        lost();
    }

    public void disconnectSerial() {
        lost();
    }

    public void disconnect() {
        lost();
    }

    public void closeBTv2() {
        close();
    }

    public void closeBTv4() {
        close();
    }

    public void stop() {
        endWork();
    }

    public void release() {
        close();
    }

    public void sendReset() {
        endWork();
    }

    public void powerDown() {
        lost();
    }

    public void enterStandbyMode() {
        endWork();
    }

    // The reader

    public void isDeviceHere() {
        listener.onDeviceHere(type != null);
    }

    public void getDeviceInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("firmwareVersion", "1.0.0");
        info.put("batteryPercentage", "85%");
        info.put("isSupportedNfc", "true");
        info.put("isSupportedTrack2", "true");
        info.put("serialNumber", "WP000001");
        listener.onDeviceInfo(info);
    }

    /** Waits for a card (up to checkCardTimeout seconds, 120 if not given). */
    public void checkCard(Hashtable<String, Object> data) {
        int seconds = data.get("checkCardTimeout") == null ? 120 : Integer.parseInt(String.valueOf(data.get("checkCardTimeout")));
        work(() -> {
            listener.onWaitingForCard(String.valueOf(data.get("checkCardMode")));
            Card card = presented.poll(seconds, TimeUnit.SECONDS);
            if (card == null) {
                listener.onTransactionResult("CANCELED_OR_TIMEOUT");
            } else if (card.entry.equals("chip")) {
                current = card;
                listener.onCheckCardResult("INSERTED_CARD", null);
            } else if (card.entry.equals("tap")) {
                current = card;
                listener.onCheckCardResult("TAP_CARD_DETECTED", null);
            } else {
                listener.onCheckCardResult("MSR", tracks(card));
            }
        });
    }

    private static Hashtable<String, String> tracks(Card card) {
        Hashtable<String, String> tracks = new Hashtable<>();
        tracks.put("ksn", ksn());
        tracks.put("encTrack2", hex((card.pan + "=" + card.expiry + "201").getBytes()));
        tracks.put("encTrack1", hex(("B" + card.pan + "^CARDHOLDER/WISEPAD^" + card.expiry + "201").getBytes()));
        tracks.put("maskedPAN", card.pan.substring(0, 6) + "******" + card.pan.substring(card.pan.length() - 4));
        tracks.put("expiryDate", card.expiry);
        return tracks;
    }

    private volatile Card current;

    public void cancelCheckCard() {
        endWork();
        listener.onCancelCheckCardResult(true);
    }

    /**
     * The EMV steps, each waiting for the host's answer, for the card inserted before, or else for
     * the card that comes (a swipe gives its tracks instead; a tap goes without application choice
     * and PIN). The result is followed by the thank-you screen.
     */
    public void startEmvTransaction(Hashtable<String, Object> data) {
        Card inserted = current;
        work(() -> {
            Card card = inserted;
            if (card == null) {
                listener.onWaitingForCard(String.valueOf(data.get("checkCardMode")));
                card = presented.poll(120, TimeUnit.SECONDS);
                if (card == null) {
                    listener.onTransactionResult("CANCELED_OR_TIMEOUT");
                    return;
                }
                if (card.entry.equals("swipe")) {
                    listener.onCheckCardResult("MSR", tracks(card));
                    return;
                }
                if (card.entry.equals("chip")) listener.onDisplayText("PROCESSING");
            }
            boolean chip = card.entry.equals("chip");
            listener.onRequestSetAmount();
            if (!"amount".equals(await())) return;
            if (chip) {
                ArrayList<String> applications = new ArrayList<>();
                applications.add("VISA CREDIT");
                listener.onRequestSelectApplication(applications);
                if (!"application".equals(await())) return;
            }
            if (chip && card.pin != null) {
                listener.onRequestPinEntry();
                Thread.sleep(300); // the cardholder types the PIN on the keypad
                if (card.pin.isEmpty()) {
                    current = null;
                    finish("CANCELED_OR_TIMEOUT");
                    return;
                }
            }
            listener.onRequestTerminalTime();
            if (!"time".equals(await())) return;
            listener.onRequestOnlineProcess(field55(card, chip));
            if (!"online".equals(await())) return;
            boolean approved = String.valueOf(lastAnswer).toUpperCase().contains("8A023030");
            current = null;
            listener.onBatchData(field55(card, false));
            finish(approved ? "APPROVED" : "DECLINED");
        });
    }

    private void finish(String result) {
        listener.onTransactionResult(result);
        listener.onDisplayText("SHOW_THANK_YOU");
    }

    /** The value of the host's last answer (the online result's TLV). */
    private Object lastAnswer;

    /** The amount in the currency's units (as "100.50"). */
    public boolean setAmount(Hashtable<String, Object> data) {
        amount = String.valueOf(data.get("amount"));
        answers.add(new Object[]{"amount"});
        return true;
    }

    public void cancelSetAmount() {
        endWork();
    }

    public void selectApplication(int index) {
        answers.add(new Object[]{"application"});
    }

    public void cancelSelectApplication() {
        endWork();
        listener.onTransactionResult("CANCELED_OR_TIMEOUT");
    }

    public void sendTerminalTime(String time) {
        answers.add(new Object[]{"time"});
    }

    public void sendOnlineProcessResult(String tlv) {
        answers.add(new Object[]{"online", tlv});
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        answers.add(new Object[]{"confirm"});
    }

    public void sendFinalConfirmResult(boolean confirmed, String cardTransactionData) {
        answers.add(new Object[]{"confirm"});
    }

    /** PIN entry on the keypad for the card in front of the reader. */
    public void startPinEntry(Hashtable<String, Object> data) {
        Card card = current != null ? current : presented.peek();
        work(() -> {
            Thread.sleep(300);
            Hashtable<String, String> block = new Hashtable<>();
            if (card == null || card.pin == null || card.pin.isEmpty()) {
                listener.onPinEntryResult("CANCEL", block);
                return;
            }
            block.put("ksn", ksn());
            block.put("epb", pinBlock(card.pin, card.pan));
            listener.onPinEntryResult("ENTERED", block);
        });
    }

    public void cancelPinEntry() {
        endWork();
    }

    public void bypassPinEntry() {
        endWork();
    }

    public void sendPinEntryResult(String pin) {
        notAvailable();
    }

    // The printer

    /** Asks for the data of each receipt in turn. */
    public void startPrint(Hashtable<String, Object> data) {
        listener.onRequestPrintData(0, false);
    }

    /** Prints the commands: text and line feeds as they are, images as their size and dots. */
    public void sendPrintData(byte[] data) {
        printed.addAll(PrintDecoder.lines(data));
        listener.onPrintResult("SUCCESS");
    }

    // What this reader does not take

    private void notAvailable() {
        listener.onError("CMD_NOT_AVAILABLE", "");
    }

    public void controlLED(Hashtable<String, Object> data) {
        notAvailable();
    }

    public void sendCommand(String command) {
        notAvailable();
    }

    public void getKsn() {
        notAvailable();
    }

    public void startGetPhoneNumber() {
        notAvailable();
    }

    public void cancelGetPhoneNumber() {
        notAvailable();
    }

    public void enableAccountSelection(Hashtable<String, Object> data) {
        notAvailable();
    }

    public void disableAccountSelection() {
        notAvailable();
    }

    public void enableInputAmount(Hashtable<String, Object> data) {
        notAvailable();
    }

    public void disableInputAmount() {
        notAvailable();
    }

    public void updateAID(Hashtable<String, String> data) {
        notAvailable();
    }

    public void updateGprsSettings(Hashtable<String, String> data) {
        notAvailable();
    }

    public void updateTerminalSetting(String tlv) {
        notAvailable();
    }

    public void updateWiFiSettings(Hashtable<String, String> data) {
        notAvailable();
    }

    public void readAID(String appIndex) {
        notAvailable();
    }

    public void readGprsSettings() {
        notAvailable();
    }

    public void readTerminalSetting(String tag) {
        notAvailable();
    }

    public void readWiFiSettings() {
        notAvailable();
    }

    public void getEmvCardData() {
        notAvailable();
    }

    public void getEmvCardNumber() {
        notAvailable();
    }

    public void getCAPKList() {
        notAvailable();
    }

    public void getCAPKDetail(String location) {
        notAvailable();
    }

    public void findCAPKLocation(Hashtable<String, String> data) {
        notAvailable();
    }

    public void updateCAPK(Hashtable<String, String> capk) {
        notAvailable();
    }

    public void getEmvReportList() {
        notAvailable();
    }

    public void getEmvReport(String applicationIndex) {
        notAvailable();
    }

    public void encryptPin(Hashtable<String, Object> data) {
        notAvailable();
    }

    public void encryptDataWithSettings(Hashtable<String, Object> data) {
        notAvailable();
    }

    public void injectSessionKey(Hashtable<String, String> data) {
        notAvailable();
    }

    public void powerOnIcc(Hashtable<String, Object> data) {
        notAvailable();
    }

    public void powerOffIcc() {
        notAvailable();
    }

    public void sendApdu(Hashtable<String, Object> data) {
        notAvailable();
    }

    public void initSession(String vendorToken) {
        session = vendorToken != null && !vendorToken.isEmpty();
    }

    public boolean isSessionInitialized() {
        return session;
    }

    public void resetSession() {
        session = false;
    }

    public void startNfcDetection(Hashtable<String, Object> data) {
        notAvailable();
    }

    public void stopNfcDetection(Hashtable<String, Object> data) {
        notAvailable();
    }

    public void nfcDataExchange(Hashtable<String, Object> data) {
        notAvailable();
    }

    /** Tag, length and value (hex) of each entry, in hex. */
    public static String encodeTlv(Hashtable<String, String> data) {
        StringBuilder tlv = new StringBuilder();
        for (String tag : data.keySet()) {
            String value = data.get(tag);
            tlv.append(tag).append(String.format("%02X", value.length() / 2)).append(value);
        }
        return tlv.toString();
    }

    // Work on a thread of the reader's own, one piece at a time

    private interface Work {
        void run() throws InterruptedException;
    }

    private void work(Work work) {
        endWork();
        answers.clear();
        working = new Thread(() -> {
            try {
                work.run();
            } catch (InterruptedException e) {
                // ended by the host
            }
        }, "BBPOS reader");
        working.start();
    }

    private void endWork() {
        Thread thread = working;
        if (thread != null && thread != Thread.currentThread()) thread.interrupt();
    }

    /** The host's next answer: its name (and keeps its value), or null when none comes within a minute. */
    private Object await() throws InterruptedException {
        Object[] answer = answers.poll(60, TimeUnit.SECONDS);
        if (answer == null) {
            listener.onTransactionResult("TIMEOUT");
            return null;
        }
        lastAnswer = answer.length > 1 ? answer[1] : null;
        return answer[0];
    }

    private String field55(Card card, boolean online) {
        long minor = new java.math.BigDecimal(amount).movePointRight(2).longValueExact();
        String field55 = tlv("4F", "A0000000031010") + tlv("5A", card.pan + (card.pan.length() % 2 == 0 ? "" : "F"))
                + tlv("5F24", card.expiry + "31") + tlv("9F02", String.format("%012d", minor)) + tlv("9F27", "80");
        if (online && card.pin != null) field55 += tlv("C1", ksn()) + tlv("C7", pinBlock(card.pin, card.pan));
        return field55;
    }

    private static String ksn() {
        return String.format("FFFF9876543210E%05X", ++transactionCounter);
    }

    private static String pinBlock(String pin, String pan) {
        StringBuilder pinField = new StringBuilder("0" + pin.length() + pin);
        while (pinField.length() < 16) pinField.append('F');
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        return String.format("%016X", new BigInteger(pinField.toString(), 16).xor(new BigInteger(panField, 16)));
    }

    private static String tlv(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02X", b & 0xFF));
        return hex.toString();
    }
}

// Stand-in for the QPOS card reader, a device: it sits at the far end of the host's link (the streams of the
// Bluetooth socket the host opens, or of a serial line), reads the frames the host sends ('M', length, id, code,
// sub-code, timeout, data, XOR check byte) and answers them as the reader does for the card put in front of it
// with presentCard (by a start command or a test): device info; the card check (a swipe gives the tracks, a chip
// asks for EMV, a tap gives its EMV data); the chip's EMV steps (application choice, the PIN typed on its keypad,
// the online request with field 55 and the PIN block, the result from the host's 8A); a PIN block for a card
// number; a ping ends what it was doing. An empty PIN is the cardholder pressing Cancel. Card data is not
// encrypted here.
package qpos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class QposReader {
    private static final int OK = 0x24, PIN_ENTRY = 0x41, TIMEOUT = 0x25, BAD_FRAME = 0x29, NOT_AVAILABLE = 0x35,
            CANCELLED = 0x26;
    private static final BlockingQueue<Card> presented = new LinkedBlockingQueue<>();
    private static int transactionCounter;

    private final InputStream fromHost;
    private final OutputStream toHost;
    private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    private volatile Thread waiting;
    private volatile boolean garble;
    private volatile Card card;
    private String amount = "0";

    /** A card in front of the reader. */
    private static class Card {
        final String entry, pan, expiry, pin, ksn;

        Card(String entry, String pan, String expiry, String pin) {
            this.entry = entry;
            this.pan = pan;
            this.expiry = expiry;
            this.pin = pin;
            ksn = String.format("FFFF9876543210E%05X", ++transactionCounter);
        }
    }

    /** Puts a card in front of the reader: entry is "swipe", "chip" or "tap", expiry is YYMM, pin is null for none. */
    public static void presentCard(String entry, String pan, String expiry, String pin) {
        presented.clear();
        presented.add(new Card(entry, pan, expiry, pin));
    }

    public QposReader(InputStream fromHost, OutputStream toHost) {
        this.fromHost = fromHost;
        this.toHost = toHost;
    }

    /**
     * Reads and answers frames on a thread of its own until the link closes; what it sends goes out
     * from one more thread, which lasts as long as the reader (a pipe fails its reader once the
     * thread that last wrote to it has ended).
     */
    public QposReader start() {
        Thread thread = new Thread(this::serve, "QPOS reader");
        thread.setDaemon(true);
        thread.start();
        Thread sender = new Thread(() -> {
            try {
                for (byte[] frame; (frame = outgoing.take()).length > 0; ) {
                    toHost.write(frame);
                    toHost.flush();
                }
                toHost.close();
            } catch (InterruptedException | IOException e) {
                // the link closed
            }
        }, "QPOS reader sending");
        sender.setDaemon(true);
        sender.start();
        return this;
    }

    /** Noise on the link: the next frame reaches the host with its check byte damaged. */
    public void garbleNext() {
        garble = true;
    }

    /** The reader goes away: the link to the host closes. */
    public void drop() {
        outgoing.add(new byte[0]);
        endWait();
    }

    private void endWait() {
        Thread pending = waiting;
        if (pending != null) pending.interrupt();
    }

    private void serve() {
        try {
            for (byte[] frame; (frame = readFrame()) != null; ) answer(frame);
        } catch (IOException e) {
            // the link closed
        }
        endWait();
    }

    /** One frame; null at the end of the link. A pipe whose last writer has ended is read again. */
    private byte[] readFrame() throws IOException {
        byte[] head = readFully(3);
        if (head == null) return null;
        int length = ((head[1] & 0xFF) << 8) | (head[2] & 0xFF);
        byte[] rest = readFully(length + 1);
        if (rest == null) return null;
        byte[] frame = Arrays.copyOf(head, 3 + rest.length);
        System.arraycopy(rest, 0, frame, 3, rest.length);
        return frame;
    }

    private byte[] readFully(int length) throws IOException {
        byte[] data = new byte[length];
        for (int at = 0; at < length; ) {
            int n;
            try {
                n = fromHost.read(data, at, length - at);
            } catch (IOException e) {
                if (!"Pipe broken".equals(e.getMessage()) && !"Write end dead".equals(e.getMessage())) throw e;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException stop) {
                    return null;
                }
                continue;
            }
            if (n < 0) return null;
            at += n;
        }
        return data;
    }

    private void answer(byte[] frame) {
        byte check = 0;
        for (int i = 0; i < frame.length - 1; i++) check ^= frame[i];
        if (frame[0] != 'M' || frame.length < 8 || check != frame[frame.length - 1]) {
            send(BAD_FRAME, 0);
            return;
        }
        int id = frame[3] & 0xFF, code = frame[4] & 0xFF, sub = frame[5] & 0xFF, timeout = frame[6] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 7, frame.length - 1);
        if (id == 0x20) { // ping: ends what the reader was doing
            endWait();
            send(OK, 0);
        } else if (id != 0x10) {
            send(OK, 0);
        } else if (code == 0x11 && sub == 0x30) {
            send(OK, 0, lv("1.0.0"), lv("2.0.34"), lv("QPOS"), lv(new byte[]{0x0F, (byte) 0xA0}), lv(new byte[]{0}),
                    lv(new byte[]{0}), lv(new byte[]{1}), lv(new byte[]{1}), lv(new byte[]{0}), lv(new byte[]{0}),
                    lv(new byte[]{0}), lv(new byte[]{1}), lv(new byte[]{85}));
        } else if (code == 22 && sub == 32) {
            amount = new String(data, 1, data[0], StandardCharsets.US_ASCII);
            waitForCard(timeout);
        } else if (code == 22 && sub == 48 && card != null) {
            send(OK, 2, new byte[]{1, 0, 0}, lv("VISA CREDIT"));
        } else if (code == 22 && sub == 49 && card != null) {
            pinAndOnline();
        } else if (code == 22 && sub == 64 && card != null) {
            boolean approved = hex(data).contains("8A023030");
            send(OK, 0, result(approved ? 0x01 : 0x02, approved ? 0x03 : 0x05, field55(card, false)));
            card = null;
        } else if (code == 16 && sub == 112) {
            pinBlockFor(data);
        } else if (code == 22 && sub == 0xA0 && card != null) {
            send(OK, 0, hexBytes(field55(card, false)));
        } else {
            send(NOT_AVAILABLE, 0);
        }
    }

    /** Waits on a thread of its own, so that a ping can end the wait. */
    private void waitForCard(int seconds) {
        waiting = new Thread(() -> {
            try {
                Card found = presented.poll(seconds, TimeUnit.SECONDS);
                waiting = null;
                if (found == null) {
                    send(TIMEOUT, 0);
                } else if (found.entry.equals("chip")) {
                    card = found;
                    send(OK, 0, new byte[]{0x01, 0x04});
                } else {
                    card = found;
                    byte[] track1 = ("B" + found.pan + "^CARDHOLDER/QPOS^" + found.expiry + "201").getBytes(StandardCharsets.US_ASCII);
                    byte[] track2 = (found.pan + "=" + found.expiry + "201").getBytes(StandardCharsets.US_ASCII);
                    String masked = found.pan.substring(0, 6) + "******" + found.pan.substring(found.pan.length() - 4);
                    send(OK, 0, new byte[]{(byte) (found.entry.equals("tap") ? 0x03 : 0x00), 0x00}, lv(track1), lv(track2),
                            lv(new byte[0]), lv("30"), lv(masked), lv(found.expiry), lv("201"), lv("CARDHOLDER/QPOS"),
                            lv(new byte[0]), lv(hexBytes(found.ksn)), lv(new byte[0]));
                }
            } catch (InterruptedException e) {
                waiting = null;
            }
        }, "QPOS card wait");
        waiting.start();
    }

    /** The cardholder types the PIN on the keypad (Cancel for an empty one), then the card asks to go online. */
    private void pinAndOnline() {
        if (card.pin != null) {
            send(PIN_ENTRY, 0);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            if (card.pin.isEmpty()) {
                card = null;
                send(CANCELLED, 0);
                return;
            }
        }
        send(OK, 0, result(0x03, 0x00, field55(card, true)));
    }

    /**
     * The cardholder of the card in front of the reader types the PIN for the card number of the
     * command (encryption, key index, maximum length, then the prompt, the card number and data,
     * each with its length): its ISO 9564 format 0 block and KSN, or Cancel (an empty PIN, or none).
     */
    private void pinBlockFor(byte[] data) {
        Card holder = card != null ? card : presented.peek();
        int at = 3 + 1 + (data[3] & 0xFF);
        String cardNo = new String(data, at + 1, data[at] & 0xFF, StandardCharsets.US_ASCII);
        if (holder == null || holder.pin == null || holder.pin.isEmpty()) {
            send(CANCELLED, 0);
        } else {
            send(OK, 0, new byte[]{0}, lv(hexBytes(holder.ksn)), lv(hexBytes(pinBlock(holder.pin, cardNo))));
        }
    }

    /** The EMV result: transaction mode 0, the result (1 approved, 2 declined, 3 go online), the pack type, the ICC data. */
    private static byte[] result(int transResult, int packType, String icc) {
        byte[] data = hexBytes(icc);
        byte[] result = new byte[]{0, 0, (byte) transResult, (byte) packType, 0, 0, (byte) (data.length >> 8), (byte) data.length};
        byte[] all = Arrays.copyOf(result, result.length + data.length);
        System.arraycopy(data, 0, all, result.length, data.length);
        return all;
    }

    /** Field 55 of the card and the amount; with the PIN, its ISO 9564 format 0 block (C7) and KSN (C1). */
    private String field55(Card card, boolean online) {
        String field55 = tlv("4F", "A0000000031010") + tlv("5A", card.pan + (card.pan.length() % 2 == 0 ? "" : "F"))
                + tlv("5F24", card.expiry + "31") + tlv("9F02", String.format("%012d", Long.parseLong(amount)))
                + tlv("9F27", "80");
        if (online && card.pin != null) field55 += tlv("C1", card.ksn) + tlv("C7", pinBlock(card.pin, card.pan));
        return field55;
    }

    private static String pinBlock(String pin, String pan) {
        StringBuilder pinField = new StringBuilder("0" + pin.length() + pin);
        while (pinField.length() < 16) pinField.append('F');
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        return String.format("%016X", new BigInteger(pinField.toString(), 16).xor(new BigInteger(panField, 16)));
    }

    private void send(int status, int result, byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        byte[] frame = new byte[8 + length];
        frame[0] = 'M';
        frame[1] = (byte) ((length + 4) >> 8);
        frame[2] = (byte) (length + 4);
        frame[3] = (byte) status;
        frame[6] = (byte) result;
        int at = 7;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, frame, at, part.length);
            at += part.length;
        }
        for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] ^= frame[i];
        if (garble) frame[frame.length - 1] ^= 0x5A;
        garble = false;
        outgoing.add(frame);
    }

    private static byte[] lv(String text) {
        return lv(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] lv(byte[] value) {
        byte[] lv = new byte[value.length + 1];
        lv[0] = (byte) value.length;
        System.arraycopy(value, 0, lv, 1, value.length);
        return lv;
    }

    private static String tlv(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    private static byte[] hexBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02X", b & 0xFF));
        return hex.toString();
    }
}

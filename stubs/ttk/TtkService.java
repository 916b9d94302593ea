// Stand-in for the TTK payment terminal's service, which TtkClient reaches over TCP on 127.0.0.1. Each message
// is a 2-byte big-endian length and a BER-TLV body. The service signs terminals in (SRV, code 45, with
// "email:password" of an account in the processing stand-in's settings file, as the account's terminal), approves
// purchases (PUR) with a reference, voids (VOI) and refunds (REF) them against what is left, and answers settlement
// (SRV, code 32). Every answer echoes the operation (81), terminal (82) and receipt number (83), with A1 "Y" or
// "N", the reference (98), or an error code (9B) and message (A0).
package ttk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TtkService {
    private final ServerSocket socket;
    private final Map<String, String> terminals = new HashMap<>();
    private final Set<String> signedIn = new HashSet<>();
    private final Map<String, Payment> payments = new HashMap<>();
    private int lastReference;

    private static class Payment {
        final String posID;
        final long amount;
        long left;
        boolean voidable = true;

        Payment(String posID, long amount) {
            this.posID = posID;
            this.amount = amount;
            this.left = amount;
        }
    }

    /** Listens on a free port of 127.0.0.1; the terminals are the accounts of the settings file. */
    public static TtkService start(File settings) throws IOException, JSONException {
        return new TtkService(new JSONObject(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8)));
    }

    private TtkService(JSONObject settings) throws IOException, JSONException {
        JSONArray list = settings.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            terminals.put(account.getString("Login") + ":" + account.getString("Password"),
                    account.getJSONObject("Account").getString("TerminalName"));
        }
        socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve(Socket client) {
        try (Socket connection = client) {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            while (true) {
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                byte[] answer = answer(parse(body));
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private synchronized byte[] answer(Map<Integer, byte[]> request) {
        String operation = text(request.get(0x01)), posID = text(request.get(0x02));
        Map<Integer, byte[]> answer = new LinkedHashMap<>();
        answer.put(0x81, bytes(operation));
        answer.put(0x82, bytes(posID));
        answer.put(0x83, request.getOrDefault(0x03, new byte[0]));
        String refusal = refusal(operation, posID, request, answer);
        answer.put(0xA1, bytes(refusal == null ? "Y" : "N"));
        if (refusal != null) {
            answer.put(0x9B, bytes(refusal.substring(0, 2)));
            answer.put(0xA0, refusal.substring(3).getBytes(Charset.forName("windows-1251")));
        }
        return encode(answer);
    }

    /** Carries the operation out; gives "code message" when it is refused. */
    private String refusal(String operation, String posID, Map<Integer, byte[]> request, Map<Integer, byte[]> answer) {
        if (operation.equals("SRV")) {
            String code = hex(request.get(0x1A));
            if (code.equals("45")) {
                if (!posID.equals(terminals.get(text(request.get(0x5F00))))) return "05 Invalid login or password";
                signedIn.add(posID);
                return null;
            }
            return code.equals("32") && signedIn.contains(posID) ? null : "04 Unknown service " + code;
        }
        if (!signedIn.contains(posID)) return "03 The terminal is not signed in";
        long amount;
        try {
            amount = Long.parseLong(text(request.get(0x04)));
        } catch (NumberFormatException e) {
            return "04 Invalid amount";
        }
        if (amount <= 0) return "04 Invalid amount";
        Payment payment = null;
        if (operation.equals("VOI") || operation.equals("REF")) {
            payment = payments.get(text(request.get(0x18)));
            if (payment == null || !payment.posID.equals(posID)) return "01 Unknown transaction " + text(request.get(0x18));
        }
        switch (operation) {
            case "PUR":
                break;
            case "VOI":
                if (!payment.voidable) return "06 The transaction cannot be voided";
                if (amount != payment.amount) return "02 A void must be for the whole amount";
                payment.voidable = false;
                payment.left = 0;
                break;
            case "REF":
                if (amount > payment.left) return "02 At most " + payment.left + " can be refunded";
                payment.voidable = false;
                payment.left -= amount;
                break;
            default:
                return "04 Unknown operation " + operation;
        }
        String reference = String.format("%012d", ++lastReference);
        if (operation.equals("PUR")) payments.put(reference, new Payment(posID, amount));
        answer.put(0x98, bytes(reference));
        return null;
    }

    private static Map<Integer, byte[]> parse(byte[] body) {
        Map<Integer, byte[]> tags = new HashMap<>();
        for (int at = 0; at < body.length; ) {
            int tag = body[at++] & 0xff;
            if ((tag & 0x1F) == 0x1F) {
                int next;
                do {
                    next = body[at++] & 0xff;
                    tag = (tag << 8) | next;
                } while ((next & 0x80) != 0);
            }
            int length = body[at++] & 0xff;
            if ((length & 0x80) != 0) {
                int octets = length & 0x7F;
                length = 0;
                for (int i = 0; i < octets; i++) length = (length << 8) | (body[at++] & 0xff);
            }
            byte[] value = new byte[length];
            System.arraycopy(body, at, value, 0, length);
            tags.put(tag, value);
            at += length;
        }
        return tags;
    }

    private static byte[] encode(Map<Integer, byte[]> tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> tag : tags.entrySet()) {
            out.write(tag.getKey());
            byte[] value = tag.getValue();
            if (value.length > 0x7F) {
                out.write(0x81);
            }
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] value) {
        StringBuilder hex = new StringBuilder();
        if (value != null) for (byte b : value) hex.append(String.format("%02X", b & 0xff));
        return hex.toString();
    }
}

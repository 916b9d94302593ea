// Stand-in for the card payment processing server that PaymentController talks to, on 127.0.0.1 over HTTP.
// Accounts and cards come from a settings file (processing.json); every request signs in with HTTP Basic.
// POST /auth answers the account; POST /payment reads the card data (track 2, or EMV field 55, as the request's
// ReaderType sends them) and the PIN block,
// approves or declines against the card's PIN and balance, and records the transaction with an id and a state;
// POST /reverse cancels or returns (part of) an approved payment. Answers are {"Result": {"Error": {...}, ...}}.
package processing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProcessingServer {
    public static final int E_CREDENTIALS = 1, E_BAD_REQUEST = 2, E_UNKNOWN_TRANSACTION = 3, E_AMOUNT = 4,
            E_NOT_REVERSIBLE = 5;
    private static final int SWIPE = 1, CHIP = 2, NFC = 3;
    private static final int PAYMENT = 100, REVERSAL = 500;

    private final HttpServer http;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONObject> cards = new HashMap<>();
    private final Map<String, Payment> payments = new HashMap<>();
    private int lastId;

    private static class Payment {
        final String login, pan;
        final JSONObject json;
        BigDecimal left;

        Payment(String login, String pan, JSONObject json, BigDecimal left) {
            this.login = login;
            this.pan = pan;
            this.json = json;
            this.left = left;
        }
    }

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Starts on a free port of 127.0.0.1 with the accounts and cards of the settings file. */
    public static ProcessingServer start(File settings) throws IOException, JSONException {
        return new ProcessingServer(new JSONObject(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8)));
    }

    private ProcessingServer(JSONObject settings) throws IOException, JSONException {
        JSONArray accountList = settings.getJSONArray("accounts");
        for (int i = 0; i < accountList.length(); i++) {
            accounts.put(accountList.getJSONObject(i).getString("Login"), accountList.getJSONObject(i));
        }
        JSONArray cardList = settings.getJSONArray("cards");
        for (int i = 0; i < cardList.length(); i++) {
            cards.put(cardList.getJSONObject(i).getString("PAN"), cardList.getJSONObject(i));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject result;
        try {
            JSONObject account = signIn(exchange.getRequestHeaders().getFirst("Authorization"));
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            synchronized (this) {
                switch (exchange.getRequestURI().getPath()) {
                    case "/auth":
                        result = new JSONObject().put("Account", account.getJSONObject("Account"));
                        break;
                    case "/payment":
                        result = new JSONObject().put("Transaction", pay(account, request));
                        break;
                    case "/reverse":
                        result = new JSONObject().put("Transaction", reverse(account, request));
                        break;
                    default:
                        throw new Refusal(E_BAD_REQUEST, "Unknown request " + exchange.getRequestURI().getPath());
                }
            }
            result.put("Error", new JSONObject().put("Code", 0).put("Message", ""));
        } catch (Refusal refusal) {
            result = error(refusal.code, refusal.getMessage());
        } catch (JSONException | RuntimeException e) {
            result = error(E_BAD_REQUEST, "Bad request: " + e.getMessage());
        }
        byte[] body;
        try {
            body = new JSONObject().put("Result", result).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("Error", new JSONObject().put("Code", code).put("Message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject signIn(String authorization) throws Refusal, JSONException {
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            JSONObject account = accounts.get(credentials[0]);
            if (account != null && credentials.length == 2 && account.getString("Password").equals(credentials[1])) {
                return account;
            }
        }
        throw new Refusal(E_CREDENTIALS, "Invalid login or password");
    }

    private JSONObject pay(JSONObject account, JSONObject request) throws Refusal, JSONException {
        BigDecimal amount = amount(request);
        int inputType = request.getInt("InputType");
        String cardData = request.getString("CardData");
        String pan, expiry;
        // The Urovo reader puts its KSN (20 hex digits) first, and sends track 2 as hex; for a swipe, so does every
        // reader but Sunmi's and SmartPeak's
        boolean ksn = "UROVO".equals(request.optString("ReaderType"));
        String pinBlock = request.optString("PinBlock", "");
        if (inputType == SWIPE) {
            String track2 = cardData.split(";")[0];
            if (!"SUNMI".equals(request.optString("ReaderType")) && !"SMARTPEAK".equals(request.optString("ReaderType"))) {
                track2 = new String(hex(track2.substring(20)), StandardCharsets.US_ASCII);
            }
            pan = track2.substring(0, track2.indexOf('='));
            expiry = track2.substring(track2.indexOf('=') + 1, track2.indexOf('=') + 5);
        } else if (inputType == CHIP || inputType == NFC) {
            Map<String, String> emv = tlv((ksn ? cardData.substring(20) : cardData).toUpperCase());
            pan = emv.get("5A").replace("F", "");
            if (pinBlock.isEmpty() && emv.containsKey("C7")) pinBlock = emv.get("C7"); // QPOS, BBPOS: PIN block in field 55
            // a contactless SmartPeak card gives its track 2 (57) and no expiry date (5F24)
            expiry = emv.containsKey("5F24") ? emv.get("5F24").substring(0, 4) : emv.get("57").split("D")[1].substring(0, 4);
            if (new BigDecimal(emv.get("9F02")).compareTo(amount.movePointRight(2)) != 0) {
                throw new Refusal(E_BAD_REQUEST, "The card's amount differs from the payment's");
            }
        } else {
            throw new Refusal(E_BAD_REQUEST, "Unknown input type " + inputType);
        }
        JSONObject card = cards.get(pan);
        String declined = null, responseCode = "00";
        if (card == null) {
            declined = "Invalid card number";
            responseCode = "14";
        } else if (!pinBlock.isEmpty() && card.has("PIN")
                && !pinBlock(card.getString("PIN"), pan).equalsIgnoreCase(pinBlock.substring(pinBlock.length() - 16))) {
            declined = "Incorrect PIN";
            responseCode = "55";
        } else if (amount.compareTo(new BigDecimal(card.getString("Balance"))) > 0) {
            declined = "Insufficient funds";
            responseCode = "51";
        } else {
            card.put("Balance", new BigDecimal(card.getString("Balance")).subtract(amount).toPlainString());
        }
        boolean approved = declined == null;
        JSONObject transaction = transaction(PAYMENT, amount, pan, expiry, account)
                .put("Operation", "Payment")
                .put("InputType", inputType)
                .put("Description", request.optString("Description"))
                .put("ExtID", request.optString("ExtID"))
                .put("ReceiptEmail", request.optString("ReceiptEmail"))
                .put("ReceiptPhone", request.optString("ReceiptPhone"))
                .put("AuxData", request.optJSONObject("AuxData"))
                .put("ResponseCode", responseCode)
                .put("DisplayMode", approved ? 1 : 0)
                .put("Substate", approved ? 411 : 0)
                .put("StateDisplay", approved ? "Approved" : "Declined: " + declined)
                .put("AcquirerApprovalCode", approved ? String.format("%06d", lastId * 7919 % 1000000) : "")
                .put("AmountEff", approved ? amount : BigDecimal.ZERO)
                .put("CanCancel", approved)
                .put("CanReturn", approved)
                .put("SignatureRequired", approved && inputType == SWIPE);
        payments.put(transaction.getString("ID"), new Payment(account.getString("Login"), pan, transaction,
                approved ? amount : BigDecimal.ZERO));
        return transaction;
    }

    private JSONObject reverse(JSONObject account, JSONObject request) throws Refusal, JSONException {
        Payment payment = payments.get(request.getString("TransactionID"));
        if (payment == null || !payment.login.equals(account.getString("Login"))) {
            throw new Refusal(E_UNKNOWN_TRANSACTION, "Unknown transaction " + request.getString("TransactionID"));
        }
        BigDecimal amount = amount(request);
        boolean cancel = request.getString("Action").equals("CANCEL");
        if (payment.left.signum() == 0 || (cancel && !payment.json.getBoolean("CanCancel"))) {
            throw new Refusal(E_NOT_REVERSIBLE, "The transaction cannot be " + (cancel ? "cancelled" : "returned"));
        }
        if (amount.compareTo(payment.left) > 0 || (cancel && amount.compareTo(payment.left) != 0)) {
            throw new Refusal(E_AMOUNT, (cancel ? "A cancel must be for " : "At most ") + payment.left.toPlainString()
                    + " can be " + (cancel ? "cancelled" : "returned"));
        }
        payment.left = payment.left.subtract(amount);
        JSONObject card = cards.get(payment.pan);
        card.put("Balance", new BigDecimal(card.getString("Balance")).add(amount).toPlainString());
        payment.json.put("AmountEff", payment.left)
                .put("CanCancel", false)
                .put("CanReturn", payment.left.signum() > 0)
                .put("DisplayMode", payment.left.signum() > 0 ? 1 : 3);
        JSONObject paymentCard = payment.json.getJSONObject("Card");
        return transaction(REVERSAL, amount, payment.pan, paymentCard.getString("EXP"), account)
                .put("Operation", cancel ? "Cancel" : "Return")
                .put("ParentID", payment.json.getString("ID"))
                .put("ExtID", request.optString("ExtID"))
                .put("ReceiptEmail", request.optString("ReceiptEmail"))
                .put("ReceiptPhone", request.optString("ReceiptPhone"))
                .put("ResponseCode", "00")
                .put("DisplayMode", 2)
                .put("StateDisplay", "Approved")
                .put("AmountEff", amount);
    }

    private JSONObject transaction(int state, BigDecimal amount, String pan, String expiry, JSONObject account)
            throws JSONException {
        lastId++;
        return new JSONObject()
                .put("ID", String.valueOf(lastId))
                .put("Date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date()))
                .put("State", state)
                .put("Amount", amount)
                .put("CurrencyID", "RUB")
                .put("RRN", String.format("%012d", lastId))
                .put("TerminalName", account.getJSONObject("Account").optString("TerminalName"))
                .put("Card", new JSONObject()
                        .put("PANMasked", pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4))
                        .put("PANEnding", pan.substring(pan.length() - 4))
                        .put("BIN", pan.substring(0, 6))
                        .put("EXP", expiry.length() == 4 ? expiry.substring(2) + "/" + expiry.substring(0, 2) : expiry));
    }

    private static BigDecimal amount(JSONObject request) throws Refusal, JSONException {
        BigDecimal amount = new BigDecimal(request.getString("Amount"));
        if (amount.signum() <= 0 || amount.stripTrailingZeros().scale() > 2) {
            throw new Refusal(E_BAD_REQUEST, "Invalid amount " + request.getString("Amount"));
        }
        return amount.setScale(2);
    }

    /** The same ISO 9564 format 0 block that a PIN pad makes from the card's PIN. */
    private static String pinBlock(String pin, String pan) {
        StringBuilder pinField = new StringBuilder("0" + pin.length() + pin);
        while (pinField.length() < 16) pinField.append('F');
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        return String.format("%016X", new BigInteger(pinField.toString(), 16).xor(new BigInteger(panField, 16)));
    }

    /** Tag to value, as hex, of a BER-TLV list with one- or two-byte tags and one-byte lengths. */
    private static Map<String, String> tlv(String hex) {
        Map<String, String> values = new HashMap<>();
        for (int at = 0; at < hex.length(); ) {
            int tagLength = (Integer.parseInt(hex.substring(at, at + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tag = hex.substring(at, at + tagLength);
            int length = Integer.parseInt(hex.substring(at + tagLength, at + tagLength + 2), 16) * 2;
            values.put(tag, hex.substring(at + tagLength + 2, at + tagLength + 2 + length));
            at += tagLength + 2 + length;
        }
        return values;
    }

    private static byte[] hex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}

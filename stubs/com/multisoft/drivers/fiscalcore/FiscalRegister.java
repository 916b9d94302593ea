// Stand-in for the fiscal register behind the vendor's fiscal core service: a plain register kept in memory
// (shift, the receipt in progress, the fiscal storage's archive, the documents not yet sent to the OFD).
// Every call answers from that state; a call that the register refuses reports an error through its callback
// and changes nothing. What the register prints goes to the log under the tag "FiscalCore".
package com.multisoft.drivers.fiscalcore;

import android.os.RemoteException;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Walks a receipt through fixed steps: OpenDay starts a shift, and OpenRec opens a document of a
 * known type (only a text document needs no shift). PrintRecItem adds lines at the items step,
 * PrintRecTotal moves the receipt to payments, PrintRecItemPay adds money, and CloseRec closes it
 * once the payments cover the total. A correction receipt skips items and payments and takes one
 * FNMakeCorrectionRec instead. Checked steps run inside answer under the object's lock, and the
 * caller gets null or 0 when a step is refused. Closing a shift or a receipt goes through
 * document, which numbers the fiscal document, archives it and queues it for the OFD.
 */
public class FiscalRegister extends IFiscalCore.Stub {
    public static final String TAG = "FiscalCore";

    // GetRecState: a receipt taking items, a receipt taking payments, no receipt open
    static final int REC_ITEMS = 0, REC_PAYMENTS = 1, REC_NONE = 2;

    public static final int E_SHIFT_CLOSED = 1, E_SHIFT_OPEN = 2, E_DOCUMENT_OPEN = 3, E_SEQUENCE = 4,
            E_BAD_VALUE = 5, E_NOT_PAID = 6, E_NOT_IN_ARCHIVE = 7, E_TAX_SYSTEM = 8;

    private static final int TEXT = 9, CORRECTION = 19;
    private static final Map<Integer, String> RECEIPT_TYPES = new HashMap<>();

    static {
        RECEIPT_TYPES.put(1, "sale");
        RECEIPT_TYPES.put(2, "saleReturn");
        RECEIPT_TYPES.put(3, "purchase");
        RECEIPT_TYPES.put(4, "purchaseReturn");
        RECEIPT_TYPES.put(7, "income");
        RECEIPT_TYPES.put(8, "outcome");
        RECEIPT_TYPES.put(TEXT, "text");
        RECEIPT_TYPES.put(CORRECTION, "correction");
    }

    /**
     * These identities are constants, the same on every run, where a real fiscal register reports
     * the ones written at its registration and kept in its fiscal storage.
     */
    private static final String REG_NUM = "0000000001012345", SERIAL = "0492000123",
            FN_NUMBER = "9960440300012345", FFD_VERSION = "1.05";
    // General and simplified (income) taxation, as bits of FFD tag 1062
    private static final int REG_TAX_SYSTEMS = 1 | 2;

    private final List<Integer> registrations = new ArrayList<>();
    private final Map<Integer, JSONObject> archive = new LinkedHashMap<>();
    /**
     * Nothing here takes a document off this queue, so the count and the first number that the OFD
     * getters report only grow or stay; a real register's queue shrinks as the OFD acknowledges
     * documents.
     */
    private final Deque<Integer> ofdQueue = new ArrayDeque<>();
    private final Map<Integer, BigDecimal> dayTotals = new TreeMap<>();
    private int lastDocument, dayNumber, dayReceipts, taxSystem;
    private boolean dayOpen, showTaxes;
    private String userName = "";
    private Receipt receipt;
    private JSONObject docInfo;

    private static class Receipt {
        final int type;
        int state = REC_ITEMS, tax;
        final Map<String, String> tags = new HashMap<>();
        final JSONArray items = new JSONArray(), payments = new JSONArray();
        BigDecimal total = BigDecimal.ZERO, paid = BigDecimal.ZERO;
        String clientAddress;
        JSONObject correction;

        Receipt(int type) {
            this.type = type;
        }
    }

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Step<T> {
        T run() throws Refusal;
    }

    /**
     * A new register starts with one registration as fiscal document 1 and no shifts, so the first
     * OpenDay makes document 2. Nothing outlives this object, unlike a real fiscal storage, which
     * keeps its archive.
     */
    public FiscalRegister() {
        registrations.add(document("registration", json("regNum", REG_NUM, "fnNumber", FN_NUMBER,
                "taxSystems", REG_TAX_SYSTEMS, "ffdVersion", FFD_VERSION, "offlineMode", false,
                "encryption", true, "excise", true, "internet", false)));
    }

    @Override
    public boolean IsReady() {
        // Always true here, with no device to check.
        return true;
    }

    @Override
    public String GetRegNum(IExceptionCallback cb) {
        return REG_NUM;
    }

    @Override
    public String GetSerial(IExceptionCallback cb) {
        return SERIAL;
    }

    @Override
    public String FNGetNumber(IExceptionCallback cb) {
        return FN_NUMBER;
    }

    @Override
    public String GetFiscalModuleVersion(IExceptionCallback cb) {
        return FFD_VERSION;
    }

    @Override
    public synchronized int GetDayNumber(IExceptionCallback cb) {
        return dayNumber;
    }

    @Override
    public synchronized int FNGetLastFDNumber(IExceptionCallback cb) {
        return lastDocument;
    }

    @Override
    public synchronized int GetDayState(IExceptionCallback cb) {
        return dayOpen ? 1 : 0;
    }

    @Override
    public synchronized int GetRecState(IExceptionCallback cb) {
        return receipt == null ? REC_NONE : receipt.state;
    }

    @Override
    public void OpenDay(String userName, IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            check(!dayOpen, E_SHIFT_OPEN, "The shift is already open");
            checkNoReceipt();
            dayOpen = true;
            dayNumber++;
            dayReceipts = 0;
            dayTotals.clear();
            this.userName = userName;
            return document("openShift", json("shiftNumber", dayNumber, "cashier", userName));
        });
    }

    @Override
    public void CloseDay(String userName, IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            check(dayOpen, E_SHIFT_CLOSED, "The shift is closed");
            checkNoReceipt();
            printShift("Z REPORT");
            dayOpen = false;
            return document("closeShift", json("shiftNumber", dayNumber, "cashier", userName,
                    "receipts", dayReceipts, "totals", totals()));
        });
    }

    @Override
    public void PrintXReport(IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            check(dayOpen, E_SHIFT_CLOSED, "The shift is closed");
            checkNoReceipt();
            printShift("X REPORT");
            return null;
        });
    }

    @Override
    public synchronized void SetUserName(String userName, IExceptionCallback cb) {
        this.userName = userName;
    }

    @Override
    public void SetTaxationUsing(int taxSystem, IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            check(Integer.bitCount(taxSystem) == 1 && (taxSystem & REG_TAX_SYSTEMS) != 0, E_TAX_SYSTEM,
                    "Tax system " + taxSystem + " is not registered");
            this.taxSystem = taxSystem;
            return null;
        });
    }

    @Override
    public synchronized void SetShowTaxes(boolean show, IExceptionCallback cb) {
        showTaxes = show;
    }

    @Override
    public void OpenRec(int type, IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            checkNoReceipt();
            check(RECEIPT_TYPES.containsKey(type), E_BAD_VALUE, "Unknown document type " + type);
            check(type == TEXT || dayOpen, E_SHIFT_CLOSED, "The shift is closed");
            receipt = new Receipt(type);
            return null;
        });
    }

    @Override
    public void SetItemTaxes(int tax, IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            Receipt r = open(REC_ITEMS);
            checkTax(tax);
            r.tax = tax;
            return null;
        });
    }

    @Override
    public void SetTagAttribute(int tag, String value, IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> open(REC_ITEMS).tags.put(String.valueOf(tag), value));
    }

    @Override
    public void PrintRecItem(String quantity, String price, String name, String code, IExceptionCallback cb)
            throws RemoteException {
        answer(cb, () -> {
            Receipt r = open(REC_ITEMS);
            check(r.type != TEXT && r.type != CORRECTION, E_SEQUENCE, "This document takes no items");
            BigDecimal q = amount(quantity), p = amount(price);
            check(q.signum() > 0, E_BAD_VALUE, "Quantity must be above zero");
            check(name != null && !name.isEmpty(), E_BAD_VALUE, "An item needs a name");
            BigDecimal sum = q.multiply(p).setScale(2, RoundingMode.HALF_UP);
            r.items.put(json("name", name, "quantity", q.toPlainString(), "price", money(p), "sum", money(sum),
                    "tax", r.tax, "tags", new JSONObject(r.tags), "code", code));
            r.total = r.total.add(sum);
            print(name);
            print("  " + q.toPlainString() + " x " + money(p) + " = " + money(sum)
                    + (showTaxes && r.tax != 0 ? "  VAT" + r.tax : ""));
            return null;
        });
    }

    @Override
    public void SendClientAddress(String address, IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            Receipt r = open(-1);
            check(address.contains("@") || address.matches("\\+?\\d{10,15}"), E_BAD_VALUE,
                    "Not a phone or an e-mail: " + address);
            r.clientAddress = address;
            return null;
        });
    }

    @Override
    public void PrintRecTotal(IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            Receipt r = open(REC_ITEMS);
            check(r.items.length() > 0, E_SEQUENCE, "The receipt has no items");
            r.state = REC_PAYMENTS;
            print("TOTAL " + money(r.total));
            return null;
        });
    }

    @Override
    public void PrintRecItemPay(int type, String amount, String label, IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            Receipt r = open(REC_PAYMENTS);
            BigDecimal a = amount(amount);
            check(a.signum() > 0, E_BAD_VALUE, "A payment must be above zero");
            r.paid = r.paid.add(a);
            r.payments.put(json("type", type, "label", label, "amount", money(a)));
            print(label + " " + money(a));
            return null;
        });
    }

    @Override
    public void CloseRec(IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            Receipt r = open(-1);
            receipt = null;
            if (r.type == TEXT) {
                print("--------");
                return null;
            }
            try {
                BigDecimal change = BigDecimal.ZERO;
                if (r.type == CORRECTION) {
                    check(r.correction != null, E_SEQUENCE, "No correction was made");
                } else {
                    check(r.state == REC_PAYMENTS, E_SEQUENCE, "The total is not printed");
                    check(r.paid.compareTo(r.total) >= 0, E_NOT_PAID,
                            "Paid " + money(r.paid) + " of " + money(r.total));
                    change = r.paid.subtract(r.total);
                    if (change.signum() > 0) print("CHANGE " + money(change));
                }
                dayReceipts++;
                dayTotals.merge(r.type, r.total, BigDecimal::add);
                return document(RECEIPT_TYPES.get(r.type), json("shiftNumber", dayNumber, "cashier", userName,
                        "taxSystem", taxSystem, "items", r.items, "payments", r.payments, "total", money(r.total),
                        "change", money(change), "clientAddress", r.clientAddress, "correction", r.correction));
            } catch (Refusal refusal) {
                receipt = r;
                throw refusal;
            }
        });
    }

    @Override
    public void RecVoid(IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            open(-1);
            receipt = null;
            print("VOID");
            return null;
        });
    }

    @Override
    public void FNMakeCorrectionRec(int orderType, String cash, String ecash, String prepayment, String credit,
                                    String exchange, int tax, int correctionType, String description, String date,
                                    String number, IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            Receipt r = open(REC_ITEMS);
            check(r.type == CORRECTION && r.correction == null, E_SEQUENCE, "No correction receipt is open");
            check(orderType >= 1 && orderType <= 4, E_BAD_VALUE, "Unknown order type " + orderType);
            check(correctionType == 0 || correctionType == 1, E_BAD_VALUE, "Unknown correction type " + correctionType);
            checkTax(tax);
            BigDecimal[] pays = {amount(cash), amount(ecash), amount(prepayment), amount(credit), amount(exchange)};
            BigDecimal total = BigDecimal.ZERO;
            for (BigDecimal pay : pays) total = total.add(pay);
            check(total.signum() > 0, E_BAD_VALUE, "A correction needs an amount");
            r.total = total;
            r.correction = json("orderType", orderType, "correctionType", correctionType, "tax", tax,
                    "cash", money(pays[0]), "ecash", money(pays[1]), "prepayment", money(pays[2]),
                    "credit", money(pays[3]), "exchange", money(pays[4]), "description", description,
                    "date", date, "number", number);
            print("CORRECTION " + money(total));
            return null;
        });
    }

    @Override
    public void PrintQRCode(String data, int size, IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            check(data != null && !data.isEmpty(), E_BAD_VALUE, "No data for the QR code");
            print("[QR " + data + "]");
            return null;
        });
    }

    @Override
    public synchronized void PrintLine(int font, String text, IExceptionCallback cb) {
        print(text);
    }

    @Override
    public synchronized int OFDGetQueuedMessagesCount(IExceptionCallback cb) {
        return ofdQueue.size();
    }

    @Override
    public synchronized int OFDGetFirstQueuedDocNumber(IExceptionCallback cb) {
        return ofdQueue.isEmpty() ? 0 : ofdQueue.peekFirst();
    }

    @Override
    public synchronized String OFDGetLastNotSentDocTime(IExceptionCallback cb) {
        return ofdQueue.isEmpty() ? "" : archive.get(ofdQueue.peekFirst()).optString("dateTime");
    }

    @Override
    public synchronized int FNGetRegistrationsMade(IExceptionCallback cb) {
        return registrations.size();
    }

    @Override
    public int FNGetRegTaxSystemByNum(int number, IExceptionCallback cb) throws RemoteException {
        Integer taxSystems = answer(cb, () -> registration(number).optInt("taxSystems"));
        return taxSystems == null ? 0 : taxSystems;
    }

    @Override
    public int FNGetRegFDByNum(int number, IExceptionCallback cb) throws RemoteException {
        Integer document = answer(cb, () -> registration(number).optInt("number"));
        return document == null ? 0 : document;
    }

    @Override
    public void QueryFiscalDocInfo(int documentNumber, IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> docInfo = archived(documentNumber));
    }

    @Override
    public synchronized String FDI_GetDocJSON() {
        return docInfo == null ? "{}" : docInfo.toString();
    }

    @Override
    public void FNPrintDocFromArchive(int documentNumber, IExceptionCallback cb) throws RemoteException {
        answer(cb, () -> {
            JSONObject document = archived(documentNumber);
            print("COPY");
            print(document.toString());
            return null;
        });
    }

    /** Runs one call on the register's state; a refusal goes to the caller's callback, and null is returned. */
    private synchronized <T> T answer(IExceptionCallback cb, Step<T> step) throws RemoteException {
        try {
            return step.run();
        } catch (Refusal refusal) {
            cb.HandleException(refusal.code, refusal.getMessage());
            return null;
        }
    }

    private static void check(boolean ok, int code, String message) throws Refusal {
        if (!ok) throw new Refusal(code, message);
    }

    private void checkNoReceipt() throws Refusal {
        check(receipt == null, E_DOCUMENT_OPEN, "A document is open");
    }

    private static void checkTax(int tax) throws Refusal {
        check(tax >= 1 && tax <= 6, E_BAD_VALUE, "Unknown tax " + tax);
    }

    /** The open receipt, which must be at the given state unless that is negative. */
    private Receipt open(int state) throws Refusal {
        check(receipt != null, E_SEQUENCE, "No document is open");
        check(state < 0 || receipt.state == state, E_SEQUENCE, "Not at this step of the receipt");
        return receipt;
    }

    private JSONObject registration(int number) throws Refusal {
        check(number >= 1 && number <= registrations.size(), E_BAD_VALUE, "No registration " + number);
        return archive.get(registrations.get(number - 1));
    }

    private JSONObject archived(int documentNumber) throws Refusal {
        check(archive.containsKey(documentNumber), E_NOT_IN_ARCHIVE, "No document " + documentNumber);
        return archive.get(documentNumber);
    }

    private static BigDecimal amount(String value) throws Refusal {
        try {
            BigDecimal a = new BigDecimal(value.trim());
            check(a.signum() >= 0, E_BAD_VALUE, "Negative value " + value);
            return a;
        } catch (NumberFormatException | NullPointerException e) {
            throw new Refusal(E_BAD_VALUE, "Not a number: " + value);
        }
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private JSONObject totals() {
        JSONObject totals = new JSONObject();
        for (Map.Entry<Integer, BigDecimal> total : dayTotals.entrySet()) {
            json(totals, RECEIPT_TYPES.get(total.getKey()), money(total.getValue()));
        }
        return totals;
    }

    private void printShift(String title) {
        print(title);
        print("Shift " + dayNumber + ", cashier " + userName);
        print("Receipts " + dayReceipts);
        for (Map.Entry<Integer, BigDecimal> total : dayTotals.entrySet()) {
            print(RECEIPT_TYPES.get(total.getKey()) + " " + money(total.getValue()));
        }
    }

    /** Closes a fiscal document: it gets the next number, goes into the archive and waits for the OFD. */
    private int document(String type, JSONObject document) {
        lastDocument++;
        json(document, "number", lastDocument, "type", type,
                "dateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        archive.put(lastDocument, document);
        ofdQueue.add(lastDocument);
        print(type.toUpperCase(Locale.US) + " #" + lastDocument);
        return lastDocument;
    }

    private static void print(String line) {
        Log.i(TAG, line);
    }

    private static JSONObject json(Object... pairs) {
        return json(new JSONObject(), pairs);
    }

    private static JSONObject json(JSONObject target, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) target.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return target;
    }
}

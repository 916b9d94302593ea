/*
 * Runs the MyposIboxCordovaPlugin actions through a CordovaHost against a processing server
 * started for each test, and checks each answer's ok flag and message. The reader-type tests
 * enable one reader kind (UROVO, SUNMI, TTK, QPOS, the BBPOS types, SMARTPEAK), present a card
 * with a PAN, an expiry and a PIN on that reader's class, and then pay, cancel or return. An empty
 * PIN cancels the payment, and certain PANs or PINs are declined by the server. PaymentController
 * is a singleton, so each test disables it afterwards, and some tests reach its private reader
 * fields by reflection.
 */
package ru.fenlalio.cordovaplugin.print_manager.ibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.Layout;

import com.pos.service.Terminal;
import com.urovo.i9000s.api.UrovoDeviceController;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.bbpos.WisePad2PlusReaderHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import processing.ProcessingServer;
import com.bbpos.bbdevice001.BluetoothTransport;
import qpos.QposReader;
import ru.fenlalio.myposoid_android.CordovaHost;
import sunmi.paylib.PayService;
import ttk.TtkService;

@RunWith(RobolectricTestRunner.class)
public class MyposIboxCordovaPluginTest {
    /**
     * The Bluetooth addresses at which the QPOS and BBPOS readers are paired.
     */
    private static final String QPOS = "00:11:22:33:AA:01", BBPOS = "00:11:22:33:BB:01";
    /**
     * The JSON object is left open so that callers append more fields and the closing brace, as
     * enable and setCredentials do.
     */
    private static final String LOGIN = "{\"login\":\"merchant@example.com\",\"password\":\"merchant-password\"";

    private CordovaHost host;
    private ProcessingServer server;

    @Before
    public void start() throws Exception {
        host = new CordovaHost();
        // Each test gets a new host and a new processing server, so accounts and transactions do
        // not carry over.
        server = host.startPayments();
    }

    @After
    public void stop() {
        // The payment controller is shared across tests, so it is disabled before the server goes
        // away.
        PaymentController.getInstance().disable();
        server.stop();
    }

    private CordovaHost.Answer exec(String action, String args) throws InterruptedException {
        return host.exec("MyposIboxCordovaPlugin", action, args);
    }

    private String call(String action, String args) throws InterruptedException {
        // call is used where success is expected; exec is used where the test checks a failure
        // message.
        CordovaHost.Answer answer = exec(action, args);
        assertTrue(action + ": " + answer, answer.ok);
        return answer.message;
    }

    private CordovaHost.Answer enable(String readerType, String address) throws InterruptedException {
        return exec("enable", "[" + LOGIN + ",\"readerType\":\"" + readerType + "\",\"deviceAddress\":\"" + address + "\"}]");
    }

    private CordovaHost.Answer startPayment(String amount) throws InterruptedException {
        return exec("startPayment", "[{\"amount\":" + amount + ",\"extID\":\"order-1\",\"description\":\"Coffee\"}]");
    }

    /** Enables the Urovo reader, presents a chip card with its PIN and pays. */
    private CordovaHost.Answer pay(String pan, String amount) throws InterruptedException {
        assertTrue(enable("UROVO", "").ok);
        UrovoDeviceController.presentCard("chip", pan, "2812", "1234");
        return startPayment(amount);
    }

    private static String reverse(String id, String amount) {
        // Cancel and return take the parent transaction's id, an amount and an extID of their own.
        return "[{\"transactionID\":\"" + id + "\",\"amount\":" + amount + ",\"extID\":\"order-1-r\"}]";
    }

    @Test
    public void listsBondedBluetoothDevices() throws Exception {
        // The permission, an enabled adapter and one bonded device are all set up before the
        // action lists the bonded devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setBondedDevices(bonded);
        String devices = call("getBluetoothDevices", "[{}]");
        // The result is a bracketed list that ends with the bonded device's address.
        assertTrue(devices, devices.startsWith("[") && devices.endsWith("44:55]"));
    }

    @Test
    public void signsInAndKeepsTheAccount() throws Exception {
        CordovaHost.Answer signedOut = exec("getAccount", "[{}]");
        // Before credentials are set there is no account, and the action fails with this message.
        assertFalse(signedOut.ok);
        assertEquals("Not authorized", signedOut.message);
        JSONObject account = new JSONObject(call("setCredentials", "[" + LOGIN + "}]"));
        assertEquals("Coffee House", account.getString("ClientName"));
        // getAccount returns the same JSON as the successful sign-in.
        assertEquals(account.toString(), call("getAccount", "[{}]"));
        CordovaHost.Answer wrong = exec("setCredentials", "[{\"login\":\"merchant@example.com\",\"password\":\"x\"}]");
        assertFalse(wrong.ok);
        assertEquals("Invalid credentials", wrong.message);
    }

    @Test
    public void enablesAndDisablesTheReader() throws Exception {
        assertTrue(enable("UROVO", "").ok);
        call("disable", "[{}]");
        CordovaHost.Answer refused = exec("startPayment", "[{\"amount\":10,\"extID\":\"x\",\"description\":\"x\"}]");
        assertFalse(refused.ok);
        assertEquals("The reader is not ready", refused.message);
    }

    @Test
    public void paysByChipWithAmountCutToTheCurrencyDigits() throws Exception {
        CordovaHost.Answer answer = pay("4111111111111111", "100.509");
        assertTrue(answer.toString(), answer.ok);
        JSONObject transaction = new JSONObject(answer.message);
        // 100.509 comes back as 100.5: the amount is cut to two decimals rather than rounded,
        // which would give 100.51.
        assertEquals(100.5, transaction.getDouble("Amount"), 0);
        assertEquals(1, transaction.getInt("DisplayMode"));
        // InputType is 2 for chip, 1 for swipe and 3 for tap in these tests.
        assertEquals(2, transaction.getInt("InputType"));
        assertEquals("1111", transaction.getJSONObject("Card").getString("PANEnding"));
    }

    @Test
    public void declinedPaymentIsAnError() throws Exception {
        // The server declines this PAN with this reason.
        CordovaHost.Answer answer = pay("5500000000000004", "100");
        assertFalse(answer.ok);
        assertEquals("Declined: Insufficient funds", answer.message);
    }

    @Test
    public void cancelsAPayment() throws Exception {
        String id = new JSONObject(pay("4111111111111111", "100.50").message).getString("ID");
        JSONObject cancel = new JSONObject(call("cancelPayment", reverse(id, "100.50")));
        assertEquals("Cancel", cancel.getString("Operation"));
        assertEquals(id, cancel.getString("ParentID"));
        // Once a payment has been cancelled, nothing of it can be returned.
        CordovaHost.Answer again = exec("returnPayment", reverse(id, "1"));
        assertEquals("The transaction cannot be returned", again.message);
    }

    @Test
    public void returnsPartOfAPaymentAndNoMore() throws Exception {
        String id = new JSONObject(pay("4111111111111111", "100.50").message).getString("ID");
        JSONObject refund = new JSONObject(call("returnPayment", reverse(id, "50")));
        assertEquals("Return", refund.getString("Operation"));
        assertEquals(50, refund.getDouble("Amount"), 0);
        CordovaHost.Answer tooMuch = exec("returnPayment", reverse(id, "60"));
        assertFalse(tooMuch.ok);
        // Of 100.50 paid, 50 has been returned, so 50.50 remains and 60 is refused.
        assertEquals("At most 50.50 can be returned", tooMuch.message);
        CordovaHost.Answer unknown = exec("returnPayment", reverse("999", "1"));
        assertFalse(unknown.ok);
        assertEquals("Unknown transaction 999", unknown.message);
    }

    @Test
    public void sunmiPaysAndRefunds() throws Exception {
        assertTrue(enable("SUNMI", "").ok);
        PayService.presentCard("chip", "4111111111111111", "2812", "1234");
        CordovaHost.Answer payment = startPayment("70");
        assertTrue(payment.toString(), payment.ok);
        JSONObject transaction = new JSONObject(payment.message);
        assertEquals("Approved", transaction.getString("StateDisplay"));
        CordovaHost.Answer refund = exec("returnPayment", reverse(transaction.getString("ID"), "20"));
        assertTrue(refund.toString(), refund.ok);
        assertEquals(20, new JSONObject(refund.message).getDouble("Amount"), 0);
    }

    @Test
    public void sunmiPinCancelledCancelsThePayment() throws Exception {
        assertTrue(enable("SUNMI", "").ok);
        // An empty PIN means the PIN entry is cancelled, which ends the payment as
        // PAYMENT_CANCELED.
        PayService.presentCard("chip", "4111111111111111", "2812", "");
        CordovaHost.Answer payment = startPayment("70");
        assertFalse(payment.ok);
        assertEquals("PAYMENT_CANCELED", payment.message);
    }

    @Test
    public void ttkTerminalPaysRefundsAndRefusesAnUnknownTransaction() throws Exception {
        TtkService ttk = CordovaHost.startTtk();
        try {
            // The TTK reader is reached over TCP at the host and port given as its device address.
            CordovaHost.Answer enabled = enable("TTK", "127.0.0.1:" + ttk.port());
            assertTrue(enabled.toString(), enabled.ok);
            CordovaHost.Answer payment = startPayment("120.30");
            assertTrue(payment.toString(), payment.ok);
            JSONObject transaction = new JSONObject(payment.message);
            assertEquals(120.3, transaction.getDouble("Amount"), 0);
            // TTK returns are keyed by the payment's RRN rather than its ID.
            CordovaHost.Answer refund = exec("returnPayment", reverse(transaction.getString("RRN"), "20.30"));
            assertTrue(refund.toString(), refund.ok);
            assertEquals(transaction.getString("RRN"), new JSONObject(refund.message).getString("ParentID"));
            CordovaHost.Answer tooMuch = exec("returnPayment", reverse(transaction.getString("RRN"), "100.01"));
            // After 20.30 of 120.30 has been refunded, 100.00 remains; the message gives it as
            // 10000, after a status code of 02.
            assertEquals("02 At most 10000 can be refunded", tooMuch.message);
            CordovaHost.Answer unknown = exec("returnPayment", reverse("000000000099", "1"));
            assertFalse(unknown.ok);
            assertEquals("01 Unknown transaction 000000000099", unknown.message);
        } finally {
            ttk.stop();
        }
    }

    @Test
    public void ttkServiceNotListening() throws Exception {
        int port;
        // The socket takes a free port and is closed again, so nothing is listening there when the
        // plugin connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CordovaHost.Answer answer = enable("TTK", "127.0.0.1:" + port);
        assertFalse(answer.ok);
        // Enabling fails when the TTK service cannot be reached.
        assertEquals("DISCONNECTED", answer.message);
    }

    /** Enables the QPOS reader stand-in, paired at its address. */
    private QposReader qpos() throws Exception {
        QposReader reader = CordovaHost.startQpos(QPOS);
        assertTrue(enable("QPOS", QPOS).ok);
        return reader;
    }

    @Test
    public void qposPaysByChipWithItsPinAndBySwipe() throws Exception {
        qpos();
        QposReader.presentCard("chip", "4111111111111111", "2812", "1234");
        JSONObject chip = new JSONObject(call("startPayment", "[{\"amount\":100.50,\"extID\":\"order-1\",\"description\":\"Coffee\"}]"));
        // The JSON amount 100.50 is kept as 100.5.
        assertEquals(100.5, chip.getDouble("Amount"), 0);
        assertEquals(2, chip.getInt("InputType"));
        QposReader.presentCard("swipe", "5500000000000004", "2712", null);
        JSONObject swipe = new JSONObject(call("startPayment", "[{\"amount\":25,\"extID\":\"order-2\",\"description\":\"Tea\"}]"));
        assertEquals("550000******0004", swipe.getJSONObject("Card").getString("PANMasked"));
        assertEquals(1, swipe.getInt("InputType"));
    }

    @Test
    public void qposWrongPinDeclinesAndCancelledPinCancels() throws Exception {
        qpos();
        QposReader.presentCard("chip", "4111111111111111", "2812", "9999");
        // A PIN other than the card's own, 1234, is declined.
        assertEquals("Declined: Incorrect PIN", startPayment("5").message);
        QposReader.presentCard("chip", "4111111111111111", "2812", "");
        CordovaHost.Answer cancelled = startPayment("5");
        assertFalse(cancelled.ok);
        assertEquals("PAYMENT_CANCELED", cancelled.message);
    }

    @Test
    public void qposFrameWithABadCheckByteIsAReaderError() throws Exception {
        QposReader reader = qpos();
        // The reader's next frame is sent with a bad check byte, which the plugin reports as a
        // reader error.
        reader.garbleNext();
        QposReader.presentCard("swipe", "5500000000000004", "2712", null);
        CordovaHost.Answer answer = startPayment("25");
        assertFalse(answer.ok);
        assertEquals("Reader error", answer.message);
    }

    @Test
    public void qposReaderDroppingTheLinkEndsThePayment() throws Exception {
        QposReader reader = qpos();
        // No card is presented, so the payment is still waiting when the reader drops the link
        // after 500 ms.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            reader.drop();
        }).start();
        CordovaHost.Answer answer = startPayment("25");
        assertFalse(answer.ok);
        assertEquals("The reader is disconnected", answer.message);
    }

    /** Runs the main looper until the condition holds, for up to 2 s; whether it held. */
    private static boolean within2s(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 20 ms give the 2 s limit; the condition is checked once more at the end,
        // so a late change still counts.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Enables a BBPOS reader of the type, paired at an address of its own. */
    private void bbpos(String type) throws Exception {
        CordovaHost.pairReader(BBPOS, type);
        assertTrue(enable(type, BBPOS).ok);
    }

    @Test
    public void bbposPaysByChipWithItsPinAndBySwipe() throws Exception {
        bbpos("WISEPAD_2");
        BluetoothTransport.presentCard("chip", "4111111111111111", "2812", "1234");
        JSONObject chip = new JSONObject(call("startPayment", "[{\"amount\":100.50,\"extID\":\"order-1\",\"description\":\"Coffee\"}]"));
        assertEquals(2, chip.getInt("InputType"));
        BluetoothTransport.presentCard("swipe", "5500000000000004", "2712", null);
        JSONObject swipe = new JSONObject(call("startPayment", "[{\"amount\":25,\"extID\":\"order-2\",\"description\":\"Tea\"}]"));
        assertEquals("550000******0004", swipe.getJSONObject("Card").getString("PANMasked"));
    }

    @Test
    public void bbposPaysInTheRussianLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Here the decimal separator is a comma, yet the amount 12.50 still arrives as 12.5.
        Locale.setDefault(new Locale("ru", "RU")); // the app's own: 12,50 there
        try {
            bbpos("WISEPAD_2");
            BluetoothTransport.presentCard("chip", "4111111111111111", "2812", "1234");
            assertEquals(12.5, new JSONObject(call("startPayment", "[{\"amount\":12.50,\"extID\":\"order-1\",\"description\":\"Coffee\"}]")).getDouble("Amount"), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void bbposWrongPinDeclinesAndCancelledPinCancels() throws Exception {
        bbpos("WISEPAD");
        BluetoothTransport.presentCard("chip", "4111111111111111", "2812", "9999");
        assertEquals("Declined: Incorrect PIN", startPayment("5").message);
        BluetoothTransport.presentCard("chip", "4111111111111111", "2812", "");
        assertEquals("PAYMENT_CANCELED", startPayment("5").message);
    }

    @Test
    public void bbposReaderLostWhilePausedConnectsAgainOnResume() throws Exception {
        bbpos("EMV_SWIPE_BT");
        // The controller's private reader field is read by reflection, so pause and resume can be
        // called on it directly.
        IReaderHandler reader = ReflectionHelpers.getField(PaymentController.getInstance(), "reader");
        reader.pause();
        BluetoothTransport.dropConnection();
        // The lost connection is reported on the main looper, so it is run before isConnected is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(reader.isConnected());
        reader.resume();
        // After resume, the reader has to reconnect by itself within 2 s.
        assertTrue(within2s(reader::isConnected));
        BluetoothTransport.presentCard("swipe", "5500000000000004", "2712", null);
        assertTrue(startPayment("5").ok);
    }

    @Test
    public void bbposReaderLostForAMomentIsReadyAgain() throws Exception {
        bbpos("WISEPAD");
        BluetoothTransport.dropConnection();
        ShadowLooper.idleMainLooper();
        // Whether readerReady came back is not asserted here; the payment that follows must
        // succeed.
        within2s(() -> ReflectionHelpers.getField(PaymentController.getInstance(), "readerReady"));
        BluetoothTransport.presentCard("swipe", "5500000000000004", "2712", null);
        CordovaHost.Answer answer = startPayment("5");
        assertTrue(answer.toString(), answer.ok);
    }

    @Test
    public void wisePad2PlusPrintsTheReceiptImage() throws Exception {
        bbpos("WISEPAD_2_PLUS");
        WisePad2PlusReaderHandler printer = ReflectionHelpers.getField(PaymentController.getInstance(), "reader");
        AtomicReference<PaymentController.PrintResult> result = new AtomicReference<>();
        // printText runs on its own thread while this thread idles the main looper every 10 ms
        // until that thread ends, so anything printText posts there gets run.
        Thread printing = new Thread(() -> result.set(printer.printText("Coffee House", Layout.Alignment.ALIGN_NORMAL)));
        printing.start();
        while (printing.isAlive()) {
            ShadowLooper.idleMainLooper();
            printing.join(10);
        }
        assertEquals(PaymentController.PrintResult.SUCCESS, result.get());
        // The receipt has to reach the reader as at least one printed row.
        assertFalse("the receipt's rows", BluetoothTransport.printed().isEmpty());
    }

    private void smartPeak() throws InterruptedException {
        // The SMARTPEAK reader uses the terminal, which is started before the reader is enabled.
        CordovaHost.startTerminal();
        assertTrue(enable("SMARTPEAK", "").ok);
    }

    @Test
    public void smartPeakPaysByChipWithThePinOnItsPinPadByTapAndBySwipe() throws Exception {
        smartPeak();
        Terminal.presentCard("chip", "4111111111111111", "2812", "1234");
        JSONObject chip = new JSONObject(call("startPayment", "[{\"amount\":100.50,\"extID\":\"order-1\",\"description\":\"Coffee\"}]"));
        assertEquals(2, chip.getInt("InputType"));
        Terminal.presentCard("tap", "6200000000000005", "2910", null);
        JSONObject tap = new JSONObject(call("startPayment", "[{\"amount\":12,\"extID\":\"order-2\",\"description\":\"Tea\"}]"));
        assertEquals("620000******0005", tap.getJSONObject("Card").getString("PANMasked"));
        assertEquals(3, tap.getInt("InputType"));
        Terminal.presentCard("swipe", "5500000000000004", "2712", null);
        JSONObject swipe = new JSONObject(call("startPayment", "[{\"amount\":25,\"extID\":\"order-3\",\"description\":\"Bun\"}]"));
        // The expiry 2712 is shown as 12/27, month first.
        assertEquals("12/27", swipe.getJSONObject("Card").getString("EXP"));
        assertEquals(1, swipe.getInt("InputType"));
    }

    @Test
    public void smartPeakDeclinedCardIsAnErrorAndCancelOnItsPinPadCancels() throws Exception {
        smartPeak();
        Terminal.presentCard("chip", "5500000000000004", "2712", "4321");
        assertEquals("Declined: Insufficient funds", startPayment("35").message);
        // An empty PIN on its pin pad cancels the payment.
        Terminal.presentCard("chip", "4111111111111111", "2812", "");
        CordovaHost.Answer cancelled = startPayment("5");
        assertFalse(cancelled.ok);
        assertEquals("PAYMENT_CANCELED", cancelled.message);
    }

    @Test
    public void smartPeakChipNeedsAnApplicationThatConfigEmvLoads() throws Exception {
        smartPeak();
        IReaderHandler reader = ReflectionHelpers.getField(PaymentController.getInstance(), "reader");
        // With the EMV configuration reset, a chip payment fails until configEMV loads an
        // application.
        reader.resetConfig();
        Terminal.presentCard("chip", "4111111111111111", "2812", "1234");
        assertFalse(startPayment("10").ok);
        Hashtable<String, Object> applications = new Hashtable<>();
        applications.put("9F0607A0000000031010DF0101009F0902008C", "");
        // The table's key gives the application entry; its value is empty.
        reader.configEMV(applications);
        Terminal.presentCard("chip", "4111111111111111", "2812", "1234");
        assertTrue(startPayment("10").ok);
    }
}

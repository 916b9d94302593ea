package ru.fenlalio.cordovaplugin.print_manager.ibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ibox.pro.sdk.external.PaymentController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import processing.ProcessingServer;
import ru.fenlalio.myposoid_android.CordovaHost;
import sunmi.paylib.PayService;
import ttk.TtkService;

@RunWith(RobolectricTestRunner.class)
public class SunmiAndTtkReadersTest {
    private CordovaHost host;
    private ProcessingServer server;

    @Before
    public void start() throws Exception {
        host = new CordovaHost();
        server = host.startPayments();
    }

    @After
    public void stop() {
        PaymentController.getInstance().disable();
        server.stop();
    }

    private CordovaHost.Answer exec(String action, String args) throws InterruptedException {
        return host.exec("MyposIboxCordovaPlugin", action, args);
    }

    private CordovaHost.Answer enable(String readerType, String address) throws InterruptedException {
        return exec("enable", "[{\"login\":\"merchant@example.com\",\"password\":\"merchant-password\","
                + "\"readerType\":\"" + readerType + "\",\"deviceAddress\":\"" + address + "\"}]");
    }

    private CordovaHost.Answer pay(String amount) throws InterruptedException {
        return exec("startPayment", "[{\"amount\":" + amount + ",\"extID\":\"order-2\",\"description\":\"Tea\"}]");
    }

    private CordovaHost.Answer refund(String id, String amount) throws InterruptedException {
        return exec("returnPayment", "[{\"transactionID\":\"" + id + "\",\"amount\":" + amount + ",\"extID\":\"r\"}]");
    }

    @Test
    public void sunmiPaysAndRefunds() throws Exception {
        assertTrue(enable("SUNMI", "").ok);
        PayService.presentCard("chip", "4111111111111111", "2812", "1234");
        CordovaHost.Answer payment = pay("70");
        assertTrue(payment.toString(), payment.ok);
        JSONObject transaction = new JSONObject(payment.message);
        assertEquals("Approved", transaction.getString("StateDisplay"));
        CordovaHost.Answer refund = refund(transaction.getString("ID"), "20");
        assertTrue(refund.toString(), refund.ok);
        assertEquals(20, new JSONObject(refund.message).getDouble("Amount"), 0);
    }

    @Test
    public void sunmiPinCancelledCancelsThePayment() throws Exception {
        assertTrue(enable("SUNMI", "").ok);
        PayService.presentCard("chip", "4111111111111111", "2812", "");
        CordovaHost.Answer payment = pay("70");
        assertFalse(payment.ok);
        assertEquals("PAYMENT_CANCELED", payment.message);
    }

    @Test
    public void ttkTerminalPaysRefundsAndRefusesAnUnknownTransaction() throws Exception {
        TtkService ttk = CordovaHost.startTtk();
        try {
            CordovaHost.Answer enabled = enable("TTK", "127.0.0.1:" + ttk.port());
            assertTrue(enabled.toString(), enabled.ok);
            CordovaHost.Answer payment = pay("120.30");
            assertTrue(payment.toString(), payment.ok);
            JSONObject transaction = new JSONObject(payment.message);
            assertEquals(120.3, transaction.getDouble("Amount"), 0);
            CordovaHost.Answer refund = refund(transaction.getString("RRN"), "20.30");
            assertTrue(refund.toString(), refund.ok);
            assertEquals(transaction.getString("RRN"), new JSONObject(refund.message).getString("ParentID"));
            CordovaHost.Answer tooMuch = refund(transaction.getString("RRN"), "100.01");
            assertEquals("02 At most 10000 can be refunded", tooMuch.message);
            CordovaHost.Answer unknown = refund("000000000099", "1");
            assertFalse(unknown.ok);
            assertEquals("01 Unknown transaction 000000000099", unknown.message);
        } finally {
            ttk.stop();
        }
    }

    @Test
    public void ttkServiceNotListening() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CordovaHost.Answer answer = enable("TTK", "127.0.0.1:" + port);
        assertFalse(answer.ok);
        assertEquals("DISCONNECTED", answer.message);
    }
}

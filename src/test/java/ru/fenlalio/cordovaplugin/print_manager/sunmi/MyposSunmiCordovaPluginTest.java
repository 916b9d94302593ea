/*
 * Runs MyposSunmiCordovaPlugin actions through CordovaHost against a fiscal core started anew
 * before each test under Robolectric, and checks both the answers and the printed paper. Each
 * action goes through exec; the paper is read back from the log lines that the fiscal register
 * writes under its tag. Document numbers carry most checks: a fresh core already holds document 1,
 * and each shift open or close, sale, income, outcome and correction takes the next number.
 */
package ru.fenlalio.cordovaplugin.print_manager.sunmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.multisoft.drivers.fiscalcore.FiscalRegister;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.fenlalio.myposoid_android.CordovaHost;

@RunWith(RobolectricTestRunner.class)
public class MyposSunmiCordovaPluginTest {
    private static final String USER = "[{\"userName\":\"Ivanov\"}]";
    /**
     * Two lines, 2 × 150.00 plus 1 × 99.90, make the 399.90 total, paid as 300 cash and 99.90
     * electronic; both a phone and an e-mail are given so the archived copy shows which one the
     * receipt keeps.
     */
    private static final String SALE = "[{\"userName\":\"Ivanov\",\"taxSystem\":1,\"orderType\":1,"
            + "\"ops\":[{\"tax\":1,\"type\":\"1\",\"method\":\"4\",\"quantity\":\"2\",\"roundedPrice\":\"150.00\",\"name\":\"Coffee\"},"
            + "{\"tax\":2,\"type\":\"1\",\"method\":\"4\",\"quantity\":\"1\",\"roundedPrice\":\"99.90\",\"name\":\"Bun\"}],"
            + "\"phone\":\"+79001234567\",\"email\":\"a@b.ru\",\"pps\":{\"cash\":\"300\",\"ecash\":\"99.90\",\"credit\":\"0\"}}]";

    private CordovaHost host;

    @Before
    public void start() {
        host = new CordovaHost();
        // Every test starts from this core's first state, shift 0 and document 1 as the last,
        // which statusQueries asserts.
        host.startFiscalCore();
    }

    /**
     * Fails the test with the action and the answer when the plugin reports an error, so callers
     * only ever get a success message back.
     */
    private String call(String action, String args) throws InterruptedException {
        CordovaHost.Answer answer = host.exec("MyposSunmiCordovaPlugin", action, args);
        assertTrue(action + ": " + answer, answer.ok);
        return answer.message;
    }

    /**
     * Rebuilt from the whole log on each call, so it holds everything printed since the core
     * started, one log message per line.
     */
    private static String paper() {
        StringBuilder printed = new StringBuilder();
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag(FiscalRegister.TAG)) printed.append(line.msg).append('\n');
        return printed.toString();
    }

    @Test
    public void statusQueries() throws Exception {
        // A fresh core: no shift opened yet, and document 1 is both the last and the only unsent
        // one.
        JSONObject status = new JSONObject(call("getStatus", "[{}]"));
        assertEquals(0, status.getInt("shiftNum"));
        assertEquals(1, status.getInt("lastDocNum"));
        assertEquals(status.getString("serial"), call("serialNumber", "[{}]"));
        assertEquals("1.05", call("ffdVersion", "[{}]"));
        assertEquals("true", call("checkDeviceStatus", "[{}]"));
        assertEquals(1, new JSONObject(call("checkFnStatus", "[{}]")).getInt("lastDocNum"));
        JSONObject ofd = new JSONObject(call("ofdExchangeStatus", "[{}]"));
        assertEquals(1, ofd.getInt("unsignedDocs"));
        assertEquals(1, ofd.getInt("unsignedDocsFirstNum"));
        assertEquals("3", call("availsno", "[{}]"));
        JSONObject registration = new JSONObject(call("getFlags", "[{}]"));
        assertEquals("registration", registration.getString("type"));
        assertTrue(registration.getBoolean("excise"));
    }

    @Test
    public void shiftOpensReportsAndCloses() throws Exception {
        call("openShift", USER);
        call("openShift", USER); // an open shift is left as it is
        // Still shift 1 after the second open.
        assertEquals(1, new JSONObject(call("getStatus", "[{}]")).getInt("shiftNum"));
        call("xReport", USER);
        call("closeShift", USER);
        // The second close prints nothing and takes no number: the paper ends at CLOSESHIFT #3,
        // and the last document is 3, that is document 1 plus one open and one close; the X report
        // takes no number either.
        call("closeShift", USER);
        JSONObject status = new JSONObject(call("getStatus", "[{}]"));
        assertEquals(3, status.getInt("lastDocNum"));
        assertTrue(paper(), paper().contains("OPENSHIFT #2\nX REPORT\nShift 1, cashier Ivanov\nReceipts 0\nZ REPORT"));
        assertTrue(paper().endsWith("CLOSESHIFT #3\n"));
    }

    @Test
    public void receiptsAreFiscalised() throws Exception {
        call("openShift", USER);
        call("sale", SALE);
        call("income", "[{\"userName\":\"Ivanov\",\"value\":100}]");
        call("outcome", "[{\"userName\":\"Ivanov\",\"value\":50.5}]");
        call("printCorrection", "[{\"userName\":\"Ivanov\",\"orderType\":1,\"tax\":6,\"correctionType\":0,"
                + "\"documentDescription\":\"Late receipt\",\"documentDate\":\"2026-12-15\",\"documentNumber\":\"7\","
                + "\"pps\":{\"cash\":\"10\",\"ecash\":\"0\",\"prepayment\":\"0\",\"credit\":\"0\",\"exchange\":\"0\"}}]");
        String paper = paper();
        // The numbers follow the open shift (#2): the sale is #3, the income #4, the outcome #5
        // and the correction #6.
        assertTrue(paper, paper.contains("TOTAL 399.90\nНАЛИЧНЫМИ: 300.00\nЭЛЕКТРОННЫМИ: 99.90\nSALE #3"));
        assertTrue(paper, paper.contains("ВНЕСЕНИЕ НАЛИЧНЫХ:\n  1 x 100.00 = 100.00\nTOTAL 100.00\nНАЛИЧНЫМИ: 100.00\nINCOME #4"));
        assertTrue(paper, paper.contains("OUTCOME #5"));
        assertTrue(paper, paper.contains("CORRECTION 10.00\nCORRECTION #6"));
        assertEquals(6, new JSONObject(call("getStatus", "[{}]")).getInt("lastDocNum"));
        call("printFromFN", "[{\"documentNumber\":3}]");
        // The text after the last COPY marker is the archived sale as JSON.
        String copy = paper().substring(paper().lastIndexOf("COPY\n") + 5).trim();
        assertEquals("+79001234567", new JSONObject(copy).getString("clientAddress")); // phone before e-mail
    }

    @Test
    public void printsTextSlipAndArchivedDocument() throws Exception {
        call("textPrint", "[{\"textArr\":[\"Thank you\",\"Come again\"]}]");
        call("printSLIP", "[{\"qrCode\":\"https://check.example/q?id=1\",\"egaisSign\":\"AB12CD\"}]");
        // Document 1 is the one already in the fresh core, so it is in the archive before any
        // shift is opened.
        call("printFromFN", "[{\"documentNumber\":1}]");
        assertTrue(paper(), paper().contains("Thank you\nCome again\n--------\n"
                + "[QR https://check.example/q?id=1]\nhttps://check.example/q?id=1\nAB12CD\n--------\nCOPY\n"));
        CordovaHost.Answer missing = host.exec("MyposSunmiCordovaPlugin", "printFromFN", "[{\"documentNumber\":99}]");
        assertFalse(missing.ok);
        // The error answer is the code and the message joined by a colon, the form that
        // ExceptionCallback builds.
        assertEquals(FiscalRegister.E_NOT_IN_ARCHIVE + ": No document 99", missing.message);
    }

    @Test
    public void saleWithTheShiftClosedIsRefused() throws Exception {
        CordovaHost.Answer answer = host.exec("MyposSunmiCordovaPlugin", "sale", SALE);
        assertFalse(answer.ok);
        assertEquals(FiscalRegister.E_SHIFT_CLOSED + ": The shift is closed", answer.message);
        // The refused sale takes no document number.
        assertEquals(1, new JSONObject(call("getStatus", "[{}]")).getInt("lastDocNum"));
    }
}

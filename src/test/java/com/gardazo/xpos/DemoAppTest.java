/*
 * Exercises DemoApp and PosTradeManager over a fresh serial pair per test, with the QPOS reader on
 * the device end and the host opening hostPort. One test runs the whole demo and checks its
 * printed lines; the other drives PosTradeManager directly through a no-card timeout, a corrupted
 * frame and a port that does not exist.
 */
package com.gardazo.xpos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import qpos.QposReader;

/** DemoApp and PosTradeManager on a plain JVM, against the QPOS reader stand-in on a serial pair. */
public class DemoAppTest {
    private SerialPair pair;

    @Before
    public void connect() throws Exception {
        pair = new SerialPair();
    }

    @After
    public void disconnect() throws Exception {
        pair.close();
        // DemoApp takes its port from the system property "port", so it is cleared here to keep
        // one test's port out of the next.
        System.clearProperty("port");
    }

    @Test
    public void tradesASwipedCard() throws Exception {
        QposReader.presentCard("swipe", "5500000000000004", "2712", null);
        System.setProperty("port", pair.hostPort);
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for an auto-flushing buffer so the demo's lines can be
        // checked, and the finally block puts the console back even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            DemoApp.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String output = printed.toString();
        assertTrue(output, output.contains("please insert/swipe/tap card\nswipe card result\n"));
        // The masked PAN keeps the first six and last four digits: 5500000000000004 becomes
        // 550000******0004.
        assertTrue(output, output.contains("maskedPAN: 550000******0004\nexpiryDate: 2712\n"));
        assertTrue(output, output.endsWith("\ntrue\n"));
    }

    @Test
    public void noCardABadFrameAndAMissingPortEndTheTrade() throws Exception {
        PosTradeManager trade = new PosTradeManager();
        assertTrue(trade.sendCommandAndCheck(pair.hostPort));
        trade.setTransactionInfo("100", "", "156", PosTradeManager.TransactionType.GOODS);
        // No card has been presented, so a 1 s timeout makes the trade fail.
        assertFalse("no card within the timeout", trade.doTradeWithTimeout(1));
        pair.reader.garbleNext();
        QposReader.presentCard("swipe", "5500000000000004", "2712", null);
        assertFalse("a frame with a bad check byte", trade.doTradeWithTimeout(5));
        // Adding "-none" to the path names a serial line that the pair never made, so the check
        // must fail.
        assertFalse(new PosTradeManager().sendCommandAndCheck(pair.hostPort + "-none"));
    }
}

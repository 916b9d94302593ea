/*
 * Drives the terminal SDK's binders the way a page's JavaScript does, through PosPage.call, and
 * checks both the values returned as strings and what the terminal reports. Device effects are
 * read back from the log under Terminal.TAG, while listener callbacks arrive as text lines in
 * page.heard. Each test starts the terminal and clears the ServiceManager singleton so that the
 * binders are built again for the new application. The pinpad tests work out the expected
 * ciphertexts independently with two-key triple DES, starting from the clear work key that
 * loadMasterKey derives.
 */
package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mdm.location.LocationApp;
import com.odm.tty.TtyDevice;
import com.pos.service.Terminal;
import com.tormerix.aidl.OnPBOCListener;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ru.fenlalio.myposoid_android.CordovaHost;
import ru.fenlalio.myposoid_android.PosPage;

/** The terminal SDK's binders as a page's JavaScript reaches them through PosWebView, to the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PosWebViewTest {
    private PosPage page;

    /** Each test is a program of its own: the SDK's binders hold the application that it initialised them with. */
    @Before
    public void start() {
        CordovaHost.startTerminal();
        // Without this reset, ServiceManager would keep the instance, and the application, from an
        // earlier test.
        ReflectionHelpers.setStaticField(ServiceManager.class, "instence", null);
        // The last test builds its page with false and then gets "ServiceManager is not
        // initialized", so true is the initialising setting the other tests depend on.
        page = new PosPage(true);
    }

    private String call(String getter, String method, Object... args) throws Exception {
        // The arguments become a JSON array in the order given, so the order has to match the
        // binder method's parameters.
        return page.call(getter, method, new JSONArray(Arrays.asList(args)));
    }

    private static List<String> device() {
        List<String> told = new ArrayList<>();
        // Each device action the terminal performs is written as one log message under its tag;
        // the messages are returned in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Terminal.TAG)) told.add(item.msg);
        return told;
    }

    @Test
    public void beeps() throws Exception {
        // The logged line shows the argument order: 200 is the duration in ms and 2000 the
        // frequency in Hz.
        assertEquals("done", call("getBeeper", "beep", 200, 2000, 1));
        assertTrue(device().contains("beep 2000 Hz, 200 ms"));
    }

    @Test
    public void turnsLedsOnAndFlashesThem() throws Exception {
        assertEquals("true", call("getLed", "enableLedIndex", 32, true));
        assertEquals("true", call("getLed", "enableLedIndex", 64, 300, 700));
        // The log pairs index 32 with the green LED switched on and index 64, given 300 and 700,
        // with the yellow LED flashing 300 ms on and 700 ms off.
        assertEquals(Arrays.asList("LED green on", "LED yellow flashing, 300 ms on, 700 ms off"), device());
    }

    @Test
    public void tellsTheSerialNumberAndVersions() throws Exception {
        assertEquals("SP100000000001", call("getDeviceinfo", "getSN"));
        assertEquals("SP_V1.0.8", call("getDeviceinfo", "getSpVersion"));
        assertEquals("AP_V2.0.23", call("getDeviceinfo", "getSystemVersion"));
    }

    /**
     * PROTECT is loaded as the protect key, MASTER is the master key enciphered under it, and WORK
     * is the enciphered form that every test loads as its work key.
     */
    private static final String PROTECT = "11111111111111111111111111111111", MASTER = "F40379AB9E0EC533F40379AB9E0EC533",
            WORK = "58D46F8C4CA35891C76595E92D499E0F";

    /** The master key, and the clear value of the work keys (all WORK under it). */
    private String loadMasterKey() throws Exception {
        assertEquals("true", call("getPinpad", "loadProtectKey", PROTECT));
        assertEquals("true", call("getPinpad", "loadMainKeyWithKcv", MASTER, "82E13665"));
        // Decrypting MASTER under PROTECT gives the clear master key, and decrypting WORK under
        // that gives the clear work key the tests compare against.
        return des(Cipher.DECRYPT_MODE, des(Cipher.DECRYPT_MODE, PROTECT, MASTER), WORK);
    }

    @Test
    public void loadsTheMasterAndMacKeysAndComputesAMac() throws Exception {
        String mac = loadMasterKey();
        assertEquals("true", call("getPinpad", "loadMacKey", WORK, "B865B501"));
        // For one 8-byte block with mode 0, the expected MAC is that block enciphered once under
        // the clear work key.
        assertEquals(des(Cipher.ENCRYPT_MODE, mac, "0102030405060708"), call("getPinpad", "calcMAC", "0102030405060708", 0));
    }

    @Test
    public void encryptsAndDecryptsWithTheDataKey() throws Exception {
        String data = loadMasterKey();
        assertEquals("true", call("getPinpad", "loadTDKey", WORK, "B865B501"));
        String enciphered = call("getPinpad", "encryptData", 5, "0102030405060708");
        assertEquals(des(Cipher.ENCRYPT_MODE, data, "0102030405060708"), enciphered);
        // Deciphering the result with the same index gives back the original block, so the data
        // key works in both directions.
        assertEquals("0102030405060708", call("getPinpad", "decryptData", 5, enciphered));
    }

    @Test
    public void takesThePinTypedOnThePinPadAsABlockUnderThePinKey() throws Exception {
        String pin = loadMasterKey();
        assertEquals("true", call("getPinpad", "loadPinKey", WORK, "B865B501"));
        // The card's PIN, 1234, is what the pin pad enters, and the PAN passed to inputOnlinePin
        // must be this card's for the block to match.
        Terminal.presentCard("chip", "4111111111111111", "2812", "1234");
        assertEquals("0", call("getCard", "openCPUAndDetect"));
        call("getPinpad", "setOnPinInputListener", (Object) null);
        assertEquals("done", call("getPinpad", "inputOnlinePin", "4111111111111111", new JSONArray(Arrays.asList(0, 6, 12))));
        String block = des(Cipher.ENCRYPT_MODE, pin, "041225EEEEEEEEEE"); // 041234FFFFFFFFFF XOR 0000111111111111
        // The expected text is the hex of the ASCII bytes of the block's hex string, so the block
        // goes through hex twice; the last heard line is the callback's.
        assertEquals("onConfirm " + Terminal.hex(block.getBytes()) + " false", page.heard.get(page.heard.size() - 1));
    }

    private static String des(int mode, String key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        // A 32-digit key is 16 bytes; appending its first 16 digits gives a 24-byte K1 K2 K1
        // triple DES key. With ECB and no padding, data must be a multiple of 16 hex digits.
        cipher.init(mode, new SecretKeySpec(Terminal.hex(key + key.substring(0, 16)), "DESede"));
        return Terminal.hex(cipher.doFinal(Terminal.hex(data)));
    }

    @Test
    public void exchangesAnApduWithThePresentedCard() throws Exception {
        Terminal.presentCard("chip", "4111111111111111", "2812", null);
        assertEquals("0", call("getCard", "openCPUAndDetect"));
        // The APDU goes as a JSON array of signed Java bytes, so values above 127 appear as
        // negatives.
        String select = call("getCard", "transmitApduToCard", new JSONArray(Arrays.asList(0, -92, 4, 0, 7, -96, 0, 0, 0, 3, 16, 16, 0)));
        assertEquals("{Rep=6F148407A0000000031010A509500456495341870101, Sw=9000}", select);
    }

    @Test
    public void aTransactionOfType288GoesOnWithoutCardholderVerification() throws Exception {
        Terminal.presentCard("chip", "4111111111111111", "2812", "1234");
        PBOCBinder pboc = ServiceManager.getInstence().getPboc();
        List<String> heard = new CopyOnWriteArrayList<>();
        // The listener records each callback's name and answers the application choice and the
        // card-info confirmation, which the transaction waits for before it goes on.
        OnPBOCListener listener = (OnPBOCListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnPBOCListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    if (method.getName().equals("onSelectApplication")) pboc.selectApplication(1);
                    if (method.getName().equals("onConfirmCardInfo")) pboc.confirmCardInfo();
                    return null;
                });
        Intent start = new Intent().putExtra("amount", 100).putExtra("use_device", 2).putExtra("timeout", 30);
        pboc.startTransfer(288, start, listener);
        // The main looper is pumped every 10 ms for up to 10 s until the transaction asks to go
        // online or gives a result.
        for (long end = System.currentTimeMillis() + 10_000; !heard.contains("onAARequestOnlineProcess")
                && !heard.contains("onTransactionResult") && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        // The transfer is stopped before the assertion so that a failure does not leave it
        // running.
        pboc.stopTransfer();
        // The card has a PIN, yet the PIN request must never have been made for this transaction
        // type.
        assertTrue(heard.toString(), heard.contains("onConfirmCardInfo") && !heard.contains("onRequestInputPIN")
                && (heard.contains("onAARequestOnlineProcess") || heard.contains("onTransactionResult")));
    }

    @Test
    public void writesAMifareBlockOnceItsSectorsKeyIsGiven() throws Exception {
        Terminal.presentCard("m1", "12345678", "0000", null);
        assertEquals("0", call("getCard", "openM1AndDetect"));
        // Authenticating sector 4 with key bytes 1 to 6 fails, and a write is refused before a
        // successful authentication.
        assertEquals("-1", call("getCard", "M1CardKeyAuth", (int) 'A', 4, new JSONArray(Arrays.asList(1, 2, 3, 4, 5, 6)), new JSONArray()));
        JSONArray block = new JSONArray(Arrays.asList(100, 0, 0, 0, -101, -1, -1, -1, 100, 0, 0, 0, 4, -5, 4, -5));
        assertEquals("-1", call("getCard", "M1CardWriteBlock", 4, block));
        // Six -1 bytes are the key of all FF bytes, and this key is accepted.
        assertEquals("0", call("getCard", "M1CardKeyAuth", (int) 'A', 4, new JSONArray(Arrays.asList(-1, -1, -1, -1, -1, -1)), new JSONArray()));
        assertEquals("0", call("getCard", "M1CardWriteBlock", 4, block));
        // The log gives the written bytes in hex, so -101 appears as 9B and -5 as FB.
        assertTrue(device().contains("block 4 written: 640000009BFFFFFF6400000004FB04FB"));
    }

    @Test
    public void writesTheMemoryCardOnceItsPscIsVerified() throws Exception {
        Terminal.presentCard("4442", "0", "0000", null);
        assertEquals("done", call("getCard", "openMemoryAndDetect", 1000, null));
        // The card manager's events come on the looper of the thread that first loaded it, which an earlier test's may be
        for (long end = System.currentTimeMillis() + 2000; page.heard.isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        // The detection result is the only line heard at this point.
        assertEquals(Arrays.asList("onSuccess 8"), page.heard);
        JSONArray data = new JSONArray(Arrays.asList(1, 2, 3));
        // Writing is refused until the PSC has been verified.
        assertEquals("false", call("getCard", "writeMemory4442", 40, data, 0));
        assertEquals("true", call("getCard", "VerifyMemory4442", new JSONArray(Arrays.asList(-1, -1, -1))));
        assertEquals("true", call("getCard", "writeMemory4442", 40, data, 0));
        // Reading 5 bytes from address 39 covers the 3 bytes written at 40 and one byte on each
        // side, which read as FF.
        assertEquals("FF010203FF", call("getCard", "readMemory4442", 39, 5, 0));
        assertEquals("3", call("getCard", "pacMemory4442"));
    }

    @Test
    public void scansABarcodeWithTheZbarScreen() throws Exception {
        page.show("4600000000001");
        assertEquals("done", call("getScan", "startScanZbar", 30000, null));
        // The code passed to page.show comes back through the scan listener as the scan result.
        assertEquals(Arrays.asList("onScanResult 4600000000001"), page.heard);
    }

    @Test
    public void scansWithTheCaptureScreenOrTheSystemScanService() throws Exception {
        page.show("4600000000002");
        assertEquals("done", call("getScan", "startScan", 30000, null));
        // When this system property is "true", startScan goes to the system scan service, which
        // logs the read, instead of the capture screen; the finally block clears it so later tests
        // use the screen again.
        ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "true");
        try {
            assertEquals("done", call("getScan", "startScan", 30000, null));
        } finally {
            ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "");
        }
        assertEquals(Arrays.asList("onScanResult 4600000000002", "onScanResult 4600000000002"), page.heard);
        assertTrue(device().contains("scanner read 4600000000002"));
    }

    @Test
    public void getsAGpsFixFromTheLocationApp() throws Exception {
        LocationApp.moveTo(55.7558, 37.6173);
        assertEquals("done", call("getGPS", "startGPS", (Object) null));
        // Only the start of the fix is checked; the key "Lontitude" is spelled as the binder sends
        // it.
        assertTrue(page.heard.get(0), page.heard.get(0).startsWith("onGetGps {Latitude=55.7558, Lontitude=37.6173, Msg=GPS"));
    }

    @Test
    public void writesToAndReadsFromTheSerialPort() throws Exception {
        // "OK" is queued to be read from the port; the sent bytes 72 and 105 are logged as 4869,
        // and the queued bytes come back as 4F4B.
        TtyDevice.arrive("/dev/ttyGS0", "OK".getBytes());
        assertEquals("true", call("getSerialPort", "open"));
        assertEquals("true", call("getSerialPort", "sendData", new JSONArray(Arrays.asList(72, 105))));
        assertTrue(device().contains("/dev/ttyGS0 sent 4869"));
        assertEquals("4F4B", call("getSerialPort", "readData", 1000));
    }

    @Test
    public void aCallBeforeInitAWrongKeyIndexAndAMissingCardAreTheBindersErrors() throws Exception {
        // Key index 1001 is above the binder's limit of 1000, so the call returns the error text
        // in place of a result.
        assertEquals("error index can't be greater than 1000",
                call("getPinpad", "loadMainKeyByArea", 1, 1001, "F40379AB9E0EC533F40379AB9E0EC533"));
        // With no card presented, detection returns 1 and an APDU exchange returns null.
        assertEquals("1", call("getCard", "openCPUAndDetect"));
        assertEquals("null", call("getCard", "transmitApduToCard", new JSONArray(Arrays.asList(0, -124, 0, 0, 8))));
        ReflectionHelpers.setStaticField(ServiceManager.class, "instence", null);
        page = new PosPage(false);
        // After the singleton has been cleared and the page built with false, a binder call
        // returns an error string starting with this text.
        assertTrue(call("getBeeper", "beep", 200, 2000, 1).startsWith("error ServiceManager is not initialized"));
    }
}

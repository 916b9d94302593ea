package ru.fenlalio.myposoid_android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;

import com.bbpos.bbdevice001.BluetoothTransport;
import com.mdm.location.LocationApp;
import com.odm.tty.TtyDevice;
import com.pos.service.Terminal;
import com.urovo.i9000s.api.UrovoDeviceController;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.bbpos.WisePad2PlusReaderHandler;
import ibox.pro.sdk.external.hardware.reader.urovo.UrovoHandler;
import ibox.pro.sdk.external.ui.SignatureView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.multisoft.drivers.fiscalcore.FiscalRegister;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import processing.ProcessingServer;
import qpos.QposReader;
import ru.fenlalio.cordovaplugin.service_locator.ServiceLocator;
import ru.fenlalio.cordovaplugin.update_manager.UpdateManager;
import ru.fenlalio.cordovaplugin.update_manager.Version;
import ru.obvonex.drivers10.fptr.ports.Driver;
import ru.obvonex.drivers10.fptr.settings.BluetoothSettingsActivity;
import ru.obvonex.drivers10.fptr.settings.Screens;
import ru.obvonex.drivers10.fptr.settings.SettingsActivity;
import ru.obvonex.drivers10.fptr.settings.TCPSettingsActivity;
import ru.obvonex.drivers10.fptr.settings.TTYSettingsActivity;
import sunmi.paylib.PayService;
import ttk.TtkService;
import updates.UpdateServer;

/**
 * The program's start (README): MainActivity under Robolectric, then the plugin actions given in
 * the system property "calls", a JSON array of [service, action, args], each sent as cordova.js
 * would; ["card", {entry, pan, expiry, pin}] puts a card in front of the reader of the last
 * readerType, "$TTK" stands for the TTK service stand-in's address, a readerType QPOS pairs the
 * QPOS reader stand-in at its deviceAddress, and SMARTPEAK makes the device the SmartPeak terminal;
 * ["page", getter, method, args] calls the terminal SDK's binder as a page in a PosWebView does (what
 * the terminal did follows), with ["barcode", text] before the camera, ["location", latitude,
 * longitude] for the location app, and ["serial", path, text] arriving at the serial port. Prints every
 * answer, and what the fiscal register printed for it. The other properties (README): "updates",
 * a folder: the updater's check, download and installer against it; "boot": the broadcasts that
 * relaunch the app; "paired": Bluetooth devices, {address: name}; "fptr", a settings JSON, with
 * "port" and "device": the fiscal driver's screens; "bluetoothPort" with "send", and "usbDevice":
 * the driver's ports; "signature", a file, with "strokes" and "screen": SignatureView's PNG.
 * Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderingCanvas.class)
public class Start {
    @Test
    public void run() throws Exception {
        String given = System.getProperty("calls", "[]");
        JSONArray calls = new JSONArray(given);
        Set<String> services = new HashSet<>();
        for (int i = 0; i < calls.length(); i++) services.add(calls.getJSONArray(i).getString(0));
        CordovaHost host = new CordovaHost();
        if (services.contains("MyposSunmiCordovaPlugin")) host.startFiscalCore();
        ProcessingServer server = services.contains("MyposIboxCordovaPlugin") ? host.startPayments() : null;
        TtkService ttk = given.contains("$TTK") ? CordovaHost.startTtk() : null;
        if (ttk != null) calls = new JSONArray(given.replace("$TTK", "127.0.0.1:" + ttk.port()));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject first = calls.getJSONArray(i).optJSONArray(2) == null ? null : calls.getJSONArray(i).getJSONArray(2).optJSONObject(0);
            String type = first == null ? "" : first.optString("readerType");
            if (type.equals("QPOS")) CordovaHost.startQpos(first.getString("deviceAddress"));
            if (type.startsWith("WISEPAD") || type.equals("EMV_SWIPE_BT")) CordovaHost.pairReader(first.getString("deviceAddress"), type);
            if (type.equals("SMARTPEAK") || services.contains("page")) CordovaHost.startTerminal();
        }
        String readerType = "";
        int printed = 0, told = 0;
        PosPage page = services.contains("page") ? new PosPage(true) : null;
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            if (call.getString(0).equals("card")) {
                JSONObject card = call.getJSONObject(1);
                System.out.println("card " + card);
                if (readerType.equals("QPOS")) {
                    QposReader.presentCard(card.getString("entry"), card.getString("pan"),
                            card.getString("expiry"), card.optString("pin", null));
                } else if (readerType.startsWith("WISEPAD") || readerType.equals("EMV_SWIPE_BT")) {
                    BluetoothTransport.presentCard(card.getString("entry"), card.getString("pan"),
                            card.getString("expiry"), card.optString("pin", null));
                } else if (readerType.equals("SMARTPEAK") || page != null) {
                    Terminal.presentCard(card.getString("entry"), card.getString("pan"),
                            card.getString("expiry"), card.optString("pin", null));
                } else if (readerType.equals("SUNMI")) {
                    PayService.presentCard(card.getString("entry"), card.getString("pan"),
                            card.getString("expiry"), card.optString("pin", null));
                } else {
                    UrovoDeviceController.presentCard(card.getString("entry"), card.getString("pan"),
                            card.getString("expiry"), card.optString("pin", null));
                }
                continue;
            }
            if (call.getString(0).equals("page")) {
                System.out.println("page " + call.getString(1) + "." + call.getString(2) + " " + call.getJSONArray(3));
                System.out.println("  -> " + page.call(call.getString(1), call.getString(2), call.getJSONArray(3)));
                List<ShadowLog.LogItem> device = ShadowLog.getLogsForTag(Terminal.TAG);
                for (; told < device.size(); told++) System.out.println("  | " + device.get(told).msg);
                continue;
            }
            if (call.getString(0).equals("barcode")) {
                System.out.println("barcode " + call.getString(1));
                page.show(call.getString(1));
                continue;
            }
            if (call.getString(0).equals("location")) {
                System.out.println("location " + call.getDouble(1) + ", " + call.getDouble(2));
                LocationApp.moveTo(call.getDouble(1), call.getDouble(2));
                continue;
            }
            if (call.getString(0).equals("serial")) {
                System.out.println("serial " + call.getString(1) + " " + call.getString(2));
                TtyDevice.arrive(call.getString(1), call.getString(2).getBytes(StandardCharsets.US_ASCII));
                continue;
            }
            if (call.getString(0).equals("print")) {
                System.out.println("print " + call.getString(1));
                print(call.getString(1));
                continue;
            }
            JSONObject first = call.optJSONArray(2) == null ? null : call.getJSONArray(2).optJSONObject(0);
            if (first != null && first.has("readerType")) readerType = first.getString("readerType");
            String args = call.optJSONArray(2) == null ? "[]" : call.getJSONArray(2).toString();
            System.out.println(call.getString(0) + "." + call.getString(1) + " " + args);
            System.out.println("  -> " + host.exec(call.getString(0), call.getString(1), args));
            List<ShadowLog.LogItem> paper = ShadowLog.getLogsForTag(FiscalRegister.TAG);
            for (; printed < paper.size(); printed++) System.out.println("  | " + paper.get(printed).msg);
        }
        if (server != null) {
            PaymentController.getInstance().disable();
            server.stop();
        }
        if (ttk != null) ttk.stop();
        String updates = System.getProperty("updates");
        if (updates != null) update(host, new File(updates));
        if (System.getProperty("boot") != null) boot();
        if (System.getProperty("paired") != null) pair(new JSONObject(System.getProperty("paired")));
        String fptr = System.getProperty("fptr");
        if (fptr != null) fptrSettings(fptr, System.getProperty("port", ""), System.getProperty("device", ""));
        String bluetoothPort = System.getProperty("bluetoothPort");
        if (bluetoothPort != null) Driver.bluetooth(host.activity, bluetoothPort, hex(System.getProperty("send", "")));
        String usbDevice = System.getProperty("usbDevice");
        if (usbDevice != null) {
            String[] ids = usbDevice.split(":");
            Driver.usb(host.activity, Integer.parseInt(ids[0], 16), Integer.parseInt(ids[1], 16));
        }
        String signature = System.getProperty("signature");
        if (signature != null) {
            sign(new File(signature), new JSONArray(System.getProperty("strokes", "[]")), System.getProperty("screen", "480x320"));
        }
    }

    /**
     * Prints the text on the current reader's printer, through its handler's printText, as a
     * thread of its own while the main looper runs; then what the printer received.
     */
    private static void print(String text) throws Exception {
        Object reader = ReflectionHelpers.getField(PaymentController.getInstance(), "reader");
        AtomicReference<Object> result = new AtomicReference<>();
        Thread printing = new Thread(() -> result.set(reader instanceof WisePad2PlusReaderHandler
                ? ((WisePad2PlusReaderHandler) reader).printText(text, Layout.Alignment.ALIGN_NORMAL)
                : ((UrovoHandler) reader).printText(text, Layout.Alignment.ALIGN_NORMAL)));
        printing.start();
        while (printing.isAlive()) {
            ShadowLooper.idleMainLooper();
            printing.join(10);
        }
        System.out.println("  -> " + result.get());
        for (String line : BluetoothTransport.printed()) System.out.println("  | " + line);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UrovoDevice")) {
            if (item.msg.startsWith("printed: ")) System.out.println("  | " + item.msg.substring(9).trim().replace("\n", "\n  | "));
        }
    }

    /**
     * The fiscal driver's settings screen with the JSON; the port chosen (COM, USB, TCP/IP,
     * Bluetooth) and, on its screen, the device as the Device row shows it: host:port, the
     * device:baud rate, or the address of a paired device.
     */
    private static void fptrSettings(String settings, String port, String device) {
        SettingsActivity screen = Screens.startSettings(settings);
        Screens.choose(screen, "Port", port);
        Screens.click(screen, "Device");
        String before = device.substring(0, Math.max(0, device.lastIndexOf(':')));
        String after = device.substring(device.lastIndexOf(':') + 1);
        switch (port) {
            case "TCP/IP":
                TCPSettingsActivity tcp = Screens.opened(screen, TCPSettingsActivity.class);
                Screens.type(tcp, TCPSettingsActivity.EXTRA_DEVICE_ADDRESS, before);
                Screens.type(tcp, TCPSettingsActivity.EXTRA_DEVICE_PORT, after);
                Screens.back(tcp, screen);
                break;
            case "COM":
                TTYSettingsActivity tty = Screens.opened(screen, TTYSettingsActivity.class);
                Screens.type(tty, TTYSettingsActivity.EXTRA_DEVICE_ADDRESS, before);
                Screens.choose(tty, TTYSettingsActivity.EXTRA_DEVICE_BAUDRATE, after);
                Screens.back(tty, screen);
                break;
            case "Bluetooth":
                BluetoothSettingsActivity bluetooth = Screens.opened(screen, BluetoothSettingsActivity.class);
                Screens.pick(bluetooth, device);
                Screens.closed(bluetooth, screen);
                break;
            default: // USB has no device screen
        }
        System.out.println(Screens.back(screen, null).getStringExtra(SettingsActivity.DEVICE_SETTINGS));
    }

    /** Adds the devices, {address: name}, to Robolectric's Bluetooth adapter as paired, and turns it on. */
    private static void pair(JSONObject devices) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        for (Iterator<String> addresses = devices.keys(); addresses.hasNext(); ) {
            String address = addresses.next();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            shadowOf(device).setName(devices.getString(address));
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);
    }

    private static byte[] hex(String text) {
        String digits = text.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /**
     * SignatureView filling a screen of the size (WxH pixels), the strokes ([[x, y], ...] each)
     * drawn on it as touch events 20 ms apart, and its PNG written to the file.
     */
    private static void sign(File file, JSONArray strokes, String size) throws Exception {
        RuntimeEnvironment.setQualifiers("w" + size.replace("x", "dp-h") + "dp"); // mdpi: a dp is a pixel
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        Activity activity = controller.setup().get();
        SignatureView view = new SignatureView(activity);
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        System.out.println("signature view " + view.getWidth() + "x" + view.getHeight() + ", empty " + view.isEmpty());
        long down = SystemClock.uptimeMillis(), time = down;
        for (int i = 0; i < strokes.length(); i++) {
            JSONArray points = strokes.getJSONArray(i);
            for (int j = 0; j < points.length(); j++, time += 20) {
                int action = j == 0 ? MotionEvent.ACTION_DOWN : j == points.length() - 1 ? MotionEvent.ACTION_UP
                        : MotionEvent.ACTION_MOVE;
                JSONArray point = points.getJSONArray(j);
                if (j == 0) down = time;
                view.dispatchTouchEvent(MotionEvent.obtain(down, time, action,
                        (float) point.getDouble(0), (float) point.getDouble(1), 0));
            }
        }
        System.out.println(strokes.length() + " strokes drawn, empty " + view.isEmpty());
        byte[] png = view.getBitmapByteArray();
        Files.write(file.toPath(), png);
        System.out.println("PNG " + png.length + " bytes written to " + file);
    }

    /** The updater's check and download against the update server stand-in serving the folder, then the installer. */
    private static void update(CordovaHost host, File folder) throws Exception {
        UpdateServer server = host.startUpdates(folder);
        UpdateManager manager = (UpdateManager) ServiceLocator.getService("update_manager");
        Version version = manager.getVersionObservable().blockingFirst();
        System.out.println("version " + version.getName() + " (" + version.getCode() + ", " + version.getDate()
                + "): " + version.getReleaseNotes());
        System.out.println("device ABI " + Build.CPU_ABI);
        Disposable progress = manager.getDownloadProgress().subscribe(status -> System.out.printf(
                "download %.0f%% (%d of %d bytes)%n", status.getPercent(), status.getTransferred(), status.getTotal()));
        boolean md5 = manager.downloadUpdate().blockingFirst();
        Thread.sleep(600); // progress comes every 500 ms at most
        progress.dispose();
        System.out.println("MD5 " + (md5 ? "matches" : "does not match"));
        server.stop();
        if (md5) {
            manager.updateApplication();
            Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.printf("installer: action %s, data %s, type %s, flags 0x%08x%n", installer.getAction(),
                    installer.getData(), installer.getType(), installer.getFlags());
        }
    }

    /** The boot and the package-replaced broadcasts, as the system sends them, and what each started. */
    private static void boot() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println(action + " -> " + (started == null ? "nothing started"
                    : String.format("started %s, flags 0x%08x", started.getComponent().flattenToShortString(), started.getFlags())));
        }
    }
}

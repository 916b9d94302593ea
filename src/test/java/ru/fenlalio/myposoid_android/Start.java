package ru.fenlalio.myposoid_android;

import android.os.Build;

import com.urovo.i9000s.api.UrovoDeviceController;

import ibox.pro.sdk.external.PaymentController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.multisoft.drivers.fiscalcore.FiscalRegister;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import processing.ProcessingServer;
import ru.fenlalio.cordovaplugin.service_locator.ServiceLocator;
import ru.fenlalio.cordovaplugin.update_manager.UpdateManager;
import ru.fenlalio.cordovaplugin.update_manager.Version;
import ru.obvonex.drivers10.fptr.settings.Screens;
import ru.obvonex.drivers10.fptr.settings.SettingsActivity;
import ru.obvonex.drivers10.fptr.settings.TCPSettingsActivity;
import sunmi.paylib.PayService;
import ttk.TtkService;
import updates.UpdateServer;

/**
 * The program's start (README): MainActivity under Robolectric, then the plugin actions given in
 * the system property "calls", a JSON array of [service, action, args], each sent as cordova.js
 * would; ["card", {entry, pan, expiry, pin}] puts a card in front of the reader of the last
 * readerType, and "$TTK" stands for the TTK service stand-in's address. Prints every
 * answer, and what the fiscal register printed for it. With the property "updates", a folder, it
 * then runs the updater's check and download against it; with "fptr", a settings JSON, and "tcp",
 * host:port, it sets the fiscal driver's port to TCP/IP there and prints the JSON that comes back.
 * Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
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
        String readerType = "";
        int printed = 0;
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            if (call.getString(0).equals("card")) {
                JSONObject card = call.getJSONObject(1);
                System.out.println("card " + card);
                if (readerType.equals("SUNMI")) {
                    PayService.presentCard(card.getString("entry"), card.getString("pan"),
                            card.getString("expiry"), card.optString("pin", null));
                } else {
                    UrovoDeviceController.presentCard(card.getString("entry"), card.getString("pan"),
                            card.getString("expiry"), card.optString("pin", null));
                }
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
        String fptr = System.getProperty("fptr");
        if (fptr != null) fptrSettings(fptr, System.getProperty("tcp", ""));
    }

    /** The fiscal driver's settings screen with the JSON; the port set to TCP/IP at host:port. */
    private static void fptrSettings(String settings, String tcp) {
        SettingsActivity screen = Screens.startSettings(settings);
        Screens.choose(screen, "Port", "TCP/IP");
        Screens.click(screen, "Device");
        TCPSettingsActivity tcpScreen = Screens.opened(screen, TCPSettingsActivity.class);
        Screens.type(tcpScreen, TCPSettingsActivity.EXTRA_DEVICE_ADDRESS, tcp.substring(0, tcp.lastIndexOf(':')));
        Screens.type(tcpScreen, TCPSettingsActivity.EXTRA_DEVICE_PORT, tcp.substring(tcp.lastIndexOf(':') + 1));
        Screens.back(tcpScreen, screen);
        System.out.println(Screens.back(screen, null).getStringExtra(SettingsActivity.DEVICE_SETTINGS));
    }

    /** The updater's check and download against the update server stand-in serving the folder. */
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
    }
}

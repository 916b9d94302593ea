package ru.fenlalio.myposoid_android;

import com.urovo.i9000s.api.UrovoDeviceController;

import ibox.pro.sdk.external.PaymentController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.multisoft.drivers.fiscalcore.FiscalRegister;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import processing.ProcessingServer;
import sunmi.paylib.PayService;
import ttk.TtkService;

/**
 * The program's start (README): MainActivity under Robolectric, then the plugin actions given in
 * the system property "calls", a JSON array of [service, action, args], each sent as cordova.js
 * would; ["card", {entry, pan, expiry, pin}] puts a card in front of the reader of the last
 * readerType, and "$TTK" stands for the TTK service stand-in's address. Prints every
 * answer, and what the fiscal register printed for it. Not part of the tests.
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
    }
}

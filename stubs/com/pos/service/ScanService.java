// Stand-in for the terminal's system scan service, which the SDK uses when the property ro.scan.ifscanservicesupport
// is "true": on the SDK's broadcast (android.intent.action.ZXING_SCAN, or SPECIAL_SCAN for its scan head) the
// scanner reads the barcode in front of it (aim) and answers BarcodeResultAction with the code (resultCode 0), or
// with no code (resultCode 1) when there is none; what it read is logged under the tag "Terminal".
package com.pos.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class ScanService extends BroadcastReceiver {
    private static volatile String barcode = "";

    /** The service, listening for the SDK's broadcasts in the context. */
    public static void install(Context context) {
        IntentFilter scans = new IntentFilter("android.intent.action.ZXING_SCAN");
        scans.addAction("android.intent.action.SPECIAL_SCAN");
        context.registerReceiver(new ScanService(), scans);
    }

    /** The barcode in front of the scanner. */
    public static void aim(String code) {
        barcode = code;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String code = barcode;
        Log.i(Terminal.TAG, code.isEmpty() ? "scanner: no code" : "scanner read " + code);
        context.sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", code)
                .putExtra("resultCode", code.isEmpty() ? 1 : 0));
    }
}

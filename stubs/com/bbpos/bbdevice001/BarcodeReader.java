// Stand-in for the BBPOS barcode scanner SDK (com.bbpos.bbdevice001.BarcodeReader), a device that can't be had here:
// no scanner is attached, so it reads nothing and says so.
package com.bbpos.bbdevice001;

import android.content.Context;

public class BarcodeReader {
    /** What the scanner reports. */
    public interface Listener {
        void onBarcodeReaderDisconnected();
    }

    private final Listener listener;

    public BarcodeReader(Context context, Listener listener) {
        this.listener = listener;
    }

    public void startReading() {
        listener.onBarcodeReaderDisconnected();
    }

    public void stopReading() {
    }

    /** No scanner, no barcode: false. */
    public boolean getBarcode() {
        return false;
    }
}

package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.BarcodeReader;

/** What the barcode scanner reports, passed to the controller's notifiers. */
public class ChunkSender implements BarcodeReader.Listener {
    private final BBDeviceController controller;

    public ChunkSender(BBDeviceController controller) {
        this.controller = controller;
    }

    @Override
    public void onBarcodeReaderDisconnected() {
        controller.notifyBarcodeReaderDisconnected();
    }
}

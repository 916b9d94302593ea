/*
 * Turns each event of the new-protocol transport into a call on the controller's notifiers, with
 * nothing in between. Events named by a string are turned into the controller's enum constants
 * with valueOf. Connection events choose a notifier by the connection type, and a disconnection
 * first clears the controller's connection mode. The class keeps no state of its own beyond the
 * controller reference.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.BluetoothTransport;

import java.util.ArrayList;
import java.util.Hashtable;

/** What the reader reports over the new-protocol link, passed to the controller's notifiers as its own types. */
public class BluetoothCallback implements BluetoothTransport.Listener {
    private final BBDeviceController controller;

    public BluetoothCallback(BBDeviceController controller) {
        this.controller = controller;
    }

    @Override
    public void onConnected(BluetoothTransport.ConnectionType type) {
        // The Bluetooth types pass BluetoothHandler.instance, the static device that is set before
        // connectByMode runs. Any type without a case of its own is reported only as the reader
        // being present.
        switch (type) {
            case BLUETOOTH_2:
                controller.notifyBluetooth2Connected(BluetoothHandler.instance);
                break;
            case BLUETOOTH_4:
                controller.notifyBluetooth4Connected(BluetoothHandler.instance);
                break;
            case SERIAL:
                controller.notifySerialConnected();
                break;
            case USB:
                controller.notifyUsbConnected();
                break;
            default:
                controller.notifyDeviceHere(true);
        }
    }

    /** The link is gone: the controller has no connection until it is asked for one again. */
    @Override
    public void onDisconnected(BluetoothTransport.ConnectionType type) {
        // The mode is set to NONE before any notifier runs, so code reacting to the disconnect
        // already sees no connection.
        controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
        switch (type) {
            case BLUETOOTH_2:
                controller.notifyBluetooth2Disconnected();
                break;
            case BLUETOOTH_4:
                controller.notifyBluetooth4Disconnected();
                break;
            case SERIAL:
                controller.notifySerialDisconnected();
                break;
            case USB:
                controller.notifyUsbDisconnected();
                break;
            default:
                controller.notifyDeviceHere(false);
        }
    }

    @Override
    public void onDeviceInfo(Hashtable<String, String> info) {
        controller.notifyDeviceInfo(info);
    }

    @Override
    public void onDeviceHere(boolean here) {
        controller.notifyDeviceHere(here);
    }

    @Override
    public void onWaitingForCard(String checkCardMode) {
        BBDeviceController.CheckCardMode mode;
        try {
            // A name that is not a CheckCardMode constant makes valueOf throw
            // IllegalArgumentException, and the mode falls back to SWIPE_OR_INSERT rather than
            // dropping the event.
            mode = BBDeviceController.CheckCardMode.valueOf(checkCardMode);
        } catch (IllegalArgumentException e) {
            mode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
        }
        controller.notifyWaitingForCard(mode);
    }

    @Override
    public void onCheckCardResult(String result, Hashtable<String, String> data) {
        // This conversion has no fallback: a result name outside CheckCardResult throws
        // IllegalArgumentException back into the transport. The same holds for the valueOf
        // conversions in the pin entry, display text, transaction, print and error events below.
        controller.notifyCheckCardResultWithData(BBDeviceController.CheckCardResult.valueOf(result), data);
    }

    @Override
    public void onCancelCheckCardResult(boolean success) {
        controller.notifyCancelCheckCardResult(success);
    }

    @Override
    public void onRequestSetAmount() {
        controller.notifySetAmountRequest();
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> applications) {
        controller.notifySelectApplication(applications);
    }

    @Override
    public void onRequestPinEntry() {
        // The transport's request carries no source, so every PIN entry request is reported as
        // coming from the keypad.
        controller.notifyPinEntryRequest(BBDeviceController.PinEntrySource.KEYPAD);
    }

    @Override
    public void onPinEntryResult(String result, Hashtable<String, String> data) {
        controller.notifyPinEntryResult(BBDeviceController.PinEntryResult.valueOf(result), data);
    }

    @Override
    public void onRequestTerminalTime() {
        controller.notifyTerminalTimeRequest();
    }

    @Override
    public void onDisplayText(String text) {
        controller.notifyDisplayText(BBDeviceController.DisplayText.valueOf(text));
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        controller.notifyOnlineProcess(tlv);
    }

    @Override
    public void onBatchData(String tlv) {
        controller.notifyBatchData(tlv);
    }

    @Override
    public void onTransactionResult(String result) {
        // The transport gives only the result name, so the data table passed on is null.
        controller.notifyTransactionResult(BBDeviceController.TransactionResult.valueOf(result), null);
    }

    @Override
    public void onRequestPrintData(int index, boolean reprint) {
        // The receipt index and the reprint flag are passed through unchanged.
        controller.notifyPrintData(index, reprint);
    }

    @Override
    public void onPrintResult(String result) {
        controller.notifyPrintResult(BBDeviceController.PrintResult.valueOf(result));
    }

    @Override
    public void onError(String error, String message) {
        controller.notifyError(BBDeviceController.Error.valueOf(error), message);
    }
}

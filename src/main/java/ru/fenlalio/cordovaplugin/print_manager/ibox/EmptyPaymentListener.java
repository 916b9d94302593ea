/*
 * Implements every PaymentControllerListener callback with a no-op or a fixed answer, so
 * subclasses such as EnablePaymentListener override only the events they need. onError hands the
 * JavaScript side the message alone and drops the PaymentError value. Only onError answers the
 * callback here, so a subclass that must report success has to override an event and call success
 * on callbackContext itself.
 */
package ru.fenlalio.cordovaplugin.print_manager.ibox;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentControllerListener;
import ibox.pro.sdk.external.PaymentResultContext;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;

/**
 * Base of the plugin's listeners: every event is ignored, every choice takes its default (the
 * first input type and application, nothing confirmed), and an error answers the callback.
 */
public class EmptyPaymentListener implements PaymentControllerListener {
    /**
     * Protected so that subclasses answer the same Cordova call this listener was made for.
     */
    protected final CallbackContext callbackContext;

    public EmptyPaymentListener(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public void onError(PaymentController.PaymentError error, String message) {
        callbackContext.error(message);
    }

    @Override
    public PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> inputTypes) {
        // Null or an empty list gives null instead of throwing; otherwise index 0 wins, so of
        // three offered types the first is used.
        return inputTypes == null || inputTypes.isEmpty() ? null : inputTypes.get(0);
    }

    @Override
    public int onSelectApplication(List<String> apps) {
        // Always index 0 of apps; the list itself is never looked at.
        return 0;
    }

    @Override
    public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> items, double totalAmount) {
        // Declines the schedule whatever the items or total.
        return false;
    }

    @Override
    public boolean onScheduleCreationFailed(PaymentController.PaymentError error, String answer) {
        return false;
    }

    @Override
    public boolean onCancellationTimeout() {
        // Answers no, like the other yes/no choices in this class.
        return false;
    }

    @Override
    public void onReaderEvent(PaymentController.ReaderEvent readerEvent) {
    }

    @Override
    public void onBarcodeScanned(String query) {
    }

    @Override
    public void onPinRequest() {
    }

    @Override
    public void onPinEntered() {
    }

    @Override
    public void onAutoConfigFinished(boolean success, String version, boolean isDukpt) {
    }

    @Override
    public void onEmvConfigFinished(boolean success) {
    }

    @Override
    public void onCapkConfigFinished(boolean success) {
    }

    @Override
    public void onInjectFinished(boolean success) {
    }

    @Override
    public void onAutoConfigUpdate(double progress) {
    }

    @Override
    public void onTransactionStarted(String transactionId) {
    }

    @Override
    public void onSwitchedToCNP() {
    }

    /**
     * Does nothing, so a finished payment answers no callback unless a subclass overrides this.
     */
    @Override
    public void onFinished(PaymentResultContext result) {
    }

    @Override
    public void onBatteryState(double charge) {
    }

    @Override
    public void onReturnNFCApduResult(boolean success, String apduResult, int sw1sw2) {
    }

    @Override
    public void onReturnPowerOffNFCResult(boolean success) {
    }

    @Override
    public void onReturnPowerOnNFCResult(boolean success) {
    }

    @Override
    public void onVerifyMifareCard(boolean success) {
    }

    @Override
    public void onTransferMifareData(String data) {
    }

    @Override
    public void onReadMifareCard(Hashtable<String, String> blocks) {
    }

    @Override
    public void onWriteMifareCard(boolean success) {
    }

    @Override
    public void onSearchMifareCard(Hashtable<String, String> data) {
    }

    @Override
    public void onOperateMifareCard(Hashtable<String, String> data) {
    }

    @Override
    public void onFinishMifareCard(boolean success) {
    }
}

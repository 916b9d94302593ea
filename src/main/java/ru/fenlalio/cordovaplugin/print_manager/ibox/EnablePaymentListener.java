package ru.fenlalio.cordovaplugin.print_manager.ibox;

import ibox.pro.sdk.external.PaymentController;

import org.apache.cordova.CallbackContext;

/**
 * Answers the enable action: success once the reader is connected and initialised, an error with
 * the event's name when it is not.
 */
public class EnablePaymentListener extends EmptyPaymentListener {

    public EnablePaymentListener(CallbackContext callbackContext) {
        super(callbackContext);
    }

    @Override
    public void onReaderEvent(PaymentController.ReaderEvent readerEvent) {
        if (readerEvent == PaymentController.ReaderEvent.INIT_SUCCESSFULLY) {
            callbackContext.success();
        } else if (readerEvent == PaymentController.ReaderEvent.DISCONNECTED
                || readerEvent == PaymentController.ReaderEvent.INIT_FAILED) {
            callbackContext.error(readerEvent.name());
        }
    }
}

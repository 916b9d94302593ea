/*
 * Relays the outcome of a payment or reversal to one Cordova callback, passing each event to the
 * EmptyPaymentListener base class first. On finish, and on card timeout, cancel or eject, it
 * removes itself from the shared controller so later events cannot reach a callback that has
 * already been answered.
 */
package ru.fenlalio.cordovaplugin.print_manager.ibox;

import android.util.Log;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentControllerListener;
import ibox.pro.sdk.external.PaymentResultContext;

import org.apache.cordova.CallbackContext;

public class PaymentListener extends EmptyPaymentListener implements PaymentControllerListener {

    public PaymentListener(CallbackContext callbackContext) {
        super(callbackContext);
    }

    @Override
    public void onTransactionStarted(String message) {
        super.onTransactionStarted(message);
    }

    @Override
    public void onFinished(PaymentResultContext result) {
        super.onFinished(result);
        // The listener is detached before replying; the reply is the finished transaction's JSON.
        PaymentController.getInstance().setPaymentControllerListener(null);
        callbackContext.success(result.getTransactionItem().getJSON());
    }

    @Override
    public void onReaderEvent(PaymentController.ReaderEvent event) {
        super.onReaderEvent(event);

        if (event == PaymentController.ReaderEvent.EJECT_CARD) {
            // Eject always detaches the listener, but sends an error and disables the reader only
            // when a payment is still in progress; otherwise no reply comes from here.
            PaymentController.getInstance().setPaymentControllerListener(null);


            if (PaymentController.getInstance().isPaymentInProgress()) {
                PaymentController.getInstance().disable();
                callbackContext.error("Есть незавершенный платеж");
            }
        }


        if(event == PaymentController.ReaderEvent.CARD_TIMEOUT){
            PaymentController.getInstance().setPaymentControllerListener(null);
            PaymentController.getInstance().disable();

            Log.d("MyposIboxCordovaPlugin", "onReaderEvent from paymentListener: "+event.name());
            // The error text is the event's constant name, for example "CARD_TIMEOUT".
            callbackContext.error(event.name());
        }

        if(event == PaymentController.ReaderEvent.PAYMENT_CANCELED) {
            PaymentController.getInstance().setPaymentControllerListener(null);
            PaymentController.getInstance().disable();

            callbackContext.error(event.name());
        }
    }


}

/*
 * Handles the WisePad 2 reader on top of AbstractBbposReader and reports EMV, PIN, NFC, USB, chip
 * detection and multi-input support. It holds each transaction result from
 * onReturnTransactionResult until the reader shows its thank-you screen. It reports a chip
 * insertion when PROCESSING is displayed while it waits for a card with EMV accepted.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;

import ibox.pro.sdk.external.hardware.reader.ReaderListener;

public class WisePad2ReaderHandler extends AbstractBbposReader {

    private static final String LogTag = "WISEPAD_2";

    @Override
    protected String getLogTag() {
        return LogTag;
    }

    public WisePad2ReaderHandler(Context context, String btDeviceAddress, ReaderListener readerListener, boolean usbMode) {
        super(context, readerListener, null, btDeviceAddress, usbMode);
    }

    @Override
    public boolean isEMVSupported() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return true;
    }

    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return false;
    }

    @Override
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean isUSBSupported() {
        return true;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isMultiInputSupported() {
        return true;
    }

    @Override
    public boolean isNFCSupported() {
        return true;
    }

    @Override
    public void requestInsertCard() {
        // Clearing tankYou first keeps a result stored from an earlier transaction from being
        // delivered by the next thank-you screen; isWaiting4Card is set only if the reader is
        // neither stopped nor paused after the base request.
        tankYou = false;
        super.requestInsertCard();
        if( isStopped || isPaused ) return;
        isWaiting4Card = true;
    }

    /**
     * True from the moment a transaction result is stored until a SHOW_THANK_YOU display delivers
     * it.
     */
    private boolean tankYou;
    private BBDeviceController.TransactionResult transactionResult;

    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        super.onRequestDisplayText(displayText);
        if( isStopped || isPaused ) return;

        if(isMultiInputSupported() && acceptEMV){
            if(isWaiting4Card){
                switch ( displayText ) {
                    // onEMVInserted fires on every PROCESSING display as long as isWaiting4Card
                    // stays set.
                    case PROCESSING: if(readerListener !=null) readerListener.onEMVInserted(); break;
                }
            }
        }

        // the transaction result is delivered only after the reader has shown its thank-you screen
        if( tankYou && displayText ==  BBDeviceController.DisplayText.SHOW_THANK_YOU ){
            tankYou = false;
            super.onReturnTransactionResult(transactionResult);
        }
    }

    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
        // Stores the result instead of forwarding it, and discards any result that arrives while
        // stopped or paused.
        if( isStopped || isPaused ) return;
        tankYou = true;
        this.transactionResult = transactionResult;
    }
}

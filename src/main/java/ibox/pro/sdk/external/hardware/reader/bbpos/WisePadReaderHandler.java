/*
 * Handles the WisePad reader over Bluetooth on top of AbstractBbposReader and reports EMV, PIN,
 * wireless and chip detection support, but neither USB nor multi-input. It replaces resume and
 * ignores LED control results.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.content.Context;
import android.util.Log;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;

public class WisePadReaderHandler extends AbstractBbposReader {

    private static final String LogTag = "WISEPAD";

    @Override
    protected String getLogTag() {
        return LogTag;
    }

    public WisePadReaderHandler(Context context, String btDeviceAddress, ReaderListener readerListener) {
        super(context, readerListener, null, btDeviceAddress);
    }

    @Override
    public void resume() {
        if (PaymentController.DEBUG) Log.d(getLogTag(), "Resume");
        // waitingForCheckCard is reset to 0 on every resume, before either branch runs.
        waitingForCheckCard = 0;
        // Captured on entry so that the branch choices after start() or super.resume() reflect the
        // state before resuming.
        boolean wasStopped = isStopped;
        // When still connected and not stopped, it only clears the pause flag, tells the listener
        // the reader is connected and requests device info, without reconnecting.
        if (!isStopped && isConnected()) {
            isPaused = false;
            if (readerListener != null)
                readerListener.onConnectionChanged(true);
            deviceController.getDeviceInfo();
        } else {
            // A reader that was only paused reconnects through the base class; start() would
            // resume again while paused.
            if (wasStopped) start();
            else super.resume();
            isPaused = false;
            // a reader that was fully stopped is not asked for device info again here
            if(!wasStopped) deviceController.getDeviceInfo();
        }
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
        return false;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isMultiInputSupported() {
        return false;
    }

    /**
     * LED control results are ignored.
     */
    @Override
    public void onReturnControlLEDResult(boolean isSuccess, String errorMessage) {}
}

/*
 * Variant of WisePadReaderHandler that reports no NFC support and logs under its own tag;
 * everything else comes from the base class.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.content.Context;

import ibox.pro.sdk.external.hardware.reader.ReaderListener;

public class EMVSwipeBtHandler extends WisePadReaderHandler {

    private static final String LogTag = "EMVSwipeBT";

    @Override
    public boolean isNFCSupported() {
        return false;
    }

    @Override
    protected String getLogTag() {
        return LogTag;
    }

    public EMVSwipeBtHandler(Context context, String btDeviceAddress, ReaderListener readerListener) {
        super(context, btDeviceAddress, readerListener);
    }

    /**
     * Empty, so an NFC acceptance request changes nothing on this reader.
     */
    @Override
    public void setAcceptNFC(boolean acceptNFC) {

    }
}

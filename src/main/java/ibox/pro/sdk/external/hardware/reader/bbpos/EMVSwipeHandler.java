package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.content.Context;

import ibox.pro.sdk.external.hardware.reader.ReaderListener;

/** The BBPOS EMV Swipe reader on the audio jack, whose cancellations are refunds. */
public abstract class EMVSwipeHandler extends AbstractBbposReader {
    protected EMVSwipeHandler(Context context, ReaderListener readerListener, String config) {
        super(context, readerListener, config, null);
    }
}

/*
 * Adds blocking text printing to the WisePad 2 handler, which it builds with USB mode off.
 * printText lays the text out as a bitmap with BitmapReceiptBuilder, sets isOnPrint, starts a
 * print and waits on printerResponseMonitor. The device's onRequestPrintData callback sends that
 * bitmap between KeyWord command bytes. onReturnPrintResult or onError then stores a PrintResult
 * and wakes the caller. While isOnPrint is set, printer callbacks and errors are handled here even
 * when the reader is paused; otherwise they go to the base class or are dropped.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class WisePad2PlusReaderHandler extends WisePad2ReaderHandler {

    private static final String LogTag = "Wisepad2_PLUS";

    @Override
    protected String getLogTag() { return LogTag; }

    @Override
    public boolean isUSBSupported() {
        return false;
    }

    /**
     * Result of the current print, where null means no answer yet; the callbacks write it under
     * printerResponseMonitor and printText reads it after the wait.
     */
    private volatile PaymentController.PrintResult printerResponse;
    private Object printerResponseMonitor = new Object();
    /**
     * True from just before startPrint until printText returns; it decides whether errors and
     * print callbacks belong to a print in progress.
     */
    private volatile boolean isOnPrint = false;

    public WisePad2PlusReaderHandler(Context context, String btDeviceAddress, ReaderListener readerListener){
        super(context, btDeviceAddress, readerListener, false);
        // plainPaint is already set here because field initializers run after super() and before
        // the rest of the constructor body.
        plainPaint.setTypeface(Typeface.MONOSPACE);
        plainPaint.setTextSize(18f);
    }

    private BitmapReceiptBuilder textBuilder = new BitmapReceiptBuilder();

    private final TextPaint plainPaint = new TextPaint();

    @Override
    public void onError(BBDeviceController.Error error, String message) {
        // While paused or stopped, errors are still handled if a print is in progress, so a waiting
        // printText call is always released. Otherwise the base class takes it, which clears its
        // connection flag even while paused or stopped.
        if( ( isStopped || isPaused ) && ! isOnPrint ) {
            super.onError(error, message);
            return;
        }
        if( isOnPrint ){
            if (PaymentController.DEBUG) Log.d(getLogTag(), "onError:" + error);
            synchronized (printerResponseMonitor) {
                // Any error other than TIMEOUT becomes PRINTER_ERROR, and notifyAll releases the
                // waiting printText.
                printerResponse = (error == BBDeviceController.Error.TIMEOUT ? PaymentController.PrintResult.TIMEOUT : PaymentController.PrintResult.PRINTER_ERROR);
                printerResponseMonitor.notifyAll();
            }
        } else {
            super.onError(error, message);
        }
    }

    @Override
    public void onWaitingReprintOrPrintNext() {
        if(isStopped || isPaused) return;
        super.onWaitingReprintOrPrintNext();
    }

    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
        // A result that arrives with no print in progress is at most logged and is never stored.
        if( ( isStopped || isPaused ) && ! isOnPrint ) return;
        if (PaymentController.DEBUG) Log.d(getLogTag(), "onReturnPrinterResult (" + printResult.toString() + ")");
        if( isOnPrint ) {
            synchronized (printerResponseMonitor) {
                // SUCCESS maps to SUCCESS and OVERHEAT to OVERHEAT; every other device result
                // becomes PRINTER_ERROR.
                if (printResult == BBDeviceController.PrintResult.SUCCESS) printerResponse = PaymentController.PrintResult.SUCCESS;
                else {
                    switch (printResult) {
                        case OVERHEAT:
                            printerResponse = PaymentController.PrintResult.OVERHEAT;
                            break;
                        default:
                            printerResponse = PaymentController.PrintResult.PRINTER_ERROR;
                            break;
                    }
                }
                printerResponseMonitor.notifyAll();
            }
        }
    }

    @Override
    public void onRequestPrintData(int index, boolean isReprint) {
        // Dropped when stopped, or when paused with no print in progress, so a paused reader still
        // serves its own print.
        if( isStopped || ( isPaused && ! isOnPrint ) ) return;
        // The base class always sees the request first, whether or not this handler sends data.
        super.onRequestPrintData(index, isReprint);
        if (PaymentController.DEBUG) Log.d(getLogTag(), "onRequestPrintData " + index + ", " + isReprint);
        // Only a first-time request during printText sends data; a reprint request sends nothing
        // from here, and index is used only in the log.
        if( ! isReprint && isOnPrint ){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                baos.write(KeyWord.INIT);
                baos.write(KeyWord.POWER_ON);
                baos.write(BBDeviceController.getImageCommand(textBuilder.getBitmap(), 100));
                baos.write(KeyWord.POWER_OFF);
            } catch (Exception e) {
                // A failed write is only printed, and the bytes buffered before it are still sent
                // below.
                e.printStackTrace();
            }
            this.deviceController.sendPrintData(baos.toByteArray());
        }
    }

    @Override
    public void onPrintDataEnd() {
        // Logging only, behind the same stopped/paused filter as onRequestPrintData.
        if( isStopped || ( isPaused && ! isOnPrint ) ) return;
        if (PaymentController.DEBUG) Log.d(getLogTag(), "onPrintDataEnd");
    }

    @Override
    public void onPrintDataCancelled() {
        if( isStopped || ( isPaused && ! isOnPrint ) ) return;
        if (PaymentController.DEBUG) Log.d(getLogTag(), "onPrintDataCancelled");
    }

    /**
     * Blocks the calling thread until a print result arrives; the loop has no timeout of its own
     * and ends only on a result or an interrupt. When the reader is stopped it returns
     * PRINTER_ERROR at once without touching the device.
     */
    public PaymentController.PrintResult printText(String text, Layout.Alignment alignment) {

        if (isStopped) return PaymentController.PrintResult.PRINTER_ERROR;
        if (PaymentController.DEBUG) Log.d(getLogTag(), "printText: " + text + " | " + alignment );

        // reset drops earlier content, so each call prints only this text in the monospace paint
        // set by the constructor.
        textBuilder.reset();
        textBuilder.addText(text, alignment, plainPaint);

        // The old result is cleared before startPrint so a previous call's answer cannot end this
        // wait, and isOnPrint must be set before startPrint so the first callbacks are routed to
        // this print.
        printerResponse = null;
        isOnPrint = true;

        deviceController.startPrint(1, 120);

        synchronized (printerResponseMonitor) {
            // The loop re-checks printerResponse, which covers both a result stored before the
            // wait begins and a spurious wakeup.
            while (printerResponse == null) {
                try {
                    printerResponseMonitor.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the wait, and catching InterruptedException clears the
                    // thread's interrupted flag; a response that is still null becomes
                    // PRINTER_ERROR below.
                    break;
                }
            }
        }

        // Cleared so that later callbacks go back to the base-class path.
        isOnPrint = false;

        return printerResponse == null ? PaymentController.PrintResult.PRINTER_ERROR : printerResponse;
    }

    /**
     * Stacks text layouts and images vertically into one bitmap of fixed width; totalHeight is the
     * running sum of the item heights and becomes the bitmap height.
     */
    private static class BitmapReceiptBuilder {
        protected int totalHeight = 0;
        /**
         * Static, so every builder shares this width; text wraps at it, and the canvas clips any
         * image that is wider.
         */
        protected static int totalWidth = 384; // receipt width in pixels

        protected enum Type {
            Text,
            Image
        }

        private class Data {
            public Type type;
            public Bitmap image;
            public StaticLayout textLayout;
        }

        public enum TextAlignment {
            ALIGN_NORMAL,
            ALIGN_CENTER,
            ALIGN_OPPOSITE
        }

        class TextProperties {
            public String typeFace;
            public int textSize;

            public TextProperties(String typeFace, int textSize) {
                this.typeFace = typeFace;
                this.textSize = textSize;
            }
        }

        protected ArrayList<Data> dataList;

        public BitmapReceiptBuilder() {
            reset();
        }

        public void reset() {
            dataList = new ArrayList<>();
            totalHeight = 0;
        }

        /**
         * Decodes NO_WRAP Base64 into a Bitmap; the data must decode to an image, because the
         * overload below reads the bitmap's height.
         */
        public void addImage(String base64data) {
            byte[] decodedString = Base64.decode(base64data, Base64.NO_WRAP);
            Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            addImage(bmp);
        }

        public void addImage(Bitmap bmp) {
            Data data = new Data();
            data.type = Type.Image;
            data.image = bmp;
            dataList.add(data);
            totalHeight += bmp.getHeight();
        }

        /**
         * Builds a paint from the typeface family name at NORMAL style and the given size, maps
         * the builder's alignment to the matching Layout.Alignment, then delegates.
         */
        public void addText(String text, TextAlignment alignment, TextProperties properties) {
            TextPaint paint = new TextPaint();
            paint.setTypeface(Typeface.create(properties.typeFace, Typeface.NORMAL));
            paint.setTextSize(properties.textSize);
            Layout.Alignment textAlignment = Layout.Alignment.ALIGN_NORMAL;
            if (alignment.equals(TextAlignment.ALIGN_NORMAL)) {
                textAlignment = Layout.Alignment.ALIGN_NORMAL;
            } else if (alignment.equals(TextAlignment.ALIGN_CENTER)) {
                textAlignment = Layout.Alignment.ALIGN_CENTER;
            } else if (alignment.equals(TextAlignment.ALIGN_OPPOSITE)) {
                textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
            }
            addText(text, textAlignment, paint);
        }

        public void addText(String text, Layout.Alignment alignment, TextPaint paint) {
            Data data = new Data();
            data.type = Type.Text;
            // The StaticLayout wraps the text at totalWidth with spacing multiplier 1.0, extra
            // spacing 1.0 and no font padding, and its height is added to totalHeight.
            data.textLayout = new StaticLayout(text, paint, totalWidth, alignment, 1.0f, 1.0f, false);
            dataList.add(data);
            totalHeight += data.textLayout.getHeight();
        }

        /**
         * Each item is drawn at the canvas origin, and the canvas then moves down by that item's
         * height. For example, a 40 px text followed by a 100 px image gives a 140 px bitmap with
         * the image starting at y=40. With no items totalHeight is 0, and createBitmap throws
         * IllegalArgumentException for a zero height.
         */
        public Bitmap getBitmap() {
            Bitmap img = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(img);
            int height = 0;
            for (Data data : dataList) {
                if (data.type.equals(Type.Text)) {
                    data.textLayout.draw(canvas);
                    height = data.textLayout.getHeight();
                } else if (data.type.equals(Type.Image)) {
                    canvas.drawBitmap(data.image, 0, 0, (Paint) null);
                    height = data.image.getHeight();
                }
                canvas.translate(0, height);
            }
            return img;
        }
    }

    /**
     * Raw printer command byte sequences; onRequestPrintData writes INIT and POWER_ON before the
     * image command and POWER_OFF after it.
     */
    private static class KeyWord {
        public static byte[] INIT = new byte[]{27,64};
        public static byte[] POWER_ON = new byte[]{27,61,(byte)0x01};
        public static byte[] POWER_OFF = new byte[]{27,61,(byte)0x02};
        public static byte[] NEW_LINE = new byte[]{'\n'};
        public static byte[] ALIGN_LEFT = new byte[]{27, 'a', 0x00};
        public static byte[] ALIGN_CENTER = new byte[]{27, 'a', 0x01};
        public static byte[] ALIGN_RIGHT = new byte[]{27, 'a', 0x02};
        public static byte[] EMPHASIZE_ON = new byte[] { 27, 'E', 1 };
        public static byte[] EMPHASIZE_OFF = new byte[] { 27, 'E', 0 };
        public static byte[] FONT_5X8 = new byte[] { 27, 'M', 0 };
        public static byte[] FONT_5X12 = new byte[] { 27, 'M', 1 };
        public static byte[] FONT_8X12 = new byte[] { 27, 'M', 2 };
        public static byte[] FONT_10X18 = new byte[] { 27, 'M', 3 };
        public static byte[] FONT_SIZE_0 = new byte[] { 0x1D, '!', 0 };
        public static byte[] FONT_SIZE_1 = new byte[] { 0x1D, '!', 17 };
        public static byte[] CHAR_SPACING_0 = new byte[] { 0x1B, ' ', 0 };
        public static byte[] CHAR_SPACING_1 = new byte[] { 0x1B, ' ', 1 };
        public static byte[] TAB = new byte[] { 'H', 'T' };
        public static byte[] SET_TABS = new byte[] { 27, 'D' };
    }
}

/*
 * Checks that SignatureView records a finger stroke and exports it as a PNG the size of the view.
 * The view is placed in an activity and laid out at exactly 400 by 200, and the touch events are
 * given straight to onTouchEvent, so the test needs no input dispatch.
 */
package ibox.pro.sdk.external.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureViewTest {
    @Test
    public void drawsAStrokeAndGivesItsPng() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        SignatureView view = new SignatureView(activity);
        frame.addView(view);
        activity.setContentView(frame);
        // Exact measure specs fix the view at 400 by 200, the size the exported bitmap is expected
        // to have.
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 400, 200);
        // A view with no strokes reports empty.
        assertTrue(view.isEmpty());

        long start = SystemClock.uptimeMillis();
        // The stroke starts at (50, 100), and the twelve moves go 25 px right every 20 ms,
        // alternating y between 110 and 100, so the last move ends at x = 350, where the finger
        // lifts.
        view.onTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int i = 1; i <= 12; i++) {
            view.onTouchEvent(MotionEvent.obtain(start, start + 20 * i, MotionEvent.ACTION_MOVE, 50 + 25 * i, 100 + (i % 2) * 10, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(start, start + 260, MotionEvent.ACTION_UP, 350, 100, 0));

        assertFalse(view.isEmpty());
        byte[] bytes = view.getBitmapByteArray();
        // A PNG file starts with one byte followed by the letters "PNG", so bytes 1 to 3 identify
        // the format.
        assertEquals("PNG", new String(bytes, 1, 3));
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(400, png.getWidth());
        assertEquals(200, png.getHeight());
    }
}

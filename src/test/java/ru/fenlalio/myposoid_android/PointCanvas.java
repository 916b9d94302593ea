// Stand-in for the renderer, for the start command: Robolectric's legacy graphics (what runs here on Arm and x86
// alike) keeps a canvas's bitmap but draws no points into it. This draws Canvas.drawPoint, the call SignatureView
// draws with, as a round dot of the paint's stroke width and colour; everything else stays as Robolectric has it.
package ru.fenlalio.myposoid_android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Canvas.class, isInAndroidSdk = false)
public class PointCanvas extends ShadowLegacyCanvas {
    @Implementation
    protected void drawPoint(float x, float y, Paint paint) {
        Bitmap bitmap = ReflectionHelpers.getField(this, "targetBitmap");
        float radius = Math.max(paint.getStrokeWidth(), 1) / 2;
        for (int py = Math.max(0, (int) (y - radius)); py < Math.min(bitmap.getHeight(), y + radius + 1); py++) {
            for (int px = Math.max(0, (int) (x - radius)); px < Math.min(bitmap.getWidth(), x + radius + 1); px++) {
                float dx = px + 0.5f - x, dy = py + 0.5f - y;
                if (dx * dx + dy * dy <= radius * radius) bitmap.setPixel(px, py, paint.getColor());
            }
        }
    }
}

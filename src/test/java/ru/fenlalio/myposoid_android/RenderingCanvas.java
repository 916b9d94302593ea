// Stand-in for the renderer, for the start command: Robolectric's legacy graphics (what runs here on Arm and x86
// alike) keeps a canvas's bitmap but draws nothing into it. This draws the calls that the project's own drawing
// makes: Canvas.drawPoint (SignatureView) as a round dot of the paint's stroke width and colour, and the text of
// drawText and drawTextRun (the receipt that the WisePad 2 Plus handler lays out) with the JDK's own headless
// text rendering at the paint's size and colour. Everything else stays as Robolectric has it.
package ru.fenlalio.myposoid_android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

@Implements(value = Canvas.class, isInAndroidSdk = false)
public class RenderingCanvas extends ShadowLegacyCanvas {
    private Bitmap target() {
        return ReflectionHelpers.getField(this, "targetBitmap");
    }

    @Implementation
    protected void drawPoint(float x, float y, Paint paint) {
        Bitmap bitmap = target();
        if (bitmap == null) return;
        float radius = Math.max(paint.getStrokeWidth(), 1) / 2;
        for (int py = Math.max(0, (int) (y - radius)); py < Math.min(bitmap.getHeight(), y + radius + 1); py++) {
            for (int px = Math.max(0, (int) (x - radius)); px < Math.min(bitmap.getWidth(), x + radius + 1); px++) {
                float dx = px + 0.5f - x, dy = py + 0.5f - y;
                if (dx * dx + dy * dy <= radius * radius) bitmap.setPixel(px, py, paint.getColor());
            }
        }
    }

    @Implementation
    protected void drawText(String text, float x, float y, Paint paint) {
        render(text, x, y, paint);
    }

    @Implementation
    protected void drawText(String text, int start, int end, float x, float y, Paint paint) {
        render(text.substring(start, end), x, y, paint);
    }

    @Implementation
    protected void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        render(text.subSequence(start, end).toString(), x, y, paint);
    }

    @Implementation
    protected void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        render(new String(text, index, count), x, y, paint);
    }

    @Implementation
    protected void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y,
                               boolean isRtl, Paint paint) {
        render(text.subSequence(start, end).toString(), x, y, paint);
    }

    @Implementation
    protected void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y,
                               boolean isRtl, Paint paint) {
        render(new String(text, index, count), x, y, paint);
    }

    /** The text at the baseline (x, y), each pixel that the JDK's rendering covers set to the paint's colour. */
    private void render(String text, float x, float y, Paint paint) {
        Bitmap bitmap = target();
        if (bitmap == null || text.trim().isEmpty()) return;
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // Robolectric's copy of a layout's paint loses its size and colour: 24 px and black then
        float size = paint.getTextSize() > 0 ? paint.getTextSize() : 24;
        int color = (paint.getColor() >>> 24) == 0 ? 0xFF000000 : paint.getColor();
        graphics.setFont(new Font(Font.SANS_SERIF, paint.isFakeBoldText() ? Font.BOLD : Font.PLAIN, Math.round(size)));
        graphics.drawString(text, x, y);
        graphics.dispose();
        for (int py = 0; py < image.getHeight(); py++) {
            for (int px = 0; px < image.getWidth(); px++) {
                if ((image.getRGB(px, py) >>> 24) >= 128) bitmap.setPixel(px, py, color);
            }
        }
    }
}

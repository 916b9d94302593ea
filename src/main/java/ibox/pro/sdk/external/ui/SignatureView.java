/*
 * Captures a finger-drawn signature into an offscreen ARGB bitmap that onDraw simply copies to the
 * screen. Touch events are turned into timestamped points; each group of four points becomes a
 * cubic Bezier curve that is drawn as a run of dots. The stroke thickens when the finger moves
 * slowly and thins when it moves fast. onSizeChanged creates or rescales the bitmap and canvas
 * that onTouchEvent, addPoint and erase draw into, so the view must be laid out before touches or
 * erase arrive. The finished drawing can be read back as a Bitmap or as PNG bytes.
 */
package ibox.pro.sdk.external.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents the signature view.
 */
public class SignatureView extends View {

    private int color = Color.BLACK;

    private Paint mPaintPen,
            mPaintBorder;

    private Bitmap mBitmap;

    private Canvas mCanvas;

    private float currentX,
            currentY;

    /**
     * Width at the end of the previous curve, used as the start width of the next one so that
     * joined segments have no jump in thickness; it is not reset between strokes.
     */
    private float mLastWidth = 2.5f;

    /**
     * Index in mPoints of the first point of the next curve to draw; it advances by 3 so that each
     * curve starts on the end point of the one before.
     */
    private int mIndex = 0;

    /**
     * mDynamicalWidth is the border stroke width and also feeds the dash-length calculation in
     * onSizeChanged.
     */
    private final float mDynamicalWidth,
            mDash;

    private ArrayList<Point> mPoints = new ArrayList<>();

    private boolean mEmpty = true;

    /**
     * Bounding box of touch points that fall inside the canvas, reset on every onMeasure to an
     * inverted box (top-left at the full size, bottom-right at 0,0) so the first point sets both
     * corners.
     */
    private Point mTopLeftCrop,
            mBottomRightCrop;

    /**
     * Contains device display metrics.
     */
    private DisplayMetrics dm;

    public SignatureView(Context cntx) {
        this(cntx, null);
    }

    public SignatureView(Context cntx, AttributeSet attrs) {
        this(cntx, attrs, 0);
    }

    public SignatureView(Context cntx, AttributeSet attrs, int defStyleAttr) {
        super(cntx, attrs, defStyleAttr);
        this.setFocusable(true);
        mPaintPen = new Paint();
        mPaintPen.setAntiAlias(true);
        mPaintPen.setColor(color);
        mPaintPen.setStrokeWidth(5);
        mPaintPen.setStrokeJoin(Paint.Join.ROUND);
        mPaintPen.setStrokeCap(Paint.Cap.ROUND);

        currentX = currentY = Float.NaN;

        mDynamicalWidth = 5;
        mDash = 10;
        // border
        mPaintBorder = new Paint();
        mPaintBorder.setColor(Color.BLACK);
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setStrokeWidth(mDynamicalWidth);
        mPaintBorder.setAntiAlias(true);

        dm = getResources().getDisplayMetrics();
    }

    /**
     * Creates the backing bitmap lazily at the current view size if no layout has provided one
     * yet, then draws the curve into it.
     */
    private void addCasteljau(Casteljau casteljau, float start, float end) {
        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
        casteljau.draw(mCanvas, mPaintPen, start, end);
    }

    /**
     * Each corner moves only outward and only for coordinates between 0 and the canvas size, so
     * points dragged off the view do not widen the box. Needs onMeasure and mCanvas to have been
     * set first.
     */
    private void addPoint(Point point) {
        if ((point.getX() < mTopLeftCrop.getX()) && (point.getX() >= 0)) {
            mTopLeftCrop.setX(point.getX());
        }
        if ((point.getY() < mTopLeftCrop.getY()) && (point.getY() >= 0)) {
            mTopLeftCrop.setY(point.getY());
        }
        if ((point.getX() > mBottomRightCrop.getX()) && (point.getX() <= mCanvas.getWidth())) {
            mBottomRightCrop.setX(point.getX());
        }
        if ((point.getY() > mBottomRightCrop.getY()) && (point.getY() <= mCanvas.getHeight())) {
            mBottomRightCrop.setY(point.getY());
        }
        mPoints.add(point);
        drawPoints();
    }

    /**
     * Wipes the backing canvas to fully transparent pixels; this only happens when mEmpty is true.
     */
    private void clear() {
        if (mCanvas != null && mEmpty) {
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            mEmpty = true;
            invalidate();
        }
    }

    public void setColor(int color) {
        this.color = color;
        mPaintPen.setColor(color);
    }

    public int getColor() {
        return color;
    }

    /**
     * Clear signature image.
     */
    public void erase() {
        // Needs a bitmap, so it can only be called after the view has been laid out or drawn on.
        mBitmap.eraseColor(0x00000000);
        mEmpty = true;
        invalidate();
    }

    private void drawPoints() {
        // Draws at most one curve per call, and only once four unused points exist: with mIndex 0
        // it uses points 0 to 3, then mIndex becomes 3, and the next curve waits until seven
        // points are stored.
        if (mPoints.size() >= 4 && mIndex + 4 <= mPoints.size()) {


            Point p0 = mPoints.get(mIndex),
                    p1 = mPoints.get(mIndex + 1),
                    p2 = mPoints.get(mIndex + 2),
                    p3 = mPoints.get(mIndex + 3);
            final Casteljau casteljau = new Casteljau(p0, p1, p2, p3);
            casteljau.setColor(Color.GREEN);

            // Velocity is pixels per millisecond from p0 to p3, so width is inversely proportional
            // to speed; for example, 40 px in 20 ms gives velocity 2 and width 8 / 2 = 4, which
            // every branch of normalizeWidth keeps as is.
            final float width = normalizeWidth(8.0f / p3.velocityFrom(p0));
            addCasteljau(casteljau, mLastWidth, width);
            invalidate();
            mLastWidth = width;
            mIndex += 3;
            mEmpty = false;

        }

    }

    public boolean isEmpty() {
        return mEmpty;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public byte[] getBitmapByteArray() {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // PNG is lossless, so the quality value 100 has no effect on the output; mBitmap must
            // already exist.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            return os.toByteArray();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mBitmap != null) {
            // Strokes are never drawn on the view canvas directly; everything lives in mBitmap and
            // is copied here on each invalidate.
            canvas.drawBitmap(mBitmap, 0, 0, mPaintPen);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Rebuilding the crop box here means any measure pass starts a new bounding box even if
        // the drawing itself is kept.
        mTopLeftCrop = new Point(width, height);
        mBottomRightCrop = new Point(0, 0);
        setMeasuredDimension(width, height);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bitmap is rebuilt on first layout, on every size change outside portrait, and whenever
        // its size no longer matches the view. The previous drawing is then scaled into the new
        // bitmap, so the signature survives rotation.
        if (mCanvas == null || getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT
                || mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
            Bitmap myBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(myBmp);


            // Perimeter of the canvas inset by the border width, split into a whole number of
            // dash-gap pairs; for 400 by 300 it is (700 - 10) * 2 = 1380, ratio = round(1380 / 40)
            // = 35, and each dash and gap is 10 * 1380 / 1400, about 9.86.
            float rectLenght = (((mCanvas.getWidth() + mCanvas.getHeight()) - 2 * mDynamicalWidth) * 2);
            float ratio = (float) Math.round(rectLenght / (4 * mDash));
            float pathEffectVal = mDash * rectLenght / (ratio * (4 * mDash));
            float[] dashEffect = {pathEffectVal, pathEffectVal};

            // Runs on the new, still blank canvas, before the old bitmap is scaled into it.
            clear();

            if (mBitmap != null) {

                Rect rectNew = new Rect(0, 0, mCanvas.getWidth(), mCanvas.getHeight());
                // Stretches the whole old bitmap into the full new bounds, so the signature keeps
                // its place relative to the view but may change aspect ratio.
                mCanvas.drawBitmap(mBitmap, null, rectNew, null);

            }
            mBitmap = myBmp;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_DOWN) {
            currentX = event.getX();
			currentY = event.getY();

            // Screens smaller than about 330 by 490 in either orientation get a thinner 3 px
            // starting dot, and screens above 300 dpi get an 8 px dot; the pen is put back to 5
            // afterwards because the same Paint is used for curves.
            if ((dm.heightPixels < 330 && dm.widthPixels < 490) || (dm.heightPixels < 490 && dm.widthPixels < 330)) {
                mPaintPen.setStrokeWidth(3);
                mCanvas.drawPoint(currentX, currentY, mPaintPen); // print a point on action down
                mPaintPen.setStrokeWidth(5);
            } else if(dm.densityDpi > 300) {
                mPaintPen.setStrokeWidth(8);

                mCanvas.drawPoint(currentX, currentY, mPaintPen); // print a point on action down
                mPaintPen.setStrokeWidth(5);
            } else {
                mCanvas.drawPoint(currentX, currentY, mPaintPen); // print a point on action down
            }
            addPoint(new Point(currentX, currentY, event.getEventTime()));

            // Stops a scrolling parent from taking over the gesture while the user signs; it is
            // released again on UP or CANCEL.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Runs on every event, so a DOWN with enough points left over can still draw a pending
        // curve.
        drawPoints();
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {

            // MOVE events batch intermediate samples; adding each historical point with its own
            // timestamp keeps curves smooth and velocities accurate during fast strokes.
            for (int i = 0; i < event.getHistorySize(); i++) {
                addPoint(new Point(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i)));
            }

            addPoint(new Point(event.getX(), event.getY(), event.getEventTime()));

        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Ending a stroke drops the collected points and resets mIndex so the next stroke does
            // not join the last one with a curve.
            currentX = currentY = Float.NaN;
            mPoints.clear();
            mIndex = 0;
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mPoints.clear();
        }

        invalidate();
        return true;
    }

    private Point getCropBottomRight() {
        return mBottomRightCrop;
    }

    private Point getCropTopLeft() {
        return mTopLeftCrop;
    }

    /**
     * Clamping depends on the screen class chosen as in onTouchEvent. Over-range values are
     * replaced by a value below the limit rather than the limit itself; for example, in the
     * default branch 6 becomes 4.5 and 1.5 becomes 3.0.
     */
    private float normalizeWidth(float width) {

        if ((dm.heightPixels < 330 && dm.widthPixels < 490) || (dm.heightPixels < 490 && dm.widthPixels < 330)) {
            if (width > 5)
                width = 4;
            if (width <= 0.1f) {
                width = 0.1f;
            }
        } else if ((dm.densityDpi > 300)) {
            if (width > 11)
                width = 10;
            if (width < 4)
                width = 5;
        } else {
            if (width > 5.5f)
                width = 4.5f;
            if (width < 2.0f)
                width = 3.0f;
        }
		return width;
	}

    /**
     * Touch sample with an event timestamp in milliseconds, which velocityFrom needs.
     */
    private class Point {
        float x,
                y;
        private long time;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Point(float x, float y, long time) {
            this.x = x;
            this.y = y;
            this.time = time;
        }

        protected float distanceTo(Point point) {
            float dx = x - point.getX();
            float dy = y - point.getY();

            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        public long getTime() {
            return time;
        }

        public float getX() {

            return x;
        }

        public float getY() {

            return y;
        }

        public void setX(float y) {
            x = y;
        }

        public void setY(float x) {
            y = x;
        }

        /**
         * Divides straight-line distance by the difference in event times, giving pixels per
         * millisecond; the receiver should be the later point.
         */
        public float velocityFrom(Point point) {
            return this.distanceTo(point) / (this.time - point.time);
        }
    }

    /**
     * One cubic Bezier segment defined by four consecutive touch points, rendered as closely
     * spaced dots instead of a path so the width can change along the curve.
     */
    private class Casteljau {
        private int accuracyDraw,
                mColor;

        private Point startPoint,
                controlPointOne,
                controlPointTwo,
                endPoint;

        public Casteljau(Point pointStart, Point controlPointOne, Point controlPointTwo, Point pointEnd) {

            startPoint = pointStart;
            this.controlPointOne = controlPointOne;
            this.controlPointTwo = controlPointTwo;
            this.endPoint = pointEnd;


            // Step count is the length of the control polygon truncated to an int, roughly one dot
            // per pixel of travel; for example, sides of 10.4, 12.2 and 8.1 give 30 dots, and a
            // polygon shorter than 1 pixel draws nothing.
            accuracyDraw = (int) (pointStart.distanceTo(controlPointOne) + controlPointOne.distanceTo(controlPointTwo) + controlPointTwo.distanceTo(pointEnd));
        }

        public void draw(Canvas canvas,
                         Paint paint,
                         float fromWidth,
                         float toWidth) {

            final float originalWidth = paint.getStrokeWidth();

            final float widthDelta = toWidth - fromWidth;

            // t runs from 0 up to (n - 1) / n, so the end point itself is left for the next
            // segment, whose first dot sits there.
            for (int i = 0; i < accuracyDraw; i++) {
                final float t = (float) i / (float) accuracyDraw;
                final float tt = (float) Math.pow(t, 2);
                final float ttt = (float) Math.pow(t, 3);
                final float u = 1.0f - t;
                final float uu = (float) Math.pow(u, 2);
                final float uuu = (float) Math.pow(u, 3);
                final float px = uuu * startPoint.x
                        + 3 * uu * t * getControlPointOne().x
                        + 3 * u * tt * getControlPointTwo().x
                        + ttt * endPoint.x;
                final float py = uuu * startPoint.y
                        + 3 * uu * t * getControlPointOne().y
                        + 3 * u * tt * getControlPointTwo().y
                        + ttt * endPoint.y;
                // Width follows t cubed, so it stays near fromWidth for most of the segment and
                // moves toward toWidth near the end.
                paint.setStrokeWidth(fromWidth + ttt * widthDelta);
                canvas.drawPoint(px, py, paint);
            }

            // Restores the width the caller set, since the Paint is shared with the view's other
            // drawing.
            paint.setStrokeWidth(originalWidth);
        }

        public int getColor() {
            return mColor;
        }

        public Point getControlPointOne() {
            return controlPointOne;
        }

        public Point getControlPointTwo() {
            return controlPointTwo;
        }

        public int getDrawSteps() {
            return accuracyDraw;
        }

        public Point getEndPoint() {
            return endPoint;
        }

        public Point getStartPoint() {
            return startPoint;
        }

        public void setColor(int color) {
            mColor = color;
        }

        public void setControlPointOne(Point point) {
            controlPointOne = point;
        }

        public void setControlPointTwo(Point point) {
            controlPointTwo = point;
        }

        public void setAccuracy(int accuracy) {
            accuracyDraw = accuracy;
        }

        public void setEndPoint(Point point) {
            endPoint = point;
        }

        public void setStartPoint(Point point) {
            startPoint = point;
        }
    }
}

/*
 * Draws a row of page-indicator dots: indicatorNum gray outlined circles spaced LEN apart, plus
 * one filled white circle that slides along them by offSet. refreshIndictor sets the dot count,
 * recomputes PIVOT_X so the row is centred on the display width, turns the page position and
 * scroll fraction into offSet, and asks for a redraw.
 */
package com.tormerix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * 视图指示器
 */
public class IndicatorView extends View {

	private Paint mPaint;// 画笔
	private Paint mForePaint;// 画笔
	private int indicatorNum;// 视图个数
	private float PIVOT_X = 30;//起始位置X位置
	private float PIVOT_Y = 30;//起始位置Y位置
	private float RADIUS = 8;//半径
	/**
	 * Evaluated once from the initial RADIUS of 8, so it is 24.
	 */
	private float LEN = 3*RADIUS;//间距

	private float offSet;// 左右滑动的时候记录偏移值
	private Context context;

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.GRAY);
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(1);

		mForePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mForePaint.setColor(Color.WHITE);
		// indicatorNum is still 0 at this point, so refreshIndictor computes PIVOT_X again once
		// the count is known.
		getX(context);
	}

	private void getX(Context context) {
		WindowManager WM = (WindowManager)
				context.getSystemService(Context.WINDOW_SERVICE);
		Display d = WM.getDefaultDisplay();
		DisplayMetrics maximum = new DisplayMetrics();
		d.getMetrics(maximum);
		int wid = maximum.widthPixels;
		// For example, a 1080-pixel width with 4 dots gives (1080 - 3*24 - 16)/2 = 496.
		PIVOT_X  = (wid - (indicatorNum - 1)*LEN-RADIUS*2)/2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (int i = 0; i < indicatorNum; i++) {
			canvas.drawCircle(PIVOT_X+i*3*RADIUS, PIVOT_Y, RADIUS, mPaint);
		}

		canvas.drawCircle(PIVOT_X+offSet, PIVOT_Y, RADIUS, mForePaint);

	}

	/**
	 * 刷新指示器的实时位置
	 */
	public void refreshIndictor(int position, float positionOffset, int i) {
		indicatorNum = i;
		getX(context);
		// For example, position 1 with offset 0.5 gives 24 + 12 = 36, which puts the white dot
		// halfway between the second and third outlines.
		offSet = LEN * position + LEN * positionOffset;
		this.invalidate();
	}
}

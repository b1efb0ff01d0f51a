/*
 * Stand-in for faizmalkani's FloatingActionButton (com.faizmalkani.floatingactionbutton.FloatingActionButton).
 * A round button: a filled circle in the colour given to setColor(), with the drawable given to
 * setDrawable() centred on it. Clicks come from View. With wrap_content it is 56dp across.
 */
package com.faizmalkani.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class FloatingActionButton extends View {
	private static final int SIZE_DP = 56;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable mDrawable;

	public FloatingActionButton(Context context) {
		super(context);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public void setColor(int argb) {
		mPaint.setColor(argb);
		invalidate();
	}

	public void setDrawable(Drawable drawable) {
		mDrawable = drawable;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (SIZE_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		canvas.drawCircle(cx, cy, Math.min(cx, cy), mPaint);
		if (mDrawable != null) {
			int w = mDrawable.getIntrinsicWidth() < 0 ? getWidth() / 2 : Math.min(mDrawable.getIntrinsicWidth(), getWidth());
			int h = mDrawable.getIntrinsicHeight() < 0 ? getHeight() / 2 : Math.min(mDrawable.getIntrinsicHeight(), getHeight());
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			mDrawable.setBounds(left, top, left + w, top + h);
			mDrawable.draw(canvas);
		}
	}
}

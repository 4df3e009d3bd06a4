package com.zaltero.wqzsClient.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that can draw a red mark circle near its top right corner,
 * sized relative to the view width.
 */
public class IconView extends ImageView {
	private static float IV_RATIO = 0.8f; // center x ratio in view base on the IconView width
	private static int IV_FACTOR_LARGE = 10; // circle radius divisor of the IconView width
	private static int IV_FACTOR_SMALL = 16;

	private Paint mCirclePaint;

	private float mCenterX;

	private float mCenterY;

	private float mCircleRadius;

	private int mCircleRadiusFactor;

	private boolean mIsNeedMark;

	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setStyle(Paint.Style.FILL);
		mCirclePaint.setColor(Color.RED);

		mIsNeedMark = false;
        mCircleRadiusFactor = IV_FACTOR_SMALL;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Places the mark near the top-right. For a 100x100 view the centre is about (80, 20).
		mCenterX = w * IV_RATIO;
		mCenterY = h * (1 - IV_RATIO);
		// Integer division happens before the conversion to float. For w = 100 the radius is 6
		// with the small divisor 16 and 10 with the large divisor 10.
		mCircleRadius = w/mCircleRadiusFactor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mIsNeedMark) {
			canvas.drawCircle(mCenterX, mCenterY, mCircleRadius, mCirclePaint);
		}
	}

	/**
	 * Redraws at once so the mark appears or disappears straight away.
	 */
	public void setMark(boolean isMark) {
		this.mIsNeedMark = isMark;
		this.invalidate();
	}

    /**
     * The new divisor is used only from the next onSizeChanged, and it does not redraw. Call it
     * before layout.
     */
    public void setRadiusLargeStyle(boolean isLarge) {
        this.mCircleRadiusFactor = isLarge ? IV_FACTOR_LARGE : IV_FACTOR_SMALL;
    }
}

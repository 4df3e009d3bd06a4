/*
 * Sizes its caption, circle and icon from the view width on each size change, scaled against a
 * 1080-pixel reference, and draws them in onDraw from the stored positions. setText and setIcon
 * remeasure and redraw, and toggle flips the fill state that isToggleOn reports back to the click
 * handler.
 */
package com.zaltero.wqzsClient.call;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * ImageView that draws a caption below a circle, outlined when off and filled light gray when on,
 * with an optional icon centred in it. Positions are set in onSizeChanged; setText re-centres the
 * caption.
 */
public class CircularToggleButtonView extends ImageView
{
	/**
	 * Pixel values for a view 1080 wide; onSizeChanged scales each one by the real width over
	 * 1080.
	 */
	private static final int CTB_TEXT_DISTANCE_TO_CIRCLE = 50;
	private static final int CTB_TEXT_DIMENSION = 30*4 + 10;
	private static final int CTB_CIRCLE_THICKNESS = 20;

	private boolean mIsToggleOn;
	
	private Paint mPaintToggleOn;
	private Paint mPaintToggleOff;
	
	private TextPaint mTextPaint;
	/**
	 * Holds only the font's bottom metric, the extent below the baseline, not the full line
	 * height.
	 */
	private float mTextHeight;
	private float mTextWidth;

	private float mCircleX;
	private float mCircleY;
	
	private float mCircleRadius;
	private float mCircleThickness;
	private float mTextX;
	private float mTextY;
	private float mTextDimension;
	private float mTextDistanceToCircle;

	private String mText;

	private Drawable mIcon;
	private float mIconWidth;
	private float mIconHeight;
	
	private Context mContext;
	
	public CircularToggleButtonView(Context context) {
		super(context);
		mContext = context;

		init(null, 0);
	}

	public CircularToggleButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		init(attrs, 0);
	}

	public CircularToggleButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		init(attrs, defStyle);
	}

	/**
	 * The radius stays 0 until onSizeChanged, so no circle is drawn before the first layout.
	 */
	private void init(AttributeSet attrs, int defStyle) {

		Log.v("wqzsClient","CTB : init");

		mIsToggleOn = false;

		mTextPaint = new TextPaint();
		mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		mTextPaint.setColor(Color.WHITE);

		mPaintToggleOff = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintToggleOff.setStyle(Paint.Style.STROKE);
		mPaintToggleOff.setColor(Color.WHITE);
		mCircleThickness = 0;

		mPaintToggleOn = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintToggleOn.setStyle(Paint.Style.FILL);
		mPaintToggleOn.setColor(Color.LTGRAY);

		mCircleY = 0;
		mCircleX = 0;
		mCircleRadius = 0;
		
		mText = "";
		calculateTextDemension();
	}
	
	private void calculateTextDemension()
	{
		mTextWidth = mTextPaint.measureText(mText);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		mTextHeight = fm.bottom ;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The text is drawn first and the icon last, so the icon sits on top of the filled circle.
		super.onDraw(canvas);

	
		// text
		canvas.drawText(mText,mTextX, mTextY, mTextPaint);

		//circle
		if ( mIsToggleOn )
			canvas.drawCircle(mCircleX, mCircleY, mCircleRadius, mPaintToggleOn);
		else
			canvas.drawCircle(mCircleX, mCircleY, mCircleRadius, mPaintToggleOff);

		// Draw the icon centered in the circle.
		if (mIcon != null) {
			// Bounds are recomputed on every draw, so the icon stays centred when the circle moves
			// after a resize.
			mIcon.setBounds((int) (mCircleX - mIconWidth/2),(int) (mCircleY - mIconHeight/2),(int) (mCircleX + mIconWidth /2),(int) (mCircleY + mIconHeight/2));
			mIcon.draw(canvas);
		}
		 
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        Log.v("wqzsClient","CTB : w = " + w + " h = "+ h );
     
        
        //resize font relative to a 1080 wide reference.
        mTextDimension = w*CTB_TEXT_DIMENSION/1080;
        // Integer arithmetic: w = 540 gives a text size of 540 * 130 / 1080 = 65, a gap of 25 and
        // a stroke of 10 pixels.
        mTextPaint.setTextSize(mTextDimension);
        calculateTextDemension();
        
        mTextDistanceToCircle = w*CTB_TEXT_DISTANCE_TO_CIRCLE/1080 ;
        
        // The circle centre is raised above mid-height by the gap and the text height, leaving
        // room for the caption below.
        mCircleX = w/2;
        mCircleY = h/2 - mTextDistanceToCircle - mTextHeight;
        
        mCircleThickness = w*CTB_CIRCLE_THICKNESS/1080;
        
        // Takes the smaller of the width and the height left after the caption, halves it and
        // subtracts a margin of w * 100 / 1080. With w = 540 and a tall view, that is 270 - 50 =
        // 220.
        mCircleRadius = Math.min(w, h- mTextDistanceToCircle - mTextHeight - mCircleThickness)/2 - w*100/1080;
        mPaintToggleOff.setStrokeWidth(mCircleThickness);

        //set the text x,y
        mTextX=(w-mTextWidth)/2;
        // The baseline is placed below the circle by its radius, stroke and the gap, so the
        // caption sits under the ring.
        mTextY=(h+mTextHeight)/2+ mCircleRadius + mCircleThickness + mTextDistanceToCircle;
        
        Log.v("wqzsClient","CTB :  mTextY =" + mTextY + " mCircleY =" + mCircleY + " mCircleRadius =" + mCircleRadius);

    }

	/**
	 * The measured width and the x position are updated, so new text stays centred.
	 */
	public void setText(String display)
	{
		mText = display;
		calculateTextDemension();
		// getWidth is 0 before layout, but onSizeChanged recomputes mTextX at that point.
		mTextX=(getWidth()-mTextWidth)/2;
		invalidate();
	}

	public void setIcon(int resId)
	{
		// The width comes from the drawable's minimum width and the height from its intrinsic
		// height.
		mIcon = this.getResources().getDrawable(resId);
        mIconWidth = mIcon.getMinimumWidth();
		mIconHeight = mIcon.getIntrinsicHeight();
		
		Log.v("wqzsClient","CTB : icon w = " + mIconWidth  + " h = " + mIconHeight);
		calculateTextDemension();
		invalidate();
	}

	/**
	 * Only flips the drawn state; callers read isToggleOn afterwards to act on it.
	 */
	public void toggle()
	{
		mIsToggleOn = !mIsToggleOn;
		invalidate();

	}
	public boolean isToggleOn()
	{
		return mIsToggleOn;
	}

}

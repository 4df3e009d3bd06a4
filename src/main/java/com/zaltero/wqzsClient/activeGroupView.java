/*
 * Custom view that draws one line of text, a group name or an info string, centred in its bounds.
 * The text size is scaled to the view width. A talking suffix can be added to or removed from the
 * text. Each touch release is forwarded to a pttFragment listener.
 */
package com.zaltero.wqzsClient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class activeGroupView extends View {
	private static final String AGV_IDLE_WORD = "";
	
	private pttFragment mListener;
	private String mActiveGroupName;
	private float mTextWidth;
	private float mTextHeight;
	private float mTextDimension;
	private TextPaint mTextPaint;
	private int mTextColor = Color.WHITE;
	private int mWidth, mHeight;
	private boolean mIsTalking;

	public activeGroupView(Context context) {
		super(context);
		init(null, 0);
	}

	public activeGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public activeGroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		mActiveGroupName = AGV_IDLE_WORD;
		mTextPaint = new TextPaint();
		mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		mTextPaint.setColor(mTextColor);
		setClickable(true);
	}

	/**
	 * Runs on every draw because the setters can change the text at any time; fm.bottom is the
	 * distance the font reaches below the baseline.
	 */
	private void invalidateTextPaintAndMeasurements() {
		mTextWidth = mTextPaint.measureText(mActiveGroupName);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		mTextHeight = fm.bottom;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Integer arithmetic scales the size against a 1080-pixel width. For example, w=720 gives
		// 36000/1080 = 33, with the fraction truncated.
		mTextDimension = (50 * w) / 1080;
		mTextPaint.setTextSize(mTextDimension);
		mWidth = w;
		mHeight = h;
	}
	
	public interface OnActiveGroupViewInteractionListener {

		public void onActiveGroupNameClicked();
	}
	
	public void setInteractionListener(pttFragment listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		// Fires on every release without checking where it happened; super.onTouchEvent still
		// processes the event afterwards.
		case MotionEvent.ACTION_UP:
			Log.d("wqzsClient", "activeGroupView : ACTION_UP mListener = " + mListener);
			if (mListener != null) {
				mListener.onActiveGroupNameClicked();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		invalidateTextPaintAndMeasurements();
		// The x value centres the measured width. The y value is the baseline: for h=100 and
		// fm.bottom=8 it is (100+8)/2 = 54.
		canvas.drawText(mActiveGroupName, (mWidth - mTextWidth) / 2,
				(mHeight + mTextHeight) / 2, mTextPaint);
	}
	
	private final String AGV_TALKING_WORD = " 您正在发言";
	public void setTalkingState(boolean isTalking) {
		mIsTalking = isTalking;
		if (mIsTalking) {
			// The contains check stops the suffix from being appended twice on repeated calls.
			if (!mActiveGroupName.contains(AGV_TALKING_WORD)) {
				mActiveGroupName += AGV_TALKING_WORD;
			}
		} else {
			if (mActiveGroupName.contains(AGV_TALKING_WORD)) {
				// Cuts at the last occurrence, dropping the suffix and anything after it.
				mActiveGroupName = mActiveGroupName.substring(0, mActiveGroupName.lastIndexOf(AGV_TALKING_WORD));
			}
		}
		invalidate();
	}
	
	public void setGroupName(String groupName) {
		// A null name is ignored, unlike in setInfoStr. Replacing the name also drops any talking
		// suffix until setTalkingState(true) is called again.
		if (groupName != null) {
			mActiveGroupName = groupName;
			invalidate();
		}
	}
	
	public void setInfoStr (String str) {
		mActiveGroupName = str;
		invalidate();
	}
}

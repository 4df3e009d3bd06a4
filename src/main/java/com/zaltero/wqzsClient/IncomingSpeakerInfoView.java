/*
 * Draws one centred line of text naming the current speakers. The add and delete methods keep two
 * lists free of duplicates, rebuild a display string by joining the entries with " 和 ", remeasure
 * the text and request a redraw. onSizeChanged scales the text size with the view width and
 * remeasures, and onDraw places the speaker string at the centre using the stored measurements.
 * Every change to a list or to the size therefore has to end in invalidateTextPaintAndMeasurements
 * so the drawn position matches the text.
 */
package com.zaltero.wqzsClient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class IncomingSpeakerInfoView extends View {
    private TextPaint mTextPaint;
    private float mTextWidth;
    private float mTextHeight;
    private float mTextDimension;
    private int mTextColor = Color.WHITE;

    private float mViewHeight;

    private String mSpeakerName;
    private String mSpeakerBelongingGroupName;

    /**
     * Kept free of nulls and duplicates by the add methods; insertion order is display order.
     */
    private List<String> mSpeakers;
    private List<String> mSpeakerBelongingGroups;

    public IncomingSpeakerInfoView(Context context) {
        super(context);
        init(null, 0);
    }

    public IncomingSpeakerInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public IncomingSpeakerInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mSpeakerName = "";
        mSpeakerBelongingGroupName = "";

        mSpeakers = new ArrayList<String>();
        mSpeakerBelongingGroups = new ArrayList<String>();

        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        // mTextDimension is still 0 here, so this first measurement uses size 0 until
        // onSizeChanged supplies a real size.
        invalidateTextPaintAndMeasurements();
    }

    private void invalidateTextPaintAndMeasurements() {
        mTextPaint.setTextSize(mTextDimension);
        mTextPaint.setColor(mTextColor);
        // Width comes from the speaker string only, which is what onDraw centres horizontally.
        mTextWidth = mTextPaint.measureText(mSpeakerName);

        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // bottom is the font's extent below the baseline.
        mTextHeight = fontMetrics.bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 显示发言人说话信息
        float textPosX = (getWidth() - mTextWidth) / 2;
        // textPosY is the baseline: height 200 and size 50 give (200 - 25) / 2 = 87.5; X for view
        // width 1080 and text width 300 is 390.
        float textPosY = (getHeight() - mTextDimension / 2) / 2;
        canvas.drawText(mSpeakerName, textPosX, textPosY, mTextPaint);
    }

    private void constructSpeakerBelongingGroupDisplayString() {
        mSpeakerBelongingGroupName = "";
        if (!mSpeakerBelongingGroups.isEmpty()) {
            mSpeakerBelongingGroupName = ">>>";
            for (String speakerGroupName : mSpeakerBelongingGroups) {
                mSpeakerBelongingGroupName += speakerGroupName;
                mSpeakerBelongingGroupName += " 和 ";
            }

            // Every name is followed by the separator, so its last occurrence is the trailing one:
            // [A, B] gives ">>>A 和 B 和 ", which is cut to ">>>A 和 B".
            int endIdx = mSpeakerBelongingGroupName.lastIndexOf(" 和 ");
            mSpeakerBelongingGroupName = mSpeakerBelongingGroupName.substring(0, endIdx);
        }
        invalidateTextPaintAndMeasurements();
    }

    private void constructSpeakerDisplayString() {
        mSpeakerName = "";
        if (!mSpeakers.isEmpty()) {
            for (String speakerName : mSpeakers) {
                mSpeakerName += speakerName;
                mSpeakerName += " 和 ";
            }

            int endIdx = mSpeakerName.lastIndexOf(" 和 ");
            mSpeakerName = mSpeakerName.substring(0, endIdx);
            // The suffix is added only when at least one speaker is listed; an empty list leaves
            // an empty string, which draws nothing.
            mSpeakerName += " 正在发言";
        }
        invalidateTextPaintAndMeasurements();
    }

    public void addSpeaker(String name) {
        // Null or already listed names are ignored with no redraw.
        if (null != name && !mSpeakers.contains(name)) {
            mSpeakers.add(name);
            constructSpeakerDisplayString();
            invalidate();
        }
    }

    public void addSpeakerBelongingGroup(String name) {
        if (null != name && !mSpeakerBelongingGroups.contains(name)) {
            mSpeakerBelongingGroups.add(name);
            constructSpeakerBelongingGroupDisplayString();
            invalidate();
        }
    }

    public void deleteSpeaker(String name) {
        if (null != name && mSpeakers.contains(name)) {
            // remove(Object) drops the first equal entry, which is the only one, since add rejects
            // duplicates.
            mSpeakers.remove(name);
            constructSpeakerDisplayString();
            invalidate();
        }
    }

    public void deleteSpeakerBelongingGroup(String name) {
        if (null != name && mSpeakerBelongingGroups.contains(name)) {
            mSpeakerBelongingGroups.remove(name);
            constructSpeakerBelongingGroupDisplayString();
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        mViewHeight = height;
        // Integer arithmetic happens before the float store: width 1080 gives 50, and width 720
        // gives 36000 / 1080 = 33 after truncation.
        mTextDimension = width * 50 / 1080;
        invalidateTextPaintAndMeasurements();
    }
}

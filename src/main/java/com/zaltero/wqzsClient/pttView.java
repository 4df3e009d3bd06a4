/*
 * Draws a round push-to-talk button: a filled disc, a colored ring whose color shows the talk
 * state, and a centered label that shows the connection and audio route. Touches inside the disc
 * are turned into press and release events for the fragment set with setInteractionListener. When
 * a Bluetooth route is active, presses only show a toast. All sizes are scaled from a 1080-pixel
 * reference width in onSizeChanged. The fragment pushes online state, route, incoming voice, voice
 * detection and mapped-key presses through the public setters, and each setter recolors or
 * relabels the view and redraws it.
 */
package com.zaltero.wqzsClient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

public class pttView extends ImageView {
    /**
     * Labels chosen by updateDisplay from the online state and the voice route.
     */
    private static final String PV_IDLE = "未连接";
    private static final String PV_PTT = "按下讲话";
    private static final String PV_SPP = "已连接智咪";
    private static final String PV_SPP_STANDBY = "已连接智咪－省电模式";
    private int mAlignY;
    private float mButtonLeftPadding;
    private float mButtonGetPressedZoomInSize;
    private boolean mIsPressedDown;
    private boolean mIsOnline;
    private boolean mIsVoiceComing;
    private boolean mIsBTConnected = false;
    private boolean mIsScoConnected = false;
    private int mVoiceRoute = 0;

    /**
     * Ring colors: online idle, sending (press, voice detected, mapped key), receiving, and
     * offline.
     */
    private int mOnlineColor;
    private int mVoiceOutColor;
    private int mVoiceInColor;
    private int mOfflineColor;

    /**
     * Set in onSizeChanged and 0 until the first layout, so an early draw shows circles of radius
     * 0.
     */
    private float circleThickness;
    private float centerX;
    private float centerY;
    private float buttonRadius;
    private float circleRadius;

    private float  mTextHeight;
    private float  mTextWidth;
    private float  mTextDimension;
    private TextPaint mTextPaint;
    private int mTextColor;
    private String mDisplayText;

    private int mWidth;
    private int mHeight;

    private Paint button;
    private Paint circle;

    private Context mContext;


    /**
     * Receives press and release events. It is null until setInteractionListener is called, and
     * events are dropped while it is null.
     */
    private pttFragment mPttFragment;

    public interface OnPttViewInteractionListener {
        void onPttButtonStateChanged(boolean isDown);
    }

    public pttView(Context context) {
        super(context);
        this.mContext = context;
        init(null, 0);
    }

    public pttView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(attrs, 0);
    }

    public pttView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init(attrs, defStyle);
    }
    /**
     * Measures the label width, and uses the font's bottom metric as the height used to place the
     * text.
     */
    private void invalidateTextPaintAndMeasurements() {
        mTextWidth = mTextPaint.measureText(mDisplayText);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mTextHeight = fm.bottom;
    }

    /**
     * Shared by all three constructors. The view starts offline with the idle label and the
     * offline ring color.
     */
    private void init(AttributeSet attrs, int defStyle) {
        mIsPressedDown = false;
        mIsOnline = false;
        mIsVoiceComing = false;
        mPttFragment = null;

        mOnlineColor = Color.argb(255, 0x33, 0xb5, 0xe5);
        mVoiceOutColor = Color.argb(255, 0xff, 0xbb, 0x33);
        mVoiceInColor = Color.argb(255, 0x99, 0xcc, 0x00);
        mOfflineColor = Color.argb(255, 0, 0, 0);

        circleThickness = 0;
        centerX = centerY = 0;
        buttonRadius = circleRadius = 0;

        setFocusable(true);

        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);

        //draw button background
        button = new Paint(Paint.ANTI_ALIAS_FLAG);
        button.setStyle(Paint.Style.FILL);
        button.setColor(Color.argb(255, 0x27, 0x27, 0x27));

        //draw circle
        circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setStyle(Paint.Style.STROKE);
        setCircleColor(mOfflineColor);

        mDisplayText = PV_IDLE;
        mTextColor = Color.argb(255, 0x33, 0xb5, 0xe5);
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(mTextColor);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer scaling. For w=1080, h=1200 this gives centerX 540, mAlignY 60, centerY 540,
        // buttonRadius 450, thickness 34 and circleRadius 412. Smaller widths scale these down in
        // proportion.
        centerX = w / 2;
        mAlignY = w*60/1080;
        centerY = (h / 2) - mAlignY;
        buttonRadius = (Math.min(w, h) / 2) - (w*90/1080);
        circleThickness = w*34/1080;
        circleRadius = buttonRadius - circleThickness -(w*4/1080);
        mButtonLeftPadding = w*12/1080;
        mButtonGetPressedZoomInSize = w*12/1080;
        circle.setStrokeWidth(circleThickness);

        mTextDimension = w*50/1080;
        mTextPaint.setTextSize(mTextDimension);
        mWidth = w;
        mHeight = h;
    }
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (mIsPressedDown) {
            // While pressed, both the disc and the ring shrink by the zoom size (12 px at a width
            // of 1080).
            canvas.drawCircle(centerX, centerY, buttonRadius - mButtonGetPressedZoomInSize, button);
            canvas.drawCircle(centerX, centerY, circleRadius - mButtonGetPressedZoomInSize, circle);
        } else {
            canvas.drawCircle(centerX, centerY, buttonRadius, button);
            canvas.drawCircle(centerX, centerY, circleRadius, circle);
        }
        // Measured again on every draw because the label can change between frames.
        invalidateTextPaintAndMeasurements();
        // Centers the label horizontally and places its baseline from the height minus the font
        // bottom and the vertical offset.
        canvas.drawText(mDisplayText,(mWidth-mTextWidth)/2, (mHeight-mTextHeight-mAlignY)/2, mTextPaint);
    }

    /*
        (X,Y) is a point you touched.
    */
    private boolean isInsideButton(float X, float Y) {
        double squaredDistance = Math.abs(centerX - X)*Math.abs(centerX - X) + Math.abs(centerY - Y)*Math.abs(centerY - Y);
        float distance = (float) Math.sqrt(squaredDistance);
        // Compares with the unshrunk radius, so the hit area stays the same while pressed.
        return (distance < buttonRadius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_MOVE is not handled, so dragging off the disc keeps the press until release or
        // cancel.
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                if ( isInsideButton(event.getX(), event.getY()) ) {
                    if (!mIsPressedDown ) {
                        // Notifies only on the change from released to pressed, so a second DOWN
                        // during a press does not notify again.
                        notifyPttFragment(true);
                    }
                    mIsPressedDown = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsPressedDown) {
                    notifyPttFragment(false);
                }
                mIsPressedDown = false;
                break;
        }
        // Because the view is clickable, the superclass accepts the gesture, so the matching UP
        // and CANCEL events arrive here.
        return super.onTouchEvent(event);
    }

    private boolean isBTConnected() {
        return ((mVoiceRoute == Constants.AH_AUDIO_ROUTE_SCO) || (mVoiceRoute == Constants.AH_AUDIO_ROUTE_SPP) || (mVoiceRoute == Constants.AH_AUDIO_ROUTE_SPP_STANDBY));
    }

    private void notifyPttFragment(boolean isButtonPressedDown) {
        // With an SCO or SPP route the press state still changes, but only a toast is shown, on
        // both press and release. The fragment is not told and the ring keeps its color.
        if ( isBTConnected() ) {
            Toast.makeText(mContext, "智咪已连接，只能通过智咪发言", Toast.LENGTH_SHORT).show();
            return;
        }

        if ( mIsOnline ) {
            setCircleColor(isButtonPressedDown ? mVoiceOutColor: (mIsVoiceComing ? mVoiceInColor:mOnlineColor));
        } else {
            // Offline, the ring color stays the same, but the redraw is still needed to show the
            // pressed disc shrinking.
            invalidate();
        }
        if ( mPttFragment != null ) {
            mPttFragment.onPttButtonStateChanged(isButtonPressedDown);
        }
    }

    private void setCircleColor(int color){
        circle.setColor(color);
        invalidate();
    }

    private void updateDisplay(){
        // The idle label is shown when offline or when the route is unknown. An unlisted route
        // keeps the current label.
        if ( mIsOnline && ( mVoiceRoute != Constants.AH_AUDIO_ROUTE_UNKNOWN ) ) {
            switch (mVoiceRoute) {
                case Constants.AH_AUDIO_ROUTE_SCO:
                case Constants.AH_AUDIO_ROUTE_SPP: {
                    mDisplayText = PV_SPP;
                    break;
                }
                case Constants.AH_AUDIO_ROUTE_HEADPHONE:
                case Constants.AH_AUDIO_ROUTE_SPEAKER:
                case Constants.AH_AUDIO_ROUTE_A2DP: {
                    mDisplayText = PV_PTT;
                    break;
                }
                case Constants.AH_AUDIO_ROUTE_SPP_STANDBY: {
                    mDisplayText = PV_SPP_STANDBY;
                    break;
                }
                default:
                    break;
            }
        } else {
            mDisplayText = PV_IDLE;
        }
        invalidate();
    }

    public void setVoiceRoute(int route){
        mVoiceRoute = route;
        updateDisplay();
    }

    public void setInteractionListener(pttFragment f) {
        mPttFragment = f;
    }

    public void setVADState(boolean isDetected) {
        // Voice detection colors the ring as sending. When it ends the ring falls back to the
        // online or offline color, not to the incoming-voice color.
        setCircleColor(isDetected ? mVoiceOutColor : (mIsOnline ? mOnlineColor : mOfflineColor));
    }

    public void setMappedPttKeyState(boolean isDown) {
        setCircleColor(isDown ? mVoiceOutColor : (mIsOnline ? mOnlineColor : mOfflineColor));
    }

    public void setOnlineState(boolean isOnline) {
        // Does nothing when the state is unchanged, so repeated calls neither recolor nor relabel.
        if ( isOnline != mIsOnline ) {
            mIsOnline = isOnline;
            setCircleColor(mIsOnline ? mOnlineColor : mOfflineColor);
            updateDisplay();
        }
    }

    /**
     * Only acts on a change. Ending incoming voice brings back the online or offline color.
     */
    public void setVoiceComingState(boolean isComing) {
        if ( isComing != mIsVoiceComing ) {
            mIsVoiceComing = isComing;
            setCircleColor(mIsVoiceComing ? mVoiceInColor : (mIsOnline ? mOnlineColor : mOfflineColor));
        }
    }

}

/*
 * Runs the screen for one voice call as a small state machine over CallStateE, driven by
 * CallActionE events from setRemoteAction, the accept, decline and call/end buttons, and a Handler
 * timeout. fsmGet picks the transition from the current state and the event, and changState
 * updates buttons, status text and timers before recording the new state. The constructor must run
 * before onCreateView, which wires the views and then calls init to fire the first initiate event
 * when a peer is set. The listener is told when a call is accepted, declined or ended, and when
 * the idle hold expires.
 */
package com.zaltero.wqzsClient.call;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltero.wqzsClient.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ValidFragment is suppressed because the fragment receives its context, listener, role and peer
 * through a constructor with arguments.
 */
@SuppressLint("ValidFragment")
public class CallFragment extends Fragment {

	/**
	 * How long an outgoing call rings before a Timeout event ends it, in milliseconds; only the
	 * caller starts this timeout.
	 */
	static private final int CF_CALLING_TIMEOUT = (20 * 1000);
	/**
	 * How long the final status stays on screen after entering Idle, before the Timeout in Idle
	 * tells the listener to go back.
	 */
	static private final int CF_IDLE_UI_HOLD_TIMEOUT = (3 * 1000);

    /**
     * Remote events come in through setRemoteAction, local ones from the buttons, the initiate
     * events from init, and Timeout only from mTimeoutRunnable.
     */
    static public enum CallActionE {
        RemoteAccept,
        RemoteDecline,

        RemoteHangup,
        CallInterrupt,

        RemoteInitiate,
        LocalAccept,
        LocalDecline,
        LocalHangup,
        LocalInitiate,

        Timeout

	}

    static public enum CallStateE {
        Dialing, Calling, Talking,
		Idle;
	};


    private ImageView mDeclineButton;
    private ImageView mAcceptButton;
    private ImageView mStartOrEndCallButton;

    private CircularToggleButtonView mSpeakerToggle;
    private CircularToggleButtonView mMicToggle;

    private AudioManager mAM;

    /**
     * Still holds the previous state until the last line of changState, which relies on it to know
     * where a transition started.
     */
    private CallStateE mCurrentState;
    /**
     * Created on the constructing thread's looper; it runs both the timeout and the per-second
     * display updates.
     */
    private Handler mHandler;

    private Context mContext;//For animation etc.

    private boolean mIsCaller;
    private String mPeer;
    private TextView mStatusString;
    private TextView mPeerName;

    /**
     * Seconds shown on the next tick; reset to 0 whenever talking starts.
     */
    private long mElapsedSeconds;
    /**
     * Created in init; cancel discards the Timer itself as well as its tasks, so it takes no
     * further tasks.
     */
    private Timer mTalkingDurationTimer;


    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onAcceptIncomingCall();
        void onDeclineIncomingCall();
        void onEndCall(boolean isCaller);
        void onBackToCallingFragment();
        void onMuteMic(boolean mute);
    }

    /**
     * Only stores the arguments, gets the AudioManager and sets the state to Idle; no event fires
     * until onCreateView calls init.
     */
    public CallFragment(Context context,OnFragmentInteractionListener listener,boolean callerOrNot,String peer) {
        mContext = context;
        mListener = listener;
        mIsCaller = callerOrNot;
        mPeer = peer;

        fsmInit();

        mAM  = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }

	   /**
	    * Entry for events from outside the fragment, fed into the same state machine as the
	    * buttons.
	    */
	   public void setRemoteAction( CallActionE action )
		{
			Log.d("wqzsClient","CallFragment : got event " + action);
			fsmGet(action );
		}


/**
 * Posted by startTimer; what the Timeout means depends on the state it fires in.
 */
private Runnable mTimeoutRunnable = new Runnable()
{
	@Override
	public void run()
	{
		fsmGet(CallActionE.Timeout );
	}
};

/**
 * Shows the current count and then increments it, so the first tick, one second into the call,
 * shows 00:00:00.
 */
private Runnable mTalkingTimeCountRunnable = new Runnable()
{
    @Override
    public void run()
    {
        mStatusString.setText(secToString((int) (mElapsedSeconds ++)));
    }
};

    /**
     * Without a peer no initiate event fires and the fragment stays Idle. The caller sends
     * LocalInitiate and the callee RemoteInitiate, and both lead to Calling.
     */
    private void init()
    {
        if ( null != mPeer ) {
            fsmGet ( mIsCaller ? CallActionE.LocalInitiate : CallActionE.RemoteInitiate);

        }

        mTalkingDurationTimer = new Timer();
    }
    private void startTalkingDurationTimer()
    {
        mElapsedSeconds = 0;
        // The first tick comes after one second and then one every second; the Timer thread only
        // posts to mHandler, so the TextView is changed on the handler's thread.
        mTalkingDurationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(mTalkingTimeCountRunnable);
            }
        },1000,1000);
    }

    private void stopTalkingDurationTimer()
    {
        mTalkingDurationTimer.cancel();
        mHandler.removeCallbacks(mTalkingTimeCountRunnable);
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives 1 hour, (3725 - 3600) / 60 = 2
     * minutes and 5 seconds, formatted as 01:02:05. Hours are not wrapped at 24.
     */
    private String secToString(int elapsedSeconds)
    {
        int hour = elapsedSeconds / 3600;
        int min = (elapsedSeconds - 3600 * hour)/60;
        int sec = elapsedSeconds - (3600 * hour) - (60 * min);
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }
private void fsmInit() {
	mCurrentState = CallStateE.Idle;
    mHandler = new Handler();
}


/**
 * Events that the current state does not list are dropped, so a late or repeated button press
 * leaves the state alone.
 */
private void fsmGet(CallActionE event) {
	switch (mCurrentState) {
	case Idle:
        switch ( event) {
        case RemoteInitiate:
            changState(CallStateE.Calling);
            break;
            case LocalInitiate:
                changState(CallStateE.Calling);
                break;
            // Timeout in Idle is the end of the status hold that changState started when entering
            // Idle.
            case Timeout:
                mListener.onBackToCallingFragment();
                break;
            default:
                break;
        }
		break;
	case Calling:
		switch(event) {
		// Only the caller armed this timeout, so on the callee side the call rings until another
		// event arrives.
		case Timeout:
            changState(CallStateE.Idle);
            updateStatusDisplay("呼叫超时，对方无应答");
            mListener.onEndCall(mIsCaller);
            break;
        case RemoteAccept:
            changState(CallStateE.Talking);
            break;
		case RemoteDecline:
            changState(CallStateE.Idle);
            updateStatusDisplay("对方拒绝接听");
            mListener.onEndCall(mIsCaller);
            break;
		case RemoteHangup:
            changState(CallStateE.Idle);
            updateStatusDisplay("对方终止了呼叫");
            mListener.onEndCall(mIsCaller);
            break;
        case LocalHangup:
            changState(CallStateE.Idle);
            updateStatusDisplay("您终止了呼叫");
            mListener.onEndCall(mIsCaller);
            break;

        // Decline and accept come from the callee's buttons and are reported with their own
        // listener calls, while hangups and timeouts report onEndCall with the caller flag.
        case LocalDecline:
            changState(CallStateE.Idle);
            updateStatusDisplay("您拒绝了呼入");
            mListener.onDeclineIncomingCall();
            break;

        case LocalAccept:
            changState(CallStateE.Talking);
            mListener.onAcceptIncomingCall();

            break;


        // Goes to Idle without telling the listener.
        case CallInterrupt:
            updateStatusDisplay("呼叫中断");
            changState(CallStateE.Idle);
            break;
		default:
			break;
	
		}

	break;
	case Talking:
		switch(event )
		{

        // A hangup from either side ends the talk the same way, and the call button is hidden
        // because there is nothing left to end.
        case RemoteHangup:
        case LocalHangup:

            stopTalkingDurationTimer();
            updateStatusDisplay("通话结束");
            changState(CallStateE.Idle);
            onLeaveTalkingState();
            mListener.onEndCall(mIsCaller);

            mStartOrEndCallButton.setVisibility(View.INVISIBLE);
            break;

        case CallInterrupt:

            stopTalkingDurationTimer();
            updateStatusDisplay("通话中断");
            changState(CallStateE.Idle);
            onLeaveTalkingState();
            mListener.onEndCall(mIsCaller);
            mStartOrEndCallButton.setVisibility(View.INVISIBLE);
            break;

		default:
			break;

		}
		break;

    default:

		break;
	}
}


/**
 * Does the exit and entry work for the move to nextState. mCurrentState is assigned only at the
 * end, so every check on it below sees the state the transition started from.
 */
private void changState(CallStateE nextState) {
	Log.d("wqzsClient","CallFragment : " + mCurrentState + " -> " + nextState );
    switch (nextState) {

	case Idle: {

        // Talking can end through this branch, so the per-second display is stopped on every move
        // into Idle.
        stopTalkingDurationTimer();

        // Holds the final status for 3 seconds with a flicker. When the hold ends, Timeout in Idle
        // calls onBackToCallingFragment.
        if (mCurrentState != CallStateE.Idle) {
            //update status display for 3s
            startTimer(CF_IDLE_UI_HOLD_TIMEOUT);

            Animation sparkleAnim = AnimationUtils.loadAnimation(mContext, R.anim.flicker);
            mStatusString.startAnimation(sparkleAnim);
        }


       switch (mCurrentState) {
        case Talking:
            break;
        // Leaving Calling hides the buttons of that side: the end button for the caller, and
        // accept and decline for the callee.
        case Calling:
            if (mIsCaller)
                mStartOrEndCallButton.setVisibility(View.INVISIBLE);
            else {
                mAcceptButton.setVisibility(View.INVISIBLE);
                mDeclineButton.setVisibility(View.INVISIBLE);
            }
            break;
        default:
            break;
        }


        mSpeakerToggle.setVisibility(View.INVISIBLE);
        mMicToggle.setVisibility(View.INVISIBLE);


		
	break;
	}
    case  Calling:
        // The caller sees an end button with the decline image and starts the 20-second ring
        // timeout; the callee's button stays hidden, leaving accept and decline.
        updateStatusDisplay(mIsCaller?"呼出中...":"呼入中...");
        mStartOrEndCallButton.setImageResource(R.drawable.ic_lockscreen_decline_activated);
        mStartOrEndCallButton.setVisibility(mIsCaller?View.VISIBLE:View.INVISIBLE);
        if (mIsCaller) startTimer(CF_CALLING_TIMEOUT);
        break;

	case Talking:
		{

            // Stops the ring timeout so it cannot fire after the call is answered.
            stopTimer();
            startTalkingDurationTimer();
		
			onEnterTalkingState();

            // On the callee side, decline disappears and accept rotates out; when that animation
            // ends, the end button slides in from the right.
            if (mCurrentState == CallStateE.Calling && ! mIsCaller ) {
                mDeclineButton.setVisibility( View.INVISIBLE);
                Animation rotateAnim = AnimationUtils.loadAnimation( mContext, R.anim.rotate_around_center_point);
                rotateAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        ;
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Animation moveAnim = AnimationUtils.loadAnimation(mContext, R.anim.move_from_right_to_center);
                        mStartOrEndCallButton.setVisibility(View.VISIBLE);
                        mStartOrEndCallButton.startAnimation(moveAnim);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        ;
                    }
                });


                mAcceptButton.startAnimation(rotateAnim);
                mAcceptButton.setVisibility(View.INVISIBLE);

            }

		}
		break;
    // Shows the call button with the answer image; pressing it in this state sends LocalInitiate.
    case Dialing:
        updateStatusDisplay("拨号中");
        mStartOrEndCallButton.setImageResource(R.drawable.ic_lockscreen_answer_active);
        mStartOrEndCallButton.setVisibility(View.VISIBLE);

        break;
    default:
		break;
    }

    mCurrentState = nextState;
}


    /**
     * Finds each view and skips setup for any missing from the layout. Initial visibility depends
     * on the role: accept and decline show only for the callee, speaker only for the caller, and
     * mic stays hidden until Talking. init runs last because the Calling entry writes to these
     * views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_call, container, false);

        mPeerName = (TextView) rootView.findViewById(R.id.peerName);
        if (null != mPeerName)
            mPeerName.setText(null != mPeer ? mPeer : "");

        mStatusString = (TextView) rootView.findViewById(R.id.statusString);

        mDeclineButton = (ImageView) rootView.findViewById(R.id.declineButton);
        if ( null != mDeclineButton ) {
            mDeclineButton.setVisibility(mIsCaller?View.INVISIBLE:View.VISIBLE);
            mDeclineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fsmGet(CallActionE.LocalDecline);
                }
            });
        }

        mAcceptButton  = (ImageView) rootView.findViewById(R.id.acceptButton);
        if ( null != mAcceptButton ) {
            mAcceptButton.setVisibility(mIsCaller?View.INVISIBLE:View.VISIBLE);
            mAcceptButton.setClickable(true);
            mAcceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fsmGet(CallActionE.LocalAccept);
                }
            });
        }

        mStartOrEndCallButton  = (ImageView) rootView.findViewById(R.id.callOrEndButton);
        if ( null != mStartOrEndCallButton ) {
            mStartOrEndCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same button ends a ringing or running call and sends LocalInitiate from
                    // Dialing; in Idle it does nothing.
                    switch ( mCurrentState ) {
                        case Calling:
                        case Talking:
                            fsmGet(CallActionE.LocalHangup);
                            break;
                        case Dialing:
                            fsmGet(CallActionE.LocalInitiate);
                            break;
                        default:
                            break;
                    }
                }
            });
        }


        mSpeakerToggle = (CircularToggleButtonView) rootView.findViewById(R.id.callToggleButtonSpeaker);
        if (null != mSpeakerToggle) {

            if ( ! mIsCaller ) mSpeakerToggle.setVisibility(View.INVISIBLE);

            mSpeakerToggle.setIcon(R.drawable.ic_not_deafened);
            mSpeakerToggle.setText("扬声器");
            mSpeakerToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the toggle first and then reads it, so the speakerphone follows the
                    // state now drawn.
                    mSpeakerToggle.toggle();

                    if ( mSpeakerToggle.isToggleOn())
                        mAM.setSpeakerphoneOn(true);
                    else
                        mAM.setSpeakerphoneOn(false);
                }
            });
        }

        mMicToggle = (CircularToggleButtonView) rootView.findViewById(R.id.callToggleButtonMute);
        if (null != mMicToggle) {
            mMicToggle.setVisibility(View.INVISIBLE);

            mMicToggle.setIcon(R.drawable.stat_notify_call_mute);
            mMicToggle.setText("静麦");
            mMicToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mutes the device microphone and also reports the new mute state to the
                    // listener.
                    mMicToggle.toggle();

                    if ( mMicToggle.isToggleOn()) {
                        mAM.setMicrophoneMute(true);
                        mListener.onMuteMic(true);
                    }
                    else {
                        mAM.setMicrophoneMute(false);
                        mListener.onMuteMic(false);
                    }

                }
            });
        }

        init();

        return rootView;
    }


    /**
     * Replaces the listener passed to the constructor with the host activity, which must implement
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Cancels the pending timeout and, once init has created it, the duration timer, so no tick or
     * Timeout reaches a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        stopTimer();
        if (null != mTalkingDurationTimer) stopTalkingDurationTimer();
        mListener = null;
    }



    /**
     * Only one timeout is pending at a time, because any earlier one is removed first.
     */
    private void startTimer(int time) {
        stopTimer();
        Log.d("wqzsClient", "CallFragment : start timer at " + mCurrentState + " " + time / 1000 + "s");
        mHandler.postDelayed(mTimeoutRunnable, time);
    }

    private void stopTimer() {
        mHandler.removeCallbacks(mTimeoutRunnable);
    }


    private void updateStatusDisplay(String display){
        mStatusString.setText(display);
    }

    /**
     * Speaker and mic toggles are shown only while talking.
     */
    private void onEnterTalkingState()
    {
		mSpeakerToggle.setVisibility(View.VISIBLE);
        mMicToggle.setVisibility(View.VISIBLE);
	
    }
    /**
     * Only the mic toggle is hidden here; the Idle entry in changState hides both.
     */
    private void onLeaveTalkingState()
    {
        mMicToggle.setVisibility(View.INVISIBLE);
    }
}

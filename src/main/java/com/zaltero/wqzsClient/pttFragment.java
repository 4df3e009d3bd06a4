/*
 * Builds the push-to-talk screen and passes user actions up to the host activity, which must
 * implement OnFragmentInteractionListener. It also keeps its own copy of state it is given: online
 * flag, group name, speakers, voice route, member count and battery level. onAttach sets the
 * listener, onCreate reads the arguments and creates the speaker lists, and onCreateView looks up
 * the child views and replays the stored state into them. Setters store the value first and update
 * a view only if it exists, so they can be called before the views are created. Touches on the
 * pttView come back through onPttButtonStateChanged.
 */
package com.zaltero.wqzsClient;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltero.wqzsClient.utility.IconView;

import java.util.ArrayList;
import java.util.List;

public class pttFragment extends Fragment implements pttView.OnPttViewInteractionListener,
                                                     activeGroupView.OnActiveGroupViewInteractionListener {

    /**
     * Callbacks to the host activity. onAttach casts the activity to this type, so every host must
     * implement all seven methods.
     */
    public interface OnFragmentInteractionListener {
        void onPttStateChanged(boolean isDown);
        void onBluetoothStateChanged(boolean isDown);
        void onVibrationStateChanged(boolean isDown);
        void onSpeakerMuteStateChanged(boolean isDown);
        void onMessageIconClicked();
        void onActiveGroupClicked();
        void onGroupMemberIconClicked(String ActiveGroupName);
    }

    public static final String ARG_IS_ONLINE = "OnlineState";
    public static final String ARG_GROUP_NAME = "ActiveGroupName";
    /**
     * newInstance never stores this key, so onCreate reads the default of 0 unless the caller adds
     * it to the arguments.
     */
    public static final String ARG_ACTIVE_GROUP_MEMBERS_CNT = "ActiveGroupMembersCnt";
    public static final int VRI_SPEAKER = 1;
    public static final int VRI_HEADPHONE = 2;
    public static final int VRI_BT = 3;
    public static final int VRI_A2DP = 4;

    pttView mPttView;
    activeGroupView mActiveGroupV;
    IncomingSpeakerInfoView mSpeakerV;
    ImageView mVoiceRouteIcon;
    private TextView mActiveGroupMemberCountView;
    private ImageView mActiveGroupMembersView;
    private TextView mBTBatteryLevelView;
    private IconView mMessageIndicatorView;
    /**
     * Kept so onCreateView can restore these values when the views are recreated.
     */
    private int mActiveGroupMemberCnt;
    private int mBTBatteryLevel;

    private OnFragmentInteractionListener mListener;
    private boolean mIsDeafened = false;
    /**
     * Names of current speakers with no duplicates. Whether it is empty decides the pttView's
     * voice-coming state.
     */
    private List<String> mSpeakers;
    private List<String> mSpeakerBelongingGroups;
    private String mActiveGroupName;
    private boolean mIsOnline = false;
    /**
     * Holds one of the Constants.AH_AUDIO_ROUTE_* values; it is 0 until setVoiceRouteDisplay is
     * called.
     */
    private int mVoiceRoute;


    public pttFragment() {
    }

    /**
     * Creates the fragment with its startup state stored as arguments, so onCreate can read it
     * back when the fragment is created.
     */
    public static pttFragment newInstance(Boolean isOnline, String groupName) {

        pttFragment fragment = new pttFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_ONLINE, isOnline);
        args.putString(ARG_GROUP_NAME, groupName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The speaker lists are created only inside this check, so the speaker methods need the
        // fragment to have been built with arguments, as newInstance does.
        if (getArguments() != null) {
            mIsOnline = getArguments().getBoolean(ARG_IS_ONLINE, false);
            mSpeakers = new ArrayList<>();
            mSpeakerBelongingGroups = new ArrayList<>();
            // No views exist yet, so this only stores the flag and, when offline, resets the
            // member count to 0.
            setOnlineState(mIsOnline);
            mActiveGroupName = getArguments().getString(ARG_GROUP_NAME);
            mActiveGroupMemberCnt = getArguments().getInt(ARG_ACTIVE_GROUP_MEMBERS_CNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Each lookup is null-checked, so a layout without one of these ids just skips that part.
        View rootView = inflater.inflate(R.layout.fragment_ptt, container, false);

        mActiveGroupV = (activeGroupView) rootView.findViewById(R.id.activeGroupInfo);
        if (mActiveGroupV != null) {
            if (mActiveGroupName != null)
                mActiveGroupV.setGroupName(mActiveGroupName);
            mActiveGroupV.setInteractionListener(this);
        }
        mSpeakerV = (IncomingSpeakerInfoView) rootView.findViewById(R.id.incomingSpeakerInfo);
        mPttView = (pttView) rootView.findViewById(R.id.ptt);
        if (mPttView != null) {
            mPttView.setInteractionListener(this);
            // This runs before updateVoiceRouteIcon, so the pttView chooses its label from both
            // the online state and the route.
            mPttView.setOnlineState(mIsOnline);
        }
        mVoiceRouteIcon = (ImageView) rootView.findViewById(R.id.voiceRouteIcon);
        // Also passes mVoiceRoute to the pttView, but only when the route icon exists.
        updateVoiceRouteIcon();
        mActiveGroupMemberCountView = (TextView) rootView.findViewById(R.id.groupMemberCount);
        if (mActiveGroupMemberCountView != null) {
            setActiveGroupMemberCnt(mActiveGroupMemberCnt);
        }
        mBTBatteryLevelView = (TextView) rootView.findViewById(R.id.BTBatteryLevel);
        if (mBTBatteryLevelView != null) {
            setBTBatteryLevel(mBTBatteryLevel);
        }
        mActiveGroupMembersView = (ImageView) rootView.findViewById(R.id.groupMembersIcon);
        if(mActiveGroupMembersView != null){
            mActiveGroupMembersView.setClickable(true);
            mActiveGroupMembersView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onGroupMemberIconClicked(mActiveGroupName);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails early with a clearer message if the host does not implement the callbacks.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPttButtonStateChanged(boolean isDown) {
        if (mListener != null) {
            mListener.onPttStateChanged(isDown);
        }
        // When the talker lets go while others are still speaking, this turns the incoming-voice
        // ring back on.
        if (!isDown && !mSpeakers.isEmpty() && (mPttView != null)) {
            mPttView.setVoiceComingState(true);
        }
        // The group view shows talking only while online, so a press while offline shows nothing
        // there.
        if (  mActiveGroupV != null )
            mActiveGroupV.setTalkingState( mIsOnline && isDown);
    }

    /**
     * Voice detection is treated like a press: when offline the pttView and group view get false
     * whatever was detected.
     */
    public void setVADState(boolean isDetected) {
        if (mPttView != null) {
            mPttView.setVADState(mIsOnline && isDetected);
        }
        if (  mActiveGroupV != null )
            mActiveGroupV.setTalkingState( mIsOnline && isDetected);
    }

    public void setMappedPttKeyState(boolean isDown) {
        if (mPttView != null) {
            mPttView.setMappedPttKeyState(mIsOnline && isDown);
        }
        if (  mActiveGroupV != null )
            mActiveGroupV.setTalkingState( mIsOnline && isDown);
    }

    /**
     * Going offline clears the group info text and the member count. Going online leaves both as
     * they are until new values are set.
     */
    public void setOnlineState(boolean isOnline) {
        mIsOnline = isOnline;
        if (mPttView != null) {
            mPttView.setOnlineState(isOnline);
        }
        if ( !isOnline && (mActiveGroupV != null) )
            mActiveGroupV.setInfoStr("");
        if (!isOnline)
            setActiveGroupMemberCnt(0);
    }

    public void setActiveGroupName(String name) {
        mActiveGroupName = name;
        if (mActiveGroupV != null)
            mActiveGroupV.setGroupName(name);
    }

    /**
     * The list skips duplicates, but the view is passed every non-null name, including ones
     * already in the list.
     */
    public void addSpeakerBelongingGroup(String n) {
        if ((n != null)) {
            if (!mSpeakerBelongingGroups.contains(n)) {
                mSpeakerBelongingGroups.add(n);
            }
            if (mSpeakerV != null)
                mSpeakerV.addSpeakerBelongingGroup(n);
        }
    }

    public void addSpeaker(String n) {
        if ((n != null)) {
            if (!mSpeakers.contains(n)) {
                mSpeakers.add(n);
            }
            if (mSpeakerV != null)
                mSpeakerV.addSpeaker(n);
            // After an add the list cannot be empty, so this turns voice-coming on (the pttView
            // does nothing if it is already on).
            if (mPttView != null)
                mPttView.setVoiceComingState(!mSpeakers.isEmpty());
        }
    }

    public void delSpeakerBelongingGroup(String n) {
        if (n != null) {
            // List.remove drops the first match. Because adds skip duplicates, that is the only
            // match.
            mSpeakerBelongingGroups.remove(n);
            if (mSpeakerV != null) {
                mSpeakerV.deleteSpeakerBelongingGroup(n);
            }
        }
    }

    public void delSpeaker(String name) {
        if (name != null) {
            // Removing the last speaker makes the list empty, which switches the pttView's
            // voice-coming state off.
            mSpeakers.remove(name);
            if (mSpeakerV != null) {
                mSpeakerV.deleteSpeaker(name);
            }
            if (mPttView != null)
                mPttView.setVoiceComingState(!mSpeakers.isEmpty());
        }
    }

    /**
     * Removes each speaker from the view before clearing the list, because the view is updated by
     * name. Speaker groups are left unchanged.
     */
    public void clearSpeaker() {
        if ( mSpeakerV != null ) {
            for (String speaker : mSpeakers ) {
                mSpeakerV.deleteSpeaker(speaker);
            }
        }
        mSpeakers.clear();
        if (mPttView != null)
            mPttView.setVoiceComingState(!mSpeakers.isEmpty());
    }


    public void setVoiceRouteDisplay(int vr) {
        mVoiceRoute = vr;
        updateVoiceRouteIcon();
    }

    /**
     * Chooses the route icon from mVoiceRoute. The SCO and both SPP routes share the Bluetooth
     * icon.
     */
    private void updateVoiceRouteIcon() {
        if (mVoiceRouteIcon != null) {
            switch (mVoiceRoute) {
                case Constants.AH_AUDIO_ROUTE_SCO: {
                    mVoiceRouteIcon.setImageResource(R.drawable.ic_bluetoothed);
                    mVoiceRouteIcon.setClickable(false);
                    break;
                }
                case Constants.AH_AUDIO_ROUTE_HEADPHONE: {
                    mVoiceRouteIcon.setImageResource(R.drawable.ic_headphoned);
                    mVoiceRouteIcon.setClickable(false);
                    break;
                }
                case Constants.AH_AUDIO_ROUTE_SPEAKER: {
                    // Only the speaker route leaves clickability unchanged and shows the deafened
                    // state. The other known routes make the icon non-clickable.
                    mVoiceRouteIcon.setImageResource(mIsDeafened ? R.drawable.ic_deafened : R.drawable.ic_not_deafened);
                    break;
                }
                case Constants.AH_AUDIO_ROUTE_A2DP: {
                    mVoiceRouteIcon.setImageResource(R.drawable.ic_action_mic);
                    mVoiceRouteIcon.setClickable(false);
                    break;
                }
                case Constants.AH_AUDIO_ROUTE_SPP: {
                    mVoiceRouteIcon.setImageResource(R.drawable.ic_bluetoothed);
                    mVoiceRouteIcon.setClickable(false);
                    break;
                }
                case Constants.AH_AUDIO_ROUTE_SPP_STANDBY: {
                    mVoiceRouteIcon.setImageResource(R.drawable.ic_bluetoothed);
                    mVoiceRouteIcon.setClickable(false);
                    break;
                }
                // An unknown route keeps whatever icon was shown before.
                default:
                    break;
            }
            // Nested inside the icon null check, so without the icon the pttView never gets the
            // route.
            if (mPttView != null) {
                mPttView.setVoiceRoute(mVoiceRoute);
            }
        }
    }

    /**
     * A positive count is shown with a fixed suffix (5 becomes "5人在线"). Zero or negative clears
     * the text but is still stored.
     */
    public void setActiveGroupMemberCnt(int cnt) {
        this.mActiveGroupMemberCnt = cnt;
        if (mActiveGroupMemberCountView != null) {
            if (cnt > 0) {
                mActiveGroupMemberCountView.setText(String.valueOf(mActiveGroupMemberCnt) + "人在线");
            } else {
                mActiveGroupMemberCountView.setText("");
            }

        }
    }

    /**
     * A positive level is shown as a plain number (80 becomes "80"). Zero or less clears the text.
     */
    public void setBTBatteryLevel(int level) {
        this.mBTBatteryLevel = level;
        if (mBTBatteryLevelView != null) {
            if (level > 0)
                mBTBatteryLevelView.setText(String.format("%d", level));
            else
                mBTBatteryLevelView.setText("");
        }
    }

    /**
     * Logged every time, but only passed to the host while a listener is attached.
     */
    @Override
    public void onActiveGroupNameClicked() {
        Log.v("wqzsClient", "pttFragment : onActiveGroupNameClicked");
        if (mListener != null)
            mListener.onActiveGroupClicked();
    }
}

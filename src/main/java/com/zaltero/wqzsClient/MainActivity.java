/*
 * Starts, binds and listens to the voice service, and keeps one fragment at a time in the fragment
 * container: the push-to-talk screen, the member list or the call screen. Service events reach the
 * observer, move to the UI thread and end in setOnline, postSpeaker or refresh, which update mPtt
 * and, while it is shown, mUsers. User actions in the fragments come back through the listener
 * methods and become calls on mService, the binder set in onServiceConnected. mOnline holds the
 * last connection state and gates refresh and the group chooser.
 */
package com.zaltero.wqzsClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.zaltero.libvoip.ISRObserver2;
import com.zaltero.libvoip.ISRService;
import com.zaltero.libvoip.model.Contact;
import com.zaltero.libvoip.model.SessionInfo;
import com.zaltero.wqzsClient.call.CallFragment;
import com.zaltero.wqzsClient.group.GroupAdapter;
import com.zaltero.wqzsClient.group.GroupItem;
import com.zaltero.wqzsClient.utility.utiRoutines;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen. It starts and binds VoipService, shows the push-to-talk screen, the members of
 * the current group and the call screen, and hands the service's events to them. Like any binder
 * listener, the observer may be called on another thread, so each event goes to the UI thread.
 */
public class MainActivity extends Activity implements pttFragment.OnFragmentInteractionListener,
        UserFragment.OnFragmentInteractionListener, CallFragment.OnFragmentInteractionListener {

    /**
     * The bound service: null until onServiceConnected and again after onServiceDisconnected. The
     * handlers below call it directly, so they rely on the binding having completed.
     */
    private ISRService mService;
    /**
     * Created once in onCreate and kept for the life of the activity; showPtt puts this same
     * instance back into the container.
     */
    private pttFragment mPtt;
    /**
     * Set only while the member list is shown; showPtt clears it, and postSpeaker checks it for
     * null before forwarding a speaker.
     */
    private UserFragment mUsers;
    /**
     * The call screen of the current call, or null; handleCallIntent forwards answer and hangup
     * intents only while it is set.
     */
    private CallFragment mCall;
    /**
     * Last state passed to setOnline; refresh and onActiveGroupClicked do nothing while it is
     * false, and showPtt reapplies it to mPtt.
     */
    private boolean mOnline;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A plain cast rather than an interface lookup: the IBinder object itself must
            // implement ISRService, or this throws ClassCastException.
            mService = (ISRService) binder;
            try {
                // The listener is added before isConnected is asked, so a connect that completes
                // between the two calls still arrives as onConnected.
                mService.addListener(mObserver);
                // Catches up when the service was already online before this listener was added.
                if (mService.isConnected())
                    setOnline(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * One shared Runnable for all channel and user list events, so each of them only schedules
     * refresh on the UI thread.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Each callback hands its data to the UI thread, because the fragments may be touched only
     * there; connection states go through postOnline and talk states through postSpeaker.
     */
    private final ISRObserver2 mObserver = new ISRObserver2.Stub() {
        @Override
        public void onConnected() {
            postOnline(true);
        }

        @Override
        public void onDisconnected() {
            postOnline(false);
        }

        // Connecting counts as offline: the screen shows offline and the speakers are cleared
        // until onConnected.
        @Override
        public void onConnecting() {
            postOnline(false);
        }

        @Override
        public void onStatus(final String text, boolean flag) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPtt.setActiveGroupName(text);
                }
            });
        }

        @Override
        public void onNotice(final String text) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onRouteChanged(final int route) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPtt.setVoiceRouteDisplay(route);
                }
            });
        }

        // The level of an audio event is shown as the Bluetooth battery level.
        @Override
        public void onAudioEvent(final int level) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPtt.setBTBatteryLevel(level);
                }
            });
        }

        @Override
        public void onTalkStateChanged(final boolean talking) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPtt.setMappedPttKeyState(talking);
                }
            });
        }

        // Only the name and talking flag are taken here on the binder thread and passed to the UI
        // thread.
        @Override
        public void onUserUpdated(SessionInfo info) {
            postSpeaker(info.getName(), info.isTalking());
        }

        // The end of a talk always removes the speaker, whatever info's own state says.
        @Override
        public void onUserTalkEnded(SessionInfo info) {
            postSpeaker(info.getName(), false);
        }

        @Override
        public void onChannelAdded(Contact info) {
            runOnUiThread(mRefresh);
        }

        @Override
        public void onChannelUpdated(Contact info) {
            runOnUiThread(mRefresh);
        }

        @Override
        public void onChannelRemoved(Contact info) {
            runOnUiThread(mRefresh);
        }

        // Permission replies change nothing on screen; the group chooser reads each contact's
        // permissions when it opens.
        @Override
        public void onChannelPermissions(Contact info) {
        }

        @Override
        public void onUserConnected(SessionInfo info) {
            runOnUiThread(mRefresh);
        }

        @Override
        public void onUserMoved(SessionInfo info, Contact newContact, Contact oldContact) {
            runOnUiThread(mRefresh);
        }

        @Override
        public void onUserRemoved(SessionInfo info, String message) {
            runOnUiThread(mRefresh);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPtt = pttFragment.newInstance(false, utiRoutines.getEnterpriseName(this));
        // show executes the transaction at once, so mPtt is attached before the service binding
        // can deliver events to it.
        show(mPtt);

        Intent service = utiRoutines.constructVoipServiceIntent(this);
        // Started as well as bound, so the service keeps running after unbindService in onDestroy.
        startService(service);
        bindService(service, mConnection, BIND_AUTO_CREATE);

        // The activity may itself be opened by a call intent; onNewIntent handles the ones that
        // arrive while it already exists.
        handleCallIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleCallIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // mService is null if binding never completed or the service went away; then no listener
        // is removed.
        if (mService != null) {
            try {
                mService.removeListener(mObserver);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Unbinding comes after removeListener, which needs the live binder.
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * The intents VoipService sends while a call goes on.
     */
    private void handleCallIntent(Intent intent) {
        String action = intent.getAction();
        // An incoming call always gets a new call screen that replaces whatever is shown; the
        // caller's name comes from the intent extra.
        if (utiRoutines.JS_ACTION_INCOMING_CALL.equals(action)) {
            mCall = new CallFragment(this, this, false, intent.getStringExtra(utiRoutines.JS_EXTRA_CALLER));
            show(mCall);
        } else if (mCall != null && utiRoutines.JS_ACTION_ANSWER_CALL.equals(action)) {
            // Answer and hangup apply only to a call screen made earlier; a missing accept extra
            // reads as false and so counts as a remote decline.
            mCall.setRemoteAction(intent.getBooleanExtra(utiRoutines.JS_EXTRA_ACCEPT_OR_NOT, false)
                    ? CallFragment.CallActionE.RemoteAccept : CallFragment.CallActionE.RemoteDecline);
        } else if (mCall != null && utiRoutines.JS_ACTION_HANGUP_CALL.equals(action)) {
            // A missing extra reads as false and is reported as an interrupted call, not as a
            // remote hangup.
            mCall.setRemoteAction(intent.getBooleanExtra(utiRoutines.JS_EXTRA_IS_REMOTE_HANGUP, false)
                    ? CallFragment.CallActionE.RemoteHangup : CallFragment.CallActionE.CallInterrupt);
        }
    }

    private void show(Fragment fragment) {
        // commitAllowingStateLoss lets this run from service events after the state was saved
        // without throwing; executePendingTransactions then applies the replace at once, so
        // callers can use the fragment on the next line.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
    }

    /**
     * The same pttFragment comes back; its onCreate reads its arguments again, so the state is
     * set once more.
     */
    private void showPtt() {
        // Both screens leave the container with this replace, so they are dropped here to stop
        // postSpeaker and handleCallIntent from reaching detached fragments.
        mUsers = null;
        mCall = null;
        show(mPtt);
        // Reapplied because the fragment's onCreate runs again from its arguments and loses the
        // shown state.
        mPtt.setOnlineState(mOnline);
        refresh();
    }

    private void postOnline(final boolean online) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setOnline(online);
            }
        });
    }

    /**
     * Online, the join permission of each group is asked for: the server tells it unasked only for
     * the group one is in.
     */
    private void setOnline(boolean online) {
        mOnline = online;
        mPtt.setOnlineState(online);
        // Offline, the speaker list is cleared; online, one permission request goes out for every
        // contact the service lists, and the replies arrive later as onChannelPermissions.
        if (!online)
            mPtt.clearSpeaker();
        else
            try {
                for (Contact c : mService.getContacts())
                    mService.requestPermissions(c.getChannelId());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        // refresh writes nothing while offline, so going offline leaves the last group name and
        // count on screen.
        refresh();
    }

    private void postSpeaker(final String name, final boolean talking) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Names always go to mPtt and to mUsers only while the member list is shown;
                // talking adds the name, stopping removes it.
                if (talking) {
                    mPtt.addSpeaker(name);
                    if (mUsers != null)
                        mUsers.addSpeaker(name);
                } else {
                    mPtt.delSpeaker(name);
                    if (mUsers != null)
                        mUsers.delSpeaker(name);
                }
            }
        });
    }

    /**
     * Shows the name and member count of the current group.
     */
    private void refresh() {
        Contact current = currentGroup();
        // Nothing changes when offline or with no current channel; the count is the size of the
        // current contact's user list, so three users show 3.
        if (mOnline && current != null) {
            mPtt.setActiveGroupName(current.getName());
            mPtt.setActiveGroupMemberCnt(current.getUsers().size());
        }
    }

    private Contact currentGroup() {
        try {
            // A failing remote call returns null, so callers treat it the same as having no
            // current group.
            return mService.getCurrentContact();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    // pttFragment

    @Override
    public void onPttStateChanged(boolean isDown) {
        try {
            // The button's state passes straight through: true starts talking, false stops it.
            mService.setTalking(isDown);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * These buttons, and the message icon below, change nothing in the service.
     */
    @Override
    public void onBluetoothStateChanged(boolean isDown) {
    }

    @Override
    public void onVibrationStateChanged(boolean isDown) {
    }

    @Override
    public void onSpeakerMuteStateChanged(boolean isDown) {
    }

    @Override
    public void onMessageIconClicked() {
    }

    @Override
    public void onActiveGroupClicked() {
        // The chooser opens only while online, because its contacts and permissions come from the
        // connected service.
        if (!mOnline)
            return;
        // Read once before the loop, so each item's current flag is compared against the same
        // channel id.
        Contact current = currentGroup();
        // final because the click listener reads it; if getContacts throws, the items built so far
        // are still shown.
        final List<GroupItem> groups = new ArrayList<GroupItem>();
        try {
            for (Contact c : mService.getContacts())
                groups.add(new GroupItem(c.getChannelId(), c.getName(), c.getPermissions(),
                        current != null && c.getChannelId() == current.getChannelId()));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // One row per GroupItem in android.R.id.text1; the clicked index which is the same index
        // into groups.
        new AlertDialog.Builder(this).setAdapter(new GroupAdapter(this, android.R.layout.simple_list_item_1,
                android.R.id.text1, groups), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GroupItem group = groups.get(which);
                // Joining is refused locally when the permission value lacks the join right; the
                // toast says there is no permission to enter the group.
                if (!utiRoutines.hasJoinInPermission(group.getPermission())) {
                    Toast.makeText(MainActivity.this, "没有进入该群组的权限", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The move shows up later as onUserMoved, which triggers refresh.
                    mService.joinChannel(group.getId());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    @Override
    public void onGroupMemberIconClicked(String ActiveGroupName) {
        // The member rows come through onNeedFillGroupMembers, which writes into mUsers, so mUsers
        // is set before show attaches the fragment.
        mUsers = new UserFragment();
        mUsers.setGroupName(ActiveGroupName);
        show(mUsers);
    }

    // UserFragment

    @Override
    public void onNeedFillGroupMembers() {
        Contact current = currentGroup();
        // With no current group the member list stays empty.
        if (current != null)
            for (SessionInfo user : current.getUsers())
                mUsers.addUser(user);
    }

    @Override
    public void onBackToPttFragmentIconClicked() {
        showPtt();
    }

    @Override
    public void onCallUser(SessionInfo user) {
        Contact current = currentGroup();
        // No call is made without a current channel, because callUser needs its id.
        if (current == null)
            return;
        // The call screen is put in place before the request goes out, ready for the answer and
        // hangup intents that follow.
        mCall = new CallFragment(this, this, true, user.getName());
        show(mCall);
        try {
            mService.callUser(user, current.getChannelId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // CallFragment

    @Override
    public void onAcceptIncomingCall() {
        try {
            mService.acceptCall();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeclineIncomingCall() {
        try {
            mService.declineCall();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEndCall(boolean isCaller) {
        try {
            mService.endCall();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackToCallingFragment() {
        // Leaving the call screen drops mCall, so answer or hangup intents after this are ignored.
        showPtt();
    }

    /**
     * CallFragment has already muted the microphone through AudioManager.
     */
    @Override
    public void onMuteMic(boolean mute) {
    }
}

/*
 * Runs the voice client as a foreground Android service. It logs in through ProfileLoader, opens a
 * VoipConnection to the host and port that login returns, authenticates, and relays peer, talk,
 * audio-route and connection events to bound clients through CallbackBroadcaster. Clients drive it
 * through the AudioCallbacks binder, which sends text, channel and permission messages and toggles
 * push-to-talk. Private calls travel as text messages of the form
 * TYPE=...;VER=01;TITLE=...;CONTENT:...; which handleCallSignal parses and hands to CallManager,
 * whose listener here launches activities, switches Bluetooth and moves the user between channels.
 * Connection state lives in the static connected and connecting flags plus the connection and
 * peerList fields: connect runs only when both flags are false and loginInfo is set, and failures
 * post connectTimeoutTask to try again after reconnectDelay.
 */
package com.zaltero.libvoip;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.zaltero.libvoip.audio.AudioInput;
import com.zaltero.libvoip.audio.AudioPeers;
import com.zaltero.libvoip.auth.CertificateGenerator;
import com.zaltero.libvoip.auth.KeyStoreHelper;
import com.zaltero.libvoip.auth.ProfileLoader;
import com.zaltero.libvoip.bluetooth.BluetoothHeadsetProxy;
import com.zaltero.libvoip.connection.AudioFrame;
import com.zaltero.libvoip.connection.ConnectionException;
import com.zaltero.libvoip.connection.MessageType;
import com.zaltero.libvoip.connection.VoipConnection;
import com.zaltero.libvoip.control.VoipException;
import com.zaltero.libvoip.messages.Message;
import com.zaltero.libvoip.messages.MessageDatabase;
import com.zaltero.libvoip.model.Contact;
import com.zaltero.libvoip.model.LoginInfo;
import com.zaltero.libvoip.model.MessageParser;
import com.zaltero.libvoip.model.SessionInfo;
import com.zaltero.libvoip.model.SipAccount;
import com.zaltero.libvoip.proto.VoipProto;
import com.zaltero.libvoip.protocol.AudioHandler;
import com.zaltero.libvoip.protocol.PeerRegistry;
import com.zaltero.libvoip.protocol.ProtocolModule;
import com.zaltero.libvoip.speech.AppPreferences;
import com.zaltero.libvoip.speech.BluetoothScoManager;
import com.zaltero.libvoip.speech.CallManager;
import com.zaltero.libvoip.speech.CallbackBroadcaster;
import com.zaltero.libvoip.speech.CertificateBlob;
import com.zaltero.libvoip.speech.MessageListener;
import com.zaltero.wqzsClient.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.encoders.Hex;

/**
 * Service that maintains the voice connection to the server. Clients bind to this service and register callbacks
 * / listeners with it.
 */
public class VoipService extends Service implements BluetoothAudioRouter.RouteListener, VoipConnection.ConnectionListener, PeerRegistry.StatusListener, MessageListener {
    // Our instance
    static VoipService instance;

    // Connection state
    private static boolean connected = false;
    /**
     * Set by connect() before a connection is built and cleared by onSyncComplete,
     * onConnectionError and onConnectionClosed. Together with connected it gates connect(), so
     * only one attempt is in progress at a time.
     */
    private static boolean connecting = false;

    // Connection parameters
    private String serverAddress, serverPort, clientName;
    /**
     * Filled from the start intent only while any of the four server or account fields is still
     * null, so later start commands keep the first values and do not log in again.
     */
    private String accountName, accountPassword;
    /**
     * Built in the login success callback from the host and port the login server returns.
     * connect() refuses to run while it is null, and onConnectionEstablished takes the
     * Authenticate client id and key from it.
     */
    private LoginInfo loginInfo;
    /**
     * Delay before connectTimeoutTask retries after an error or a non-UDP close; onStartCommand
     * overwrites it with 10000 ms.
     */
    private int reconnectDelay = 5000; // 5 seconds
    private boolean autoReconnect;
    /**
     * The gain, source, rate, buffer and retry values here are fixed in onStartCommand and copied
     * into the AudioHandler only when that handler is first created.
     */
    private float micGain;
    private float speakerGain;
    private int audioMode;
    /**
     * Holds the last mode passed to setTransmitMode. setTalking checks the AudioHandler's own talk
     * mode, and only mode 0 lets push-to-talk through.
     */
    private int transmitMode;
    private int retryCount;
    private int maxRetries;
    private int sampleRate;
    private int bufferSize;
    private boolean echoCancel;
    private boolean autoJoin;
    /**
     * Password for the certificate in authKey. connect re-reads both from AppPreferences before
     * each attempt, so a certificate generated on first run is picked up.
     */
    private String authSecret;
    private byte[] authKey;
    private boolean useTcp;
    private boolean useSsl;
    private String logTag;
    /**
     * These three hold the trust store path, password and store type from KeyStoreHelper. connect
     * refreshes them and passes them to setTrustStore in this order.
     */
    private String clientId;
    private String clientKey;
    private String clientSecret;
    /**
     * Both group lists go to every new PeerRegistry; onStartCommand sets them to null.
     */
    private List<Integer> allowedGroups;
    private List<Integer> blockedGroups;
    /**
     * Added to every Authenticate message; onStartCommand resets it to an empty list.
     */
    private List<String> channelList;
    private boolean groupsEnabled;

    // The wakelock that keeps the CPU awake while the service runs
    private PowerManager.WakeLock wakeLock;

    // Service binder instance
    private ISRService.ISRServiceStub serviceBinder = new AudioCallbacks();

    // Handler for running stuff on the main loop
    private Handler handler;

    // Registered remote callback
    private CallbackBroadcaster remoteCallback;

    /**
     * Bluetooth and audio-route manager created in onCreate and set to null in onDestroy. The call
     * callbacks that can still run after teardown check it for null.
     */
    public BluetoothAudioRouter voipCore;

    // Our audio system and protocol implementation
    private AudioHandler audioHandler;
    /**
     * Replaced on every connect() and set to null by onConnectionClosed. isConnected and the
     * binder treat null as offline.
     */
    private VoipConnection connection;
    /**
     * Rebuilt on each connect and set to null on close, so binder lookups return null, 0 or an
     * empty list between connections.
     */
    private PeerRegistry peerList;
    /**
     * In-memory list of sent text messages and service notices; cleared whenever the connection
     * closes.
     */
    private List<SipAccount> messageQueue;
    /**
     * Cleared at the start of each connect and by cancelReconnect, and reported to clients as the
     * second argument of onStatus in onConnectionError.
     */
    private boolean reconnecting;
    /**
     * Opened in onCreate; connect reads the certificate and its password from it on every attempt.
     */
    private AppPreferences settings;
    private boolean pttActive = false;

    /**
     * Opened in onCreate; handleCallSignal stores every valid non-call message here. onDestroy
     * sets it to null, and onConnectionEstablished reads that null, together with null
     * audioHandler and voipCore, as a sign of shutdown.
     */
    private MessageDatabase messageStore;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    /**
     * Registered as the media button receiver in onCreate and unregistered in onDestroy.
     */
    private ComponentName mediaButtonComponent;
    /**
     * Read from the start intent on every start command, defaulting to -1 when the extra is
     * absent.
     */
    private int defaultGroupId = -1;
    /**
     * When false, playPrompt plays only the prompts requested with force set to true.
     */
    private boolean voicePrompt = false;
    /**
     * When true, setBluetoothEnabled switches the adapter off and on around calls, and
     * onCallEstablished skips the SCO request. When false, setBluetoothEnabled does nothing.
     */
    private boolean noBluetoothOnCall = false;

    private BluetoothScoManager scoManager;
    private CallManager callManager;
    /**
     * Time at which the call's SCO link was requested. The same value is passed to scoManager as
     * the request id, so isCurrentCall can match SCO results to the current call; 0 means no
     * request yet.
     */
    private long callStartTime;

    /**
     * Readable error chosen in onConnectionError and appended to the disconnected notification
     * text. It is empty for errors it does not recognise.
     */
    String lastError;

    /**
     * Taken from the login response and sent for the local user after every sync.
     */
    private boolean prioritySpeaker = false;

    static {
        // Insert Spongy Castle BouncyCasle provider
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     *  Runnable that attempts to reconnect when connecting or reconnecting has failed
     */
    Runnable connectTimeoutTask = new Runnable() {
        // Posted after connection errors, after non-UDP closes and after a certificate install. It
        // connects only when no attempt is running and none has succeeded, and connect() itself
        // still checks loginInfo.
        public void run() {
            Log.v("ISRAndroidSDK", "Connection : time up to connect ... " +
                    (connected ? "已连接" : connecting ? "连接中" : "空闲"));

            // isConnected checks the live connection object, while the flags also cover an attempt
            // still in progress, so a late retry cannot start a second connection.
            if (!isConnected() && !connecting && !connected)
                connect();
        }
    };


    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service instance is
     * alive.
     */
    public static VoipService getInstance() {
        return instance;
    }

    /**
     * Returns the binder typed as the remote interface. The call callbacks below use it to reach
     * the same methods that clients call.
     */
    public ISRService getService(){
        return serviceBinder;
    }


    /**
     * Posted two seconds after SCO connects while the route is SCO, and removed when SCO
     * disconnects or reports an error.
     */
    private Runnable udpTimeoutTask = new Runnable() {
        public void run() {
        }
    };

    /**
     * Headset push-to-talk toggle flipped by onHookPressed. It is cleared on each sync and by
     * talkTimeoutTask.
     */
    private boolean talkingState = false;

    /**
     * Runnable that ends a push-to-talk transmission that has lasted too long
     */
    private Runnable talkTimeoutTask = new Runnable() {
        // Fires 30 seconds after onHookPressed starts talking, unless a second press removes it
        // first. It then plays the stop prompt, stops talking through the binder and tells
        // clients.
        public void run() {
            try {
                // When offline it does nothing, so talkingState keeps its value until the next
                // sync clears it.
                if (serviceBinder != null && isConnected()) {
                    // Forced so that the stop prompt plays even when voice prompts are turned off.
                    playPromptNow(R.raw.sound_voice_stop, true);

                    talkingState = false;
                    // setTalking can still return early if the local user is muted or deafened, or
                    // if the talk mode is not 0.
                    serviceBinder.setTalking(talkingState);
                    onStatus ( talkingState);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Player for the current prompt. It is released before a new prompt starts and again when the
     * prompt completes or times out.
     */
    MediaPlayer promptPlayer = null;
    /**
     * Posted for six seconds when a prompt starts, so a prompt whose completion callback never
     * arrives still clears promptPlayingFlag and releases the player.
     */
    Runnable promptTimeoutTask = new Runnable() {
        @Override
        public void run() {
            onPromptFinished(promptToken);
        }
    } ;

    /**
     * A listener that gets called if something changes with the audio subsystem
     */
    private AudioInput.AudioEventListener audioListener = new AudioInput.AudioEventListener() {
        @Override
        public void onAudioActive(boolean active) {
            // The handler is null until onStartCommand creates it, so audio events before then are
            // dropped.
            if (audioHandler != null)
                audioHandler.setAudioActive(active);
        }

        // Captured frames are dropped with a warning whenever the connection is missing or not
        // ready. Nothing is buffered to send later.
        @Override
        public void onAudioData(byte[] data, int length, AudioFrame frame) {
            // Send the capture audio to the server if the connection is alive
            if (connection != null && connection.isReady())
                connection.send(data, length, false);
            else
                Log.w("ISRAndroidSDK", "Audio | Connection : voice data NOT sent, mConnection = " + String.valueOf(connection));
        }

        @Override
        public void onTalkChanged(final boolean talking) {
            // Talk changes are applied to the peer state on the main looper, the same thread that
            // replaces or clears peerList.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isConnected()) {
                        // peerList is read only after isConnected passes, because connect sets it
                        // and onConnectionClosed clears it in step with the connection.
                        SessionInfo local = peerList.getPeer(connection.getLocalId());
                        if (local != null)
                            local.setState(talking ? SessionInfo.State.TALKING : SessionInfo.State.PASSIVE);
                    }
                }
            });
        }
    };

    /**
     * A listener that receives connection state changes and other updates for other clients
     */
    private AudioPeers.PeerCallback peerCallback = new AudioPeers.PeerCallback() {
        @Override
        public SessionInfo getPeer(int session) {
            // Returns null between connections, when no registry exists.
            return peerList == null ? null : peerList.getPeer(session);
        }

        @Override
        public void onTalkStarted(SessionInfo session) {
            try {
                // The start of another user's talk is reported to clients as a user update, while
                // the end has its own callback.
                remoteCallback.onUserUpdated(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTalkEnded(SessionInfo session) {
            try {
                remoteCallback.onUserTalkEnded(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Re-connector service that monitors network changes
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the connectivity broadcast. Any network that comes up triggers connect()
            // while offline, and connect() skips the call if an attempt is already running.
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            Log.d("ISRAndroidSDK", "Connection : " + networkInfo.getTypeName() + (networkInfo.isConnected() ? " 连接" : " 断开"));

            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
            }

            // Disconnects are only logged here; the retry after a lost connection comes from
            // onConnectionClosed.
            if (networkInfo.isConnected())
                if (!isConnected())
                    connect();
        }
    };


    /**
     * Stores the route so that getAudioRoute, onScoState, onPttPressed and isCallActive read the
     * latest value, then forwards it to clients when a broadcaster exists.
     */
    @Override
    public void onRouteChanged(int route) {
        audioRoute = route;

        if (remoteCallback != null) {
            try {
                remoteCallback.onRouteChanged(route);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Implementation of our Parcelable service interface, called from our remote interface
     */
    public class AudioCallbacks extends ISRService.ISRServiceStub implements com.zaltero.libvoip.protocol.StatusListener {
        /**
         * Connects with the current loginInfo. connect reports an error to clients instead when
         * login has not succeeded yet.
         */
        @Override
        public void start() {
            connect();
        }

        /**
         * A status report from the router or the media button receiver is applied as a
         * push-to-talk request.
         */
        @Override
        public void onStatus(boolean talking) {
            setTalking(talking);
        }

        @Override
        public void setForceRoute(boolean force) {
            // Forcing the route pins audio to the call route. onCallEstablished forces it and
            // onCallTerminated releases it.
            voipCore.setForceRoute(force);
        }

        /**
         * userHungUp is set before disconnecting, so onConnectionClosed skips the offline sound.
         * The next onStartCommand clears it.
         */
        @Override
        public void stop() {
            userHungUp = true;
            disconnect();
        }

        /**
         * Sends text to one user session and records it locally with that user as the only
         * recipient. It returns null without sending when the local user cannot be found in the
         * registry.
         */
        @Override
        public SipAccount sendUserTextMessage(int session,String message) {
            if (getCurrentUser() == null)
                return null;
            // Send the textMessage using TextMessage
            VoipProto.TextMessage.Builder text = VoipProto.TextMessage.newBuilder();
            text.setUser(session );
            text.setText(message);
            connection.send(text.build(), MessageType.TextMessage);

            // Add textMessage to the message list
            SessionInfo localUser = getCurrentUser();
            SessionInfo remoteUser = getUser(session);
            List<SessionInfo> channelUsers = new ArrayList<SessionInfo>(1);
            channelUsers.add(remoteUser);
            // The record holds the local session id and name, two empty contact lists and the
            // single target user.
            SipAccount newMessage = new SipAccount(getSessionId(), localUser.getName(), new ArrayList<Contact>(0),
                    new ArrayList<Contact>(0), channelUsers, message);
            // Kept for the life of the connection; onConnectionClosed clears the list.
            messageQueue.add(newMessage);
            return newMessage;
        }

        @Override
        public boolean isTalking() {
            return audioHandler.isTalking();
        }

        @Override
        public int getAudioRoute() {
            return voipCore.currentRouteState();
        }

        /**
         * Answers the pending call in CallManager; declineCall passes false instead.
         */
        @Override
        public void acceptCall() {
            callManager.answer(true);
        }

        @Override
        public void declineCall() {
            callManager.answer(false);
        }

        /**
         * When channel is true, id is a group id; otherwise it is a user session id. The local
         * record is built from getContact(id) in both cases.
         */
        @Override
        public SipAccount sendTextMessage(int id, String message, boolean channel) {
            if (getCurrentUser() == null)
                return null;
            // Send the textMessage using TextMessage
            VoipProto.TextMessage.Builder text = VoipProto.TextMessage.newBuilder();
            if (channel)
                text.setGroup(id);
            else
                text.setUser(id);
            text.setText(message);
            connection.send(text.build(), MessageType.TextMessage);

            // Add textMessage to the message list
            SessionInfo localUser = getCurrentUser();
            Contact remoteUser = getContact(id);

            List<Contact> contactList = new ArrayList<Contact>();
            contactList.add(remoteUser);

            // The looked-up contact fills the first list, fills the second list only for channel
            // messages, and the user list stays empty.
            SipAccount newMessage = new SipAccount(getSessionId(), localUser.getName(), contactList,
                    channel ? contactList : new ArrayList<Contact>(0),
                    new ArrayList<SessionInfo>(0), message);
            messageQueue.add(newMessage);
            return newMessage;
        }

        /**
         * Does nothing while the router has no headset proxy.
         */
        @Override
        public void refreshHeadset() {
            BluetoothHeadsetProxy proxy = voipCore.bluetoothProxy();
            if (proxy != null)
                proxy.refresh();
        }

        @Override
        public SessionInfo getUser(int session) {
            return peerList != null ? peerList.getPeer(session) : null;
        }

        /**
         * Sends a PermissionQuery for one channel. Without a connection it logs an error and sends
         * nothing.
         */
        @Override
        public void requestPermissions(int channel) {
            if (connection == null) {
                Log.e("ISRAndroidSDK", "requestPermissions(): mConnection null");
                return;
            }

            VoipProto.PermissionQuery.Builder query = VoipProto.PermissionQuery.newBuilder();
            query.setPermission(channel);

            connection.send(query.build(), MessageType.PermissionQuery);
        }

        @Override
        public void endCall() {
            callManager.hangup(true);
        }

        /**
         * The parameters fill the ChannelState fields in order: parent goes into channel, name
         * into name, description into host, position into port and temporary into enabled. The
         * message is sent only when a connection exists.
         */
        @Override
        public void createChannel(int parent, String name, String description, int position, boolean temporary) {
            VoipProto.ChannelState.Builder channels = VoipProto.ChannelState.newBuilder();
            channels.setChannel(parent);
            channels.setName(name);
            channels.setHost(description);
            channels.setPort(position);
            channels.setEnabled(temporary);
            if (connection != null)
                connection.send(channels.build(), MessageType.ChannelState);
        }


        @Override
        public boolean isConnected() {
            return connection != null && connection.isConnectedState();
        }


        /**
         * True whenever a connection object exists but is not yet in the connected state.
         */
        @Override
        public boolean isConnecting() {
            return connection != null && !connection.isConnectedState();
        }

        @Override
        public boolean isReconnecting() {
            return reconnecting;
        }

        /**
         * Only clears the flag; a retry already posted on the handler still runs.
         */
        @Override
        public void cancelReconnect() {
            reconnecting = false;
        }

        /**
         * Returns 0 when there is no connection.
         */
        @Override
        public long getLatency() {
            return connection != null ? connection.getLatency() : 0;
        }

        @Override
        public int getCount() {

            return peerList != null ? peerList.getCount() : 0;}

        /**
         * Returns -1 when there is no connection; getCurrentUser looks up the local peer with this
         * id.
         */
        @Override
        public int getSessionId() {
            return connection != null ? connection.getLocalId() : -1;
        }

        @Override
        public SessionInfo getCurrentUser() {
            return peerList != null ? peerList.getPeer(getSessionId()) : null;
        }

        /**
         * The local user's contact is found through the session's contact id. It is null while the
         * registry does not know the local user.
         */
        @Override
        public Contact getCurrentContact() {
            SessionInfo session = getCurrentUser();
            return session != null ? getContact(session.getContactId()) : null;
        }

        @Override
        public List<Contact> getContacts() {
            return peerList != null ? peerList.getContacts() : new ArrayList<Contact>(0);
        }

        /**
         * Starts an outgoing call through CallManager from the local user's current channel to the
         * given channel. It does nothing when the local contact is unknown.
         */
        @Override
        public void callUser(final SessionInfo user,final int channel) {
            if (getCurrentContact() == null)
                return;
            try {
                callManager.startCall(true, user, getService().getCurrentContact().getChannelId(), channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public Contact getContact(int id) {
            return peerList != null ? peerList.getContact(id) : null;
        }

        /**
         * Checks run in a fixed order. A deafened or muted local user cannot talk, then only talk
         * mode 0 is accepted, then the link must be up. The handler is started or stopped only
         * when a talk is available and the state actually changes, so repeated calls do nothing
         * extra.
         */
        @Override
        public void setTalking(boolean enabled) {
            SessionInfo local = getCurrentUser();
            if (local != null && (local.isDeafened() || local.isMuted()))
                return;

            // Update PTT state
            if (audioHandler != null && audioHandler.getTalkMode() != 0)
            {
                Log.w("ISRAndroidSDK", "Audio | Binder : Attempted to set talking state when not using PTT");
                return;
            }

            if (isConnected() && audioHandler!=null) {
                if (enabled) {
                    try {
                        // A VoipException from startTalk is logged and also added to the message
                        // list as a warning through logWarning.
                        if (audioHandler.isTalkAvailable() && !audioHandler.isTalking())
                            audioHandler.startTalk();
                    } catch (VoipException ex) {
                        ex.printStackTrace();
                        logWarning(ex.getMessage());
                    }
                } else {
                    if (audioHandler.isTalkAvailable() && audioHandler.isTalking())
                        audioHandler.stopTalk();
                }
            } else
                Log.w("ISRAndroidSDK", "Audio | Binder : Attempted to set talking state NOT online");
        }

        /**
         * Moves the local session; the server's answer arrives later through the registry.
         */
        @Override
        public void joinChannel(int channel) {
            moveUser(getSessionId(), channel);
        }

        /**
         * Both listener methods go straight to the broadcaster, which is created in onCreate and
         * shut down in onDestroy.
         */
        @Override
        public void addListener(ISRObserver2 cb) {
            remoteCallback.addListener(cb);
        }

        @Override
        public void removeListener(ISRObserver2 cb) {
            remoteCallback.removeListener(cb);
        }

    }

    /**
     * Called when we are created
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate() {
        // Creates everything that must exist before start commands arrive: the wake lock,
        // main-looper handler, broadcaster, foreground notification, audio router, media button
        // receiver, message store, SCO and call managers and network receiver. On first run it
        // also creates a client certificate.
        super.onCreate();

        // Acquire a wakelock
        PowerManager pMgr = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running for the whole life of the service; onDestroy
        // releases it.
        wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ISRAndroidSDK");
        wakeLock.acquire();

        // Initialize state
        handler = new Handler(getMainLooper());
        remoteCallback = new CallbackBroadcaster();
        messageQueue = new ArrayList<SipAccount>();

        // State that we are starting the app
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping the notification opens the client app's main activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent().setComponent(new ComponentName("com.zaltero.wqzsClient",
                        "com.zaltero.wqzsClient.MainActivity")), 0);


        CharSequence tickerText = getText(R.string.notification_service_started);

        // clientName is still null on a fresh start, because only onStartCommand sets it.
        Notification notifyDetails = new Notification.Builder(this)
                .setContentTitle(clientName)
                .setContentText(tickerText)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent).build();
        // updateNotification posts under the same id 1, so later state changes replace this
        // foreground notification.
        startForeground(1, notifyDetails);

        instance = this;
        // The flags are static and outlive an instance, so a new service instance starts from
        // idle.
        connected = false;
        connecting = false;

        // The router reports route, SCO and SPP changes back to this service through the listener
        // methods below.
        voipCore = new BluetoothAudioRouter(this);

        mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);

        // A SCO link that is already on at start is stopped, so the service starts without an
        // active SCO link.
        if (audioManager.isBluetoothScoOn())
        {
            Log.w("ISRAndroidSDK", "Audio : stop sco at start time");
            audioManager.stopBluetoothSco();
        }


        // Opened before any message arrives, because handleCallSignal inserts into it without a
        // null check.
        messageStore = new MessageDatabase(this);
        if (messageStore != null)
            messageStore.open();

        // SCO results whose id does not equal callStartTime are ignored. When the current call's
        // link comes up, a long toast is shown.
        scoManager = new BluetoothScoManager(this, new BluetoothScoManager.ScoListener() {
            @Override
            public void onScoStateChanged(long id, boolean connected, boolean bluetooth) {
                if (isCurrentCall(id)) {
                    Log.d("ISRAndroidSDK", "Audio | Call : [" + id + (connected ? "] SCO建立成功" : " SCO建立失败"));
                    if (connected){
                        Toast.makeText(getApplicationContext(), "请使用智咪发言", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });


        // These callbacks turn CallManager's call events into activity launches, signalling text
        // messages, channel moves and Bluetooth and route changes.
        callManager = new CallManager(this, new CallManager.CallListener() {
            @Override
            public void onIncomingRinging(SessionInfo remoteUser, int contactId) {
                Intent callIntent = new Intent().addCategory(Intent.CATEGORY_LAUNCHER)
                        .setAction("incomingCall")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("caller", remoteUser.getName())
                        .putExtra("channel", contactId)
                        .setComponent(new ComponentName("com.zaltero.wqzsClient",
                                "com.zaltero.wqzsClient.MainActivity"));

                // The launch carries the caller's name and the call channel so the activity can
                // show the incoming call.
                startActivity(callIntent);
                setBluetoothEnabled(false);
            }

            @Override
            public void onOutgoingRinging(SessionInfo remoteUser, int contactId) {
                setBluetoothEnabled(false);

                // With contactId 12 the text reads TYPE=call;VER=01;TITLE=setup;CONTENT:12;. On
                // the other side handleCallSignal parses it and passes 12 to handleIncomingCall.
                String callMessage = String.format("TYPE=%s;VER=01;TITLE=%s;CONTENT:%s;", "call", "setup", contactId);
                try {
                    getService().sendUserTextMessage(remoteUser.getId(), callMessage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Tells the activity the call was answered by sending acceptOrNot as true;
            // onCallRejected sends false.
            @Override
            public void onCallAnswered() {
                Intent intent = new Intent().addCategory(Intent.CATEGORY_LAUNCHER)
                        .setAction("answerCall")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setComponent(new ComponentName("com.zaltero.wqzsClient",
                                "com.zaltero.wqzsClient.MainActivity"))
                        .putExtra("acceptOrNot", true);
                startActivity(intent);
            }

            @Override
            public void onCallRejected(int id) {
                Intent intent = new Intent().addCategory(Intent.CATEGORY_LAUNCHER)
                        .setAction("answerCall")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setComponent(new ComponentName("com.zaltero.wqzsClient",
                                "com.zaltero.wqzsClient.MainActivity"))
                        .putExtra("acceptOrNot", false);
                startActivity(intent);
                // Resets the talk mode to 0, which setTalking requires, and moves the local user
                // to the given channel.
                setTransmitMode(0);
                try {
                    getService().joinChannel(id);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Only the callee joins the call channel here. Both sides then request SCO on the
            // standby route and force the route for the call.
            @Override
            public void onCallEstablished(boolean outgoing, int contactId) {
                Log.i("ISRAndroidSDK", "Call : 呼叫建立 " + (outgoing ? "主叫" : "被叫") + " channel = " + contactId);
                if (!outgoing) {
                    try {
                        getService().joinChannel(contactId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    setBluetoothEnabled(false);
                }

                if (!noBluetoothOnCall && voipCore.isStandbyRoute()) {
                    // The start time doubles as the SCO request id that isCurrentCall later
                    // matches.
                    callStartTime = System.currentTimeMillis();
                    scoManager.connect(callStartTime);
                }

                // Forcing comes before updateRoute, so the route update sees the forced state.
                voipCore.setForceRoute(true);
                voipCore.updateRoute(true, true);
            }

            @Override
            public void onCallAccepted(SessionInfo remoteUser) {
                try {
                    // Produces TYPE=call;VER=01;TITLE=answer;CONTENT:accept;. handleCallAnswer on
                    // the receiving side checks the content for accept or decline.
                    String callAudioMessage = String.format("TYPE=%s;VER=01;TITLE=%s;CONTENT:%s;",
                            "call", "answer", "accept");
                    getService().sendUserTextMessage(remoteUser.getId(), callAudioMessage);

                    Log.d("ISRAndroidSDK", "Call : send answer (accept) to " + remoteUser.getName());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCallDeclined(SessionInfo remoteUser) {
                try {
                    String callAudioMessage = String.format("TYPE=%s;VER=01;TITLE=%s;CONTENT:%s;",
                            "call", "answer", "decline");
                    getService().sendUserTextMessage(remoteUser.getId(), callAudioMessage);

                    Log.d("ISRAndroidSDK", "Call : send answer (decline) to " + remoteUser.getName());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Bluetooth comes back on only on decline; an accepted call keeps it off until
                // onCallTerminated.
                setBluetoothEnabled(true);
            }

            @Override
            public void onCallHungUp(SessionInfo remoteUser) {
                try {
                    // A hangup carries an empty CONTENT field; the receiver only needs the hangup
                    // subtype.
                    String callAudioMessage = String.format("TYPE=%s;VER=01;TITLE=%s;CONTENT:;",
                            "call", "hangup");
                    getService().sendUserTextMessage(remoteUser.getId(), callAudioMessage);

                    Log.d("ISRAndroidSDK", "Call : send hangup to " + remoteUser.getName());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Undoes the call setup: it releases the forced route, rejoins the given channel,
            // turns Bluetooth back on and drops the call's SCO link.
            @Override
            public void onCallTerminated(boolean remote, int id) {
                Log.i("ISRAndroidSDK", "Call : 呼叫断开  channel = " + id);

                // After onDestroy the connection's close still ends the call, with no router left.
                if (voipCore != null) {
                    voipCore.setForceRoute(false);
                    voipCore.updateRoute(true, true);
                }

                try {
                    // Rejoins through the binder, which sends nothing when there is no connection.
                    getService().joinChannel(id);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                setBluetoothEnabled(true);

                // voipCore is checked again because this callback can run after onDestroy has set
                // it to null.
                if (!noBluetoothOnCall && voipCore != null && voipCore.isStandbyRoute())
                    scoManager.disconnect();
            }

            // Tells the activity whether the far side ended the call.
            @Override
            public void onCallEnded(boolean remoteHangup) {
                Intent intent = new Intent().addCategory(Intent.CATEGORY_LAUNCHER)
                        .setAction("hangupCall")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setComponent(new ComponentName("com.zaltero.wqzsClient",
                                "com.zaltero.wqzsClient.MainActivity"))
                        .putExtra("isRemoteHangup", remoteHangup);
                startActivity(intent);
            }
        });


        // Get the device name
        String deviceName = Build.MODEL;

        // Register our network receiver
        registerReceiver(networkReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        // Get the app settings
        settings = AppPreferences.open(this);

        // if no certificate exists, create one now
        if (settings.isFirstRun())
        {
            // Runs only while the first-run flag is set.
            Toast.makeText(getApplicationContext(), "正在收集硬件信息...", Toast.LENGTH_SHORT).show();
            File certificate = null;
            try {
                // Generation errors are only logged. The flag stays set, so the next onCreate
                // tries again.
                certificate = CertificateGenerator.generate();
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            catch (OperatorCreationException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The path is saved, and first run is marked done, only when a certificate file was
            // produced.
            if (certificate != null) {
                settings.setCertificatePath(certificate.getAbsolutePath());
                settings.setFirstRun(false);
                Toast.makeText(getApplicationContext(), "正在收集硬件信息...完成", Toast.LENGTH_SHORT).show();
            }
        }

        Log.i("ISRAndroidSDK", "Service : created on " + deviceName);

    }


    /**
     * Changes the default Bluetooth adapter only when noBluetoothOnCall is set, and only when its
     * state differs from the request.
     */
    private void setBluetoothEnabled(final boolean enable) {
        if (noBluetoothOnCall)
        {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (enable) {
                if (!mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.enable();
            } else if (mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.disable();
        }
    }

    /**
     * Called when we are destroyed
     */
    @Override
    public void onDestroy() {
        // Clients' listeners are shut down before the rest of the teardown runs.
        remoteCallback.shutdown();
        super.onDestroy();

        // Cancel the persistent notification.
        notificationManager.cancelAll();

        // Passing true also removes the foreground notification.
        stopForeground(true);

        // Release the wakelock
        if (wakeLock.isHeld())
            wakeLock.release();

        // Remove any pending posts of Runnable connectTimeoutTask that are in the queue.
        handler.removeCallbacks(connectTimeoutTask);

        // Clean up resources
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);

        // Unregister receivers so we don't leak
        unregisterReceiver(networkReceiver);

        // Close the message history database
        if (messageStore != null) {
            // Set to null so that onConnectionEstablished treats the service as shutting down.
            messageStore.close();
            messageStore = null;
        }

        // Both Bluetooth links are dropped before the router is released and set to null.
        if (voipCore != null)
        {
            voipCore.disconnectSco();
            voipCore.disconnectSpp();
            voipCore.release();
            voipCore = null;
        }

        // Asks the connection to close if one exists.
        disconnect();
        // Returns system audio to normal mode with SCO and speakerphone off, whatever route was
        // active before.
        audioManager.stopBluetoothSco();
        audioManager.setMode(AudioManager.MODE_NORMAL);	// 恢复普通模式
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);

        // Audio is closed only after the connection has been asked to close.
        if (audioHandler != null) {
            audioHandler.close();
            audioHandler = null;
        }

        // getInstance returns null from here on.
        instance = null;
        Log.i("ISRAndroidSDK", "Audio | Service : destroyed");

    }

    /**
     * Every client gets the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }
    /**
     * Keeps a message only when a connection exists. INFO messages need a ready connection, while
     * messages of any other level are kept before it is ready.
     */
    public void addTextMessage(SipAccount msg) {
        if (connection != null && (connection.isReady() || (msg.getLevel() != SipAccount.MessageLevel.INFO)))
            messageQueue.add(msg);
    }


    /**
     * Called when the service gets started
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Logs the stored account and server, which are null on the first start command.
        Log.i("ISRAndroidSDK", "Login : onStartCommand " + accountName + "@" + serverAddress + ":" + serverPort);

        // Intents without the CONNECT action or extras, including the null intent Android delivers
        // on a sticky restart, only keep the service running.
        if (intent == null || intent.getAction() == null || intent.getExtras() == null || !intent.getAction().equals("com.zaltero.libvoip.CONNECT"))
            return Service.START_STICKY;

        // This local AppPreferences shadows the settings field for the rest of the method.
        AppPreferences settings = AppPreferences.open(getApplicationContext());

        Bundle extras = intent.getExtras();
        // Read settings
        if (serverAddress == null || serverPort == null || accountName == null || accountPassword == null) {
            // The server port defaults to 8000 when the extra is missing; the other three have no
            // default.
            serverAddress = extras.getString("extras_server");
            serverPort = extras.getString("extras_server_port", "8000");
            accountName = extras.getString("extras_account");
            accountPassword = extras.getString("extras_password");

            // login returns at once when the host, account or password is null, and the fields
            // stay null, so the next start command reads them again.
            login(serverAddress, serverPort, accountName, accountPassword);
        }
        // Read on every start command; it is used as the notification title from the next update
        // on.
        clientName = extras.getString("extras_client_name", "客户端");

        // These values are fixed on every start command. Those meant for the audio system reach it
        // only when the handler is created below.
        this.autoReconnect = true;
        this.reconnectDelay = 10000;
        this.authKey=settings.readCertificate();
        this.authSecret=settings.getCertificatePassword();
        this.micGain = 0.5f;
        this.speakerGain = 1.0f;
        this.sampleRate = 8000;
        this.bufferSize = 10000;
        // Goes out as Authenticate's Opus flag: the audio codes CELT only, and a server whose
        // clients all claim Opus drops their CELT voice.
        this.echoCancel = false;
        this.useSsl = false;
        this.useTcp = false;
        this.logTag = "ISRAndroidSDK";
        this.channelList = new ArrayList<String>();
        this.audioMode = 1;
        this.retryCount = 3;
        this.maxRetries = 6;
        // Trust store details are read here and again in every connect.
        this.clientId = KeyStoreHelper.getStorePath(getApplicationContext());
        this.clientKey = KeyStoreHelper.getStorePassword();
        this.clientSecret = KeyStoreHelper.getKeyStoreType();
        this.autoJoin = true;
        this.allowedGroups = null;
        this.blockedGroups = null;
        this.groupsEnabled = true;
        defaultGroupId=extras.getInt("extras_defaultautojoingroup", -1);

        // Both flags default to false when the extras are missing.
        voicePrompt = extras.getBoolean("extras_voicePrompt");
        noBluetoothOnCall = extras.getBoolean("extras_noBluetoothWhenPhoneCall");
        // Starts the router again on every start command.
        if (voipCore != null)
            voipCore.start();

        // Clears the hang-up marker so a later drop plays the offline sound again.
        userHungUp = false;

        // The handler is created once; later start commands reuse it, so new values above are not
        // applied to it.
        if (audioHandler == null) {
            // Create the audio input/output subsystem
            audioHandler = new AudioHandler(this, this, audioListener, peerCallback);
            audioHandler.setSpeakerGain(speakerGain);
            audioHandler.setBufferSize(bufferSize);
            audioHandler.setMicGain(micGain);
            // An exception from one setter skips the ones after it in this block; the later
            // setters run regardless.
            try {
                audioHandler.setAudioSource(audioMode);
                audioHandler.setMaxRetries(maxRetries);
                audioHandler.setSampleRate(sampleRate);
            }
            catch (VoipException e){
                e.printStackTrace();
            }
            audioHandler.setRetryCount(retryCount);
            audioHandler.setAutoJoin(autoJoin);
            audioHandler.setGroupsEnabled(groupsEnabled);
            // Opens audio straight away and chooses the stream from the current route.
            updateTalkState();

        }

        Log.i("ISRAndroidSDK", "Service : OnStartCommand -  groupId = " + defaultGroupId + " voicePrompt = " + voicePrompt);
        return Service.START_STICKY;
    }



    /**
     * Closes audio but keeps the handler object, so updateTalkState or restartAudio can open it
     * again.
     */
    public void stopTalkAudio()
    {
        if (audioHandler != null)
            audioHandler.close();
    }

    /**
     * Resets the existing handler; does nothing before onStartCommand has created it.
     */
    public void startTalkAudio()
    {
        if (audioHandler != null)
            audioHandler.reset();

    }

    /**
     * Uses the voice-call stream when the route is SCO, SPP or a VoIP call, and passes false for
     * any other route or when no router exists.
     */
    public void updateSpeakerState()
    {
        if (audioHandler != null)
            audioHandler.setVoiceCallStream(voipCore != null && (voipCore.currentRouteState() == Constants.AH_AUDIO_ROUTE_SCO || voipCore.currentRouteState() == Constants.AH_AUDIO_ROUTE_SPP || voipCore.currentRouteState() == Constants.AH_AUDIO_ROUTE_VOIP_CALL));
    }

    /**
     * Opens audio and sets the voice-call stream for the SCO or SPP route only; unlike
     * updateSpeakerState, the VoIP call route does not count.
     */
    public void updateTalkState()
    {
        if (audioHandler != null) {
            try {
                audioHandler.open();
            } catch (VoipException e) {
                e.printStackTrace();
            }
            audioHandler.setVoiceCallStream(voipCore != null && (voipCore.currentRouteState() == Constants.AH_AUDIO_ROUTE_SCO || voipCore.currentRouteState() == Constants.AH_AUDIO_ROUTE_SPP));
        }
    }

    /**
     * Stops the local talk and remote playback but leaves audio open.
     */
    public void stopTalkAndPlayback()
    {
        if (audioHandler != null) {
            audioHandler.stopTalk();
            audioHandler.stopPlayback();
        }
    }

    /**
     * Both route methods do nothing once onDestroy has released the router.
     */
    public void openAudioRoute()
    {
        if (voipCore != null)
            voipCore.startPtt();
    }

    public void closeAudioRoute()
    {
        if (voipCore != null)
            voipCore.stopPtt();
    }


    /**
     * Posts to the main looper. A report of talking=true is dropped when offline, while
     * talking=false is always delivered.
     */
    public void onStatus(final boolean talking) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected() || !talking) {
                    try {
                        remoteCallback.onTalkStateChanged(talking);
                    }catch (RemoteException e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Each message becomes a SipAccount and passes through addTextMessage's level and connection
     * rules.
     */
    @Override
    public void onMessage(SipAccount.MessageLevel level,String text) {
        addTextMessage(new SipAccount(level, text));
    }
    /**
     * Forwards the level only when a broadcaster exists.
     */
    @Override
    public void onAudioEventReport(int level) {
        if (remoteCallback != null) {
            try {
                remoteCallback.onAudioEvent(level);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Resets the flags and per-connection state, tells clients, ends any call and schedules the
     * next attempt. Reason 1 reconnects at once and suppresses the next online sound; any other
     * reason waits reconnectDelay.
     */
    @Override
    public void onConnectionClosed(int reason) {
        // Reason 1 is a UDP timeout
        playOnlineSound = reason == 1;
        // The offline sound plays only when the link had synced, the user did not hang up and the
        // reason is not 1.
        if (connected && !userHungUp && reason != 1)
            playSound ( R.raw.sound_offline);

        // Both flags are cleared before the reconnect below, or connect() would refuse to start.
        connected = false;
        connecting = false;

        Log.i("ISRAndroidSDK", "Audio | Connection : 连接断开 - " + (reason == 1?"UDP超时":"网络不通"));

        if (audioHandler != null) {
        }

        // Kill our dirty state
        messageQueue.clear();
        // With the connection null, isConnected and the binder report offline until the next
        // connect.
        connection = null;
        peerList = null;

        // Clients are told before any reconnect starts.
        try {
            remoteCallback.onDisconnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (reason == 1) {
            Log.w("ISRAndroidSDK", "Audio | Connection : reconnect to server due to UPD Timeout");
            // The flags were cleared above, so this attempt starts at once.
            connect();
        } else
            handler.postDelayed(connectTimeoutTask, reconnectDelay);

        // Any active call is ended because its media depended on this connection.
        callManager.disconnect(true);
        // Update the status (and remove any stale notifications from the task bar)
        updateNotification(3);
    }

    /**
     * Runs when the transport is up. It sends Version and Authenticate, and onSyncComplete later
     * marks the link as connected.
     */
    @Override
    public void onConnectionEstablished() {

        // Remove any pending posts of Runnable connectTimeoutTask that are in the queue.
        handler.removeCallbacks(connectTimeoutTask);

        Log.i("ISRAndroidSDK", "Audio | Connection : 已连接 ");

        if (messageStore == null && audioHandler == null && voipCore == null) {
            // The service is currently getting shut down - abort what we are doing
            disconnect();
            return;
        }

        // Get the client information
        VoipProto.Version.Builder info = VoipProto.Version.newBuilder();
        // logTag, set in onStartCommand, goes out as the version tag.
        info.setTag(logTag);
        info.setVersion(66053);

        info.setPlatform("Android");
        info.setOsVersion(Build.VERSION.RELEASE);

        //Authenticate with the server
        VoipProto.Authenticate.Builder authMessage = VoipProto.Authenticate.newBuilder();

        // Credentials come from loginInfo, so the login callback must run before a connection is
        // established.
        authMessage.setClientId(loginInfo.getClientId());
        authMessage.setClientKey(loginInfo.getClientKey());
        // Add supported codecs
        authMessage.setCodec( CeltModeInfo.celt7Info);

        authMessage.setEchoCancel(echoCancel);

        // Sends the channel names from onStartCommand's empty list unless it has been changed
        // since.
        authMessage.addAllChannels(channelList);

        // Send the info message
        if (connection == null)
            Log.e("ISRAndroidSDK", "Audio : onConnectionEstablished mConnection=null");
        else {
            // Version goes before Authenticate on the same connection; both are skipped, with an
            // error log, when the field is null.
            connection.send(info.build(), MessageType.Version);
            connection.send(authMessage.build(), MessageType.Authenticate);
        }
    }

    @Override
    public void onSessionStarted(int sessionId) {
    }

    /**
     * Zero never matches, so SCO results with id 0 are ignored even before any call has set
     * callStartTime.
     */
    public boolean isCurrentCall(long id)
    {
        return (id != 0 && id == callStartTime);
    }

    /**
     * Marks the link usable: it cancels pending retries, sets connected, notifies clients, resets
     * the headset talk state and plays the online sound unless the last close was a reason 1
     * close.
     */
    @Override
    public void onSyncComplete() {
        // Connection did not fail
        handler.removeCallbacks(connectTimeoutTask);

        // Set connected state
        connecting = false;
        // From here on, connect() and connectTimeoutTask skip their attempts until a close or
        // error clears the flag.
        connected = true;
        Log.i("ISRAndroidSDK", "Audio | Connection : 已同步");

        try {
            remoteCallback.onConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // A new session starts with the headset push-to-talk toggle off.
        talkingState = false;
        // Ready to go
        updateNotification(2);

        // The flag is used up once: after a reason 1 reconnect one sync stays silent and the next
        // one plays the sound again.
        if (playOnlineSound)
            playOnlineSound = false;
        else
            playSound(R.raw.sound_online);

        // The priority flag from login is sent again after every sync, because a new session does
        // not keep it.
        try {
            setPrioritySpeaker(serviceBinder.getCurrentUser().getId(), prioritySpeaker);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the credentials through ProfileLoader. On success it builds loginInfo from the server
     * host and port returned and connects; on error it tells clients through onStatus with retry
     * set to false.
     */
    public void login(String host, String port, String username, String password){
        // The port may be null here; only the host, username and password are required.
        if (host == null || username == null || password == null)
            return;

        Log.i("ISRAndroidSDK", "Login : " + username + "@" + host+":"+port);

        new ProfileLoader(new ProfileLoader.ProfileCallback() {
            @Override
            public void onLoginSuccess(String UserId, String UserName, String isHighLevel,
                                       String CompanyName, String CompanyId, String defaultAutoJoinGroup,
                                       String CompanyLogo, String ServerHost, String ServerPort) {
                // Boolean.valueOf gives true only for "true" in any letter case, so "TRUE" is true
                // while "1" or "yes" is false.
                boolean prioritize = Boolean.valueOf(isHighLevel);
                Log.i("ISRAndroidSDK", "Login : successful " + ServerHost + ":" + ServerPort + (prioritize ? " Priority Speaker" : " Normal Speaker"));

                prioritySpeaker = prioritize;
                // The company name is saved under enterprise_name in the default shared
                // preferences.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if (settings != null) {
                    settings.edit().putString("enterprise_name", CompanyName).apply();
                }
                // ServerPort must be a decimal integer string, since Integer.valueOf throws
                // NumberFormatException for anything else.
                loginInfo=new LoginInfo(1L,"",ServerHost,Integer.valueOf(ServerPort),username,password);
                Toast.makeText(getApplicationContext(), "登陆到"+ServerHost+":"+ServerPort, Toast.LENGTH_LONG).show();

                // Connects straight away with the new loginInfo.
                connect();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), "登陆失败："+message, Toast.LENGTH_LONG).show();
                 try {
                    // Login errors reach clients only through onStatus; no retry is scheduled.
                    remoteCallback.onStatus( message,false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, username, password, host, port).login();
    }

    @Override
    public void getStatus(int state) {
    }

    /**
     * Called when the connect task has failed
     */

    @Override
    public void onConnectionError(ConnectionException e) {
        // Clears connecting so the scheduled retry can run, turns known error texts into
        // lastError, plays the offline sound for others and posts a retry while not connected.
        connecting = false;

        Log.w("ISRAndroidSDK", "Audio | Connection : error: " + e.getMessage() + " " + (connected ? "已连接" : connecting ? "连接中" : "空闲"));
        // Reset on every error, so the notification shows only the current error.
        lastError="";
        // Errors are matched by substring of the exception message. Both known texts set lastError
        // and skip the sound; any other text leaves lastError empty.
        if (e.getMessage().contains("Wrong certificate or password for existing user"))
            lastError="帐号或密码错";
        else
        if (e.getMessage().contains("Invalid server password"))
            lastError="服务器密码错";
        else
            playSound( R.raw.sound_offline);

        updateNotification(3);
        // Retries keep going every reconnectDelay for as long as attempts fail.
        if (!connected){
            //循环重连
            handler.postDelayed(connectTimeoutTask, reconnectDelay);
        }
        try {
            // Sends lastError, which may be empty, together with the current reconnecting flag.
            remoteCallback.onStatus( lastError,reconnecting);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Only the first certificate of the received chain is installed in the trust store.
     */
    @Override
    public void onCertificatesReceived(X509Certificate[] certs) {
        try {
            // getEncoded gives the DER bytes that installCertificate parses back into a
            // certificate.
            installCertificate(new CertificateBlob(certs[0].getEncoded()));
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Warnings go through onMessage into the message list.
     */
    @Override
    public void logWarning(String text) {
        onMessage(SipAccount.MessageLevel.WARNING, text);
    }


    /**
     * Guard order: without loginInfo clients get a status error; with an attempt in progress or a
     * live link the call is only logged. Otherwise a new connection and registry are built and
     * connected.
     */
    public void connect(){
        if (loginInfo == null){

            Log.e("ISRAndroidSDK", "Connection : ISRAndroidSDK: login failed, abort connecting.");

            try {
                remoteCallback.onStatus("service not start", false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return;
        }

        // Both flags must be false; the log below prints the state label chosen from connected,
        // connecting or idle.
        if (!connected && !connecting) {
            Log.i("ISRAndroidSDK", "Connection : 开始连接 ... " +
                    (connected ? "已连接" : connecting ? "连接中" : "空闲"));

            //reset callbackobjects
            if(remoteCallback!=null){
                try {
                    remoteCallback.onConnecting();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Store that we are trying to connect
            try {
                // Set before anything else, so a connect() reached from a callback during setup is
                // refused.
                connecting = true;

                updateNotification(4);
                reconnecting = false;

                // Get the certificate
                authKey=settings.readCertificate();
                authSecret=settings.getCertificatePassword();

                // Create a new connection
                connection = new VoipConnection(this);
                connection.setUseTcp(this.useTcp);
                connection.setUseSsl(this.useSsl);

                // Use the specified certificate if set
                connection.setCredentials(authKey, authSecret);

                // Trust store details are fetched again so an updated store is used.
                clientId = KeyStoreHelper.getStorePath(this.getApplicationContext());
                clientKey = KeyStoreHelper.getStorePassword();
                clientSecret = KeyStoreHelper.getKeyStoreType();

                connection.setTrustStore(clientId,clientKey,clientSecret);

                // Create the client registry
                peerList = new PeerRegistry(this, this, remoteCallback, this, allowedGroups,blockedGroups);
                // The registry and audio handler are handed to the connection before connecting,
                // so events arriving early find them.
                connection.setPeers(peerList, audioHandler);

                // Connect the audiohandler
                connection.setModules(new ProtocolModule[]{audioHandler});

                // Connect
                connection.setLogin(loginInfo.getUsername(),loginInfo.getPassword());
                // Uses the host and port from the login response, not the server extras of the
                // start intent.
                connection.connect(loginInfo.getHost(), loginInfo.getPort());

            } catch (ConnectionException e) {
                e.printStackTrace();
                // The exception's own message and retryable flag go to clients as the status.
                try {
                    remoteCallback.onStatus(e.getMessage(),e.isRetryable());
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

        }
        else {
            // Calls made while connecting or connected end here with a warning.
            Log.w("ISRAndroidSDK", "Connection : connect aborted - " +
                    (connected ? "已连接" : connecting ? "连接中" : "空闲"));
        }

    }

    /**
     * True while CallManager has a VoIP call in progress.
     */
    public boolean hasActiveCall() { return callManager.isActive(); }

    /**
     * True during a phone call in any non-idle state or during a VoIP call; playPrompt stays
     * silent while it holds.
     */
    public boolean isInCall() {
        return (phoneCallState != TelephonyManager.CALL_STATE_IDLE) || callManager.isActive();
    }

    /**
     * Gates beginPrompt and endPrompt on the AudioHandler around each prompt.
     */
    private boolean canPlayPrompt() {
        return true;
    }

    /**
     * Non-forced prompt, so it plays only while voicePrompt is on.
     */
    public void playSound( int id)
    {
        playPrompt ( 0, id, false);
    }

    /**
     * The force flag lets this prompt play even while voicePrompt is off.
     */
    public void playPromptNow(int id, boolean force)
    {
        playPrompt ( 0, id, force);
    }

    /**
     * Audio source state change listener to monitor the Bluetooth SCO state
     */
    @Override
    public void onScoState(int state) {
        // SCO error and disconnect share the same branch and cancel the pending task.
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_ERROR:
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                handler.removeCallbacks(udpTimeoutTask);

                break;

            // The task is posted only when the stored route is SCO.
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                if (getAudioRoute() == Constants.AH_AUDIO_ROUTE_SCO)
                    handler.postDelayed(udpTimeoutTask, 2000);
                break;
        }
    }

    /**
     * Last route reported by onRouteChanged; it starts as unknown.
     */
    public int getAudioRoute(){ return audioRoute;}

    /**
     * Most SPP key codes are only logged. One case also drops both Bluetooth links, and two codes
     * are ignored without a log.
     */
    @Override
    public void onSppKeyEvent(final int keyCode)
    {
        switch (keyCode)
        {
            case 24758:
                Log.d("ISRAndroidSDK", "Audio | SPP : incoming call ...");
                break;
            case 24769:
                Log.v("ISRAndroidSDK", "Audio | SPP :  VOL+ UP");
                break;

            case 24772:
                Log.v("ISRAndroidSDK", "Audio | SPP :  VOL－  DOWN");
                break;

            case 24768:
                Log.v("ISRAndroidSDK", "Audio | SPP :  VOL+  DOWN");
                break;

            case 24773:
                Log.v("ISRAndroidSDK", "Audio | SPP :  VOL－  UP");
                break;

            case 24587:
                Log.d("ISRAndroidSDK", "Audio | SPP :  VOL+ ");
                break;

            case 24588:
                Log.d("ISRAndroidSDK", "Audio | SPP :  VOL- ");
                break;

            case 24584:
                Log.d("ISRAndroidSDK", "Audio | SPP : power/call pressed");
                break;
            case 24581:
                Log.d("ISRAndroidSDK", "Audio | SPP : power/call double pressed");
                break;

            // This case tears down SCO and SPP while the router still exists.
            case 24612:
                Log.d("ISRAndroidSDK", "Audio | SPP : power off");
                if (voipCore != null) {
                    voipCore.disconnectSco();
                    voipCore.disconnectSpp();
                }
                break;

            case 24694:
            case 24723:
                break;

            // Codes not listed are logged in hexadecimal.
            default:
                Log.w("ISRAndroidSDK", "Audio | SPP : unknown event " + String.format("0x%x", keyCode));
                break;
        }
    }

    /**
     * State 2 is reported to clients as audio event level 0; other states are ignored.
     */
    @Override
    public void onSppConnectionChanged(int state) {
        if (2 == state) {
            onAudioEventReport(0);
        }
    }

    /**
     * Parses a signalling text. Call types drive CallManager and return without storing. Alert,
     * notice and task types are logged and then stored, and any other valid type is stored only.
     */
    @Override
    public void handleCallSignal(SessionInfo remoteUser, String content) {
        Log.v("ISRAndroidSDK", "Msg | Call : " + content);

        MessageParser parser = new MessageParser();
        if (parser == null)
            return;

        // Invalid texts, according to check, end here without any action.
        MessageParser.ParseResult parseResult = parser.parse(content);
        parseResult.check();
        if (!parseResult.valid)
            return;

        // Types are matched by substring in this order, so a type containing both alert and call
        // counts as an alert and is stored.
        if (parseResult.type.contains("alert")) {
            logAlert(parseResult.title, parseResult.content);
        } else if (parseResult.type.contains("notice")) {
            logNotice(parseResult.title, parseResult.content);
        } else if (parseResult.type.contains("task")) {
            logTask(parseResult.title, parseResult.content);
        } else if (parseResult.type.contains("call")) {
            // Call subtypes are matched in the order setup, answer, hangup; any other subtype is
            // dropped.
            if (parseResult.subtype.contains("setup")) {
                // The setup content must be a decimal channel id: CONTENT:12 becomes channel 12,
                // and anything else makes Integer.valueOf throw.
                handleIncomingCall(remoteUser, Integer.valueOf(parseResult.content));
                return;
            } else if (parseResult.subtype.contains("answer")) {
                handleCallAnswer(remoteUser, parseResult.content);
                return;
            } else if (parseResult.subtype.contains("hangup")) {
                handleHangup(remoteUser);
            }
            return;
        }

        // The subtype is stored as the message title and the sender's name as its author, with the
        // current time.
        Message message = new Message(parseResult.subtype, parseResult.content, remoteUser.getName(), currentTimestamp(), parseResult.type);
        messageStore.insert(message);
        message.printMessage();
    }

    /**
     * Any peer message for a user is handed to CallManager as a dropped call for that user.
     */
    @Override
    public void handlePeerMessage(SessionInfo remoteUser, String content) {
        callManager.onCallDropped(remoteUser);
    }

    /**
     * Shut down the connection to the server
     */
    public void disconnect() {
        // The connection and peerList fields stay set here; onConnectionClosed clears them.
        if (connection != null) {
            connection.disconnect();
        }

        if (audioHandler != null){
        }
    }

    /**
     * Mirrors the binder's isConnected, so code in the service can check without going through the
     * binder.
     */
    public boolean isConnected() {
        return connection != null && connection.isConnectedState();
    }

    /**
     * Chooses ticker text by state: 1 started, 2 connected, 3 disconnected with lastError, 4
     * connecting. Other values change nothing.
     */
    private void updateNotification(int state) {
        CharSequence tickerText = null;

        // Compile a ticker text based on the current state
        switch  (state) {
            case 1:
                tickerText = getText(R.string.notification_service_started);
                break;
            case 2:
                tickerText = getText(R.string.notification_connected);
                break;

            // With lastError empty the text ends in " - "; after a rejected password it ends with
            // the account error text.
            case 3:
                tickerText = getText(R.string.notification_disconnected) + " - " + lastError;
                break;

            case 4:
                tickerText = getText(R.string.notification_connecting);
                break;
        }

        // Posted under the id 1 that startForeground used, so it replaces the foreground
        // notification.
        if (tickerText != null)
        {
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent().setComponent(new ComponentName("com.zaltero.wqzsClient",
                            "com.zaltero.wqzsClient.MainActivity")), 0);

            CharSequence contentTitle = getText(R.string.notification_title);

            // Set the info for the views that show in the notification panel.
            Notification notifyDetails = new Notification.Builder(this)
                    .setContentTitle(clientName)
                    .setContentText(tickerText)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(contentIntent).build();

            // Send the notification.
            notificationManager.notify(1, notifyDetails);
        }

    }

    /**
     * Parses the DER bytes as X.509, stores the certificate in the app key store under a fixed
     * alias, saves the store and schedules a reconnect.
     */
    private void installCertificate(CertificateBlob certificateBlog) {
        byte[] derCert = certificateBlog.getData();

        try {
            // A parse failure is caught by the outer handler, so nothing is stored.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bis = new ByteArrayInputStream(derCert);
            X509Certificate cert = (X509Certificate) cf
                    .generateCertificate(bis);

            try {
                byte[] hash = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
                String certificateHash = new String(Hex.encode(hash));
            } catch (NoSuchAlgorithmException nsae) {
                nsae.printStackTrace();
            }

            // With a fixed alias, KeyStore.setCertificateEntry replaces any earlier certificate
            // stored under it.
            String alias = "WQZSC";
            try {
                KeyStore keystore = KeyStoreHelper.loadKeyStore(getApplicationContext());
                keystore.setCertificateEntry(alias, cert);
                KeyStoreHelper.saveKeyStore(getApplicationContext(), keystore);
                // Retries the connection 1.5 seconds after the store is saved; errors while
                // loading or saving skip this retry.
                handler.postDelayed(connectTimeoutTask, 1500);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a UserState for the session and puts the channel into its volume field; it is sent
     * only when a connection exists.
     */
    public void moveUser(int session,int channel) {
        VoipProto.UserState.Builder userState = VoipProto.UserState.newBuilder();
        userState.setUserId(session);
        userState.setVolume(channel);

        if (connection != null)
            connection.send(userState.build(), MessageType.UserState);
    }

    /**
     * Sends the priority flag as a UserState for the session; onSyncComplete calls it once the
     * connection is live.
     */
    public void setPrioritySpeaker(int session, boolean priority)
    {
        Log.i("ISRAndroidSDK", "Audio : set priority speaker = " + priority);

        VoipProto.UserState.Builder userState = VoipProto.UserState.newBuilder();
        userState.setUserId(session);
        userState.setPrioritySpeaker(priority);

        connection.send(userState.build(), MessageType.UserState);
    }

    /**
     * Token of the latest prompt, passed to onPromptFinished when it ends or times out.
     */
    private long promptToken;
    private int promptId;
    /**
     * True from the start of a prompt until it finishes or times out; while set, further prompts
     * are skipped.
     */
    private boolean promptPlayingFlag = false;
    /**
     * Set by a reason 1 close and used up by the next sync.
     */
    private boolean playOnlineSound = false;

    /**
     * Plays a raw-resource prompt when prompts are on or forced, no prompt is playing and no call
     * is active. The handler's beginPrompt and endPrompt bracket the prompt.
     */
    public void playPrompt(long token, final int id, boolean force)
    {
        // The id and token are stored even when the prompt is skipped.
        promptId = id;
        promptToken = token;

        // With voicePrompt on and force false, a prompt requested while another is playing or
        // during a call is skipped, not queued.
        if ((voicePrompt || force) && !promptPlayingFlag && !isInCall())
        {
            // The AudioHandler is told about the prompt before it starts playing.
            if (audioHandler != null && canPlayPrompt())
                audioHandler.beginPrompt(1);

            Log.v("ISRAndroidSDK", "Audio : playing " + id +
                    " sco=" + (audioManager.isBluetoothScoOn() ? "on" : "off") +
                    " spk=" + (audioManager.isSpeakerphoneOn() ? "on" : "off") +
                    " mode=" + audioManager.getMode());

            // Releases any earlier player before creating a new one.
            if (promptPlayer != null) promptPlayer.release();
            promptPlayingFlag = true;
            // Creates the player from the raw resource id in this service's context.
            promptPlayer = MediaPlayer.create(VoipService.this, id);
            promptPlayer.start();
            // On completion the timeout is removed and the same cleanup runs as on a timeout.
            promptPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    handler.removeCallbacks(promptTimeoutTask);

                    onPromptFinished(promptToken);
                }
            });

            // Give up on the prompt if it has not finished in time
            handler.postDelayed(promptTimeoutTask, 6000);

        }
        else
        if (voicePrompt)
            Log.w("ISRAndroidSDK", "Audio : NOT playing " + id +
                    (promptPlayingFlag ? "播放中" : "") +
                    (isInCall() ? "通话中" : ""));
    }

    /**
     * Clears the playing flag, releases the player and ends the prompt on the AudioHandler; it
     * runs from completion or from the six-second timeout.
     */
    private void onPromptFinished(long token)
    {
        promptPlayingFlag = false;
        if (promptPlayer != null) {
            promptPlayer.release();
            promptPlayer = null;
        }

        // Ends the prompt that playPrompt began.
        if (audioHandler != null && canPlayPrompt())
            audioHandler.endPrompt(1);

        Log.v("ISRAndroidSDK", "Audio : playing finished");
    }

    /**
     * Tells the SCO manager that the call's link is in use; stopCallTimer clears it.
     */
    public void startCallTimer(){
        scoManager.setConnected(true);
    }

    public void stopCallTimer()
    {
        scoManager.setConnected(false);
    }

    /**
     * Starts at 0, the value of TelephonyManager.CALL_STATE_IDLE.
     */
    private int phoneCallState = 0;
    /**
     * Acts only on a change of phone state: IDLE to RINGING starts call handling, RINGING to
     * OFFHOOK runs it again, and OFFHOOK to IDLE ends it. Unknown values skip the switch but are
     * still stored.
     */
    public void setPhoneCallState(int state) throws VoipException
    {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (phoneCallState != state) {
                    Log.i("ISRAndroidSDK", "Audio : 挂机");
                    onPhoneCallEnded();
                }
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                if (phoneCallState != state) {
                    Log.i("ISRAndroidSDK", "Audio : 响铃");
                    onPhoneCallStarted();
                }
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (phoneCallState != state){
                    Log.i("ISRAndroidSDK", "Audio : 摘机");
                    onPhoneCallStarted();
                }
                break;
        }

        // Stored after the switch, so each case compares against the previous state.
        phoneCallState = state;
    }

    /**
     * Makes way for a phone call: it closes talk audio, drops SCO when the route is SCO and turns
     * Bluetooth off.
     */
    public void onPhoneCallStarted() {
        if (voipCore != null)
            Log.i("ISRAndroidSDK", "Audio : 通话中 SCO " + (voipCore.isScoConnected() ? "连接" : "断开") + " mode = " + audioManager.getMode());

        // Audio is closed before SCO is dropped.
        stopTalkAudio();
        if (voipCore != null && voipCore.currentRouteState() == Constants.AH_AUDIO_ROUTE_SCO)
            voipCore.disconnectSco();

        setBluetoothEnabled(false);
    }

    /**
     * Restores audio after a phone call: it queries A2DP when that profile is connected without
     * SPP, reopens audio and turns Bluetooth back on.
     */
    public void onPhoneCallEnded() {
        if (voipCore != null)
            Log.i("ISRAndroidSDK", "Audio : 通话结束 SCO " + (voipCore.isScoConnected() ? "连接" : "断开") + " mode = " + audioManager.getMode());

        if (voipCore != null && voipCore.isA2dpConnected() && !voipCore.isSppConnected())
            voipCore.queryA2dpProxy();

        // Reopens audio and picks the stream for the current route.
        updateTalkState();

        setBluetoothEnabled(true);
    }

    /**
     * Asks for SCO at once unless the route is SPP, then toggles talking as a hook press does.
     */
    public void onPttPressed()
    {
        if (getAudioRoute() != Constants.AH_AUDIO_ROUTE_SPP && voipCore != null)
            voipCore.requestScoNow();

        try {
            onHookPressed();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by the binder's stop and cleared by onStartCommand; it silences the offline sound for a
     * hang-up by the user.
     */
    private boolean userHungUp = false;
    /**
     * Written only by onRouteChanged.
     */
    private int audioRoute = Constants.AH_AUDIO_ROUTE_UNKNOWN;

    private long lastEventTime=0;

    /**
     * Acts only on the headphone route. Online it toggles talking with a prompt and a 30-second
     * limit; offline it forces talking off and plays the offline prompt.
     */
    public void onHookPressed() throws RemoteException
    {
        Log.i("ISRAndroidSDK", "Audio : onOnHookPressed");

        if (voipCore != null && voipCore.currentRouteState() == Constants.AH_AUDIO_ROUTE_HEADPHONE) {
            if(isConnected()) {
                // A press while talking stops the talk, cancels the timeout and plays the stop
                // prompt.
                if (talkingState){
                    talkingState = false;
                    handler.removeCallbacks(talkTimeoutTask);

                    serviceBinder.setTalking(talkingState);

                    playPromptNow(R.raw.sound_voice_stop, true);
                    onStatus( false);

                } else {
                    // Update our talking state
                    talkingState = true;

                    // Caps one push-to-talk turn at 30 seconds through talkTimeoutTask.
                    handler.postDelayed(talkTimeoutTask,30000);

                    playPromptNow(R.raw.sound_voice_start, true);
                    onStatus( true);
                    serviceBinder.setTalking(talkingState);
                }
            }
            else
            {
                // Forces talking off and plays the offline prompt so the press still gets a reply.
                serviceBinder.setTalking(false);

                playPromptNow(R.raw.sound_offline, true);
                onStatus(false);

            }
        }
    }

    /**
     * Stores the mode and passes it to the AudioHandler when one exists; only mode 0 accepts
     * setTalking requests.
     */
    public void setTransmitMode(int mode) {
        Log.d("ISRAndroidSDK", "Audio | Binder : setTransmitMode " + mode);
        this.transmitMode = mode;
        try {
            if (audioHandler != null)
                audioHandler.setTalkMode(mode);
        } catch (VoipException e) {
            e.printStackTrace();
        }
    }

    /**
     * A remote hangup ends the call with false, marking the hangup as not local.
     */
    private void handleHangup(SessionInfo sessionInfo) {
        Log.v("ISRAndroidSDK", "Msg | Call : got hangup event from " + sessionInfo.getName());

        callManager.hangup(false);
    }

    /**
     * Content containing accept answers yes, content containing decline answers no, and any other
     * content is ignored.
     */
    private void handleCallAnswer(SessionInfo sessionInfo, String content) {
        Log.v("ISRAndroidSDK", "Msg | Call : got call answer:  " + content + " from " + sessionInfo.getName());

        if (content.contains("accept")) {
            callManager.answer(true);
        } else if (content.contains("decline")) {
            callManager.answer(false);
        }
    }

    /**
     * Starts the incoming call in CallManager, passing false for the outgoing flag, from the local
     * channel to the requested one.
     */
    private void handleIncomingCall(SessionInfo sessionInfo, int id) {
        Log.v("ISRAndroidSDK", "Msg | Call : incoming call from " + sessionInfo.getName() + " channel = " + id);

        try {
            callManager.startCall(false, sessionInfo, getService().getCurrentContact().getChannelId(), id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff in local time.
     */
    private String currentTimestamp() {
        return new Timestamp(System.currentTimeMillis()).toString();
    }

    /**
     * Notice, alert and task messages are only logged here; handleCallSignal stores them
     * afterwards.
     */
    private void logNotice(String title, String content) { Log.d("ISRAndroidSDK", "Msg : Notice = "+content); }

    private void logAlert(String title, String content) {  Log.d("ISRAndroidSDK", "Msg : Alert = "+content); }

    private void logTask(String title, String content) {  Log.d("ISRAndroidSDK", "Msg : Notice = "+content); }

    /**
     * Read together with the route in isCallActive.
     */
    private boolean hasCallState=false;

    /**
     * True only when hasCallState is set and the stored route is SCO.
     */
    public boolean isCallActive() {
        return hasCallState && (audioRoute == Constants.AH_AUDIO_ROUTE_SCO);
    }

    /**
     * The binder, as the router and the media button receiver reach it.
     */
    public com.zaltero.libvoip.protocol.StatusListener getStatusListener() throws RemoteException {
        // The cast holds because serviceBinder is created as AudioCallbacks and is not reassigned.
        return (AudioCallbacks) serviceBinder;
    }

    /**
     * Closes audio and opens it again with the stream for the current route.
     */
    public void restartAudio() {
        stopTalkAudio();
        updateTalkState();
    }

    /**
     * Both SCO progress callbacks only log the SCO type.
     */
    @Override
    public void onScoConnecting(int scoType) {
        Log.d("ISRAndroidSDK", "Audio | SCM : connecting sco " + scoType);
    }

    @Override
    public void onScoConnected(int scoType) {
        Log.d("ISRAndroidSDK", "Audio | SCM : sco request done " + scoType);
    }
}

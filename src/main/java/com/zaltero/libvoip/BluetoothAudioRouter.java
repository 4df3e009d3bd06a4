/*
 * Routes call and push-to-talk audio between Bluetooth SCO, an SPP-linked headset, A2DP, a wired
 * headset and the speaker. Broadcast receivers and the SCO, SPP and PTT callbacks update shared
 * connection flags, and most of those paths end in updateRoute. updateRoute picks one route by a
 * fixed priority, configures AudioManager and the service's transmit mode, and posts a notifier
 * that reports only real route changes to the listener. The constructor registers the system
 * receivers. start() creates the SPP link and begins A2DP tracking, and release() tears these
 * down. SPP key events drive the PTT state machine, which requests SCO and plays prompts through
 * the callbacks here.
 */
package com.zaltero.libvoip;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.zaltero.libvoip.protocol.SppLink;
import com.zaltero.libvoip.speech.A2dpDisconnector;
import com.zaltero.libvoip.speech.BluetoothScoManager;
import com.zaltero.libvoip.speech.PttStateMachine;
import com.zaltero.libvoip.speech.ResourcePlayer;

import com.zaltero.wqzsClient.Constants;

import java.util.List;
import java.util.UUID;

/**
 * Acts as the listener for the SPP link, the SCO manager and the PTT state machine, so their
 * events all arrive on this one object.
 */
public class BluetoothAudioRouter implements SppLink.SppListener,
		BluetoothScoManager.ScoListener, PttStateMachine.PttListener {

	/**
	 * Obtained in the constructor; every route* method mutates its mode, speaker, SCO and
	 * wired-headset flags.
	 */
	private AudioManager audioManager;
	// 通话模块
	private VoipService service;
	/**
	 * Set to the service in the constructor, so the service receives route, SCO, SPP and
	 * audio-event reports.
	 */
	private RouteListener listener;
	/**
	 * The route most recently applied by a route* method; updateRoute compares against it so an
	 * unchanged route is not reapplied.
	 */
	private int routeState = Constants.AH_AUDIO_ROUTE_UNKNOWN;
	/**
	 * Bound to the main looper; used for route notifications, the delayed SCO result and the idle
	 * task.
	 */
	private Handler mainHandler;

	/**
	 * The last route passed to onRouteChanged, so that routeNotifier fires the listener only when
	 * the reported route differs.
	 */
	private int lastRoute = Constants.AH_AUDIO_ROUTE_UNKNOWN;
	/**
	 * Set by headset-profile connection broadcasts and by successful SCO; together with the A2DP
	 * state it decides whether SCO may be requested.
	 */
	private boolean btConnected = false;
	private boolean scoConnected = false;
	private boolean wiredPlugged = false;
	private boolean sppConnected = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object; it
	 * runs the SCO retry task.
	 */
	private Handler handler = new Handler();

	/**
	 * Each run logs the attempt number and requests SCO with a fresh time-based instance id.
	 */
	private Runnable scoRetryTask = new Runnable() {
		@Override
		public void run() {
			Log.v("ISRAndroidSDK", "Audio | SCM : time up to connect bt "
					+ (scoRetryCount + 1) + " times");
			requestScoNow();
		}
	};

	/**
	 * Reset to 0 when a Bluetooth headset connects and when SCO succeeds; it is incremented after
	 * an active SCO attempt fails.
	 */
	private int scoRetryCount = 0;

	/**
	 * Runs on the main thread. Before start() with A2DP connected it reports AH_AUDIO_ROUTE_A2DP
	 * rather than routeState, because it reads the route through currentRouteState.
	 */
	private Runnable routeNotifier = new Runnable() {
		public void run() {
			int route = currentRouteState();
			if (route != lastRoute) {
				if (listener != null) {
					listener.onRouteChanged(route);
				}
				lastRoute = route;
			}
		}
	};

	private BluetoothScoManager scoController;
	private boolean started = false;
	private boolean stopped = false;

	/**
	 * Registered on the service in the constructor, so the context it receives is the service and
	 * the cast holds.
	 */
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a wired plug event, or SCO going off while a wired headset is on, sets this;
			// when set, the receiver reroutes and restarts recording.
			boolean needToRoute = false;
			final VoipService service = (VoipService) context;
			String action = intent.getAction();
			// A headset disconnect clears both Bluetooth flags, then tears down SCO and the SPP
			// link, which also reports SPP as disconnected.
			if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				switch (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
						BluetoothHeadset.STATE_DISCONNECTED)) {
				case BluetoothHeadset.STATE_DISCONNECTED:
					btConnected = false;
					scoConnected = false;
					Log.v("ISRAndroidSDK",
							"Audio : BT device disconnected: "
									+ String.valueOf(intent
											.getParcelableExtra(BluetoothDevice.EXTRA_NAME)));
					disconnectSco();
					disconnectSpp();
					break;
				// A headset connect only records the state and resets the retry count; SCO is not
				// requested here.
				case BluetoothHeadset.STATE_CONNECTED:
					btConnected = true;
					scoRetryCount = 0;
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Log.i("ISRAndroidSDK",
							"Audio : BT device connected: "
									+ String.valueOf(intent
											.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))
									+ "[" + String.valueOf(device) + "]");
					break;
				}
			} else if (action
					.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
				// A missing extra yields -1, which matches no case and falls to the default
				// branch.
				int state = intent.getIntExtra(
						AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
					if (listener != null) {
						listener.onScoState(state);
					}
				}
				switch (state) {
				// A CONNECTED broadcast is trusted only if AudioManager also reports SCO on;
				// otherwise SCO and the call timer are stopped.
				case AudioManager.SCO_AUDIO_STATE_CONNECTED:
					if (audioManager.isBluetoothScoOn()) {
						scoController.setConnected(true);
						BluetoothAudioRouter.this.service.startCallTimer();
					} else {
						Log.d("ISRAndroidSDK",
								"Audio | SCM : ------ BT SCO ON ------WARN: sco=off");
						scoController.setConnected(false);
						BluetoothAudioRouter.this.service.stopCallTimer();
						audioManager.stopBluetoothSco();
						needToRoute = false;
					}
					break;
				// Disconnect and error are handled alike; a still-present wired headset is marked
				// plugged so the route falls back to it.
				case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
				case AudioManager.SCO_AUDIO_STATE_ERROR:
					Log.v("ISRAndroidSDK",
							"Audio | SCM : ====== BT SCO OFF ====== mIsBTDeviceConnected = "
									+ btConnected
									+ " mA2dpDeviceState = "
									+ a2dpState
									+ " isInCall() = "
									+ BluetoothAudioRouter.this.service.isInCall());
					scoController.setConnected(false);
					BluetoothAudioRouter.this.service.stopCallTimer();
					if (audioManager.isWiredHeadsetOn()) {
						wiredPlugged = true;
						needToRoute = true;
					}
					break;
				default:
					break;
				} // switch
			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				needToRoute = true;
				// The default of 4 matches neither case, yet needToRoute is already true, so a
				// malformed plug event still triggers a reroute.
				switch (intent.getIntExtra("state", 4)) {
				case 0:
					wiredPlugged = false;
					Log.i("ISRAndroidSDK", "Audio : headphone plug out ");
					break;
				case 1:
					wiredPlugged = true;
					Log.i("ISRAndroidSDK", "Audio : headphone plug in ");
					break;
				}
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int btEnableState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
				Log.v("ISRAndroidSDK", "Audio : btEnableState =" + btEnableState);
				switch (btEnableState) {
				case BluetoothAdapter.STATE_ON:
					Log.i("ISRAndroidSDK", "Audio | A2DP : BT power on");
					break;
				// Adapter power-off clears the Bluetooth flags but does not reroute by itself.
				case BluetoothAdapter.STATE_OFF:
					Log.i("ISRAndroidSDK", "Audio | A2DP : BT power off");
					scoConnected = false;
					btConnected = false;
					break;
				}
			}
			if (needToRoute) {
				updateRoute(true, false);
			}
		} // onReceive
	}; // headsetReceiver

	/**
	 * The last state given to onSppConnection, starting at 0. queryA2dpProxy resets it to 0, so
	 * the next SPP report is treated as a change.
	 */
	private int sppState = 0;

	/**
	 * The device address handed to the SPP link; the A2DP scan compares connected devices against
	 * it.
	 */
	private String connectedAddress = null;

	// UUID of the Bluetooth audio source profile
	private UUID audioSourceUuid = UUID.fromString("0000110A-0000-1000-8000-00805F9B34FB");

	private PttStateMachine pttController;
	/**
	 * True between PTT press and release key events; a mute event while it is true plays the
	 * fail-to-talk prompt.
	 */
	private boolean pttActive = false;

	public BluetoothAudioRouter(final VoipService service) {
		this.service = service;
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver is also handed the current
		// plug state once registered.
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		this.service.registerReceiver(headsetReceiver, filter);
		this.listener = service;
		audioManager = (AudioManager) this.service
				.getSystemService(Context.AUDIO_SERVICE);
		mainHandler = new Handler(Looper.getMainLooper());
		scoController = new BluetoothScoManager(service, this);
		pttController = new PttStateMachine(this, this);
	}

	/**
	 * Implemented by the service, which is assigned as listener in the constructor.
	 */
	public interface RouteListener {
		void onRouteChanged(int route);

		void onScoState(int state);

		void onAudioEventReport(int type);

		void onSppKeyEvent(int keyId);

		void onSppConnectionChanged(int state);

		void onScoConnecting(int scoType);

		void onScoConnected(int scoType);
	}

	/**
	 * Creates the SPP link only once, then reads the current A2DP state and starts listening for
	 * A2DP changes.
	 */
	public void start() {
		started = true;
		stopped = true;
		if (sppLink == null) {
			sppLink = new SppLink(this);
		}
		initA2dp();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void release() {
		disconnectSco();
		disconnectSpp();
		this.service.unregisterReceiver(headsetReceiver);
		if (a2dpReceiverRegistered) {
			this.service.unregisterReceiver(a2dpReceiver);
		}
		if (a2dpProxy != null) {
			a2dpAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProxy);
		}
	}

	/**
	 * A request is made only when SCO is not already up and either a headset-profile device or
	 * A2DP is connected; otherwise the call does nothing.
	 */
	public void requestSco(long instance) {
		if (audioManager != null && !scoConnected
				&& (btConnected || a2dpState == BluetoothProfile.STATE_CONNECTED)) {
			Log.d("ISRAndroidSDK", "Audio | SCM : connect BT sco ... "
					+ "(mode="
					+ audioManager.getMode()
					+ ", sco="
					+ (audioManager.isBluetoothScoOn() ? "on" : "off") + ")");
			listener.onScoConnecting(0);
			scoController.connect(instance);
		}
	}

	/**
	 * The body runs only when service.isCurrentCall(instance) returns false. Passive results never
	 * count as connected: success=true with passive=true gives connected=false.
	 */
	@Override
	public void onScoStateChanged(final long instance, final boolean success,
			final boolean passive) {
		if (service.isCurrentCall(instance) == false) {
			boolean connected = success && !passive;
			Log.i("ISRAndroidSDK", "Audio | SCM : 连接" + (success ? "成功" : "失败")
					+ " instance =  " + instance + (passive ? " PASSIVE" : "")
					+ " sco="+ (audioManager.isBluetoothScoOn() ? "on" : "off") 
					+ " spk=" + (audioManager.isSpeakerphoneOn() ? "on" : "off") 
					+ " mode="+ audioManager.getMode());
			scoConnected = connected;
			if (scoConnected) {
				btConnected = connected;
				scoRetryCount = 0;
				if (!passive) {
					listener.onScoConnected(0);
				}
			} else if (!passive && started
					&& (btConnected || a2dpState == BluetoothProfile.STATE_CONNECTED)
					&& !service.isInCall()) {
				if (++scoRetryCount < 1) {
					Log.i("ISRAndroidSDK", "Audio | SCM : 第" + scoRetryCount
							+ "次自动重连...");
					handler.postDelayed(scoRetryTask,
							8000 + 8 * scoRetryCount);
				} else {
					Log.w("ISRAndroidSDK", "Audio | SCM : connect sco failed, route = "
							+ currentRouteState());
				if (!passive) {
					listener.onScoConnected(0);
					}
				}
			}
			// The SCO state is reported and audio rerouted and restarted at once, while the PTT
			// controller hears the outcome 300 ms later on the main thread.
			applyScoState(connected ? AudioManager.SCO_AUDIO_STATE_CONNECTED
					: AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notifyScoResult(instance, success, passive);
				}
			}, 300);
		}
	}

	/**
	 * Results are dropped unless they answer the request made in onPreparingStart. Retries use
	 * requestScoNow's own timestamp, which differs from lastInstance, so they never reach the PTT
	 * controller.
	 */
	private void notifyScoResult(long instance, boolean success, boolean passive) {
		if (lastInstance != instance || passive) {
			return;
		}
		Log.i("ISRAndroidSDK",
				"Audio | STSM : 连接" + (success ? "成功" : "失败") + " instance =  "
						+ instance);
		if (pttController != null) {
			pttController.setScoConnected(success);
			if (!success) {
				Toast.makeText(service, "建立蓝牙语音连接失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * A connected SCO without an SPP link shows a toast, then updateRoute(true, true) restarts
	 * both playback and recording on the new route.
	 */
	private void applyScoState(int state) {
		if (listener != null) {
			listener.onScoState(state);
		}
		if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED && !isSppConnected()) {
			Toast.makeText(service, "智咪连接成功－兼容模式", Toast.LENGTH_SHORT).show();
		}
		updateRoute(true, true);
	}

	/**
	 * The A2DP device adopted by the last proxy scan; onSppConnection disconnects it when its SPP
	 * attempt fails.
	 */
	BluetoothDevice device;
	BluetoothA2dp a2dpProxy;
	/**
	 * Set from A2DP broadcasts and from initA2dp; isA2dpConnected and requestSco read it.
	 */
	private int a2dpState;
	private BluetoothAdapter a2dpAdapter;
	private boolean a2dpReceiverRegistered = false;

	/**
	 * Registered in initA2dp. A connect event queries the proxy again so the connected devices are
	 * rescanned; playing-state changes are only logged.
	 */
	private BroadcastReceiver a2dpReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
						BluetoothProfile.STATE_DISCONNECTED);
				switch (state) {
				case BluetoothProfile.STATE_CONNECTED:
					Log.d("ISRAndroidSDK", "Audio : A2DP connected");
					a2dpState = BluetoothProfile.STATE_CONNECTED;
					queryA2dpProxy();
					break;  
				case BluetoothProfile.STATE_DISCONNECTED:
					Log.d("ISRAndroidSDK", "Audio : A2DP disconnected");
					a2dpState = BluetoothProfile.STATE_DISCONNECTED;
					break;
				}

			} else if (action.equals(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
						BluetoothA2dp.STATE_NOT_PLAYING);
				Log.v("ISRAndroidSDK", "Audio : A2DP state = " + state);
			}
		}
	};

	/**
	 * An earlier proxy is closed before a different one replaces it. Each connected device whose
	 * name contains the fixed marker is adopted and has its SPP link started if SPP is down or the
	 * address matches the current one; any other matching device has its A2DP link dropped.
	 */
	private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onServiceConnected(int profile, BluetoothProfile bt) {
			if (profile == BluetoothProfile.A2DP) {
				Log.v("ISRAndroidSDK", "Audio | A2DP : A2DP proxy connected");
				if (a2dpProxy != null && a2dpProxy != bt)
					a2dpAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProxy);
				a2dpProxy = (BluetoothA2dp) bt;
				List<BluetoothDevice> devices = a2dpProxy
						.getConnectedDevices();
				for (BluetoothDevice device : devices) {			    	
					Log.i("ISRAndroidSDK", "Audio : A2DP connected device : "
							+ device.getName() + "[" + device.getAddress() + "]");
					if (device.getName().contains("智咪") ){
						if (!isSppConnected() ||device.getAddress().contentEquals(connectedAddress)) {	
							BluetoothAudioRouter.this.device = device;
							setDeviceAddress(device.getAddress());
							Log.i("ISRAndroidSDK", "A2dp : 检测到智咪[" + device.getAddress()+"]");
							Toast.makeText(service, "检测到智咪..." + device.getAddress(),Toast.LENGTH_SHORT).show();
						}else {
							new A2dpDisconnector().disconnect(device);
							Log.i("ISRAndroidSDK", "A2dp : 检测到第二个智咪");
							Toast.makeText(service, "断开第二个智咪..." + device.getAddress(),Toast.LENGTH_SHORT).show();
						}
					}
				}
				// Reroutes without restarting audio, since only the A2DP picture changed.
				updateRoute(false, false);
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			if (profile == BluetoothProfile.A2DP) {
				Log.d("ISRAndroidSDK", "Audio : proxy disconnected");
				a2dpProxy = null;
			}
		}
	};

	/**
	 * The receiver is registered before the current state is read from AudioManager, and the proxy
	 * is queried right away when A2DP is already on.
	 */
	private void initA2dp() {
		a2dpAdapter = BluetoothAdapter.getDefaultAdapter();
		a2dpState = BluetoothProfile.STATE_DISCONNECTED;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
		service.registerReceiver(a2dpReceiver, intentFilter);
		a2dpState = audioManager.isBluetoothA2dpOn() ? BluetoothA2dp.STATE_CONNECTED
				: BluetoothA2dp.STATE_DISCONNECTED;
		a2dpReceiverRegistered = true;
		Log.v("ISRAndroidSDK", "Audio : A2DP state = " + a2dpState);
		if (a2dpState == BluetoothA2dp.STATE_CONNECTED) {
			queryA2dpProxy();
		}
	}

	/**
	 * getProfileProxy answers asynchronously through profileListener.
	 */
	public void queryA2dpProxy() {
		sppState = 0;
		// 绑定profile
		a2dpAdapter.getProfileProxy(service.getApplicationContext(),
				profileListener, BluetoothProfile.A2DP);
	}

	/**
	 * Ignored for a null address and before start(), because the SPP link is created in start().
	 */
	public void setDeviceAddress(String connectedAddress) {
		if (connectedAddress != null && sppLink != null) {
			this.connectedAddress = connectedAddress;			
			sppLink.connect(connectedAddress);
		}
	}

	/**
	 * The current time serves as the instance id.
	 */
	public void requestScoNow() {
		requestSco(System.currentTimeMillis());
	}

	/**
	 * The flag is cleared even when no SCO link was up, so later requests are allowed again.
	 */
	public void disconnectSco() {
		if (audioManager != null) {
			if (scoConnected) {
				Log.d("ISRAndroidSDK", "Audio | SCM : disconnect BT sco ... "
						+ "(mode="
						+ audioManager.getMode()
						+ ", sco="
						+ (audioManager.isBluetoothScoOn() ? "on" : "off")
						+ ")");
				scoController.disconnect();
			}
		}
		scoConnected = false;
	}

	private SppLink sppLink;
	/**
	 * When true, updateRoute picks the VoIP call route ahead of every other route.
	 */
	private boolean forceRoute = false;

	/**
	 * Used when SPP and SCO are both up, and records the route as AH_AUDIO_ROUTE_SPP. Speaker and
	 * wired output are switched off only if the previous route used them.
	 */
	private void routeBluetoothSco() {
		if (routeState == Constants.AH_AUDIO_ROUTE_SPEAKER) {
			audioManager.setSpeakerphoneOn(false);
		}
		audioManager.setBluetoothScoOn(true);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		if (routeState == Constants.AH_AUDIO_ROUTE_HEADPHONE) {
			audioManager.setWiredHeadsetOn(false);
		}
		service.setTransmitMode(0);
		routeState = Constants.AH_AUDIO_ROUTE_SPP;
	}

	/**
	 * After requesting SCO it checks whether AudioManager really reports SCO on. If not, it clears
	 * scoConnected and calls updateRoute again, so the inner pass falls through to wired, speaker
	 * or an SPP route.
	 */
	private void routeScoCall() {
		if (routeState == Constants.AH_AUDIO_ROUTE_SPEAKER) {
			audioManager.setSpeakerphoneOn(false);
		}
		
		audioManager.setBluetoothScoOn(true);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		if (routeState == Constants.AH_AUDIO_ROUTE_HEADPHONE) {
			audioManager.setWiredHeadsetOn(false);
		}
		if (!audioManager.isBluetoothScoOn()) {
			Log.w("ISRAndroidSDK",
					"Audio : sco off, aborting entering <SCO> mode sco="
							+ (audioManager.isBluetoothScoOn() ? "on" : "off")
							+ " spk="
							+ (audioManager.isSpeakerphoneOn() ? "on" : "off")
							+ " micMute="
							+ (audioManager.isMicrophoneMute() ? "on" : "off")
							+ " mode=" + audioManager.getMode());
			scoController.disconnect();
			if (listener != null) {
				listener.onScoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
			}
			scoConnected = false;
			updateRoute(true, true);
		} else {
			service.setTransmitMode(1);
			routeState = Constants.AH_AUDIO_ROUTE_SCO;
		}
	}

	/**
	 * Changes only the mode and transmit mode; speaker, SCO and wired flags keep their previous
	 * settings.
	 */
	private void routeVoipCall() {
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		service.setTransmitMode(2);
		routeState = Constants.AH_AUDIO_ROUTE_VOIP_CALL;
	}

	/**
	 * Chosen when SPP and A2DP are up without SCO: normal mode with every forced output off.
	 */
	private void routeSppStandby() {
		audioManager.setSpeakerphoneOn(false);
		audioManager.setBluetoothScoOn(false);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setWiredHeadsetOn(false);
		service.setTransmitMode(0);
		routeState = Constants.AH_AUDIO_ROUTE_SPP_STANDBY;
	}

	private void routeSpeaker() {
		audioManager.setBluetoothScoOn(false);
		audioManager.setSpeakerphoneOn(true);
		service.setTransmitMode(0);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setWiredHeadsetOn(false);
		routeState = Constants.AH_AUDIO_ROUTE_SPEAKER;
	}

	private void routeWiredHeadset() {
		audioManager.setSpeakerphoneOn(false);
		audioManager.setBluetoothScoOn(false);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setWiredHeadsetOn(true);
		service.setTransmitMode(0);
		routeState = Constants.AH_AUDIO_ROUTE_HEADPHONE;
	}

	/**
	 * Audio is restarted before the route is chosen: forceRestart restarts playback, audioOn
	 * restarts recording. The priority is force route, then SPP with SCO or A2DP, then SCO, then
	 * wired, then speaker. With SPP up but neither SCO nor A2DP, the route is left as it was. For
	 * example, with no SPP or SCO, a plugged headset and routeState SPEAKER, routeWiredHeadset
	 * runs and true is returned.
	 */
	public boolean updateRoute(boolean audioOn, boolean forceRestart) {

		Log.i("ISRAndroidSDK", "Audio : 当前音频连接" + " \""
				+ routeName()
				+ (isSppConnected()  ? " SPP" : "")
				+ (isScoConnected()  ? " SCO" : "")
				+ (isA2dpConnected() ? " A2DP" : "")
				+ (audioManager.getMode() == AudioManager.MODE_IN_CALL ? " MODE_IN_CALL":
			    (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION ? " MODE_IN_COMMUNICATION" : " MODE_NORMAL"))
				+ (audioOn ? " 需要重启音频录音" : "")
				+ (forceRestart  ? " 需要重启音频播放" :"")
				+ " \"");

		if (service != null && forceRestart) {
			service.startTalkAudio();
		}
		if (service != null && audioOn) {
			service.restartAudio();
		}
		boolean routeChanged = false;
		if (isForceRoute()) {
			if (routeState != Constants.AH_AUDIO_ROUTE_VOIP_CALL) {
				routeVoipCall();
				routeChanged = true;
			}
		} else if (isSppConnected()) {
			if (isScoConnected()) {
				if (routeState != Constants.AH_AUDIO_ROUTE_SPP) {
					routeBluetoothSco();
					routeChanged = true;
				}
			} else if (isA2dpConnected()) {
				if (routeState != Constants.AH_AUDIO_ROUTE_SPP_STANDBY) {
					routeSppStandby();
					routeChanged = true;
				}
			}
		} else if (isScoConnected()) {
			if (routeState != Constants.AH_AUDIO_ROUTE_SCO) {
				routeScoCall();
				routeChanged = true;
			}

		} else if (wiredPlugged) {
			if (routeState != Constants.AH_AUDIO_ROUTE_HEADPHONE) {
				routeWiredHeadset();
				routeChanged = true;
			}
		} else {
			if (routeState != Constants.AH_AUDIO_ROUTE_SPEAKER) {
				routeSpeaker();
				routeChanged = true;
			}
		}

		// With an unchanged route, the transmit mode is reapplied so the restarted recording
		// matches the current route.
		if (service != null && audioOn) {
			if (!routeChanged) {
				setHeadsetRoute(routeState);
			}
		}

		if (service != null && forceRestart) {
			service.updateSpeakerState();
		}

		if(routeChanged){
			Log.i("ISRAndroidSDK", "Audio : 更新音频路由" + " 切换到"
					+ routeName()
					+ (audioManager.isBluetoothScoOn() ? " SCO" : "")
					+ (audioManager.isSpeakerphoneOn() ? " SPK" : "")
					+ (audioManager.getMode() == AudioManager.MODE_IN_CALL ? " MODE_IN_CALL":
						(audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION ? " MODE_IN_COMMUNICATION" : " MODE_NORMAL")));

			// Posted rather than called, so the listener is told on the main thread.
			mainHandler.post(routeNotifier);
		}

		return routeChanged;
	}

	/**
	 * Gives a label for logging; AH_AUDIO_ROUTE_UNKNOWN and any other value print as "<unknown>".
	 */
	private String routeName() {
		String name = "<unknown>";
		switch (routeState) {
		case Constants.AH_AUDIO_ROUTE_SCO:
			name = "<SCO>";
			break;
		case Constants.AH_AUDIO_ROUTE_HEADPHONE:
			name = "<HP>";
			break;
		case Constants.AH_AUDIO_ROUTE_SPEAKER:
			name = "<SPK>";
			break;
		case Constants.AH_AUDIO_ROUTE_A2DP:
			name = "<A2DP>";
			break;
		case Constants.AH_AUDIO_ROUTE_SPP:
			name = "<SPP>";
			break;
		case Constants.AH_AUDIO_ROUTE_SPP_STANDBY:
			name = "<SPP_STANDBY>";
			break;
		case Constants.AH_AUDIO_ROUTE_VOIP_CALL:
			name = "<VOIP_CALL>";
			break;
		}
		return name;
	}

	@Override
	public void onSppEvent(int keyID) {
		switch (keyID) {
		case 24616:
			Log.d("ISRAndroidSDK", "Audio | SPP : mute active >>>");
			if (pttActive && service != null) {
                service.playPromptNow(R.raw.sound_fail_to_talk, true);
            }
			break;
		case 24617:
			Log.d("ISRAndroidSDK", "Audio | SPP : mute de-active <<<");
			break;
		case 24638:
			Log.v("ISRAndroidSDK", "Audio | SPP : SCO connected 1 / 通话已建立 1 ?");
			break;
		case 24759:
			Log.v("ISRAndroidSDK", "Audio | SPP : SCO connected 2 / 去电已建立/来电已结束 2 ?");
			break;
		case 24600:
			Log.v("ISRAndroidSDK", "Audio | SPP : SCO connecting ... / 通话切换到蓝牙 ?");
			break;
		case 24770:
			Log.d("ISRAndroidSDK", "Audio | SPP : PTT pressed");
			// The press reaches the PTT controller only when no call is active, but pttActive is
			// set either way.
			if (!service.isInCall() && pttController != null) {
				pttController.setPttPressed(true);
			}
			pttActive = true;
			break;
		case 24771:
			Log.d("ISRAndroidSDK", "Audio | SPP : PTT released");
			pttActive = false;
			if (!service.isInCall() && pttController != null) {
				pttController.setPttPressed(false);
			}
			break;
		case 24618:
			Log.v("ISRAndroidSDK", "Audio | SPP : mic in mute state");
			break;
		default:
			if (listener != null) {
				listener.onSppKeyEvent(keyID);
			}
		}
	}

	@Override
	public void onSppConnection(int state) {
		// Only 1 counts as connected; disconnectSpp reports 2.
		boolean connected = state == 1 ? true : false;
		Log.i("ISRAndroidSDK", "Audio | SPP : " + (connected == true ? "连接建立 " : "连接断开 "));
		if (listener != null) {
			listener.onSppConnectionChanged(state);
		}
		// Repeats of the same state are ignored, so the route and toasts change only on a
		// transition.
		if (this.sppState != state) {
			Log.i("ISRAndroidSDK", "Audio | SPP : 连接状态变化" + this.sppState + " -> " + state);
			sppConnected = connected;
			updateRoute(false, false);
			if(connected){
				Toast.makeText(service, "智咪连接成功", Toast.LENGTH_SHORT).show();
			}else{
				// A disconnect that did not follow a connected state, for example 0 to 2 after a
				// proxy rescan, means the SPP attempt failed. The adopted device's A2DP link is
				// then dropped, while a normal 1 to 2 drop keeps A2DP.
				if (this.sppState != 1 && isA2dpConnected() && device != null) {
					Log.i("ISRAndroidSDK", "A2dp : 断开智咪［" + device.getAddress() + "]");
					Toast.makeText(
							service,
							"智咪已和另一台手机连接，断开智咪..."
									+ device.getAddress(), Toast.LENGTH_SHORT)
					.show();
					new A2dpDisconnector().disconnect(device);
				}
			}
			this.sppState = state;
		}
	}

	public boolean isSppConnected() {
		return sppConnected;
	}

	/**
	 * Before start(), a connected A2DP link is reported as AH_AUDIO_ROUTE_A2DP; after start(), the
	 * applied route is returned.
	 */
	public int currentRouteState() {
		return isStarted() ? routeState
				: (a2dpState == BluetoothA2dp.STATE_CONNECTED ? Constants.AH_AUDIO_ROUTE_A2DP
						: routeState);
	}

	public SppLink getSppLink() {
		return sppLink;
	}

	public boolean isStarted() {
		return started;
	}

	@Override
	public void onAudioEvent(int type) {
		if (listener != null) {
            listener.onAudioEventReport(type);
        }
	}

	private Runnable idleTask = new Runnable() {
		public void run() {
		}
	};

	/**
	 * When SCO is already up, the controller is told at once. Otherwise lastInstance marks this
	 * request so that notifyScoResult accepts only its answer.
	 */
	@Override
	public void onPreparingStart() {			
		if (isScoConnected()) {
			if (pttController != null) {
				pttController.setScoConnected(true);
			}
		} else {
			lastInstance = System.currentTimeMillis();
			requestSco(lastInstance);
		}
	}

	/**
	 * Without isConnected(), the offline sound plays with no listener, so the controller is not told
	 * when it ends.
	 */
	@Override
	public void onPromptStart() {
		if (service.isConnected()) {
			ResourcePlayer player = new ResourcePlayer(service,
			        new ResourcePlayer.PlaybackListener() {
                        @Override
			            public void onFinished() {
			                if (pttController != null) {
		                        pttController.onVoicePromptFinished();
		                    }
		                }
            });
			// The prompt follows the current route through getPromptStreamType.
			player.play(R.raw.sound_prepare_to_talk, getPromptStreamType());
		} else {
			ResourcePlayer player = new ResourcePlayer(service, null);
			player.play(R.raw.sound_offline,getPromptStreamType());
		}
	}

	@Override
	public void onTalkStart() {
		mainHandler.removeCallbacks(idleTask);
		// A RemoteException from the remote listener is caught, so the service's own status update
		// still runs.
		try {
			service.getStatusListener().onStatus(true);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		service.onStatus(true);
	}

	@Override
	public void onReleaseDelayTimeout() {
		mainHandler.postDelayed(idleTask, 1000);
		// Both updates are skipped while the service is not connected; a RemoteException here also
		// skips the local update, since both sit in the try block.
		try {
			if (service != null && service.isConnected()) {
				service.getStatusListener().onStatus(false);
				service.onStatus(false);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isA2dpConnected() {
		return a2dpState == BluetoothA2dp.STATE_CONNECTED;
	}

	public boolean isScoConnected() {
		return scoConnected;
	}

	public boolean isForceRoute() {
		return this.forceRoute;
	}

	public void setForceRoute(boolean forceRoute) {
		this.forceRoute = forceRoute;
	}

	@Override
	public void onIdleTimeout() {
		Log.d("ISRAndroidSDK", "Audio | STSM : Idle timeout, closing sco ...");
		// SCO is kept while the service reports an active call.
		if (!service.hasActiveCall()) {
            disconnectSco();
        }
	}

	/**
	 * Set only in onPreparingStart; notifyScoResult compares instance ids against it.
	 */
	private long lastInstance;

	public boolean isStandbyRoute() {
		return routeState == Constants.AH_AUDIO_ROUTE_SPP_STANDBY;
	}

	public void disconnectSpp() {
		if (sppLink != null) {
			sppLink.disconnect();
			// Reports the disconnect synchronously, so route and listener update without waiting
			// for a link callback.
			onSppConnection(2);
		}
	}

	// 逻辑部分设置:返回提示音类型,确定提示音输出方向
	public int getPromptStreamType() {
		// STREAM_MUSIC serves the speaker, headphone, standby and A2DP routes, and the VoIP route
		// uses the voice-call stream.
		int streamType = AudioManager.STREAM_MUSIC;
		switch (currentRouteState()) {
		case Constants.AH_AUDIO_ROUTE_VOIP_CALL:
			streamType = AudioManager.STREAM_VOICE_CALL;
			break;
		case Constants.AH_AUDIO_ROUTE_SCO:
		case Constants.AH_AUDIO_ROUTE_SPP:
			streamType = 6;
			break;
		}
		return streamType;
	}

	/**
	 * pttController is created in the constructor, so these calls work before start() as well.
	 */
	public void startPtt() {
		pttController.setPlaying(true);
	}

	public void stopPtt() {
		pttController.setPlaying(false);
	}

	/**
	 * Maps a route to the transmit mode that the route* methods set: SCO gives 1, VoIP call gives
	 * 2, and every other route gives 0.
	 */
	public void setHeadsetRoute(int state) {
		switch (state) {
            case Constants.AH_AUDIO_ROUTE_SCO:
                service.setTransmitMode(1);
                break;
            case Constants.AH_AUDIO_ROUTE_VOIP_CALL:
                service.setTransmitMode(2);
                break;
            default:
                service.setTransmitMode(0);
                break;
		}
	}

	/**
	 * None before start(), which sets up the A2DP side that the proxy queries again.
	 */
	public com.zaltero.libvoip.bluetooth.BluetoothHeadsetProxy bluetoothProxy() {
		// Each call builds a new proxy object once started.
		return isStarted() ? new com.zaltero.libvoip.bluetooth.BluetoothHeadsetProxy(this) : null;
	}
}

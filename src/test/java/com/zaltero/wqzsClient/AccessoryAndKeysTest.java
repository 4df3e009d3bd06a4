/*
 * Runs the app logged in on its main screen and drives it the way the system and the hardware
 * would. The stimuli are a Bluetooth accessory on A2DP with its SPP link, wired-headset plugs,
 * media-button and PTT intents, phone-call states and the boot broadcast. The checks cover route
 * numbers reported to an ISRObserver2 recorder, the views on screen and the service's talk state.
 * Accessory bytes are GAIA frames fed into the shadow socket's input. SCO timeouts and overlapping
 * prompts are tested on their own classes without logging in, and stop() ends the service after
 * any test that started it.
 */
package com.zaltero.wqzsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltero.libvoip.ISRObserver2;
import com.zaltero.libvoip.Recorder;
import com.zaltero.libvoip.VoipService;
import com.zaltero.libvoip.protocol.GaiaUtils;
import com.zaltero.libvoip.speech.BluetoothScoManager;
import com.zaltero.libvoip.speech.ResourcePlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The Bluetooth accessory, the audio routes and the hardware keys, with the app online on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryAndKeysTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final Recorder observer = new Recorder();
    /**
     * Set by online(); tests that don't log in leave it and service null.
     */
    private Phone phone;
    private VoipService.AudioCallbacks service;
    /**
     * Set by accessory(); its shadow's input is what the app reads from the accessory, and its
     * output what the app writes.
     */
    private BluetoothSocket socket;

    /**
     * Logs in and waits up to 30 s until the main screen exists and the PTT view draws itself
     * online, then registers the observer on the running service.
     */
    private void online() throws Exception {
        phone = new Phone("13800000001", "secret01");
        assertTrue(phone.until(() -> phone.main != null && (Boolean) Phone.drawn(phone.view(R.id.ptt), "mIsOnline"), 30000));
        service = (VoipService.AudioCallbacks) VoipService.getInstance().getService();
        service.addListener(observer.listener(ISRObserver2.class));
    }

    @After
    public void stop() throws Exception {
        // Service is null when online() was never called, so those tests skip the teardown.
        if (service != null) {
            service.stop();
            VoipService.getInstance().onDestroy(); // as Android ends the app's service: audio and links closed
        }
    }

    /**
     * Waits 100 ms by polling phone.until, capped at 1 s, so work posted by a broadcast or read
     * has run before asserting.
     */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + 100;
        phone.until(() -> System.currentTimeMillis() > end, 1000);
    }

    /**
     * Answers with the resource id the route icon's drawable was created from, so the icon can be
     * compared with R.drawable values.
     */
    private int routeIcon() {
        return shadowOf(((ImageView) phone.view(R.id.voiceRouteIcon)).getDrawable()).getCreatedFromResId();
    }

    /** A GAIA event notification from the accessory: user action (11) or battery level (14). */
    private void send(int event, int... value) throws Exception {
        // The payload is the event byte followed by the values; e.g. send(14, 80) gives {14, 80},
        // and with the 8-byte header the write covers 10 bytes.
        byte[] payload = new byte[value.length + 1];
        payload[0] = (byte) event;
        for (int i = 0; i < value.length; i++)
            payload[i + 1] = (byte) value[i];
        write(GaiaUtils.buildFrame(10, 0x4003, payload), 0, payload.length + 8);
    }

    /** Feeds the accessory's bytes and waits until the app has read them. */
    private void write(byte[] bytes, int from, int to) throws Exception {
        // The bytes written are [from, to); available() reaching 0 shows the app's reader has
        // taken them all, and settle() lets it act on them.
        shadowOf(socket).getInputStreamFeeder().write(bytes, from, to - from);
        shadowOf(socket).getInputStreamFeeder().flush();
        Recorder.waitUntil(() -> socket.getInputStream().available() == 0, "the accessory's bytes read");
        settle();
    }

    /** An accessory named "智咪" connects over A2DP: the app opens the SPP link to it. */
    private void accessory() throws Exception {
        // The device name starts with 智咪, and A2DP is marked connected both on the profile proxy
        // and in AudioManager before the broadcast, so the app finds the accessory when it reacts.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("智咪 X1");
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        audio.setBluetoothA2dpOn(true);
        socket = device.createRfcommSocketToServiceRecord(null);
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        // Route 6 is the report expected once the accessory link is set up.
        observer.waitFor("onRouteChanged(6)");
    }

    /** The accessory's PTT key pressed: SCO comes up (the system's part), the prompt plays, talk starts. */
    private void pressOnAccessory() throws Exception {
        // A user-action event (11) with the bytes the tests use for the PTT key going down; 0xC3
        // lets it go.
        send(11, 0x60, 0xC2);
        // SCO coming up is the system's part, so the test turns it on and sends the SCO-connected
        // broadcast itself.
        audio.setBluetoothScoOn(true);
        phone.broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertTrue(phone.until(() -> service.isTalking(), 10000));
    }

    @Test
    public void accessoryPttTalksUntilReleased() throws Exception {
        online();
        accessory();
        // Before talking, the PTT view shows the power-saving form of the connected text; once
        // talk has started it shows plain 已连接智咪.
        assertTrue(phone.until(() -> "已连接智咪－省电模式".equals(Phone.drawn(phone.view(R.id.ptt), "mDisplayText")), 5000));
        // A battery event (14) of 80 must appear as "80" in the battery view.
        send(14, 80);
        assertEquals("80", ((TextView) phone.view(R.id.BTBatteryLevel)).getText().toString());
        pressOnAccessory();
        assertEquals("已连接智咪", Phone.drawn(phone.view(R.id.ptt), "mDisplayText"));
        assertEquals(R.drawable.ic_bluetoothed, routeIcon());
        send(11, 0x60, 0xC3);
        assertTrue(phone.until(() -> !service.isTalking(), 5000));
    }

    @Test
    public void wiredHeadsetPlugAndUnplugReachTheRouteIcon() throws Exception {
        online();
        // Plugging a wired headset reports route 2 with the headphone icon and the speaker off;
        // unplugging reports route 3 and the default icon.
        phone.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        observer.waitFor("onRouteChanged(2)");
        assertEquals(R.drawable.ic_headphoned, routeIcon());
        assertFalse(audio.isSpeakerphoneOn());
        phone.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        observer.waitFor("onRouteChanged(3)");
        assertEquals(R.drawable.ic_not_deafened, routeIcon());
    }

    @Test
    public void mediaButtonTogglesTalkOnTheWiredRoute() throws Exception {
        online();
        phone.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Each media-button key-up toggles talk: the first press starts it and the second stops
        // it.
        for (boolean talking : new boolean[]{true, false}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
            settle();
            assertEquals(talking, service.isTalking());
        }
        // The S1 phone's PTT key forces the VoIP call route, taken at the next routing
        app.sendBroadcast(new Intent("com.android.action.PTT_REQUEST_SPEAK").putExtra("from_ptt_down", true));
        settle();
        phone.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        observer.waitFor("onRouteChanged(7)");
    }

    @Test
    public void phoneCallStopsTalkAndAudioComesBackAfter() throws Exception {
        online();
        service.setTalking(true);
        assertTrue(service.isTalking());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call must end the talk in progress.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        settle();
        assertFalse(service.isTalking());
        PhoneStateListener listener = shadowOf(telephony).getListener();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        settle();
        // A second state broadcast must reuse the registered listener rather than add another.
        assertSame(listener, shadowOf(telephony).getListener()); // one listener, not one more per broadcast
        service.setTalking(true);
        // Talk is refused while the call state is ringing.
        assertFalse(service.isTalking());
        // No broadcast is sent for idle; talk is allowed again as soon as the call state reads
        // idle.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        service.setTalking(true);
        assertTrue(service.isTalking());
    }

    @Test
    public void bootStartsTheAppOnlyWhenTheUserAskedForIt() {
        // Without the bootAutoStart preference the boot broadcast starts no activity; once it is
        // true, MainActivity is started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bootAutoStart", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void framesSplitAcrossReadsArriveAndAKeyTheRouterLeavesReachesTheService() throws Exception {
        online();
        accessory();
        // Right after the link opens, the app writes two 9-byte registration frames, one for event
        // 11 and one for event 14.
        byte[] registered = new byte[18]; // for user actions (11) and battery levels (14)
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(registered);
        assertEquals("[-1, 1, 0, 1, 0, 10, 64, 1, 11, -1, 1, 0, 1, 0, 10, 64, 1, 14]", Arrays.toString(registered));
        // Splitting after 5 bytes breaks the frame inside its 8-byte header, so the reader must
        // join frames across reads.
        byte[] battery = GaiaUtils.buildFrame(10, 0x4003, new byte[]{14, 80});
        write(battery, 0, 5);
        write(battery, 5, battery.length);
        send(14, 75);
        // The power-off key must drop the accessory route, reported as route 3, and report level
        // 0.
        send(11, 0x60, 0x24); // power off
        observer.waitFor("onRouteChanged(3)");
        // Only the first three onAudioEvent calls are compared: 80 from the split frame, then 75,
        // then 0 from power off.
        assertEquals("[onAudioEvent(80), onAudioEvent(75), onAudioEvent(0)]", observer.calls.stream()
                .filter(call -> call.startsWith("onAudioEvent")).limit(3).collect(Collectors.toList()).toString());
    }

    @Test
    public void losingTheLinkWhileTalkingEndsTheTalk() throws Exception {
        online();
        accessory();
        send(14, 80);
        pressOnAccessory();
        // Closing the feeder ends the accessory's input stream; the lost link reports route 1,
        // ends the talk and clears the battery text.
        shadowOf(socket).getInputStreamFeeder().close();
        observer.waitFor("onRouteChanged(1)");
        assertFalse(service.isTalking());
        assertEquals("", ((TextView) phone.view(R.id.BTBatteryLevel)).getText().toString());
    }

    /** SCO connects, is let go and is asked for again: the first attempt's ten seconds don't end the new one. */
    @Test
    public void scoAskedForAgainGetsItsOwnTenSeconds() {
        // connect(1) connects and disconnects at 0 s, and connect(2) comes at 5 s. At 11 s only
        // attempt 1's change is recorded, so the first attempt's ten seconds have not ended
        // attempt 2. At 16 s, past attempt 2's own ten seconds, it reports failure.
        BluetoothScoManager sco = new BluetoothScoManager(app, observer.listener(BluetoothScoManager.ScoListener.class));
        sco.connect(1);
        sco.setConnected(true);
        sco.disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        sco.connect(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("[onScoStateChanged(1, true, false)]", observer.calls.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("onScoStateChanged(2, false, false)", observer.calls.get(1));
    }

    /** A prompt played while another still plays: each plays to its end and is then released. */
    @Test
    public void promptsPlayedOverEachOtherPlayToTheirEnds() {
        // Every prompt lasts 100 ms with no preparation delay. The first starts at 0 ms and the
        // second at 50 ms. At 110 ms the first has ended and been released while the second still
        // plays, and by 160 ms the second has ended as well.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ResourcePlayer prompts = new ResourcePlayer(app, null);
        prompts.play(com.zaltero.libvoip.R.raw.sound_prepare_to_talk, AudioManager.STREAM_MUSIC);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        prompts.play(com.zaltero.libvoip.R.raw.sound_offline, AudioManager.STREAM_MUSIC);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}

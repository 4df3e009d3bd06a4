package com.zaltero.libvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import com.zaltero.libvoip.protocol.GaiaUtils;
import com.zaltero.libvoip.speech.CallbackBroadcaster;
import com.zaltero.wqzsClient.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAccessoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();

    /** An accessory named "智咪" connected over A2DP; its SPP socket. */
    private BluetoothSocket accessory() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("智咪 X1");
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        return device.createRfcommSocketToServiceRecord(null);
    }

    /** The service as started by the app, without a server, reporting to events. */
    private VoipService service() throws Exception {
        ServiceController<VoipService> controller = Robolectric.buildService(VoipService.class,
                new Intent("com.zaltero.libvoip.CONNECT").putExtra("extras_client_name", "t")).create();
        controller.get().getService().addListener(new CallbackBroadcaster() {
            @Override
            public void setVolume(int level) {
                events.add("battery " + level);
            }

            @Override
            public void setMode(int route) {
                events.add("route " + route);
            }
        });
        return controller.startCommand(0, 1).get();
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static byte[] event(int type, int... payload) throws Exception {
        byte[] bytes = new byte[payload.length + 1];
        bytes[0] = (byte) type;
        for (int i = 0; i < payload.length; i++)
            bytes[i + 1] = (byte) payload[i];
        return GaiaUtils.buildFrame(10, 0x4003, bytes);
    }

    @Test
    public void framesSplitAcrossReadsArriveAndAnEventTheRouterLeavesReachesTheService() throws Exception {
        final BluetoothSocket socket = accessory();
        final VoipService service = service();
        until(() -> service.voipCore.isSppConnected());
        byte[] registered = new byte[18]; // for user actions (11) and battery levels (14)
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(registered);
        assertEquals("[-1, 1, 0, 1, 0, 10, 64, 1, 11, -1, 1, 0, 1, 0, 10, 64, 1, 14]", Arrays.toString(registered));
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        byte[] battery = event(14, 80);
        feeder.write(battery, 0, 5);
        until(() -> socket.getInputStream().available() == 0);
        feeder.write(battery, 5, battery.length - 5);
        feeder.write(event(14, 75));
        feeder.write(event(11, 0x60, 0x24)); // power off, not one of the router's keys
        until(() -> events.contains("route 3"));
        assertEquals("[route 6, battery 80, battery 75, battery 0]", events.subList(0, 4).toString());
        assertEquals(3, service.getService().getLevel());
    }

    @Test
    public void bootStartsTheAppOnlyWhenTheUserAskedForIt() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bootAutoStart", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

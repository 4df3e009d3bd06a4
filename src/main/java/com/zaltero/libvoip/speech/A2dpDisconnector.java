package com.zaltero.libvoip.speech;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.zaltero.libvoip.VoipService;

/**
 * Drops the A2DP link to one device through the A2DP profile proxy (its disconnect method is
 * hidden from apps, so it is called by reflection).
 */
public class A2dpDisconnector {

    public void disconnect(final BluetoothDevice device) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.getProfileProxy(VoipService.getInstance(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                try {
                    proxy.getClass().getMethod("disconnect", BluetoothDevice.class).invoke(proxy, device);
                } catch (Exception e) {
                    Log.w("ISRAndroidSDK", "A2dp : disconnect " + device.getAddress() + " failed: " + e);
                }
                adapter.closeProfileProxy(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.A2DP);
    }
}

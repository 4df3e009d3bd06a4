package com.zaltero.libvoip.speech;

import android.bluetooth.BluetoothDevice;

// SHELL: compile-only; the Bluetooth issue fills it.
public class A2dpDisconnector {

    public void disconnect(BluetoothDevice device) {
    }
}

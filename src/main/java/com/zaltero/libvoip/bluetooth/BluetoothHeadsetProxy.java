package com.zaltero.libvoip.bluetooth;

// SHELL: compile-only; the Bluetooth issue fills it.
public class BluetoothHeadsetProxy {

    public void refresh() {
    }
}

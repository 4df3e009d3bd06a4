package com.zaltero.libvoip.bluetooth;

import com.zaltero.libvoip.BluetoothAudioRouter;

/**
 * Looks for the accessory again: refresh() queries the A2DP profile proxy anew, which adopts a
 * connected "智咪" and opens its SPP link.
 */
public class BluetoothHeadsetProxy {

    private BluetoothAudioRouter router;

    public BluetoothHeadsetProxy(BluetoothAudioRouter router) {
        this.router = router;
    }

    public void refresh() {
        router.queryA2dpProxy();
    }
}

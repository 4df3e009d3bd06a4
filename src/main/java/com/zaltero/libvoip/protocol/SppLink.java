package com.zaltero.libvoip.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial port (RFCOMM) link to the accessory. It registers for the accessory's GAIA user-action and
 * battery-level notifications and reads GAIA frames on its own thread; every report is posted to
 * the main looper.
 */
public class SppLink {

    public interface SppListener {
        void onSppEvent(int keyId);

        void onSppConnection(int state);

        void onAudioEvent(int type);
    }

    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int GAIA_VENDOR = 0x000a;
    private static final int GAIA_REGISTER_NOTIFICATION = 0x4001;

    private SppListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothSocket socket;
    private Thread reader;

    public SppLink(SppListener listener) {
        this.listener = listener;
    }

    /**
     * A call while the link is up only reports state 1 again; one while it is still opening is
     * ignored.
     */
    public synchronized void connect(final String address) {
        if (reader != null) {
            if (socket != null && socket.isConnected())
                report(0, 1);
            return;
        }
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(address);
            }
        }, "SppLink");
        reader.start();
    }

    public synchronized void disconnect() {
        close();
        if (reader != null)
            reader.interrupt();
        reader = null;
    }

    private synchronized void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
    }

    private void read(String address) {
        try {
            BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                socket = s;
            }
            s.connect();
            OutputStream out = s.getOutputStream();
            out.write(GaiaUtils.buildFrame(GAIA_VENDOR, GAIA_REGISTER_NOTIFICATION,
                    new byte[]{(byte) GaiaUtils.EventType.USER_ACTION.ordinal()}));
            out.write(GaiaUtils.buildFrame(GAIA_VENDOR, GAIA_REGISTER_NOTIFICATION,
                    new byte[]{(byte) GaiaUtils.EventType.REMOTE_BATTERY_LEVEL.ordinal()}));
            report(0, 1);
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            int count;
            // A frame may come in pieces: bytes left after the last whole frame wait for the next read.
            while ((count = in.read(buffer, length, buffer.length - length)) > 0)
                length = takeFrames(buffer, length + count);
        } catch (IOException e) {
            Log.w("ISRAndroidSDK", "Audio | SPP : " + address + " " + e);
        }
        synchronized (this) {
            if (reader == Thread.currentThread()) {
                close();
                reader = null;
            }
        }
        report(0, 2);
    }

    /**
     * Reports each whole frame at the front of buffer and moves what is left to its start.
     */
    private int takeFrames(byte[] buffer, int length) {
        int start = 0;
        while (true) {
            while (start < length && buffer[start] != (byte) 0xFF)
                start++;
            if (length - start < 8)
                break;
            int size = 8 + (buffer[start + 3] & 0xFF) + (buffer[start + 2] & 1);
            if (length - start < size)
                break;
            GaiaPacket packet = new GaiaPacket(Arrays.copyOfRange(buffer, start, start + size), size);
            if (packet.getEvent() == GaiaUtils.EventType.USER_ACTION)
                report(1, packet.readPayloadWord(1));
            else if (packet.getEvent() == GaiaUtils.EventType.REMOTE_BATTERY_LEVEL)
                report(2, packet.getPayloadByte(1) & 0xFF);
            start += size;
        }
        System.arraycopy(buffer, start, buffer, 0, length - start);
        return length - start;
    }

    /**
     * kind 0: connection state, 1: user action, 2: battery level.
     */
    private void report(final int kind, final int value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (kind == 0)
                    listener.onSppConnection(value);
                else if (kind == 1)
                    listener.onSppEvent(value);
                else
                    listener.onAudioEvent(value);
            }
        });
    }
}

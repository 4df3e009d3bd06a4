package com.zaltero.libvoip.speech;

import com.zaltero.libvoip.listener.ControlListener;
import com.zaltero.libvoip.listener.PacketListener;
import com.zaltero.libvoip.net.PacketInfo;
import com.zaltero.libvoip.protocol.Messages;

/**
 * An empty implementation of the message listener interfaces.
 */
public class NoOpListener implements ControlListener, PacketListener {

    /**
     * Every overload is empty. Subclasses override only the events they care about, and every
     * other event is dropped.
     */
    @Override
    public void onEvent(Messages.Alpha event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Bravo event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Charlie event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Delta event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Echo event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Foxtrot event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Golf event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Hotel event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.India event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Juliett event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Kilo event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Lima event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Mike event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.November event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Oscar event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Papa event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Quebec event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Romeo event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Sierra event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Tango event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Uniform event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Victor event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Whiskey event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Xray event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Yankee event) {
        // NoOp
    }

    @Override
    public void onEvent(Messages.Zulu event) {
        // NoOp
    }

    /**
     * Packet data is dropped, both with and without PacketInfo.
     */
    @Override
    public void onData(byte[] bytes) {
        // NoOp
    }

    @Override
    public void onDataWithInfo(byte[] bytes, PacketInfo jInfo) {
        // NoOp
    }

    /**
     * This is a separate method from onEvent for the same Uniform type, and it is also ignored.
     */
    @Override
    public void onEventAlt(Messages.Uniform phoneInfo) {
        // NoOp
    }
}

/*
 * Implements the ControlListener and PacketListener methods shown here with empty bodies, so every
 * control event, packet and data buffer handed to it is dropped with no side effect. Because the
 * class is not final, a subclass can override only the callbacks it needs and leave the rest
 * empty. An instance can be passed wherever either listener type is required.
 */
package com.zaltero.libvoip.speech;

import com.zaltero.libvoip.listener.ControlListener;
import com.zaltero.libvoip.listener.PacketListener;
import com.zaltero.libvoip.net.PacketInfo;
import com.zaltero.libvoip.proto.VoipProto;

/**
 * An empty implementation of the message listener interfaces.
 */
public class NoOpListener implements ControlListener, PacketListener {

    /**
     * Each onEvent overload is chosen at compile time by the static type of its argument, so every
     * message type needs its own empty method to satisfy the interfaces.
     */
    @Override
    public void onEvent(VoipProto.Version event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.UDPTunnel event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.Authenticate event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.Ping event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.Reject event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.ServerSync event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.ChannelRemove event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.ChannelState event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.UserRemove event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.UserState event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.BanList event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.TextMessage event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.PermissionDenied event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.ACL event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.QueryUsers event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.CryptSetup event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.ContextActionModify event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.ContextAction event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.UserList event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.VoiceTarget event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.PermissionQuery event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.CodecVersion event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.UserStats event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.RequestBlob event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.ServerConfig event) {
        // NoOp
    }

    @Override
    public void onEvent(VoipProto.SuggestConfig event) {
        // NoOp
    }

    /**
     * The byte array is neither read nor kept, so the caller may reuse it.
     */
    @Override
    public void onData(byte[] bytes) {
        // NoOp
    }

    /**
     * Ignores both the bytes and the PacketInfo, and does not forward to onData.
     */
    @Override
    public void onDataWithInfo(byte[] bytes, PacketInfo info) {
        // NoOp
    }

    /**
     * This is a separate method from onEvent for the same PermissionQuery type, and it is also ignored.
     */
    @Override
    public void onEventAlt(VoipProto.PermissionQuery event) {
        // NoOp
    }
}

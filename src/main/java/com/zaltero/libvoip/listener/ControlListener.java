/*
 * Declares one callback per kind of control message from the voice server, overloaded on the
 * message class so the caller picks the method by the type of the message it has parsed. An
 * implementer must define every one of them, and ProtocolModule joins this interface with
 * PacketListener.
 */
package com.zaltero.libvoip.listener;

import com.zaltero.libvoip.proto.VoipProto;

/**
 * Receives each control message from the voice server.
 */
public interface ControlListener {

    void onEvent(VoipProto.Version event);

    void onEvent(VoipProto.UDPTunnel event);

    void onEvent(VoipProto.Authenticate event);

    void onEvent(VoipProto.Ping event);

    void onEvent(VoipProto.Reject event);

    void onEvent(VoipProto.ServerSync event);

    void onEvent(VoipProto.ChannelRemove event);

    void onEvent(VoipProto.ChannelState event);

    void onEvent(VoipProto.UserRemove event);

    void onEvent(VoipProto.UserState event);

    void onEvent(VoipProto.BanList event);

    void onEvent(VoipProto.TextMessage event);

    void onEvent(VoipProto.PermissionDenied event);

    void onEvent(VoipProto.ACL event);

    void onEvent(VoipProto.QueryUsers event);

    void onEvent(VoipProto.CryptSetup event);

    void onEvent(VoipProto.ContextActionModify event);

    void onEvent(VoipProto.ContextAction event);

    void onEvent(VoipProto.UserList event);

    void onEvent(VoipProto.VoiceTarget event);

    void onEvent(VoipProto.PermissionQuery event);

    void onEvent(VoipProto.CodecVersion event);

    void onEvent(VoipProto.UserStats event);

    void onEvent(VoipProto.RequestBlob event);

    void onEvent(VoipProto.ServerConfig event);

    void onEvent(VoipProto.SuggestConfig event);

    /**
     * A second callback for PermissionQuery, apart from onEvent(PermissionQuery); implementers
     * must define both.
     */
    void onEventAlt(VoipProto.PermissionQuery event);
}

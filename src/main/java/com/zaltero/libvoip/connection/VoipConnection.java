package com.zaltero.libvoip.connection;

import com.google.protobuf.Message;
import com.zaltero.libvoip.listener.ControlListener;
import com.zaltero.libvoip.listener.PacketListener;
import com.zaltero.libvoip.protocol.ProtocolModule;

import java.security.cert.X509Certificate;

// SHELL: compile-only; the protocol issue fills it.
public class VoipConnection {

    public interface ConnectionListener {
        void getType();

        void onSessionStarted(int sessionId);

        void onSyncComplete();

        void getStatus(int state);

        void onConnectionClosed(int reason);

        void onConnectionError(ConnectionException e);

        void onCertificatesReceived(X509Certificate[] certs);
    }

    public VoipConnection(ConnectionListener listener) {
    }

    public void setUseTcp(boolean useTcp) {
    }

    public void setUseSsl(boolean useSsl) {
    }

    public void setCredentials(byte[] certificate, String password) {
    }

    public void setClientInfo(String storePath, String storePassword, String storeType) {
    }

    public void setPeers(ControlListener peers, PacketListener audio) {
    }

    public void setModules(ProtocolModule[] modules) {
    }

    public void setLogin(String username, String password) throws ConnectionException {
    }

    public void send(Message message, MessageType type) {
    }

    public void send(byte[] data, int length, boolean udp) {
    }

    public boolean isReady() {
        return false;
    }

    public boolean isConnectedState() {
        return false;
    }

    public int getLocalId() {
        return -1;
    }

    public long getSessionId() {
        return 0;
    }

    public void sync() {
    }
}

/*
 * Runs one TLS control session with a voice server. connect builds an SSLContext from the optional
 * PKCS#12 client key and the trust store, then starts a reader thread. That thread opens the
 * socket, starts a single-thread writer that also pings every PING_PERIOD ms, and reads framed
 * messages until the connection closes. UDPTunnel payloads go straight to the packet listeners on
 * the reader thread. Other types are parsed by reflection into the VoipProto class of the same
 * name and dispatched on the main looper to each ControlListener's onEvent overload. close is the
 * one synchronized gate shared by fail and disconnect, and closed is never reset, so an instance
 * closes only once.
 */
package com.zaltero.libvoip.connection;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.protobuf.Message;
import com.zaltero.libvoip.listener.ControlListener;
import com.zaltero.libvoip.listener.PacketListener;
import com.zaltero.libvoip.proto.VoipProto;
import com.zaltero.libvoip.protocol.ProtocolModule;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS control connection to the voice server. Each message is a 2-byte type, a 4-byte length and the payload;
 * voice travels as raw packets in UDPTunnel messages. Listener callbacks and control messages run on the main
 * looper, voice packets on the reader thread.
 */
public class VoipConnection {

    /**
     * The callbacks this class invokes are all posted through handler, so they run on the main
     * looper's thread.
     */
    public interface ConnectionListener {
        /** The TLS connection is up: time to send Version and Authenticate. */
        void onConnectionEstablished();

        /**
         * Called with localId just before onSyncComplete, after the ServerSync has been offered to
         * the control listeners.
         */
        void onSessionStarted(int sessionId);

        void onSyncComplete();

        void getStatus(int state);

        /**
         * This class always passes 0.
         */
        void onConnectionClosed(int reason);

        void onConnectionError(ConnectionException e);

        /** The server's certificate chain is not in the trust store. */
        void onCertificatesReceived(X509Certificate[] certs);
    }

    /**
     * Milliseconds between Ping messages; the first Ping goes out one period after the writer
     * starts.
     */
    private static final int PING_PERIOD = 5000;

    private final ConnectionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both lists are filled by setPeers and setModules without duplicates. They are iterated
     * without locking: packet listeners on the reader thread, control listeners on the main
     * thread.
     */
    private final List<ControlListener> controlListeners = new ArrayList<ControlListener>();
    private final List<PacketListener> packetListeners = new ArrayList<PacketListener>();

    private byte[] certificate;
    private String certificatePassword;
    private String storePath, storePassword, storeType;
    private String username;

    /**
     * Assigned on the reader thread and closed by whichever thread calls close.
     */
    private volatile SSLSocket socket;
    /**
     * Assigned before startWriter creates the writer. It is written only from tasks on that single
     * writer thread, so frames from different senders never interleave.
     */
    private DataOutputStream out;
    private ScheduledExecutorService writer;
    /**
     * ChainCheck sets this during the handshake when the trust check fails. The reader thread
     * reads it after the handshake throws, to tell a trust failure from other IO errors.
     */
    private X509Certificate[] untrustedChain;
    /**
     * established means the writer exists and write accepts messages. synced means a ServerSync
     * was handled. closed is set once by close.
     */
    private volatile boolean established, synced, closed;
    private volatile int localId = -1;
    /**
     * Computed from the timestamp this client put in its own Ping when the server echoes it back.
     */
    private volatile long latency;

    public VoipConnection(ConnectionListener listener) {
        this.listener = listener;
    }

    /** Voice always travels through the TLS connection. */
    public void setUseTcp(boolean useTcp) {
    }

    /** The server always needs TLS, so it stays on. */
    public void setUseSsl(boolean useSsl) {
    }

    /** The client certificate: PKCS#12 bytes (none when null) and their password. */
    public void setCredentials(byte[] certificate, String password) {
        this.certificate = certificate;
        this.certificatePassword = password;
    }

    /** The trust store with the accepted server certificates (none yet when the path is null). */
    public void setTrustStore(String storePath, String storePassword, String storeType) {
        this.storePath = storePath;
        this.storePassword = storePassword;
        this.storeType = storeType;
    }

    /**
     * Either argument may be null. addOnce skips nulls and repeats, so calling this twice with the
     * same objects registers them once.
     */
    public void setPeers(ControlListener peers, PacketListener audio) {
        addOnce(controlListeners, peers);
        addOnce(packetListeners, audio);
    }

    /**
     * Each module is added to both lists, so it receives control messages and voice payloads.
     */
    public void setModules(ProtocolModule[] modules) {
        for (ProtocolModule module : modules) {
            addOnce(controlListeners, module);
            addOnce(packetListeners, module);
        }
    }

    /**
     * contains compares with equals, so two distinct listeners that compare equal count as one.
     */
    private static <T> void addOnce(List<T> list, T item) {
        if (item != null && !list.contains(item))
            list.add(item);
    }

    /**
     * Only the user name is kept; connect uses it in its log line.
     */
    public void setLogin(String username, String password) {
        this.username = username;
    }

    /**
     * Opens the connection in the background; the outcome comes through the listener.
     */
    public void connect(final String host, final int port) throws ConnectionException {
        // TLS setup runs on the caller's thread. A bad store, password or algorithm throws here as
        // a non-retryable ConnectionException, before any thread starts.
        final SSLContext context;
        try {
            KeyManager[] keyManagers = null;
            if (certificate != null) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                // A set certificate needs a non-null certificatePassword; the same password opens
                // the store and the key.
                keys.load(new ByteArrayInputStream(certificate), certificatePassword.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, certificatePassword.toCharArray());
                keyManagers = kmf.getKeyManagers();
            }
            X509TrustManager trusted = null;
            // Without a store path, trusted stays null, and ChainCheck then rejects every server
            // chain. That sends the chain to onCertificatesReceived.
            if (storePath != null) {
                KeyStore store = KeyStore.getInstance(storeType);
                FileInputStream in = new FileInputStream(storePath);
                store.load(in, storePassword.toCharArray());
                in.close();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(store);
                // Takes the first trust manager of the default algorithm and casts it to
                // X509TrustManager.
                trusted = (X509TrustManager) tmf.getTrustManagers()[0];
            }
            context = SSLContext.getInstance("TLS");
            // Every server check goes through ChainCheck, which wraps the store's manager. A null
            // SecureRandom selects the default source.
            context.init(keyManagers, new TrustManager[]{new ChainCheck(trusted)}, null);
        } catch (Exception e) {
            throw new ConnectionException("TLS setup failed: " + e, false);
        }

        Log.i("ISRAndroidSDK", "Connection : " + username + "@" + host + ":" + port);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataInputStream in;
                try {
                    socket = (SSLSocket) context.getSocketFactory().createSocket();
                    // The connect timeout is 10000 ms. No read timeout is set, so reads block
                    // until data arrives, the socket closes or an error occurs.
                    socket.connect(new InetSocketAddress(host, port), 10000);
                    // The handshake runs ChainCheck, and a rejected chain comes out here as an
                    // IOException.
                    socket.startHandshake();
                    in = new DataInputStream(socket.getInputStream());
                    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                } catch (IOException e) {
                    // A non-null untrustedChain means the failure came from the trust check. The
                    // chain is posted before fail posts the error, so the listener sees the chain
                    // first.
                    final X509Certificate[] chain = untrustedChain;
                    if (chain != null && !closed)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCertificatesReceived(chain);
                            }
                        });
                    // The constructor that takes a cause makes the failure non-retryable.
                    fail(new ConnectionException(chain != null ? "Server certificate not trusted" : e.toString(), e));
                    return;
                }
                // If disconnect ran during the handshake, startWriter closes the new socket and
                // this thread ends without any callback.
                if (!startWriter())
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionEstablished();
                    }
                });
                try {
                    while (!closed) {
                        // Header: an unsigned 16-bit type, then a 32-bit length, both big-endian.
                        // A negative length makes the array allocation throw, and the catch below
                        // turns that into a failure.
                        int type = in.readUnsignedShort();
                        byte[] payload = new byte[in.readInt()];
                        in.readFully(payload);
                        // Type ids beyond the last MessageType are still read in full, which keeps
                        // the stream aligned, and are then ignored.
                        if (type < MessageType.values().length)
                            receive(MessageType.values()[type], payload);
                    }
                } catch (Exception e) {
                    // Closing the socket makes the blocked read throw. Checking closed tells that
                    // case from a real failure, so a disconnect reports no error.
                    if (!closed)
                        fail(new ConnectionException(e.toString(), e));
                }
            }
        }, "VoipConnection").start();
    }

    /**
     * Synchronized with close. Either close sees the writer and shuts it down, or startWriter sees
     * closed and backs out, so no writer outlives a close.
     */
    private synchronized boolean startWriter() {
        if (closed) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
        established = true;
        writer = Executors.newSingleThreadScheduledExecutor();
        // Pings go through send. They queue on the same writer behind other messages, and each
        // carries its send time for the latency figure.
        writer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                send(VoipProto.Ping.newBuilder().setTimestamp(System.currentTimeMillis()).build(), MessageType.Ping);
            }
        }, PING_PERIOD, PING_PERIOD, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Called on the reader thread for each complete message.
     */
    private void receive(MessageType type, byte[] payload) throws Exception {
        if (type == MessageType.UDPTunnel) {
            for (PacketListener packets : packetListeners)
                packets.onData(payload);
            return;
        }
        // Maps the enum name to the nested class of the same name; for example, ChannelState loads
        // VoipProto$ChannelState. A type without such a class throws, and the read loop's catch
        // ends the connection.
        final Class<?> cls = Class.forName(VoipProto.class.getName() + "$" + type.name());
        final Object message = cls.getMethod("parseFrom", byte[].class).invoke(null, payload);
        // Latency is measured on arrival on the reader thread, so waiting in the main looper's
        // queue does not add to it.
        if (message instanceof VoipProto.Ping)
            latency = System.currentTimeMillis() - ((VoipProto.Ping) message).getTimestamp();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // localId is set before the listeners run, so getLocalId already returns the
                    // new session inside their onEvent.
                    if (message instanceof VoipProto.ServerSync)
                        localId = ((VoipProto.ServerSync) message).getSession();
                    // getMethod needs an onEvent overload for exactly this class. If it throws, or
                    // a listener throws, the log below records it and the remaining listeners miss
                    // this message.
                    for (ControlListener control : controlListeners)
                        ControlListener.class.getMethod("onEvent", cls).invoke(control, message);
                } catch (Exception e) {
                    Log.e("ISRAndroidSDK", "Connection : handling " + cls.getSimpleName() + " failed", e);
                }
                // Runs even when a listener threw, and is skipped when the connection closed in
                // the meantime.
                if (message instanceof VoipProto.ServerSync && !closed) {
                    synced = true;
                    listener.onSessionStarted(localId);
                    listener.onSyncComplete();
                }
            }
        });
        // The Reject was already posted to the listeners above, so they see it before the error
        // that fail posts. The message is the reason when present, else the reject type's name.
        if (message instanceof VoipProto.Reject) {
            VoipProto.Reject reject = (VoipProto.Reject) message;
            fail(new ConnectionException(reject.hasReason() ? reject.getReason() : reject.getType().name(), false));
        }
    }

    /** Ends the connection after a failure and reports it; a connection that was in sync also reports closing. */
    private void fail(final ConnectionException e) {
        // Read before close clears synced, so a failure after sync still produces
        // onConnectionClosed.
        final boolean wasSynced = synced;
        // Only the first caller of fail or disconnect gets past close; later failures are dropped
        // silently.
        if (!close())
            return;
        Log.w("ISRAndroidSDK", "Connection : " + e.getMessage());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionError(e);
                if (wasSynced)
                    listener.onConnectionClosed(0);
            }
        });
    }

    /**
     * shutdownNow discards queued writes, and closing the socket unblocks the reader thread's
     * read.
     */
    private synchronized boolean close() {
        if (closed)
            return false;
        closed = true;
        synced = false;
        established = false;
        if (writer != null)
            writer.shutdownNow();
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Serializes on the caller's thread; the bytes go out later, on the writer thread.
     */
    public void send(Message message, MessageType type) {
        write(type, message.toByteArray());
    }

    /** Sends data[0..length), a raw voice packet, as the payload of a UDPTunnel message. */
    public void send(byte[] data, int length, boolean udp) {
        // Copies the first length bytes, because the write runs later and the caller may reuse
        // data right away.
        write(MessageType.UDPTunnel, Arrays.copyOf(data, length));
    }

    /**
     * Synchronized with close. A message sent before the connection is up or after close is logged
     * and dropped, never queued.
     */
    private synchronized void write(final MessageType type, final byte[] payload) {
        if (!established) {
            Log.w("ISRAndroidSDK", "Connection : " + type + " not sent, not connected");
            return;
        }
        try {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Writes the same 6-byte header the reader parses. The flush pushes each
                        // frame through the buffered stream at once.
                        out.writeShort(type.ordinal());
                        out.writeInt(payload.length);
                        out.write(payload);
                        out.flush();
                    } catch (IOException e) {
                        // A write error is only logged and does not close the connection.
                        Log.w("ISRAndroidSDK", "Connection : sending " + type + " failed: " + e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w("ISRAndroidSDK", "Connection : " + type + " not sent, closing");
        }
    }

    /** In sync with the server: authenticated and given our session. */
    public boolean isReady() {
        return synced;
    }

    /** The TLS connection is up. */
    public boolean isConnectedState() {
        return established;
    }

    /** Our session on the server, -1 before the server's ServerSync. */
    public int getLocalId() {
        return localId;
    }

    /** The round trip of the last ping, in milliseconds. */
    public long getLatency() {
        return latency;
    }

    /** Closes the connection and reports it closed. */
    public void disconnect() {
        // Does nothing when already closed, so after a fail there is no second closing callback.
        if (!close())
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionClosed(0);
            }
        });
    }

    /** Trusts what the trust store trusts, and keeps a chain it doesn't for the listener. */
    private class ChainCheck implements X509TrustManager {
        private final X509TrustManager trusted;

        ChainCheck(X509TrustManager trusted) {
            this.trusted = trusted;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // This manager is used only on the client side, so any client check fails.
            throw new CertificateException("Not a server");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                // With no store, every chain fails here, and that failure still records the chain
                // in untrustedChain.
                if (trusted == null)
                    throw new CertificateException("No trusted certificates");
                trusted.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                // Kept for the reader thread, which hands it to onCertificatesReceived; rethrowing
                // still fails the handshake.
                untrustedChain = chain;
                throw e;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}

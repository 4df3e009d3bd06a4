/*
 * Drives a VoipConnection against a local server socket and checks how it handles frames in both
 * directions. Each frame is a 2-byte type, a 4-byte length and the payload. The server side first
 * sends a voice packet and then a ServerSync trickled in 3-byte pieces, and the module must see
 * each message once and in order. The test then reads the client's outgoing voice frame, skipping
 * any pings. Last, a Reject is sent, and its reason must surface as a connection error before the
 * connection reports it closed.
 */
package com.zaltero.libvoip.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltero.libvoip.Recorder;
import com.zaltero.libvoip.auth.CertificateGenerator;
import com.zaltero.libvoip.proto.VoipProto;
import com.zaltero.libvoip.protocol.ProtocolModule;
import com.zaltero.libvoip.speech.NoOpListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.jce.provider.BouncyCastleProvider;

@RunWith(RobolectricTestRunner.class)
public class VoipConnectionTest {
    /**
     * Written by the module's callbacks and read by the test thread; a copy-on-write list lets the
     * assertion read it without locking.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();

    /** Stands for both the audio handler (packet listener and module) and the peer registry. */
    private class Module extends NoOpListener implements ProtocolModule {
        /**
         * Stored as Arrays.toString text so the assertion can compare plain strings, e.g. "[0, 9,
         * 5, 1]".
         */
        @Override
        public void onData(byte[] bytes) {
            received.add(Arrays.toString(bytes));
        }

        /**
         * Only the session is kept, so the expected entry for the sync sent below is "sync 7".
         */
        @Override
        public void onEvent(VoipProto.ServerSync event) {
            received.add("sync " + event.getSession());
        }
    }

    /**
     * ByteBuffer writes big-endian, so frame(1, {0,9,5,1}) gives 00 01 00 00 00 04 00 09 05 01:
     * ten bytes, six of header and four of payload.
     */
    private static byte[] frame(int type, byte[] payload) {
        return ByteBuffer.allocate(6 + payload.length).putShort((short) type).putInt(payload.length).put(payload).array();
    }

    @Test
    public void readsSplitFramesHandsEachMessageOnceAndReportsTheRejectReason() throws Exception {
        // A TLS server with a certificate of its own, which a BKS store trusts
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // The generated file is a PKCS12 store with an empty password; its certificate under the
        // generator's alias is copied into the BKS store that the connection is given.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(CertificateGenerator.generate()), new char[0]);
        KeyStore store = KeyStore.getInstance("BKS");
        // Loading with null input creates an empty store, which setCertificateEntry needs before
        // anything can be added.
        store.load(null, null);
        store.setCertificateEntry("server", keys.getCertificate("ISRAndroidSDK"));
        File storeFile = File.createTempFile("trust", ".bks");
        store.store(new FileOutputStream(storeFile), new char[0]);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, read back through getLocalPort for connect.
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0);

        Recorder listener = new Recorder();
        VoipConnection connection = new VoipConnection(listener.listener(VoipConnection.ConnectionListener.class));
        connection.setTrustStore(storeFile.getPath(), "", "BKS");
        connection.setUseSsl(false);
        Module module = new Module();
        connection.setPeers(module, module);
        connection.setModules(new ProtocolModule[]{module});
        connection.connect("127.0.0.1", server.getLocalPort());
        // The accepted socket is the server end of the link the connection just opened; the test
        // writes and reads raw frames through it.
        Socket client = server.accept();
        OutputStream out = client.getOutputStream();
        DataInputStream in = new DataInputStream(client.getInputStream());

        // A voice packet, then ServerSync written a few bytes at a time
        out.write(frame(1, new byte[]{0, 9, 5, 1}));
        // The sync frame is written in 3-byte pieces with a flush and a 20 ms pause after each, so
        // its 6-byte header alone spans two reads and the reader must join partial frames.
        byte[] sync = frame(5, VoipProto.ServerSync.newBuilder().setSession(7).build().toByteArray());
        for (int i = 0; i < sync.length; i += 3) {
            out.write(sync, i, Math.min(3, sync.length - i));
            out.flush();
            Thread.sleep(20);
        }
        listener.waitFor("onSyncComplete()");
        assertEquals(7, connection.getLocalId());
        assertTrue(connection.isReady());
        // The voice packet sent first must arrive before the sync and neither may be delivered
        // twice.
        assertEquals(Arrays.asList("[0, 9, 5, 1]", "sync 7"), received);

        // Voice goes out as the raw UDPTunnel payload (pings may come first)
        connection.send(new byte[]{0, 5, 1, 2, 99}, 4, false);
        int type;
        byte[] payload;
        // Whole frames are read until one is not a Ping, since the connection may have sent pings
        // in the meantime.
        do {
            type = in.readUnsignedShort();
            payload = new byte[in.readInt()];
            in.readFully(payload);
        } while (type == MessageType.Ping.ordinal());
        assertEquals(MessageType.UDPTunnel.ordinal(), type);
        assertArrayEquals(new byte[]{0, 5, 1, 2}, payload);

        // A Reject frame (type 4); its reason text must become the ConnectionException message
        // reported before onConnectionClosed(0).
        out.write(frame(4, VoipProto.Reject.newBuilder().setType(VoipProto.Reject.RejectType.WrongUserPW)
                .setReason("Wrong certificate or password for existing user").build().toByteArray()));
        listener.waitFor("onConnectionClosed(0)");
        assertTrue(listener.calls.contains("onConnectionError(" + ConnectionException.class.getName()
                + ": Wrong certificate or password for existing user)"));
        client.close();
        server.close();
    }
}

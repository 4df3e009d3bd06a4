/*
 * Feeds PeerRegistry a sequence of server messages and checks the callbacks of all its listeners,
 * recorded through one Recorder as "method(args)" strings in call order. Two channels and two
 * users are set up, and ServerSync marks session 1 as the local user. Then bob moves into the
 * local user's channel, sends a text to the local user and is removed. Last, a text with no sender
 * arrives. The count of peers follows who shares the local user's channel.
 */
package com.zaltero.libvoip.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaltero.libvoip.ISRObserver2;
import com.zaltero.libvoip.Recorder;
import com.zaltero.libvoip.proto.VoipProto;
import com.zaltero.libvoip.speech.CallbackBroadcaster;
import com.zaltero.libvoip.speech.MessageListener;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PeerRegistryTest {

    @Test
    public void followsMovesRemovalsAndTexts() throws Exception {
        Recorder recorder = new Recorder();
        CallbackBroadcaster callback = new CallbackBroadcaster();
        callback.addListener(recorder.listener(ISRObserver2.class));
        PeerRegistry peers = new PeerRegistry(RuntimeEnvironment.getApplication(),
                recorder.listener(PeerRegistry.StatusListener.class), callback, recorder.listener(MessageListener.class), null, null);
        String[] names = {"Root", "A"};
        // Channel id 0 is Root and id 1 is A.
        for (int id = 0; id < names.length; id++)
            peers.onEvent(VoipProto.ChannelState.newBuilder().setChannelId(id).setName(names[id]).build());
        // We are in Root (the server leaves its id out), bob in A
        peers.onEvent(VoipProto.UserState.newBuilder().setUserId(1).setName("me").build());
        // The volume value is what places bob here: 1 puts him in A, and 0 later yields the move
        // to Root.
        peers.onEvent(VoipProto.UserState.newBuilder().setUserId(2).setName("bob").setVolume(1).build());
        peers.onEvent(VoipProto.ServerSync.newBuilder().setSession(1).build());
        // Only the local user is counted while bob is in A.
        assertEquals(1, peers.getCount());
        // Setup callbacks are dropped so the final list holds only the reactions to the messages
        // below.
        recorder.calls.clear();

        // Moving bob into Root brings the count to 2 and leaves channel 1 (A) with no users.
        peers.onEvent(VoipProto.UserState.newBuilder().setUserId(2).setVolume(0).build());
        assertEquals(2, peers.getCount());
        assertEquals(0, peers.getContact(1).getUsers().size());
        // A text from bob (actor 2) to the local user (user 1) is reported as handleCallSignal
        // with bob and the text.
        peers.onEvent(VoipProto.TextMessage.newBuilder().setActor(2).setUser(1).setText("hi").build());
        // Removal reports onUserRemoved and handlePeerMessage with the reason, and bob can no
        // longer be looked up.
        peers.onEvent(VoipProto.UserRemove.newBuilder().setSession(2).setReason("bye").build());
        assertEquals(1, peers.getCount());
        assertNull(peers.getPeer(2));
        // A text with no actor is treated as a server notice: an INFO message plus onNotice.
        peers.onEvent(VoipProto.TextMessage.newBuilder().setText("maintenance").build());
        assertEquals(Arrays.asList("onUserMoved(@bob, #Root, #A)", "handleCallSignal(@bob, hi)",
                "onUserRemoved(@bob, bye)", "handlePeerMessage(@bob, bye)", "onMessage(INFO, maintenance)",
                "onNotice(maintenance)"), recorder.calls);
    }
}

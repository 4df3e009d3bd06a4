/*
 * Runs the app end to end against the local servers. Before each test a Phone signs in and waits
 * up to 30 s for the PTT view to show online; after each test the second connection and the
 * service are closed. The second user is a bare VoipConnection whose callbacks a Recorder keeps as
 * text: otherJoins connects and authenticates it, otherSays sends call signalling as text messages
 * to the app's session, and otherHeard searches what it recorded. Tests tap real views through
 * Phone and either wait with until, which keeps stepping the looper, or idle the main looper to
 * run timers.
 */
package com.zaltero.wqzsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltero.LocalServers;
import com.zaltero.libvoip.Recorder;
import com.zaltero.libvoip.VoipService;
import com.zaltero.libvoip.auth.KeyStoreHelper;
import com.zaltero.libvoip.connection.MessageType;
import com.zaltero.libvoip.connection.VoipConnection;
import com.zaltero.libvoip.listener.ControlListener;
import com.zaltero.libvoip.listener.PacketListener;
import com.zaltero.libvoip.proto.VoipProto;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The main screen as a new user gets it: signed in on the login screen, online against the local servers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Phone phone;
    /**
     * The running service, taken once online, so tests can ask whether it is talking and read its
     * session id and current group.
     */
    private VoipService.AudioCallbacks service;
    private final Recorder peer = new Recorder();
    /**
     * Null unless a test calls otherJoins; close checks for that.
     */
    private VoipConnection other;

    @Before
    public void online() throws Exception {
        phone = new Phone("13800000001", "secret01");
        assertTrue(phone.until(() -> phone.main != null && (Boolean) Phone.drawn(phone.view(R.id.ptt), "mIsOnline"), 30000));
        service = (VoipService.AudioCallbacks) VoipService.getInstance().getService();
    }

    @After
    public void close() {
        if (other != null)
            other.disconnect();
        // Stopped after every test, also after a failed one.
        service.stop();
    }

    /** The other phone: a second user on the voice server, seeing the texts it gets. */
    private void otherJoins() throws Exception {
        other = new VoipConnection(peer.listener(VoipConnection.ConnectionListener.class));
        // Trusts the same store as the app, using the app's key store path, password and type.
        other.setTrustStore(KeyStoreHelper.getStorePath(phone.app), KeyStoreHelper.getStorePassword(), KeyStoreHelper.getKeyStoreType());
        other.setPeers(peer.listener(ControlListener.class), peer.listener(PacketListener.class));
        other.connect("127.0.0.1", Integer.parseInt(LocalServers.murmurPort()));
        // Nothing is sent until the connection is up.
        peer.waitFor("onConnectionEstablished()");
        // Version is sent before Authenticate.
        other.send(VoipProto.Version.newBuilder().setVersion(66053).build(), MessageType.Version);
        other.send(VoipProto.Authenticate.newBuilder().setClientId("13800000002").build(), MessageType.Authenticate);
        // The member count reaching two shows that the group has both users.
        assertTrue(phone.until(() -> "2人在线".equals(text(R.id.groupMemberCount)), 10000));
    }

    /** Calls the other phone from the member list; it rings there. */
    private void callOther() throws Exception {
        otherJoins();
        phone.view(R.id.groupMembersIcon).performClick();
        assertTrue(Phone.tapRow((ListView) phone.view(R.id.userlistView), "13800000002"));
        // The call screen shows its outgoing status right after the tap, without stepping.
        assertEquals("呼出中...", text(R.id.statusString));
    }

    private void otherSays(String title, String content) throws Exception {
        // Addressed to the app's own session; otherSays("answer", "accept") sends
        // TYPE=call;VER=01;TITLE=answer;CONTENT:accept;.
        other.send(VoipProto.TextMessage.newBuilder().setUser(service.getSessionId())
                .setText("TYPE=call;VER=01;TITLE=" + title + ";CONTENT:" + content + ";").build(), MessageType.TextMessage);
    }

    private boolean otherHeard(String title, String content) throws Exception {
        // Searches everything the second connection has recorded, so an earlier matching message
        // also counts; otherHeard("hangup", "") looks for TITLE=hangup;CONTENT:;.
        return phone.until(() -> peer.calls.toString().contains("TITLE=" + title + ";CONTENT:" + content + ";"), 10000);
    }

    private String text(int id) {
        // Null when the view is not on screen, instead of throwing.
        return phone.view(id) == null ? null : ((TextView) phone.view(id)).getText().toString();
    }

    private Object groupShown() {
        return Phone.drawn(phone.view(R.id.activeGroupInfo), "mActiveGroupName");
    }

    @Test
    public void showsOnlineTheGroupAndItsMembersCount() throws Exception {
        assertEquals("一组", groupShown());
        // Only this phone is in the group so far.
        assertEquals("1人在线", text(R.id.groupMemberCount));
        assertEquals("按下讲话", Phone.drawn(phone.view(R.id.ptt), "mDisplayText")); // routed to the speaker
        // Joining raises the count to two, which otherJoins checks.
        otherJoins();
    }

    @Test
    public void pttButtonTalksWhileHeld() throws Exception {
        otherJoins();
        phone.touch(R.id.ptt, true);
        // touch steps the looper, so talking has already started when it returns.
        assertTrue(service.isTalking());
        // The held button's voice reaches the second user as data packets.
        assertTrue(phone.until(() -> peer.calls.toString().contains("onData("), 5000));
        phone.touch(R.id.ptt, false);
        assertFalse(service.isTalking());
        // A parent takes the gesture over: the touch ends with a cancel, not a lift.
        phone.touch(R.id.ptt, true);
        View ptt = phone.view(R.id.ptt);
        // The cancel is dispatched by hand at the same centre point a touch uses.
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, ptt.getWidth() / 2f, ptt.getHeight() / 2f, 0));
        phone.step();
        assertFalse(service.isTalking());
    }

    @Test
    public void showsWhoIsTalkingUntilTheTalkEnds() throws Exception {
        otherJoins();
        byte[] voice = new byte[3 + 43];
        voice[2] = 43; // CELT, sequence 0, one frame of silence
        other.send(voice, voice.length, false);
        // The name shows once the packet arrives, within 5 s.
        assertTrue(phone.until(() -> "13800000002 正在发言".equals(speakerShown()), 5000));
        View shown = phone.view(R.id.incomingSpeakerInfo);
        shown.layout(0, 0, 1080, 200); // resized while the name shows: the text follows the new width
        // Reads the paint the view draws with after the new layout.
        assertEquals(50f, ((TextPaint) Phone.drawn(shown, "mTextPaint")).getTextSize(), 0f);
        other.send(new byte[]{0, 1, 0}, 3, false); // the end-of-talk frame
        assertTrue(phone.until(() -> "".equals(speakerShown()), 5000));
    }

    private Object speakerShown() {
        return Phone.drawn(phone.view(R.id.incomingSpeakerInfo), "mSpeakerName");
    }

    @Test
    public void joinsAGroupOnlyWithThePermission() throws Exception {
        // Waits until every contact has a nonzero permission value before the group list is used.
        assertTrue(phone.until(() -> service.getContacts().stream().allMatch(c -> c.getPermissions() != 0), 5000));
        phone.touch(R.id.activeGroupInfo, null);
        ListView groups = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Row 1 is the current group, with a suffix on its text; since tapRow matches a prefix,
        // the group's name alone still finds this row.
        assertEquals("一组 － 当前群组", groups.getItemAtPosition(1).toString());
        assertTrue(Phone.tapRow(groups, "三组"));
        // The row exists, but joining is refused with a toast.
        assertEquals("没有进入该群组的权限", ShadowToast.getTextOfLatestToast());
        phone.touch(R.id.activeGroupInfo, null);
        // A fresh dialog is opened for the second choice.
        assertTrue(Phone.tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), "二组"));
        // The shown group changes later, so the test waits up to 5 s for it.
        assertTrue(phone.until(() -> "二组".equals(groupShown()), 5000));
    }

    @Test
    public void listsTheMembersOfTheGroup() throws Exception {
        otherJoins();
        phone.view(R.id.groupMembersIcon).performClick();
        ListView members = (ListView) phone.view(R.id.userlistView);
        // Both users are listed, the second in row 1.
        assertEquals(2, members.getCount());
        assertEquals("13800000002", members.getItemAtPosition(1).toString());
        ((UserFragment) Phone.drawn(phone.main.get(), "mUsers")).addUser(null);
        assertEquals(2, members.getCount());
        phone.view(R.id.backToPttFragment).performClick();
        // Back on the PTT screen the count still reads two.
        assertEquals("2人在线", text(R.id.groupMemberCount));
    }

    @Test
    public void callsAMemberWhoAcceptsThenHangsUp() throws Exception {
        callOther();
        // The ring request carries the current group's channel id as its content.
        assertTrue(otherHeard("setup", String.valueOf(service.getCurrentContact().getChannelId())));
        otherSays("answer", "accept");
        // Once accepted, the status becomes a call timer; 00:00:0 matches its first ten seconds.
        assertTrue(phone.until(() -> text(R.id.statusString).startsWith("00:00:0"), 5000));
        phone.view(R.id.callOrEndButton).performClick();
        // The end status shows at once, on the tap.
        assertEquals("通话结束", text(R.id.statusString));
        assertTrue(otherHeard("hangup", ""));
        // After three seconds of looper time the PTT screen shows the group again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("一组", groupShown());
    }

    @Test
    public void callScreenRemovedWhileItRingsLeavesNoTimeoutBehind() throws Exception {
        callOther();
        FragmentManager fragments = phone.main.get().getFragmentManager();
        // commitNow removes the call screen at once, while it is still ringing.
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.fragment_container)).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // past the 20 s ring timeout
    }

    @Test
    public void declinesAnIncomingCall() throws Exception {
        otherJoins();
        // The second user rings this phone on its current channel.
        otherSays("setup", String.valueOf(service.getCurrentContact().getChannelId()));
        assertTrue(phone.until(() -> "呼入中...".equals(text(R.id.statusString)), 5000));
        // The caller is named by the account it authenticated with.
        assertEquals("13800000002", text(R.id.peerName));
        phone.view(R.id.declineButton).performClick();
        // The declined status shows at once, and the decline is then sent back.
        assertEquals("您拒绝了呼入", text(R.id.statusString));
        assertTrue(otherHeard("answer", "decline"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("一组", groupShown());
    }

    /** Android destroys the service (e.g. stopped from the system's settings) while a call rings: the call ends quietly. */
    @Test
    public void serviceDestroyedDuringACallEndsIt() throws Exception {
        callOther();
        // Called directly, as Android would; the test passes if this and the following step throw
        // nothing.
        VoipService.getInstance().onDestroy();
        phone.step();
    }

    /** The callee calls us while our call to them rings: that call is ignored, and ours goes on when they accept. */
    @Test
    public void aCallWhileOursRingsLeavesOurCallAsItIs() throws Exception {
        callOther();
        // Both sides use the same channel id in their setup messages.
        String channel = String.valueOf(service.getCurrentContact().getChannelId());
        assertTrue(otherHeard("setup", channel));
        // The callee's own setup arrives while ours rings; the accept that follows must still
        // connect our call.
        otherSays("setup", channel);
        otherSays("answer", "accept");
        assertTrue(phone.until(() -> text(R.id.statusString).startsWith("00:00:0"), 5000));
        phone.view(R.id.callOrEndButton).performClick();
        assertTrue(otherHeard("hangup", ""));
    }

    /** The ringtone's player is released when the call ends; one whose sound can't be loaded is not started. */
    @Test
    public void ringtonePlayersAreReleasedAndOneThatCannotLoadIsNotStarted() throws Exception {
        // Collects the shadow of each media player as it is created.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        otherJoins();
        // Two rounds: in the first the default ringtone loads, and in the second, setting it as a
        // data source throws the IOException added below.
        for (boolean loads : new boolean[]{true, false}) {
            if (!loads)
                ShadowMediaPlayer.addException(DataSource.toDataSource(phone.app,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new IOException("no ringtone"));
            otherSays("setup", String.valueOf(service.getCurrentContact().getChannelId()));
            assertTrue(phone.until(() -> "呼入中...".equals(text(R.id.statusString)), 5000));
            // The last player made on the ring stream is this round's ringtone; reduce keeps the
            // final element.
            ShadowMediaPlayer ring = players.stream().filter(p -> p.getTheAudioStreamType() == AudioManager.STREAM_RING)
                    .reduce((first, second) -> second).get();
            if (!loads)
                assertEquals(ShadowMediaPlayer.State.END, ring.getState());
            phone.view(R.id.declineButton).performClick();
            // Declining releases the player in both rounds.
            assertTrue(phone.until(() -> ring.getState() == ShadowMediaPlayer.State.END, 5000));
            // Lets the screen return to PTT before the next incoming call.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
    }
}

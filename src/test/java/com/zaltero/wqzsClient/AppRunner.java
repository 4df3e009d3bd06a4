/*
 * Drives the app by hand from a terminal: main passes the account and password through system
 * properties into a single Robolectric test, and run loops about every 20 ms. Each pass takes at
 * most one typed command from a queue that a reader thread fills, advances the shared Phone by
 * real time, and prints the screen text only when it changes. The Tone field is the microphone for
 * every AudioRecord and is switched on each pass from the held flag and the call screen, while an
 * AudioTrack listener reports incoming sound. The command, login and screen helpers all work
 * through the one Phone made at the start of run, so they need it set first.
 */
package com.zaltero.wqzsClient;

import android.app.AlertDialog;
import android.media.AudioRecord;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (tools/start.sh ACCOUNT PASSWORD): runs the app on Robolectric as a new user
 * would on a phone and prints what the screen shows as it changes. Lines on standard input tap the
 * real views: down / up (PTT), group [NAME], members, call NAME, back, accept, decline, hangup, quit.
 * While PTT is held, and on the call screen, a plain tone is the microphone. Started with java, not
 * surefire, so that it keeps the terminal's standard input; its name keeps surefire from running it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    public static void main(String[] args) {
        // Exit code 2 for a wrong argument count keeps usage errors apart from test failures,
        // which exit with 1.
        if (args.length != 2) {
            System.err.println("usage: tools/start.sh ACCOUNT PASSWORD");
            System.exit(2);
        }
        // Robolectric loads this class again in its own class loader: system properties get through.
        System.setProperty("start.account", args[0]);
        System.setProperty("start.password", args[1]);
        // JUnitCore runs the only test, run, under the Robolectric runner; it returns only after
        // quit or the end of standard input.
        Result result = new JUnitCore().run(AppRunner.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The microphone: a 440 Hz tone while on, else silence, at the pace of real time. */
    static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Written by the test loop on each pass and read by whatever thread pulls samples, so it
         * is volatile to make the change visible there.
         */
        volatile boolean on;
        /**
         * Replaced by the sample rate of each AudioRecord the provider hands this tone to; 8000 is
         * only the starting value.
         */
        int rate = 8000;
        /**
         * Sample counter kept across reads, so the sine's phase runs on without a jump from one
         * buffer to the next; it also counts while the tone is off.
         */
        long n;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            // Sample n is 8000·sin(2π·440·n/rate), about a quarter of the 16-bit range; at 8000 Hz
            // that is 0.055 of a cycle per sample, one full cycle every 18.2 samples.
            for (int i = 0; i < size; i++, n++)
                buffer[offset + i] = on ? (short) (8000 * Math.sin(2 * Math.PI * 440 * n / rate)) : 0;
            // Sleeps for the time the samples cover: 160 samples at 8000 Hz take 160·1000/8000 =
            // 20 ms; the integer division rounds down, so 100 samples at 16000 Hz sleep 6 ms, not
            // 6.25.
            pace(size);
            return size;
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            // Two bytes per 16-bit sample; an odd size leaves the last byte untouched, and the
            // return value is one less than asked.
            short[] s = new short[size / 2];
            readInShortArray(s, 0, s.length, blocking);
            for (int i = 0; i < s.length; i++) {
                // Little-endian, low byte first: 8000 (0x1F40) is written as 0x40 then 0x1F.
                buffer[offset + 2 * i] = (byte) s[i];
                buffer[offset + 2 * i + 1] = (byte) (s[i] >> 8);
            }
            return s.length * 2;
        }

        private void pace(int samples) {
            try {
                Thread.sleep(samples * 1000L / rate);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it; the samples already written
                // are still returned.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * One tone serves every recorder the app opens.
     */
    private final Tone tone = new Tone();
    /**
     * Time of the last nonzero playback data, so the playback line prints once per stretch of
     * sound.
     */
    private long lastVoice;
    /**
     * True between down and up, so the tone sounds while PTT is held.
     */
    private boolean held;
    private Phone phone;

    @Test
    public void run() throws Exception {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        // Reads standard input on its own thread so the loop keeps stepping the looper while
        // nothing is typed; each line is queued trimmed.
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // At the end of input, or after a read error, the queue still gets quit, so the loop
            // ends instead of polling forever.
            lines.add("quit");
        });
        // As a daemon, the thread left blocked in readLine does not keep the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        // Every AudioRecord the app creates reads from the tone, at that record's own sample rate.
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> {
            tone.rate = record.getSampleRate();
            return tone;
        });
        // Prints once when sound comes back after more than a second of silence: frames with sound
        // at 5000 and 5400 ms print once, and one at 6500 ms prints again since 1100 ms have
        // passed; silent frames never update lastVoice.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            boolean sound = false;
            for (byte b : data)
                sound |= b != 0;
            long now = System.currentTimeMillis();
            if (sound && now - lastVoice > 1000)
                System.out.println("♪ 播放收到的语音");
            if (sound)
                lastVoice = now;
        });

        // Signs in at once with the values main stored; the Phone is made inside the test so that
        // it lives in Robolectric's environment.
        phone = new Phone(System.getProperty("start.account"), System.getProperty("start.password"));
        String shown = "";
        int toasts = 0;
        // Each pass waits up to 20 ms for a line; poll gives null on a quiet pass, and the loop
        // ends only on quit.
        for (String line; !"quit".equals(line = lines.poll(20, TimeUnit.MILLISECONDS)); ) {
            if (line != null && !line.isEmpty()) {
                try {
                    // Splits into the command and the rest of the line, so a name with spaces
                    // stays one argument.
                    command(line.split("\\s+", 2));
                } catch (RuntimeException e) {
                    // A command whose view is not on the current screen throws, and printing the
                    // error here lets the session go on.
                    System.out.println("不能执行 '" + line + "': " + e);
                }
            }
            // Runs the looper for the real time since the last pass, whether or not a command
            // came.
            phone.step();
            // The microphone sounds while PTT is held or while the call screen, found by its
            // status view, is up; before sign-in main is null and that check is skipped.
            tone.on = held || phone.main != null && phone.view(R.id.statusString) != null;
            // Compares counts, not texts, so a repeat of the same toast still prints; when two
            // toasts come in one pass, only the latest prints.
            if (toasts != ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
            }
            // The login screen is read until main exists; the text prints only when it differs
            // from the last one shown.
            String screen = phone.main == null ? login() : screen();
            if (!screen.equals(shown))
                System.out.println(shown = screen);
        }
    }

    private void command(String[] words) {
        // A missing argument is empty, so group alone only opens the dialog, and call alone taps
        // the first member, since every text starts with the empty string.
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "down":
                held = true;
                phone.touch(R.id.ptt, true);
                break;
            case "up":
                phone.touch(R.id.ptt, false);
                held = false;
                break;
            case "group":
                // Opens the dialog only if none is showing, so a second group command picks from
                // the open list instead of tapping the group view again.
                if (!dialogShowing())
                    phone.touch(R.id.activeGroupInfo, null);
                // Without a name the dialog stays open, and screen lists its groups.
                if (!arg.isEmpty() && !Phone.tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), arg))
                    System.out.println("没有群组 " + arg);
                break;
            case "members":
                phone.view(R.id.groupMembersIcon).performClick();
                break;
            case "call":
                // Opens the member list first when it is not showing.
                if (phone.view(R.id.userlistView) == null)
                    phone.view(R.id.groupMembersIcon).performClick();
                if (!Phone.tapRow((ListView) phone.view(R.id.userlistView), arg))
                    System.out.println("没有成员 " + arg);
                break;
            case "back":
                phone.view(R.id.backToPttFragment).performClick();
                break;
            case "accept":
                phone.view(R.id.acceptButton).performClick();
                break;
            case "decline":
                phone.view(R.id.declineButton).performClick();
                break;
            case "hangup":
                phone.view(R.id.callOrEndButton).performClick();
                break;
            default:
                System.out.println("命令: down | up | group [NAME] | members | call NAME | back | accept | decline | hangup | quit");
        }
    }

    private static boolean dialogShowing() {
        // Only the latest dialog is checked; a dismissed one can still be the latest, but it is
        // not showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }

    /** The login screen: while it stays up, the errors it shows on its fields. */
    private String login() {
        StringBuilder s = new StringBuilder();
        // Gathers the error texts of the account and password fields, the first after a prefix and
        // the rest after commas.
        for (int id : new int[]{R.id.login_account, R.id.login_password}) {
            CharSequence error = ((EditText) phone.login.findViewById(id)).getError();
            if (error != null)
                s.append(s.length() == 0 ? "登录界面: " : ", ").append(error);
        }
        // With no field error on the login screen, sign-in is taken to be still under way.
        return s.length() == 0 ? "登录中" : s.toString();
    }

    /** What the screen shows, read from the real views. */
    private String screen() {
        StringBuilder s = new StringBuilder();
        View ptt = phone.view(R.id.ptt);
        ListView list = (ListView) phone.view(R.id.userlistView);
        TextView status = (TextView) phone.view(R.id.statusString);
        // The screens are told apart by which view exists, checked in order: PTT button, then
        // member list, then call status; with none of them the text is empty apart from any
        // dialog.
        if (ptt != null) {
            // Online state, group name, speaker and button text come from private fields of the
            // custom views through Phone.drawn; only the member count is read from a plain
            // TextView.
            s.append(Boolean.TRUE.equals(Phone.drawn(ptt, "mIsOnline")) ? "在线" : "离线")
                    .append(" | 群组 ").append(Phone.drawn(phone.view(R.id.activeGroupInfo), "mActiveGroupName"))
                    .append(" | ").append(((TextView) phone.view(R.id.groupMemberCount)).getText())
                    .append(" | ").append(Phone.drawn(phone.view(R.id.incomingSpeakerInfo), "mSpeakerName"))
                    .append(" | ").append(Phone.drawn(ptt, "mDisplayText"));
        } else if (list != null) {
            s.append("成员:");
            for (int i = 0; i < list.getCount(); i++)
                s.append(' ').append(list.getItemAtPosition(i));
        } else if (status != null) {
            s.append("通话 ").append(((TextView) phone.view(R.id.peerName)).getText()).append(": ").append(status.getText());
        }
        // An open group dialog is added on a new line below whichever screen is up.
        if (dialogShowing()) {
            ListView groups = ShadowAlertDialog.getLatestAlertDialog().getListView();
            s.append("\n群组列表:");
            for (int i = 0; i < groups.getCount(); i++)
                s.append(" [").append(groups.getItemAtPosition(i)).append(']');
        }
        return s.toString();
    }
}

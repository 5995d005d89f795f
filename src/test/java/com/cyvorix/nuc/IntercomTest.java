/*
 * Drives two logged-in intercom clients through the in-process server that IntercomHarness sets
 * up, covering text chat, push-to-talk audio, refusal of a held floor, reconnection with resend,
 * and the text cipher. Each test acts on the page through TestUi and harness helpers, then polls
 * with await until shown text or callbacks recorded by the harness (read with calls) reach the
 * wanted state, so assertions run only after the service's background threads have answered. Audio
 * is checked end to end: a ShadowAudioRecord source feeds a sine tone in, and frames are either
 * decoded here with OpusCodec or captured from ShadowAudioTrack.
 */
package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvorix.nuc.quanemex.QuanemexClient.ChatMsg;
import com.cyvorix.nuc.quanemex.QuanemexCrypto;
import com.cyvorix.nuc.quanemex.QuanemexProto;
import com.cyvorix.nuc.quanemex.QuanemexServer;
import com.quanemex.jack.opus.OpusCodec;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IntercomTest extends IntercomHarness {

    @Test
    public void twoClientsChatAndTalkThroughTheStandInServer() throws Exception {
        amyLogsIn();
        // Logging in must leave the service holding its wake lock, with the connected state on its
        // notification.
        assertTrue(IntercomService.wakeHeld());
        assertTrue(notificationText().contains("已连接"));
        bobLogsIn();
        await(() -> shown("对讲组"));

        // A text message: encrypted on the wire, plain on bob's side and on amy's screen.
        edit("输入消息").setText("你好，bob");
        button("发送").performClick();
        await(() -> heardText().contains("你好，bob") && shown("你好，bob") && !shown("发送中"));
        // The server keeps each message as raw packet bytes, so reading the first stored packet
        // and taking its sub-value at 10 yields the text exactly as it crossed the wire; it must
        // differ from the typed text yet decrypt back to it.
        @SuppressWarnings("unchecked")
        List<byte[]> stored = (List<byte[]>) TestUi.field(server, "history");
        String wire = new String(QuanemexProto.sub(new QuanemexProto.Reader(stored.get(0)).readAll(), 10), QuanemexProto.UTF8);
        assertNotEquals("你好，bob", wire);
        assertEquals("你好，bob", QuanemexCrypto.decrypt(wire));
        // A reply sent from the second client must appear on the first client's page, which shows
        // the receiving path as well as the sending one.
        bob.sendText(QuanemexServer.GROUP, QuanemexProto.SESSION_GROUP, "收到");
        await(() -> shown("收到"));

        // Holding the talk button: amy's microphone goes out as Opus frames that bob decodes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                // For t = 10 the angle is 2π·440·10/16000 ≈ 1.728 rad, so the sample is
                // 8000·sin(1.728) ≈ 7902.
                for (int i = 0; i < n; i++) a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 16000.0));
                return n;
            }
        });
        View talk = TestUi.described(page, "按住说话");
        touch(talk, MotionEvent.ACTION_DOWN);
        // At least 10 frames are awaited so the decode check below has a real stretch of audio to
        // work on.
        await(() -> shown("我正在讲话") && calls("onPttFrame").size() >= 10);
        touch(talk, MotionEvent.ACTION_UP);
        // Releasing the button yields a second onRemoteTalk call, and its third argument is false.
        await(() -> calls("onRemoteTalk").size() == 2 && !shown("我正在讲话"));
        assertEquals(false, calls("onRemoteTalk").get(1)[2]);
        assertTrue(shadowOf((SoundPool) TestUi.field(svc.get(), "cues")).wasResourcePlayed(R.raw.ptt_this_speak_tone));
        OpusCodec dec = new OpusCodec();
        assertTrue(dec.openDecoder(IntercomService.RATE, 1));
        // The buffer holds three frames so the decoder has room; after the loop it holds the last
        // decoded frame, whose first FRAME samples are inspected below.
        short[] pcm = new short[IntercomService.FRAME * 3];
        for (Object[] c : calls("onPttFrame")) {
            byte[] f = (byte[]) c[3];
            // Byte 0 of each frame is a marker (the second test builds packages starting with
            // OPUS_MARK), so it is skipped; the rest must decode to exactly FRAME samples.
            assertEquals(IntercomService.FRAME, dec.decode(Arrays.copyOfRange(f, 1, f.length), f.length - 1, pcm));
        }
        int peak = 0;
        for (int i = 0; i < IntercomService.FRAME; i++) peak = Math.max(peak, Math.abs(pcm[i]));
        // The source tone peaks at 8000, so a peak above 2000 shows the tone survived encoding,
        // transport and decoding rather than arriving as silence.
        assertTrue("decoded tone peak " + peak, peak > 2000);

        // Logging out stops the service; its wake lock goes with it.
        button("退出登录").performClick();
        assertEquals(IntercomService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // destroy runs the service's teardown, which must clear both static flags.
        svc.destroy();
        assertFalse(IntercomService.running() || IntercomService.wakeHeld());
        assertTrue(shown("未登录"));

        // A wrong password: the refusal stays on the screen and the notification, the form comes back, the service ends.
        edit("密码").setText("wrong-pw");
        button("登录").performClick();
        serviceStarts();
        // After refusing the wrong password the service must stop itself, and the refusal must
        // stay on its notification.
        await(() -> shadowOf(svc.get()).isStoppedBySelf());
        assertTrue(notificationText().contains("账号或密码错误"));
        svc.destroy();
        assertFalse(IntercomService.running() || IntercomService.wakeHeld());
        assertTrue(shown("账号或密码错误") && edit("密码").isShown());
    }

    @Test
    public void floorHeldByAnotherIsRefusedAndTheirTalkPlays() throws Exception {
        amyLogsIn();
        bobLogsIn();
        await(() -> shown("对讲组"));
        // The second client takes the floor first, so the first client's press below must be
        // refused.
        bob.requestTalk(QuanemexServer.GROUP, QuanemexProto.SESSION_GROUP);
        await(() -> !calls("onPttActive").isEmpty());

        View talk = TestUi.described(page, "按住说话");
        touch(talk, MotionEvent.ACTION_DOWN);
        await(() -> shown("有人正在说话"));
        touch(talk, MotionEvent.ACTION_UP);
        SoundPool cues = (SoundPool) TestUi.field(svc.get(), "cues");
        assertTrue(shadowOf(cues).wasResourcePlayed(R.raw.ptt_burst_failed));

        // Bob talks: amy's service decodes his frames and plays them.
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener collects every PCM byte written to any AudioTrack; writes and the size
        // check in await both lock played so they don't interleave.
        ShadowAudioTrack.OnAudioDataWrittenListener sink = (t, data, f) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(sink);
        try {
            OpusCodec enc = new OpusCodec();
            assertTrue(enc.openEncoder(IntercomService.RATE, 1, OpusCodec.OPUS_APPLICATION_VOIP, IntercomService.BITRATE));
            // Each frame goes into the package as a marker byte, a length byte, then the Opus
            // payload; write(int) keeps only the low 8 bits of n, so this layout holds only for
            // payloads under 256 bytes.
            ByteArrayOutputStream pkg = new ByteArrayOutputStream();
            short[] tone = new short[IntercomService.FRAME];
            byte[] opus = new byte[512];
            for (int k = 0; k < 5; k++) {
                // The sample index k·FRAME + i keeps a 300 Hz tone at amplitude 6000 continuous
                // across all five frames.
                for (int i = 0; i < tone.length; i++) tone[i] = (short) (6000 * Math.sin(2 * Math.PI * 300 * (k * tone.length + i) / 16000.0));
                int n = enc.encode(tone, tone.length, opus);
                pkg.write(IntercomService.OPUS_MARK);
                pkg.write(n);
                pkg.write(opus, 0, n);
            }
            bob.sendPttPackage(QuanemexProto.PACK_FIRST, pkg.toByteArray(), 5);
            // Playback counts as complete once at least five frames of 16-bit samples (five ×
            // FRAME × 2 bytes) have been written out.
            await(() -> shown("bob 正在讲话") && played.size() >= 5 * IntercomService.FRAME * 2);
        } finally {
            // The listener is static shadow state, so it is removed in finally to keep it from
            // capturing audio in later tests.
            ShadowAudioTrack.removeAudioDataListener(sink);
        }
        assertTrue(shadowOf(cues).wasResourcePlayed(R.raw.ptt_other_speak_tone));
        // The end package followed by the floor release must clear the talking indicator and play
        // the end cue.
        bob.sendPttPackage(QuanemexProto.PACK_END, new byte[0], 0);
        bob.releaseTalk();
        await(() -> !shown("正在讲话"));
        assertTrue(shadowOf(cues).wasResourcePlayed(R.raw.ptt_speak_end));
    }

    @Test
    public void reconnectsAfterTheServerClosesAndResendsWhatFailed() throws Exception {
        amyLogsIn();
        List<Object[]> seen = new CopyOnWriteArrayList<>();
        // Replacing the UI callbacks with a recorder lets the test read the state sequence; the
        // list is copy-on-write because callbacks append to it while the test iterates.
        IntercomService.setUi(recorder(seen, page));
        for (WebSocket c : server.getConnections()) c.close(CloseFrame.GOING_AWAY, "维护");
        await(() -> !IntercomService.connected());
        // A message sent while the link is down fails, shows so, and is resent by a tap.
        edit("输入消息").setText("断线时发的");
        button("发送").performClick();
        await(() -> shown("发送失败，点按重发"));
        await(() -> shown("已连接") && IntercomService.connected());
        List<Object> states = new ArrayList<>();
        for (Object[] c : seen) if (c[0].equals("onState")) states.add(c[1]);
        // The whole reconnect sequence must appear in exactly this order, ending connected.
        assertEquals(List.of("连接已断开，正在重连…", "重连中…", "连接中…", "已连接"), states);
        assertTrue(notificationText().contains("已连接"));
        failedRow().performClick();
        await(() -> shown("断线时发的") && !shown("发送失败") && !shown("发送中"));
        // The server stored exactly one message: the tapped resend. The send that failed while the
        // link was down never reached it.
        assertEquals(1, ((List<?>) TestUi.field(server, "history")).size());
    }

    @Test
    public void aDroppedLinkFailsTheMessageAwaitingItsReceipt() throws Exception {
        bobLogsIn();
        // Sending and closing inside the same lock means the link is already gone before any
        // receipt could come back.
        synchronized (server) { // the server handles nothing more: no receipt comes
            bob.sendText(QuanemexServer.GROUP, QuanemexProto.SESSION_GROUP, "在吗");
            for (WebSocket c : server.getConnections()) c.close(CloseFrame.GOING_AWAY, "维护");
        }
        await(() -> calls("onMessageState").size() == 1);
        // Exactly one state change is reported for the message, and it carries state 2.
        assertEquals(2, ((ChatMsg) calls("onMessageState").get(0)[1]).state);
    }

    @Test
    public void onlyWhatEncryptMadeDecrypts() {
        assertEquals("明文", QuanemexCrypto.decrypt(QuanemexCrypto.encrypt("明文")));
        // Plain text, a Base64 string of 40 zero bytes, and null each have to be rejected with
        // null rather than an exception.
        assertNull(QuanemexCrypto.decrypt("明文"));
        assertNull(QuanemexCrypto.decrypt(Base64.getEncoder().encodeToString(new byte[40])));
        assertNull(QuanemexCrypto.decrypt(null));
    }

    // ── helpers ──

    private TextView failedRow() {
        // Returns the first text view showing the send-failed label; the reconnect test taps it to
        // resend.
        for (TextView t : TestUi.all(page, TextView.class)) if (t.getText().toString().contains("发送失败")) return t;
        throw new AssertionError("no failed message");
    }

    private static void touch(View v, int action) {
        // The event is built at (1, 1) inside the view and recycled back to the pool after
        // dispatch; idling the main looper then runs whatever the touch posted.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String heardText() {
        StringBuilder b = new StringBuilder();
        for (Object[] c : calls("onChatMessage")) b.append(((ChatMsg) c[1]).text).append('\n');
        return b.toString();
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 4 is the service's; an empty string when it is absent makes the contains
        // checks fail plainly instead of throwing.
        Notification n = shadowOf(nm).getNotification(4);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}

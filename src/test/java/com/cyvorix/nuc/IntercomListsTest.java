/*
 * Exercises the intercom page's friend, group, device, notice and message screens against a local
 * QuanemexServer, with amy in the app and bob as a plain QuanemexClient whose callbacks the
 * harness records in heard. screens() lists the showing dialogs newest first and then the page, so
 * tap, answer and the overridden shown search the top dialog before those below it. Results are
 * checked from both sides: toasts and rows on amy's screen, and bob's recorded callbacks or the
 * server's private fields.
 */
package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvorix.nuc.quanemex.QuanemexClient;
import com.cyvorix.nuc.quanemex.QuanemexClient.ChatMsg;
import com.cyvorix.nuc.quanemex.QuanemexProto;
import com.cyvorix.nuc.quanemex.QuanemexServer;
import com.quanemex.jack.opus.OpusCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Friends, groups, devices, notices and the other message kinds, from the intercom screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IntercomListsTest extends IntercomHarness {

    @Test
    public void usersBecomeFriendsAndAnInviteBringsTheGroupIntoTheSessions() {
        amyLogsIn();
        bobLogsIn();
        // Amy's id from the app's own client is what bob needs to answer her friend request.
        long amy = IntercomService.get().client().getUserId();
        tap("好友");
        tap("查找用户");
        answer("bo");
        tap("bob（bob）");
        answer("我是 amy");
        await(() -> ShadowToast.showedToast("好友申请已发出") && !calls("onFriendInvites").isEmpty());
        // Answer 1 accepts, which the online friend row that follows confirms.
        bob.answerFriend(amy, 1);
        await(() -> shown("bob（bob） · 在线"));

        bob.requestCreateGroup("巡逻队", null);
        long[] group = new long[1];
        await(() -> {
            // Recorded calls are [method, args...], so c[1] is the group id and c[2] the group
            // name.
            for (Object[] c : calls("onGroupInfo")) if (c[2].equals("巡逻队")) group[0] = (long) c[1];
            return group[0] != 0;
        });
        // Bob invites amy; the group count on her page rising to 1 shows the invite arrived.
        bob.requestInvite(group[0], new long[]{amy});
        await(() -> shown("群组（1）"));
        tap("群组（1）");
        tap("入群邀请（1 条待处理）");
        tap("巡逻队 · bob 邀请 · 待处理");
        tap("接受");
        // Accepting brings bob's group into amy's list with both members and marks the invite as
        // agreed.
        await(() -> ShadowToast.showedToast("已处理群邀请") && shown("巡逻队（2 人）") && shown("巡逻队 · bob 邀请 · 已同意"));
    }

    @Test
    public void aDeviceBindsAndUnbindsAndTheNoticesKeepIt() {
        amyLogsIn();
        tap("设备");
        await(() -> shown("没有绑定设备"));
        tap("绑定设备");
        // The device number typed into the bind dialog.
        answer("860001");
        await(() -> ShadowToast.showedToast("绑定成功") && shown("对讲分机 860001 · 已绑定"));
        tap("解除绑定");
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> ShadowToast.showedToast("已解除设备绑定") && shown("没有绑定设备"));
        tap("通知");
        // The notices list holds both the bind and the unbind event.
        await(() -> shown("已绑定分机 860001") && shown("已解除分机 860001 的绑定"));
    }

    @Test
    public void locationVoiceAndRevocationReachTheOtherSide() throws Exception {
        amyLogsIn();
        bobLogsIn();
        await(() -> shown("对讲组"));
        // A location fix at WGS84 31.2304, 121.4737 for the location message to send.
        TestUi.feed(31.2304, 121.4737, 12, 0);
        button("更多").performClick();
        tap("位置");
        await(() -> kind(QuanemexProto.DISPLAY_LOCATION) != null && shown("[位置] 我的位置"));
        ChatMsg at = kind(QuanemexProto.DISPLAY_LOCATION);
        // Bob receives the GCJ conversion of that fix, matched to 1e-9.
        double[] gcj = QuanemexClient.wgs84ToGcj(31.2304, 121.4737);
        assertEquals(gcj[0], at.lat, 1e-9);
        assertEquals(gcj[1], at.lng, 1e-9);

        // A voice message from the microphone: Opus frames, each behind [marker, length], as talk packages carry them.
        int[] read = new int[1];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // A 440 Hz sine of amplitude 8000 at 16000 samples/s; read[0] counts every sample
                // handed out.
                for (int i = 0; i < n; i++) a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * read[0]++ / 16000.0));
                return n;
            }
        });
        button("更多").performClick();
        tap("语音留言");
        // Confirms only after more than ten frames' worth of samples have been read, so the
        // message holds audio.
        await(() -> read[0] > 10 * IntercomService.FRAME);
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> kind(QuanemexProto.DISPLAY_AUDIO) != null && shown("[语音留言]"));
        @SuppressWarnings("unchecked")
        List<byte[]> history = (List<byte[]>) TestUi.field(server, "history");
        // Takes the last packet the server stored and digs out the audio bytes through sub(...,
        // 11) and then sub(..., 2).
        byte[] audio = QuanemexProto.sub(new QuanemexProto.Reader(QuanemexProto.sub(
                new QuanemexProto.Reader(history.get(history.size() - 1)).readAll(), 11)).readAll(), 2);
        assertEquals(IntercomService.OPUS_MARK, audio[0]);
        OpusCodec dec = new OpusCodec();
        assertTrue(dec.openDecoder(IntercomService.RATE, 1));
        // Byte 0 is OPUS_MARK and byte 1 the frame length; decoding that many bytes after them
        // yields exactly FRAME samples, with room for three frames.
        assertEquals(IntercomService.FRAME, dec.decode(Arrays.copyOfRange(audio, 2, 2 + audio[1]), audio[1], new short[IntercomService.FRAME * 3]));

        // Amy takes her location back: bob is told which message, her screen shows it revoked.
        for (TextView t : TestUi.all(page, TextView.class)) {
            // Long-clicks only amy's own location row: text starting with the self label and
            // containing the location tag.
            if (t.getText().toString().startsWith("我") && t.getText().toString().contains("[位置]")) t.performLongClick();
        }
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> kind(QuanemexProto.DISPLAY_REVOCATION) != null && shown("[消息已撤回]"));
        // The revocation names the original location message by its msgId.
        assertEquals(at.msgId, kind(QuanemexProto.DISPLAY_REVOCATION).revokedMsgId);
    }

    @Test
    public void failingResultCodesAreShown() {
        // Bob logs in first so the group both end up in is his and amy is not its admin.
        bobLogsIn(); // bob owns the group everyone is in
        amyLogsIn();
        tap("设备");
        tap("解除绑定");
        press(DialogInterface.BUTTON_POSITIVE);
        // Unbinding with nothing bound fails with the server's NOT_FOUND code in the toast.
        await(() -> ShadowToast.showedToast("解绑失败（" + QuanemexServer.NOT_FOUND + "）"));
        tap("群组");
        tap("对讲组");
        tap("对讲模式");
        tap("排队");
        // Amy may not change the group's talk mode, not being its admin.
        await(() -> ShadowToast.showedToast("群设置失败：你不是管理员"));
        tap("好友");
        tap("查找用户");
        answer("amy");
        tap("amy（amy）");
        answer("");
        // Asking to befriend herself fails with the server's ALREADY code.
        await(() -> ShadowToast.showedToast("申请失败：错误 " + QuanemexServer.ALREADY));
    }

    // ── helpers ──

    /** The page, then the dialogs showing over it, latest first. */
    private List<View> screens() {
        List<View> out = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks backwards so the newest dialog comes first and skips dialogs no longer showing.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) out.add(shown.get(i).getWindow().getDecorView());
        out.add(page);
        return out;
    }

    @Override
    boolean shown(String text) {
        for (View v : screens()) for (TextView t : TestUi.all(v, TextView.class)) {
            if (t.isShown() && !(t instanceof EditText) && t.getText().toString().contains(text)) return true;
        }
        return false;
    }

    /** Waits for a row that starts with the text, on the latest dialog that has one, and taps it. */
    private void tap(String text) {
        TextView[] hit = new TextView[1];
        await(() -> {
            for (View v : screens()) for (TextView t : TestUi.all(v, TextView.class)) {
                // Only views with a click listener count, so a plain label with the same text is
                // never tapped; await retries until the row appears.
                if (t.isShown() && t.hasOnClickListeners() && t.getText().toString().startsWith(text)) {
                    hit[0] = t;
                    return true;
                }
            }
            return false;
        });
        hit[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the latest input dialog and confirms. */
    private void answer(String value) {
        // Waits until the newest dialog has an input field before typing into it.
        await(() -> TestUi.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) != null);
        TestUi.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(value);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message of that kind bob received from amy. */
    private ChatMsg kind(int display) {
        ChatMsg last = null;
        // The last match wins, so this is the latest message of that kind; c[1] is the callback's
        // first argument.
        for (Object[] c : calls("onChatMessage")) if (((ChatMsg) c[1]).display == display) last = (ChatMsg) c[1];
        return last;
    }
}

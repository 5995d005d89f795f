package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvorix.nuc.quanemex.QuanemexClient;
import com.cyvorix.nuc.quanemex.QuanemexClient.ChatMsg;
import com.cyvorix.nuc.quanemex.QuanemexProto;
import com.cyvorix.nuc.quanemex.QuanemexServer;
import com.quanemex.jack.opus.OpusCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Friends, groups, devices, notices and the other message kinds, from the intercom screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IntercomListsTest {

    private QuanemexServer server;
    private ServiceController<IntercomService> svc;
    private QuanemexClient bob;
    /** Bob's callbacks: the method name, then its arguments. */
    private final List<Object[]> heard = new CopyOnWriteArrayList<>();
    private IntercomPage page;

    @Before
    public void serve() throws Exception {
        server = QuanemexServer.start("127.0.0.1", 0);
    }

    @After
    public void stop() throws Exception {
        if (bob != null) bob.stop();
        if (svc != null && IntercomService.running()) svc.destroy();
        server.stop(1000);
    }

    @Test
    public void usersBecomeFriendsAndAnInviteBringsTheGroupIntoTheSessions() {
        amyLogsIn();
        bobLogsIn();
        long amy = IntercomService.get().client().getUserId();
        tap("好友");
        tap("查找用户");
        answer("bo");
        tap("bob（bob）");
        answer("我是 amy");
        await(() -> ShadowToast.showedToast("好友申请已发出") && !calls("onFriendInvites").isEmpty());
        bob.answerFriend(amy, 1);
        await(() -> shown("bob（bob） · 在线"));

        bob.requestCreateGroup("巡逻队", null);
        long[] group = new long[1];
        await(() -> {
            for (Object[] c : calls("onGroupInfo")) if (c[2].equals("巡逻队")) group[0] = (long) c[1];
            return group[0] != 0;
        });
        bob.requestInvite(group[0], new long[]{amy});
        await(() -> shown("群组（1）"));
        tap("群组（1）");
        tap("入群邀请（1 条待处理）");
        tap("巡逻队 · bob 邀请 · 待处理");
        tap("接受");
        await(() -> ShadowToast.showedToast("已处理群邀请") && shown("巡逻队（2 人）") && shown("巡逻队 · bob 邀请 · 已同意"));
    }

    @Test
    public void aDeviceBindsAndUnbindsAndTheNoticesKeepIt() {
        amyLogsIn();
        tap("设备");
        await(() -> shown("没有绑定设备"));
        tap("绑定设备");
        answer("860001");
        await(() -> ShadowToast.showedToast("绑定成功") && shown("对讲分机 860001 · 已绑定"));
        tap("解除绑定");
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> ShadowToast.showedToast("已解除设备绑定") && shown("没有绑定设备"));
        tap("通知");
        await(() -> shown("已绑定分机 860001") && shown("已解除分机 860001 的绑定"));
    }

    @Test
    public void locationVoiceAndRevocationReachTheOtherSide() throws Exception {
        amyLogsIn();
        bobLogsIn();
        await(() -> shown("对讲组"));
        TestUi.feed(31.2304, 121.4737, 12, 0);
        button("更多").performClick();
        tap("位置");
        await(() -> kind(QuanemexProto.DISPLAY_LOCATION) != null && shown("[位置] 我的位置"));
        ChatMsg at = kind(QuanemexProto.DISPLAY_LOCATION);
        double[] gcj = QuanemexClient.wgs84ToGcj(31.2304, 121.4737);
        assertEquals(gcj[0], at.lat, 1e-9);
        assertEquals(gcj[1], at.lng, 1e-9);

        // A voice message from the microphone: Opus frames, each behind [marker, length], as talk packages carry them.
        int[] read = new int[1];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++) a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * read[0]++ / 16000.0));
                return n;
            }
        });
        button("更多").performClick();
        tap("语音留言");
        await(() -> read[0] > 10 * IntercomService.FRAME);
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> kind(QuanemexProto.DISPLAY_AUDIO) != null && shown("[语音留言]"));
        @SuppressWarnings("unchecked")
        List<byte[]> history = (List<byte[]>) TestUi.field(server, "history");
        byte[] audio = QuanemexProto.sub(new QuanemexProto.Reader(QuanemexProto.sub(
                new QuanemexProto.Reader(history.get(history.size() - 1)).readAll(), 11)).readAll(), 2);
        assertEquals(IntercomService.OPUS_MARK, audio[0]);
        OpusCodec dec = new OpusCodec();
        assertTrue(dec.openDecoder(IntercomService.RATE, 1));
        assertEquals(IntercomService.FRAME, dec.decode(Arrays.copyOfRange(audio, 2, 2 + audio[1]), audio[1], new short[IntercomService.FRAME * 3]));

        // Amy takes her location back: bob is told which message, her screen shows it revoked.
        for (TextView t : TestUi.all(page, TextView.class)) {
            if (t.getText().toString().startsWith("我") && t.getText().toString().contains("[位置]")) t.performLongClick();
        }
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> kind(QuanemexProto.DISPLAY_REVOCATION) != null && shown("[消息已撤回]"));
        assertEquals(at.msgId, kind(QuanemexProto.DISPLAY_REVOCATION).revokedMsgId);
    }

    @Test
    public void failingResultCodesAreShown() {
        bobLogsIn(); // bob owns the group everyone is in
        amyLogsIn();
        tap("设备");
        tap("解除绑定");
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> ShadowToast.showedToast("解绑失败（" + QuanemexServer.NOT_FOUND + "）"));
        tap("群组");
        tap("对讲组");
        tap("对讲模式");
        tap("排队");
        await(() -> ShadowToast.showedToast("群设置失败：你不是管理员"));
        tap("好友");
        tap("查找用户");
        answer("amy");
        tap("amy（amy）");
        answer("");
        await(() -> ShadowToast.showedToast("申请失败：错误 " + QuanemexServer.ALREADY));
    }

    // ── helpers ──

    private void amyLogsIn() {
        SystemClock.setCurrentTimeMillis(1_750_000_000_000L);
        MainActivity a = TestUi.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.openIntercom();
        page = TestUi.first(TestUi.root(a), IntercomPage.class);
        for (EditText e : TestUi.all(page, EditText.class)) {
            String hint = e.getHint().toString();
            e.setText(hint.startsWith("账号") ? "amy" : hint.startsWith("密码") ? "secret"
                    : hint.startsWith("服务器") ? "127.0.0.1:" + server.getPort() : "");
        }
        button("登录").performClick();
        svc = Robolectric.buildService(IntercomService.class, TestUi.startedService(IntercomService.class))
                .create().startCommand(0, 1);
        await(() -> shown("已连接") && IntercomService.connected());
    }

    private void bobLogsIn() {
        bob = new QuanemexClient("bob", "pw");
        bob.setServer("127.0.0.1", server.getPort());
        bob.setListener((QuanemexClient.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{QuanemexClient.Listener.class}, (p, m, args) -> {
                    List<Object> call = new ArrayList<>(List.of(m.getName()));
                    call.addAll(Arrays.asList(args));
                    heard.add(call.toArray());
                    return null;
                }));
        bob.start();
        await(() -> bob.getUserId() != 0);
    }

    private static void await(BooleanSupplier ok) {
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    /** The page, then the dialogs showing over it, latest first. */
    private List<View> screens() {
        List<View> out = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) out.add(shown.get(i).getWindow().getDecorView());
        out.add(page);
        return out;
    }

    private boolean shown(String text) {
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
        await(() -> TestUi.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) != null);
        TestUi.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(value);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button button(String text) {
        for (Button b : TestUi.all(page, Button.class)) if (b.getText().toString().startsWith(text)) return b;
        throw new AssertionError("no button " + text);
    }

    private List<Object[]> calls(String method) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] c : heard) if (c[0].equals(method)) out.add(c);
        return out;
    }

    /** The last message of that kind bob received from amy. */
    private ChatMsg kind(int display) {
        ChatMsg last = null;
        for (Object[] c : calls("onChatMessage")) if (((ChatMsg) c[1]).display == display) last = (ChatMsg) c[1];
        return last;
    }
}

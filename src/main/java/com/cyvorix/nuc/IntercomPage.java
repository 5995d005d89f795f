/*
 * Builds the intercom overlay page entirely in code: a login form whose fields are saved to the
 * service's preferences, the session list, the open session's messages with a send row, the
 * push-to-talk button, and a header with key settings and the log. When attached, the page
 * registers with IntercomService as the UI and re-reads the service state; when detached, it
 * releases the talk key and unregisters. Client callbacks arrive on the main thread, update the
 * cached sessions, messages and talk state, and redraw the affected views, while contact and group
 * callbacks are passed to the embedded IntercomLists. Opening a session clears the message list
 * and requests the latest page; voice notes are recorded on a separate thread and sent as one
 * buffer.
 */
package com.cyvorix.nuc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvorix.nuc.quanemex.QuanemexClient;
import com.cyvorix.nuc.quanemex.QuanemexClient.ChatMsg;
import com.cyvorix.nuc.quanemex.QuanemexProto;
import com.quanemex.jack.opus.OpusCodec;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 「对讲机」覆盖页：账号、密码、区号、服务器与登录/退出；连接状态；会话列表（点按打开，
 * 长按删除）；打开会话的消息（每类消息按 display 显示，发送失败的点按重发）与发文字；
 * 按住说话键和谁在讲话；日志。「更多」发位置、戳一戳、语音留言和按地址的图片、文件、视频、音频，
 * 长按自己的消息撤回；好友、群组、设备与通知在 {@link IntercomLists}。
 * {@link IntercomService} 把客户端的回调交给本页（主线程）。底色由宿主给。
 */
public class IntercomPage extends LinearLayout implements QuanemexClient.Listener {

    /**
     * The host's hook for the header's close button; it is called only if one has been set.
     */
    public interface OnClose { void onClose(); }

    /**
     * The request code passed to requestPermissions when asking for the microphone.
     */
    private static final int REQ_MIC = 11;
    private static final int INK = 0xFF001430;
    private static final int DIM = 0xFF5F6B7A;
    private static final int WARN = 0xFFD50000;
    private static final int SELF_BG = 0xFFDCF2D9;
    private static final int OTHER_BG = 0xFFFFFFFF;
    private static final int OPEN_BG = 0x33007AFF;
    /**
     * Number of messages requested each time a session is opened.
     */
    private static final int PAGE = 20;

    private final SharedPreferences prefs;
    private final LinearLayout form, sessionList, messageList;
    private final EditText account, password, countryCode, server, input;
    private final Button login;
    private final TextView state, sessionTitle, talkText;
    private final ImageView talkButton;
    private final ScrollView messageScroll;
    private final IntercomLists lists;
    private OnClose closeListener;

    private final List<QuanemexClient.Session> sessions = new ArrayList<>();
    private final Map<Long, String> groupNames = new HashMap<>();
    private final List<ChatMsg> messages = new ArrayList<>();
    /**
     * User ids already sent a session user-info request, so who() asks the server about each id at
     * most once.
     */
    private final Set<Long> asked = new HashSet<>();
    /**
     * openId 0 means no session is open; openType is only meaningful alongside a non-zero openId.
     */
    private long openId;
    private int openType;
    /** 正在讲话的对端（0：没有），本人是否在讲，说话键是否按着。 */
    private long speaker;
    private boolean meTalking, talkHeld;

    public IntercomPage(Context ctx) {
        super(ctx);
        prefs = ctx.getSharedPreferences(IntercomService.PREFS, Context.MODE_PRIVATE);
        setOrientation(VERTICAL);
        // The header has a fixed height, and the body below takes the remaining height through its
        // weight of 1.
        addView(header(), new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(16), 0, dp(16), dp(12));
        body.setBackgroundColor(0xFFFFFFFF);
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        state = text(body);
        state.setTypeface(Typeface.DEFAULT_BOLD);
        form = new LinearLayout(ctx);
        form.setOrientation(VERTICAL);
        account = field(IntercomService.K_ACCOUNT, "账号", 0);
        password = field(IntercomService.K_PASSWORD, "密码", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        countryCode = field(IntercomService.K_CC, "区号（可空，如 +86）", 0);
        // The hint shows the client's default host and port, which are used when the field is left
        // blank.
        server = field(IntercomService.K_SERVER, "服务器 主机:端口（空为 " + QuanemexClient.HOST + ":"
                + QuanemexClient.PORT + "）", InputType.TYPE_TEXT_VARIATION_URI);
        body.addView(form);
        login = new Button(ctx);
        login.setAllCaps(false);
        login.setOnClickListener(v -> loginOrOut());
        body.addView(login);
        lists = new IntercomLists(ctx);
        body.addView(lists.entries);

        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(row);
        title.setText("会话");
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView refresh = text(row);
        refresh.setText("刷新");
        refresh.setPadding(dp(12), dp(6), 0, dp(6));
        // Does nothing without a client; the result comes back through onSessions.
        refresh.setOnClickListener(v -> { QuanemexClient c = client(); if (c != null) c.refreshSessions(); });
        body.addView(row);
        sessionList = new LinearLayout(ctx);
        sessionList.setOrientation(VERTICAL);
        body.addView(sessionList);

        sessionTitle = text(body);
        sessionTitle.setTypeface(Typeface.DEFAULT_BOLD);
        messageList = new LinearLayout(ctx);
        messageList.setOrientation(VERTICAL);
        messageScroll = new ScrollView(ctx);
        messageScroll.setBackgroundColor(0xFFF1F3F6);
        messageScroll.addView(messageList);
        // The message area takes whatever height is left in the body, so the send row and the talk
        // row stay visible below it.
        body.addView(messageScroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout send = new LinearLayout(ctx);
        input = new EditText(ctx);
        input.setHint("输入消息");
        send.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button more = new Button(ctx);
        more.setText("更多");
        more.setOnClickListener(v -> more());
        send.addView(more);
        Button sendButton = new Button(ctx);
        sendButton.setText("发送");
        sendButton.setOnClickListener(v -> sendText());
        send.addView(sendButton);
        body.addView(send);

        LinearLayout talk = new LinearLayout(ctx);
        talk.setGravity(Gravity.CENTER_VERTICAL);
        talkText = text(talk);
        talkText.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        talkButton = new ImageView(ctx);
        talkButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        talkButton.setPadding(dp(12), dp(12), dp(12), dp(12));
        talkButton.setContentDescription("按住说话");
        // Every touch event is consumed so this view keeps receiving the gesture; CANCEL releases
        // the key just like UP, so talking stops if the gesture is taken away.
        talkButton.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) pressTalk();
            else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) releaseTalk();
            return true;
        });
        talk.addView(talkButton, new LayoutParams(dp(80), dp(80)));
        body.addView(talk);
    }

    public void setOnClose(OnClose l) { closeListener = l; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers as the service's UI before sync(), so callbacks triggered by the session
        // refresh in sync() reach this page.
        IntercomService.setUi(this);
        sync();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A held talk is released before unregistering, so the service is told to stop even if the
        // page is removed mid-press.
        if (talkHeld) releaseTalk();
        IntercomService.setUi(null);
        super.onDetachedFromWindow();
    }

    private QuanemexClient client() {
        IntercomService s = IntercomService.get();
        return s == null ? null : s.client();
    }

    /** 从服务读状态；已连上就重新拉会话列表。 */
    private void sync() {
        IntercomService s = IntercomService.get();
        state.setText(s == null ? getContext().getString(R.string.ic_state_error) : s.state());
        // meTalking is re-read from the service because talk state may have changed while the page
        // was detached.
        meTalking = s != null && s.talking();
        if (s != null && s.client().isConnected()) s.client().refreshSessions();
        renderLogin();
        renderTalk(null);
    }

    // ── 登录 ──

    private void loginOrOut() {
        Context c = getContext();
        if (IntercomService.running()) {
            // Logging out clears the local session and message state at once and redraws both
            // lists, without waiting for any callback.
            IntercomService.logout(c);
            sessions.clear();
            messages.clear();
            openId = 0;
            renderSessions();
            renderMessages();
            return;
        }
        if (text(account).isEmpty()) {
            state.setText("请输入账号");
            return;
        }
        // The account, area code and server are saved trimmed, while the password is saved exactly
        // as typed.
        prefs.edit().putString(IntercomService.K_ACCOUNT, text(account))
                .putString(IntercomService.K_PASSWORD, password.getText().toString())
                .putString(IntercomService.K_CC, text(countryCode))
                .putString(IntercomService.K_SERVER, text(server)).apply();
        // The microphone is requested but login starts regardless of the answer; only talking and
        // voice notes need it.
        if (!micGranted()) askMic();
        IntercomService.start(c);
        state.setText(R.string.ic_state_loading);
    }

    private void renderLogin() {
        boolean on = IntercomService.running();
        form.setVisibility(on ? GONE : VISIBLE);
        // The account shown in the logout label comes from the saved preferences rather than the
        // field.
        login.setText(on ? "退出登录（" + prefs.getString(IntercomService.K_ACCOUNT, "") + "）" : "登录");
    }

    // ── 会话 ──

    private void renderSessions() {
        sessionList.removeAllViews();
        for (QuanemexClient.Session s : sessions) {
            TextView row = text(sessionList);
            // Each row shows the session name followed by a one-line summary of its latest
            // message, if it has one.
            row.setText(name(s.id) + (s.latest == null ? "" : "：" + describe(s.latest)));
            row.setSingleLine(true);
            row.setPadding(dp(8), dp(8), dp(8), dp(8));
            // The open session is highlighted; the others get a background of 0.
            row.setBackgroundColor(s.id == openId ? OPEN_BG : 0);
            row.setOnClickListener(v -> open(s.id, s.type));
            row.setOnLongClickListener(v -> {
                confirmRemove(s);
                return true;
            });
        }
        // When there are no sessions, a single placeholder row is added instead.
        if (sessions.isEmpty()) text(sessionList).setText("没有会话");
        sessionTitle.setText(openId == 0 ? "" : name(openId));
    }

    private String name(long sessionId) {
        String n = groupNames.get(sessionId);
        return n != null ? n : "会话 " + sessionId;
    }

    private void open(long id, int type) {
        // Messages are cleared and redrawn before the request goes out, so the previous session's
        // messages never show under the new title. Without a service, only the local state
        // changes.
        openId = id;
        openType = type;
        messages.clear();
        renderSessions();
        renderMessages();
        IntercomService s = IntercomService.get();
        if (s == null) return;
        s.setSession(id, type);
        s.client().setOpenSession(id, type);
        s.client().requestMessages(id, type, PAGE);
    }

    private void confirmRemove(QuanemexClient.Session s) {
        new AlertDialog.Builder(getContext())
                .setMessage("删除会话「" + name(s.id) + "」？")
                .setPositiveButton("删除", (d, w) -> {
                    QuanemexClient c = client();
                    if (c == null) return;
                    c.removeSession(s.id, s.type);
                    // Removing the open session also clears the message view; the refreshed list
                    // then arrives via onSessions, which opens the first session if any remain.
                    if (s.id == openId) {
                        openId = 0;
                        messages.clear();
                        renderMessages();
                    }
                    c.refreshSessions();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ── 消息 ──

    private void sendText() {
        QuanemexClient c = client();
        String t = text(input);
        if (c == null || openId == 0 || t.isEmpty()) {
            // The toast names the first failing condition, checked in the order: no client, no
            // open session, empty text.
            Toast.makeText(getContext(), c == null ? "未登录" : openId == 0 ? "先选择会话" : "消息是空的", Toast.LENGTH_SHORT).show();
            return;
        }
        // The input is cleared at once; the sent message appears when the client reports it
        // through onChatMessage.
        c.sendText(openId, openType, t);
        input.setText("");
    }

    private void renderMessages() {
        messageList.removeAllViews();
        QuanemexClient c = client();
        long me = c == null ? 0 : c.getUserId();
        Set<Integer> revoked = new HashSet<>();
        // A first pass collects the ids named by revocation messages, and a second pass marks
        // their targets. Example: with A (id 5) and a revocation of 5 in the list, A shows as
        // [消息已撤回].
        for (ChatMsg m : messages) if (m.display == QuanemexProto.DISPLAY_REVOCATION) revoked.add(m.revokedMsgId);
        for (ChatMsg m : messages) {
            // The flag is set on the ChatMsg itself, so the message stays marked in later redraws
            // even if the revocation is no longer in the list.
            if (revoked.contains(m.msgId)) m.revoked = true;
            TextView row = text(messageList);
            boolean self = m.isSelf(me);
            // State 1 is labelled as sending and state 2 as failed; failed rows are drawn in WARN
            // and can be tapped to resend.
            String st = m.state == 1 ? " · 发送中…" : m.state == 2 ? " · 发送失败，点按重发" : "";
            row.setText((self ? "我" : who(m.senderId)) + "  " + time(m.created) + st + "\n" + describe(m));
            row.setTextColor(m.state == 2 ? WARN : INK);
            row.setBackgroundColor(self ? SELF_BG : OTHER_BG);
            row.setPadding(dp(8), dp(6), dp(8), dp(6));
            // text() has already added the row to messageList, so it has LinearLayout params to
            // cast. The margins push own messages to the right and others to the left.
            LayoutParams lp = (LayoutParams) row.getLayoutParams();
            lp.setMargins(self ? dp(40) : 0, dp(3), self ? 0 : dp(40), dp(3));
            if (m.state == 2) row.setOnClickListener(v -> {
                QuanemexClient cl = client();
                // After the resend, the list is redrawn straight away so the row picks up whatever
                // state the message now has.
                if (cl != null) cl.resend(m);
                renderMessages();
            });
            // A long press offers revocation only on own messages that have a server id (> 0), are
            // not already revoked and are not revocations themselves.
            if (self && m.msgId > 0 && !m.revoked && m.display != QuanemexProto.DISPLAY_REVOCATION) row.setOnLongClickListener(v -> {
                revoke(m);
                return true;
            });
        }
        // Posted so the scroll runs after the new rows have been laid out.
        messageScroll.post(() -> messageScroll.fullScroll(View.FOCUS_DOWN));
    }

    /** 一条消息按它的 display 显示成一行文字。 */
    static String describe(ChatMsg m) {
        if (m.revoked) return "[消息已撤回]";
        switch (m.display) {
            case QuanemexProto.DISPLAY_TEXT: return nz(m.text);
            case QuanemexProto.DISPLAY_IMAGE: return "[图片]";
            case QuanemexProto.DISPLAY_LOCATION: {
                // Coordinates are converted from GCJ to WGS84 before being printed with five
                // decimals.
                double[] wgs = QuanemexClient.gcjToWgs84(m.lat, m.lng);
                return "[位置] " + nz(m.name) + " " + nz(m.address) + String.format(Locale.US, " (%.5f, %.5f)", wgs[0], wgs[1]);
            }
            case QuanemexProto.DISPLAY_FILE: return "[文件] " + nz(m.name);
            case QuanemexProto.DISPLAY_VIDEO: return "[视频] " + nz(m.name);
            case QuanemexProto.DISPLAY_QR: return "[二维码] " + nz(m.name);
            case QuanemexProto.DISPLAY_PTT: return "[对讲] " + m.seconds + " 秒";
            case QuanemexProto.DISPLAY_AUDIO: return "[语音留言] " + m.seconds + " 秒";
            case QuanemexProto.DISPLAY_REVOCATION: return "[撤回了一条消息]";
            case QuanemexProto.DISPLAY_SOS: return "[紧急求助] " + nz(m.text) + " " + nz(m.address);
            case QuanemexProto.DISPLAY_URL: return "[链接] " + nz(m.name) + " " + nz(m.text);
            case QuanemexProto.DISPLAY_POKE: return "[戳一戳]";
            default: return nz(m.text); // 成员变动、系统与不支持的消息自带文字
        }
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private String who(long uid) {
        QuanemexClient c = client();
        String n = c == null ? "" : c.nickOf(uid);
        // 不认识的人向服务器要一次名片，到了（onUserInfos）再重画
        if (n.isEmpty() && c != null && asked.add(uid)) c.requestSessionUserInfo(openId, openType, Collections.singletonList(uid));
        // Until the nickname arrives, the sender shows as 用户 followed by the id.
        return n.isEmpty() ? "用户 " + uid : n;
    }

    private static String time(long created) {
        // created is in seconds, so it is multiplied by 1000 for Date; a value of 0 or less gives
        // an empty time.
        return created <= 0 ? "" : new SimpleDateFormat("HH:mm", Locale.US).format(new Date(created * 1000));
    }

    // ── 其他消息：位置、戳一戳、语音留言、按地址的图片/文件/视频/音频，撤回 ──

    private static final String[] KINDS = {"位置", "戳一戳", "语音留言", "图片", "文件", "视频", "音频"};
    /** 语音留言约 2500 B/s，客户端按这个折算秒数。 */
    private static final int VOICE_BITRATE = 20000, VOICE_MAX_FRAMES = 60 * 50;
    /**
     * Set through bind(); while it is null, location cannot be sent.
     */
    private GnssRepository repo;

    /** 主界面的定位：发位置时取它当前的坐标。 */
    void bind(GnssRepository r) { repo = r; }

    private void more() {
        QuanemexClient c = client();
        if (c == null || openId == 0) {
            Toast.makeText(getContext(), c == null ? "未登录" : "先选择会话", Toast.LENGTH_SHORT).show();
            return;
        }
        // The session is captured when the menu opens, so a send goes to that session even if
        // another one is opened before the pick.
        long id = openId;
        int type = openType;
        lists.choose("发送", KINDS, w -> {
            if (w == 0) {
                // A NaN latitude is treated as no fix, and a toast is shown instead of sending.
                if (repo == null || Double.isNaN(repo.lat)) Toast.makeText(getContext(), "暂无定位，无法发送位置", Toast.LENGTH_SHORT).show();
                else c.sendLocation(id, type, repo.lat, repo.lon, "我的位置", "", "");
            } else if (w == 1) {
                c.sendPoke(id, type);
            } else if (w == 2) {
                recordVoice(c, id, type);
            } else {
                lists.ask(KINDS[w] + "地址", "https://…", "", false, url -> {
                    // The name is the text after the last '/', or the whole string if there is
                    // none. Example: a/b/c.png gives c.png.
                    String name = url.substring(url.lastIndexOf('/') + 1);
                    // Image, file, video and audio are sent by address only; the size and length
                    // arguments are passed as 0.
                    if (w == 3) c.sendImage(id, type, url);
                    else if (w == 4) c.sendFile(id, type, name, 0, url);
                    else if (w == 5) c.sendVideo(id, type, name, 0, url, "");
                    else c.sendAudioUrl(id, type, url, 0);
                });
            }
        });
    }

    private void revoke(ChatMsg m) {
        new AlertDialog.Builder(getContext())
                .setMessage("撤回这条消息？")
                .setPositiveButton("撤回", (d, w) -> {
                    QuanemexClient c = client();
                    if (c != null) c.sendRevocation(m.sessionId, m.sessionType, m.msgId);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** 录音直到按「发送」（最长一分钟），按说话时的编码发出；「取消」就丢掉。 */
    private void recordVoice(QuanemexClient c, long id, int type) {
        // Without the permission, the prompt is shown and this attempt ends; the user must choose
        // voice note again after granting it.
        if (!micGranted()) {
            askMic();
            Toast.makeText(getContext(), R.string.ic_mic_denied, Toast.LENGTH_SHORT).show();
            return;
        }
        VoiceNote note = new VoiceNote();
        // Recording starts before the dialog opens. The dialog cannot be cancelled by tapping
        // outside it, so either Send or Cancel runs, and both call finish(), which stops the
        // thread.
        note.start();
        new AlertDialog.Builder(getContext())
                .setTitle("语音留言")
                .setMessage("正在录音…")
                .setCancelable(false)
                .setPositiveButton("发送", (d, w) -> {
                    // finish() waits on the main thread for up to two seconds for the recorder to
                    // stop.
                    byte[] data = note.finish();
                    if (data.length > 0) c.sendVoice(id, type, data);
                    else Toast.makeText(getContext(), "没有录到声音", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> note.finish())
                .show();
    }

    /** 16 kHz 单声道，20 ms 一帧 Opus，每帧前是 [标记, 长度]（或长帧的 [标记|0x80, 长度高, 长度低]），和对讲包一样。 */
    private static final class VoiceNote extends Thread {
        /**
         * Written by the main thread in finish() and read by the recording loop; volatile makes
         * the stop visible to the loop.
         */
        private volatile boolean on = true;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        @Override public void run() {
            OpusCodec enc = new OpusCodec();
            AudioRecord rec = null;
            try {
                // If the encoder fails to open, the thread ends with nothing written, and Send
                // shows the nothing-recorded toast.
                if (!enc.openEncoder(IntercomService.RATE, 1, OpusCodec.OPUS_APPLICATION_VOIP, VOICE_BITRATE)) return;
                int min = AudioRecord.getMinBufferSize(IntercomService.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                rec = new AudioRecord(MediaRecorder.AudioSource.MIC, IntercomService.RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, IntercomService.FRAME * 2 * 10));
                if (rec.getState() != AudioRecord.STATE_INITIALIZED) return;
                rec.startRecording();
                short[] pcm = new short[IntercomService.FRAME];
                byte[] opus = new byte[1024];
                // VOICE_MAX_FRAMES is 60 × 50 = 3000 frames; at 20 ms per frame, that caps a note
                // at 60 seconds.
                for (int frames = 0; on && frames < VOICE_MAX_FRAMES; ) {
                    // A short read throws the partial frame away and reads again, so only full
                    // frames are encoded.
                    if (rec.read(pcm, 0, pcm.length) < pcm.length) continue;
                    int len = enc.encode(pcm, pcm.length, opus);
                    if (len <= 0) continue;
                    // Writing under the same lock as finish() means toByteArray never returns half
                    // a frame.
                    synchronized (out) {
                        // Lengths up to 255 use a two-byte header; longer ones set LONG_LEN on the
                        // mark and give the length as two bytes, high byte first. Example: 300
                        // gives 0x01 then 0x2C.
                        if (len > 0xFF) out.write(new byte[]{(byte) (IntercomService.OPUS_MARK | IntercomService.LONG_LEN), (byte) (len >> 8), (byte) len}, 0, 3);
                        else out.write(new byte[]{(byte) IntercomService.OPUS_MARK, (byte) len}, 0, 2);
                        out.write(opus, 0, len);
                    }
                    frames++;
                }
            } finally {
                // The recorder and encoder are released on every exit path, including the early
                // returns above.
                if (rec != null) rec.release();
                enc.close();
            }
        }

        byte[] finish() {
            // If the thread is still running after the two-second wait, the bytes written so far
            // are returned anyway.
            on = false;
            try {
                join(2000);
            } catch (InterruptedException ignored) {
                // 用已录到的
            }
            synchronized (out) {
                return out.toByteArray();
            }
        }
    }

    // ── 按住说话 ──

    private void pressTalk() {
        IntercomService s = IntercomService.get();
        // Pressing without a service or an open session only shows the reason next to the key.
        if (s == null || openId == 0) {
            renderTalk(s == null ? "未登录" : "先选择会话");
            return;
        }
        if (!micGranted()) {
            askMic();
            renderTalk(getContext().getString(R.string.ic_mic_denied));
            return;
        }
        // talkHeld is set before the service is asked to talk, so a later release knows to send
        // the stop; the prompt stays until onPttActive reports the outcome.
        talkHeld = true;
        s.talk(true);
        renderTalk("正在请求话权…");
    }

    private void releaseTalk() {
        IntercomService s = IntercomService.get();
        // The stop is sent only after a successful press, so a release after a failed press sends
        // nothing, and a second release does nothing.
        if (talkHeld && s != null) s.talk(false);
        talkHeld = false;
    }

    private boolean micGranted() {
        return getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void askMic() {
        // The permission prompt can only be shown from an Activity context; otherwise nothing is
        // asked.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
        }
    }

    /** 说话键：本人在讲（红圈、绿麦）、别人在讲（橙圈）、空闲；旁边是谁在讲或提示。 */
    private void renderTalk(String note) {
        // Own talking takes priority over a remote speaker, which takes priority over the note; a
        // null note leaves the text empty.
        boolean busy = speaker != 0;
        talkButton.setBackgroundResource(meTalking ? R.drawable.ptt_ring_rec : busy ? R.drawable.ptt_ring_busy : R.drawable.ptt_ring);
        talkButton.setImageResource(meTalking ? R.drawable.ic_mic_green : R.drawable.ic_mic_white);
        talkText.setText(meTalking ? "我正在讲话" : busy ? who(speaker) + " 正在讲话" : nz(note));
    }

    // ── 日志 ──

    private void showLog() {
        Context c = getContext();
        TextView t = new TextView(c);
        // Takes the service's current log lines, one per line; the text is selectable so it can be
        // copied.
        t.setText(TextUtils.join("\n", IntercomService.log()));
        t.setTextIsSelectable(true);
        t.setPadding(dp(16), dp(8), dp(16), dp(8));
        ScrollView s = new ScrollView(c);
        s.addView(t);
        // Export writes the log through NeccLog and shows the returned message as a long toast.
        new AlertDialog.Builder(c)
                .setTitle(R.string.ic_log)
                .setView(s)
                .setPositiveButton("导出", (d, w) -> Toast.makeText(c, NeccLog.exportToDownloads(c), Toast.LENGTH_LONG).show())
                .setNegativeButton("关闭", null)
                .show();
    }

    // ── 客户端回调（主线程） ──

    @Override public void onState(String s) {
        state.setText(s);
        // The login form and button are redrawn because a state change may start or end the
        // running service.
        renderLogin();
    }

    @Override public void onSessions(List<QuanemexClient.Session> list) {
        sessions.clear();
        sessions.addAll(list);
        renderSessions();
        // When no session is open, the first one in the list is opened automatically.
        if (openId == 0 && !list.isEmpty()) open(list.get(0).id, list.get(0).type);
        lists.onSessions(list);
    }

    @Override public void onGroupInfo(long groupId, String name, String number, int members) {
        // The stored name includes the member count, and the session list and open-session title
        // use it as shown.
        groupNames.put(groupId, name + "（" + members + " 人）");
        renderSessions();
        lists.onGroupInfo(groupId, name, number, members);
    }

    @Override public void onUserInfos(List<QuanemexClient.UserInfo> users) {
        renderMessages();
        // Nicknames have arrived: the messages, the talk text (keeping the current note) and the
        // open lists are redrawn to replace fallback ids.
        renderTalk(talkText.getText().toString());
        lists.refresh();
    }

    @Override public void onMessages(long sessionId, List<ChatMsg> msgs) {
        // Non-empty pages for a session other than the open one are ignored. Local messages with
        // msgId 0 are kept after the loaded page, so an unsent message survives a reload.
        if (sessionId != openId && !msgs.isEmpty()) return;
        List<ChatMsg> unsent = new ArrayList<>();
        for (ChatMsg m : messages) if (m.msgId == 0) unsent.add(m);
        messages.clear();
        messages.addAll(msgs);
        messages.addAll(unsent);
        renderMessages();
        QuanemexClient c = client();
        // Marks the session read up to the last message of the page just loaded.
        if (c != null && !msgs.isEmpty()) c.readMessages(openId, openType, msgs.get(msgs.size() - 1).msgId);
    }

    @Override public void onChatMessage(ChatMsg msg) {
        // The latest-message preview is updated for the matching session before the open-session
        // check, so the list summary changes even for sessions not on screen.
        for (QuanemexClient.Session s : sessions) if (s.id == msg.sessionId) s.latest = msg;
        renderSessions();
        if (msg.sessionId != openId) return;
        // The contains check keeps a message that is already in the list from being added a second
        // time.
        if (!messages.contains(msg)) messages.add(msg);
        renderMessages();
    }

    @Override public void onMessageState(ChatMsg msg) {
        // Only messages currently shown trigger a redraw.
        if (messages.contains(msg)) renderMessages();
    }

    @Override public void onPttActive(long userId, boolean active) {
        // The userId argument is not used; active alone sets the own-talk state.
        meTalking = active;
        renderTalk(null);
    }

    @Override public void onRemoteTalk(long who, boolean active) {
        // Stopping clears speaker only when the one stopping is the current speaker, so a late
        // stop from someone else does not hide who is talking.
        if (active) speaker = who;
        else if (speaker == who) speaker = 0;
        renderTalk(null);
    }

    @Override public void onPttNote(String note) {
        renderTalk(note);
    }

    /** 在连接线程：播放由服务做，本页不处理。 */
    @Override public void onPttFrame(long sessionId, long msgId, byte[] markerFrame) {}

    /**
     * Log lines are not shown live; showLog reads the service's log on demand.
     */
    @Override public void onLog(String line) {}

    // 好友、群管理、设备与通知：交给 IntercomLists。
    @Override public void onUserSearch(List<QuanemexClient.UserInfo> users) { lists.onUserSearch(users); }
    @Override public void onFriends(List<QuanemexClient.Friend> friends) { lists.onFriends(friends); }
    @Override public void onFriendInvites(List<QuanemexClient.FriendInvite> invites) { lists.onFriendInvites(invites); }
    @Override public void onContactAction(String msg) { lists.onAction(msg); }
    @Override public void onGroupSearch(List<QuanemexClient.GroupResult> groups) { lists.onGroupSearch(groups); }
    /**
     * The burst type and broadcast state are read from the client when drawn, so these callbacks
     * only need the lists redrawn.
     */
    @Override public void onGroupBurstType(long groupId, int burstType) { lists.refresh(); }
    @Override public void onGroupMembers(long groupId, List<QuanemexClient.Member> members) { lists.onGroupMembers(groupId, members); }
    @Override public void onGroupInvites(List<QuanemexClient.GroupInvite> invites) { lists.onGroupInvites(invites); }
    @Override public void onGroupJoins(List<QuanemexClient.GroupInvite> joins) { lists.onGroupJoins(joins); }
    @Override public void onGroupAction(String msg) { lists.onAction(msg); }
    @Override public void onGroupOnline(long groupId, int count) { lists.onGroupOnline(groupId, count); }
    @Override public void onGroupBlacklist(long groupId, List<Long> userIds) { lists.onGroupBlacklist(groupId, userIds); }
    @Override public void onGroupNotices(long groupId, List<String> lines) { lists.onGroupNotices(groupId, lines); }
    @Override public void onGroupChangeLog(long groupId, List<String> lines) { lists.onGroupChangeLog(groupId, lines); }
    @Override public void onGroupBroadcast(long groupId, int status, long operatorUserId) { lists.refresh(); }
    @Override public void onOnlineUsers(List<Long> users, long groupId) { lists.onOnlineUsers(users, groupId); }
    @Override public void onSystemNotices(List<String> lines) { lists.onSystemNotices(lines); }
    @Override public void onDevices(List<QuanemexClient.Device> devices) { lists.onDevices(devices); }

    // ── 视图 ──

    private TextView text(LinearLayout parent) {
        TextView t = new TextView(getContext());
        t.setTextColor(INK);
        t.setPadding(0, dp(4), 0, dp(4));
        parent.addView(t);
        return t;
    }

    private EditText field(String key, String hint, int variation) {
        EditText e = new EditText(getContext());
        e.setHint(hint);
        e.setSingleLine(true);
        // The variation is OR'd with the text class, so 0 gives plain text.
        e.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        e.setText(prefs.getString(key, ""));
        form.addView(e);
        return e;
    }

    /**
     * Returns the field's text with surrounding whitespace trimmed.
     */
    private static String text(EditText e) { return e.getText().toString().trim(); }

    private View header() {
        // The close action calls the host's listener only if one has been set.
        LinearLayout row = PageHeader.create(getContext(), "对讲机",
                () -> { if (closeListener != null) closeListener.onClose(); });
        // 对讲按键：说话键、蓝牙按键、悬浮说话键
        TextView keys = new TextView(getContext());
        keys.setText("按键");
        keys.setTextColor(DIM);
        keys.setPadding(dp(12), dp(12), dp(4), dp(12));
        // Opens the talk-key settings dialog from IntercomKeys.
        keys.setOnClickListener(v -> IntercomKeys.show(getContext()));
        row.addView(keys);
        TextView log = new TextView(getContext());
        log.setText(R.string.ic_log);
        log.setTextColor(DIM);
        log.setPadding(dp(12), dp(12), dp(16), dp(12));
        log.setOnClickListener(v -> showLog());
        row.addView(log);
        return row;
    }

    private int dp(float v) {
        // Converts dp to pixels using the display density, rounded to the nearest pixel.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

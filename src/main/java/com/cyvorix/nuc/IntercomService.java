/*
 * Keeps a QuanemexClient logged in with the account saved in the PREFS preferences, and passes
 * each of its callbacks to the listener the intercom page registered through setUi. Before passing
 * a callback on, the service does its own part: cue sounds, notification text and voice playback.
 * Headset and BLE key presses are posted to the main thread through key(), and the floating
 * overlay button calls talk() from its touch listener. talk() requests the floor, and onPttActive
 * then starts a recorder thread that sends 20 ms Opus frames in packages until the key is released
 * or the floor is lost. Incoming frames are decoded on the connection thread by play(), which
 * lazily builds one decoder and AudioTrack that onDestroy releases under the same instance lock.
 * The static sInstance is set at the end of onCreate and cleared first in onDestroy, and several
 * paths compare against it to drop work that arrives after shutdown.
 */
package com.cyvorix.nuc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cyvorix.nuc.quanemex.BleButton;
import com.cyvorix.nuc.quanemex.BtKeys;
import com.cyvorix.nuc.quanemex.QuanemexClient;
import com.cyvorix.nuc.quanemex.QuanemexClient.ChatMsg;
import com.cyvorix.nuc.quanemex.QuanemexProto;
import com.quanemex.jack.opus.OpusCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对讲前台服务：用对讲页保存的账号登录，保持一个 {@link QuanemexClient} 在线，
 * 把它的每个回调交给打开着的对讲页（{@link #setUi}）。按住说话：抢话权，拿到后按 20 ms
 * 一帧录音、Opus 编码，按对讲包发出，松开发结束包并放麦；收到的对讲帧解码后播放；
 * 话权变化播提示音。运行期间持有部分唤醒锁，通知栏显示连接状态。
 */
public class IntercomService extends Service implements QuanemexClient.Listener {

    /**
     * Name of the private preferences file onCreate reads the login from; package-private so other
     * classes in the package can use the same file and keys.
     */
    static final String PREFS = "intercom";
    /**
     * K_SERVER holds either a bare host or "host:port"; onCreate splits it at the last colon, and
     * a missing or empty value keeps the client's own server.
     */
    static final String K_ACCOUNT = "account", K_PASSWORD = "password", K_CC = "country_code", K_SERVER = "server";

    private static final String CHANNEL_ID = "intercom_service_channel";
    /**
     * Used both by startForeground and by nm.notify in onState, so each status change replaces the
     * same ongoing notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 4;
    /** 语音：16 kHz 单声道，20 ms 一帧；首包一帧（尽快开讲），之后 5 帧一包。 */
    static final int RATE = 16000, FRAME = RATE / 50, FRAMES_PER_PACKAGE = 5, BITRATE = 16000;
    /** 包内每个子帧：[标记, 长度] 或 [标记|0x80, 长度高, 长度低]，后跟 Opus 数据。 */
    static final int OPUS_MARK = 0x01, LONG_LEN = 0x80;
    /**
     * Every resource here is preloaded into the SoundPool in onCreate; cue() plays only ids found
     * in cueIds, so a resource missing from this list is silently skipped.
     */
    private static final int[] CUES = {R.raw.ptt_burst_request, R.raw.ptt_this_speak_tone, R.raw.ptt_burst_failed,
            R.raw.ptt_burst_release, R.raw.ptt_other_speak_tone, R.raw.ptt_speak_end};
    /**
     * Cap for the shared LOG ring; onLog drops the oldest lines beyond it.
     */
    private static final int LOG_LINES = 300;

    /**
     * Set only at the end of onCreate and cleared first in onDestroy; volatile because the
     * connection thread, the recorder thread and BLE callbacks read it.
     */
    private static volatile IntercomService sInstance;
    /**
     * Every forwarding method copies this into a local once, so a concurrent setUi(null) cannot
     * null it between the check and the call.
     */
    private static volatile QuanemexClient.Listener ui;
    /**
     * Static, so it outlives one service instance; guarded by synchronizing on the deque itself in
     * onLog and log().
     */
    private static final ArrayDeque<String> LOG = new ArrayDeque<>();

    /**
     * Main-thread handler used to move key events, overlay redraws and recorder results off the
     * calling thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private QuanemexClient client;
    private PowerManager.WakeLock wake;
    private NotificationManager nm;
    private SoundPool cues;
    /**
     * Maps a raw resource id to the sample id SoundPool.load returned.
     */
    private final Map<Integer, Integer> cueIds = new HashMap<>();
    /**
     * Last status text; shown in the notification and replayed to the page after the service ends.
     */
    private String state = "";
    /** 说话的会话（对讲页打开的那个）。 */
    private long sessionId;
    /**
     * Group until setSession changes it; talk() sends it with the floor request.
     */
    private int sessionType = QuanemexProto.SESSION_GROUP;
    /** 说话键按着；录音线程在拿到话权后运行。 */
    private volatile boolean keyDown;
    /**
     * Non-null from onPttActive until record()'s finally block posts the reset to the main thread;
     * talk() and onPttNote treat non-null as "floor held".
     */
    private Thread recorder;
    /**
     * decoder and track are created together on the first incoming frame and released in
     * onDestroy, both under this object's lock.
     */
    private OpusCodec decoder;
    private AudioTrack track;
    /** 悬浮说话键（对讲运行且有悬浮窗权限时显示在其他应用上方）。 */
    private ImageView floating;

    // ── 给对讲页（以及按键、悬浮图标）用的入口 ──

    static IntercomService get() { return sInstance; }

    static boolean running() { return sInstance != null; }

    /**
     * Copies sInstance to a local so a concurrent onDestroy clearing it cannot cause a null
     * dereference.
     */
    static boolean connected() {
        IntercomService s = sInstance;
        return s != null && s.client.isConnected();
    }

    static boolean wakeHeld() {
        IntercomService s = sInstance;
        return s != null && s.wake != null && s.wake.isHeld();
    }

    /** 打开的对讲页；回调在主线程，onPttFrame 例外（在连接线程）。 */
    static void setUi(QuanemexClient.Listener l) { ui = l; }

    /** 用保存的账号登录（启动服务）。 */
    static void start(Context c) {
        // Android requires startForeground soon after startForegroundService; onStartCommand does
        // that before starting the client.
        c.startForegroundService(new Intent(c, IntercomService.class));
    }

    /** 退出登录并结束服务。 */
    static void logout(Context c) {
        // Asks the live client to log out before the stop request; onDestroy then detaches and
        // stops the client.
        IntercomService s = sInstance;
        if (s != null) s.client.requestLogout();
        c.stopService(new Intent(c, IntercomService.class));
    }

    /** 最近的对讲日志行。 */
    static List<String> log() {
        // Returns a copy taken under the lock so the caller can iterate without holding it while
        // onLog keeps appending.
        synchronized (LOG) {
            return new ArrayList<>(LOG);
        }
    }

    QuanemexClient client() { return client; }

    String state() { return state; }

    /**
     * The stored id and type are what talk() uses for the floor request; the client is also told
     * the current session.
     */
    void setSession(long id, int type) {
        sessionId = id;
        sessionType = type;
        client.setCurrentSession(id);
    }

    long session() { return sessionId; }

    // ── 生命周期 ──

    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance, no sound and no badge, so status updates do not alert; creating an
        // existing channel again is harmless.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, getString(R.string.ic_service_channel),
                NotificationManager.IMPORTANCE_LOW);
        ch.setSound(null, null);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
        // Acquired without a timeout, so the CPU stays awake for the whole service life until
        // onDestroy releases it.
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nuc:intercom");
        wake.acquire();
        // Two streams let a new cue overlap one still playing.
        cues = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes()).build();
        // Loading is asynchronous, so a cue played right after start may be silent.
        for (int r : CUES) cueIds.put(r, cues.load(this, r, 1));

        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        QuanemexClient.setAppContext(this);
        // Missing keys read as empty strings and are passed to the client unchanged.
        client = new QuanemexClient(p.getString(K_ACCOUNT, ""), p.getString(K_PASSWORD, ""));
        client.setCountryCode(p.getString(K_CC, ""));
        String server = p.getString(K_SERVER, "").trim();
        int colon = server.lastIndexOf(':');
        if (!server.isEmpty()) {
            client.setServer(colon < 0 ? server : server.substring(0, colon), port(server.substring(colon + 1)));
        }
        client.setListener(this);
        state = getString(R.string.ic_state_loading);
        // Published only after client exists, so static helpers such as connected() never see a
        // null client.
        sInstance = this;
        BleButton.reconnectSaved(this);
        // Runs after sInstance is set, so the overlay can appear at once if permission is granted.
        floatingIcon();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // If the platform refuses the foreground start, the client is never started and the
            // service is not recreated.
            startForeground(NOTIFICATION_ID, notification());
        } catch (Exception e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        client.start();
        return START_STICKY; // 被系统杀掉后重建，用保存的账号重新登录
    }

    @Override
    public void onDestroy() {
        // Cleared first so onState, play, key and floatingIcon ignore anything that arrives during
        // teardown.
        sInstance = null;
        // Ends the recorder loop, whose finally block then releases the floor.
        keyDown = false;
        BleButton.shutdown();
        // With sInstance now null, floatingIcon removes the overlay.
        floatingIcon();
        String last = client.isRunning() ? getString(R.string.ic_state_error) : state; // 登录被拒：留下拒绝的原因
        // Detached before stop so no callback reaches this half-destroyed service while the client
        // shuts down.
        client.setListener(null);
        client.stop();
        // Same lock as play(), so a frame being decoded on the connection thread never writes to a
        // released track.
        synchronized (this) {
            if (track != null) track.release();
            if (decoder != null) decoder.close();
            track = null;
            decoder = null;
        }
        cues.release();
        if (wake.isHeld()) wake.release();
        // onState now returns early because sInstance is null, so the final state is sent to the
        // page directly.
        QuanemexClient.Listener l = ui;
        if (l != null) l.onState(last);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Blank or non-numeric text yields the client's default port.
     */
    private static int port(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return QuanemexClient.PORT;
        }
    }

    private Notification notification() {
        // Opens MainActivity, reusing it if it is already on top; the immutable flag is required
        // on recent Android versions.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.ic_service_title))
                .setContentText(getString(R.string.ic_service_text, state))
                .setSmallIcon(R.drawable.lc_notification_icon)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open)
                .build();
    }

    // ── 按住说话 ──

    /** 说话键按下 / 松开。按下抢话权；松开时录音线程发结束包并放麦，还没拿到话权就撤回请求。 */
    void talk(boolean down) {
        // Set before anything else so a release is seen at once by the recorder loop.
        keyDown = down;
        if (down) {
            // A press while recording or while the client already holds the floor does nothing
            // more.
            if (recorder != null || client.isTalking()) return;
            cue(R.raw.ptt_burst_request);
            client.requestTalk(sessionId, sessionType);
        } else if (recorder == null) {
            client.releaseTalk();
        }
        refreshFloatingIcon();
    }

    boolean talking() { return recorder != null; }

    /**
     * Runs on the recorder thread. It encodes 20 ms frames and groups them into packages until the
     * key is released or the floor is lost, then always releases the floor.
     */
    private void record() {
        OpusCodec enc = new OpusCodec();
        AudioRecord rec = null;
        try {
            if (!enc.openEncoder(RATE, 1, OpusCodec.OPUS_APPLICATION_VOIP, BITRATE)) throw new IllegalStateException("Opus 不可用");
            int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME * 2 * 10));
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException(getString(R.string.ic_mic_denied));
            rec.startRecording();
            short[] pcm = new short[FRAME];
            byte[] opus = new byte[1024];
            ByteArrayOutputStream pkg = new ByteArrayOutputStream();
            int frames = 0;
            boolean first = true;
            while (keyDown && client.isTalking()) {
                // A short read is dropped rather than padded, so every encoded frame covers
                // exactly 20 ms.
                if (rec.read(pcm, 0, FRAME) < FRAME) continue;
                int len = enc.encode(pcm, FRAME, opus);
                if (len <= 0) continue;
                // Sub-frame header example: a 60-byte frame gets [0x01, 0x3C]; a 300-byte frame
                // (0x12C) gets [0x81, 0x01, 0x2C]. The 1024-byte buffer keeps the length within
                // two bytes.
                if (len > 0xFF) pkg.write(new byte[]{(byte) (OPUS_MARK | LONG_LEN), (byte) (len >> 8), (byte) len}, 0, 3);
                else pkg.write(new byte[]{(byte) OPUS_MARK, (byte) len}, 0, 2);
                pkg.write(opus, 0, len);
                // The first package goes out after 1 frame (20 ms), then one every 5 frames (100
                // ms).
                if (++frames == (first ? 1 : FRAMES_PER_PACKAGE)) {
                    client.sendPttPackage(first ? QuanemexProto.PACK_FIRST : QuanemexProto.PACK_INTER, pkg.toByteArray(), frames);
                    first = false;
                    pkg.reset();
                    frames = 0;
                }
            }
            // The end package carries the 0–4 leftover frames, and is sent only if a first package
            // went out; a release before any frame sends nothing.
            if (!first) client.sendPttPackage(QuanemexProto.PACK_END, pkg.toByteArray(), frames);
        } catch (RuntimeException e) {
            String why = e.getMessage();
            // Posted before the finally block's reset, so onPttNote still sees recorder set and
            // forwards the message without the "floor failed" cue.
            main.post(() -> onPttNote(why));
        } finally {
            if (rec != null) rec.release();
            enc.close();
            client.releaseTalk();
            // Cleared on the main thread because talk(), onPttActive and onPttNote read it there.
            main.post(() -> recorder = null);
        }
    }

    // ── 说话键、蓝牙按键与悬浮说话键 ──

    /** 耳机 / 蓝牙键（无障碍按键服务转来）：对讲运行时说话键按下（首发）开讲、松开放麦；返回键是否被用掉。 */
    static boolean onBtKey(int code, int action, int repeat) {
        IntercomService s = sInstance;
        if (s == null || !BtKeys.isPttKey(s, code)) return false;
        // Only the first down event starts talking; key repeats are still reported as consumed.
        if (action == KeyEvent.ACTION_DOWN && repeat == 0) s.key(true);
        else if (action == KeyEvent.ACTION_UP) s.key(false);
        return true;
    }

    /** 蓝牙按键（任意线程）：1 号键（第一个键）是说话键，state 0 松开，其余按下。 */
    public static void onBleKey(int keyId, int state) {
        IntercomService s = sInstance;
        // Presses on any other BLE key are ignored.
        if (s != null && keyId == 1) s.key(state != 0);
    }

    private void key(boolean down) {
        main.post(() -> {
            // Checked when the post runs, so a press queued just before onDestroy does not act on
            // a stopped service.
            if (sInstance == this) talk(down);
        });
    }

    /** 悬浮说话键按对讲是否运行、悬浮窗权限、蓝牙按键连接与按下重画（任意线程）。 */
    public static void refreshFloatingIcon() {
        IntercomService s = sInstance;
        if (s != null) s.main.post(s::floatingIcon);
    }

    private void floatingIcon() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Also removes an existing overlay when the overlay permission has been revoked.
        if (sInstance != this || !Settings.canDrawOverlays(this)) {
            if (floating != null) wm.removeView(floating);
            floating = null;
            return;
        }
        if (floating == null) {
            floating = new ImageView(this);
            floating.setContentDescription("悬浮说话键");
            floating.setOnTouchListener((v, e) -> {
                int a = e.getActionMasked();
                // Touch down and up map straight onto talk(); a cancel counts as release so the
                // floor is not held after an interrupted gesture.
                if (a == MotionEvent.ACTION_DOWN) talk(true);
                else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) talk(false);
                return true;
            });
            // 64 dp converted to pixels for this screen.
            int size = Math.round(64 * getResources().getDisplayMetrics().density);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            wm.addView(floating, lp);
        }
        boolean ble = BleButton.isAnyConnected();
        // The image shows whether the key is pressed and whether a BLE button is connected.
        floating.setImageResource(keyDown ? (ble ? R.drawable.ic_ptt_ble_press : R.drawable.ic_ptt_press)
                : (ble ? R.drawable.ic_ptt_ble_nor : R.drawable.ic_ptt_nor));
    }

    // ── 收听与提示音 ──

    private void cue(int res) {
        Integer id = cueIds.get(res);
        if (id != null) cues.play(id, 1f, 1f, 1, 0, 1f);
    }

    private static AudioAttributes attributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    }

    /** 一帧对端语音（在连接线程）：去掉标记字节，Opus 解码后写进播放流。 */
    private synchronized void play(byte[] markerFrame) {
        // Frames still arriving after shutdown are dropped.
        if (sInstance != this) return;
        if (decoder == null) {
            OpusCodec d = new OpusCodec();
            // If the decoder cannot open, the frame is dropped and the next frame tries again.
            if (!d.openDecoder(RATE, 1)) return;
            decoder = d;
            int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack.Builder().setAudioAttributes(attributes())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(min, RATE)).setTransferMode(AudioTrack.MODE_STREAM).build();
            track.play();
        }
        // 120 ms at 16 kHz = 1920 samples, the longest Opus frame duration.
        short[] pcm = new short[RATE * 120 / 1000];
        int n = decoder.decode(Arrays.copyOfRange(markerFrame, 1, markerFrame.length), markerFrame.length - 1, pcm);
        if (n <= 0) return;
        byte[] out = new byte[n * 2];
        // AudioTrack expects 16-bit PCM in little-endian byte order.
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, n);
        // In stream mode this write blocks the connection thread while the track buffer is full.
        track.write(out, 0, out.length);
    }

    // ── QuanemexClient.Listener：服务自己处理的，再交给对讲页 ──

    @Override public void onLog(String line) {
        // Every line is also written to NeccLog, even with no page open.
        NeccLog.write("[ic] " + line);
        synchronized (LOG) {
            LOG.add(line);
            while (LOG.size() > LOG_LINES) LOG.poll();
        }
        QuanemexClient.Listener l = ui;
        if (l != null) l.onLog(line);
    }

    @Override public void onState(String s) {
        if (sInstance != this) return; // 服务结束后才到的状态
        state = s;
        // Rebuilds the notification so its text shows the new state.
        nm.notify(NOTIFICATION_ID, notification());
        QuanemexClient.Listener l = ui;
        if (l != null) l.onState(s);
        if (!client.isRunning()) stopSelf(); // 客户端不再重连（登录被拒）
    }

    @Override public void onPttActive(long userId, boolean active) {
        // No check on keyDown: if the key was already released, the recorder loop exits at once
        // and its finally block releases the floor.
        if (active && recorder == null) {
            cue(R.raw.ptt_this_speak_tone);
            recorder = new Thread(this::record, "intercom-record");
            recorder.start();
        } else if (!active) {
            // A second grant while recording plays no cue and starts no second thread.
            cue(R.raw.ptt_burst_release);
        }
        QuanemexClient.Listener l = ui;
        if (l != null) l.onPttActive(userId, active);
    }

    /** 抢话权时来的提示就是没抢到（被拒、无响应）。 */
    @Override public void onPttNote(String note) {
        // The key is still held with no recorder, meaning the floor was not obtained.
        if (keyDown && recorder == null) cue(R.raw.ptt_burst_failed);
        QuanemexClient.Listener l = ui;
        if (l != null) l.onPttNote(note);
    }

    @Override public void onRemoteTalk(long speaker, boolean active) {
        // The other side starting or ending its talk gets its own tone.
        cue(active ? R.raw.ptt_other_speak_tone : R.raw.ptt_speak_end);
        QuanemexClient.Listener l = ui;
        if (l != null) l.onRemoteTalk(speaker, active);
    }

    @Override public void onPttFrame(long sessionId, long msgId, byte[] markerFrame) {
        // Played before being passed on; both run on the connection thread.
        play(markerFrame);
        QuanemexClient.Listener l = ui;
        if (l != null) l.onPttFrame(sessionId, msgId, markerFrame);
    }

    /**
     * This and the remaining callbacks are passed unchanged to the page and dropped when no page
     * is open.
     */
    @Override public void onSessions(List<QuanemexClient.Session> sessions) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onSessions(sessions);
    }

    /**
     * The service does not cue or log chat messages; only the page sees them.
     */
    @Override public void onChatMessage(ChatMsg msg) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onChatMessage(msg);
    }

    @Override public void onMessageState(ChatMsg msg) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onMessageState(msg);
    }

    @Override public void onMessages(long sessionId, List<ChatMsg> msgs) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onMessages(sessionId, msgs);
    }

    @Override public void onUserInfos(List<QuanemexClient.UserInfo> users) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onUserInfos(users);
    }

    @Override public void onUserSearch(List<QuanemexClient.UserInfo> users) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onUserSearch(users);
    }

    @Override public void onFriends(List<QuanemexClient.Friend> friends) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onFriends(friends);
    }

    @Override public void onFriendInvites(List<QuanemexClient.FriendInvite> invites) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onFriendInvites(invites);
    }

    @Override public void onContactAction(String msg) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onContactAction(msg);
    }

    @Override public void onGroupSearch(List<QuanemexClient.GroupResult> groups) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onGroupSearch(groups);
    }

    @Override public void onGroupInfo(long groupId, String name, String number, int members) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onGroupInfo(groupId, name, number, members);
    }

    @Override public void onGroupBurstType(long groupId, int burstType) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onGroupBurstType(groupId, burstType);
    }

    @Override public void onGroupMembers(long groupId, List<QuanemexClient.Member> members) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onGroupMembers(groupId, members);
    }

    @Override public void onGroupInvites(List<QuanemexClient.GroupInvite> invites) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onGroupInvites(invites);
    }

    @Override public void onGroupJoins(List<QuanemexClient.GroupInvite> joins) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onGroupJoins(joins);
    }

    @Override public void onGroupAction(String msg) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onGroupAction(msg);
    }

    @Override public void onGroupOnline(long groupId, int count) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onGroupOnline(groupId, count);
    }

    @Override public void onGroupBlacklist(long groupId, List<Long> userIds) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onGroupBlacklist(groupId, userIds);
    }

    @Override public void onGroupNotices(long groupId, List<String> lines) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onGroupNotices(groupId, lines);
    }

    @Override public void onGroupChangeLog(long groupId, List<String> lines) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onGroupChangeLog(groupId, lines);
    }

    @Override public void onGroupBroadcast(long groupId, int status, long operatorUserId) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onGroupBroadcast(groupId, status, operatorUserId);
    }

    @Override public void onOnlineUsers(List<Long> users, long groupId) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onOnlineUsers(users, groupId);
    }

    @Override public void onSystemNotices(List<String> lines) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onSystemNotices(lines);
    }

    @Override public void onDevices(List<QuanemexClient.Device> devices) {
        QuanemexClient.Listener l = ui;
        if (l != null) l.onDevices(devices);
    }
}

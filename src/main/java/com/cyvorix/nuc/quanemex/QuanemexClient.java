/*
 * Runs a chat and push-to-talk client over a binary protocol carried by QuanemexSocket. Each
 * request is a protobuf body built with the QuanemexProto field writers and wrapped by
 * QuanemexProto.frame together with a service number, a command number and a rolling sequence,
 * then sent through send or sendAudio. A daemon thread in runLoop connects, logs in when the
 * socket opens and reconnects with backoff. A watch thread and the heartbeat Runnable on the main
 * Handler close links that stop answering. Inbound frames go through handle, which reads the
 * packet header and dispatches by service to the handleLogin, handleUser, handleFriend,
 * handleGroup, handleSession and handleSystem methods; these fill the user and group caches and
 * report through Listener callbacks posted to the main looper. userId stays 0 until a login reply
 * succeeds, and sendMsgData sends only while connected with a nonzero userId.
 */
package com.cyvorix.nuc.quanemex;

import static com.cyvorix.nuc.quanemex.QuanemexProto.UTF8;
import static com.cyvorix.nuc.quanemex.QuanemexProto.num;
import static com.cyvorix.nuc.quanemex.QuanemexProto.sub;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.cyvorix.nuc.NeccLog;
import com.cyvorix.nuc.quanemex.QuanemexProto.Field;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微喇 push 协议 (web.voischat.com:8080) 客户端。
 * 帧 = 16 字节头 + protobuf；服务(svc)/命令(cmd)在帧内的 packet 字段里标识。
 */
public final class QuanemexClient {

    /**
     * Log tag used by logLine for every client log line and by parseServiceData's parse warning.
     */
    private static final String TAG = "NECC-PTT";

    /**
     * Callback surface for the UI. Every emitter reads the volatile listener once into a local and
     * posts the call to the main looper, so callbacks already queued still reach the listener that
     * was set when they were posted. onPttFrame is the one exception: pumpFrames calls it directly
     * on the thread that delivered the inbound frame, so it must return quickly and not touch
     * views.
     */
    public interface Listener {
        /** 日志行，方便调试 */
        void onLog(String line);
        /** 连接/登录状态变化，主线程回调 */
        void onState(String state);

        /** 对端在讲话：active=true 开始 false 结束 */
        void onRemoteTalk(long speaker, boolean active);
        /** 收到一帧对端语音（首字节为帧头 marker） */
        void onPttFrame(long sessionId, long msgId, byte[] markerFrame);

        /** 会话列表 */
        void onSessions(List<Session> sessions);
        /** 收到消息(实时推送或本地发出) */
        void onChatMessage(ChatMsg msg);

        /** 对讲相关提示 */
        void onPttNote(String note);

        /** 消息发送状态变化 {@link ChatMsg#state} */
        void onMessageState(ChatMsg msg);

        /** 拉到的会话消息列表 */
        void onMessages(long sessionId, List<ChatMsg> msgs);

        /** 用户名片(头像/昵称) */
        void onUserInfos(List<UserInfo> users);

        /** 搜索用户结果(加好友用) */
        void onUserSearch(List<UserInfo> users);
        /** 好友列表 */
        void onFriends(List<Friend> friends);
        /** 收到的添加好友申请 */
        void onFriendInvites(List<FriendInvite> invites);
        /** 加好友/接受申请/设备绑定等动作的结果提示 */
        void onContactAction(String msg);

        /** 搜索群结果 */
        void onGroupSearch(List<GroupResult> groups);
        /** 群信息 */
        void onGroupInfo(long groupId, String name, String number, int members);
        /** 群对讲模式 */
        void onGroupBurstType(long groupId, int burstType);
        /** 群成员资料 */
        void onGroupMembers(long groupId, List<Member> members);
        /** 收到的群邀请 */
        void onGroupInvites(List<GroupInvite> invites);
        /** 收到的加群申请 */
        void onGroupJoins(List<GroupInvite> joins);
        /** 群相关动作提示(建群/邀请/处理等) */
        void onGroupAction(String msg);

        /** 群在线人数 */
        void onGroupOnline(long groupId, int count);
        /** 黑名单 userId 列表 */
        void onGroupBlacklist(long groupId, List<Long> userIds);
        /** 群公告，每条一行 */
        void onGroupNotices(long groupId, List<String> lines);
        /** 群设置变更记录 */
        void onGroupChangeLog(long groupId, List<String> lines);

        /** 某群广播状态 */
        void onGroupBroadcast(long groupId, int status, long operatorUserId);

        /** 在线用户；groupId=0 表示单个用户刚有活动 */
        void onOnlineUsers(List<Long> users, long groupId);

        /** 系统通知，每条一行 */
        void onSystemNotices(List<String> lines);

        /** 绑定的设备列表 */
        void onDevices(List<Device> devices);

        /** 本人话权变化 */
        void onPttActive(long userId, boolean active);
    }

    /**
     * Conversation entry built from the session-list reply: id and type come from fields 1 and 2,
     * and latest holds the message decoded from field 8 when that field is present. name is not
     * assigned anywhere in this class and is left for callers to fill.
     */
    public static final class Session {
        public ChatMsg latest; // 最近消息,拉会话列表时回填
        public volatile String name;
        public final long id;
        public final int type;
        public Session(long id, int type) { this.id = id; this.type = type; }
    }

    /**
     * One chat message, whether it is decoded from a push or from history, or created by
     * sendMsgData as a local echo. The display code picks the UI form and is set by decodeMsg and
     * its helpers. For push-to-talk, pttFrames grows across the packages of one segment and
     * seconds is recomputed from it.
     */
    public static final class ChatMsg {
        public long senderId, sessionId;
        public int sessionType, msgType, msgId;
        public long created;
        public String text;
        public String url;
        // 1 文本 2 图片 3 位置 4 文件 5 视频 6 二维码 9 对讲 10 语音留言 14 撤回 15 不支持 16 紧急求助 17 成员变动 18 链接卡片 19 戳一戳
        public int display = QuanemexProto.DISPLAY_TEXT;
        /**
         * serviceType holds the JSON or legacy service name. name, address and thumb are filled
         * only by the file, video, location, SOS and QR branches of the parsers.
         */
        public String serviceType, name, address, thumb;
        public long size;
        public double lat, lng;
        public int seconds; // 时长(秒)，对讲按 50 帧/秒折算
        /**
         * Sum of the audio frame counts read from field 12.8.1 of each package; the push handler
         * adds to it while a segment is live.
         */
        public int pttFrames;
        // 本人发的消息 0=已发 1=发送中 2=失败
        public int state;
        public boolean revoked;
        /**
         * Set from field 15 of a revocation message, naming the msgId that the sender withdrew.
         */
        public int revokedMsgId;
        /**
         * Compares senderId with the caller's user id, which for this client is getUserId(); that
         * value is 0 before login, so before login the method is only true for messages whose
         * senderId is 0.
         */
        public boolean isSelf(long me) { return senderId == me; }
    }

    /**
     * handleLogin may rewrite this on a 105 reply by adding the country digits in front, and
     * sendLogin reads the current value each time a connection opens.
     */
    private volatile String account;
    /**
     * Kept only for sendLogin, which puts the QuanemexProto.md5 result of it into login field 4
     * and never writes the password itself into the frame.
     */
    private final String password;
    private volatile String countryCode = ""; // 区号(登录第3字段)
    /**
     * The value is used by the next sendLogin. Null becomes an empty string, so login field 3 is
     * then sent empty.
     */
    public void setCountryCode(String cc) { this.countryCode = cc == null ? "" : cc.trim(); }
    // 105(账号或密码错误)时依次改试：去掉区号的 +，再把区号拼进账号
    private boolean ccAltTried, accountPrefixed;
    /**
     * Volatile so the network thread sees a listener set from the UI thread; each emitter copies
     * it to a final local before posting.
     */
    private volatile Listener listener;
    /**
     * Sends login-service command 3 with an empty field 3 message. The method itself neither
     * clears running nor closes the socket, so runLoop keeps the connection loop going unless stop
     * is also called.
     */
    public void requestLogout() {
        send(QuanemexProto.frame(1, 3, 3, fMsgField(3, new byte[0]), nextSeq()));
        logLine("已发送退出登录");
    }
    public long getUserId() { return userId; }
    public long getSessionId() { return sessionId; }
    public int getSessionType() { return sessionType; }
    public boolean isTalking() { return bursting; }
    public boolean isRunning() { return running; }
    /**
     * True only while a socket exists and reports open; login may still be pending, so this does
     * not mean userId is set.
     */
    public boolean isConnected() {
        QuanemexSocket s = ws;
        return s != null && s.isOpen();
    }
    /**
     * Handler bound to the main looper. All Listener posts and the heartbeat chain run on it,
     * which keeps UI callbacks in posting order.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Cleared by stop. runLoop, the watch thread and the heartbeat Runnable all check it, so after
     * stop the heartbeat returns without posting itself again and both threads exit their loops.
     */
    private volatile boolean running;
    /** 登录被拒的提示：停止后连接关闭时显示它，而不是“已断开”。 */
    private volatile String refusal;

    /**
     * Set in onOpen, then read and reset to 0 by runLoop once the socket ends, to measure how long
     * the link lasted; a value of 0 there means the socket never opened.
     */
    private volatile long openedAt;            // 本次连接打开时刻
    /**
     * retry indexes RETRY_DELAYS and is clamped to the last entry, so the waits go 1, 2, 5, 10,
     * 20, 30 seconds and then stay at 60. A link that lasts 30 s or a call to wakeNow puts retry
     * back to 0.
     */
    private int retry, quickCloses;            // retry=退避档位 quickCloses=连续快速断线次数
    // 退避序列(秒)
    private static final int[] RETRY_DELAYS = {1, 2, 5, 10, 20, 30, 60};
    /**
     * Sent as app_id inside the login JSON. APP_KEY is not sent as such; sendLogin only sends the
     * QuanemexProto.md5 result of the expiry string joined with it.
     */
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";
    private static final int CLIENT_ANDROID = 18; // 登录时自报的客户端类型
    public static final int PORT = 8080;
    public static final String HOST = "web.voischat.com";
    /**
     * runLoop reads both fields each time it builds a socket, so setServer takes effect on the
     * next connection attempt and does not touch a socket that is already open.
     */
    private volatile String host = HOST; private volatile int port = PORT; // 服务器地址，默认 HOST:PORT
    public void setServer(String host, int port) { this.host = host; this.port = port; }

    /** 心跳间隔(ms)，服务端心跳回包会下发新值 */
    private volatile long hbInterval = 60_000;
    /**
     * Frame sequence number, read and advanced only inside the synchronized nextSeq.
     */
    private int seq = 1;
    /**
     * Target session for push-to-talk. requestTalk sets it; sendBurst (grab and release) and
     * sendPttPackage read it, so a release or an audio package goes to the session of the last
     * requestTalk call.
     */
    private long sessionId;
    private int sessionType = QuanemexProto.SESSION_GROUP;
    /**
     * Talk-round number written to field 2 of each PTT package. grantBurst increments it, so every
     * granted turn gets a new round number.
     */
    private int pttSeq = 1;
    /**
     * Per-turn package index written to field 3. grantBurst resets it to 0 and sendPttPackage
     * increments it after use, so the first package of a turn carries 0.
     */
    private int packageSeq;
    /**
     * Counts logged PTT packages in the current turn; sendPttPackage logs only the first two, and
     * grantBurst resets the count.
     */
    private int pttLogs;
    /**
     * 0 until a successful login reply fills it from field 2.1. sendMsgData queues and sends only
     * when it is nonzero, and the PTT handler compares senders against it.
     */
    private long userId;
    /**
     * Login reply field 8 as UTF-8, or null when that field is absent; getToken exposes it.
     */
    private volatile String token;

    /**
     * True while this client holds the right to talk. grantBurst sets it. releaseTalk, stop,
     * socket close and talk-right notifications of type 8 or 9 clear it.
     */
    private volatile boolean bursting;
    /**
     * Marks that the next field-6 reply on session command 2 answers a grab rather than a release.
     * handleSession reads and clears it in one step.
     */
    private volatile boolean burstRequested;
    /**
     * Means the user still wants to talk after a grab. A type 10 notification naming this user
     * grants the turn only while it is true, which covers a grab that was queued rather than
     * answered at once.
     */
    private volatile boolean talkWanted;
    /**
     * Ticket that requestTalk, grantBurst and releaseTalk each advance. The 5-second timeout in
     * requestTalk reports only if the ticket is unchanged. Example: requestTalk makes it 7;
     * grantBurst then makes it 8, and the delayed check sees 7 ≠ 8 and stays silent.
     */
    private int burstToken;
    /**
     * Short text about the last grab, reply or notification, returned by lastBurstInfo for
     * diagnostics.
     */
    private volatile String lastBurst = "";
    /**
     * When true, remote push-to-talk audio is played only for currentSessionId; the chat entry for
     * the segment is still posted either way.
     */
    private volatile boolean listenCurrentOnly;
    private volatile long currentSessionId;

    /**
     * Own profile taken from the login reply's user record (number field 2, nick field 4, avatar
     * field 5); each stays empty when its field is missing.
     */
    private volatile String myNick = "";
    private volatile String myNumber = "";
    private volatile String myAvatar = "";
    /**
     * Caches of user nick, avatar and number keyed by user id. Concurrent maps because the network
     * thread writes them while the UI reads; cacheUsers and seedUser never store an empty value.
     */
    private final Map<Long, String> uNick = new ConcurrentHashMap<>();
    private final Map<Long, String> uAvatar = new ConcurrentHashMap<>();
    private final Map<Long, String> uNumber = new ConcurrentHashMap<>();

    /**
     * Tracks remote talk segments that are still in progress, keyed "sessionId:msgId", mapping
     * each to the ChatMsg already shown so later packages can add their frames to it.
     */
    private final Map<String, ChatMsg> liveBursts = new ConcurrentHashMap<>();
    // 被踢下线：60s 内不抢着重连
    private volatile long kickedAt;
    // 退避唤醒：网络恢复/切前台时立刻跳出等待重连
    private final Object retryLock = new Object();
    /**
     * Set by wakeNow before it notifies retryLock. A wake that arrives while runLoop is not yet
     * waiting still skips the next wait, and runLoop clears the flag after each wait.
     */
    private volatile boolean wakeRetry;
    public String myNick()   { return myNick; }
    public String myNumber() { return myNumber; }
    public String myAvatar() { return myAvatar; }

    /**
     * nickOf, avatarOf and numberOf return an empty string for unknown users, so callers can test
     * with isEmpty instead of null.
     */
    public String nickOf(long uid) {
        String s = uNick.get(uid);
        return s == null ? "" : s;
    }

    public String avatarOf(long uid) {
        String s = uAvatar.get(uid);
        return s == null ? "" : s;
    }

    public String numberOf(long uid) {
        String s = uNumber.get(uid);
        return s == null ? "" : s;
    }

    /**
     * Lets callers prefill the caches, for example from stored data. A null or empty value is
     * skipped so an entry already cached stays.
     */
    public void seedUser(long uid, String nick, String avatar) {
        if (nick != null && !nick.isEmpty()) uNick.put(uid, nick);
        if (avatar != null && !avatar.isEmpty()) uAvatar.put(uid, avatar);
    }

    /**
     * Both snapshot methods copy into a plain HashMap so callers can iterate while the network
     * thread keeps writing the live maps.
     */
    public Map<Long, String> nicksSnapshot() { return new HashMap<>(uNick); }

    public Map<Long, String> avatarsSnapshot() { return new HashMap<>(uAvatar); }

    /**
     * Merges the parsed cards into the caches under the map key. Only non-empty values overwrite,
     * so a reply that lacks an avatar keeps the cached one.
     */
    private void cacheUsers(Map<Long, UserInfo> users) {
        if (users == null) return;
        for (Map.Entry<Long, UserInfo> e : users.entrySet()) {
            UserInfo u = e.getValue();
            if (u == null) continue;
            if (u.nick != null && !u.nick.isEmpty()) uNick.put(e.getKey(), u.nick);
            if (u.avatar != null && !u.avatar.isEmpty()) uAvatar.put(e.getKey(), u.avatar);
            if (u.number != null && !u.number.isEmpty()) uNumber.put(e.getKey(), u.number);
        }
    }

    public String lastBurstInfo() { return lastBurst; }

    public void setListenCurrentOnly(boolean listenCurrentOnly) { this.listenCurrentOnly = listenCurrentOnly; }

    /**
     * Compared against the session id of incoming PTT packages when listenCurrentOnly is on.
     */
    public void setCurrentSession(long currentSessionId) { this.currentSessionId = currentSessionId; }

    // 发消息回执按发送顺序 FIFO 配对
    private final ArrayDeque<ChatMsg> pendingSends = new ArrayDeque<>();
    // 群对讲模式；-1=没拉到群信息
    private final Map<Long, Integer> gBurst = new ConcurrentHashMap<>();
    // 群禁言；0=没拉到/未禁言
    private final Map<Long, Integer> gShutup = new ConcurrentHashMap<>();
    // 群性质；-1=没拉到
    private final Map<Long, Integer> gPublic = new ConcurrentHashMap<>();
    /**
     * Group attribute caches filled by parseGroupRsp from group-info replies. The getters below
     * turn a missing entry into -1, 0 or "" as each declares.
     */
    private final Map<Long, Integer> gQuality = new ConcurrentHashMap<>();
    private final Map<Long, Long> gOwner = new ConcurrentHashMap<>();
    private final Map<Long, String> gDesc = new ConcurrentHashMap<>();
    private final Map<Long, Long> gNumber = new ConcurrentHashMap<>();
    /**
     * Broadcast status and operator per group, filled only from group command 17 replies that
     * carry the field-44 notification list.
     */
    private final Map<Long, Integer> gBroadcast = new ConcurrentHashMap<>();
    private final Map<Long, Long> gBroadcastId = new ConcurrentHashMap<>();

    /**
     * -1 means no broadcast notification has been seen for the group in this client's lifetime.
     */
    public int groupBroadcast(long groupId) {
        Integer v = gBroadcast.get(groupId);
        return v == null ? -1 : v;
    }

    public long groupBroadcastId(long groupId) {
        Long v = gBroadcastId.get(groupId);
        return v == null ? 0L : v;
    }

    /**
     * -1 until a group-info reply for the group has been parsed.
     */
    public int groupBurstType(long groupId) {
        Integer v = gBurst.get(groupId);
        return v == null ? -1 : v;
    }

    public int groupShutup(long groupId) {
        Integer v = gShutup.get(groupId);
        return v == null ? 0 : v;
    }

    public int groupPublicType(long groupId) {
        Integer v = gPublic.get(groupId);
        return v == null ? -1 : v;
    }

    public int groupQuality(long groupId) {
        Integer v = gQuality.get(groupId);
        return v == null ? -1 : v;
    }

    public String groupDesc(long groupId) {
        String v = gDesc.get(groupId);
        return v == null ? "" : v;
    }

    public long groupNumber(long groupId) {
        Long v = gNumber.get(groupId);
        return v == null ? 0L : v;
    }

    public long groupOwner(long groupId) {
        Long v = gOwner.get(groupId);
        return v == null ? 0L : v;
    }

    /**
     * Insertion-ordered key set used to drop repeated pushes; markSeen holds its lock while adding
     * and evicting.
     */
    private final LinkedHashSet<String> seen = new LinkedHashSet<>(); // 同一条推送去重
    /**
     * Returns true for a new key and false for a repeat, and treats a null key as new. When the
     * set passes 800 entries the oldest key is removed, so after the 801st distinct key the size
     * is back to 800 and a repeat of the evicted key is accepted again.
     */
    private static boolean markSeen(LinkedHashSet<String> seen, String key) {
        if (key == null) return true;
        synchronized (seen) {
            if (!seen.add(key)) return false;
            if (seen.size() > 800) {
                Iterator<String> it = seen.iterator();
                if (it.hasNext()) { it.next(); it.remove(); }
            }
            return true;
        }
    }

    /** f12.1 = 对讲包标记 */
    private static int pttMarker(List<Field> svcFields) {
        // Returns -1 when field 12 is missing, which keeps it apart from marker 0; the push
        // handler treats markers 0 and 3 as a segment start and 2 and 3 as a segment end.
        byte[] f12 = sub(svcFields, 12);
        return f12 == null ? -1 : (int) num(new QuanemexProto.Reader(f12).readAll(), 1);
    }
    /** f12.8.1 = 本包帧数；f12.3 = 同轮包序 */
    private static int pttFrameCount(List<Field> svcFields) {
        // Frame count of one package from field 12.8.1, or 0 when either nested field is missing.
        byte[] f12 = sub(svcFields, 12);
        if (f12 == null) return 0;
        byte[] f8 = sub(new QuanemexProto.Reader(f12).readAll(), 8);
        return f8 == null ? 0 : (int) num(new QuanemexProto.Reader(f8).readAll(), 1);
    }
    /**
     * Package index from field 12.3. A result of 0 also tells the push handler to skip
     * deduplication for that package.
     */
    private static int pttPackageSeq(List<Field> svcFields) {
        byte[] f12 = sub(svcFields, 12);
        return f12 == null ? 0 : (int) num(new QuanemexProto.Reader(f12).readAll(), 3);
    }
    public void setListener(Listener l) { listener = l; }
    /**
     * Current socket. runLoop assigns it and stop nulls it; readers copy it to a local first
     * because it can change between a check and a use.
     */
    private QuanemexSocket ws;

    /**
     * Set by handle for every frame of at least 16 bytes. 0 means nothing has arrived yet, which
     * disables the heartbeat's stale-link check.
     */
    private volatile long lastInboundAt;
    // 请求发出后等回包的起始时刻(收包时清零)
    private volatile long pendingAt;
    /**
     * Runs on the main looper. With the default 60 s interval, the link counts as stale after 75 s
     * without any inbound frame. Closing the socket ends runLoop's 500 ms polling so it
     * reconnects. In both branches the Runnable posts itself again, so the chain survives
     * reconnects until running is false.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long now = System.currentTimeMillis();
            // 超过一个心跳周期没有任何入站包，视为假活链路，主动重连
            if (lastInboundAt > 0 && now - lastInboundAt > hbInterval + 15_000) {
                // The socket's onClosed callback then handles the rest: it sets the reconnect
                // state text, drops the talk right and fails pending sends.
                logLine("[ws] 心跳超时（"+((now-lastInboundAt)/1000)+"s），主动重连");
                try { if (ws != null) ws.close(); } catch (Throwable ig) {}
            } else {
                sendHeartbeat();
            }
            // The next tick uses the current hbInterval and active flag, so a server-supplied
            // interval or a foreground change takes effect from the next cycle.
            main.postDelayed(this, nextHeartbeatDelay());
        }
    };

    /**
     * Only stores the credentials; nothing connects until start.
     */
    public QuanemexClient(String account, String password) {
        this.account = account; this.password = password;
    }

    /**
     * Does nothing while already running. Otherwise it clears the previous refusal and starts two
     * daemon threads: runLoop for connections, and a watch thread that checks the request
     * timestamps every 3 s.
     */
    public void start() {
        if (running) return;
        running = true;
        refusal = null;
        Thread client = new Thread(this::runLoop, "quanemex-client");
        client.setDaemon(true);
        client.start();

        // 请求 6s 无响应就主动重连，不等系统 TCP 超时
        Thread watch = new Thread(() -> {
            // pendingAt is set only by login, heartbeat, session-list, group-info and
            // message-history requests, and handle clears it on any inbound frame. Example: a
            // heartbeat at t=0 with nothing arriving is seen at the t=6 s check (age ≥ 6 s) and
            // the socket is closed; a check that finds traffic newer than 6 s only clears the
            // mark.
            while (running) {
                try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
                long now = System.currentTimeMillis();
                long pa = pendingAt;
                if (pa != 0 && now - pa >= 6_000) {
                    if (now - lastInboundAt < 6_000) {
                        // 刚收到过包，链路还活着
                        pendingAt = 0;
                        continue;
                    }
                    pendingAt = 0;
                    logLine("连续无响应，主动重连");
                    note("连接无响应，正在重连…");
                    QuanemexSocket s = ws;
                    // Closing makes runLoop's isOpen loop exit, so the usual backoff and reconnect
                    // follow.
                    if (s != null) s.close();
                }
            }
        }, "quanemex-watch");
        watch.setDaemon(true);
        watch.start();
    }

    /**
     * running is cleared first so that onClosed reports the refusal or the disconnect text instead
     * of a reconnect message. pendingSends is emptied before the socket closes, so onClosed has no
     * queued message to mark failed and none of them gets an onMessageState call.
     */
    public void stop() {
        running = false;
        bursting = burstRequested = talkWanted = false;
        synchronized (pendingSends) { pendingSends.clear(); }
        QuanemexSocket s = ws; if (s != null) s.close(); ws = null;
    }

    /**
     * Every status text reaches the UI only through onState on the main looper; nothing is
     * returned to the caller.
     */
    private void state(final String s) {
        final Listener l = listener;
        if (l != null) main.post(() -> l.onState(s));
    }
    /**
     * Logs the note and also shows it as a PTT note; many failure paths outside push-to-talk use
     * it as a general user message.
     */
    private void note(final String n) {
        logLine(n);
        final Listener l = listener;
        if (l != null) main.post(() -> l.onPttNote(n));
    }
    /**
     * Writes to logcat at once and to the listener later on the main looper, so the two logs can
     * lag each other.
     */
    private void logLine(final String s) {
        Log.i(TAG, s);
        final Listener l = listener;
        if (l != null) main.post(() -> l.onLog(s));
    }

    /**
     * Lets send log only the first dropped frame while disconnected. A successful send clears it,
     * so the next outage is logged again.
     */
    private volatile boolean dropLogged;

    // === 重连 ===
    private void runLoop() {
        // One pass per connection attempt. Without a network it waits up to 60 s, or until
        // wakeNow, and checks again. With a network it builds a socket, polls every 500 ms until
        // the socket closes, then picks a backoff delay before the next pass.
        while (running) {
            if (!netAvailable()) {
                state("等待网络…");
                try {
                    synchronized (retryLock) {
                        if (!wakeRetry) retryLock.wait(60_000);
                        wakeRetry = false;
                    }
                } catch (InterruptedException e) {}
                continue;
            }
            try {
                state("连接中…");
                // A new socket and listener are made per attempt. onOpen records the open time and
                // sends the login frame; onBinary wraps handle so that one bad frame is logged
                // instead of breaking the socket callback.
                QuanemexSocket sock = new QuanemexSocket(host, port, "/", new QuanemexSocket.Listener() {
                    @Override public void onOpen() { logLine("[ws] open"); openedAt = System.currentTimeMillis(); sendLogin(); }
                    @Override public void onBinary(byte[] d) {
                        try { handle(d); } catch (Throwable t) { logLine("[ws] handle: " + t); }
                    }
                    @Override public void onClosed(String reason) {
                        logLine("[ws] closed " + reason);
                        // After stop, the refusal text from a rejected login, if there is one, is
                        // shown in place of the plain disconnect text.
                        if (!running) state(refusal != null ? refusal : "已断开");
                        else if (reason != null && reason.startsWith("服务端关闭")) state("连接已断开，正在重连…");
                        else state("网络异常，正在重连…");
                        // Any close drops a pending grab and the wish to talk, because a talk
                        // right does not carry over to a new connection.
                        burstRequested = false;
                        talkWanted = false;
                        final Listener l = listener;
                        // 断线即失去话权；还在等回执的消息记为发送失败，可以重发
                        if (bursting) { bursting = false; if (l != null) main.post(() -> l.onPttActive(userId, false)); }
                        synchronized (pendingSends) {
                            // Each message still waiting for a receipt is set to state 2 so that
                            // resend accepts it later.
                            for (ChatMsg m : pendingSends) { m.state = 2; if (l != null) main.post(() -> l.onMessageState(m)); }
                            pendingSends.clear();
                        }
                    }
                });
                ws = sock;
                sock.connect();
                while (running && sock.isOpen()) Thread.sleep(500);
                // Also closes the socket when the loop left because running turned false while the
                // socket was still open.
                sock.close();
            } catch (Throwable t) {
                logLine("[ws] connect: " + t);
                // After stop the failure text is not shown, so a login refusal set just before
                // stays visible.
                if (running) state("连接失败：" + t.getMessage()); // 停止（如登录被拒）后不再盖过它的提示
            }
            if (!running) break;
            // 稳定连接后重置退避；连续快速断线时拉长等待
            long life = openedAt == 0 ? -1 : System.currentTimeMillis() - openedAt;
            // Reset so that a later attempt whose socket never opens gives life = -1 and leaves
            // quickCloses unchanged.
            openedAt = 0;
            // A connection that lasted 30 s or more counts as stable, so the backoff starts again
            // at 1 s.
            if (life >= 30_000) retry = quickCloses = 0;
            // Example: three links in a row that open and close within 2 s each raise quickCloses
            // to 1, 2 and 3; any link that lasts 5 s or more sets it back to 0.
            if (life >= 0 && life < 5_000) quickCloses++; else if (life >= 5_000) quickCloses = 0;
            // Example with a fresh retry of 0: the waits are 1 s, then 2 s, then 5 s. If the third
            // of those was the third quick close, the next block raises that wait to 30 s.
            long delay = RETRY_DELAYS[Math.min(retry, RETRY_DELAYS.length - 1)] * 1000L;
            retry++;
            // Once three quick closes are in a row, every wait is at least 30 s until a link lasts
            // 5 s or more.
            if (quickCloses >= 3) {
                delay = Math.max(delay, 30_000L);
                logLine("[ws] 连续快速断线 " + quickCloses + " 次，等 30 秒再连");
            }
            // 被踢=别处登录;60s 内别抢连
            if (System.currentTimeMillis() - kickedAt < 60_000) delay = 60_000;
            // kickedAt is set by handleLogin on command 2. For 60 s after that the delay is forced
            // to 60 s and the state names the other login.
            state(System.currentTimeMillis() - kickedAt < 60_000 ? "账号在别处登录" : "重连中…");
            // The wait ends early when wakeNow runs, and is skipped entirely if wakeRetry was
            // already set.
            try {
                synchronized (retryLock) {
                    if (!wakeRetry) retryLock.wait(delay);
                    wakeRetry = false;
                }
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Static, so one context serves all client instances. While it is null, netAvailable reports a
     * network as present.
     */
    private static volatile Context appCtx;

    /** 传入 Context 后才能在连接前检查网络 */
    public static void setAppContext(Context c) {
        // Keeps only the application context, so no Activity passed in is retained by the static
        // field.
        if (c != null) appCtx = c.getApplicationContext();
    }

    /**
     * Returns false only when there is no active network, or when the active one reports itself
     * unavailable. A missing context, a missing service or any exception counts as online, so a
     * failed check never blocks a connection attempt.
     */
    private boolean netAvailable() {
        try {
            Context c = appCtx;
            if (c == null) return true;
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isAvailable();
        } catch (Throwable ig) {
            return true;
        }
    }

    /** 探活：链路断则唤醒重连，活着就发一个心跳确认 */
    public void probeNow() {
        // A missing or closed socket leads to wakeNow instead of a probe. A frame received in the
        // last 5 s, or a watched request sent in the last 5 s, makes the probe unnecessary.
        // Otherwise the heartbeat sets pendingAt, and the watch thread closes the link if nothing
        // answers within about 6 to 9 s.
        if (!running) return;
        QuanemexSocket s = ws;
        if (s == null || !s.isOpen()) { wakeNow(); return; }
        long now = System.currentTimeMillis();
        if (now - lastInboundAt < 5_000) return; // 刚收过包
        if (pendingAt != 0 && now - pendingAt < 5_000) return; // 请求已在路上
        sendHeartbeat();
    }

    /** 打破退避立刻重连 */
    public void wakeNow() {
        // Sets the backoff back to 1 s. The flag is set before the notify so a wake that lands
        // between two waits is not lost.
        retry = 0;
        wakeRetry = true;
        synchronized (retryLock) { retryLock.notifyAll(); }
    }

    /**
     * Foreground flag read by nextHeartbeatDelay; it chooses the shorter active interval or the
     * longer idle one.
     */
    private volatile boolean active;
    /** 是否活跃(前台/可见)：影响心跳间隔 */
    public void setActive(boolean b) {
        // A repeated value does nothing. A change reschedules the heartbeat at once, but only
        // while a socket is open.
        if (active == b) return;
        active = b;
        QuanemexSocket s = ws;
        if (s != null && s.isOpen()) scheduleHeartbeat(nextHeartbeatDelay());
    }

    // === 登录 ===
    private void sendLogin() {
        // Marks login as a watched request, so the watch thread reconnects if the server does not
        // answer it within about 6 to 9 s.
        pendingAt = System.currentTimeMillis();
        logLine("登录参数 account=" + mask(account) + " len=" + (account == null ? 0 : account.length())
                + " cc=" + countryCode + " clientType=" + CLIENT_ANDROID);
        // Expiry stamp in seconds, 20 s ahead of now. The sign is QuanemexProto.md5 of that stamp
        // joined with APP_KEY. Example: with the clock at 1,000 s, et is "1020" and the sign is
        // md5("1020" + APP_KEY).
        String et = String.valueOf(System.currentTimeMillis() / 1000 + 20);
        String json = "{\"et\":\"" + et + "\",\"app_id\":\"" + APP_ID + "\",\"sign\":\""
                + QuanemexProto.md5(et + APP_KEY) + "\"}";

        // Login fields: 1 holds the JSON with et, app id and sign; 2 the account; 3 the country
        // code; 4 the hashed password; 5 the client type 18; fields 6 and 9 hold the fixed values
        // 0 and 4. The whole record is nested in field 12 and sent as login-service command 5,
        // whose reply handleLogin reads from field 13.
        ByteArrayOutputStream login = new ByteArrayOutputStream();
        QuanemexProto.fStr(login, 1, json);
        QuanemexProto.fStr(login, 2, account);
        QuanemexProto.fStr(login, 3, countryCode == null ? "" : countryCode);
        QuanemexProto.fStr(login, 4, QuanemexProto.md5(password));
        QuanemexProto.fNum(login, 5, CLIENT_ANDROID);
        QuanemexProto.fNum(login, 6, 0);
        QuanemexProto.fNum(login, 9, 4);
        ByteArrayOutputStream env = new ByteArrayOutputStream();
        QuanemexProto.fMsg(env, 12, login.toByteArray());
        send(QuanemexProto.frame(1, 5, 3, env.toByteArray(), nextSeq()));
    }

    /**
     * Field 1 carries the current time in ms and field 2 the fixed value 59000. The frame is
     * login-service command 4; handleLogin reads the reply's field 11.2 and may change hbInterval
     * from it.
     */
    private void sendHeartbeat() {
        pendingAt = System.currentTimeMillis();
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, System.currentTimeMillis());
        QuanemexProto.fNum(req, 2, 59000L);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 10, req.toByteArray());
        send(QuanemexProto.frame(1, 4, 3, svc.toByteArray(), nextSeq()));
    }
    /** UI 主动刷新会话列表 */
    public void refreshSessions() { sendGetSessions(); }

    /** 删除会话（cmd=1） */
    public void removeSession(long sessionId, int sessionType) {
        // Session command 1. handleSession has no branch for command 1, so the reply is dropped
        // and the UI has to refresh the list itself.
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        QuanemexProto.fNum(msg, 1, sessionId);
        QuanemexProto.fNum(msg, 2, sessionType);
        logLine("删除会话 session=" + sessionId);
        send(QuanemexProto.frame(5, 1, 7, fMsgField(3, msg.toByteArray()), nextSeq()));
    }

    // === 收信息 ===
    /** 拉会话列表 */
    private void sendGetSessions() {
        // Both request fields are 0. The reply arrives as session command 0, which posts
        // onSessions and then asks for group info for every group session.
        pendingAt = System.currentTimeMillis();
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, 0L);
        QuanemexProto.fNum(req, 2, 0L);
        ByteArrayOutputStream env = new ByteArrayOutputStream();
        QuanemexProto.fMsg(env, 1, req.toByteArray());
        send(QuanemexProto.frame(5, 0, 7, env.toByteArray(), nextSeq()));
    }

    /** 拉群信息 */
    public void requestGroupInfo(long groupId) {
        // Group-service command 4. The reply goes through parseGroupRsp, which refreshes the group
        // caches and posts the info, burst type and member callbacks.
        pendingAt = System.currentTimeMillis();
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        QuanemexProto.fNum(req, 2, 0L);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 10, req.toByteArray());
        send(QuanemexProto.frame(4, 4, 6, svc.toByteArray(), nextSeq()));
    }

    /** 拉会话成员资料(cmd=9)：f1 sessionId, f2 sessionType, f3 userId* */
    public void requestSessionUserInfo(long sessionId, int sessionType, List<Long> userIds) {
        // Skips null and 0 ids but logs the size of the whole list. The reply comes back as
        // session command 9 and is answered with onUserInfos.
        if (userIds == null || userIds.isEmpty()) return;
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, sessionId);
        QuanemexProto.fNum(req, 2, sessionType);
        for (Long uid : userIds) if (uid != null && uid != 0)
            QuanemexProto.fNum(req, 3, uid);
        logLine("拉会话用户资料 session=" + sessionId + " 人数=" + userIds.size());
        send(QuanemexProto.frame(5, 9, 7, fMsgField(22, req.toByteArray()), nextSeq()));
    }

    /** 拉会话历史消息：f1 sessionId, f2 sessionType, f4 条数 */
    public void requestMessages(long sessionId, int sessionType, int pageSize) {
        // Field 3 is sent as 0 and field 4 carries the page size. The reply is session command 7,
        // handled in handleSession, which posts onMessages.
        pendingAt = System.currentTimeMillis();
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, sessionId);
        QuanemexProto.fNum(req, 2, sessionType);
        QuanemexProto.fNum(req, 3, 0);
        QuanemexProto.fNum(req, 4, pageSize);
        ByteArrayOutputStream env = new ByteArrayOutputStream();
        QuanemexProto.fMsg(env, 17, req.toByteArray());
        send(QuanemexProto.frame(5, 7, 7, env.toByteArray(), nextSeq()));
    }

    // === 对讲 ===
    public void requestTalk(long sessionId, int sessionType) {
        // Overwrites the target session that later grabs, releases and audio packages use, so
        // calling it for another session moves the talk there.
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        logLine("请求话权 session=" + sessionId + "/" + sessionType + " ws=" + isConnected());
        // Each call takes a new ticket. A reply or a release in between changes burstToken and
        // mutes the timeout note below.
        final int ticket = ++burstToken;
        burstRequested = true;
        talkWanted = true;
        lastBurst = "抢麦请求已发 ws=" + isConnected();
        sendBurst(0);
        // Fires on the main looper after 5 s. The note appears only if this is still the latest
        // ticket and no grant has arrived.
        main.postDelayed(() -> {
            if (ticket == burstToken && !bursting) {
                logLine("抢麦 5s 没回应");
                note("无响应：账号可能被其他设备占用");
            }
        }, 5000L);
    }

    /**
     * Advancing burstToken here cancels the pending 5-second note. The new pttSeq and the zeroed
     * packageSeq give the turn's first package round N+1 and index 0.
     */
    private void grantBurst(String why) {
        burstToken++;
        bursting = true;
        pttLogs = 0;
        pttSeq++;
        packageSeq = 0;
        lastBurst = "已获得话权";
        logLine(why);
        final Listener l = listener;
        if (l != null) main.post(() -> l.onPttActive(userId, true));
    }

    /**
     * Sends a release even if no turn is held. burstRequested is cleared first so that the reply
     * is read as a release answer, and the listener hears about it only when a turn was really
     * held.
     */
    public void releaseTalk() {
        burstToken++;
        boolean was = bursting;
        burstRequested = false;
        talkWanted = false;
        sendBurst(1);
        bursting = false;
        if (!was) return;
        final Listener l = listener;
        if (l != null) main.post(() -> l.onPttActive(userId, false));
    }

    /** 抢麦(0)/放麦(1) */
    private void sendBurst(int op) {
        // Session command 2 with the request in field 5. Field 3 is 0 for a grab and 1 for a
        // release; the reply comes back with field 6, and talk notifications with field 7.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, sessionId);
        QuanemexProto.fNum(req, 2, sessionType);
        QuanemexProto.fNum(req, 3, op);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 5, req.toByteArray());
        send(QuanemexProto.frame(5, 2, 7, svc.toByteArray(), nextSeq()));
    }

    /** 已读回执 */
    public void readMessages(long sessionId, int sessionType, int msgId) {
        // Session command 5; ids of 0 or less are skipped. handleSession has no branch for command
        // 5, so the answer is dropped. The push handler calls this for every new non-PTT message
        // with a positive id.
        if (msgId <= 0) return;
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, sessionId);
        QuanemexProto.fNum(req, 2, sessionType);
        QuanemexProto.fNum(req, 3, msgId);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 13, req.toByteArray());
        logLine("已读回执 session=" + sessionId + " msgId=" + msgId);
        send(QuanemexProto.frame(5, 5, 7, svc.toByteArray(), nextSeq()));
    }

    // === 发消息 ===
    public void sendText(long sessionId, int sessionType, String text) {
        // The trimmed text goes through QuanemexCrypto.encrypt into field 10. The local echo is
        // decoded from those same bytes, so what the UI first shows depends on decodeMsg's decrypt
        // step.
        if (text == null || text.trim().isEmpty()) return;
        logLine("发文字 " + text.length() + " 字");
        sendMsgData(sessionId, sessionType, QuanemexProto.MSG_TYPE_TEXT, fStrField(10, QuanemexCrypto.encrypt(text.trim())));
    }

    public void sendVoice(long sessionId, int sessionType, byte[] data) {
        // Raw audio bytes go into field 2 of field 11. The echo has no url, so decodeMsg estimates
        // the length at 2,500 bytes per second: 10,000 B gives 4 s, and anything under 5,000 B
        // gives 1 s.
        if (data == null || data.length == 0) return;
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        QuanemexProto.fBytes(audio, 2, data);
        logLine("发语音消息 " + data.length + "B");
        sendMsgData(sessionId, sessionType, QuanemexProto.MSG_TYPE_AUDIO, fMsgField(11, audio.toByteArray()));
    }

    /**
     * Only the url is sent, in field 1 of field 11. seconds goes to the log alone; the receiving
     * decodeMsg reads the length from the url's duration= value or from a trailing _<n> in the
     * file name.
     */
    public void sendAudioUrl(long sessionId, int sessionType, String url, int seconds) {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        QuanemexProto.fStr(audio, 1, url);
        logLine("发语音留言 " + (seconds > 0 ? seconds + "s " : "") + url);
        sendMsgData(sessionId, sessionType, QuanemexProto.MSG_TYPE_AUDIO, fMsgField(11, audio.toByteArray()));
    }

    public String getToken() { return token; }

    public void sendImage(long sessionId, int sessionType, String url) {
        // Service messages share one form: JSON {"service_type", "content"} in field 14 with
        // message type SERVICE. Both this catch and the one inside sendService end in a note, not
        // in an exception for the caller.
        try {
            JSONObject c = new JSONObject();
            c.put("url", url);
            sendService(sessionId, sessionType, "image", c);
        } catch (Exception e) {
            note("图片发送失败");
        }
    }

    public void sendFile(long sessionId, int sessionType, String name, long size, String url) {
        // size is sent as a string, which matches parseServiceData reading it back with optString
        // and parseLong. thumb is sent empty for files.
        try {
            JSONObject c = new JSONObject();
            c.put("url", url);
            c.put("thumb", "");
            c.put("name", name);
            c.put("size", String.valueOf(size));
            sendService(sessionId, sessionType, "file", c);
        } catch (Exception e) {
            note("文件发送失败");
        }
    }

    public void sendVideo(long sessionId, int sessionType, String name, long size, String url, String thumb) {
        // A null thumb is sent as an empty string; name is put as given.
        try {
            JSONObject c = new JSONObject();
            c.put("url", url);
            c.put("thumb", thumb == null ? "" : thumb);
            c.put("name", name);
            c.put("size", String.valueOf(size));
            sendService(sessionId, sessionType, "video", c);
        } catch (Exception e) {
            note("视频发送失败");
        }
    }

    /** 发位置：传入 WGS84 坐标，按 GCJ-02 发出 */
    public void sendLocation(long sessionId, int sessionType, double lat, double lng, String name, String address, String url) {
        // The caller passes WGS84 values and the JSON carries the shifted pair under type "gcj02".
        // The echo and any resend keep those shifted values, so resend does not shift them a
        // second time.
        try {
            double[] gcj = wgs84ToGcj(lat, lng);
            JSONObject c = new JSONObject();
            c.put("url", url == null ? "" : url);
            c.put("latitude", String.valueOf(gcj[0]));
            c.put("longitude", String.valueOf(gcj[1]));
            c.put("type", "gcj02");
            c.put("name", name == null ? "" : name);
            c.put("address", address == null ? "" : address);
            sendService(sessionId, sessionType, "location", c);
        } catch (Exception e) {
            note("位置发送失败");
        }
    }

    /** 重发失败的消息 */
    public void resend(ChatMsg msg) {
        // Only failed messages (state 2) are accepted. The same ChatMsg object is passed to
        // sendMsgData, so no new echo is posted and the later receipt updates this object. Text
        // messages are encrypted again from the stored plain text. Types with no branch here go
        // back to state 2 with a note.
        if (msg == null || msg.state != 2) return;
        msg.state = 1;
        msg.msgId = 0;
        try {
            int display = msg.display;
            if (display == QuanemexProto.DISPLAY_TEXT) {
                if (msg.text != null && !msg.text.trim().isEmpty()) {
                    sendMsgData(msg.sessionId, msg.sessionType, QuanemexProto.MSG_TYPE_TEXT,
                            fStrField(10, QuanemexCrypto.encrypt(msg.text.trim())), msg);
                    return;
                }
                msg.state = 2;
                return;
            }
            if (display == QuanemexProto.DISPLAY_IMAGE) {
                JSONObject c = new JSONObject();
                c.put("url", msg.url != null ? msg.url : "");
                sendMsgData(msg.sessionId, msg.sessionType, QuanemexProto.MSG_TYPE_SERVICE, serviceField("image", c), msg);
                return;
            }
            if (display == QuanemexProto.DISPLAY_LOCATION) {
                JSONObject c = new JSONObject();
                c.put("url", msg.url == null ? "" : msg.url);
                c.put("latitude", String.valueOf(msg.lat));
                c.put("longitude", String.valueOf(msg.lng));
                c.put("type", "gcj02");
                c.put("name", msg.name == null ? "" : msg.name);
                c.put("address", msg.address != null ? msg.address : "");
                sendMsgData(msg.sessionId, msg.sessionType, QuanemexProto.MSG_TYPE_SERVICE, serviceField("location", c), msg);
                return;
            }
            if (display == QuanemexProto.DISPLAY_FILE) {
                JSONObject c = new JSONObject();
                c.put("url", msg.url == null ? "" : msg.url);
                c.put("thumb", "");
                c.put("name", msg.name != null ? msg.name : "");
                c.put("size", String.valueOf(msg.size));
                sendMsgData(msg.sessionId, msg.sessionType, QuanemexProto.MSG_TYPE_SERVICE, serviceField("file", c), msg);
                return;
            }
            if (display == QuanemexProto.DISPLAY_VIDEO) {
                JSONObject c = new JSONObject();
                c.put("url", msg.url == null ? "" : msg.url);
                c.put("thumb", msg.thumb == null ? "" : msg.thumb);
                c.put("name", msg.name != null ? msg.name : "");
                c.put("size", String.valueOf(msg.size));
                sendMsgData(msg.sessionId, msg.sessionType, QuanemexProto.MSG_TYPE_SERVICE, serviceField("video", c), msg);
                return;
            }
            if (display == QuanemexProto.DISPLAY_AUDIO) {
                ByteArrayOutputStream audio = new ByteArrayOutputStream();
                QuanemexProto.fStr(audio, 1, msg.url != null ? msg.url : "");
                sendMsgData(msg.sessionId, msg.sessionType, QuanemexProto.MSG_TYPE_AUDIO, fMsgField(11, audio.toByteArray()), msg);
                return;
            }
            msg.state = 2;
            note("这条不能重发");
        } catch (Exception e) {
            msg.state = 2;
            note("重发失败");
        }
    }

    /**
     * Same JSON wrapper as sendService but without logging. The JSONException reaches resend's
     * catch, which marks the message failed.
     */
    private static byte[] serviceField(String serviceType, JSONObject content) throws Exception {
        JSONObject o = new JSONObject();
        o.put("service_type", serviceType);
        o.put("content", content);
        return fStrField(14, o.toString());
    }

    /**
     * Sends service type "poke" with empty content; decodeMsg turns it into the poke display.
     */
    public void sendPoke(long sessionId, int sessionType) {
        try {
            sendService(sessionId, sessionType, "poke", new JSONObject());
        } catch (Exception e) {
            note("戳一戳发送失败");
        }
    }

    /**
     * The withdrawn id goes in field 15 with message type REVOCATION. The local echo decodes to a
     * revocation entry that names that id in revokedMsgId.
     */
    public void sendRevocation(long sessionId, int sessionType, int msgId) {
        if (msgId <= 0) return;
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 15, msgId);
        logLine("撤回 msgId=" + msgId);
        sendMsgData(sessionId, sessionType, QuanemexProto.MSG_TYPE_REVOCATION, req.toByteArray());
    }

    /**
     * Logs the service type, builds the field-14 JSON body and hands it to sendMsgData, which
     * posts the echo and sends or marks the message failed.
     */
    private void sendService(long sessionId, int sessionType, String serviceType, JSONObject content) {
        try {
            JSONObject o = new JSONObject();
            o.put("service_type", serviceType);
            o.put("content", content);
            logLine("发 " + serviceType + " 消息");
            sendMsgData(sessionId, sessionType, QuanemexProto.MSG_TYPE_SERVICE, fStrField(14, o.toString()));
        } catch (Exception e) {
            note("发送失败");
        }
    }

    /**
     * Approximate inverse in one step: the forward offset at the given point is taken as the
     * offset to remove, giving 2·input − forward(input). Outside the box the forward step returns
     * its input, so the result equals the input there.
     */
    public static double[] gcjToWgs84(double lat, double lng) {
        double[] gcj = wgs84ToGcj(lat, lng);
        return new double[]{lat * 2.0 - gcj[0], lng * 2.0 - gcj[1]};
    }

    /** WGS84 → GCJ-02，中国境外原样返回 */
    public static double[] wgs84ToGcj(double lat, double lng) {
        // Only points inside this longitude and latitude rectangle are shifted; anything outside
        // is returned as a new array with the same values.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lng};
        }
        // The transforms work on offsets from the reference point 105° E, 35° N.
        double x = lng - 105.0;
        double y = lat - 35.0;
        double dLat = transformLat(x, y);
        double dLng = transformLng(x, y);
        // The raw offsets are scaled by factors that depend on the sine and cosine of the
        // latitude, which turns them into degree deltas added to the input.
        double radLat = lat / 180.0 * Math.PI;
        double sin = Math.sin(radLat);
        double magic = 1.0 - 0.006693421622965943 * sin * sin;
        double sqrtMagic = Math.sqrt(magic);
        return new double[]{lat + dLat * 180.0 / (6.335552717000426E06 / (magic * sqrtMagic) * Math.PI),
                lng + dLng * 180.0 / (6.378245E06 / sqrtMagic * Math.cos(radLat) * Math.PI)};
    }

    /**
     * Pure function: a polynomial in x and y plus sine terms of several periods, giving the raw
     * latitude offset for wgs84ToGcj.
     */
    private static double transformLat(double x, double y) {
        double x2 = x * 2.0;
        double ret = -100.0 + x2 + y * 3.0 + y * 0.2 * y + 0.1 * x * y + Math.sqrt(Math.abs(x)) * 0.2
                + (Math.sin(6.0 * x * Math.PI) * 20.0 + Math.sin(x2 * Math.PI) * 20.0) * 2.0 / 3.0;
        double yPi = y * Math.PI;
        return ret + (Math.sin(yPi) * 20.0 + Math.sin(y / 3.0 * Math.PI) * 40.0) * 2.0 / 3.0
                + (Math.sin(y / 12.0 * Math.PI) * 160.0 + Math.sin(yPi / 30.0) * 320.0) * 2.0 / 3.0;
    }

    /**
     * Longitude counterpart of transformLat with its own coefficients; also a pure function.
     */
    private static double transformLng(double x, double y) {
        double x01 = x * 0.1;
        return x + 300.0 + y * 2.0 + x01 * x + x01 * y + Math.sqrt(Math.abs(x)) * 0.1
                + (Math.sin(6.0 * x * Math.PI) * 20.0 + Math.sin(x * 2.0 * Math.PI) * 20.0) * 2.0 / 3.0
                + (Math.sin(x * Math.PI) * 20.0 + Math.sin(x / 3.0 * Math.PI) * 40.0) * 2.0 / 3.0
                + (Math.sin(x / 12.0 * Math.PI) * 150.0 + Math.sin(x / 30.0 * Math.PI) * 300.0) * 2.0 / 3.0;
    }

    /**
     * Overload for new messages: a null msg makes the main overload build the echo from the
     * encoded bytes.
     */
    private void sendMsgData(long sessionId, int sessionType, int msgType, byte[] body) {
        sendMsgData(sessionId, sessionType, msgType, body, null);
    }

    /** 组消息并发出；msg 为 null 时从发出的内容解出本地消息回显 */
    private void sendMsgData(long sessionId, int sessionType, int msgType, byte[] body, ChatMsg msg) {
        // Message fields: 1 sender, 2 session, 3 session type, 5 message type, 6 time in seconds.
        // Field 4, the msgId, is left out because the receipt supplies it. body is already encoded
        // and is appended as it is.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        QuanemexProto.fNum(data, 1, userId);
        QuanemexProto.fNum(data, 2, sessionId);
        QuanemexProto.fNum(data, 3, sessionType);
        QuanemexProto.fNum(data, 5, msgType);
        QuanemexProto.fNum(data, 6, System.currentTimeMillis() / 1000L);
        if (body != null) data.write(body, 0, body.length);
        // Decoding the bytes just built gives the echo the same display form a receiver would get.
        if (msg == null) msg = decodeMsg(data.toByteArray());
        final Listener l = listener;
        final ChatMsg local = msg;
        // The sending fields are set again on the echo, and it enters state 1 (sending) before any
        // send is attempted.
        if (local != null) {
            local.senderId = userId;
            local.sessionId = sessionId;
            local.sessionType = sessionType;
            local.msgType = msgType;
            local.state = 1;
            if (l != null) main.post(() -> l.onChatMessage(local));
        }
        // The echo is queued only when the frame really goes out, because receipts are paired with
        // messages in send order. The message is nested as field 1 in field 8 and sent as session
        // command 3.
        if (isConnected() && userId != 0L) {
            synchronized (pendingSends) {
                pendingSends.add(local);
                while (pendingSends.size() > 20) pendingSends.poll();
            }
            ByteArrayOutputStream svc = new ByteArrayOutputStream();
            QuanemexProto.fMsg(svc, 8, fMsgField(1, data.toByteArray()));
            send(QuanemexProto.frame(5, 3, 7, svc.toByteArray(), nextSeq()));
            return;
        }
        // When offline or before login the message is marked failed at once, so resend can retry
        // it later.
        note("未连接，消息没发出去");
        if (local != null) {
            local.state = 2;
            if (l != null) main.post(() -> l.onMessageState(local));
        }
    }

    /**
     * Returns null when nothing is queued, for example for a receipt that arrives after a close or
     * a stop emptied the queue.
     */
    private ChatMsg pendingSend() {
        synchronized (pendingSends) {
            return pendingSends.poll();
        }
    }

    /** 发一包对讲语音 */
    public void sendPttPackage(int marker, byte[] payload, int frames) {
        // Package layout: field 12 holds marker, round (pttSeq), index (packageSeq), fixed 5, and
        // field 8 with frame count and payload. It is wrapped in a normal message frame and sent
        // through sendAudio, which neither logs nor reports drops. The method does not check
        // bursting; callers decide when to send.
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        QuanemexProto.fNum(audio, 1, frames);
        QuanemexProto.fBytes(audio, 2, payload);
        ByteArrayOutputStream ptt = new ByteArrayOutputStream();
        QuanemexProto.fNum(ptt, 1, marker);
        QuanemexProto.fNum(ptt, 2, pttSeq);
        QuanemexProto.fNum(ptt, 3, packageSeq++);
        QuanemexProto.fNum(ptt, 4, 5L);
        QuanemexProto.fMsg(ptt, 8, audio.toByteArray());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        QuanemexProto.fNum(data, 1, userId);
        QuanemexProto.fNum(data, 2, sessionId);
        QuanemexProto.fNum(data, 3, sessionType);
        QuanemexProto.fNum(data, 5, QuanemexProto.MSG_TYPE_PTT);
        QuanemexProto.fNum(data, 6, System.currentTimeMillis() / 1000L);
        QuanemexProto.fMsg(data, 12, ptt.toByteArray());
        byte[] msgBytes = data.toByteArray();
        // packageSeq has already been advanced, so packageSeq - 1 is the index this package used.
        int logged = pttLogs;
        if (logged < 2) {
            pttLogs = logged + 1;
            logLine("PTT包 mark=" + marker + " frames=" + frames + " payload=" + payload.length + "B seq=" + pttSeq + "/"
                    + (packageSeq - 1) + " msg头=" + QuanemexProto.hex(msgBytes, 40));
        }
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 8, fMsgField(1, msgBytes));
        sendAudio(QuanemexProto.frame(5, 3, 7, svc.toByteArray(), nextSeq()));
    }

    /**
     * Synchronized because the UI and network threads both build frames. It returns the current
     * value and advances it, and after 65000 the next value is 1.
     */
    private synchronized int nextSeq() {
        int s = seq;
        seq = s >= 65000 ? 1 : s + 1;
        return s;
    }

    /**
     * Logs the value read at header offset 10 (or -1 for frames under 12 bytes) and the length. A
     * frame sent with no open socket is dropped.
     */
    private void send(byte[] frame) {
        QuanemexSocket s = ws;
        if (s != null && s.isOpen()) {
            dropLogged = false;
            // A successful send re-arms the one-time drop log.
            logLine("[ws] → cmd=" + (frame.length >= 12 ? QuanemexProto.getShort(frame, 10) : -1) + " " + frame.length + "B");
            s.send(frame);
            return;
        }
        if (!dropLogged) {
            dropLogged = true;
            logLine("[ws] 还没连上，丢了一条 " + frame.length + "B");
        }
    }

    /**
     * Audio path without logging or drop notice, so a lost package during reconnect leaves no
     * trace.
     */
    private void sendAudio(byte[] frame) {
        QuanemexSocket s = ws;
        if (s != null && s.isOpen()) s.sendAudio(frame);
    }

    // === 群 ===
    /** 改群对讲模式(cmd=3)：f16 */
    public void requestChangeBurstType(long groupId, int burstType) {
        // Same group command 3 as changeGroup with only field 16 set. handleGroup's case 3 answers
        // both through emitAction.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        QuanemexProto.fNum(req, 16, burstType);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 7, req.toByteArray());
        logLine("改群语音模式 group=" + groupId + " mode=" + burstType);
        send(QuanemexProto.frame(4, 3, 6, svc.toByteArray(), nextSeq()));
    }
    /** 群在线成员(cmd=5) */
    private volatile long pendingOnlineGroup;
    /**
     * The reply carries no group id, so it is credited to the group stored here; with two requests
     * in flight, both replies go to the later group.
     */
    public void requestOnlineMembers(long groupId) {
        pendingOnlineGroup = groupId;
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 12, req.toByteArray());
        send(QuanemexProto.frame(4, 5, 6, svc.toByteArray(), nextSeq()));
    }

    /** 拉群成员资料(cmd=8)：f1 groupId, f2 userId* */
    public void requestMemberUserInfo(long groupId, List<Long> userIds) {
        // Group command 8; ids that are null or 0 are skipped. The reply is parsed in handleGroup
        // case 8 and reaches the UI through onUserInfos.
        if (userIds == null || userIds.isEmpty()) return;
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        for (Long uid : userIds) if (uid != null && uid != 0)
            QuanemexProto.fNum(req, 2, uid);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 18, req.toByteArray());
        logLine("拉成员资料 group=" + groupId + " 人数=" + userIds.size());
        send(QuanemexProto.frame(4, 8, 6, svc.toByteArray(), nextSeq()));
    }

    /** 拉群公告(cmd=21) */
    private volatile long pendingNoticeGroup;
    /**
     * Stores the group because the case 21 reply is credited to pendingNoticeGroup, not read from
     * the packet.
     */
    public void requestNotices(long groupId) {
        pendingNoticeGroup = groupId;
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        QuanemexProto.fNum(msg, 1, groupId);
        QuanemexProto.fNum(msg, 2, 0);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 52, msg.toByteArray());
        send(QuanemexProto.frame(4, 21, 6, svc.toByteArray(), nextSeq()));
    }

    /** 发群公告(cmd=22)：f1 groupId, f2 内容 */
    public void requestAddNotice(long groupId, String content) {
        // Group command 22. The result only comes back as an emitAction note; the notice list is
        // not fetched again.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        QuanemexProto.fStr(req, 2, content);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 54, req.toByteArray());
        logLine("发公告 group=" + groupId);
        send(QuanemexProto.frame(4, 22, 6, svc.toByteArray(), nextSeq()));
    }

    /** 改群属性(cmd=3)：f2 名称, f6 简介, f7 公开性, f12 禁言, f16 对讲模式, f11 音质, f4 群主；null 的不改 */
    public void changeGroup(long groupId, String name, String desc, Integer publicType, Integer shutup, Integer burstType, Integer quality, Long newOwner) {
        // Fields are written only for non-null arguments, so one call can change any subset. Their
        // order in the bytes does not follow field numbers, which protobuf readers accept.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        if (name != null) QuanemexProto.fStr(req, 2, name);
        if (desc != null) QuanemexProto.fStr(req, 6, desc);
        if (publicType != null) QuanemexProto.fNum(req, 7, publicType);
        if (quality != null) QuanemexProto.fNum(req, 11, quality);
        if (shutup != null) QuanemexProto.fNum(req, 12, shutup);
        if (burstType != null) QuanemexProto.fNum(req, 16, burstType);
        if (newOwner != null) QuanemexProto.fNum(req, 4, newOwner);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 7, req.toByteArray());
        logLine("改群属性 group=" + groupId + " name=" + name + " desc=" + (desc != null) + " shutup=" + shutup + " burst=" + burstType + " quality=" + quality + " owner=" + newOwner);
        send(QuanemexProto.frame(4, 3, 6, svc.toByteArray(), nextSeq()));
    }

    /** 改群成员(cmd=6)：f1 groupId, f2 userId, f3 type, f6 shutup */
    public void changeMember(long groupId, long userId, Integer type, Integer shutup) {
        // userId here is the member being changed and hides the client's own userId field inside
        // this method.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        QuanemexProto.fNum(req, 2, userId);
        if (type != null) QuanemexProto.fNum(req, 3, type);
        if (shutup != null) QuanemexProto.fNum(req, 6, shutup);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 14, req.toByteArray());
        logLine("改成员 group=" + groupId + " uid=" + userId + " type=" + type + " shutup=" + shutup);
        send(QuanemexProto.frame(4, 6, 6, svc.toByteArray(), nextSeq()));
    }

    /** 拉黑名单(cmd=18) */
    private volatile long pendingLogGroup;
    /**
     * Shares pendingLogGroup with requestChangeLog, so the group named in either reply is
     * whichever of the two was requested last. Fields 14 and 15 ask for page 0 of 50 entries.
     */
    public void requestBlacklist(long groupId) {
        pendingLogGroup = groupId;
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        QuanemexProto.fNum(req, 14, 0);   // pageNum
        QuanemexProto.fNum(req, 15, 50);  // pageSize
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 45, req.toByteArray());
        send(QuanemexProto.frame(4, 18, 6, svc.toByteArray(), nextSeq()));
    }

    /** 拉群设置变更记录(cmd=20) */
    public void requestChangeLog(long groupId) {
        // Group command 20; the case 20 reply is formatted into lines for onGroupChangeLog.
        pendingLogGroup = groupId;
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 50, req.toByteArray());
        send(QuanemexProto.frame(4, 20, 6, svc.toByteArray(), nextSeq()));
    }

    // === 用户 ===
    /** 搜索用户(svc=2,cmd=0) */
    public void searchUser(String keyword) {
        // User-service command 0, with the trimmed keyword in field 8 of field 1; a null keyword
        // becomes empty. handleUser answers it through onUserSearch.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fStr(req, 8, keyword == null ? "" : keyword.trim());
        send(QuanemexProto.frame(2, 0, 4, fMsgField(1, req.toByteArray()), nextSeq()));
    }

    /** 搜索群(cmd=1) */
    public void searchGroup(String keyword) {
        // Group command 1 with field 8 fixed at 2, the keyword in field 9 and fields 14 and 15
        // fixed at 0 and 10. Results come back in handleGroup case 1.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 8, 2L);
        QuanemexProto.fStr(req, 9, keyword == null ? "" : keyword.trim());
        QuanemexProto.fNum(req, 14, 0L);
        QuanemexProto.fNum(req, 15, 10L);
        send(QuanemexProto.frame(4, 1, 6, fMsgField(3, req.toByteArray()), nextSeq()));
    }

    /**
     * Only command 0, the search reply, is handled. The cards sit as repeated field 2 inside field
     * 2. The list posted comes from a HashMap, so its order is not the server's order.
     */
    private void handleUser(int cmdId, long code, byte[] bytes) {
        if (bytes == null) return;
        List<Field> outer = new QuanemexProto.Reader(bytes).readAll();
        if (cmdId != 0) return;
        byte[] payload = sub(outer, 2);
        if (payload == null) return;
        Map<Long, UserInfo> users = parseUserInfos(new QuanemexProto.Reader(payload).readAll(), 2);
        cacheUsers(users);
        List<UserInfo> snapshot = new ArrayList<>(users.values());
        logLine("搜用户 " + snapshot.size() + " 条");
        final Listener l = listener;
        if (l != null) main.post(() -> l.onUserSearch(snapshot));
    }

    /** 拉好友列表 */
    public void requestFriends() {
        // Friend-service command 0 with field 1 set to 0 inside field 1; handleFriend case 0
        // builds the Friend list.
        send(QuanemexProto.frame(3, 0, 5, fMsgField(1, fNumField(1, 0)), nextSeq()));
    }
    /**
     * Friend-service command 2; handleFriend case 2 builds the FriendInvite list.
     */
    public void requestFriendInvites() {
        send(QuanemexProto.frame(3, 2, 5, fMsgField(5, fNumField(1, 0)), nextSeq()));
    }
    /** 处理好友申请(cmd=4)：{1.inviterId, 2.status, 3.附言} */
    public void answerFriend(long inviterId, int status) {
        // The note field 3 is sent empty. The first 48 bytes of the frame go to the log as hex
        // before sending.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, inviterId);
        QuanemexProto.fNum(req, 2, status);
        QuanemexProto.fStr(req, 3, "");
        byte[] pkt = QuanemexProto.frame(3, 4, 5, fMsgField(10, req.toByteArray()), nextSeq());
        logLine("好友申请包=" + QuanemexProto.hex(pkt, 48));
        send(pkt);
        logLine("处理好友申请 inviter=" + inviterId + " status=" + status + " ws=" + isConnected());
    }
    /** 加好友(cmd=3)：{1.userId, 2.附言} */
    public void inviteFriend(long userId, String note) {
        // A null note leaves field 2 out. handleFriend case 3 answers with a contact note.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, userId);
        if (note != null) QuanemexProto.fStr(req, 2, note);
        send(QuanemexProto.frame(3, 3, 5, fMsgField(7, req.toByteArray()), nextSeq()));
        logLine("加好友 uid=" + userId);
    }
    /**
     * On success, handleFriend case 6 fetches the friend list again.
     */
    public void deleteFriend(long userId) {
        send(QuanemexProto.frame(3, 6, 5, fMsgField(14, fNumField(1, userId)), nextSeq()));
    }
    // === 系统通知 ===
    public void syncSystemNotices() {
        // System-service command 1; handleSystem reads each field 2 of the reply's field 5 as one
        // notice line.
        send(QuanemexProto.frame(6, 1, 8, fMsgField(4, fNumField(1, 0)), nextSeq()));
    }
    // === 群管理 ===
    /** 拉群邀请(cmd=11) */
    public void requestGroupInvites() {
        // Group command 11; case 11 posts onGroupInvites with the inviter nicks filled from the
        // same reply.
        send(QuanemexProto.frame(4, 11, 6, fMsgField(26, fNumField(1, 0)), nextSeq()));
    }
    /** 处理群邀请(cmd=13)：{1.groupId, 2.inviterId, 3.status} */
    public void answerGroupInvite(long groupId, long inviterId, int status) {
        // On success the case 13 handler fetches the session list again, so an accepted group
        // shows up.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        QuanemexProto.fNum(req, 2, inviterId);
        QuanemexProto.fNum(req, 3, status);
        byte[] pkt = QuanemexProto.frame(4, 13, 6, fMsgField(31, req.toByteArray()), nextSeq());
        send(pkt);
        logLine("处理群邀请 group=" + groupId + " inviter=" + inviterId + " status=" + status);
    }

    /** 拉加群申请(cmd=14) */
    public void requestGroupJoins() {
        // Group command 14; case 14 builds the list of join requests and posts onGroupJoins.
        send(QuanemexProto.frame(4, 14, 6, fMsgField(34, fNumField(1, 0)), nextSeq()));
    }

    /** 处理加群申请(cmd=16)：{1.groupId, 2.userId, 3.status} */
    public void answerGroupJoin(long groupId, long userId, int status) {
        // Group command 16; the answer only produces an emitAction note.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        QuanemexProto.fNum(req, 2, userId);
        QuanemexProto.fNum(req, 3, status);
        send(QuanemexProto.frame(4, 16, 6, fMsgField(39, req.toByteArray()), nextSeq()));
        logLine("处理加群申请 group=" + groupId + " user=" + userId + " status=" + status);
    }

    /** 加群申请(cmd=15)：{1.groupId, 2.附言} */
    public void joinGroup(long groupId, String note) {
        // Field 2 is the note (empty when null) and field 3 is sent empty. Case 15 reports the
        // result.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        QuanemexProto.fStr(req, 2, note == null ? "" : note);
        QuanemexProto.fStr(req, 3, "");
        send(QuanemexProto.frame(4, 15, 6, fMsgField(36, req.toByteArray()), nextSeq()));
    }

    /** 移出群成员(cmd=9)：{ f1 groupId, f2 userId* } */
    public void requestDeleteMembers(long groupId, long[] userIds) {
        // A null array sends only the group id. Case 9 reports success or the raw code.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        if (userIds != null) for (long uid : userIds) QuanemexProto.fNum(req, 2, uid);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 20, req.toByteArray());
        logLine("移出成员 group=" + groupId);
        send(QuanemexProto.frame(4, 9, 6, svc.toByteArray(), nextSeq()));
    }

    /** 群广播(cmd=17)：{1.groupId, 2.status} */
    public void requestGroupBroadcast(long groupId, int status) {
        // Group command 17. A reply without field 44 is treated as this request's result; replies
        // with field 44 carry status updates.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        QuanemexProto.fNum(req, 2, status);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 42, req.toByteArray());
        logLine("群广播 group=" + groupId + " status=" + status);
        send(QuanemexProto.frame(4, 17, 6, svc.toByteArray(), nextSeq()));
    }

    // === 设备绑定 ===
    public void requestDevices() {
        // Login-service command 22 with an empty field 77; the reply's field 78 is parsed by
        // handleDevices.
        send(QuanemexProto.frame(1, 22, 3, fMsgField(77, new byte[0]), nextSeq()));
    }

    /**
     * Only the length of the code is logged. handleLogin command 16 reports the bind state and
     * then asks for the devices again.
     */
    public void requestBindExtension(String code) {
        String c = code == null ? "" : code.trim();
        send(QuanemexProto.frame(1, 16, 3, fMsgField(60, fStrField(1, c)), nextSeq()));
        logLine("绑定设备 验证码长度=" + c.length());
    }

    /**
     * Login-service command 18; on success the handler posts a note and asks for the devices
     * again.
     */
    public void requestUnbindExtension() {
        send(QuanemexProto.frame(1, 18, 3, fMsgField(66, new byte[0]), nextSeq()));
        logLine("解除设备绑定");
    }

    // === 聊天收取 ===
    /** 取推送里的消息体：优先 f10，其次 f9；内层 f1 是消息本体，否则自身带 msgType 时就是消息 */
    private static byte[] msgDataOf(List<Field> sf) {
        // Example: a push whose field 10 contains {1: <message>} gives that inner message. One
        // whose field 9 carries message fields directly with a nonzero field 5 gives field 9
        // itself. Anything else gives null and the push is ignored.
        byte[] data = sub(sf, 10);
        if (data == null) data = sub(sf, 9);
        if (data == null) return null;
        List<Field> inner = new QuanemexProto.Reader(data).readAll();
        byte[] f1 = sub(inner, 1);
        if (f1 != null) return f1;
        if (num(inner, 5) != 0) return data;
        return null;
    }

    /**
     * Reads the common fields and then fills the type-specific parts. It returns a ChatMsg for any
     * input, with zero or empty values for missing fields. Field 10 is read as UTF-8 text before
     * the type decides what it means.
     */
    private static ChatMsg decodeMsg(byte[] d) {
        List<Field> f = new QuanemexProto.Reader(d).readAll();
        ChatMsg m = new ChatMsg();
        m.senderId = num(f, 1);
        m.sessionId = num(f, 2);
        m.sessionType = (int) num(f, 3);
        m.msgId = (int) num(f, 4);
        m.msgType = (int) num(f, 5);
        m.created = num(f, 6);

        byte[] text = sub(f, 10);
        m.text = text == null ? null : new String(text, UTF8);
        if (m.msgType == QuanemexProto.MSG_TYPE_PTT) { // 对讲: f12.8.1 = 帧数
            m.display = QuanemexProto.DISPLAY_PTT;
            byte[] f12 = sub(f, 12);
            if (f12 != null) {
                byte[] env = sub(new QuanemexProto.Reader(f12).readAll(), 8);
                if (env != null) {
                    m.pttFrames = (int) num(new QuanemexProto.Reader(env).readAll(), 1);
                    // Frames are converted at 50 per second and rounded, with a floor of 1 s: 120
                    // frames gives 2 s and 10 frames gives 1 s. A count of 0 leaves seconds at 0.
                    if (m.pttFrames > 0) m.seconds = Math.max(1, Math.round(m.pttFrames / 50f));
                }
            }
        } else if (m.msgType == QuanemexProto.MSG_TYPE_AUDIO) { // 语音留言: f11 = {1:url, 2:音频数据}
            m.display = QuanemexProto.DISPLAY_AUDIO;
            byte[] au = sub(f, 11);
            if (au != null) {
                List<Field> af = new QuanemexProto.Reader(au).readAll();
                byte[] u = sub(af, 1);
                if (u != null) m.url = new String(u, UTF8);
                // The url-based length is tried first. Raw bytes are used only when there is no
                // url, at 2,500 bytes per second with integer division, so 7,400 B gives 2 s.
                m.seconds = durationOf(m.url);
                byte[] ld = sub(af, 2);
                if (m.url == null && ld != null && ld.length > 0)
                    m.seconds = Math.max(1, ld.length / 2500);
            }
        } else if (m.msgType == QuanemexProto.MSG_TYPE_REVOCATION) { // 撤回: f15 = 被撤回的 msgId
            m.display = QuanemexProto.DISPLAY_REVOCATION;
            m.revokedMsgId = (int) num(f, 15);
        } else if (m.msgType == QuanemexProto.MSG_TYPE_SERVICE) { // 服务消息 JSON(可能 base64 编码)
            byte[] sd = sub(f, 14);
            if (sd != null) {
                // Field 14 may hold the JSON directly or base64 text; it is decoded only when it
                // does not already start with "{".
                String raw = new String(sd, UTF8).trim();
                if (!raw.startsWith("{")) {
                    String decoded = decodeBase64String(raw);
                    if (decoded != null) raw = decoded;
                }
                parseServiceData(m, raw);
            }
        } else if (m.msgType == QuanemexProto.MSG_TYPE_TEXT) { // 文本
            // Decrypted text is never sniffed for base64, so plain messages that happen to look
            // like base64 after decryption keep their text.
            String dec = QuanemexCrypto.decrypt(m.text);
            boolean wasCipher = dec != null;
            if (wasCipher) m.text = dec;
            parseLegacyText(m);
            if (m.display == QuanemexProto.DISPLAY_TEXT && !wasCipher) decodeBase64Text(m);
        }
        return m;
    }

    /** 未加密的长 base64 文本：识别成图片、服务 JSON 或旧式链接 */
    private static void decodeBase64Text(ChatMsg m) {
        // Only unencrypted text of 64 or more characters whose characters, with whitespace
        // removed, are all in the base64 alphabet is tried. It becomes an image data URL that
        // keeps the original body, a service message, or a legacy link. Texts over 256 characters
        // that match none of these become display 15; shorter ones keep their text.
        String text = m.text;
        if (text == null || text.length() < 64) return;
        // Whitespace is removed before the alphabet check, so base64 wrapped over several lines
        // still matches.
        String body = text.replaceAll("\\s", "");
        if (!body.matches("[A-Za-z0-9+/=]+")) return; // 普通文本
        byte[] raw;
        try { raw = Base64.decode(body, Base64.DEFAULT); } catch (Throwable ig) { return; }
        String mime = imageMime(raw);
        // The url reuses the received body instead of encoding the bytes again, so it is exactly
        // as long as the text was without whitespace.
        if (mime != null) { // 图片 → data URL
            m.display = QuanemexProto.DISPLAY_IMAGE;
            m.url = "data:" + mime + ";base64," + body;
            m.text = null;
            return;
        }
        // The decoded bytes are tried as text: JSON that mentions a service type goes to
        // parseServiceData, and text containing "?serviceType=" goes to the legacy parser.
        String s = new String(raw, UTF8);
        if (s.startsWith("{") && (s.contains("service_type") || s.contains("serviceType"))) {
            parseServiceData(m, s);
            if (m.display != QuanemexProto.DISPLAY_TEXT) m.text = null;
            return;
        }
        if (s.contains("?serviceType=")) {
            m.text = s;
            parseLegacyText(m);
            return;
        }
        // Measured on the text before the legacy branch could change it; only long unrecognised
        // blobs are replaced, and the first 48 characters go to NeccLog.
        if (m.text != null && m.text.length() > 256) {
            NeccLog.write("[ic] 未识别base64 len=" + text.length() + " 头=" + text.substring(0, Math.min(48, text.length())));
            m.display = 15;
            m.text = "[暂不支持的消息]";
        }
    }

    /** base64 编码的 JSON 解码；不是则返回 null */
    private static String decodeBase64String(String s) {
        // Needs at least 16 base64 characters after whitespace is removed, and returns the result
        // only when the decoded text starts with "{"; otherwise it returns null and the caller
        // keeps the raw string.
        if (s == null) return null;
        s = s.replaceAll("\\s", "");
        if (s.length() < 16 || !s.matches("[A-Za-z0-9+/=]+")) return null;
        try {
            String out = new String(Base64.decode(s, Base64.DEFAULT), UTF8);
            return out.startsWith("{") ? out : null;
        } catch (Throwable ig) {
            return null;
        }
    }

    /** 按字节头识别图片格式；非图片返回 null */
    private static String imageMime(byte[] b) {
        // Needs 12 bytes because the WEBP check reads up to index 11. JPEG is recognised by its
        // first 2 bytes and PNG by its first 4.
        if (b == null || b.length < 12) return null;
        if ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        return null;
    }

    /** 服务 JSON 映射到消息展示 */
    static void parseServiceData(ChatMsg m, String json) {
        // Takes the type from service_type, or from serviceType when the first key is missing. The
        // fields come from content when it is an object, otherwise from the top level. A parse
        // exception is logged and leaves whatever was already set on m.
        if (json == null) return;
        try {
            JSONObject o = new JSONObject(json);
            String st = o.optString("service_type", o.optString("serviceType", ""));
            m.serviceType = st;
            JSONObject c = o.optJSONObject("content");
            if ("message".equals(st) && c != null) {
                String mt = c.optString("message_type", "");
                // A message_type ending in "file" selects the file block and any other value the
                // link block. When that block is missing, the fields are read from content itself.
                JSONObject inner = c.optJSONObject(mt.endsWith("file") ? "file_message_content" : "url_message_content");
                if (inner != null) c = inner;
                if (mt.endsWith("file")) {
                    m.display = QuanemexProto.DISPLAY_FILE;
                    m.url = c.optString("url", null);
                    m.name = c.optString("name", null);
                    // size falls back to suffix_url and then to "0"; a value that does not parse
                    // as a whole number becomes 0 through parseLong.
                    m.size = parseLong(c.optString("size", c.optString("suffix_url", "0")));
                } else { // 链接卡片
                    m.display = QuanemexProto.DISPLAY_URL;
                    m.url = c.optString("image_url", c.optString("url", null));
                    m.name = c.optString("title", null);
                    m.text = c.optString("intro", null);
                }
                return;
            }
            // After this step o is the content object if there is one, so the branches below read
            // the same keys in either layout.
            if (c != null) o = c;
            if ("image".equals(st)) {
                m.display = QuanemexProto.DISPLAY_IMAGE;
                m.url = o.optString("url", null);
            } else if ("file".equals(st)) {
                m.display = QuanemexProto.DISPLAY_FILE;
                m.url = o.optString("url", null);
                m.thumb = o.optString("thumb", null);
                m.name = o.optString("name", null);
                m.size = parseLong(o.optString("size", "0"));
            } else if ("video".equals(st)) {
                m.display = QuanemexProto.DISPLAY_VIDEO;
                m.url = o.optString("url", null);
                m.thumb = o.optString("thumb", null);
                m.name = o.optString("name", null);
                m.size = parseLong(o.optString("size", "0"));
            } else if ("location".equals(st)) {
                m.display = QuanemexProto.DISPLAY_LOCATION;
                m.url = o.optString("url", null);
                m.lat = o.optDouble("latitude", 0);
                m.lng = o.optDouble("longitude", 0);
                m.name = o.optString("name", null);
                m.address = o.optString("address", null);
            } else if ("alarm-sos".equals(st)) { // 紧急求助
                m.display = QuanemexProto.DISPLAY_SOS;
                m.text = o.optString("info", "紧急求助");
                m.name = o.optString("user_nick", null);
                m.address = o.optString("addr", null);
                m.lat = o.optDouble("latitude", 0);
                m.lng = o.optDouble("longitude", 0);
            } else if ("session-member-change".equals(st)) { // 入群/退群通知
                m.display = QuanemexProto.DISPLAY_MEMBER_CHANGE;
                m.text = memberChangeText(o);
            } else if ("poke".equals(st)) {
                m.display = QuanemexProto.DISPLAY_POKE;
            } else if ("qrcode".equals(st)) {
                m.display = QuanemexProto.DISPLAY_QR;
                m.name = o.optString("name", null);
            } else {
                // Unknown types become display 15. The dump "type_json" is shown when it is 200
                // characters or fewer; longer dumps are logged by length and shown as a bracketed
                // type name.
                m.display = 15;
                String dump = st + "_" + o;
                if (dump.length() > 200) {
                    NeccLog.write("[ic] 未知服务消息 type=" + st + " len=" + dump.length());
                    m.text = "[" + (st.isEmpty() ? "未知消息" : st) + "]";
                } else m.text = dump;
            }
        } catch (Exception e) {
            Log.w(TAG, "serviceData 解析失败", e);
        }
    }

    /** 成员变动：昵称列表 + 加入/退出 */
    private static String memberChangeText(JSONObject o) {
        // Nicks are joined with "、" and any action other than "exit" reads as joining. Example:
        // nicks ["A","B"] with action "exit" give "A、B 退出了群聊".
        String act = o.optString("action", "");
        JSONArray nicks = o.optJSONArray("member_nicks");
        StringBuilder sb = new StringBuilder();
        if (nicks != null) for (int i = 0; i < nicks.length(); i++) {
            if (sb.length() > 0) sb.append("、");
            sb.append(nicks.optString(i));
        }
        return sb + ("exit".equals(act) ? " 退出了群聊" : " 加入了群聊");
    }

    /** 旧式文本：包裹的图片地址，或 "前缀?serviceType=...&k=v" 形式的文件/视频/位置 */
    static void parseLegacyText(ChatMsg m) {
        // Two legacy forms are handled: a url wrapped between EXT_START and EXT_END, and
        // "prefix?serviceType=…&k=v" links. Text that matches neither, or has an unknown service
        // type, is left unchanged.
        String text = m.text;
        if (text == null) return;
        if (text.startsWith(QuanemexProto.EXT_START) && text.endsWith(QuanemexProto.EXT_END)) {
            m.display = QuanemexProto.DISPLAY_IMAGE;
            // The cut lengths 10 and 9 must equal the lengths of EXT_START and EXT_END, or the url
            // gains or loses characters at its ends.
            m.url = text.substring(10, text.length() - 9);
            m.text = null;
            return;
        }
        // Parameters are split on "&" and on each first "="; pairs with no key are skipped. Names
        // and addresses are base64-decoded through b64. The part before "?" is the thumb for
        // videos and the url for locations, and files ignore it.
        int q = text.indexOf("?serviceType=");
        if (q < 0) return;
        String prefix = text.substring(0, q);
        Map<String, String> params = new HashMap<>();
        for (String kv : text.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) params.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        String st = params.get("serviceType");
        if (st == null) return;
        m.serviceType = st;
        if ("file".equals(st)) {
            m.display = QuanemexProto.DISPLAY_FILE;
            m.url = params.get("fileUrl");
            m.name = b64(params.get("fileName"));
            m.size = parseLong(params.get("fileSize"));
        } else if ("video".equals(st)) {
            m.display = QuanemexProto.DISPLAY_VIDEO;
            m.url = params.get("fileUrl");
            m.name = b64(params.get("fileName"));
            m.size = parseLong(params.get("fileSize"));
            m.thumb = prefix;
        } else if ("location".equals(st)) {
            m.display = QuanemexProto.DISPLAY_LOCATION;
            m.url = prefix;
            m.lat = parseDouble(params.get("latitude"));
            m.lng = parseDouble(params.get("longitude"));
            m.name = b64(params.get("name"));
            m.address = b64(params.get("address"));
        } else {
            return;
        }
        m.text = null;
    }

    /** 语音时长：url 里的 duration=，或文件名末尾 _<秒> */
    private static int durationOf(String url) {
        // Example: a url containing "duration=12&" gives 12. Without that, ".../voice_15?x=1"
        // becomes "voice_15" once the query is cut and gives 15. Text after the last underscore
        // must parse fully as an integer, otherwise the result is 0.
        if (url == null) return 0;
        int i = url.indexOf("duration=");
        if (i >= 0) {
            int j = i + 9;
            while (j < url.length() && Character.isDigit(url.charAt(j)))
                j++;
            try {
                return Integer.parseInt(url.substring(i + 9, j));
            } catch (Exception ig) { /* 再按文件名取 */ }
        }
        // This fallback also runs when "duration=" is followed by no digits, because parsing the
        // empty string throws.
        String fn = url.substring(url.lastIndexOf('/') + 1);
        int q = fn.indexOf('?');
        if (q >= 0) fn = fn.substring(0, q);
        int u = fn.lastIndexOf('_');
        if (u < 0) return 0;
        try {
            return Integer.parseInt(fn.substring(u + 1));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null or empty input unchanged and returns the original string when decoding throws,
     * so a value that is not base64 is shown as it is.
     */
    private static String b64(String s) {
        if (s == null || s.isEmpty()) return s;
        try {
            return new String(Base64.decode(s, Base64.DEFAULT), UTF8);
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Null or bad input gives 0 because Long.parseLong throws NumberFormatException, which is
     * caught here.
     */
    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Null input throws NullPointerException and bad input throws NumberFormatException; both are
     * caught and give 0.
     */
    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /** 从对讲包(f12.8.2)取出语音帧交给播放 */
    private void playPtt(ChatMsg cm, byte[] fragPayload) {
        // fragPayload is the message's field 12. The audio is field 8 inside it and the frame
        // bytes are field 2 inside that; a missing or empty level stops here without playing
        // anything.
        if (fragPayload == null) return;
        byte[] audio = sub(new QuanemexProto.Reader(fragPayload).readAll(), 8);
        if (audio == null) return;
        byte[] frame = sub(new QuanemexProto.Reader(audio).readAll(), 2);
        if (frame == null || frame.length <= 0) return;
        pumpFrames(cm == null ? 0 : cm.sessionId, cm == null ? 0 : cm.msgId, frame);
    }

    /** 拆帧：每帧 [marker, len] 或 bit7 置位时 [marker, lenHi, lenLo]，后跟数据 */
    private void pumpFrames(long sessionId, long msgId, byte[] frame) {
        // Each emitted array starts with the marker byte and then holds the data without the
        // length bytes. Example: 05 03 a b c gives [05 a b c]. 85 01 00 followed by 256 bytes
        // gives a 257-byte array that starts with 85. A length of 0 or a truncated frame stops the
        // loop and drops the rest.
        final Listener l = listener;
        if (l == null) return;
        int i = 0;
        while (i + 2 <= frame.length) {
            int b = frame[i] & 0xFF, sz;
            if ((b & 0x80) != 0) {
                // A long header needs three bytes; when only two remain, the loop stops instead of
                // reading past the end.
                if (i + 3 > frame.length) break;
                sz = ((frame[i + 1] & 0xFF) << 8) | (frame[i + 2] & 0xFF);
                i += 3;
            } else {
                sz = frame[i + 1] & 0xFF;
                i += 2;
            }
            // i already points past the header, so this check covers the data bytes alone.
            if (sz <= 0 || i + sz > frame.length) break;
            byte[] mf = new byte[1 + sz];
            mf[0] = (byte) b;
            System.arraycopy(frame, i, mf, 1, sz);
            l.onPttFrame(sessionId, msgId, mf);
            i += sz;
        }
    }

    /**
     * One group-search hit filled by handleGroup case 1: id from field 1, name 4, number 5,
     * description 9, members 17.
     */
    public static final class GroupResult {
        public long id; public int members; public String number = "", name = "", desc = "";
    }

    /**
     * Used for both group invites and join requests. For join requests inviterId holds the
     * applicant. groupName is left empty by both parsers.
     */
    public static final class GroupInvite {
        public long created, groupId, inviterId;
        public int status;
        public String detail = "", groupName = "", nick = "";
    }

    /**
     * Filled by parseGroupRsp from fields 1, 3, 4 and 6 of each member record; online is not set
     * there.
     */
    public static final class Member {
        public boolean online; public String remark; public int shutup; public int type; public long userId;
    }

    /**
     * Friend record from handleFriend case 0. nick, number and avatar are copied from the card
     * with the same user id in that reply.
     */
    public static final class Friend {
        public int status; public long userId; public String remark = "", desc = "", nick = "", number = "", avatar = "";
    }

    /**
     * Friend request from handleFriend case 2; detail is the request text from field 3.
     */
    public static final class FriendInvite {
        public long created, inviterId;
        public int status;
        public String detail = "";
        public String nick = "", number = "";
    }

    /**
     * Device record from handleDevices. battery stays -1 unless the JSON in field 9 carries
     * battery or power.
     */
    public static final class Device {
        public long created;
        public int state, status, type;
        public long userId;
        public String imei = "", product = "", version = "";
        public int battery = -1;
    }

    /**
     * Profile card. parseUserInfos fills its strings and leaves them empty when fields are
     * missing.
     */
    public static final class UserInfo {
        public long userId; public String number = "", nick = "", avatar = "";
    }

    /** 解用户名片列表：idField 为名片所在字段号 */
    private static Map<Long, UserInfo> parseUserInfos(List<Field> pf, int idField) {
        // Every card uses 1 for the id, 2 for the number, 4 for the nick and 5 for the avatar;
        // only the outer field number differs by reply (2, 1 or 3). Cards with id 0 are skipped,
        // and a repeated id keeps the later card.
        Map<Long, UserInfo> res = new HashMap<>();
        for (Field fd : pf) {
            if (fd.id != idField || fd.bytes == null) continue;
            List<Field> cf = new QuanemexProto.Reader(fd.bytes).readAll();
            UserInfo u = new UserInfo();
            u.userId = num(cf, 1);
            if (u.userId == 0) continue;
            byte[] number = sub(cf, 2), nick = sub(cf, 4), av = sub(cf, 5);
            u.number = number == null ? "" : new String(number, UTF8);
            u.nick = nick == null ? "" : new String(nick, UTF8);
            u.avatar = av == null ? "" : new String(av, UTF8);
            res.put(u.userId, u);
        }
        return res;
    }

    /**
     * Logs the text and posts it as onContactAction; used for the friend results.
     */
    private void emitContact(String msg) { logLine(msg); final Listener l = listener; if (l != null) main.post(() -> l.onContactAction(msg)); }

    /**
     * cmdId matches the group command of the request, and each reply keeps its data in its own
     * field number. Lists that carry no group id are credited to the group stored by the matching
     * request method.
     */
    private void handleGroup(int cmdId, long code, byte[] bytes) {
        if (bytes == null) return;
        List<Field> pf = new QuanemexProto.Reader(bytes).readAll();
        switch (cmdId) {
            case 1: { // 搜群
                byte[] res = sub(pf, 4);
                List<GroupResult> groups = new ArrayList<>();
                // Each result is a field 1 entry inside field 4; entries without bytes are
                // skipped.
                if (res != null) for (Field fd : new QuanemexProto.Reader(res).readAll()) {
                    if (fd.id != 1 || fd.bytes == null) continue;
                    List<Field> gf = new QuanemexProto.Reader(fd.bytes).readAll();
                    GroupResult g = new GroupResult();
                    g.id = num(gf, 1);
                    byte[] n = sub(gf, 4), no = sub(gf, 5), ds = sub(gf, 9);
                    g.name = n == null ? "" : new String(n, UTF8);
                    g.number = no == null ? "" : new String(no, UTF8);
                    g.desc = ds == null ? "" : new String(ds, UTF8);
                    g.members = (int) num(gf, 17);
                    groups.add(g);
                }
                logLine("搜群 " + groups.size() + " 个");
                final Listener l = listener;
                if (l != null) main.post(() -> l.onGroupSearch(groups));
                break;
            }
            case 2: { // 建群
                // On success the created group is parsed from field 6. Group info and the session
                // list are then fetched, so the new group shows up with its name.
                if (code != 0) { emitAction("建群失败：" + resultText((int) code)); break; }
                byte[] g = sub(pf, 6);
                if (g == null) { emitAction("建群没有回执"); break; }
                long gid = parseGroupRsp(g, true);
                logLine("建群成功 group=" + gid);
                if (gid != 0) {
                    emitAction("群已创建");
                    requestGroupInfo(gid);
                    sendGetSessions();
                }
                break;
            }
            // Answers both changeGroup and requestChangeBurstType. The cached attributes are not
            // updated here; a later group-info reply refreshes them.
            case 3:
                logLine("改群属性 result=" + code);
                emitAction(code == 0 ? "群设置已更新" : "群设置失败：" + resultText((int) code));
                break;
            case 4: { // 群信息
                // A reply without field 11 is ignored and leaves the caches unchanged.
                byte[] g = sub(pf, 11); if (g == null) return;
                parseGroupRsp(g, true); break;
            }
            case 5: { // 在线成员：f13 里的 f1 可能是单个数，也可能是打包的 varint 列表
                byte[] online = sub(pf, 13);
                List<Long> users = new ArrayList<>();
                int count = 0;
                // Example: packed bytes 96 01 05 decode to 150 and 5, so count is 2 and both ids
                // are listed. Ids of 0 add to the count but are not listed.
                if (online != null) for (Field fd : new QuanemexProto.Reader(online).readAll()) {
                    if (fd.id != 1) continue;
                    if (fd.bytes == null) {
                        count++;
                        if (fd.num > 0) users.add(fd.num);
                        continue;
                    }
                    byte[] packed = fd.bytes;
                    int p = 0;
                    while (p < packed.length) {
                        long v = 0;
                        int shift = 0;
                        while (p < packed.length) {
                            byte b = packed[p++];
                            v |= (long) (b & 0x7f) << shift;
                            shift += 7;
                            if ((b & 0x80) == 0) break;
                        }
                        count++;
                        if (v > 0) users.add(v);
                    }
                }
                // With no group recorded (0) nothing is posted. Otherwise the count and ids go out
                // in one main-looper task.
                long gid = pendingOnlineGroup;
                int n = count;
                final Listener l = listener;
                if (gid != 0 && l != null) main.post(() -> {
                    l.onGroupOnline(gid, n);
                    l.onOnlineUsers(users, gid);
                });
                break;
            }
            // On success the group is taken from field 15.1 and its info is fetched again, so
            // member changes reach the UI.
            case 6: { // 改成员结果
                if (code != 0) { emitAction("成员设置失败：" + resultText((int) code)); break; }
                byte[] mr = sub(pf, 15);
                long gid = mr != null ? num(new QuanemexProto.Reader(mr).readAll(), 1) : 0;
                emitAction("成员设置已更新");
                if (gid != 0) requestGroupInfo(gid);
                break;
            }
            // Cards are cached first so nickOf and avatarOf return the new values by the time
            // onUserInfos runs.
            case 8: { // 成员资料
                byte[] info = sub(pf, 19); if (info == null) return;
                Map<Long, UserInfo> users = parseUserInfos(new QuanemexProto.Reader(info).readAll(), 1);
                cacheUsers(users);
                List<UserInfo> list = new ArrayList<>(users.values());
                logLine("成员资料 " + list.size() + " 条");
                final Listener l = listener;
                if (l != null) main.post(() -> l.onUserInfos(list));
                break;
            }
            case 9:
                emitAction(code == 0 ? "已移出成员" : "移出失败 " + code); break;
            case 10:
                emitAction(code == 0 ? "群已解散" : "解散失败：" + resultText((int) code)); break;
            // Field 27 holds both user cards (field 3) and invites (field 2), so it is read twice:
            // once for names and once for invites.
            case 11: { // 群邀请列表
                byte[] gi = sub(pf, 27); if (gi == null) return;
                List<GroupInvite> invites = new ArrayList<>();
                Map<Long, UserInfo> nm = parseUserInfos(new QuanemexProto.Reader(gi).readAll(), 3);
                cacheUsers(nm);
                for (Field fd : new QuanemexProto.Reader(gi).readAll()) {
                    if (fd.id != 2 || fd.bytes == null) continue;
                    List<Field> cf = new QuanemexProto.Reader(fd.bytes).readAll();
                    GroupInvite inv = new GroupInvite();
                    inv.inviterId = num(cf, 1); inv.groupId = num(cf, 2); inv.status = (int) num(cf, 3); inv.created = num(cf, 4);
                    UserInfo u = nm.get(inv.inviterId);
                    if (u != null) inv.nick = u.nick;
                    inv.groupName = "";
                    invites.add(inv);
                }
                final Listener l = listener;
                if (l != null) main.post(() -> l.onGroupInvites(invites)); break;
            }
            // A reply carrying field 30 fetches the invite list again instead of showing a result
            // note.
            case 12:
                if (sub(pf, 30) != null) requestGroupInvites();
                else emitAction(code == 0 ? "邀请已发出" : "邀请失败：" + resultText((int) code)); break;
            // A session refresh follows success because an accepted invite adds a group session.
            case 13:
                emitAction(code == 0 ? "已处理群邀请" : "群邀请处理失败：" + resultText((int) code));
                if (code == 0) sendGetSessions();
                break;
            // Same two-pass layout as case 11, with an extra detail text in field 4 and the time
            // in field 5.
            case 14: { // 加群申请列表
                byte[] ga = sub(pf, 35); if (ga == null) return;
                List<GroupInvite> joins = new ArrayList<>();
                Map<Long, UserInfo> nm = parseUserInfos(new QuanemexProto.Reader(ga).readAll(), 3);
                cacheUsers(nm);
                for (Field fd : new QuanemexProto.Reader(ga).readAll()) {
                    if (fd.id != 2 || fd.bytes == null) continue;
                    List<Field> cf = new QuanemexProto.Reader(fd.bytes).readAll();
                    GroupInvite inv = new GroupInvite();
                    inv.inviterId = num(cf, 1); inv.groupId = num(cf, 2); inv.status = (int) num(cf, 3);
                    byte[] det = sub(cf, 4); inv.detail = det == null ? "" : new String(det, UTF8);
                    inv.created = num(cf, 5);
                    UserInfo u = nm.get(inv.inviterId); if (u != null) inv.nick = u.nick;
                    inv.groupName = ""; joins.add(inv);
                }
                final Listener l = listener;
                if (l != null) main.post(() -> l.onGroupJoins(joins)); break;
            }
            case 15:
                emitAction(code == 0 ? "加群申请已发送" : "加群失败：" + resultText((int) code)); break;
            case 16:
                emitAction(code == 0 ? "已处理加群申请" : "加群申请处理失败：" + resultText((int) code)); break;
            case 17: { // 群广播：带 f44 是状态通知，否则是请求结果
                // Each field 1 entry updates both broadcast caches and posts its own
                // onGroupBroadcast call.
                byte[] gb = sub(pf, 44);
                if (gb != null) {
                    for (Field fd : new QuanemexProto.Reader(gb).readAll()) {
                        if (fd.id != 1 || fd.bytes == null) continue;
                        List<Field> cf = new QuanemexProto.Reader(fd.bytes).readAll();
                        long groupId = num(cf, 1), operatorId = num(cf, 2);
                        int status = (int) num(cf, 3);
                        gBroadcast.put(groupId, status); gBroadcastId.put(groupId, operatorId);
                        logLine("群广播通知 group=" + groupId + " status=" + status + " by=" + operatorId);
                        final Listener l = listener;
                        if (l != null) main.post(() -> l.onGroupBroadcast(groupId, status, operatorId));
                    }
                } else {
                    logLine("群广播请求 result=" + code);
                    emitAction(code == 0 ? "广播设置已生效" : "广播设置失败：" + resultText((int) code));
                } break; }
            case 18: { // 黑名单
                // Each entry is a record whose field 1 is the user id; ids of 0 are dropped. The
                // group comes from pendingLogGroup.
                byte[] blacklist = sub(pf, 46);
                List<Long> list = new ArrayList<>();
                if (blacklist != null) for (Field fd : new QuanemexProto.Reader(blacklist).readAll()) {
                    if (fd.id != 1 || fd.bytes == null) continue;
                    long u = num(new QuanemexProto.Reader(fd.bytes).readAll(), 1);
                    if (u != 0) list.add(u);
                }
                long gid = pendingLogGroup;
                final Listener l = listener;
                if (l != null) main.post(() -> l.onGroupBlacklist(gid, list)); break;
            }
            case 20: { // 群变更记录
                byte[] lg = sub(pf, 51); List<String> items = new ArrayList<>();
                if (lg != null) for (Field fd : new QuanemexProto.Reader(lg).readAll()) {
                    if (fd.id != 1 || fd.bytes == null) continue;
                    List<Field> cf = new QuanemexProto.Reader(fd.bytes).readAll();
                    long uid = num(cf, 2), t = num(cf, 4); int at = (int) num(cf, 3);
                    // Times are seconds, shown as "MM-dd HH:mm" in the device time zone; a time of
                    // 0 or less leaves that part empty.
                    items.add((t > 0 ? new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(t * 1000)) : "")
                            + "  用户" + uid + "  变动类型 " + at);
                }
                long gid = pendingLogGroup; final Listener l = listener;
                if (l != null) main.post(() -> l.onGroupChangeLog(gid, items)); break;
            }
            case 21: { // 群公告
                byte[] np = sub(pf, 53); if (np == null) return;
                // Notices are field 3 of each field 2 record inside field 53.2. If there are no
                // such records, field 3 of the array itself is taken as a single notice.
                byte[] array = sub(new QuanemexProto.Reader(np).readAll(), 2);
                List<String> lines = new ArrayList<>();
                if (array != null) {
                    for (Field fd : new QuanemexProto.Reader(array).readAll()) {
                        if (fd.id != 2 || fd.bytes == null) continue;
                        byte[] n = sub(new QuanemexProto.Reader(fd.bytes).readAll(), 3); // content
                        if (n != null) lines.add(new String(n, UTF8));
                    }
                    if (lines.isEmpty()) {
                        byte[] n = sub(new QuanemexProto.Reader(array).readAll(), 3);
                        if (n != null) lines.add(new String(n, UTF8));
                    }
                }
                long gid = pendingNoticeGroup; final Listener l = listener;
                if (l != null) main.post(() -> l.onGroupNotices(gid, lines)); break;
            }
            case 22:
                emitAction(code == 0 ? "公告已发布" : "发布失败 " + code); break;
            default:
                break;
        }
    }

    /**
     * Lists are read with user cards in field 3 of the same block, so names are filled without
     * another request.
     */
    private void handleFriend(int cmdId, long code, byte[] bytes) {
        if (bytes == null) return;
        List<Field> pf = new QuanemexProto.Reader(bytes).readAll();
        switch (cmdId) {
            case 0: { // 好友列表
                byte[] out = sub(pf, 2); if (out == null) return;
                List<Field> arr = new QuanemexProto.Reader(out).readAll();
                Map<Long, UserInfo> users = parseUserInfos(arr, 3);
                cacheUsers(users);
                List<Friend> list = new ArrayList<>();
                for (Field fd : arr) {
                    if (fd.id != 2 || fd.bytes == null) continue;
                    List<Field> cf = new QuanemexProto.Reader(fd.bytes).readAll();
                    Friend fr = new Friend();
                    fr.userId = num(cf, 1); if (fr.userId == 0) continue;
                    fr.status = (int) num(cf, 2);
                    byte[] rm = sub(cf, 3), ds = sub(cf, 5);
                    fr.remark = rm == null ? "" : new String(rm, UTF8);
                    fr.desc = ds == null ? "" : new String(ds, UTF8);
                    UserInfo u = users.get(fr.userId);
                    if (u != null) { fr.nick = u.nick; fr.number = u.number; fr.avatar = u.avatar; }
                    list.add(fr);
                }
                logLine("好友 " + list.size() + " 个");
                final Listener l = listener; if (l != null) main.post(() -> l.onFriends(list)); break;
            }
            case 2: { // 好友申请列表
                byte[] out = sub(pf, 6); if (out == null) return;
                List<Field> bf = new QuanemexProto.Reader(out).readAll();
                Map<Long, UserInfo> users = parseUserInfos(bf, 3);
                cacheUsers(users);
                List<FriendInvite> invites = new ArrayList<>();
                for (Field fd : bf) {
                    if (fd.id != 2 || fd.bytes == null) continue;
                    List<Field> it = new QuanemexProto.Reader(fd.bytes).readAll();
                    FriendInvite inv = new FriendInvite();
                    inv.inviterId = num(it, 1); if (inv.inviterId == 0) continue;
                    byte[] nm = sub(it, 3); inv.detail = nm == null ? "" : new String(nm, UTF8);
                    inv.status = (int) num(it, 4);
                    inv.created = num(it, 5);
                    UserInfo u = users.get(inv.inviterId);
                    if (u != null) { inv.nick = u.nick; inv.number = u.number; }
                    invites.add(inv);
                }
                logLine("好友申请 " + invites.size() + " 条");
                final Listener l = listener; if (l != null) main.post(() -> l.onFriendInvites(invites)); break;
            }
            // The request result is shown through emitContact; the friend lists are not fetched.
            case 3: emitContact(code == 0 ? "好友申请已发出" : "申请失败：" + resultText((int) code)); break;
            // Both lists are fetched again after any answer, whether it succeeded or not.
            case 4: emitContact(code == 0 ? "已处理好友申请" : "好友申请处理失败：" + resultText((int) code));
                requestFriendInvites(); requestFriends(); break;
            // These commands carry no result note here; each one only makes both lists be fetched
            // again.
            case 5:
            case 9:
            case 12: requestFriendInvites(); requestFriends(); break;
            case 6: emitContact(code == 0 ? "已删除好友" : "删除失败：" + resultText((int) code)); if (code == 0) requestFriends(); break;
            default: break;
        }
    }

    /**
     * Command 0 carries a single notice in field 3.1 and command 1 a list of field 2 texts inside
     * field 5. An empty result posts nothing.
     */
    private void handleSystem(int cmdId, long code, byte[] bytes) {
        if (bytes == null) return;
        List<Field> pf = new QuanemexProto.Reader(bytes).readAll();
        List<String> lines = new ArrayList<>();
        if (cmdId == 0) { // f3 = {f1 文本}
            byte[] item = sub(pf, 3);
            if (item != null) { byte[] txt = sub(new QuanemexProto.Reader(item).readAll(), 1); if (txt != null) lines.add(new String(txt, UTF8)); }
        } else if (cmdId == 1) { // f5 里的每个 f2 是一条文本
            byte[] data = sub(pf, 5); if (data == null) return;
            for (Field fd : new QuanemexProto.Reader(data).readAll()) if (fd.id == 2 && fd.bytes != null) lines.add(new String(fd.bytes, UTF8));
        }
        if (lines.isEmpty()) return;
        logLine("系统通知 " + lines.size() + " 条");
        final Listener l = listener; if (l != null) main.post(() -> l.onSystemNotices(lines));
    }

    /**
     * Devices are field 1 entries inside the field 78 of the login-service reply. All string
     * fields default to empty.
     */
    private void handleDevices(List<Field> sf) {
        byte[] data = sub(sf, 78);
        if (data == null) return;
        List<Device> devices = new ArrayList<>();
        for (Field fd : new QuanemexProto.Reader(data).readAll()) {
            if (fd.id != 1 || fd.bytes == null) continue;
            List<Field> df = new QuanemexProto.Reader(fd.bytes).readAll();
            Device d = new Device();
            byte[] imei = sub(df, 1), product = sub(df, 3), version = sub(df, 8);
            d.imei = imei == null ? "" : new String(imei, UTF8);
            d.product = product == null ? "" : new String(product, UTF8);
            d.version = version == null ? "" : new String(version, UTF8);
            d.type = (int) num(df, 4);
            d.state = (int) num(df, 2);
            d.status = (int) num(df, 7);
            d.userId = num(df, 5);
            d.created = num(df, 15);
            byte[] extra = sub(df, 9); // JSON 附加信息，取电量
            if (extra != null) {
                try {
                    JSONObject o = new JSONObject(new String(extra, UTF8));
                    // battery is tried first, then power, then -1; JSON that does not parse leaves
                    // battery at -1.
                    d.battery = o.optInt("battery", o.optInt("power", -1));
                } catch (Throwable ig) {}
            }
            devices.add(d);
        }
        logLine("设备 " + devices.size() + " 台");
        final Listener l = listener;
        if (l != null) main.post(() -> l.onDevices(devices));
    }

    /**
     * Maps login result codes to user text; handleLogin treats 102 and 105 as final after the 105
     * retries.
     */
    static String loginErrorText(int code) {
        switch (code) {
            case 100: return "登录失败：IP 被禁止";
            case 101: return "登录失败：账号被禁止";
            case 102: return "密码错误次数过多，请稍后再试";
            case 103: return "登录失败：服务器繁忙";
            case 104: return "登录失败：验证码无效";
            case 105: return "账号或密码错误";
            default: return "登录失败 " + code;
        }
    }

    /**
     * Example: "13812345678" becomes "13***78". Strings of 4 characters or fewer become "***" so
     * no part of them is logged.
     */
    private static String mask(String s) {
        if (s != null && s.length() > 4) return s.substring(0, 2) + "***" + s.substring(s.length() - 2);
        return "***";
    }

    /**
     * Maps group and talk result codes to user text; unknown codes read as "错误 <code>".
     */
    static String resultText(int code) {
        switch (code) {
            case 400: return "群不存在";
            case 401: return "没有权限";
            case 402: return "你不是群主";
            case 403: return "你不是管理员";
            case 404: return "群成员已满";
            case 410: return "有人正在说话";
            case 411: return "对方不在群里";
            case 413: return "对方已是管理员";
            case 414: return "对方在黑名单";
            case 416: return "你已被禁言";
            case 417: return "对方已被禁言";
            case 418: return "对方是群主";
            case 419: return "话权被收回";
            case 421: return "群数量超限";
            default: return "错误 " + code;
        }
    }

    // === 建群 邀请入群 ===
    /** 解群信息回包：f1 群资料，f2/f3 成员；更新群属性缓存并回调，返回 groupId(0=无效) */
    private long parseGroupRsp(byte[] bytes, boolean withMembers) {
        // Group record fields: 1 id, 4 name, 5 numeric number, 6 number text, 7 owner, 9
        // description, 13 public type, 17 members, 19 quality, 22 burst type, 23 shutup. Members
        // are read from repeated fields 2 and 3 of the outer record.
        List<Field> rf = new QuanemexProto.Reader(bytes).readAll();
        byte[] group = sub(rf, 1);
        long gid = 0; int burst = 0, members = 0, public_ = -1, quality = -1, shutup = 0; long ownerId = 0;
        String name = "", desc = "", number = "";
        if (group != null) {
            List<Field> gf = new QuanemexProto.Reader(group).readAll();
            gid = num(gf, 1);
            byte[] n = sub(gf, 4), no = sub(gf, 6);
            members = (int) num(gf, 17);
            burst = (int) num(gf, 22); ownerId = num(gf, 7);
            public_ = (int) num(gf, 13); quality = (int) num(gf, 19); shutup = (int) num(gf, 23);
            byte[] ds = sub(gf, 9);
            desc = ds == null ? "" : new String(ds, UTF8);
            name = n == null ? "" : new String(n, UTF8);
            number = no == null ? "" : new String(no, UTF8);
            // Stored only when positive, so a reply without field 5 keeps the number cached
            // earlier.
            long groupNumber = num(gf, 5);
            if (groupNumber > 0) gNumber.put(gid, groupNumber);
        }
        // A reply without a group id stores nothing and posts nothing; callers use the 0 result to
        // skip their follow-up requests.
        if (gid == 0) return 0;
        gBurst.put(gid, burst); gShutup.put(gid, shutup);
        gPublic.put(gid, public_);
        gQuality.put(gid, quality);
        gOwner.put(gid, ownerId);
        gDesc.put(gid, desc);
        logLine("群 " + gid + " 语音模式=" + burst + " 名称=" + name + " 成员=" + members);
        final Listener l = listener;
        final long gidF = gid; final String nameF = name; final String numberF = number;
        final int membersF = members; final int burstF = burst;
        if (l != null) {
            main.post(() -> l.onGroupInfo(gidF, nameF, numberF, membersF));
            main.post(() -> l.onGroupBurstType(gidF, burstF));
        }
        // Both callers pass true. Members with id 0 are skipped, and onGroupMembers is posted only
        // when at least one member remains.
        if (withMembers) {
            List<Member> ms = new ArrayList<>();
            for (Field fd : rf) {
                if (fd.id != 2 && fd.id != 3) continue;
                if (fd.bytes == null) continue;
                List<Field> mf = new QuanemexProto.Reader(fd.bytes).readAll();
                Member mem = new Member();
                mem.userId = num(mf, 1); if (mem.userId == 0) continue;
                mem.type = (int) num(mf, 3);
                mem.shutup = (int) num(mf, 6);
                byte[] rm = sub(mf, 4);
                mem.remark = rm == null ? "" : new String(rm, UTF8);
                ms.add(mem);
            }
            if (!ms.isEmpty() && l != null) main.post(() -> l.onGroupMembers(gidF, ms));
        }
        return gid;
    }

    /** 建群(cmd=2)：f1 群名, f14 成员* */
    public void requestCreateGroup(String name, long[] userIds) {
        // Fields 2 to 5 are sent with fixed values (1, "", 0, 0) and each member id is a repeated
        // field 14. handleGroup case 2 answers the request.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fStr(req, 1, name);
        QuanemexProto.fNum(req, 2, 1);
        QuanemexProto.fStr(req, 3, "");
        QuanemexProto.fNum(req, 4, 0);
        QuanemexProto.fNum(req, 5, 0);
        if (userIds != null)
            for (long uid : userIds) QuanemexProto.fNum(req, 14, uid);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 5, req.toByteArray());
        logLine("建群 " + name + " 成员=" + (userIds != null ? userIds.length : 0));
        send(QuanemexProto.frame(4, 2, 6, svc.toByteArray(), nextSeq()));
    }

    /** 邀请入群(cmd=12)：{ f1 groupId, f2 userId* } */
    public void requestInvite(long groupId, long[] userIds) {
        // Group command 12; case 12 either fetches the invite list again or shows the result.
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        QuanemexProto.fNum(req, 1, groupId);
        if (userIds != null) for (long uid : userIds) QuanemexProto.fNum(req, 2, uid);
        ByteArrayOutputStream svc = new ByteArrayOutputStream();
        QuanemexProto.fMsg(svc, 28, req.toByteArray());
        logLine("邀请入群 group=" + groupId);
        send(QuanemexProto.frame(4, 12, 6, svc.toByteArray(), nextSeq()));
    }

    /**
     * Logs the text and posts it as onGroupAction; used for all group results.
     */
    private void emitAction(String msg) {
        logLine(msg);
        final Listener l = listener;
        if (l != null) main.post(() -> l.onGroupAction(msg));
    }

    // === 入站帧 ===
    // 16 字节头(前 4 字节为帧长) + protobuf；f1 = {1 svc, 2 cmd, 7 原因, 8 结果码}，业务体在 svc 对应的字段
    private void handle(byte[] buf) {
        // Any frame of 16 bytes or more proves the link is alive, so it updates lastInboundAt and
        // clears pendingAt even when it does not answer the watched request.
        if (buf.length < 16) return;
        lastInboundAt = System.currentTimeMillis();
        pendingAt = 0;
        int len = ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16) | ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
        // The first four bytes are a big-endian length. A value below 16 or beyond the buffer is
        // logged, and the whole buffer is used instead.
        if (len < 16 || len > buf.length) {
            logLine("[ws] 帧长异常 len=" + len + " buf=" + buf.length);
            len = buf.length;
        }
        // Example: a 40-byte frame has 24 bytes of protobuf starting at offset 16.
        List<Field> pf = new QuanemexProto.Reader(buf, 16, len - 16).readAll();
        byte[] packet = sub(pf, 1);
        if (packet == null) return;
        List<Field> bf = new QuanemexProto.Reader(packet).readAll();
        // The packet header gives service 1, command 2, reason text 7 and result 8; a missing
        // result reads as 0.
        int inSvc = (int) num(bf, 1), inCmd = (int) num(bf, 2);
        long code = num(bf, 8);
        byte[] emsg = sub(bf, 7);
        String errMsg = emsg == null ? "" : new String(emsg, UTF8);
        logLine("[ws] ← svc=" + inSvc + " cmd=" + inCmd + " " + len + "B result=" + code + (errMsg.isEmpty() ? "" : " reason=" + errMsg));
        // Each service keeps its payload in field service + 2, so service 1 reads field 3 and
        // service 6 reads field 8.
        switch (inSvc) {
            case 1:
                handleLogin(inCmd, code, sub(pf, 3));
                break;
            case 2:
                handleUser(inCmd, code, sub(pf, 4));
                break;
            case 3:
                handleFriend(inCmd, code, sub(pf, 5));
                break;
            case 4:
                handleGroup(inCmd, code, sub(pf, 6));
                break;
            case 5:
                handleSession(inCmd, code, sub(pf, 7));
                break;
            case 6:
                handleSystem(inCmd, code, sub(pf, 8));
                break;
            default:
                break;
        }
    }

    private void handleLogin(int cmd, long result, byte[] p) {
        // Only records the kick. runLoop then waits 60 s after this connection ends, and the
        // socket is not closed here.
        if (cmd == 2) {
            kickedAt = System.currentTimeMillis();
            logLine("被踢下线：账号在别处登录");
            state("账号在别处登录");
            return;
        }
        if (p == null) return;
        List<Field> sf = new QuanemexProto.Reader(p).readAll();
        // Bind reply. A failure posts its code. A missing state (-1) just fetches the devices
        // again; states 1, 2 and 3 become texts, and any other state reads as not bound.
        if (cmd == 16) { // 绑定设备回包
            int bindState = extState(sub(sf, 61));
            logLine("绑定设备 result=" + result + " state=" + bindState);
            final Listener l = listener;
            if (result != 0) {
                if (l != null) main.post(() -> l.onContactAction("绑定失败（" + result + "）"));
                return;
            }
            if (bindState < 0) { requestDevices(); return; }
            String txt = bindState == 2 ? "绑定成功" : bindState == 1 ? "设备绑定中…" : bindState == 3 ? "设备已锁定" : "设备未绑定";
            if (l != null) main.post(() -> l.onContactAction(txt));
            requestDevices();
            return;
        }
        // Unbind reply. A failure posts its code, and success posts a note and fetches the devices
        // again.
        if (cmd == 18) { // 解绑设备回包
            logLine("解绑设备 result=" + result + " state=" + extState(sub(sf, 67)));
            final Listener l = listener;
            if (result != 0) {
                if (l != null) main.post(() -> l.onContactAction("解绑失败（" + result + "）"));
                return;
            }
            if (l != null) main.post(() -> l.onContactAction("已解除设备绑定"));
            requestDevices();
            return;
        }
        if (cmd == 5) {
            byte[] body = sub(sf, 13);
            // A missing body or a nonzero result is a failure. A 105 tries each alternative below
            // once per client object and returns without stopping. The new values are used by the
            // next sendLogin, when runLoop opens another connection. A 102, or a 105 with no
            // alternative left, sets the refusal text and stops the client.
            if (body == null || result != 0) {
                logLine("登录失败 result=" + result + " account=" + mask(account) + " cc=" + countryCode);
                state(loginErrorText((int) result));
                // 105：先去掉区号的 + 再试
                if (result == 105 && !ccAltTried && countryCode != null
                        && countryCode.startsWith("+")) {
                    // Example: with country code "+1", the first 105 changes it to "1".
                    ccAltTried = true;
                    countryCode = countryCode.substring(1);
                    logLine("105：改用区号 " + countryCode + " 再试一次");
                    return;
                }
                // 仍是 105：把区号数字拼进账号再试一次
                if (result == 105 && !accountPrefixed && countryCode != null
                        && !countryCode.isEmpty()) {
                    // Example: account "5551234" with code "1" becomes "15551234", and the country
                    // code is then sent empty; a third 105 stops the client.
                    accountPrefixed = true;
                    account = countryCode.replaceAll("[^0-9]", "") + account;
                    countryCode = "";
                    logLine("105：改试 区号+号码 作为账号");
                    return;
                }
                // 密码错误次数过多/账号密码错误：停止重连
                if (result == 102 || result == 105) { refusal = loginErrorText((int) result); stop(); }
                return;
            }
            // The token is field 8 of the body and the user record is field 2, laid out like the
            // profile cards.
            List<Field> b = new QuanemexProto.Reader(body).readAll();
            byte[] t = sub(b, 8);
            token = t == null ? null : new String(t, UTF8);
            byte[] user = sub(b, 2);
            if (user != null) {
                List<Field> uf = new QuanemexProto.Reader(user).readAll();
                userId = num(uf, 1);
                byte[] number = sub(uf, 2), nick = sub(uf, 4), av = sub(uf, 5);
                myNumber = number == null ? "" : new String(number, UTF8);
                myNick = nick == null ? "" : new String(nick, UTF8);
                myAvatar = av == null ? "" : new String(av, UTF8);
            }
            logLine("登录成功 userId=" + userId + " 用户ID=" + myNumber + " token=" + (token == null ? "无" : "有"));
            state("已连接");
            // After login: sessions, system notices and friends are fetched, plus the last 20
            // messages of the open session if one is set. Then the heartbeat chain starts,
            // replacing any chain from an earlier connection.
            sendGetSessions(); syncSystemNotices(); requestFriends();
            if (openSessionId != 0) requestMessages(openSessionId, openSessionType, 20);
            scheduleHeartbeat(nextHeartbeatDelay());
        } else if (cmd == 22) { // 设备列表
            handleDevices(sf);
        } else if (cmd == 4) { // 心跳回包：f11.2 = 服务端建议间隔(秒)
            // Example: a suggested 300 s is clamped to 180,000 ms and 10 s to 20,000 ms. With 45
            // s, an active client then beats every 36,000 ms.
            byte[] hb = sub(sf, 11);
            if (hb != null) {
                long itv = num(new QuanemexProto.Reader(hb).readAll(), 2);
                if (itv > 0) {
                    hbInterval = Math.max(20_000, Math.min(180_000, itv * 1000));
                    logLine("心跳间隔 " + hbInterval + "ms");
                    scheduleHeartbeat(nextHeartbeatDelay());
                }
            }
        }
    }

    private volatile long openSessionId;
    private volatile int openSessionType;
    /** 当前打开的会话：登录成功后拉它的消息 */
    public void setOpenSession(long sessionId, int sessionType) {
        // Used at login so that a reconnect fetches again the messages of the conversation the UI
        // has open.
        openSessionId = sessionId;
        openSessionType = sessionType;
    }

    /**
     * Cases follow the session commands: 0 session list, 7 history, 9 user cards, 2 talk right, 3
     * messages and receipts. Other commands are ignored.
     */
    private void handleSession(int cmd, long result, byte[] p) {
        if (p == null) return;
        List<Field> sf = new QuanemexProto.Reader(p).readAll();
        switch (cmd) {
            case 0: { // 会话列表
                // Sessions are field 2 entries inside field 2. After the list is posted, one
                // group-info request goes out per group session, so n groups lead to n requests.
                byte[] ss = sub(sf, 2);
                if (ss == null) return;
                List<Session> sessions = new ArrayList<>();
                for (Field f : new QuanemexProto.Reader(ss).readAll()) {
                    if (f.id != 2 || f.bytes == null) continue;
                    List<Field> s = new QuanemexProto.Reader(f.bytes).readAll();
                    Session session = new Session(num(s, 1), (int) num(s, 2));
                    byte[] lp = sub(s, 8);
                    if (lp != null) session.latest = decodeMsg(lp);
                    sessions.add(session);
                }
                logLine("会话 " + sessions.size() + " 个");
                final Listener l = listener;
                if (l != null) main.post(() -> l.onSessions(sessions));
                for (Session s : sessions) if (s.type == QuanemexProto.SESSION_GROUP) requestGroupInfo(s.id); // 拉群名
                break;
            }

            case 7: { // 历史消息
                byte[] ms = sub(sf, 18);
                if (ms == null) return;
                List<ChatMsg> msgs = new ArrayList<>();
                // The session id comes from the last decoded message, so an empty page is posted
                // with session id 0.
                long last = 0;
                for (Field f : new QuanemexProto.Reader(ms).readAll()) {
                    if (f.id != 1 || f.bytes == null) continue;
                    ChatMsg m = decodeMsg(f.bytes);
                    if (m == null) continue;
                    msgs.add(m);
                    last = m.sessionId;
                }
                final Listener l = listener;
                if (l != null) {
                    long sid = last;
                    main.post(() -> l.onMessages(sid, msgs));
                }
                break;
            }

            // A nonzero result is only logged and nothing is posted to the UI.
            case 9: { // 会话成员资料
                if (result != 0) {
                    logLine("会话用户资料失败 result=" + result);
                    return;
                }
                byte[] info = sub(sf, 23);
                if (info == null) return;
                Map<Long, UserInfo> users = parseUserInfos(new QuanemexProto.Reader(info).readAll(), 1);
                cacheUsers(users);
                List<UserInfo> list = new ArrayList<>(users.values());
                logLine("会话用户资料 " + list.size() + " 条");
                final Listener l = listener;
                if (l != null) main.post(() -> l.onUserInfos(list));
                break;
            }

            // Field 6 answers this client's grab or release; burstRequested is read and cleared so
            // that only the first reply after a grab counts as its answer. A successful grab
            // grants the turn unless one is already held.
            case 2: { // f6 = 抢麦/放麦应答，f7 = 话权通知
                if (QuanemexProto.find(sf, 6) != null) {
                    boolean requested = burstRequested; burstRequested = false;
                    lastBurst = (requested ? "抢麦应答" : "放麦应答") + " " + resultText((int) result);
                    if (!requested) { if (result != 0) logLine("放麦 result=" + result); break; }
                    if (result != 0) {
                        logLine("抢麦失败 result=" + result);
                        note("抢麦失败：" + resultText((int) result));
                        break;
                    }
                    if (!bursting) grantBurst("抢麦成功");
                } else if (QuanemexProto.find(sf, 7) != null) {
                    List<Field> nf = new QuanemexProto.Reader(sub(sf, 7)).readAll();
                    long talker = num(nf, 8);
                    int type = (int) num(nf, 3);
                    lastBurst = "话权通知 type=" + type + " talker=" + talker;
                    logLine("通知：话权 type=" + type + " talker=" + talker);
                    if (type == 10 && talker == userId && !bursting && talkWanted) {
                        grantBurst("轮到我说话了");
                    } else if ((type == 8 || type == 9) && bursting) {
                        bursting = false;
                        final Listener l = listener;
                        if (l != null) main.post(() -> l.onPttActive(userId, false));
                    }
                }
                break;
            }

            case 3: { // 带 f9 是发送回执，否则是消息推送
                // Receipts are paired in FIFO order with the oldest queued send. Field 9.1 gives
                // the server msgId and 9.2 the server time, which replaces the local time when it
                // is positive.
                if (QuanemexProto.find(sf, 9) != null) {
                    byte[] si = sub(sf, 9);
                    ChatMsg m = pendingSend();
                    if (result != 0) {
                        logLine("消息发送失败 result=" + result);
                        note(result == 21 ? "服务器不支持发消息(21)" : "发送失败 " + result);
                        if (m != null) { m.state = 2; final Listener l = listener; if (l != null) main.post(() -> l.onMessageState(m)); }
                        break;
                    }
                    if (m != null && si != null) {
                        List<Field> spf = new QuanemexProto.Reader(si).readAll();
                        m.msgId = (int) num(spf, 1);
                        long rt = num(spf, 2);
                        if (rt > 0) m.created = rt;
                        m.state = 0; // 已发出
                        logLine("已发出 " + m.msgType + " msgId=" + m.msgId);
                        final Listener l = listener; if (l != null) main.post(() -> l.onMessageState(m));
                    }
                } else {
                    // Pushes are decoded through msgDataOf; when no message body is found, the
                    // push is ignored.
                    byte[] data = msgDataOf(sf);
                    if (data == null) return;
                    ChatMsg m = decodeMsg(data);
                    if (m == null) return;
                    List<Field> inner = new QuanemexProto.Reader(data).readAll();

                    final Listener l = listener;
                    if (m.msgType == QuanemexProto.MSG_TYPE_PTT) { // 对讲包
                        int pkgSeq = pttPackageSeq(inner);
                        // Deduplicated per package as "session:msgId:package"; packages with index
                        // 0 are not deduplicated.
                        if (pkgSeq != 0 && !markSeen(seen, m.sessionId + ":" + m.msgId + ":" + pkgSeq)) break;
                        int marker = pttMarker(inner);
                        if (m.senderId != userId && l != null) {
                            // Markers 0 and 3 start a segment and 2 ends one; own packages echoed
                            // back never raise remote-talk callbacks.
                            if (marker == 0 || marker == 3) { // 一段开始
                                logLine("收到对讲 from=" + m.senderId + " msgId=" + m.msgId);
                                main.post(() -> l.onRemoteTalk(m.senderId, true));
                                main.post(() -> l.onOnlineUsers(Collections.singletonList(m.senderId), 0L));
                            } else if (marker == 2) { // 一段结束
                                main.post(() -> l.onRemoteTalk(m.senderId, false));
                            }
                        }
                        // Example: a first package of 25 frames shows 1 s (0.5 rounds up). A
                        // second package of 50 makes 75 frames, which rounds to 2 s.
                        int total = pttFrameCount(inner);
                        String segKey = m.sessionId + ":" + m.msgId;
                        ChatMsg live = liveBursts.get(segKey);
                        if (live == null) { // 本段首包，作为一条消息展示
                            m.pttFrames = total;
                            m.seconds = total > 0 ? Math.max(1, Math.round(total / 50f)) : 0;
                            liveBursts.put(segKey, m);
                            // When more than 80 segments are tracked, all entries are dropped at
                            // once. A later package of a dropped segment is then treated as a
                            // first package.
                            if (liveBursts.size() > 80)
                                liveBursts.clear();
                            if (l != null) main.post(() -> l.onChatMessage(m));
                        } else { // 后续包累加时长
                            live.pttFrames += total;
                            if (live.pttFrames > 0) live.seconds = Math.max(1, Math.round(live.pttFrames / 50f));
                            if (l != null && total > 0) main.post(() -> l.onMessageState(live));
                        }
                        if (marker == 2 || marker == 3) liveBursts.remove(segKey);
                        // Audio is played only for other senders and, when listenCurrentOnly is
                        // set, only for the current session; own packages are shown but not
                        // played.
                        if (m.senderId != userId && (!listenCurrentOnly || m.sessionId == currentSessionId)) playPtt(m, sub(inner, 12));
                    } else {
                        // Other messages are deduplicated as "session:msgId". Every new one with a
                        // positive id gets a read receipt, including this client's own messages
                        // echoed back.
                        if (!markSeen(seen, m.sessionId + ":" + m.msgId)) break;
                        if (l != null) {
                            main.post(() -> l.onChatMessage(m));
                            if (m.senderId != userId) main.post(() -> l.onOnlineUsers(Collections.singletonList(m.senderId), 0L));
                        }
                        if (m.msgId > 0) readMessages(m.sessionId, m.sessionType, m.msgId);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Helpers that return one encoded field as bytes, for nesting requests and for appending body
     * fields in sendMsgData.
     */
    private static byte[] fNumField(int fieldNo, long v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        QuanemexProto.fNum(out, fieldNo, v);
        return out.toByteArray();
    }

    private static byte[] fStrField(int fieldNo, String v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        QuanemexProto.fStr(out, fieldNo, v);
        return out.toByteArray();
    }

    private static byte[] fMsgField(int fieldNo, byte[] v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        QuanemexProto.fMsg(out, fieldNo, v);
        return out.toByteArray();
    }

    /**
     * Returns field 1 of the nested record, or -1 when the record is missing, so callers can tell
     * a missing state from a zero state.
     */
    private static int extState(byte[] inner) {
        if (inner == null) return -1;
        return (int) num(new QuanemexProto.Reader(inner).readAll(), 1);
    }

    /**
     * Removes any pending tick before posting, so only one heartbeat chain runs even when login,
     * setActive and interval replies each reschedule it.
     */
    private void scheduleHeartbeat(long delay) {
        main.removeCallbacks(heartbeat);
        main.postDelayed(heartbeat, delay);
    }

    /** 活跃时按服务端间隔的 4/5 发，非活跃时最多 90s 一次；不低于 20s */
    private long nextHeartbeatDelay() {
        // Examples: active with hbInterval 60,000 gives 48,000 ms; idle with 60,000 gives 60,000;
        // idle with 180,000 gives 90,000; active with 20,000 gives 16,000, which the outer floor
        // raises to 20,000.
        return Math.max(20000L, active ? Math.max(15000L, hbInterval * 4L / 5L) : Math.min(hbInterval, 90000L));
    }
}

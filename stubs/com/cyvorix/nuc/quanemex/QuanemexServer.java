package com.cyvorix.nuc.quanemex;

import static com.cyvorix.nuc.quanemex.QuanemexProto.num;
import static com.cyvorix.nuc.quanemex.QuanemexProto.sub;

import com.cyvorix.nuc.quanemex.QuanemexProto.Field;
import com.cyvorix.nuc.quanemex.QuanemexProto.Reader;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the intercom cloud server (not the real service): a WebSocket server on this
 * machine that answers the frames {@link QuanemexClient} sends, in the form its handle() reads.
 * It keeps its state in memory: accounts (a user id each, the password of the first login), groups
 * (group {@link #GROUP} that every account is in, and those users create), each with its members,
 * messages and talk floor. It answers login, heartbeat, logout, the session list, group info, user
 * cards, message history, messages (a msgId, the sender's receipt, relay to the group's other
 * members), the talk floor (grant, refuse while another holds it, release) and relays the floor
 * holder's talk packages. The section "好友、群管理、设备与通知" answers the rest from what it keeps:
 * users, friends and friend requests, group settings, invites, join requests, notices, blacklist
 * and member change log, bound devices and each user's system notices.
 * Start: {@code java ... com.cyvorix.nuc.quanemex.QuanemexServer [port [host]]} (see README).
 */
public class QuanemexServer extends WebSocketServer {

    /** The one group session, its name, and the result codes the client knows. */
    public static final long GROUP = 1001;
    static final String GROUP_NAME = "对讲组";
    static final int NO_GROUP = 400, BUSY = 410, BAD_LOGIN = 105;
    private static final int HISTORY = 200;

    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<String, Long> uids = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<Long, String> accounts = new HashMap<>();
    private final Map<WebSocket, Long> online = new HashMap<>();
    /** Every group by id; group {@link #GROUP}'s messages as relayed (with msgId), oldest first. */
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final List<byte[]> history;
    private long nextUid = 10001;
    private int nextMsgId = 1;

    public QuanemexServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
        Group g = new Group(GROUP, GROUP_NAME);
        g.publicType = QuanemexProto.PUBLIC_OPEN;
        groups.put(GROUP, g);
        history = g.history;
    }

    /** Starts the server and returns once it listens; {@link #getPort()} is then the bound port. */
    public static QuanemexServer start(String host, int port) throws InterruptedException {
        QuanemexServer s = new QuanemexServer(new InetSocketAddress(host, port));
        s.start();
        s.started.await(10, TimeUnit.SECONDS);
        return s;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : QuanemexClient.PORT;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        QuanemexServer s = start(host, port);
        System.out.println("对讲服务器替身 ws://" + host + ":" + s.getPort() + "/ （Ctrl-C 结束）");
        Thread.currentThread().join();
    }

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket c, ClientHandshake h) {}

    @Override public void onMessage(WebSocket c, String text) {}

    @Override public void onMessage(WebSocket c, ByteBuffer b) {
        byte[] d = new byte[b.remaining()];
        b.get(d);
        synchronized (this) {
            handle(c, d);
        }
    }

    @Override public synchronized void onClose(WebSocket c, int code, String reason, boolean remote) {
        Long me = online.remove(c);
        if (me != null) freeFloors(c, me);
    }

    @Override public void onError(WebSocket c, Exception e) {
        if (c == null) {
            System.err.println("对讲服务器替身: " + e);
            started.countDown();
        }
    }

    /** One inbound frame: 16-byte header, f1 = {1 svc, 2 cmd}, the body in field svc + 2. */
    protected void handle(WebSocket c, byte[] buf) {
        if (buf.length < 16) return;
        List<Field> f = new Reader(buf, 16, buf.length - 16).readAll();
        byte[] head = sub(f, 1);
        if (head == null) return;
        List<Field> h = new Reader(head).readAll();
        int svc = (int) num(h, 1), cmd = (int) num(h, 2);
        byte[] body = sub(f, svc + 2);
        List<Field> b = body == null ? Collections.emptyList() : new Reader(body).readAll();
        Long me = online.get(c);
        if (svc == 1 && cmd == 5) {
            login(c, fields(b, 12));
            return;
        }
        if (me == null) return; // 未登录：只认登录
        switch (svc << 8 | cmd) {
            case 0x0104: // 心跳：建议间隔(秒)
                reply(c, 1, 4, 0, new P().m(11, new P().n(2, 60)));
                break;
            case 0x0103: // 退出登录
                online.remove(c);
                freeFloors(c, me);
                reply(c, 1, 3, 0, null);
                break;
            case 0x0500: // 会话列表
                reply(c, 5, 0, 0, sessions(me));
                break;
            case 0x0501: { // 删除会话
                long sid = num(fields(b, 3), 1);
                if (groups.containsKey(sid)) groups.get(sid).removed.add(me);
                reply(c, 5, 1, 0, new P().m(4, new P().n(1, sid)));
                break;
            }
            case 0x0404: { // 群信息与成员
                Group g = groups.get(num(fields(b, 10), 1));
                if (g == null) reply(c, 4, 4, NO_GROUP, null);
                else reply(c, 4, 4, 0, new P().m(11, groupInfo(g)));
                break;
            }
            case 0x0509: { // 会话成员名片
                P cards = new P();
                for (Field u : fields(b, 22)) if (u.id == 3 && accounts.containsKey(u.num)) cards.m(1, card(u.num));
                reply(c, 5, 9, 0, new P().m(23, cards));
                break;
            }
            case 0x0507: { // 历史消息：最近 f4 条
                List<Field> q = fields(b, 17);
                P msgs = new P();
                Group g = groups.get(num(q, 1));
                if (g != null && g.members.containsKey(me) && !g.removed.contains(me)) {
                    int n = (int) Math.min(g.history.size(), Math.max(1, num(q, 4)));
                    for (byte[] m : g.history.subList(g.history.size() - n, g.history.size())) msgs.m(1, m);
                }
                reply(c, 5, 7, 0, new P().m(18, msgs));
                break;
            }
            case 0x0503: // 消息 / 对讲包
                message(c, me, sub(fields(b, 8), 1));
                break;
            case 0x0502: // 抢麦 / 放麦
                burst(c, me, fields(b, 5));
                break;
            default: // 好友、群管理、设备与通知
                more(c, me, svc << 8 | cmd, b);
                break;
        }
    }

    private void login(WebSocket c, List<Field> l) {
        byte[] a = sub(l, 2), pw = sub(l, 4);
        String account = a == null ? "" : new String(a, QuanemexProto.UTF8).trim();
        String md5 = pw == null ? "" : new String(pw, QuanemexProto.UTF8);
        String known = passwords.get(account);
        if (account.isEmpty() || (known != null && !known.equals(md5))) {
            reply(c, 1, 5, BAD_LOGIN, new P());
            return;
        }
        if (known == null) {
            long uid = nextUid++;
            uids.put(account, uid);
            accounts.put(uid, account);
            passwords.put(account, md5);
            groups.get(GROUP).join(uid);
        }
        long uid = uids.get(account);
        online.put(c, uid);
        P body = new P().m(2, card(uid)).s(8, UUID.randomUUID().toString());
        reply(c, 1, 5, 0, new P().m(13, body));
    }

    /** A text or service message gets a msgId, a receipt and is relayed; a talk package only
     *  from the floor holder, with one msgId per burst and no receipt. */
    private void message(WebSocket c, long me, byte[] data) {
        if (data == null) return;
        List<Field> d = new Reader(data).readAll();
        Group g = groups.get(num(d, 2));
        boolean member = g != null && g.members.containsKey(me);
        if (num(d, 5) == QuanemexProto.MSG_TYPE_PTT) {
            if (!member || g.floor != me) return;
            long marker = num(fields(d, 12), 1);
            if (marker == QuanemexProto.PACK_FIRST || marker == QuanemexProto.PACK_WHOLE || g.burstMsgId == 0) {
                g.burstMsgId = nextMsgId++;
            }
            relay(c, g, 5, 3, new P().m(10, new P().m(1, withId(data, g.burstMsgId))));
            return;
        }
        int refused = member ? refused(g, me, d) : NO_GROUP;
        if (refused != 0) {
            reply(c, 5, 3, refused, new P().m(9, new P()));
            return;
        }
        int id = nextMsgId++;
        long now = System.currentTimeMillis() / 1000L;
        byte[] stored = withId(data, id);
        g.history.add(stored);
        if (g.history.size() > HISTORY) g.history.remove(0);
        g.removed.clear();
        reply(c, 5, 3, 0, new P().m(9, new P().n(1, id).n(2, now)));
        relay(c, g, 5, 3, new P().m(10, new P().m(1, stored)));
    }

    private void burst(WebSocket c, long me, List<Field> r) {
        P ack = new P().n(1, num(r, 1)).n(3, num(r, 3));
        Group g = groups.get(num(r, 1));
        if (g == null || !g.members.containsKey(me)) {
            reply(c, 5, 2, NO_GROUP, new P().m(6, ack));
        } else if (num(r, 3) == QuanemexProto.BURST_RELEASE) {
            if (g.floor == me) freeFloor(c, g, me);
            reply(c, 5, 2, 0, new P().m(6, ack));
        } else if (g.floor != 0 && g.floor != me) {
            reply(c, 5, 2, BUSY, new P().m(6, ack));
        } else {
            g.floor = me;
            g.burstMsgId = 0;
            reply(c, 5, 2, 0, new P().m(6, ack));
            relay(c, g, 5, 2, new P().m(7, new P().n(1, g.id).n(3, QuanemexProto.BURST_TAKEN).n(8, me)));
        }
    }

    private void freeFloor(WebSocket c, Group g, long me) {
        g.floor = 0;
        relay(c, g, 5, 2, new P().m(7, new P().n(1, g.id).n(3, QuanemexProto.BURST_IDLE).n(8, me)));
    }

    private void freeFloors(WebSocket c, long me) {
        for (Group g : groups.values()) if (g.floor == me) freeFloor(c, g, me);
    }

    /** The user's group sessions (those not removed), each with its latest message. */
    private P sessions(long me) {
        P list = new P();
        for (Group g : groups.values()) {
            if (!g.members.containsKey(me) || g.removed.contains(me)) continue;
            P s = new P().n(1, g.id).n(2, QuanemexProto.SESSION_GROUP);
            if (!g.history.isEmpty()) s.m(8, g.history.get(g.history.size() - 1));
            list.m(2, s);
        }
        return new P().m(2, list);
    }

    private P groupInfo(Group g) {
        P info = new P().m(1, new P().n(1, g.id).s(4, g.name).n(5, g.id).s(6, String.valueOf(g.id)).n(7, g.owner)
                .s(9, g.desc).n(13, g.publicType).n(17, g.members.size()).n(19, g.quality).n(22, g.burst)
                .n(23, g.shutup));
        for (Map.Entry<Long, Integer> m : g.members.entrySet()) {
            info.m(2, new P().n(1, m.getKey()).n(3, m.getValue()).s(4, accounts.get(m.getKey()))
                    .n(6, g.muted.contains(m.getKey()) ? 1 : 0));
        }
        return info;
    }

    /** A user card: 1 uid, 2 number, 4 nick (the account for both). */
    private P card(long uid) {
        String a = accounts.get(uid);
        return new P().n(1, uid).s(2, a).s(4, a);
    }

    /** The message with its msgId (field 4) appended. */
    private static byte[] withId(byte[] data, int msgId) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(data, 0, data.length);
        QuanemexProto.fNum(o, 4, msgId);
        return o.toByteArray();
    }

    private static List<Field> fields(List<Field> in, int id) {
        byte[] b = sub(in, id);
        return b == null ? Collections.emptyList() : new Reader(b).readAll();
    }

    /** To every logged-in member of the group but the sender's connection. */
    private void relay(WebSocket from, Group g, int svc, int cmd, P body) {
        byte[] f = frame(svc, cmd, 0, body);
        for (Map.Entry<WebSocket, Long> e : online.entrySet()) {
            if (e.getKey() != from && g.members.containsKey(e.getValue())) send(e.getKey(), f);
        }
    }

    private void reply(WebSocket c, int svc, int cmd, int result, P body) {
        send(c, frame(svc, cmd, result, body));
    }

    private static void send(WebSocket c, byte[] f) {
        try {
            c.send(f);
        } catch (RuntimeException ignored) {
            // 连接正在关闭
        }
    }

    /** 16-byte header (total length, service and command), f1 = {1 svc, 2 cmd, 8 result}, body. */
    static byte[] frame(int svc, int cmd, int result, P body) {
        P all = new P().m(1, new P().n(1, svc).n(2, cmd).n(8, result));
        if (body != null) all.m(svc + 2, body);
        byte[] b = all.bytes();
        ByteBuffer out = ByteBuffer.allocate(16 + b.length);
        out.putInt(16 + b.length).putShort((short) 0).putShort((short) 0).putShort((short) 0x0F)
                .putShort((short) (svc << 8 | cmd)).putShort((short) 0).putShort((short) 0).put(b);
        return out.array();
    }

    // ── 好友、群管理、设备与通知 ──

    /** Result codes of these requests (4xx as the client names them), and the answer that accepts. */
    public static final int NO_RIGHT = 401, NOT_OWNER = 402, NOT_ADMIN = 403, NOT_MEMBER = 411, IS_ADMIN = 413,
            BLACKLISTED = 414, MUTED = 416, IS_MUTED = 417, IS_OWNER = 418,
            BAD_CODE = 104, NO_USER = 301, ALREADY = 302, NOT_FOUND = 303, ACCEPT = 1;
    /** Member change log types: joined, removed, member settings changed, group settings changed. */
    static final int LOG_JOIN = 1, LOG_REMOVED = 2, LOG_MEMBER = 3, LOG_SETTING = 4;

    private final Map<Long, Set<Long>> friends = new HashMap<>();
    private final List<Invite> friendInvites = new ArrayList<>();
    /** The extension each user has bound (one each): its code and when. */
    private final Map<Long, Invite> devices = new HashMap<>();
    private final Map<Long, List<String>> notices = new HashMap<>();
    private long nextGroup = GROUP + 1;

    /** A group as the server keeps it. */
    static final class Group {
        final long id;
        String name, desc = "";
        long owner, floor;
        int publicType = QuanemexProto.PUBLIC_CLOSE, burst = QuanemexProto.BURST_MODE_CONTROL, shutup,
                quality = QuanemexProto.AUDIO_MIDDLE, burstMsgId;
        /** Members (uid → MEMBER_*), the muted ones, the blacklist, who removed the session. */
        final Map<Long, Integer> members = new LinkedHashMap<>();
        final Set<Long> muted = new HashSet<>(), blacklist = new LinkedHashSet<>(), removed = new HashSet<>();
        final List<Invite> invites = new ArrayList<>(), joins = new ArrayList<>();
        final List<String> notices = new ArrayList<>();
        /** Member change log: {uid, LOG_*, time}. */
        final List<long[]> log = new ArrayList<>();
        final List<byte[]> history = new ArrayList<>();

        Group(long id, String name) {
            this.id = id;
            this.name = name;
        }

        void join(long uid) {
            if (owner == 0) owner = uid;
            members.put(uid, uid == owner ? QuanemexProto.MEMBER_ADMIN : QuanemexProto.MEMBER_NORMAL);
            blacklist.remove(uid);
            removed.remove(uid);
            log(uid, LOG_JOIN);
        }

        boolean admin(long uid) {
            return uid == owner || Integer.valueOf(QuanemexProto.MEMBER_ADMIN).equals(members.get(uid));
        }

        void log(long uid, int type) {
            log.add(new long[]{uid, type, System.currentTimeMillis() / 1000L});
        }
    }

    /** A friend request or group invite (from → to), a join request (from, to 0), a bound device (note: code). */
    static final class Invite {
        final long from, to, time = System.currentTimeMillis() / 1000L;
        final String note;
        int status;

        Invite(long from, long to, String note) {
            this.from = from;
            this.to = to;
            this.note = note;
        }
    }

    private void more(WebSocket c, long me, int what, List<Field> b) {
        String my = accounts.get(me);
        switch (what) {
            case 0x0116: { // 绑定的分机
                P list = new P();
                Invite d = devices.get(me);
                if (d != null) list.m(1, new P().s(1, d.note).n(2, 2).s(3, "对讲分机").n(4, 1).n(5, me).n(15, d.time));
                reply(c, 1, 22, 0, new P().m(78, list));
                break;
            }
            case 0x0110: { // 绑定分机：验证码就是分机编号，一个账号绑一台，一台只归一个账号
                String code = str(fields(b, 60), 1).trim();
                boolean taken = code.isEmpty();
                for (Invite d : devices.values()) taken |= d.note.equals(code);
                int r = devices.containsKey(me) ? ALREADY : taken ? BAD_CODE : 0;
                if (r == 0) {
                    devices.put(me, new Invite(me, 0, code));
                    notice(me, "已绑定分机 " + code);
                }
                reply(c, 1, 16, r, new P().m(61, r == 0 ? new P().n(1, 2) : new P()));
                break;
            }
            case 0x0112: { // 解除分机绑定
                Invite d = devices.remove(me);
                if (d != null) notice(me, "已解除分机 " + d.note + " 的绑定");
                reply(c, 1, 18, d == null ? NOT_FOUND : 0, new P().m(67, new P().n(1, 0)));
                break;
            }
            case 0x0200: { // 找用户：账号里含关键字
                String kw = str(fields(b, 1), 8).trim();
                P list = new P();
                for (Map.Entry<String, Long> u : uids.entrySet()) {
                    if (!kw.isEmpty() && u.getKey().contains(kw)) list.m(2, card(u.getValue()));
                }
                reply(c, 2, 0, 0, new P().m(2, list));
                break;
            }
            case 0x0300: { // 好友（状态 1：在线）
                P list = new P();
                for (long f : friendsOf(me)) list.m(2, new P().n(1, f).n(2, online.containsValue(f) ? 1 : 0)).m(3, card(f));
                reply(c, 3, 0, 0, new P().m(2, list));
                break;
            }
            case 0x0302: { // 收到的好友申请
                P list = new P();
                for (Invite i : friendInvites) {
                    if (i.to == me) list.m(2, new P().n(1, i.from).s(3, i.note).n(4, i.status).n(5, i.time)).m(3, card(i.from));
                }
                reply(c, 3, 2, 0, new P().m(6, list));
                break;
            }
            case 0x0303: { // 加好友
                List<Field> q = fields(b, 7);
                long to = num(q, 1);
                int r = !accounts.containsKey(to) ? NO_USER
                        : to == me || friendsOf(me).contains(to) || pending(friendInvites, me, to) != null ? ALREADY : 0;
                if (r == 0) {
                    friendInvites.add(new Invite(me, to, str(q, 2)));
                    push(to, 3, 9, new P());
                    notice(to, my + " 请求加你为好友");
                }
                reply(c, 3, 3, r, new P());
                break;
            }
            case 0x0304: { // 处理好友申请
                List<Field> q = fields(b, 10);
                long from = num(q, 1);
                Invite i = pending(friendInvites, from, me);
                if (i != null) {
                    i.status = (int) num(q, 2);
                    if (i.status == ACCEPT) {
                        friendsOf(me).add(from);
                        friendsOf(from).add(me);
                    }
                    push(from, 3, 12, new P());
                    notice(from, my + (i.status == ACCEPT ? " 同意了" : " 拒绝了") + "你的好友申请");
                }
                reply(c, 3, 4, i == null ? NOT_FOUND : 0, new P());
                break;
            }
            case 0x0306: { // 删除好友
                long other = num(fields(b, 14), 1);
                boolean was = friendsOf(me).remove(other);
                friendsOf(other).remove(me);
                reply(c, 3, 6, was ? 0 : NOT_FOUND, new P());
                break;
            }
            case 0x0601: { // 系统通知
                P list = new P();
                for (String line : notices.getOrDefault(me, Collections.emptyList())) list.s(2, line);
                reply(c, 6, 1, 0, new P().m(5, list));
                break;
            }
            default:
                if (what >> 8 == QuanemexProto.SVC_GROUP) group(c, me, what & 0xFF, b);
                break;
        }
    }

    private void group(WebSocket c, long me, int cmd, List<Field> b) {
        String my = accounts.get(me);
        List<Field> q = fields(b, GROUP_BODY.getOrDefault(cmd, 0));
        Group g = groups.get(num(q, 1));
        int r = g == null ? NO_GROUP : 0;
        switch (cmd) {
            case 1: { // 找群：公开性与关键字（群名里含，或群号）
                String kw = str(q, 9).trim();
                P list = new P();
                for (Group x : groups.values()) {
                    if (x.publicType != num(q, 8) || kw.isEmpty() || !x.name.contains(kw) && !String.valueOf(x.id).equals(kw)) continue;
                    list.m(1, new P().n(1, x.id).s(4, x.name).s(5, String.valueOf(x.id)).s(9, x.desc).n(17, x.members.size()));
                }
                reply(c, 4, 1, 0, new P().m(4, list));
                break;
            }
            case 2: { // 建群：f1 群名，f2 公开性，f14 直接拉进来的成员
                Group n = new Group(nextGroup++, str(q, 1).trim());
                n.publicType = (int) num(q, 2);
                groups.put(n.id, n);
                n.join(me);
                for (Field f : q) {
                    if (f.id != 14 || !accounts.containsKey(f.num) || n.members.containsKey(f.num)) continue;
                    n.join(f.num);
                    push(f.num, 5, 0, sessions(f.num));
                }
                reply(c, 4, 2, 0, new P().m(6, groupInfo(n)));
                break;
            }
            case 3: { // 改群属性；转让群主只有群主能做
                boolean transfer = QuanemexProto.find(q, 4) != null;
                if (r == 0) r = transfer && g.owner != me ? NOT_OWNER : !g.admin(me) ? NOT_ADMIN
                        : transfer && !g.members.containsKey(num(q, 4)) ? NOT_MEMBER : 0;
                if (r == 0) {
                    if (QuanemexProto.find(q, 2) != null) g.name = str(q, 2);
                    if (QuanemexProto.find(q, 6) != null) g.desc = str(q, 6);
                    if (QuanemexProto.find(q, 7) != null) g.publicType = (int) num(q, 7);
                    if (QuanemexProto.find(q, 11) != null) g.quality = (int) num(q, 11);
                    if (QuanemexProto.find(q, 12) != null) g.shutup = (int) num(q, 12);
                    if (QuanemexProto.find(q, 16) != null) g.burst = (int) num(q, 16);
                    if (transfer) {
                        g.owner = num(q, 4);
                        g.members.put(g.owner, QuanemexProto.MEMBER_ADMIN);
                    }
                    g.log(me, LOG_SETTING);
                }
                reply(c, 4, 3, r, new P());
                if (r == 0) pushInfo(g, null);
                break;
            }
            case 5: { // 在线成员
                P on = new P();
                if (g != null) for (long uid : new LinkedHashSet<>(online.values())) if (g.members.containsKey(uid)) on.n(1, uid);
                reply(c, 4, 5, r, new P().m(13, on));
                break;
            }
            case 6: { // 改成员：类型只有群主能改，禁言管理员能改
                long uid = num(q, 2);
                Field type = QuanemexProto.find(q, 3), mute = QuanemexProto.find(q, 6);
                if (r == 0) r = !g.admin(me) ? NOT_ADMIN : !g.members.containsKey(uid) ? NOT_MEMBER : uid == g.owner ? IS_OWNER
                        : type != null && me != g.owner ? NOT_OWNER
                        : type != null && type.num == QuanemexProto.MEMBER_ADMIN && g.admin(uid) ? IS_ADMIN
                        : mute != null && mute.num != 0 && g.muted.contains(uid) ? IS_MUTED : 0;
                if (r == 0) {
                    if (type != null) g.members.put(uid, (int) type.num);
                    if (mute != null && mute.num != 0) g.muted.add(uid);
                    else if (mute != null) g.muted.remove(uid);
                    g.log(uid, LOG_MEMBER);
                }
                reply(c, 4, 6, r, new P().m(15, new P().n(1, num(q, 1))));
                if (r == 0) pushInfo(g, c);
                break;
            }
            case 8: { // 成员名片
                P cards = new P();
                for (Field f : q) if (f.id == 2 && accounts.containsKey(f.num)) cards.m(1, card(f.num));
                reply(c, 4, 8, 0, new P().m(19, cards));
                break;
            }
            case 9: { // 移出成员：进黑名单，管理员再邀请才能回来
                if (r == 0) r = !g.admin(me) ? NOT_ADMIN : 0;
                for (Field f : q) {
                    if (r == 0 && f.id == 2) r = f.num == g.owner ? IS_OWNER : !g.members.containsKey(f.num) ? NOT_MEMBER : 0;
                }
                if (r == 0) for (Field f : q) {
                    if (f.id != 2) continue;
                    g.members.remove(f.num);
                    g.muted.remove(f.num);
                    g.blacklist.add(f.num);
                    g.log(f.num, LOG_REMOVED);
                    notice(f.num, "你被移出了群「" + g.name + "」");
                    push(f.num, 5, 0, sessions(f.num));
                }
                reply(c, 4, 9, r, new P());
                if (r == 0) pushInfo(g, null);
                break;
            }
            case 11: { // 收到的入群邀请
                P list = new P();
                for (Group x : groups.values()) for (Invite i : x.invites) {
                    if (i.to == me) list.m(2, new P().n(1, i.from).n(2, x.id).n(3, i.status).n(4, i.time)).m(3, card(i.from));
                }
                reply(c, 4, 11, 0, new P().m(27, list));
                break;
            }
            case 12: { // 邀请入群：群员才能邀请，黑名单里的只有管理员能邀请
                if (r == 0) r = !g.members.containsKey(me) ? NO_RIGHT : 0;
                for (Field f : q) {
                    if (r == 0 && f.id == 2) r = !accounts.containsKey(f.num) ? NO_USER
                            : g.blacklist.contains(f.num) && !g.admin(me) ? BLACKLISTED : 0;
                }
                if (r == 0) for (Field f : q) {
                    if (f.id != 2 || g.members.containsKey(f.num)) continue;
                    g.invites.removeIf(i -> i.to == f.num && i.status == 0);
                    g.invites.add(new Invite(me, f.num, ""));
                    push(f.num, 4, 12, new P().m(30, new P().n(1, g.id)));
                    notice(f.num, my + " 邀请你加入群「" + g.name + "」");
                }
                reply(c, 4, 12, r, new P());
                break;
            }
            case 13: { // 处理入群邀请
                Invite i = g == null ? null : pending(g.invites, num(q, 2), me);
                if (r == 0 && i == null) r = NOT_FOUND;
                if (r == 0) {
                    i.status = (int) num(q, 3);
                    if (i.status == ACCEPT) {
                        g.join(me);
                        pushInfo(g, c);
                    }
                    notice(i.from, my + (i.status == ACCEPT ? " 加入了" : " 谢绝了") + "群「" + g.name + "」");
                }
                reply(c, 4, 13, r, new P());
                break;
            }
            case 14: // 我管理的群收到的入群申请
                reply(c, 4, 14, 0, joins(me));
                break;
            case 15: { // 申请入群：公开的群，不在黑名单
                if (r == 0) r = g.blacklist.contains(me) ? BLACKLISTED : g.publicType != QuanemexProto.PUBLIC_OPEN ? NO_RIGHT : 0;
                if (r == 0 && !g.members.containsKey(me)) {
                    g.joins.removeIf(i -> i.from == me && i.status == 0);
                    g.joins.add(new Invite(me, 0, str(q, 2)));
                    for (long a : g.members.keySet()) {
                        if (!g.admin(a)) continue;
                        notice(a, my + " 申请加入群「" + g.name + "」");
                        push(a, 4, 14, joins(a));
                    }
                }
                reply(c, 4, 15, r, new P());
                break;
            }
            case 16: { // 处理入群申请
                long uid = num(q, 2);
                Invite i = g == null ? null : pending(g.joins, uid, 0);
                if (r == 0) r = !g.admin(me) ? NOT_ADMIN : i == null ? NOT_FOUND : 0;
                if (r == 0) {
                    i.status = (int) num(q, 3);
                    if (i.status == ACCEPT) {
                        g.join(uid);
                        push(uid, 5, 0, sessions(uid));
                        pushInfo(g, null);
                    }
                    notice(uid, "加入群「" + g.name + "」的申请" + (i.status == ACCEPT ? "已通过" : "被拒绝"));
                }
                reply(c, 4, 16, r, new P());
                break;
            }
            case 17: { // 群广播：结果给请求者，状态通知给在线群员
                if (r == 0) r = !g.admin(me) ? NOT_ADMIN : 0;
                reply(c, 4, 17, r, new P());
                if (r == 0) relay(null, g, 4, 17, new P().m(44, new P().m(1, new P().n(1, g.id).n(2, me).n(3, num(q, 2)))));
                break;
            }
            case 18: { // 黑名单
                P list = new P();
                if (g != null) for (long uid : g.blacklist) list.m(1, new P().n(1, uid));
                reply(c, 4, 18, r, new P().m(46, list));
                break;
            }
            case 20: { // 成员变动记录
                P list = new P();
                if (g != null) for (long[] e : g.log) list.m(1, new P().n(2, e[0]).n(3, e[1]).n(4, e[2]));
                reply(c, 4, 20, r, new P().m(51, list));
                break;
            }
            case 21: { // 群公告，新的在前
                P list = new P();
                if (g != null) for (String n : g.notices) list.m(2, new P().s(3, n));
                reply(c, 4, 21, r, new P().m(53, new P().n(1, num(q, 1)).m(2, list)));
                break;
            }
            case 22: { // 发群公告：管理员
                if (r == 0) r = !g.admin(me) ? NOT_ADMIN : 0;
                if (r == 0) g.notices.add(0, str(q, 2));
                reply(c, 4, 22, r, new P());
                break;
            }
            default:
                break;
        }
    }

    /** The field of the group request body that holds each command's message. */
    private static final Map<Integer, Integer> GROUP_BODY = Map.ofEntries(Map.entry(1, 3), Map.entry(2, 5),
            Map.entry(3, 7), Map.entry(5, 12), Map.entry(6, 14), Map.entry(8, 18), Map.entry(9, 20), Map.entry(12, 28),
            Map.entry(13, 31), Map.entry(15, 36), Map.entry(16, 39), Map.entry(17, 42), Map.entry(18, 45),
            Map.entry(20, 50), Map.entry(21, 52), Map.entry(22, 54));

    /** A muted member sends nothing (all are muted but admins while the group is); one revokes only one's own message. */
    private static int refused(Group g, long me, List<Field> d) {
        if (g.muted.contains(me) || g.shutup != 0 && !g.admin(me)) return MUTED;
        if (num(d, 5) != QuanemexProto.MSG_TYPE_REVOCATION) return 0;
        for (byte[] m : g.history) {
            List<Field> f = new Reader(m).readAll();
            if (num(f, 4) == num(d, 15)) return num(f, 1) == me ? 0 : NO_RIGHT;
        }
        return NOT_FOUND;
    }

    /** The join requests of the groups the user administers. */
    private P joins(long uid) {
        P list = new P();
        for (Group x : groups.values()) for (Invite i : x.joins) {
            if (x.admin(uid)) list.m(2, new P().n(1, i.from).n(2, x.id).n(3, i.status).s(4, i.note).n(5, i.time)).m(3, card(i.from));
        }
        return new P().m(35, list);
    }

    private static Invite pending(List<Invite> list, long from, long to) {
        for (Invite i : list) if (i.from == from && i.to == to && i.status == 0) return i;
        return null;
    }

    private Set<Long> friendsOf(long uid) {
        return friends.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    /** A system notice: kept for the sync, and pushed to the user's open connections. */
    private void notice(long uid, String text) {
        String line = new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date()) + "  " + text;
        notices.computeIfAbsent(uid, k -> new ArrayList<>()).add(0, line);
        push(uid, 6, 0, new P().m(3, new P().s(1, line)));
    }

    /** The group's info to its online members (but one connection), as after a change. */
    private void pushInfo(Group g, WebSocket except) {
        relay(except, g, 4, 4, new P().m(11, groupInfo(g)));
    }

    private void push(long uid, int svc, int cmd, P body) {
        byte[] f = frame(svc, cmd, 0, body);
        for (Map.Entry<WebSocket, Long> e : online.entrySet()) if (e.getValue() == uid) send(e.getKey(), f);
    }

    private static String str(List<Field> in, int id) {
        byte[] v = sub(in, id);
        return v == null ? "" : new String(v, QuanemexProto.UTF8);
    }

    /** Protobuf writer: n = varint field, s = string field, m = nested message. */
    static final class P {
        private final ByteArrayOutputStream o = new ByteArrayOutputStream();
        P n(int f, long v) { QuanemexProto.fNum(o, f, v); return this; }
        P s(int f, String v) { QuanemexProto.fStr(o, f, v == null ? "" : v); return this; }
        P m(int f, byte[] v) { QuanemexProto.fMsg(o, f, v); return this; }
        P m(int f, P v) { return m(f, v.bytes()); }
        byte[] bytes() { return o.toByteArray(); }
    }
}

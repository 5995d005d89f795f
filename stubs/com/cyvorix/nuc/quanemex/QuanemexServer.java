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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the intercom cloud server (not the real service): a WebSocket server on this
 * machine that answers the frames {@link QuanemexClient} sends, in the form its handle() reads.
 * It keeps its state in memory: accounts (a user id each, the password of the first login), one
 * group session that every account is in, its messages, and the talk floor. It answers login,
 * heartbeat, logout, the session list, group info, user cards, message history, messages (a
 * msgId, the sender's receipt, relay to the session's other clients), the talk floor (grant,
 * refuse while another holds it, release) and relays the floor holder's talk packages.
 * Other requests go unanswered; each new one is a case in {@link #handle}.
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
    /** Group messages as relayed (with msgId), oldest first. */
    private final List<byte[]> history = new ArrayList<>();
    /** Users who removed the group session from their list; a new message brings it back. */
    private final Set<Long> removed = new HashSet<>();
    private long nextUid = 10001;
    private int nextMsgId = 1;
    /** Who holds the talk floor (0: free), and the msgId of the burst being relayed. */
    private long floor;
    private int burstMsgId;

    public QuanemexServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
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
        if (me != null && floor == me) freeFloor(c, me);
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
                if (floor == me) freeFloor(c, me);
                reply(c, 1, 3, 0, null);
                break;
            case 0x0500: { // 会话列表
                P list = new P();
                if (!removed.contains(me)) {
                    P s = new P().n(1, GROUP).n(2, QuanemexProto.SESSION_GROUP);
                    if (!history.isEmpty()) s.m(8, history.get(history.size() - 1));
                    list.m(2, s);
                }
                reply(c, 5, 0, 0, new P().m(2, list));
                break;
            }
            case 0x0501: // 删除会话
                removed.add(me);
                reply(c, 5, 1, 0, new P().m(4, new P().n(1, GROUP)));
                break;
            case 0x0404: // 群信息与成员
                if (num(fields(b, 10), 1) != GROUP) reply(c, 4, 4, NO_GROUP, null);
                else reply(c, 4, 4, 0, new P().m(11, groupInfo()));
                break;
            case 0x0509: { // 会话成员名片
                P cards = new P();
                for (Field u : fields(b, 22)) if (u.id == 3 && accounts.containsKey(u.num)) cards.m(1, card(u.num));
                reply(c, 5, 9, 0, new P().m(23, cards));
                break;
            }
            case 0x0507: { // 历史消息：最近 f4 条
                List<Field> q = fields(b, 17);
                P msgs = new P();
                if (num(q, 1) == GROUP && !removed.contains(me)) {
                    int n = (int) Math.min(history.size(), Math.max(1, num(q, 4)));
                    for (byte[] m : history.subList(history.size() - n, history.size())) msgs.m(1, m);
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
            default: // 其余请求（好友、群管理、设备、通知等）这个替身还不回答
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
        if (num(d, 5) == QuanemexProto.MSG_TYPE_PTT) {
            if (floor != me || num(d, 2) != GROUP) return;
            long marker = num(fields(d, 12), 1);
            if (marker == QuanemexProto.PACK_FIRST || marker == QuanemexProto.PACK_WHOLE || burstMsgId == 0) {
                burstMsgId = nextMsgId++;
            }
            relay(c, 5, 3, new P().m(10, new P().m(1, withId(data, burstMsgId))));
            return;
        }
        if (num(d, 2) != GROUP) {
            reply(c, 5, 3, NO_GROUP, new P().m(9, new P()));
            return;
        }
        int id = nextMsgId++;
        long now = System.currentTimeMillis() / 1000L;
        byte[] stored = withId(data, id);
        history.add(stored);
        if (history.size() > HISTORY) history.remove(0);
        removed.clear();
        reply(c, 5, 3, 0, new P().m(9, new P().n(1, id).n(2, now)));
        relay(c, 5, 3, new P().m(10, new P().m(1, stored)));
    }

    private void burst(WebSocket c, long me, List<Field> r) {
        P ack = new P().n(1, num(r, 1)).n(3, num(r, 3));
        if (num(r, 3) == QuanemexProto.BURST_RELEASE) {
            if (floor == me) freeFloor(c, me);
            reply(c, 5, 2, 0, new P().m(6, ack));
        } else if (floor != 0 && floor != me) {
            reply(c, 5, 2, BUSY, new P().m(6, ack));
        } else {
            floor = me;
            burstMsgId = 0;
            reply(c, 5, 2, 0, new P().m(6, ack));
            relay(c, 5, 2, new P().m(7, new P().n(1, GROUP).n(3, QuanemexProto.BURST_TAKEN).n(8, me)));
        }
    }

    private void freeFloor(WebSocket c, long me) {
        floor = 0;
        relay(c, 5, 2, new P().m(7, new P().n(1, GROUP).n(3, QuanemexProto.BURST_IDLE).n(8, me)));
    }

    private P groupInfo() {
        long owner = uids.isEmpty() ? 0 : uids.values().iterator().next();
        P g = new P().n(1, GROUP).s(4, GROUP_NAME).n(5, GROUP).s(6, String.valueOf(GROUP)).n(7, owner)
                .n(17, uids.size()).n(22, QuanemexProto.BURST_MODE_CONTROL);
        P info = new P().m(1, g);
        for (long uid : uids.values()) {
            info.m(2, new P().n(1, uid).n(3, uid == owner ? QuanemexProto.MEMBER_ADMIN : QuanemexProto.MEMBER_NORMAL)
                    .s(4, accounts.get(uid)));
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

    /** To every logged-in client but the sender's connection. */
    private void relay(WebSocket from, int svc, int cmd, P body) {
        byte[] f = frame(svc, cmd, 0, body);
        for (WebSocket c : online.keySet()) if (c != from) send(c, f);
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

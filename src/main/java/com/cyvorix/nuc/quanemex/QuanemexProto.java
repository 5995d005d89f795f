/*
 * Encodes and decodes protobuf wire-format fields and wraps outgoing requests in frames with a
 * 16-byte binary header. Decoding goes through Reader, which walks a byte range and returns Field
 * records; find, sub and num then pick the first field with a given id. Encoding appends tag and
 * value pairs to a ByteArrayOutputStream. frame nests a request header message (service, cmd, 0,
 * seq) as field 1 with an optional body field, then prepends the header. MD5, HMAC-SHA1 and hex
 * helpers sit alongside, and no mutable state is shared outside a Reader's own cursor.
 */
package com.cyvorix.nuc.quanemex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Quanemex 云信令帧的编解码工具：按 protobuf 线格式读写字段，并封装带 16 字节帧头的出站帧。
 */
public final class QuanemexProto {
    /**
     * Only static members exist here, so the private constructor blocks instances.
     */
    private QuanemexProto() {}

    /**
     * Every string-to-byte conversion in this class uses this charset: Field.str, fStr, md5 and
     * hmacSha1.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");

    // ---------- 协议帧常量 ----------
    public static final int CMD_SYS_NOTIFICATION = 0x00;
    /**
     * Some command numbers repeat across groups, such as 0x01 for both CMD_SYS_SYNC and
     * CMD_REMOVE_SESSION. frame always sends a command together with a service number, so the pair
     * tells them apart.
     */
    public static final int CMD_SYS_SYNC = 0x01;
    public static final int CMD_REMOVE_SESSION = 0x01;
    public static final int CMD_GET_USERINFO = 0x00;
    public static final int CMD_GET_GROUP_ATTR = 0x01;
    public static final int CMD_CREATE_GROUP = 0x02;
    public static final int CMD_CHANGE_GROUP_ATTR = 0x03;
    public static final int CMD_BURST_CONTROL = 0x02;
    public static final int CMD_HEARTBEAT = 0x04;
    public static final int CMD_CHANGE_MEMBERINFO = 0x06;
    public static final int CMD_DELETE_MEMBER = 0x09;

    public static final int CMD_DELETE_FRIEND = 0x06;
    public static final int CMD_LOGIN_APP = 0x05;

    public static final int CMD_ADD_NOTICE = 0x16;
    public static final int CMD_ANSWER_BIND_EXTENSION = 0x11;
    public static final int CMD_ANSWER_FRIEND_INVITE = 0x04;
    public static final int CMD_ANSWER_GROUP_INVITE = 0x0D;
    public static final int CMD_ANSWER_GROUP_JOIN = 0x10;
    public static final int CMD_ANSWER_INVITE_NTF = 0x0C;
    public static final int CMD_CHANGE_BLACKLIST = 0x13;
    public static final int CMD_DELETE_GROUP = 0x0A;
    public static final int CMD_DELETE_NOTICE = 0x18;
    public static final int CMD_FRIEND_INVITE = 0x03;
    public static final int CMD_FRIEND_INVITE_NTF = 0x09;
    public static final int CMD_GET_BLACKLIST = 0x12;
    public static final int CMD_GET_EXTENSIONLIST = 0x16;
    public static final int CMD_GET_FRIENDINFO = 0x00;
    public static final int CMD_GET_FRIEND_INVITE = 0x02;
    public static final int CMD_GET_GROUPINFO = 0x04;
    public static final int CMD_GET_GROUP_INVITEINFO = 0x0B;
    public static final int CMD_GET_GROUP_JOININFO = 0x0E;
    public static final int CMD_GET_MEMBER_CHANGE_LOG = 0x14;
    public static final int CMD_GET_MEMBER_USERINFO = 0x08;
    public static final int CMD_GET_MSG = 0x07;
    public static final int CMD_GET_NOTICE = 0x15;
    public static final int CMD_GET_ONLINE_MEMBER = 0x05;
    public static final int CMD_GET_SESSION = 0x00;
    public static final int CMD_GET_SESSION_USERINFO = 0x09;
    public static final int CMD_GET_UNREAD_MSG = 0x06;
    public static final int CMD_GROUP_BROADCAST = 0x11;
    public static final int CMD_GROUP_INVITE = 0x0C;
    public static final int CMD_GROUP_JOIN = 0x0F;
    public static final int CMD_KICKOUT = 0x02;
    public static final int CMD_LOGOUT = 0x03;
    public static final int CMD_MSGDATA = 0x03;
    public static final int CMD_NEW_FRIEND_NTF = 0x05;
    public static final int CMD_READ_MSG = 0x05;
    public static final int CMD_UNBIND_EXTENSION = 0x12;

    /**
     * Service numbers go into request field 1 and also into the high byte of the header short at
     * offset 10.
     */
    public static final int SVC_LOGIN = 0x01;
    public static final int SVC_USER = 0x02;
    public static final int SVC_FRIEND = 0x03;
    public static final int SVC_GROUP = 0x04;
    public static final int SVC_SYSTEM = 0x06;
    public static final int SVC_LOCATION = 0x07;

    public static final int AUDIO_HIGH = 8;
    public static final int AUDIO_LOW = 2;
    public static final int AUDIO_MIDDLE = 4;

    public static final int BROADCAST_STATUS_CLOSE = 0;
    public static final int BROADCAST_STATUS_OPEN = 1;

    public static final int BURST_IDLE = 11;
    public static final int BURST_INTERRUPT = 8;
    public static final int BURST_MODE_CONTROL = 1;
    public static final int BURST_MODE_INTERRUPT = 2;
    public static final int BURST_MODE_QUEUE = 0;
    public static final int BURST_REQUEST = 0;
    public static final int BURST_REVOKE = 9;
    public static final int BURST_TAKEN = 10;

    public static final int DISPLAY_AUDIO = 10;
    public static final int DISPLAY_FILE = 4;
    public static final int DISPLAY_IMAGE = 2;
    public static final int DISPLAY_LOCATION = 3;
    public static final int DISPLAY_MEMBER_CHANGE = 17;
    public static final int DISPLAY_POKE = 19;
    public static final int DISPLAY_PTT = 9;
    public static final int DISPLAY_QR = 6;
    public static final int DISPLAY_REVOCATION = 14;
    public static final int DISPLAY_SOS = 16;
    public static final int DISPLAY_SWITCH = 11;
    public static final int DISPLAY_SYSTEM = 15;
    public static final int DISPLAY_TEXT = 1;
    public static final int DISPLAY_URL = 18;
    public static final int DISPLAY_VIDEO = 5;

    public static final int GROUP_F_NTF_BROADCAST = 44;
    public static final int GROUP_F_REQ_ATTR = 3;
    public static final int GROUP_F_REQ_BROADCAST = 42;
    public static final int GROUP_F_REQ_JOIN = 36;
    public static final int GROUP_F_REQ_MEMBER_USER = 18;
    public static final int GROUP_F_REQ_ONLINE = 12;
    public static final int GROUP_F_RSP_ATTR = 4;
    public static final int GROUP_F_RSP_BROADCAST = 43;
    public static final int GROUP_F_RSP_JOIN = 37;
    public static final int GROUP_F_RSP_MEMBER_USER = 19;
    public static final int GROUP_F_RSP_ONLINE = 13;

    public static final int MEMBER_ADMIN = 2;
    public static final int MEMBER_NORMAL = 1;

    public static final int PACK_END = 2;
    public static final int PACK_FIRST = 0;
    public static final int PACK_INTER = 1;
    public static final int PACK_WHOLE = 3;

    public static final int PUBLIC_CLOSE = 1;
    public static final int PUBLIC_OPEN = 2;

    public static final int SESSION_F_REQ_REMOVE = 3;
    public static final int SESSION_F_REQ_USERINFO = 22;
    public static final int SESSION_F_RSP_REMOVE = 4;
    public static final int SESSION_F_RSP_USERINFO = 23;
    public static final int SESSION_GROUP = 2;

    public static final int USER_F_REQ_USERINFO = 1;
    public static final int USER_F_RSP_USERINFO = 2;


    public static final int MSG_TYPE_TEXT = 1;
    public static final int MSG_TYPE_AUDIO = 2;
    public static final int MSG_TYPE_PTT = 3;
    public static final int MSG_TYPE_SWITCH = 4;
    public static final int MSG_TYPE_SERVICE = 5;
    public static final int MSG_TYPE_VOIP = 7;

    public static final int MSG_TYPE_REVOCATION = 6;

    public static final int DISPLAY_UNKNOWN = 99;

    public static final int SOURCE_APP = 5;

    // ---------- 会话服务 ----------
    public static final int SVC_SESSION = 0x05; // CMD: GET_MSG=7, READ_MSG=5

    // ---------- 协议帧读取 ----------
    public static int getShort(byte[] buf, int off) {
        // Reads two bytes as an unsigned big-endian 16-bit value (0..65535);
        // e.g. bytes 0x01 0x2C give 300. The caller must ensure off+1 is inside buf.
        return ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
    }

    /**
     * Writes only the low 16 bits, big-endian, and drops higher bits. For example, v = 70000
     * (0x11170) is stored as 0x11 0x70.
     */
    private static void putShort(byte[] buf, int off, int v) {
        buf[off] = (byte) (v >>> 8);
        buf[off + 1] = (byte) v;
    }

    /**
     * Holds one decoded field. Varint fields carry num with bytes null, and length-delimited
     * fields carry bytes with num 0. Fixed64 and fixed32 fields keep only their id, with num 0 and
     * bytes null.
     */
    public static final class Field {
        public final int id;
        public final byte[] bytes;
        public final long num;

        Field(int id, byte[] bytes, long num) {
            this.id = id;
            this.bytes = bytes;
            this.num = num;
        }

        /**
         * Returns null for any field that was not length-delimited.
         */
        public String str() {
            return bytes == null ? null : new String(bytes, UTF8);
        }
    }

    /**
     * Reads the range [off, off+len) of the given array in place without copying it. The cursor p
     * only moves forward through readVarint and readAll, so one Reader is good for a single pass.
     */
    public static final class Reader {
        private final byte[] d;
        private final int end;
        private int p;

        public Reader(byte[] data, int off, int len) {
            this.d = data;
            this.p = off;
            this.end = off + len;
        }

        public Reader(byte[] data) {
            this(data, 0, data.length);
        }

        public boolean hasMore() {
            return p < end;
        }

        /**
         * Decodes 7-bit groups, least significant first, and keeps going while the high bit is
         * set. For example, 0xAC 0x02 gives 0x2C | (0x02 << 7) = 300. If the range ends in the
         * middle of a varint, it returns the bits read so far. At the end of the range it returns
         * 0 without moving.
         */
        public long readVarint() {
            long r = 0;
            int shift = 0;
            while (p < end) {
                byte b = d[p++];
                r |= ((long) (b & 0x7F)) << shift;
                if ((b & 0x80) == 0) {
                    break;
                }
                shift += 7;
            }
            return r;
        }

        /**
         * Each key is (fieldNumber << 3) | wireType, so key 0x12 is field 2 with wire type 2. Wire
         * types other than 0, 1, 2 and 5 stop the loop, and the fields decoded up to that point
         * are returned.
         */
        public List<Field> readAll() {
            List<Field> out = new ArrayList<Field>();
            while (hasMore()) {
                long key = readVarint();
                int fid = (int) (key >>> 3);
                int wt = (int) (key & 7);
                if (wt == 0) {
                    out.add(new Field(fid, null, readVarint()));
                } else if (wt == 2) {
                    long n = readVarint();
                    int len;
                    // A length that is negative (a huge varint cast to long) or larger than the
                    // remaining bytes is cut down to what remains. For example, n = 10 with 4
                    // bytes left copies 4 bytes, so arraycopy never reads past end.
                    if (n < 0 || n > end - p) {
                        len = end - p;
                    } else {
                        len = (int) n;
                    }
                    byte[] b = new byte[len];
                    System.arraycopy(d, p, b, 0, len);
                    p += len;
                    out.add(new Field(fid, b, 0));
                } else if (wt == 1) {
                    // Fixed64 is skipped without keeping its value. If p passes end, hasMore turns
                    // false and the loop ends.
                    p += 8;
                    out.add(new Field(fid, null, 0));
                } else if (wt == 5) {
                    p += 4;
                    out.add(new Field(fid, null, 0));
                } else {
                    break;
                }
            }
            return out;
        }
    }

    /**
     * Returns the first match, so for a repeated field the earliest occurrence wins. Returns null
     * when the id is absent.
     */
    public static Field find(List<Field> fields, int id) {
        for (Field f : fields) {
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns null both when the id is absent and when the first match is a non-length-delimited
     * field.
     */
    public static byte[] sub(List<Field> fields, int id) {
        for (Field f : fields) {
            if (f.id == id) {
                return f.bytes;
            }
        }
        return null;
    }
    
    /**
     * An absent field yields 0, the same as a field explicitly encoded as 0.
     */
    public static long num(List<Field> fields, int id) {
        for (Field f : fields) {
            if (f.id == id) {
                return f.num;
            }
        }
        return 0;
    }

    // ---------- 编码 ----------
    public static void varint(ByteArrayOutputStream o, long v) {
        // Emits 7 bits per byte with the continuation bit set until at most 7 bits remain. For
        // example, 300 becomes 0xAC 0x02. The unsigned shift makes a negative value take ten bytes
        // instead of looping forever.
        while ((v & ~0x7FL) != 0) {
            o.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        o.write((int) v);
    }

    public static void tag(ByteArrayOutputStream o, int fieldNo, int wt) {
        // For example, field 4 with wire type 0 becomes the single byte 0x20.
        varint(o, ((long) fieldNo << 3) | wt);
    }

    public static void fNum(ByteArrayOutputStream o, int f, long v) {
        tag(o, f, 0);
        varint(o, v);
    }

    /**
     * Writes tag, length and raw bytes. b must not be null, because its length is read first.
     */
    public static void fBytes(ByteArrayOutputStream o, int f, byte[] b) {
        tag(o, f, 2);
        varint(o, b.length);
        o.write(b, 0, b.length);
    }

    public static void fStr(ByteArrayOutputStream o, int f, String s) {
        fBytes(o, f, s.getBytes(UTF8));
    }

    /**
     * Identical to fBytes, except that enc is expected to be an already-encoded nested message, as
     * frame passes.
     */
    public static void fMsg(ByteArrayOutputStream o, int f, byte[] enc) {
        fBytes(o, f, enc);
    }

    // ---------- 帧封装 ----------
    public static byte[] frame(int service, int cmd, int bodyField, byte[] bodyEncoded, int seq) {
        // The body is a protobuf message. Field 1 is the request header built in req, and the
        // caller's payload goes under bodyField.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        fNum(req, 1, service);
        fNum(req, 2, cmd);
        fNum(req, 3, 0);
        fNum(req, 4, seq);
        fMsg(body, 1, req.toByteArray());
        // The payload is added only when bodyField is positive and bodyEncoded is non-null.
        // Otherwise the frame carries just the request header.
        if (bodyField > 0 && bodyEncoded != null) {
            fMsg(body, bodyField, bodyEncoded);
        }
        byte[] bb = body.toByteArray();
        // The length written to bytes 0..3, big-endian, counts the 16-byte header as well. For
        // example, a 20-byte body gives total 36 (0x00000024).
        int total = 16 + bb.length;
        byte[] out = new byte[total];
        out[0] = (byte) (total >>> 24);
        out[1] = (byte) (total >>> 16);
        out[2] = (byte) (total >>> 8);
        out[3] = (byte) total;
        putShort(out, 4, 0);
        putShort(out, 6, 0);
        putShort(out, 8, 0x0F);
        // Packs service into the high byte and cmd into the low byte. For example, SVC_SESSION
        // 0x05 with CMD_GET_MSG 0x07 gives 0x0507. The header keeps only the low 16 bits of seq,
        // while request field 4 carries the full value.
        putShort(out, 10, (service << 8) | cmd);
        putShort(out, 12, seq);
        putShort(out, 14, 0);
        System.arraycopy(bb, 0, out, 16, bb.length);
        return out;
    }

    // ---------- 哈希 ----------
    public static String md5(String s) {
        // Produces 32 lowercase hex characters, or an empty string when md5Bytes falls back to an
        // empty array.
        return hex(md5Bytes(s.getBytes(UTF8)));
    }

    public static byte[] md5Bytes(byte[] b) {
        try {
            // If the MD5 algorithm is not available, the catch below returns a zero-length array
            // instead of throwing.
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * HMAC-SHA1（key 与 message 均按 UTF-8 编码），失败时返回空数组。
     */
    public static byte[] hmacSha1(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(UTF8), "HmacSHA1"));
            // HmacSHA1 yields a 20-byte tag. Any failure during lookup, init or doFinal is caught
            // and turned into an empty array.
            return mac.doFinal(message.getBytes(UTF8));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Encodes only the first min(maxLen, b.length) bytes. For example, maxLen 4 on a 16-byte
     * digest gives 8 hex characters.
     */
    public static String hex(byte[] b, int maxLen) {
        StringBuilder sb = new StringBuilder(Math.min(maxLen, b.length) * 2);
        for (int i = 0; i < Math.min(maxLen, b.length); i++) {
            // The shift followed by & 0xF drops the sign extension of negative bytes. For example,
            // byte 0xAB (-85) gives 'a' and then 'b', since forDigit returns lowercase.
            sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b[i] & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Encodes the full array. md5 uses this variant.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xF, 16));
            sb.append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    public static final String EXT_START = "&$#@~^@[{:";

    public static final String EXT_END = ":}]&$~@#@";


    /**
     * BURST_ values and BURST_MODE_ values overlap: 1 is both BURST_RELEASE and
     * BURST_MODE_CONTROL. The field where a value appears decides which set it belongs to.
     */
    public static final int BURST_RELEASE = 1;


    // ---------- 扩展绑定 ----------
    public static final int CMD_BIND_EXTENSION = 0x10;

}

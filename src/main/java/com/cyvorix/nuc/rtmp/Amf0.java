/*
 * Writes and reads AMF0 values, plus big- and little-endian integer helpers. An object is written
 * as the start marker, then pairs through writeObjectProperty, then writeObjectEnd. readValue
 * decodes one value and recurses through readProperties for nested objects and arrays.
 */
package com.cyvorix.nuc.rtmp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** AMF0 编解码(RTMP 命令/元数据用),大端整数辅助写入。 */
final class Amf0 {

    /**
     * Type marker bytes that precede each value.
     */
    static final int NUMBER = 0x00;
    static final int BOOLEAN = 0x01;
    static final int STRING = 0x02;
    static final int OBJECT = 0x03;
    static final int NULL = 0x05;
    static final int UNDEFINED = 0x06;
    static final int ECMA_ARRAY = 0x08;
    static final int OBJECT_END = 0x09;

    private Amf0() {}

    static void writeNumber(OutputStream o, double v) throws IOException {
        o.write(NUMBER);
        // The type byte is followed by the IEEE 754 bits, high word first, big-endian; 1.0 is
        // written as 00 3F F0 00 00 00 00 00 00.
        long bits = Double.doubleToLongBits(v);
        writeUi32(o, bits >>> 32);
        writeUi32(o, bits);
    }

    static void writeBoolean(OutputStream o, boolean v) throws IOException {
        o.write(BOOLEAN);
        o.write(v ? 1 : 0);
    }

    static void writeString(OutputStream o, String s) throws IOException {
        o.write(STRING);
        writeUtf8(o, s);
    }

    static void writeNull(OutputStream o) throws IOException {
        o.write(NULL);
    }

    static void writeObjectStart(OutputStream o) throws IOException {
        o.write(OBJECT);
    }

    /**
     * A property key has no type byte, only length-prefixed UTF-8 text, while the value is written
     * as a full typed value.
     */
    static void writeObjectProperty(OutputStream o, String key, String value) throws IOException {
        writeUtf8(o, key);
        writeString(o, value);
    }

    static void writeObjectProperty(OutputStream o, String key, boolean value) throws IOException {
        writeUtf8(o, key);
        writeBoolean(o, value);
    }

    static void writeObjectProperty(OutputStream o, String key, double value) throws IOException {
        writeUtf8(o, key);
        writeNumber(o, value);
    }

    /** 空键 + 0x09 结束 object / ECMA array。 */
    static void writeObjectEnd(OutputStream o) throws IOException {
        // On the wire this is 00 00 09.
        writeUi16(o, 0);
        o.write(OBJECT_END);
    }

    static void writeUi16(OutputStream o, int v) throws IOException {
        // Only the low 16 bits of v are written, high byte first; writeUi24 and writeUi32 build on
        // this.
        o.write((v >>> 8) & 0xFF);
        o.write(v & 0xFF);
    }

    static void writeUi24(OutputStream o, int v) throws IOException {
        o.write((v >>> 16) & 0xFF);
        writeUi16(o, v);
    }

    static void writeUi32(OutputStream o, long v) throws IOException {
        writeUi16(o, (int) (v >>> 16));
        writeUi16(o, (int) v);
    }

    /** 小端 4 字节(chunk 头里的 message stream id)。 */
    static void writeLeUi32(OutputStream o, long v) throws IOException {
        // Low byte first, so 1 is written as 01 00 00 00.
        o.write((int) v & 0xFF);
        o.write((int) (v >>> 8) & 0xFF);
        o.write((int) (v >>> 16) & 0xFF);
        o.write((int) (v >>> 24) & 0xFF);
    }

    /**
     * 读一个值:number → Double,boolean → Boolean,string → String,
     * object / ECMA array → Map,null / undefined → null。其他类型抛 IOException。
     */
    static Object readValue(InputStream in) throws IOException {
        int type = in.read();
        switch (type) {
            case NUMBER:
                // Java evaluates the left operand first, so the high word is read before the low
                // word, matching writeNumber.
                return Double.longBitsToDouble((readUi32(in) << 32) | readUi32(in));
            case BOOLEAN:
                return readByte(in) != 0;
            case STRING:
                return readUtf8(in);
            case OBJECT:
                return readProperties(in);
            case ECMA_ARRAY:
                readUi32(in); // 个数仅供参考,以结束标记为准
                return readProperties(in);
            case NULL:
            case UNDEFINED:
                return null;
            // -1 from read means the stream ended before a type byte.
            case -1:
                throw new EOFException("AMF0: end of data");
            default:
                throw new IOException("AMF0: unsupported type " + type);
        }
    }

    /**
     * Reads pairs until an empty key followed by the end marker, keeping insertion order. The
     * one-byte look-ahead needs a stream that supports mark and reset. An empty key not followed
     * by 0x09 is kept as a property with an empty name.
     */
    private static Map<String, Object> readProperties(InputStream in) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        while (true) {
            String key = readUtf8(in);
            if (key.isEmpty()) {
                in.mark(1);
                if (in.read() == OBJECT_END) return m;
                in.reset();
            }
            m.put(key, readValue(in));
        }
    }

    private static void writeUtf8(OutputStream o, String s) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters: 路 is three bytes, written as 00 03
        // followed by those bytes.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeUi16(o, b.length);
        o.write(b);
    }

    private static String readUtf8(InputStream in) throws IOException {
        int n = (readByte(in) << 8) | readByte(in);
        byte[] b = new byte[n];
        // read may return fewer bytes than asked, so it loops until n bytes are in; reaching the
        // end of the stream first is an error.
        for (int off = 0; off < n; ) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new EOFException("AMF0: short string");
            off += r;
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    private static long readUi32(InputStream in) throws IOException {
        // The value is built in a long, so values of 2^31 and above stay non-negative.
        long v = 0;
        for (int i = 0; i < 4; i++) v = (v << 8) | readByte(in);
        return v;
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException("AMF0: end of data");
        return b;
    }
}

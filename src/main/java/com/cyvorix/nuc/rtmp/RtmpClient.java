/*
 * Publishes one live H.264/AAC stream to an RTMP server over a single TCP socket. connect parses
 * the address, runs the handshake on the caller's thread, and starts a daemon reader thread. It
 * then sends control and AMF0 command messages, blocking on a latch-based inbox that the reader
 * thread fills until the server reports that publishing has started. After that, the send methods
 * build FLV-style audio, video and data payloads and write them as chunked messages under
 * writeLock. Closing sets closed and closes the socket; a read or write failure also notifies the
 * listener, but close() does not.
 */
package com.cyvorix.nuc.rtmp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** RTMP(H.264) 推流客户端 FMLE 风格,chunk size 4096,单 OUT 单流。 */
public class RtmpClient {

    /** 连接关闭/失败通知。 */
    public interface Listener {
        /**
         * Called from failAndClose, on the reader thread or on whichever thread hit a write error,
         * with a reason prefixed "read: " or "write: "; close() never triggers it.
         */
        void onClosed(String reason);
    }

    /**
     * C1, S1 and S2 are each this long; C0 and S0 are a single version byte sent or read
     * separately.
     */
    private static final int HANDSHAKE_SIZE = 1536;
    /**
     * Announced to the server by sendSetChunkSize during connect and also used by sendMessage to
     * split payloads, so both sides agree on where chunks end.
     */
    private static final int OUT_CHUNK_SIZE = 4096;
    /**
     * Time budget for each single wait in waitTxnResult and waitPublishStart, measured from the
     * start of that wait.
     */
    private static final long WAIT_MS = 10_000L;

    // 消息类型
    private static final int MSG_SET_CHUNK_SIZE = 1;
    private static final int MSG_ACK = 3;
    private static final int MSG_USER_CONTROL = 4;
    private static final int MSG_WINDOW_ACK_SIZE = 5;
    private static final int MSG_SET_PEER_BANDWIDTH = 6;
    private static final int MSG_AUDIO = 8;
    private static final int MSG_VIDEO = 9;
    private static final int MSG_DATA_AMF0 = 18;
    private static final int MSG_COMMAND_AMF0 = 20;

    // 上行 chunk stream id
    private static final int CSID_PROTOCOL = 2;
    /**
     * Each outgoing message kind gets its own chunk stream id; every value is below 64, which lets
     * sendMessage encode it in a one-byte basic header.
     */
    private static final int CSID_COMMAND = 3;
    private static final int CSID_AUDIO = 4;
    private static final int CSID_DATA = 5;
    private static final int CSID_VIDEO = 6;

    // --- 连接 ---
    private Socket socket;
    /**
     * Both streams are buffered, so every write path must flush before the data leaves the socket.
     */
    private InputStream in;
    private OutputStream out;
    /**
     * Sole consumer of the input stream once the handshake is over.
     */
    private Thread reader;

    /**
     * ready turns true only at the end of a successful connect; closed is set by close or
     * failAndClose. Both are volatile because the reader thread and caller threads read them.
     */
    private volatile boolean ready;
    private volatile boolean closed;

    /**
     * Held for a whole message in sendMessage, so the chunks of two messages sent from different
     * threads never interleave on the socket.
     */
    private final Object writeLock = new Object();
    /**
     * Starts at 128, the RTMP default, and is changed only by dispatchIncoming on the reader
     * thread when the server sends Set Chunk Size.
     */
    private int inChunkSize = 128;
    /**
     * Written into the message stream id field of every fmt0 header; replaced by the createStream
     * result when that result is a number.
     */
    private double streamId = 1;
    private Listener listener;
    /**
     * Supplies the filler bytes of C1.
     */
    private final Random random = new Random();

    // --- 下行消息收件箱(由读线程填充,waitTxnResult/waitPublishStart 由连接线程消费) ---
    private final Object inboxLock = new Object();
    /**
     * Null while waitPublishStart is waiting, which tells handleCommand to route an _error with
     * transaction 5 to that wait.
     */
    private Integer waitTxn; // 当前等待的事务号
    /**
     * Recreated for each wait, with a count of zero when the awaited answer has already arrived.
     */
    private CountDownLatch inboxLatch;
    private Map<String, Object> inboxPayload; // 事务结果中的 command object
    private Double createStreamResult; // createStream 的 number 参数即 stream id
    private String lastStatus; // 最近一条 onStatus 的 code
    /**
     * Remembers an answer that arrives before the matching wait starts. Its initial 0 matches none
     * of the transaction numbers 1 to 5 used here.
     */
    private double answeredTxn; // 最近一条 _result/_error 的事务号(结果可能先于等待到达)
    /**
     * Compared against the awaited transaction in waitTxnResult to turn an _error into an
     * exception.
     */
    private double failedTxn; // 最近一条 _error 的事务号


    public void setListener(Listener l) {
        this.listener = l;
    }

    /**
     * True only from the end of a successful connect until close or a failure.
     */
    public boolean isReady() {
        return ready && !closed;
    }

    public boolean isClosed() {
        return closed;
    }

    /** 建立连接并完成 connect/createStream/publish,成功返回后即可推流。 */
    public void connect(String rtmpAddr) throws IOException {
        // A malformed address fails here, before any socket is opened.
        ParsedUrl u = ParsedUrl.parse(rtmpAddr);
        socket = new Socket();
        socket.setTcpNoDelay(true);
        // Gives up after 8 seconds if the TCP connection cannot be established.
        socket.connect(new InetSocketAddress(u.host, u.port), 8000);
        // 握手及等待响应期间的读超时
        socket.setSoTimeout(15000);
        in = new BufferedInputStream(socket.getInputStream(), 64 * 1024);
        // Buffered output keeps each chunk header and its body together until sendMessage or
        // handshake flushes.
        out = new BufferedOutputStream(socket.getOutputStream(), 64 * 1024);

        // Must finish before the reader thread starts, because both read from the same input
        // stream.
        handshake();

        // Reset so readLoop's loop runs and sendMessage accepts writes, including on an object
        // that was closed earlier.
        closed = false;
        // Started before the first command, so no response goes unread. Answers that arrive before
        // a wait begins are kept in answeredTxn and lastStatus.
        reader = new Thread(this::readLoop, "rtmp-reader");
        reader.setDaemon(true);
        reader.start();

        // Sent first so the server splits the following messages at 4096 bytes rather than at the
        // default 128.
        sendSetChunkSize(OUT_CHUNK_SIZE);
        sendWindowAckSize(Integer.MAX_VALUE);
        // Transaction numbers are fixed: connect 1, releaseStream 2, FCPublish 3, createStream 4,
        // publish 5. handleCommand and RtmpCommand.parse rely on 4 and 5.
        sendConnectCommand(u);
        waitTxnResult(1, "connect"); // _result/_error
        // No one waits for the answers to 2 and 3; a _result for them only updates answeredTxn.
        sendUnguardedCommand("releaseStream", 2, u.streamKey);
        sendUnguardedCommand("FCPublish", 3, u.streamKey);
        sendCreateStream();
        // Returns the number from the createStream _result, or null if it carried none.
        Object sid = waitTxnResult(4, "createStream"); // _result 的 number 即 stream id
        // If no number arrived, streamId keeps its initial 1.
        if (sid instanceof Double) streamId = (Double) sid;
        sendPublish(u.streamKey);
        // Until this returns, the 15-second socket read timeout still applies to the reader
        // thread.
        waitPublishStart(); // 等 onStatus Publish.Start
        // 完成,取消读超时
        socket.setSoTimeout(0);
        // Set last, so requireReady rejects media until every step above has succeeded.
        ready = true;
    }

    // --- 推流方法:须在 isReady() 后调用(@setDataFrame/音视频 seq header/音视频帧) ---

    /** @setDataFrame/onMetaData(AVC+AAC)。 */
    public void sendMetaData(int width, int height) throws IOException {
        // Writes the AMF0 string "@setDataFrame", then "onMetaData", then an ECMA array of stream
        // properties.
        requireReady();
        ByteArrayOutputStream b = new ByteArrayOutputStream(256);
        Amf0.writeString(b, "@setDataFrame");
        Amf0.writeString(b, "onMetaData");
        b.write(Amf0.ECMA_ARRAY);
        // Must equal the number of writeMetaProp calls below, which is ten.
        Amf0.writeUi32(b, 10L); // keys 个数
        writeMetaProp(b, "width", width);
        writeMetaProp(b, "height", height);
        // The codec ids match the FLV values used in the tag headers: 7 for AVC and 10 for AAC.
        writeMetaProp(b, "videocodecid", 7);
        writeMetaProp(b, "audiocodecid", 10);
        writeMetaProp(b, "audiosamplerate", 44100);
        writeMetaProp(b, "audiosamplesize", 16);
        writeMetaProp(b, "stereo", true);
        writeMetaProp(b, "filesize", 0);
        writeMetaProp(b, "duration", 0);
        writeMetaProp(b, "encoder", "");
        // The ECMA array ends with the same end marker as an AMF0 object.
        Amf0.writeObjectEnd(b);
        // Sent at timestamp 0, before any media.
        sendMessage(CSID_DATA, MSG_DATA_AMF0, 0, b.toByteArray());
    }

    /** AAC sequence header(包 FLV tag)。 */
    public void sendAudioConfig(byte[] asc) throws IOException {
        requireReady();
        ByteArrayOutputStream b = new ByteArrayOutputStream(asc.length + 2);
        b.write(0xAF); // SoundFormat=10(AAC) | 44kHz | 16bit | stereo
        b.write(0x00); // AACPacketType=sequence header
        // asc is copied unchanged after the two-byte audio tag header.
        b.write(asc);
        sendMessage(CSID_AUDIO, MSG_AUDIO, 0, b.toByteArray());
    }

    /** AAC raw frame。 */
    public void sendAudio(int tsMs, byte[] aacRawFrame) throws IOException {
        // tsMs is written into the chunk header and switches to the extended timestamp field once
        // it reaches 0xFFFFFF.
        requireReady();
        byte[] p = new byte[aacRawFrame.length + 2];
        p[0] = (byte) 0xAF;
        p[1] = 0x01; // AACPacketType=raw
        System.arraycopy(aacRawFrame, 0, p, 2, aacRawFrame.length);
        // Shares chunk stream id 4 with the audio sequence header.
        sendMessage(CSID_AUDIO, MSG_AUDIO, tsMs, p);
    }

    /** AVCDecoderConfigurationRecord(由带起始码的 SPS/PPS 构造)。 */
    public void sendVideoConfig(byte[] sps, byte[] pps) throws IOException {
        requireReady();
        // Each input is cut at the next start code, so a buffer holding an SPS followed by a PPS
        // yields only the SPS here.
        sps = stripStartCode(sps);
        pps = stripStartCode(pps);
        // Bytes 1 to 3 of the SPS (profile, constraint flags, level) are copied into the record,
        // so at least four bytes are needed.
        if (sps.length < 4) {
            throw new IOException("" + sps.length);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream(64);
        b.write(0x17); // FrameType=keyframe+CodecID=7(AVC)
        b.write(0x00); // AVCPacketType=sequence header
        Amf0.writeUi24(b, 0); // CTS
        b.write(0x01); // configurationVersion
        // The profile, compatibility and level bytes come directly from the SPS.
        b.write(sps[1]);
        b.write(sps[2]);
        b.write(sps[3]);
        b.write(0xFF); // (6 bits reserved)0b111111_11 → lengthSizeMinusOne=3(4 字节 length 前缀)
        b.write(0xE1); // (3 bits reserved)0b111_00001 → numOfSPS=1
        // The SPS and PPS are each stored behind a 16-bit big-endian length.
        Amf0.writeUi16(b, sps.length);
        b.write(sps, 0, sps.length);
        b.write(0x01); // numOfPPS=1
        Amf0.writeUi16(b, pps.length);
        b.write(pps, 0, pps.length);
        sendMessage(CSID_VIDEO, MSG_VIDEO, 0, b.toByteArray());
    }

    /** AVCC 多 NALU(内部 4 字节 length 前缀)。 */
    public void sendVideo(int tsMs, boolean keyFrame, byte[] avccNalus) throws IOException {
        // avccNalus must already carry 4-byte length prefixes, matching the lengthSizeMinusOne=3
        // announced in sendVideoConfig.
        requireReady();
        byte[] p = new byte[avccNalus.length + 5];
        // A keyframe gives 0x17 and any other frame gives 0x27.
        p[0] = (byte) ((keyFrame ? 0x10 : 0x20) | 0x07); // FrameType | CodecID=7(AVC)
        p[1] = 0x01; // AVCPacketType=NALU
        // A composition time of 0 means every frame is presented at its decode timestamp.
        p[2] = p[3] = p[4] = 0; // CTS
        System.arraycopy(avccNalus, 0, p, 5, avccNalus.length);
        sendMessage(CSID_VIDEO, MSG_VIDEO, tsMs, p);
    }

    /** 主动关闭。 */
    public void close() {
        // Set before the socket is closed, so readLoop's catch skips failAndClose and sendMessage
        // rejects later writes. Closing the socket also ends the reader's blocking read.
        closed = true;
        try {
            Socket s = socket;
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Rejects media sends before connect has completed, after close, or after a failure.
     */
    private void requireReady() throws IOException {
        if (!ready || closed) {
            throw new IOException("RTMP: not ready");
        }
        if (out == null) {
            throw new IOException("RTMP: not connected");
        }
    }

    // --- 握手(同步,connect 线程) ---

    private void handshake() throws IOException {
        // C0C1:version=0x03 + 4B time + 4B zero + 1528B random
        byte[] c0c1 = new byte[1 + HANDSHAKE_SIZE];
        // Protocol version 3; S0 must echo the same value.
        c0c1[0] = 0x03;
        // The value is masked to 31 bits so it is non-negative, then written big-endian into bytes
        // 1 to 4.
        int time = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
        c0c1[1] = (byte) (time >>> 24);
        c0c1[2] = (byte) (time >>> 16);
        c0c1[3] = (byte) (time >>> 8);
        c0c1[4] = (byte) time;
        // Bytes 5 to 8 keep the array's zero default; random filler starts at byte 9.
        for (int i = 9; i < 1 + HANDSHAKE_SIZE; i++) {
            c0c1[i] = (byte) random.nextInt(256);
        }
        out.write(c0c1);
        out.flush();
        // Any S0 version other than 3 aborts the connect.
        byte[] s0 = readFully(1);
        if ((s0[0] & 0xFF) != 3) {
            throw new IOException("" + (s0[0] & 0xFF));
        }
        byte[] s1 = readFully(HANDSHAKE_SIZE); // 含 serverTime+serverVersion+random
        byte[] s2 = readFully(HANDSHAKE_SIZE); // 回显 C1,不校验
        // C2 echoes S1 byte for byte; the contents of S2 are read but not compared with C1.
        out.write(s1); // C2=S1
        out.flush();
        if (s2.length != HANDSHAKE_SIZE) {
            throw new EOFException("");
        }
    }

    // --- 控制消息 ---

    private void sendConnectCommand(ParsedUrl u) throws IOException {
        // Payload: the name "connect", transaction 1, then the command object.
        ByteArrayOutputStream b = new ByteArrayOutputStream(256);
        Amf0.writeString(b, "connect");
        Amf0.writeNumber(b, 1);
        Amf0.writeObjectStart(b);
        Amf0.writeObjectProperty(b, "app", u.app);
        Amf0.writeObjectProperty(b, "type", "nonprivate");
        Amf0.writeObjectProperty(b, "flashVer", "FMLE/3.0 (compatible; NUC)");
        Amf0.writeObjectProperty(b, "tcUrl", u.tcUrl());
        Amf0.writeObjectProperty(b, "swfUrl", "");
        Amf0.writeObjectProperty(b, "pageUrl", "");
        Amf0.writeObjectProperty(b, "fpad", false);
        Amf0.writeObjectProperty(b, "audioCodecs", 4095.0);
        Amf0.writeObjectProperty(b, "videoCodecs", 255.0);
        Amf0.writeObjectProperty(b, "videoFunction", 1.0);
        Amf0.writeObjectProperty(b, "objectEncoding", 0.0);
        Amf0.writeObjectEnd(b);
        sendMessage(CSID_COMMAND, MSG_COMMAND_AMF0, 0, b.toByteArray());
    }

    private void sendCreateStream() throws IOException {
        // Transaction 4 must stay in step with the hardcoded 4 in handleCommand and
        // RtmpCommand.parse.
        ByteArrayOutputStream b = new ByteArrayOutputStream(32);
        Amf0.writeString(b, "createStream");
        Amf0.writeNumber(b, 4);
        // AMF0 null in place of the command object.
        Amf0.writeNull(b);
        sendMessage(CSID_COMMAND, MSG_COMMAND_AMF0, 0, b.toByteArray());
    }

    private void sendPublish(String streamKey) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(64);
        Amf0.writeString(b, "publish");
        // Transaction 5 is the number handleCommand expects on an _error that arrives while
        // waitPublishStart is waiting.
        Amf0.writeNumber(b, 5);
        Amf0.writeNull(b);
        Amf0.writeString(b, streamKey);
        // The publishing type follows the stream key.
        Amf0.writeString(b, "live");
        sendMessage(CSID_COMMAND, MSG_COMMAND_AMF0, 0, b.toByteArray());
    }

    /** releaseStream/FCPublish:发送后不等待结果。 */
    private void sendUnguardedCommand(String name, int txn, String streamKey) throws IOException {
        // Same layout as createStream plus the stream key; a null key is simply omitted.
        ByteArrayOutputStream b = new ByteArrayOutputStream(48);
        Amf0.writeString(b, name);
        Amf0.writeNumber(b, txn);
        Amf0.writeNull(b);
        if (streamKey != null) {
            Amf0.writeString(b, streamKey);
        }
        sendMessage(CSID_COMMAND, MSG_COMMAND_AMF0, 0, b.toByteArray());
    }

    /** 等待事务号 txn 对应的结果,返回 createStream 得到的 stream id(可能为 null)。 */
    private Object waitTxnResult(int txn, String stage) throws IOException {
        // Deadline is fixed before the lock is taken, so the time spent in setup counts against
        // the WAIT_MS budget.
        long deadline = System.currentTimeMillis() + WAIT_MS;
        synchronized (inboxLock) {
            waitTxn = txn;
            // answeredTxn is a double and txn an int, so they compare numerically; if connect's
            // _result came in before this line, await returns at once.
            inboxLatch = new CountDownLatch(answeredTxn == txn ? 0 : 1); // 结果可能已先到
            inboxPayload = null;
        }
        // Math.max keeps the timeout at least 1 ms even if the deadline has already passed.
        long remain = deadline - System.currentTimeMillis();
        boolean ok;
        try {
            // Waiting happens outside inboxLock so the reader thread can enter handleCommand and
            // count the latch down.
            ok = inboxLatch.await(Math.max(1, remain), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("RTMP: interrupted waiting " + stage);
        }
        synchronized (inboxLock) {
            // Cleared first, so an answer that arrives late is not treated as part of this wait.
            waitTxn = null;
            Map<String, Object> ret = inboxPayload;
            inboxPayload = null;
            inboxLatch = null;
            if (!ok) {
                throw new IOException("RTMP: timeout waiting " + stage);
            }
            // handleCommand left lastStatus as "error:" plus the server's code, and that text goes
            // into the message.
            if (failedTxn == txn) {
                throw new IOException("" + stage + " failed: " + lastStatus);
            }
            // 识别 code 中的 Failed
            if (ret != null && ret.containsKey("code")) {
                // A _result whose object carries a code containing "Failed" is also treated as a
                // refusal.
                Object code = ret.get("code");
                if (code instanceof String && ((String) code).contains("Failed")) {
                    throw new IOException("" + stage + " failed: " + code);
                }
            }
            // The value is returned whatever txn was awaited; connect ignores it and only the
            // createStream caller uses it.
            return createStreamResult; // 仅 createStream 命中时有 stream id
        }
    }

    /** 等 onStatus code 含 Publish.Start,超时或其他状态则抛错。 */
    private void waitPublishStart() throws IOException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        synchronized (inboxLock) {
            // Null waitTxn routes an _error with transaction 5 to this wait.
            waitTxn = null;
            // The onStatus may already have been recorded while createStream was being awaited, in
            // which case await returns at once.
            inboxLatch = new CountDownLatch(lastStatus != null && lastStatus.contains("Publish.Start") ? 0 : 1); // 可能已先到
        }
        long remain = deadline - System.currentTimeMillis();
        boolean ok;
        try {
            ok = inboxLatch.await(Math.max(1, remain), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("RTMP: interrupted waiting publish");
        }
        synchronized (inboxLock) {
            String status = lastStatus;
            inboxLatch = null;
            // Cleared so a stale status cannot satisfy a later wait.
            lastStatus = null;
            if (!ok) {
                throw new IOException("RTMP: timeout waiting publish start");
            }
            // Covers a wake-up by an _error, where status starts with "error:", and a missing
            // status.
            if (status == null || !status.contains("Publish.Start")) {
                throw new IOException("RTMP: publish refused: " + status);
            }
        }
    }

    private void sendSetChunkSize(int size) throws IOException {
        // Four bytes big-endian; 4096 becomes 00 00 10 00.
        sendMessage(CSID_PROTOCOL, MSG_SET_CHUNK_SIZE, 0, new byte[] {
                (byte) ((size >>> 24) & 0xFF),
                (byte) ((size >>> 16) & 0xFF),
                (byte) ((size >>> 8) & 0xFF),
                (byte) (size & 0xFF)});
    }

    private void sendWindowAckSize(int size) throws IOException {
        // Same 32-bit big-endian layout as Set Chunk Size; Integer.MAX_VALUE becomes 7F FF FF FF.
        sendMessage(CSID_PROTOCOL, MSG_WINDOW_ACK_SIZE, 0, new byte[] {
                (byte) ((size >>> 24) & 0xFF),
                (byte) ((size >>> 16) & 0xFF),
                (byte) ((size >>> 8) & 0xFF),
                (byte) (size & 0xFF)});
    }

    /**
     * RTMP chunk 编码并发送(writeLock 串行)。
     * 首 chunk fmt0(完整 11B)+后续 chunk fmt3(0xC0|csid,无任何字段字节),payload 按 chunk size 切。
     */
    private void sendMessage(int csid, int type, int timestamp, byte[] payload) throws IOException {
        synchronized (writeLock) {
            // Checked under the lock, so once close or failAndClose sets closed, no later message
            // starts writing.
            if (closed) {
                throw new IOException("RTMP: closed");
            }
            if (out == null) {
                throw new IOException("RTMP: not connected");
            }
            // csid must be between 2 and 63 to fit the one-byte basic header; the top two bits
            // stay 00 for fmt0.
            int firstHdr = (csid & 0x3F); // fmt0
            try {
                out.write(firstHdr); // 高 2 bit 为 00 即 fmt0
                // At or above 0xFFFFFF the field holds the marker and the real value follows as a
                // 4-byte extended timestamp.
                writeUi24(out, timestamp >= 0xFFFFFF ? 0xFFFFFF : timestamp);
                writeUi24(out, payload.length);
                out.write(type);
                // The message stream id is the only little-endian header field.
                Amf0.writeLeUi32(out, (long) streamId); // 小端 4B
                if (timestamp >= 0xFFFFFF) {
                    Amf0.writeUi32(out, timestamp); // extended timestamp
                }
                // A 10000-byte payload goes out as 4096, 4096 and 1808 bytes, with a 0xC0|csid
                // byte before the second and third pieces.
                int offset = 0;
                while (offset < payload.length) {
                    if (offset > 0) {
                        out.write(firstHdr | 0xC0); // fmt3
                        if (timestamp >= 0xFFFFFF) {
                            Amf0.writeUi32(out, timestamp); // fmt3 重复 extended timestamp
                        }
                    }
                    int n = Math.min(OUT_CHUNK_SIZE, payload.length - offset);
                    out.write(payload, offset, n);
                    offset += n;
                }
                // Flushed once per message, after all of its chunks.
                out.flush();
            } catch (IOException e) {
                // failAndClose notifies the listener on this thread before the exception reaches
                // the caller.
                failAndClose("write: " + e.getMessage()); // 写失败 → 走统一关闭路径
                throw e;
            }
        }
    }

    /**
     * Writes the low 24 bits big-endian; higher bits are dropped.
     */
    private void writeUi24(OutputStream o, int v) throws IOException {
        o.write((v >>> 16) & 0xFF);
        o.write((v >>> 8) & 0xFF);
        o.write(v & 0xFF);
    }

    // --- 读线程 ---

    private void readLoop() {
        try {
            // per-csid 重组状态,按 csid 索引
            int[] lastTs = new int[512];
            // Per-csid state is kept in arrays of 512, so only chunk stream ids 2 to 511 are
            // tracked.
            byte[][] lastMsg = new byte[512][];
            int[] lastLen = new int[512];
            int[] lastType = new int[512];
            // Non-zero means a message on this csid is partly read and the next chunk continues
            // it.
            int[] remain = new int[512]; // 当前消息尚未读到的字节数
            while (!closed) {
                // Blocks indefinitely once connect sets the read timeout to 0; closing the socket
                // ends the block with an exception.
                int hdr = in.read();
                if (hdr < 0) {
                    throw new EOFException("peer closed");
                }
                int fmt = (hdr >>> 6) & 0x03;
                int csid = hdr & 0x3F;
                // Two-byte form: the second byte plus 64, covering 64 to 319.
                if (csid == 0) { // 2 字节 csid
                    csid = in.read() + 64;
                } else if (csid == 1) { // 3 字节 csid
                    // Three-byte form: 64 plus the first byte plus 256 times the second.
                    csid = (in.read()) + (in.read() << 8) + 64;
                }
                if (csid < 0 || csid >= lastTs.length) {
                    continue; // 超出范围的 csid 忽略
                }
                int ts, len, type;
                boolean extTs;
                // fmt0 carries an absolute timestamp, length, type and stream id.
                if (fmt == 0) {
                    ts = readUi24();
                    len = readUi24();
                    type = in.read();
                    readLeUi32(); // streamId 小端,丢弃
                    extTs = (ts & 0xFFFFFF) == 0xFFFFFF;
                    if (extTs) {
                        ts = (int) readUi32();
                    }
                } else if (fmt == 1) {
                    ts = lastTs[csid] + readUi24();
                    len = readUi24();
                    type = in.read();
                    // ts minus lastTs is the 24-bit delta just read; a delta equal to 0xFFFFFF
                    // means a 4-byte extended delta follows.
                    extTs = (ts - lastTs[csid] & 0xFFFFFF) == 0xFFFFFF;
                    if (extTs) {
                        ts = lastTs[csid] + (int) readUi32();
                    }
                } else if (fmt == 2) {
                    ts = lastTs[csid] + readUi24();
                    len = lastLen[csid];
                    type = lastType[csid];
                    extTs = (ts - lastTs[csid] & 0xFFFFFF) == 0xFFFFFF;
                    if (extTs) {
                        ts = lastTs[csid] + (int) readUi32();
                    }
                } else { // fmt3
                    ts = lastTs[csid];
                    len = lastLen[csid];
                    type = lastType[csid];
                }
                lastTs[csid] = ts;
                lastLen[csid] = len;
                lastType[csid] = type;
                // Offset of this chunk in its message. With len 300 and chunk size 128, offsets go
                // 0, 128, 256, reading 128, 128 and 44 bytes before the message is dispatched.
                int off = remain[csid] > 0 ? len - remain[csid] : 0;
                // Negative when a header shrinks len below the number of bytes still expected.
                if (off < 0) {
                    throw new IOException("RTMP: bad chunk length");
                }
                int left = len - off;
                int chunk = Math.min(inChunkSize, left);
                // 缓冲区随实际收到的数据增长
                int end = off + chunk;
                int pos = off;
                while (pos < end) {
                    // The buffer grows toward len only as data actually arrives, and is reused
                    // across messages on the same csid.
                    lastMsg[csid] = growBuffer(lastMsg[csid], pos, len);
                    int n = Math.min(end, lastMsg[csid].length) - pos;
                    readFully(lastMsg[csid], pos, n);
                    pos += n;
                }
                // A zero-length message reads nothing, so the buffer may still be null; it is
                // allocated so dispatchIncoming never gets null.
                if (lastMsg[csid] == null) {
                    lastMsg[csid] = new byte[128];
                }
                remain[csid] = left - chunk;
                if (remain[csid] == 0) {
                    // len is passed along because the reused buffer can be longer than the
                    // message.
                    dispatchIncoming(type, lastMsg[csid], len);
                }
            }
        } catch (IOException e) {
            // After close() the socket error is expected, so no failure is reported.
            if (!closed) {
                failAndClose("read: " + e.getMessage());
            }
        }
    }

    /** 分发完整的下行消息:Set Chunk Size 更新读取 chunk size,AMF0 命令交给 handleCommand。 */
    private void dispatchIncoming(int type, byte[] payload, int len) {
        try {
            switch (type) {
                case MSG_SET_CHUNK_SIZE:
                    // Shorter payloads are ignored.
                    if (len < 4) {
                        break;
                    }
                    // The top bit is masked off, so the result is always a non-negative 31-bit
                    // size.
                    int size = ((payload[0] & 0x7F) << 24)
                            | ((payload[1] & 0xFF) << 16)
                            | ((payload[2] & 0xFF) << 8)
                            | (payload[3] & 0xFF);
                    // A size of zero leaves the current chunk size unchanged.
                    if (size > 0) {
                        inChunkSize = size;
                    }
                    break;
                case MSG_COMMAND_AMF0:
                    // A parse failure is swallowed below, so one malformed command does not stop
                    // the reader thread.
                    RtmpCommand cmd = RtmpCommand.parse(payload, len);
                    handleCommand(cmd);
                    break;
                // Acknowledgements, user control, window and bandwidth messages, and media are all
                // dropped.
                default:
                    // 其他消息类型忽略
                    break;
            }
        } catch (IOException ignored) {
        }
    }

    /** 收件箱分发:事务结果等待(waitTxn != null)与 publish 状态等待。 */
    private void handleCommand(RtmpCommand cmd) {
        synchronized (inboxLock) {
            if ("_result".equals(cmd.name) || "_error".equals(cmd.name)) {
                // Recorded even when nobody is waiting, so a later waitTxnResult for the same
                // transaction finds it.
                answeredTxn = cmd.txn;
            }
            if ("_error".equals(cmd.name)) {
                // 记录错误 code,只唤醒等待该事务(未等事务时为 publish)的一方
                lastStatus = "error:" + cmd.code;
                // An _error always returns early: it never sets inboxPayload and never updates
                // createStreamResult.
                failedTxn = cmd.txn;
                // With waitTxn null, only transaction 5 (publish) wakes the waiter; otherwise only
                // the awaited transaction does.
                if (inboxLatch != null && cmd.txn == (waitTxn == null ? 5 : waitTxn)) {
                    inboxLatch.countDown();
                }
                return;
            }
            // Any _result with transaction 4 stores its number, even one that arrives before the
            // wait begins.
            if ("_result".equals(cmd.name) && cmd.txn == 4) {
                // createStream 的 number 参数即 stream id
                createStreamResult = cmd.numberArg;
            }
            // 事务结果命中当前 waitTxn → 装 inboxPayload,唤醒
            if (waitTxn != null && cmd.txn == waitTxn && inboxLatch != null) {
                // Only the first object of the matched result reaches waitTxnResult.
                inboxPayload = cmd.info;
                inboxLatch.countDown();
                // A matched result returns here and never changes lastStatus.
                return;
            }
            // onStatus 记录 code,Publish.Start 时唤醒
            if ("onStatus".equals(cmd.name) && cmd.code != null) {
                // An onStatus with any other code is only recorded and does not wake the waiter,
                // so a refusal sent that way ends in a timeout.
                lastStatus = cmd.code;
                if (cmd.code.contains("Publish.Start") && inboxLatch != null) {
                    inboxLatch.countDown();
                }
            }
        }
    }

    /**
     * Reachable from readLoop's catch and from sendMessage. The listener runs on the calling
     * thread, after the socket is closed.
     */
    private void failAndClose(String reason) {
        closed = true;
        try {
            Socket s = socket;
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
        Listener l = listener;
        if (l != null) {
            l.onClosed(reason);
        }
    }

    // --- IO 工具 ---

    private byte[] readFully(int n) throws IOException {
        byte[] b = new byte[n];
        readFully(b, 0, n);
        return b;
    }

    /** 保证 buf 在 used 之后还有空间:按倍数扩容,不超过消息长度 limit,保留已读的 used 字节。 */
    private static byte[] growBuffer(byte[] buf, int used, int limit) {
        // Returns the same buffer while there is room past used.
        if (buf != null && buf.length > used) {
            return buf;
        }
        // For limit 300: no buffer gives 128, then 256, then 300. The cap never exceeds max(limit,
        // 128).
        int cap = buf == null ? 128 : Math.min(Math.max(buf.length * 2, 128), Math.max(limit, 128));
        byte[] n = new byte[cap];
        if (buf != null && used > 0) {
            System.arraycopy(buf, 0, n, 0, used);
        }
        return n;
    }

    /**
     * Loops because a single read may return fewer bytes than requested.
     */
    private void readFully(byte[] b, int off, int len) throws IOException {
        int read = 0;
        while (read < len) {
            int n = in.read(b, off + read, len - read);
            if (n < 0) {
                throw new EOFException("RTMP: short read");
            }
            read += n;
        }
    }

    private int readUi24() throws IOException {
        int a = in.read(), b = in.read(), c = in.read();
        // If any read returned -1, the OR is negative.
        if ((a | b | c) < 0) {
            throw new EOFException("");
        }
        return (a << 16) | (b << 8) | c;
    }

    /**
     * Big-endian, returned as a long so values above Integer.MAX_VALUE stay positive.
     */
    private long readUi32() throws IOException {
        long v = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("");
            }
            v = (v << 8) | b;
        }
        return v;
    }

    /**
     * Little-endian: the first byte is the least significant.
     */
    private long readLeUi32() throws IOException {
        long v = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("");
            }
            v |= ((long) b) << (i * 8);
        }
        return v;
    }

    /** 剥离 Annex-B 起始码,返回 NAL unit 本体(不含起始码),遇到下一个起始码即截断。 */
    private static byte[] stripStartCode(byte[] nal) {
        int start = 0;
        // The 4-byte start code is checked first, because the 3-byte pattern is a suffix of it.
        if (nal.length >= 4 && nal[0] == 0 && nal[1] == 0 && nal[2] == 0 && nal[3] == 1) {
            start = 4;
        } else if (nal.length >= 3 && nal[0] == 0 && nal[1] == 0 && nal[2] == 1) {
            start = 3;
        }
        int end = nal.length;
        // The search for the next start code begins two bytes past the body start; for 00 00 00 01
        // 67 .. 00 00 00 01 68 .., the result is 67 up to the second start code.
        for (int i = start + 2; i + 3 < nal.length; i++) {
            if (nal[i] == 0 && nal[i + 1] == 0 && nal[i + 2] == 0 && nal[i + 3] == 1
                    || nal[i] == 0 && nal[i + 1] == 0 && nal[i + 2] == 1) {
                end = i;
                break;
            }
        }
        // With no start code anywhere, the whole input is copied.
        byte[] out = new byte[end - start];
        System.arraycopy(nal, start, out, 0, out.length);
        return out;
    }

    /**
     * An ECMA array property is a key with no type marker followed by a typed AMF0 value.
     */
    private static void writeMetaProp(OutputStream o, String name, double value) throws IOException {
        writeMetaKey(o, name);
        Amf0.writeNumber(o, value);
    }

    private static void writeMetaProp(OutputStream o, String name, boolean value) throws IOException {
        writeMetaKey(o, name);
        Amf0.writeBoolean(o, value);
    }

    private static void writeMetaProp(OutputStream o, String name, String value) throws IOException {
        writeMetaKey(o, name);
        Amf0.writeString(o, value);
    }

    /**
     * The key is written as a 16-bit big-endian length plus its ASCII bytes.
     */
    private static void writeMetaKey(OutputStream o, String name) throws IOException {
        byte[] u = name.getBytes(Charset.forName("US-ASCII"));
        o.write((u.length >>> 8) & 0xFF);
        o.write(u.length & 0xFF);
        o.write(u);
    }

    // --- rtmp:// 地址解析 ---

    static final class ParsedUrl {
        /**
         * Produced only by parse.
         */
        final String host;
        final int port;
        final String app;
        final String streamKey;

        ParsedUrl(String host, int port, String app, String streamKey) {
            this.host = host;
            this.port = port;
            this.app = app;
            this.streamKey = streamKey;
        }

        String tcUrl() {
            // The port is included only when it differs from 1935.
            return "" + host + (port == 1935 ? "" : ":" + port) + "/" + app;
        }

        static ParsedUrl parse(String addr) throws IOException {
            if (addr == null || !addr.startsWith("")) {
                throw new IOException("");
            }
            String rest = addr.substring(7);
            int slash = rest.indexOf('/');
            // Needs a slash that is neither first nor last in the rest of the address.
            if (slash <= 0 || slash == rest.length() - 1) {
                throw new IOException("");
            }
            String hostPort = rest.substring(0, slash);
            String appAndKey = rest.substring(slash + 1);
            String host = hostPort;
            int port = 1935;
            int colon = hostPort.indexOf(':');
            // Only a colon after at least one character splits off a port; otherwise the default
            // of 1935 stays.
            if (colon > 0) {
                host = hostPort.substring(0, colon);
                try {
                    port = Integer.parseInt(hostPort.substring(colon + 1));
                } catch (NumberFormatException e) {
                    throw new IOException("端口不是数字: " + hostPort);
                }
            }
            if (host.isEmpty()) {
                throw new IOException("地址没有主机名");
            }
            int lastSlash = appAndKey.lastIndexOf('/');
            // The last slash splits app from key. With "host:1936/a/b/key", app is "a/b" and key
            // is "key"; with "host/key", app becomes "live".
            String app = lastSlash < 0 ? "" : appAndKey.substring(0, lastSlash);
            String key = appAndKey.substring(lastSlash + 1);
            if (app.isEmpty()) app = "live";
            // An address such as "host/app/" reaches this check with an empty key.
            if (key.isEmpty()) throw new IOException("地址缺少流密钥");
            return new ParsedUrl(host, port, app, key);
        }
    }

    /** RTMP AMF0 命令解析(server-to-client _result / onStatus / _error)。 */
    private static final class RtmpCommand {
        String name;
        /**
         * Stored as a double because AMF0 numbers are doubles; handleCommand compares it with int
         * transaction numbers.
         */
        double txn;
        /**
         * Only the first object is kept, but code is taken from the last object that has one.
         */
        Map<String, Object> info; // 命令中的第一个 object
        Double numberArg; // _result 返回的 number(createStream 场景下是 stream id)
        String code; // onStatus 的 info.code,或 _error 的 code

        /** 解析 AMF0 命令消息体,名称或事务号读取失败时抛 IOException。 */
        static RtmpCommand parse(byte[] data, int len) throws IOException {
            // Reads only len bytes, because the reused message buffer may hold stale bytes beyond
            // them.
            ByteArrayInputStream b = new ByteArrayInputStream(data, 0, len);
            RtmpCommand cmd = new RtmpCommand();
            Object name = Amf0.readValue(b);
            // A null name becomes the empty string, so name comparisons in handleCommand never
            // meet null.
            cmd.name = name == null ? "" : name.toString();
            Object txn = Amf0.readValue(b);
            // A transaction that is not a number is treated as 0.
            cmd.txn = (txn instanceof Double) ? (Double) txn : 0; // 事务号 double
            // 逐个扫描剩余参数:number(createStream 返回 stream id)、object(含 code)、code 字符串
            while (b.available() > 0) {
                // Remembered so the end of the loop can detect a read that consumed nothing.
                int before = b.available();
                Object v;
                try {
                    v = Amf0.readValue(b);
                } catch (IOException e) {
                    // A malformed value ends the scan, but the fields parsed so far are still
                    // returned.
                    break;
                }
                if (v instanceof String) {
                    String s = (String) v;
                    // A bare string counts as a code only when it starts with one of these two
                    // prefixes.
                    if (s.startsWith("NetStream.") || s.startsWith("NetConnection.")) {
                        cmd.code = s;
                    }
                } else if (v instanceof Double && cmd.numberArg == null && cmd.txn == 4) {
                    // createStream 结果中的首个 number = stream id
                    cmd.numberArg = (Double) v;
                } else if (v instanceof Map) {
                    // Overwrites any earlier code, including one taken from a bare string.
                    Map<String, Object> m = (Map<String, Object>) v;
                    if (m.get("code") instanceof String) {
                        cmd.code = (String) m.get("code");
                    }
                    if (cmd.info == null) {
                        cmd.info = m;
                    }
                }
                if (b.available() == before) {
                    // Stops the loop if a value consumed no bytes.
                    break; // 防死循环
                }
            }
            return cmd;
        }
    }
}

package com.cyvorix.nuc.quanemex;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * 对讲信令的 WebSocket 链路：每个帧是一条二进制消息。发送只进队列、不阻塞调用线程，
 * 由库的写线程发出；对端关闭时 onClosed 的原因以「服务端关闭」开头。
 */
public final class QuanemexSocket {

    public interface Listener {
        void onOpen();
        void onBinary(byte[] data);
        void onClosed(String reason);
    }

    private static final int CONNECT_TIMEOUT_S = 10;

    private final Listener listener;
    private final WebSocketClient ws;
    /**
     * opened means the handshake completed; closed means onClosed has already been reported.
     */
    private volatile boolean opened, closed;

    public QuanemexSocket(String host, int port, String path, Listener listener) {
        this.listener = listener;
        ws = new WebSocketClient(URI.create("ws://" + host + ":" + port + path)) {
            @Override public void onOpen(ServerHandshake h) {
                opened = true;
                listener.onOpen();
            }

            @Override public void onMessage(ByteBuffer b) {
                byte[] d = new byte[b.remaining()];
                b.get(d);
                listener.onBinary(d);
            }

            // Text messages are not part of this link and are ignored.
            @Override public void onMessage(String text) {}

            @Override public void onClose(int code, String reason, boolean remote) {
                // 只报一次，且只报打开过的链路；连不上由 connect() 抛出
                if (!opened || closed) return;
                closed = true;
                listener.onClosed((remote ? "服务端关闭 " : "本端关闭 ") + code
                        + (reason == null || reason.isEmpty() ? "" : " " + reason));
            }

            @Override public void onError(Exception e) {}
        };
        ws.setConnectionLostTimeout(0); // 由客户端自己的心跳判活
    }

    /** 连上并打开后返回；失败时抛出。 */
    public void connect() throws IOException, InterruptedException {
        // Waits at most 10 seconds. On timeout or refusal the client is closed before throwing,
        // and onClosed stays silent because the link never opened.
        if (!ws.connectBlocking(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)) {
            ws.close();
            throw new IOException("无法连接 " + ws.getURI());
        }
    }

    public boolean isOpen() { return ws.isOpen(); }

    public void close() {
        ws.close();
    }

    public void send(byte[] frame) {
        try {
            // The library throws here when the link is not open.
            ws.send(frame);
        } catch (RuntimeException ignored) {
            // 链路已断：帧丢弃，重连由客户端负责
        }
    }

    /**
     * Audio frames go out the same way as signalling frames.
     */
    public void sendAudio(byte[] frame) { send(frame); }
}

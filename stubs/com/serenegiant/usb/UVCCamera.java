/*
 * STAND-IN for the USB (UVC) camera device library the app runs on (not rebuilt here): opens on a
 * USB connection and, while previewing, sends synthetic frames (moving colour bars, YUV420
 * semi-planar, about 30 per second) to the frame callback and draws them on the preview surface.
 * No device is read; it lets the app's USB camera path run where no camera is plugged in.
 */
package com.serenegiant.usb;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.usb.UsbDeviceConnection;
import android.view.Surface;

import java.nio.ByteBuffer;

public class UVCCamera {

    /** Receives each frame: width×height luma, then interleaved U/V at half resolution. */
    public interface FrameCallback { void onFrame(ByteBuffer frame); }

    private static final int[] RGB = {0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF, 0xFFFF0000, 0xFF0000FF, 0xFF000000};
    private static final int[][] YUV = {{235, 128, 128}, {210, 16, 146}, {170, 166, 16}, {145, 54, 34},
            {106, 202, 222}, {81, 90, 240}, {41, 240, 110}, {16, 128, 128}};

    private UsbDeviceConnection connection;
    private int width = 640, height = 480;
    private volatile Surface display;
    private volatile FrameCallback callback;
    private Thread frames;

    public void open(UsbDeviceConnection conn) {
        if (conn == null) throw new IllegalArgumentException("no USB connection");
        connection = conn;
    }

    public void setPreviewSize(int w, int h) { width = w; height = h; }

    public void setPreviewDisplay(Surface s) { display = s; }

    public void setFrameCallback(FrameCallback cb) { callback = cb; }

    public synchronized void startPreview() {
        if (connection == null) throw new IllegalStateException("camera not open");
        if (frames != null) return;
        frames = new Thread(this::run, "uvc-frames");
        frames.setDaemon(true);
        frames.start();
    }

    public synchronized void stopPreview() {
        Thread t = frames;
        frames = null;
        if (t != null) t.interrupt();
    }

    public void destroy() {
        stopPreview();
        connection = null;
    }

    private void run() {
        int w = width, h = height, bar = Math.max(1, w / 8);
        byte[] frame = new byte[w * h * 3 / 2];
        Paint paint = new Paint();
        for (int n = 0; frames == Thread.currentThread(); n++) {
            int shift = (n * 4) % (8 * bar);
            for (int x = 0; x < w; x++) {
                int[] c = YUV[((x + shift) / bar) % 8];
                frame[x] = (byte) c[0];
                if ((x & 1) == 0) { frame[w * h + x] = (byte) c[1]; frame[w * h + x + 1] = (byte) c[2]; }
            }
            for (int y = 1; y < h; y++) System.arraycopy(frame, 0, frame, y * w, w);
            for (int y = 1; y < h / 2; y++) System.arraycopy(frame, w * h, frame, w * h + y * w, w);
            FrameCallback cb = callback;
            if (cb != null) cb.onFrame(ByteBuffer.wrap(frame));
            Surface s = display;
            if (s != null && s.isValid()) {
                Canvas cv = s.lockCanvas(null);
                float k = cv.getWidth() / (float) w;
                for (int x = -(shift % bar); x < w; x += bar) {
                    paint.setColor(RGB[((x + shift) / bar) % 8]);
                    cv.drawRect(x * k, 0, (x + bar) * k, cv.getHeight(), paint);
                }
                s.unlockCanvasAndPost(cv);
            }
            try { Thread.sleep(33); } catch (InterruptedException e) { return; }
        }
    }
}

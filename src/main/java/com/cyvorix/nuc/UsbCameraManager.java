/*
 * Finds a USB video-class device, gets permission for it through the system permission broadcast,
 * and opens it as a UVC camera on a background thread. The camera and its preview size are then
 * handed to the host. start registers the receiver and calls retry, which reuses an open camera,
 * opens a device already permitted, or asks for permission; the answer arrives in the receiver and
 * leads to open. pending and opening stop retry from starting a second request while one is in
 * flight. A detach of the current device, or stop, releases the camera and its connection.
 */
package com.cyvorix.nuc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.serenegiant.usb.UVCCamera;

/**
 * USB（UVC）摄像头：查找带视频接口的 USB 设备，经 {@link UsbManager} 申请权限后在后台打开，
 * 打开后按 record_res 的尺寸交给宿主（{@link Callback#onUsbReady}）。状态文字经
 * {@link Callback#onUsbStatus}，拔出时 {@link Callback#onUsbLost}。回调都在主线程。
 */
public class UsbCameraManager {

    public interface Callback {
        void onUsbStatus(String status);
        void onUsbReady(UVCCamera cam, int w, int h);
        void onUsbLost();
    }

    static final String ACTION_PERMISSION = "com.cyvorix.nuc.USB_PERMISSION";

    private final Context ctx;
    private final Callback cb;
    private final UsbManager usb;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * pending: a permission request is outstanding. opening: an open thread is running. denied:
     * the last permission answer was no, reset on the next retry.
     */
    private boolean started, pending, opening, denied;
    /**
     * The device being opened or in use. open compares against it to discard a result whose device
     * was detached or replaced in the meantime.
     */
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UVCCamera camera;
    private int width, height;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // One receiver handles the permission answer, the detach and the attach; each carries
            // the device as an extra.
            UsbDevice d = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_PERMISSION.equals(i.getAction())) {
                pending = false;
                if (i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && d != null) open(d);
                else { denied = true; status(R.string.stream_usb_denied); }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(i.getAction())) {
                // Devices are matched by name, so detaching some other USB device leaves the
                // camera alone.
                if (d != null && device != null && d.getDeviceName().equals(device.getDeviceName())) {
                    releaseCamera();
                    device = null;
                    pending = false;
                    status(R.string.stream_usb_lost);
                    cb.onUsbLost();
                }
            } else if (camera == null) {
                // The only other registered action is the attach, and it starts a search only
                // while no camera is open.
                retry();
            }
        }
    };

    public UsbCameraManager(Context ctx, Callback cb) {
        this.ctx = ctx;
        this.cb = cb;
        usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    public void start() {
        // Repeated starts return here, so the receiver is registered only once per start/stop
        // pair.
        if (started) return;
        started = true;
        IntentFilter f = new IntentFilter(ACTION_PERMISSION);
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the receiver is registered as not exported; the permission intent is
        // addressed to this package, so it still arrives.
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        else ctx.registerReceiver(receiver, f);
        retry();
    }

    public void stop() {
        if (!started) return;
        started = false;
        // An open that is still running is not cancelled; its result is discarded on return
        // because started is then false.
        ctx.unregisterReceiver(receiver);
        releaseCamera();
        pending = false;
    }

    public boolean isStarted() { return started; }
    public boolean isReady() { return camera != null; }
    public UVCCamera getCamera() { return camera; }
    public int getPreviewWidth() { return width; }
    public int getPreviewHeight() { return height; }
    public boolean isPermissionPending() { return pending; }
    public boolean isOpening() { return opening; }
    public boolean isDenied() { return denied; }

    /** Looks for a camera again; a ready camera is handed on again instead. */
    public void retry() {
        // Does nothing while stopped, while waiting for permission, or while an open runs, so
        // repeated calls cannot stack requests.
        if (!started || pending || opening) return;
        if (camera != null) { cb.onUsbReady(camera, width, height); return; }
        denied = false;
        status(R.string.stream_usb_searching);
        UsbDevice d = null;
        // Takes the first device with a video interface; when several are attached, the map's
        // iteration order decides which.
        for (UsbDevice u : usb.getDeviceList().values()) if (isCamera(u)) { d = u; break; }
        if (d == null) { status(R.string.stream_usb_no_device); return; }
        if (usb.hasPermission(d)) { open(d); return; }
        pending = true;
        status(R.string.stream_usb_attached);
        Intent i = new Intent(ACTION_PERMISSION).setPackage(ctx.getPackageName());
        // FLAG_MUTABLE lets the system add the device and granted extras to the broadcast, which
        // the receiver reads.
        usb.requestPermission(d, PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_MUTABLE));
    }

    public void pausePreview() { if (camera != null) camera.stopPreview(); }

    public void releaseCamera() {
        // Preview stops before the camera is destroyed, and the connection is closed only after
        // the camera is gone.
        if (camera != null) { camera.stopPreview(); camera.destroy(); camera = null; }
        if (connection != null) { connection.close(); connection = null; }
    }

    private static boolean isCamera(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        }
        return false;
    }

    /** Opens off the main thread; the result comes back on it. */
    private void open(UsbDevice d) {
        // device is set before the thread starts, so a detach during the open is matched and
        // clears it.
        device = d;
        opening = true;
        status(R.string.stream_usb_busy);
        // The record size is read here on the calling thread and becomes the requested preview
        // size.
        int[] size = StreamSession.recordSize(ctx);
        new Thread(() -> {
            UsbDeviceConnection conn = usb.openDevice(d);
            UVCCamera cam = new UVCCamera();
            String err = null;
            try {
                cam.open(conn);
                cam.setPreviewSize(size[0], size[1]);
            } catch (RuntimeException e) {
                // On failure the camera and connection are released on this thread, so the main
                // thread only reports the message.
                err = String.valueOf(e.getMessage());
                cam.destroy();
                if (conn != null) conn.close();
            }
            final String why = err;
            main.post(() -> {
                opening = false;
                if (why != null) { status(R.string.stream_usb_open_failed, why); return; }
                // If the manager was stopped, or the device was detached or replaced meanwhile,
                // the new camera is closed rather than kept.
                if (!started || device != d) { cam.destroy(); conn.close(); return; }
                camera = cam;
                connection = conn;
                width = size[0];
                height = size[1];
                cb.onUsbReady(cam, width, height);
            });
        }, "usb-open").start();
    }

    /**
     * Formats a string resource with the given args and passes the text to the host.
     */
    private void status(int res, Object... args) { cb.onUsbStatus(ctx.getString(res, args)); }
}

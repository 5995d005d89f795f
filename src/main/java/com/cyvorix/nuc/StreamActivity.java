/*
 * Runs a full-screen live-streaming screen that previews either the phone camera or a USB camera,
 * pushes to the URL saved in shared preferences while recording a local MP4, and then copies that
 * recording into DCIM/NUC. The lifecycle methods tear down and rebuild the StreamSession and the
 * UsbCameraManager. The session reports back through onState and onStats, and onState drives the
 * pushing flag, record button, timer, signal bars and status line. A push started before the
 * preview is ready is parked in pendingPush and resumed when the "preview" state arrives. Once a
 * push ends, publishRecording waits on a background thread for the file to settle, then publishes
 * it through MediaStore on API 29+ or by a direct copy below that.
 */
package com.cyvorix.nuc;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.serenegiant.usb.UVCCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 直播页：
 * - 全屏预览，叠加层：返回/FPS/计时/流畅度条 / 翻转(缩放) / 录制按钮 / 麦克风 / 设置 / 流名+统计
 * - 统计显示推流码率与累计数据量
 */
public class StreamActivity extends Activity implements StreamSession.Callback {

    /**
     * Preferences file and keys; the source key holds "usb" for the USB camera, while any other
     * value, or none, means the phone camera.
     */
    static final String PREFS  = "stream_config";
    static final String KEY_URL = "url";
    static final String KEY_MIC = "mic";
    static final String KEY_SOURCE = "video_source";

    /**
     * These request codes tell the camera/mic request apart from the storage request in
     * onRequestPermissionsResult.
     */
    private static final int REQ_PERMS = 41;
    private static final int REQ_STORAGE = 42;

    private SurfaceView preview;
    private StreamSession session;

    /**
     * These views are built in buildUi; the helpers that touch them check for null, so they can
     * run before the UI exists.
     */
    private View recordRing, recordInner, recDot, camSwitchWrap;
    private TextView statusText, timerText, streamName, statsText;
    private ImageView micBtn;
    /**
     * The four bars of the signal indicator, shortest first; setSignal recolours them all
     * together.
     */
    private View[] signalBars = new View[4];

    /**
     * pushing is set only by onState when the session reports live or recording. It is cleared on
     * error, push-stopped, stopped or pause. pendingPush remembers a record tap made while the
     * preview was not ready yet.
     */
    private boolean pushing;
    private boolean pendingPush;

    /**
     * usbMode is re-read from preferences in onCreate and onResume. usbReady becomes true only
     * after openUsbPreview hands a camera to the session, and usbReadyStatus holds the text shown
     * while idle in that state.
     */
    private boolean usbMode;
    private UsbCameraManager usbManager;
    private boolean usbReady;
    private String usbReadyStatus = "";

    /**
     * Phone camera lens in use; the flip button toggles it, and it is passed to every openPreview
     * call.
     */
    private int facing = CameraCharacteristics.LENS_FACING_BACK;

    /**
     * For pinch zoom, zoomStart and spanStart are captured when a pinch begins. zoomNow is the
     * last value sent to the session and is reapplied after a camera flip.
     */
    private float zoomNow = 1f, zoomStart = 1f, spanStart = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector tapDetector;

    /**
     * pushStartMs is zero while no push timer runs, which onState uses to start the timer once per
     * push. bytesAccum and lastStatsBps feed the stats line and are reset by startTimer.
     */
    private long pushStartMs;
    private long bytesAccum, lastStatsBps;

    /**
     * recordFile is the cache-side MP4 of the current push. publishDone makes sure it is published
     * at most once, even though several paths end a push.
     */
    private File recordFile;
    private boolean publishDone;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Repaints the elapsed time once a second and stops rescheduling itself once pushing is false.
     * Example: 3725 s gives 3725/3600 = 1 hour, (3725 % 3600)/60 = 2 minutes and 3725 % 60 = 5
     * seconds, shown as 01:02:05.
     */
    private final Runnable timerTick = new Runnable() {
        @Override public void run() {
            if (!pushing) return;
            long s = (System.currentTimeMillis() - pushStartMs) / 1000;
            if (timerText != null) {
                timerText.setText(String.format(Locale.US, "%02d:%02d:%02d",
                        s / 3600, (s % 3600) / 60, s % 60));
            }
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * True between onResume and onPause; a USB camera that becomes ready while this is false is
     * not attached to a session.
     */
    private boolean resumed;

    /**
     * Keeps the screen on and reads the source before building the UI, so the label and flip
     * button match it. In USB mode only the mic is requested, because the phone camera is not
     * used. The preview itself opens in onResume or after the permission result.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        usbMode = isUsbMode();
        buildUi();
        if (!hasPerms()) {
            requestPermissions(usbMode
                            ? new String[]{Manifest.permission.RECORD_AUDIO}
                            : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    REQ_PERMS);
        }
    }

    /**
     * Re-reads the source on each resume, since it may differ from the one read in onCreate, and
     * then refreshes the views that depend on it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        boolean wasUsb = usbMode;
        usbMode = isUsbMode();
        // An idle session is released so it is rebuilt for the source just read; a session that is
        // pushing is kept.
        if (!pushing && session != null) {
            session.release();
            session = null;
        }

        updateSourceUi();
        updateStreamName();
        updateStatsLine();

        // With permissions in place, the USB path starts or reuses the manager, while the phone
        // path creates the session and opens the camera with the current lens.
        if (hasPerms()) {
            if (usbMode) {
                startUsbIfNeeded();
            } else {
                ensureSession();
                session.openPreview(preview, facing);
            }
        } else if (wasUsb && !usbMode) {
            // USB mode asked for the mic alone; the phone camera needs its permission now.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQ_PERMS);
        }
        refreshRecordEnabled();
    }

    /**
     * Releases the session and pauses the USB preview. It then publishes any recording, stops the
     * timer, clears pushing and resets the button directly, rather than waiting for a state
     * callback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        if (session != null) {
            session.release();
            session = null;
        }
        usbReady = false;
        if (usbManager != null) usbManager.pausePreview();

        publishRecording();
        stopTimer();
        pushing = false;
        applyRecordIdle();
    }

    /**
     * Stops the USB manager fully, except when the activity is only being recreated or a USB
     * permission request is still pending; in those cases the manager is kept.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!isChangingConfigurations() && (usbManager == null || !usbManager.isPermissionPending())) {
            stopUsb();
        }
    }

    /**
     * Stops the USB manager in every case, including the ones onStop skipped.
     */
    @Override
    protected void onDestroy() {
        stopUsb();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // The push goes on only once storage is granted; a refusal leaves it idle, so a denied
        // request is not asked again in a loop.
        if (code == REQ_STORAGE) { if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startPush(); return; }
        // Any refused permission in the main request ends the activity with a message matching the
        // source. Once every permission is granted, the preview for the current source is opened.
        if (code != REQ_PERMS) return;
        for (int r : res) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, usbMode ? R.string.stream_need_perm_usb : R.string.stream_need_perm, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        if (usbMode) startUsbIfNeeded();
        else { ensureSession(); if (session != null) session.openPreview(preview, facing); }
    }

    /**
     * The microphone is required in both modes; the camera permission is required only when the
     * phone camera is the source.
     */
    private boolean hasPerms() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false;
        return usbMode || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any stored value other than "usb", including a missing one, selects the phone camera.
     */
    private boolean isUsbMode() {
        return "usb".equals(getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_SOURCE, "camera"));
    }

    /**
     * The flip button is hidden in USB mode, because facing applies only to the phone camera.
     */
    private void updateSourceUi() { if (camSwitchWrap != null) camSwitchWrap.setVisibility(usbMode ? View.GONE : View.VISIBLE); }

    /**
     * The ready callback drops a camera that arrives when the source is no longer USB, and ignores
     * one that arrives without permissions or while not resumed; only when all these checks pass
     * is it attached. onUsbLost ends any push, drops the session and releases the camera, so the
     * next ready event starts from scratch.
     */
    private void createUsbManager() {
        usbManager = new UsbCameraManager(this, new UsbCameraManager.Callback() {
            @Override public void onUsbStatus(String status) { setStatus(status); }
            @Override public void onUsbReady(UVCCamera cam, int w, int h) {
                if (!usbMode) { if (usbManager != null) usbManager.releaseCamera(); usbReady = false; return; }
                if (!hasPerms() || !resumed) { usbReady = false; return; }
                openUsbPreview(cam, w, h);
            }
            @Override public void onUsbLost() {
                usbReady = false; usbReadyStatus = "";
                if (pushing) stopPush();
                if (session != null) { session.release(); session = null; }
                if (usbManager != null) usbManager.releaseCamera();
                refreshRecordEnabled(); updateStatsLine();
            }
        });
    }

    /**
     * A manager that exists but is not started is discarded and rebuilt; a new manager reports
     * readiness later through onUsbReady. A ready manager reuses its camera and reopens the
     * preview only if the session has none. Otherwise it retries, unless permission is pending,
     * the camera is opening or permission was denied.
     */
    private void startUsbIfNeeded() {
        if (usbManager != null && !usbManager.isStarted()) { usbManager.stop(); usbManager = null; }
        if (usbManager == null) { createUsbManager(); usbManager.start(); return; }
        if (usbManager.isReady()) {
            if (session == null || !session.isPreviewReady())
                openUsbPreview(usbManager.getCamera(), usbManager.getPreviewWidth(), usbManager.getPreviewHeight());
        } else if (!usbManager.isPermissionPending() && !usbManager.isOpening() && !usbManager.isDenied()) {
            usbManager.retry();
        }
    }

    /**
     * Sets usbReady before the session gets a UvcVideoSource wrapping the camera, so
     * refreshRecordEnabled and the stats line below already see the ready state.
     */
    private void openUsbPreview(UVCCamera cam, int w, int h) {
        if (cam == null) return;
        ensureSession();
        usbReady = true;
        usbReadyStatus = getString(R.string.stream_usb_ready, w, h);
        session.openUsbPreview(preview, new UvcVideoSource(cam, w, h));
        setStatus(usbReadyStatus); refreshRecordEnabled(); updateStatsLine();
    }

    /**
     * Clears the ready flag and its text along with the manager, so the next start reports
     * readiness afresh.
     */
    private void stopUsb() {
        if (usbManager != null) { usbManager.stop(); usbManager = null; }
        usbReady = false; usbReadyStatus = "";
    }

    /**
     * In USB mode, the status line keeps whatever text it has unless the camera is ready; in phone
     * mode it is cleared.
     */
    private void showIdleStatus() { if (usbMode) { if (usbReady) setStatus(usbReadyStatus); } else setStatus(""); }

    /**
     * Creates the session lazily and reapplies the saved mic setting on every call.
     */
    private void ensureSession() { if (session == null) session = new StreamSession(this, this); session.setMicEnabled(micEnabled()); }

    /**
     * The mic defaults to on when it was never set.
     */
    private boolean micEnabled() { return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_MIC, true); }

    // ---------- UI 构建 ----------

    private void buildUi() {
        // Builds every view in code inside one full-screen FrameLayout. The preview is added
        // first, so the controls added later stack over it.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        preview = new SurfaceView(this);
        preview.setZOrderMediaOverlay(true);
        root.addView(preview, new FrameLayout.LayoutParams(-1, -1));

        // 多指缩放（预览区；叠加控件仍可点击）
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // A pinch records the zoom and finger span at its start; the span is floored at 1, so
            // the later ratio never divides by zero.
            @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                zoomStart = zoomNow; spanStart = Math.max(1f, d.getCurrentSpan()); return true;
            }
            @Override public boolean onScale(ScaleGestureDetector d) {
                // Zoom scales with the ratio of current to starting span, clamped to the session's
                // range. With no session or range, the range stays 1..1 and the gesture does
                // nothing. Example: range 1 to 8, zoomStart 2, span from 200 to 500 gives 2 × 2.5
                // = 5; widening to 1000 would give 10, clamped to 8.
                float min = 1f, max = 1f;
                if (session != null) {
                    float[] range = session.zoomRange();
                    if (range != null) { min = range[0]; max = range[1]; }
                }
                if (max <= min) return true;
                float span = Math.max(1f, d.getCurrentSpan());
                zoomNow = Math.max(min, Math.min(max, zoomStart * (span / spanStart)));
                if (session != null) session.setZoom(zoomNow);
                return true;
            }
        });
        tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // A double tap resets zoom to the low end of the session's range, or to 1 when there
            // is none.
            @Override public boolean onDoubleTap(MotionEvent e) {
                float minZ = 1f;
                if (session != null) { float[] r = session.zoomRange(); if (r != null) minZ = r[0]; }
                zoomNow = minZ;
                if (session != null) session.setZoom(zoomNow);
                return true;
            }
        });
        preview.setClickable(true);
        // Both detectors see each touch, and the listener consumes it; the buttons laid over the
        // preview still receive their own taps.
        preview.setOnTouchListener((v, ev) -> { scaleDetector.onTouchEvent(ev); tapDetector.onTouchEvent(ev); return true; });

        // --- 顶部栏：返回 + FPS + 计时 + 录制指示 ---
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_arrow_back);
        back.setColorFilter(Color.WHITE);
        int pad = dp(10);
        back.setPadding(pad, pad, pad, pad);
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));

        TextView fps = new TextView(this);
        // Fixed label; the local view is not kept, so nothing changes this text later.
        fps.setText("30 FPS");
        fps.setTextColor(Color.WHITE);
        fps.setTextSize(13);
        fps.setGravity(Gravity.CENTER);
        fps.setPadding(dp(10), dp(4), dp(10), dp(4));
        fps.setBackground(pillBg(0x66000000));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2, dp(26));
        fp.leftMargin = dp(2);
        top.addView(fps, fp);

        timerText = new TextView(this);
        timerText.setText("00:00:00");
        timerText.setTextColor(Color.WHITE);
        timerText.setTextSize(13);
        timerText.setPadding(dp(8), 0, dp(6), 0);
        top.addView(timerText);

        recDot = new View(this);
        // The recording dot is shown only while the push timer runs.
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(0xFFE53935);
        recDot.setBackground(dot);
        recDot.setVisibility(View.GONE);
        LinearLayout.LayoutParams rdp = new LinearLayout.LayoutParams(dp(11), dp(11));
        top.addView(recDot, rdp);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        fl.leftMargin = dp(8); fl.topMargin = dp(10);
        root.addView(top, fl);

        // --- 状态提示行 ---
        statusText = new TextView(this);
        statusText.setTextColor(0xCCFFFFFF);
        statusText.setTextSize(11);
        statusText.setPadding(dp(12), 0, 0, 0);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        sp.topMargin = dp(42); sp.leftMargin = dp(8);
        root.addView(statusText, sp);
        // Tapping the status line retries the USB camera, but only in USB mode while not pushing.
        statusText.setOnClickListener(v -> { if (usbMode && !pushing && usbManager != null) usbManager.retry(); });

        // --- 流畅度信号条 ---
        LinearLayout bars = new LinearLayout(this);
        bars.setOrientation(LinearLayout.HORIZONTAL);
        bars.setGravity(Gravity.BOTTOM);
        // Bar heights in dp, rising left to right. The bars start in the same dim colour that
        // setSignal restores when idle.
        int[] hs = {6, 10, 14, 18};
        for (int i = 0; i < 4; i++) {
            View bar = new View(this);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0x55FFFFFF);
            gd.setCornerRadius(dp(1));
            bar.setBackground(gd);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(3), dp(hs[i]));
            lp.rightMargin = dp(2);
            bars.addView(bar, lp);
            signalBars[i] = bar;
        }
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.leftMargin = dp(10);
        top.addView(bars, bp);

        // --- 摄像头翻转 ---
        FrameLayout camWrap = new FrameLayout(this);
        GradientDrawable cgd = new GradientDrawable();
        cgd.setShape(GradientDrawable.OVAL);
        cgd.setColor(0x55000000);
        camWrap.setBackground(cgd);
        ImageView cam = new ImageView(this);
        cam.setImageResource(R.drawable.lc_cam_switch);
        cam.setColorFilter(Color.WHITE);
        int cp = dp(12);
        cam.setPadding(cp, cp, cp, cp);
        camWrap.addView(cam, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER));
        // Flipping is refused during a push. The saved zoom is reapplied after 600 ms; the session
        // may be gone by then, hence the null check.
        camWrap.setOnClickListener(v -> {
            if (pushing) { Toast.makeText(this, R.string.stream_flip_busy, Toast.LENGTH_SHORT).show(); return; }
            facing = (facing == CameraCharacteristics.LENS_FACING_BACK)
                    ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            ensureSession(); session.switchCamera(facing);
            preview.postDelayed(() -> { if (session != null) session.setZoom(zoomNow); }, 600);
        });
        FrameLayout.LayoutParams ccp = new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.START | Gravity.CENTER_VERTICAL);
        ccp.leftMargin = dp(16);
        root.addView(camWrap, ccp);
        camSwitchWrap = camWrap;

        // --- 录制按钮（环 + 内圆/方块） ---
        FrameLayout record = new FrameLayout(this);
        recordRing = new View(this);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.TRANSPARENT);
        ring.setStroke(dp(4), 0xFFFFFFFF);
        recordRing.setBackground(ring);
        record.addView(recordRing, new FrameLayout.LayoutParams(dp(76), dp(76), Gravity.CENTER));
        // One button both starts and stops, choosing by the pushing flag that onState maintains.
        record.setOnClickListener(v -> { if (pushing) stopPush(); else startPush(); });
        FrameLayout.LayoutParams rbp = new FrameLayout.LayoutParams(dp(76), dp(76), Gravity.END | Gravity.CENTER_VERTICAL);
        rbp.rightMargin = dp(16);
        root.addView(record, rbp);
        // The inner shape is added after the ring so it draws on top; applyRecordIdle gives it its
        // starting circle.
        recordInner = new View(this);
        record.addView(recordInner, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));
        applyRecordIdle();

        // --- 麦克风（右下） ---
        LinearLayout micWrap = new LinearLayout(this);
        micWrap.setOrientation(LinearLayout.VERTICAL);
        micWrap.setGravity(Gravity.CENTER_HORIZONTAL);
        micBtn = new ImageView(this);
        GradientDrawable mgd = new GradientDrawable();
        mgd.setShape(GradientDrawable.OVAL);
        mgd.setColor(0x55000000);
        micBtn.setBackground(mgd);
        int mp = dp(11);
        micBtn.setPadding(mp, mp, mp, mp);
        micBtn.setOnClickListener(v -> toggleMic());
        applyMicIcon();
        micWrap.addView(micBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));
        FrameLayout.LayoutParams mwp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        mwp.rightMargin = dp(18); mwp.bottomMargin = dp(26);
        root.addView(micWrap, mwp);

        // --- 设置按钮（右上） ---
        ImageView gear = new ImageView(this);
        GradientDrawable ggd = new GradientDrawable();
        ggd.setShape(GradientDrawable.OVAL);
        ggd.setColor(0x55000000);
        gear.setBackground(ggd);
        gear.setImageResource(R.drawable.lc_settings);
        gear.setColorFilter(Color.WHITE);
        int gp = dp(11);
        gear.setPadding(gp, gp, gp, gp);
        gear.setContentDescription(getString(R.string.stream_settings));
        // Returning from settings triggers onResume, which re-reads the source, stream name and
        // stats label.
        gear.setOnClickListener(v -> startActivity(new Intent(this, StreamSettingsActivity.class)));
        FrameLayout.LayoutParams gbp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.TOP);
        gbp.rightMargin = dp(16); gbp.topMargin = dp(48);
        root.addView(gear, gbp);

        // --- 流名称 + 统计 ---
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        streamName = new TextView(this);
        streamName.setTextColor(Color.WHITE);
        streamName.setTextSize(15);
        streamName.setTypeface(Typeface.DEFAULT_BOLD);
        info.addView(streamName);
        statsText = new TextView(this);
        // Placeholder text; updateStatsLine replaces it at the end of buildUi.
        statsText.setText(videoLabel() + " · 0.0Mbps · 0KB");
        statsText.setTextColor(0xCCFFFFFF);
        statsText.setTextSize(12);
        info.addView(statsText);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM);
        ip.leftMargin = dp(16); ip.bottomMargin = dp(26);
        root.addView(info, ip);

        setContentView(root);
        // Fills in the preference-dependent texts now that the views exist.
        updateStreamName();
        updateSourceUi();
        updateStatsLine();
    }

    /**
     * A corner radius of 13 dp is half the 26 dp pill height, which gives fully round ends.
     */
    private GradientDrawable pillBg(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(13));
        return g;
    }

    /**
     * Idle look: a 56 dp circle.
     */
    private void applyRecordIdle() {
        if (recordInner == null) return;
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(0xFFE53935);
        recordInner.setBackground(gd);
        recordInner.setLayoutParams(new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));
    }

    /**
     * Live look: a 34 dp rounded square in the same colour, standing for stop.
     */
    private void applyRecordLive() {
        if (recordInner == null) return;
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(0xFFE53935);
        gd.setCornerRadius(dp(6));
        recordInner.setBackground(gd);
        recordInner.setLayoutParams(new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));
    }

    /**
     * Dims the ring to 40% when a push cannot start, either because permissions are missing or
     * because USB mode has no ready camera. Taps still reach startPush, which repeats these
     * checks.
     */
    private void refreshRecordEnabled() {
        if (recordRing == null) return;
        boolean enable = hasPerms() && (!usbMode || usbReady);
        recordRing.setAlpha(enable ? 1f : 0.4f);
    }

    /**
     * Maps the stored record_res value to dimensions; any value other than "540" or "1080", or
     * none, gives 1280×720. Example: "1080" shows 1920×1080, or "USB 1920×1080" in USB mode.
     */
    private String videoLabel() {
        String r = getSharedPreferences(PREFS, MODE_PRIVATE).getString("record_res", "720");
        String dims;
        if ("540".equals(r)) dims = "960×540";
        else if ("1080".equals(r)) dims = "1920×1080";
        else dims = "1280×720";
        return usbMode ? ("USB " + dims) : dims;
    }

    private void applyMicIcon() {
        if (micBtn == null) return;
        boolean on = micEnabled();
        micBtn.setImageResource(on ? R.drawable.lc_mic : R.drawable.lc_mic_off);
        micBtn.setColorFilter(on ? Color.WHITE : 0xFFE53935);
    }

    /**
     * Saves the flipped setting first, so micEnabled and any later session agree, then pushes it
     * into the current session, creating one if needed.
     */
    private void toggleMic() {
        boolean next = !micEnabled();
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_MIC, next).apply();
        ensureSession();
        if (session != null) session.setMicEnabled(next);
        applyMicIcon();
        Toast.makeText(this, next ? R.string.stream_mic_on : R.string.stream_mic_off, Toast.LENGTH_SHORT).show();
    }

    private void updateStreamName() {
        if (streamName == null) return;
        String url = savedUrl();
        String name = getString(R.string.stream_url_unset);
        if (!url.isEmpty()) {
            int slash = url.lastIndexOf('/');
            name = (slash >= 0 && slash < url.length() - 1) ? url.substring(slash + 1) : url;
        }
        streamName.setText(name);
    }

    /**
     * Gives every bar the same new colour; callers use a dim colour when idle, another while
     * connecting and another while live.
     */
    private void setSignal(int color) {
        for (View bar : signalBars) {
            if (bar == null) continue;
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(color);
            gd.setCornerRadius(dp(1));
            bar.setBackground(gd);
        }
    }

    private void setStatus(String s) { if (statusText != null) statusText.setText(s); }

    // ---------- 计时 / 统计 ----------

    private void startTimer() {
        // Resets the counters and restarts the tick. Removing pending callbacks first keeps a
        // single tick chain if one is already queued.
        pushStartMs = System.currentTimeMillis();
        bytesAccum = 0; lastStatsBps = 0;
        if (recDot != null) recDot.setVisibility(View.VISIBLE);
        ui.removeCallbacks(timerTick);
        ui.post(timerTick);
        updateStatsLine();
    }

    private void stopTimer() {
        ui.removeCallbacks(timerTick);
        if (recDot != null) recDot.setVisibility(View.GONE);
        // Zeroing this lets the next live state start a fresh timer.
        pushStartMs = 0;
    }

    /**
     * Below 1 MiB the total is shown in KB, and from there in MB, using 1024-based units.
     * Examples: 3,145,728 bytes shows 3.0MB, 512,000 bytes shows 500.0KB, and 2,500,000 bps shows
     * 2.5Mbps.
     */
    private void updateStatsLine() {
        if (statsText == null) return;
        double mbps = lastStatsBps / 1_000_000.0;
        String data = bytesAccum >= 1024 * 1024
                ? String.format(Locale.US, "%.1fMB", bytesAccum / (1024.0 * 1024.0))
                : String.format(Locale.US, "%.1fKB", bytesAccum / 1024.0);
        statsText.setText(String.format(Locale.US, "%s · %.1fMbps · %s",
                videoLabel(), mbps, data));
    }

    // ---------- 推流 ----------

    private void startPush() {
        // The checks run in order: permissions, USB readiness, preview readiness, URL, then
        // storage on old API levels. Each failing step returns after arranging a retry or telling
        // the user. Only when all of them pass is a new file named and the push started.
        if (!hasPerms()) return;
        if (usbMode && !usbReady) {
            Toast.makeText(this, R.string.stream_usb_not_ready, Toast.LENGTH_SHORT).show();
            if (usbManager != null) usbManager.retry();
            return;
        }
        if (session == null) ensureSession();
        // Without a preview, the push is deferred: pendingPush is set and a preview requested, and
        // the "preview" state in onState calls startPush again.
        if (!session.isPreviewReady()) {
            pendingPush = true;
            if (usbMode) {
                if (usbManager != null && usbManager.isReady())
                    openUsbPreview(usbManager.getCamera(), usbManager.getPreviewWidth(), usbManager.getPreviewHeight());
                else setStatus(getString(R.string.stream_usb_not_ready));
            } else {
                setStatus(getString(R.string.stream_preview_wait));
                session.openPreview(preview, facing);
            }
            return;
        }
        String url = savedUrl();
        if (url.isEmpty()) {
            Toast.makeText(this, R.string.stream_url_empty, Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, StreamSettingsActivity.class));
            return;
        }
        // Below API 29 the copy into public DCIM needs storage permission. After the request,
        // REQ_STORAGE calls startPush again if it was granted.
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        // The recording goes first into cache/rec, which the app can write on any API level;
        // publishRecording moves it to DCIM later. The name is NUC_ followed by the local time as
        // yyyyMMdd_HHmmss.
        File rdir = new File(getCacheDir(), "rec");
        if (!rdir.exists()) rdir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        recordFile = new File(rdir, "NUC_" + stamp + ".mp4");
        // Cleared so this new file can be published once.
        publishDone = false;
        session.setMicEnabled(micEnabled());
        session.startPush(url, recordFile.getAbsolutePath());
    }

    /**
     * Publishes right away instead of waiting for push-stopped; publishDone turns the later call
     * from onState into a no-op.
     */
    private void stopPush() {
        if (session != null) session.stopPush();
        publishRecording();
    }

    /**
     * On API 29+, checks that MediaStore accepts an entry under DCIM/NUC by inserting a pending
     * placeholder and deleting it at once. Below 29, it makes the folder on external storage.
     * Returns false on a null insert, a failed mkdirs or any thrown error, which is only logged.
     */
    private boolean ensureRecordDirBlocking() {
        try {
            String rel = Environment.DIRECTORY_DCIM + "/NUC";
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Video.Media.DISPLAY_NAME, "nuc_dir_" + System.currentTimeMillis() + ".mp4");
                cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                cv.put(MediaStore.Video.Media.RELATIVE_PATH, rel);
                cv.put(MediaStore.Video.Media.IS_PENDING, 1);
                Uri u = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                if (u == null) return false;
                getContentResolver().delete(u, null, null);
                return true;
            } else {
                File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "NUC");
                return d.exists() || d.mkdirs();
            }
        } catch (Throwable t) {
            Log.i("NUC-REC", "ensure dir fail " + t);
            return false;
        }
    }

    /**
     * Called from the UI thread, but the waiting and copying run on their own thread, and results
     * come back as toasts through runOnUiThread. A file that stays empty is reported with its
     * cache path and left in place.
     */
    private void publishRecording() {
        if (recordFile == null || publishDone) return;
        publishDone = true;
        final File src = recordFile;
        new Thread(() -> {
            if (!waitForRecordingFile(src)) {
                Log.i("NUC-REC", "publish FAIL empty file " + src.getAbsolutePath());
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.stream_saved_fail, "录制文件为空", src.getAbsolutePath()), Toast.LENGTH_LONG).show());
                return;
            }
            String result = null;
            String err = null;
            try {
                // publishToMediaStore returns a path or throws; a null result comes only from
                // publishToPublicDir when the folder cannot be made.
                if (Build.VERSION.SDK_INT >= 29) result = publishToMediaStore(src);
                else result = publishToPublicDir(src);
                if (result == null) {
                    if (Build.VERSION.SDK_INT >= 29) err = "MediaStore 未返回文件 URI";
                    else err = "无法创建 DCIM/NUC 目录（存储权限？）";
                }
            } catch (Throwable t) {
                err = t.getClass().getSimpleName() + ": " + t.getMessage();
            }
            Log.i("NUC-REC", "publish " + (result != null ? ("OK " + result) : ("FAIL " + err)));
            final String fResult = result, fErr = err;
            runOnUiThread(() -> {
                if (fResult != null) Toast.makeText(this, getString(R.string.stream_saved_public, fResult), Toast.LENGTH_LONG).show();
                else Toast.makeText(this, getString(R.string.stream_saved_fail, fErr, src.getAbsolutePath()), Toast.LENGTH_LONG).show();
            });
        }, "publish-record").start();
    }

    /**
     * Polls every 200 ms for up to 8 s. It succeeds once the size is non-zero and unchanged for
     * five polls in a row, about one second without growth. At the deadline, or on an interrupt,
     * any non-empty file is accepted.
     */
    private boolean waitForRecordingFile(File f) {
        long deadline = System.currentTimeMillis() + 8000;
        long lastSize = -1, stable = 0;
        while (System.currentTimeMillis() < deadline) {
            long size = f.exists() ? f.length() : 0;
            if (size > 0 && size == lastSize) {
                stable++;
                if (stable >= 5) return true;
            } else stable = 0;
            lastSize = size;
            try { Thread.sleep(200); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
        }
        return f.exists() && f.length() > 0;
    }

    /**
     * Inserts a pending entry under DCIM/NUC, streams the file into it in 64 KiB blocks, then
     * clears IS_PENDING so the entry becomes visible and deletes the cache copy. After a failed
     * attempt, the partial entry is deleted and the folder check repeated before the second try.
     * If both attempts fail, the last error is thrown.
     */
    @android.annotation.TargetApi(29)
    private String publishToMediaStore(File src) throws Exception {
        ensureRecordDirBlocking();
        Exception lastErr = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            Uri uri = null;
            try {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Video.Media.DISPLAY_NAME, src.getName());
                cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/NUC");
                cv.put(MediaStore.Video.Media.IS_PENDING, 1);
                uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                // A null insert counts as a failed attempt and opens no stream.
                if (uri == null) { lastErr = new IOException("MediaStore insert returned null"); ensureRecordDirBlocking(); continue; }
                try (OutputStream os = getContentResolver().openOutputStream(uri);
                     InputStream in = new FileInputStream(src)) {
                    if (os == null) throw new IOException("openOutputStream null");
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.Video.Media.IS_PENDING, 0);
                getContentResolver().update(uri, done, null, null);
                src.delete();
                return Environment.DIRECTORY_DCIM + "/NUC/" + src.getName();
            } catch (Throwable t) {
                lastErr = (t instanceof Exception) ? (Exception) t : new Exception(t);
                if (uri != null) { try { getContentResolver().delete(uri, null, null); } catch (Throwable ignore) {} }
                ensureRecordDirBlocking();
            }
        }
        throw lastErr != null ? lastErr : new IOException("MediaStore insert failed");
    }

    /**
     * Copies into public DCIM/NUC and removes the cache file; a file of the same name there is
     * overwritten. Returns null only when the folder cannot be made.
     */
    private String publishToPublicDir(File src) throws Exception {
        if (!ensureRecordDirBlocking()) return null;
        File dst = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "NUC");
        File out = new File(dst, src.getName());
        try (InputStream in = new FileInputStream(src); FileOutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        src.delete();
        return Environment.DIRECTORY_DCIM + "/NUC/" + out.getName();
    }

    /**
     * Trimmed, with empty meaning unset; updateStreamName and startPush both treat it that way.
     */
    private String savedUrl() { return getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_URL, "").trim(); }

    // ---------- 预览 / 推流回调 ----------

    @Override
    public void onState(String state) {
        // Handles states on the UI thread, so callbacks may come from any thread. An error carries
        // its message after the six-character "error:" prefix, so "error:timeout" shows timeout.
        // It resets the button, timer and bars and publishes what was recorded. In USB mode it
        // also clears usbReady, so the button dims until a camera is reattached.
        runOnUiThread(() -> {
            if (state.startsWith("error:")) {
                pushing = false;
                if (usbMode) { usbReady = false; refreshRecordEnabled(); }
                applyRecordIdle();
                stopTimer();
                setSignal(0x55FFFFFF);
                String msg = state.substring(6);
                setStatus(getString(R.string.stream_error, msg));
                Toast.makeText(this, getString(R.string.stream_error, msg), Toast.LENGTH_LONG).show();
                publishRecording();
            } else if ("live".equals(state) || "recording".equals(state)) {
                // Both live and recording count as pushing. The timer starts only if none is
                // running, so a repeated live state does not reset it.
                pushing = true;
                applyRecordLive();
                setSignal(0xFF43A047);
                setStatus("");
                if (pushStartMs == 0) startTimer();
            } else if ("connecting".equals(state)) {
                setSignal(0xFFF9A825);
                setStatus(getString(R.string.stream_connecting));
            } else if ("preview".equals(state)) {
                setSignal(0x55FFFFFF);
                // A preview that arrives with a deferred push reruns startPush from the top, which
                // rechecks the URL and storage.
                if (pendingPush) { pendingPush = false; startPush(); }
                else showIdleStatus();
            } else if ("push-stopped".equals(state)) {
                pushing = false;
                applyRecordIdle();
                stopTimer();
                setSignal(0x55FFFFFF);
                showIdleStatus();
                publishRecording();
            } else if ("stopped".equals(state)) {
                pushing = false;
            }
        });
    }

    /**
     * Always keeps the latest bitrate, but adds to the byte total only while pushing. Each call
     * adds the rate divided by eight, one second's data at that rate: 4,000,000 bps adds 500,000
     * bytes.
     */
    @Override
    public void onStats(long videoBitrateBps) {
        lastStatsBps = videoBitrateBps;
        if (pushing) {
            bytesAccum += videoBitrateBps / 8;
            updateStatsLine();
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(11) is 30.25, which rounds to 30.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}

/*
 * Builds and shows a self-contained settings dialog from show(); the only state it keeps itself is
 * the devices seen in the current scan, and everything else is read fresh from BtKeys, BleButton
 * and system settings. render() rebuilds every status line and both device lists each time. It
 * runs from a five-second tick started when the dialog opens, after each user action and on each
 * Bluetooth callback, which are posted onto the main Handler first. Dismissing the dialog stops
 * the tick, key learning and scanning together.
 */
package com.cyvorix.nuc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvorix.nuc.quanemex.BleButton;
import com.cyvorix.nuc.quanemex.BtKeys;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 对讲页「按键」打开的对话框：说话键与学习新键；无障碍按键服务是否开启（去设置）；悬浮说话键的
 * 悬浮窗权限；蓝牙按键的搜索、配对、解绑、连接、信号与电量（{@link BleButton}）。
 */
final class IntercomKeys implements BleButton.Listener {

    private static final int INK = 0xFF001430;
    private static final int DIM = 0xFF5F6B7A;
    private static final int OK = 0xFF2E7D32;
    private static final int WARN = 0xFFD50000;
    /**
     * Request code passed with the Bluetooth permission request.
     */
    private static final int REQ_BT = 12;
    /** 信号与电量没有回调，开着时定期重画。 */
    private static final long TICK_MS = 5000;

    private final Context ctx;
    /**
     * Main-thread handler that runs the tick and the posted callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextView keys, access, overlay, bleState;
    private final Button learn;
    private final LinearLayout saved, found;
    /** 这次搜索到的设备：地址 → 名称。 */
    private final Map<String, String> seen = new LinkedHashMap<>();
    /**
     * Reschedules itself after each run, so one call starts an endless chain that only
     * removeCallbacks in the dismiss listener stops.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            render();
            main.postDelayed(this, TICK_MS);
        }
    };

    /**
     * No reference is kept here; the dialog and its listeners hold the instance while it is shown.
     */
    static void show(Context c) {
        new IntercomKeys(c);
    }

    private IntercomKeys(Context c) {
        ctx = c;
        LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(8), dp(20), dp(8));

        title(body, "说话键");
        keys = text(body, DIM);
        learn = button(row(body), "学习按键", this::toggleLearning);

        title(body, "无障碍按键服务");
        access = text(body, INK);
        button(row(body), "无障碍设置", () -> open(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));

        title(body, "悬浮说话键");
        overlay = text(body, INK);
        button(row(body), "悬浮窗权限", () -> open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + c.getPackageName()))));

        title(body, "蓝牙按键");
        bleState = text(body, DIM);
        // Initial hint only; later scan states overwrite this line through onState.
        bleState.setText(BleButton.enabled(c) ? "点「搜索」找按键，点设备配对" : "请先打开蓝牙");
        LinearLayout r = row(body);
        button(r, "搜索", this::scan);
        button(r, "停止", () -> {
            BleButton.stop(ctx);
            bleState.setText("已停止搜索");
        });
        saved = list(body);
        found = list(body);

        ScrollView scroll = new ScrollView(c);
        scroll.addView(body);
        AlertDialog d = new AlertDialog.Builder(c)
                .setTitle("对讲按键")
                .setView(scroll)
                .setNegativeButton("关闭", null)
                .create();
        // Without this cleanup the tick would keep redrawing a closed dialog and learning or
        // scanning would continue after it closes.
        d.setOnDismissListener(x -> {
            main.removeCallbacks(tick);
            BtKeys.stopLearning();
            BleButton.stop(ctx);
        });
        d.show();
        // Renders at once and schedules the next refresh.
        tick.run();
    }

    // ── 说话键与学习 ──

    private void toggleLearning() {
        if (BtKeys.isLearning()) BtKeys.stopLearning();
        else BtKeys.startLearning(code -> main.post(this::render));
        render();
    }

    private static String name(int code) {
        // e.g. KEYCODE_MEDIA_PLAY_PAUSE becomes MEDIA_PLAY_PAUSE.
        return KeyEvent.keyCodeToString(code).replace("KEYCODE_", "");
    }

    // ── 蓝牙按键 ──

    private void scan() {
        if (!btGranted()) return;
        seen.clear();
        BleButton.scan(ctx, this);
        render();
    }

    private void pair(String address) {
        if (!btGranted()) return;
        // The status line reports whether the pairing request started.
        bleState.setText(BleButton.pair(ctx, address) ? "正在连接…" : "配对失败，请重试");
        render();
    }

    /** Android 12 起搜索和连接要「附近的设备」权限；没有就要，允许后再点一次。 */
    private boolean btGranted() {
        // API 31 is Android 12; below it no runtime Bluetooth permission is needed.
        if (Build.VERSION.SDK_INT < 31) return true;
        String[] need = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        for (String p : need) {
            if (ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                // Only an Activity can request permissions; from another context only the message
                // is shown. The call still returns false, so the user must tap again after
                // granting.
                if (ctx instanceof Activity) ((Activity) ctx).requestPermissions(need, REQ_BT);
                bleState.setText("需要「附近的设备」权限，允许后再点一次");
                return false;
            }
        }
        return true;
    }

    /** BleButton 的回调可能在蓝牙线程，改到主线程。 */
    @Override public void onDevice(String name, String address, boolean paired) {
        main.post(() -> {
            // Keyed by address, so repeated reports of one device update its name instead of
            // adding a row.
            seen.put(address, name);
            render();
        });
    }

    @Override public void onState(String text) {
        main.post(() -> {
            bleState.setText(text);
            render();
        });
    }

    // ── 显示 ──

    private void render() {
        StringBuilder k = new StringBuilder("耳机键和蓝牙媒体键（播放/暂停、上一曲、下一曲）按住说话。");
        StringBuilder l = new StringBuilder();
        // Learned key names are joined with 、, or "无" when there are none.
        for (int code : BtKeys.learned(ctx)) l.append(l.length() == 0 ? "" : "、").append(name(code));
        k.append("\n学会的键：").append(l.length() == 0 ? "无" : l);
        if (BtKeys.isLearning()) k.append("\n请按下要学的键（需开启无障碍按键服务）…");
        keys.setText(k);
        learn.setText(BtKeys.isLearning() ? "停止学习" : "学习按键");

        boolean on = accessibilityOn(ctx);
        access.setText(on ? "已开启：后台和熄屏时按键也能说话" : "未开启：耳机和蓝牙键不能说话");
        access.setTextColor(on ? OK : WARN);
        boolean draw = Settings.canDrawOverlays(ctx);
        overlay.setText(draw ? "已允许：对讲运行时显示在其他应用上方，按住说话" : "未允许：不显示悬浮说话键");
        overlay.setTextColor(draw ? OK : WARN);
        // Lets a running intercom service show or hide its floating button to match the overlay
        // permission.
        IntercomService.refreshFloatingIcon();

        saved.removeAllViews();
        // Buttons paired with the app, with connection state; a signal of 0 and a negative battery
        // level mean unknown and are left out.
        for (BleButton.Dev d : BleButton.paired(ctx)) {
            StringBuilder s = new StringBuilder(d.name + "\n" + d.address + " · ");
            s.append(BleButton.isConnected(d.address) ? "已连接" : "未连接");
            int rssi = BleButton.rssiOf(d.address), battery = BleButton.batteryOf(d.address);
            if (rssi != 0) s.append(" · 信号 ").append(rssi).append(" dBm");
            if (battery >= 0) s.append(" · 电量 ").append(battery).append("%");
            LinearLayout r = row(saved);
            TextView t = text(r, INK);
            t.setText(s);
            t.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            button(r, "解绑", () -> {
                BleButton.unpair(ctx, d.address);
                render();
            });
        }
        found.removeAllViews();
        // Works on a copy so system-bonded devices can be added without touching `seen`; a device
        // already seen keeps its scan name.
        Map<String, String> other = new LinkedHashMap<>(seen);
        for (BleButton.Dev d : BleButton.bonded(ctx)) other.putIfAbsent(d.address, d.name + "（系统已配对）");
        for (Map.Entry<String, String> e : other.entrySet()) {
            // Devices already paired with the app appear only in the list above.
            if (BleButton.isPaired(ctx, e.getKey())) continue;
            TextView t = text(found, INK);
            t.setText(e.getValue() + "\n" + e.getKey() + " · 点按配对");
            t.setPadding(0, dp(6), 0, dp(6));
            t.setOnClickListener(v -> pair(e.getKey()));
        }
    }

    /** 系统设置里开着的无障碍服务中有没有本应用的按键服务。 */
    static boolean accessibilityOn(Context c) {
        // The setting is a colon-separated list of flattened component names, and it is null when
        // no service is enabled.
        String list = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName me = new ComponentName(c, KeyAccessibilityService.class);
        if (list != null) for (String s : list.split(":")) if (me.equals(ComponentName.unflattenFromString(s))) return true;
        return false;
    }

    private void open(Intent i) {
        try {
            ctx.startActivity(i);
        } catch (RuntimeException e) {
            bleState.setText("打不开系统设置");
        }
    }

    // ── 视图 ──

    private void title(LinearLayout parent, String s) {
        TextView t = text(parent, INK);
        t.setText(s);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(12), 0, dp(2));
    }

    private TextView text(LinearLayout parent, int color) {
        TextView t = new TextView(ctx);
        t.setTextColor(color);
        t.setPadding(0, dp(4), 0, dp(4));
        parent.addView(t);
        return t;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout r = new LinearLayout(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(r);
        return r;
    }

    private LinearLayout list(LinearLayout parent) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        parent.addView(l);
        return l;
    }

    private Button button(LinearLayout parent, String s, Runnable click) {
        Button b = new Button(ctx);
        b.setText(s);
        b.setAllCaps(false);
        b.setOnClickListener(v -> click.run());
        parent.addView(b);
        return b;
    }

    private int dp(float v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}

/*
 * Builds a settings overlay entirely in code: a header row with a back arrow and title, then a
 * scrollable white card holding a grid of tappable tiles laid out PER_ROW to a row. Tile taps
 * either call back into the Host, start StreamActivity, open Android system settings pages through
 * intents, or show a dialog listing further settings pages. Host supplies the keep-screen-on
 * state, and PowerManager supplies the battery exemption state. refresh() recolours the screen-on
 * and battery tiles from those two sources. Toggling a tile does not recolour it by itself, so
 * refresh() must be called after the state changes. The back arrow reports through the listener
 * given to setOnClose.
 */
package com.cyvorix.nuc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 「設定」覆蓋頁：
 *   上方 header（← 返回 ｜ 設定）
 *   下方白底功能區 → 每列 PER_ROW 個 tile（icon + 名稱置中）：
 *     - 螢幕常亮   → 切換 keepScreenOn 且 icon 隨狀態變色（開=綠、關=深藍黑）
 *     - 資料管理 / 對講機 / 串流
 *     - 背景權限   → icon 隨「是否已豁免電池最佳化」變色（開=綠、關=黃）；
 *                  點擊開系統電池最佳化頁
 *     - 全部功能   → 跳「通知設定 / 背景權限 / 更新版本」選單
 *
 * tile 以程式化 LinearLayout + ImageView + TextView 自繪，每個都 setContentDescription。
 */
public class SettingsPanel extends LinearLayout {

    /**
     * Callbacks the panel depends on. isKeepScreenOn is read on every toggle and every refresh, so
     * it must reflect the current state.
     */
    public interface Host {
        boolean isKeepScreenOn();
        void setKeepScreenOn(boolean on);
        void onDataManager();   // 資料管理
        void onIntercom();      // 對講機
    }

    /**
     * Invoked only from the back arrow. If no listener has been set, tapping back does nothing.
     */
    public interface OnClose { void onClose(); }

    // ── 配色 ──
    private static final int BAR  = 0xFFC7E5FF;   // 按鈕列背景
    /**
     * Default colour for every icon and label, and the off colour of the screen-on tile after
     * refresh.
     */
    private static final int INK  = 0xFF001430;   // icon / 文字（深藍黑）
    private static final int ON   = 0xFF4CAF50;   // 開啟（綠）
    private static final int WARN = 0xFFFFC107;   // 未開啟 / 需注意（黃）
    private static final int PAPER = 0xFFFFFFFF;
    /**
     * The grid starts a new row after this many tiles, so the six tiles below form two rows of
     * three.
     */
    private static final int PER_ROW = 3;

    private final Activity activity;
    private final Host host;
    private OnClose closeListener;

    /**
     * Only these two tiles are kept as fields, because refresh() recolours them. The other tiles
     * are not referenced after construction.
     */
    private final Tile screenTile, batteryTile;

    public SettingsPanel(Activity activity, Host host) {
        super(activity);
        this.activity = activity;
        this.host = host;

        setOrientation(VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BAR);
        float r = dp(18);
        // The radii array holds x,y pairs for the top-left, top-right, bottom-right and
        // bottom-left corners. Only the two top corners are rounded.
        bg.setCornerRadii(new float[]{r, r, r, r,   0, 0, 0, 0});
        setBackground(bg);

        // ── 上方 header：← 返回 ｜ 設定 ──
        addView(header(), new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));

        // ── 下方功能區：白底 + tile 網格 ──
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(VERTICAL);
        card.setPadding(dp(12), dp(14), dp(12), dp(20));

        // Reads the current state and writes its inverse through Host. The tile keeps its old
        // colour until refresh() runs.
        screenTile   = tile(R.drawable.lc_always_screen_on, R.string.set_screen_on,
                () -> host.setKeepScreenOn(!host.isKeepScreenOn()));
        batteryTile  = tile(R.drawable.lc_battery_alert, R.string.set_battery, this::openBatterySettings);

        // Argument order is reading order: screen-on, data manager and battery on row one;
        // intercom, stream and all functions on row two.
        card.addView(grid(
                screenTile,
                tile(R.drawable.lc_data_manager, R.string.dm_title, host::onDataManager),
                batteryTile,
                tile(R.drawable.lc_walkie, R.string.set_intercom, host::onIntercom),
                tile(R.drawable.lc_videocam, R.string.set_stream,
                        () -> activity.startActivity(new Intent(activity, StreamActivity.class))),
                tile(R.drawable.lc_grid, R.string.set_all_functions, this::openAllFunctions)));

        // 設定內容過多時可捲動。
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(0xFFFFFFFF);
        // Stretches the card to the full viewport height so the white area fills the panel even
        // when the tiles are shorter.
        scroll.setFillViewport(true);
        scroll.addView(card, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        // Must come after both tile fields are assigned, because it paints them with their initial
        // colours.
        refresh();
    }

    // ── header：← 返回 ｜ 設定 ──
    private View header() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        // 返回：只用向左箭頭 icon（不帶「返回」文字）
        ImageView back = new ImageView(activity);
        back.setImageResource(R.drawable.ic_arrow_back);
        back.setColorFilter(INK, PorterDuff.Mode.SRC_IN);
        back.setScaleType(ImageView.ScaleType.FIT_CENTER);
        back.setPadding(dp(14), dp(14), dp(14), dp(14));
        back.setContentDescription("返回");
        back.setOnClickListener(v -> { if (closeListener != null) closeListener.onClose(); });
        row.addView(back, new LayoutParams(dp(48), dp(48)));

        TextView title = new TextView(activity);
        title.setText(R.string.set_title);
        title.setTextSize(22);
        title.setTextColor(INK);
        title.setTypeface(Typeface.SERIF);
        // Zero width with weight 1 lets the title take whatever width remains after the fixed 48dp
        // back button.
        LayoutParams tp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = dp(16);
        row.addView(title, tp);
        return row;
    }

    /**
     * Holds the views of one tile so paint() can recolour the icon and label together.
     */
    private static class Tile { LinearLayout box; ImageView icon; TextView label; }

    // 圖示與名稱水平置中、名稱字可兩行
    private Tile tile(int icon, int labelRes, Runnable action) {
        Tile t = new Tile();
        t.box = new LinearLayout(activity);
        t.box.setOrientation(VERTICAL);
        t.box.setGravity(Gravity.CENTER_HORIZONTAL);
        t.box.setMinimumHeight(dp(76));
        t.box.setPadding(dp(2), dp(12), dp(2), dp(12));

        t.icon = new ImageView(activity);
        t.icon.setImageResource(icon);
        t.icon.setColorFilter(INK, PorterDuff.Mode.SRC_IN);
        t.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        t.box.addView(t.icon, new LayoutParams(dp(26), dp(26)));

        t.label = new TextView(activity);
        t.label.setText(labelRes);
        t.label.setTextSize(12.5f);
        t.label.setTextColor(INK);
        t.label.setGravity(Gravity.CENTER);
        t.label.setMaxLines(2);
        t.label.setPadding(0, dp(7), 0, 0);
        t.box.addView(t.label);

        // Reads the same string resource as the visible label, so accessibility text matches what
        // is shown.
        t.box.setContentDescription(getContext().getString(labelRes));
        t.box.setOnClickListener(v -> action.run());
        return t;
    }

    // 每列 PER_ROW 個，tile 等寬；可一直往下延伸
    private View grid(Tile... tiles) {
        LinearLayout g = new LinearLayout(activity);
        g.setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < tiles.length; i++) {
            // Index 0 always opens a row, so row is never null when a tile is added. With PER_ROW
            // 3, indices 0 and 3 start the rows.
            if (i % PER_ROW == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(HORIZONTAL);
                g.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
            }
            // Each tile gets width 0 and weight 1, so tiles in a full row share its width equally.
            // A row with fewer tiles splits the width among only those tiles.
            row.addView(tiles[i].box, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        return g;
    }

    /**
     * Applies the same colour to the icon tint and the label text.
     */
    private void paint(Tile t, int color) {
        t.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        t.label.setTextColor(color);
    }

    // 「全部功能」：跳選單（通知設定 / 背景權限 / 更新版本）
    private void openAllFunctions() {
        // The item positions are what the click handler switches on: 0 notifications, 1 app
        // details, anything else runs the update check.
        String[] items = {
                getContext().getString(R.string.set_notifications),
                getContext().getString(R.string.set_background),
                getContext().getString(R.string.set_update_version, versionName())};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.set_all_functions)
                .setItems(items, (d, i) -> {
                    if (i == 0)      openNotificationSettings();
                    else if (i == 1) openAppDetails();   // 「背景權限」= 應用程式資訊
                    else             Updater.check(activity);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Falls back to "1.0" when the version name is null, empty, or the package lookup throws.
     */
    private String versionName() {
        try {
            String v = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).versionName;
            return v != null && !v.isEmpty() ? v : "1.0";
        } catch (Exception e) { return "1.0"; }
    }

    // 電池 / 背景權限：已豁免 → 開「忽略最佳化」清單；未豁免 → 跳系統授權框，失敗再開清單
    private void openBatterySettings() {
        // When the app is already exempt, this opens the exemption list. Otherwise it asks the
        // system dialog for this package and falls back to the list if that cannot start.
        if (isExempt()) {
            open(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"), null);
        } else {
            open(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                    Uri.parse("package:" + activity.getPackageName())),
                    new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        }
    }

    // 應用程式資訊頁
    private void openAppDetails() {
        open(appDetails(), null);
    }

    // 通知設定：Android 8+ 用 App 通知頁；舊版無此頁 → 降到 app 詳情
    private void openNotificationSettings() {
        // Below API 26 this is null, and open() skips straight to the app details page.
        Intent n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                : null;
        open(n, appDetails());
    }

    private Intent appDetails() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
    }

    // 依序試 primary → alt；兩者皆無才提示
    private void open(Intent primary, Intent alt) {
        // Tries primary, then alt. A null entry is skipped, and the method returns on the first
        // startActivity that does not throw. The toast appears only when both entries are null or
        // both fail.
        for (Intent in : new Intent[]{primary, alt}) {
            if (in == null) continue;
            try { activity.startActivity(in); return; }
            catch (Exception ignored) { }
        }
        Toast.makeText(activity, R.string.no_system_page, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports false when the PowerManager service is unavailable, which makes the battery tile
     * show the warning colour.
     */
    private boolean isExempt() {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    public void setOnClose(OnClose l) { this.closeListener = l; }

    /** 顯示前/狀態變動後刷新 icon/文字顏色 */
    public void refresh() {
        // The screen tile turns green when on and ink when off. The battery tile turns green when
        // exempt and yellow otherwise.
        boolean on = host.isKeepScreenOn();
        paint(screenTile, on ? ON : INK);
        paint(batteryTile, isExempt() ? ON : WARN);
    }

    private int dp(float dp) {
        // Rounds to the nearest pixel. For example, at density 2.75, dp(18) is 49.5 and returns
        // 50.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}

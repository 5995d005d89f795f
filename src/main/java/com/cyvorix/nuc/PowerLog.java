/*
 * Samples battery and power state once a minute on its own background thread and writes each
 * sample to NeccLog as a "[pw]" line, and adds a line on each screen on/off event. start() builds
 * the thread and Handler, registers the screen receiver and posts the first tick. Each tick calls
 * sample() and then schedules the next tick. sample() reads the sticky battery broadcast and
 * BatteryManager properties, and derives a level rate and an average current against a base point
 * kept in static fields. It appends state(), which reports power-manager modes and whether the
 * other services are alive.
 */
package com.cyvorix.nuc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;

import com.cyvorix.nuc.quanemex.BleButton;

import java.util.Locale;

/**
 * 周期记录电量相关数据：电池百分比/瞬时电流/平均功耗等速率/电压/温度/充放状态 + 本服务各组件的存活与
 * 系统待机态。
 * 仅在 [NeccLog.enabled] 时启动。
 */
public final class PowerLog {
    /** 采样周期：60s。 */
    private static final long TICK_MS = 60_000L;
    /** 算"平均功耗等速率"的窗口：~5 分钟。 */
    private static final long RATE_MS = 5 * 60_000L;

    /**
     * Holds the application context and stays null until start(); sample() returns early while it
     * is null.
     */
    private static Context ctx;
    private static HandlerThread thread;
    private static Handler handler;

    // 速率计算的基准点（5 分钟窗口内）。CHARGE_COUNTER 为 Long.MIN_VALUE 表示该机不提供，算 mA 会显示 "-"。
    private static int baseLevel = -1;
    private static long baseAt;
    private static long baseCharge = Long.MIN_VALUE;

    private PowerLog() {}

    public static void start(Context context) {
        if (context == null || !NeccLog.enabled()) return;
        // A non-null handler marks the logger as started, so a second call creates no second
        // thread or receiver.
        if (handler != null) return;
        ctx = context.getApplicationContext();
        thread = new HandlerThread("necc-power");
        thread.start();
        handler = new Handler(thread.getLooper());
        watchScreen();
        // The first tick is posted at once rather than after TICK_MS, so the first sample sets the
        // rate base right at start.
        handler.post(PowerLog::tick);
    }

    /** 监听亮灭屏事件打戳。 */
    private static void watchScreen() {
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_SCREEN_OFF);
            // The receiver is registered without a Handler, so onReceive runs on the main thread,
            // not on the sampling thread.
            ctx.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    boolean on = Intent.ACTION_SCREEN_ON.equals(i.getAction());
                    NeccLog.write("[pw] screen " + (on ? "on" : "off") + " | " + state());
                }
            }, f);
        } catch (Throwable ignored) {}
    }

    private static void tick() {
        // Catching Throwable keeps one failing sample from ending the loop, because the reschedule
        // below still runs. The 60s delay counts from the end of the sample.
        try { sample(); } catch (Throwable t) { NeccLog.write("[pw] sample: " + t); }
        Handler h = handler;
        if (h != null) h.postDelayed(PowerLog::tick, TICK_MS);
    }

    @SuppressWarnings("deprecation")
    private static void sample() {
        Context c = ctx;
        if (c == null) return;

        int level = -1, scale = 100, temp = -1, volt = -1, plugged = -1, status = -1, health = -1;
        // Registering a null receiver for this sticky action returns the last battery broadcast
        // without subscribing. If it returns null, every field stays -1 and scale stays 100.
        Intent bi = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (bi != null) {
            level   = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale   = bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            temp    = bi.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            volt    = bi.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            plugged = bi.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            status  = bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            health  = bi.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        }
        // The raw level is scaled to a percentage, so level 45 with scale 50 gives 90%.
        int pct = (level >= 0 && scale > 0) ? Math.round(level * 100f / scale) : -1;

        // BatteryManager 属性按单机差异可用：取不到返回 MIN_VALUE，单独判 not-available，不影响其它字段。
        int curUa = Integer.MIN_VALUE;
        long counter = Long.MIN_VALUE;
        BatteryManager bm = (BatteryManager) c.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            try { curUa = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW); } catch (Throwable ignored) {}
            try { counter = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER); } catch (Throwable ignored) {}
        }

        // elapsedRealtime keeps counting through deep sleep, so the rate window includes time the
        // device was asleep.
        long now = SystemClock.elapsedRealtime();
        String rate = "-", curAvg = "-";
        if (pct >= 0) {
            if (baseLevel >= 0 && (now - baseAt) >= RATE_MS) {
                // Ticks fire about every 60s, so the base is rolled once the 5-minute window
                // passes and the real span is only about 0.08h; a 2-point drop then shows as
                // "-24.0%/h".
                double hours = (now - baseAt) / 3_600_000.0;
                rate = String.format(Locale.US, "%+.1f%%/h", (pct - baseLevel) / hours);
                if (validCharge(baseCharge) && validCharge(counter)) {
                    // The counter is in µAh and falls while discharging, so base minus now is
                    // positive on drain. Example: 3,000,000 to 2,900,000 µAh over one hour gives
                    // +100mA, and over five minutes +1200mA.
                    double mah = (baseCharge - counter) / 1000.0;   // 正=放电
                    curAvg = String.format(Locale.US, "%+.0fmA", mah / hours);
                }
                baseLevel = pct; baseAt = now; baseCharge = counter;   // 滚动基准
            }
            // This seeds the base on the first sample with a valid percentage. After the roll
            // above baseLevel is already set, so this branch does nothing.
            if (baseLevel < 0) { baseLevel = pct; baseAt = now; baseCharge = counter; }
        }

        // Zero and the sentinel both print "-". Readings with a magnitude of 10000 or more are
        // divided by 1000, so -450000 becomes "-450mA", while 850 is printed as "850mA".
        String cur = (curUa == Integer.MIN_VALUE || curUa == 0) ? "-"
                : ((Math.abs(curUa) >= 10000) ? Math.round(curUa / 1000f) + "mA" : curUa + "mA"); // µA→mA，小数已是 mA
        // For example, a counter of 2,950,000 µAh prints as "2950mAh".
        String cc = validCharge(counter) ? String.format(Locale.US, "%.0fmAh", counter / 1000.0) : "-";

        // Temperature arrives in tenths of a degree and voltage in millivolts, so 315 prints as
        // "31.5C" and 3987 as "3.99V". Values of zero or below print "?".
        NeccLog.write("[pw] lvl=" + (pct >= 0 ? pct + "%" : "?") + " " + rate
                + " cur=" + cur + " avg=" + curAvg + " cc=" + cc
                + " temp=" + (temp > 0 ? String.format(Locale.US, "%.1fC", temp / 10f) : "?")
                + " volt=" + (volt > 0 ? String.format(Locale.US, "%.2fV", volt / 1000f) : "?")
                + " chg=" + plugged + " st=" + status + " hl=" + health
                + " | " + state());
    }

    /** 本服务各组件存活 + 系统待机态（Doze / 省电模式）。 */
    private static String state() {
        // This uses ctx, which is only set in start(), and start() runs before any caller of
        // state().
        PowerManager pmr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        boolean screen = pmr != null && pmr.isInteractive();
        boolean idle = false, saver = false;
        if (pmr != null) {
            // isDeviceIdleMode needs API 23, so on older releases idle is always reported as 0.
            if (Build.VERSION.SDK_INT >= 23) idle = pmr.isDeviceIdleMode();
            saver = pmr.isPowerSaveMode();
        }
        boolean ws = IntercomService.running();
        String wsState = !ws ? "off" : (IntercomService.connected() ? "ok" : "down");  // ok=已连 down=还连不上
        boolean tRun = false;
        TrackerService ts = TrackerService.get();
        if (ts != null) tRun = ts.isRunning();
        boolean bleUp = false;
        // If BleButton throws, the link is reported as off instead of failing the log line.
        try { bleUp = BleButton.isAnyConnected(); } catch (Throwable ignored) {}
        return "screen=" + (screen ? "on" : "off")
                + " idle=" + (idle ? 1 : 0) + " saver=" + (saver ? 1 : 0)
                + " | ws=" + wsState + " wake=" + (IntercomService.wakeHeld() ? "held" : "-")
                + " rec=" + TrackRecorder.state() + " track=" + (tRun ? "on" : "off")
                + " ble=" + (bleUp ? "on" : "off") + " guide=" + (GuideService.active() ? "on" : "off");
    }

    /**
     * This rejects the sentinel, zero or negative counts, and counts of 1,000,000,000 µAh or more.
     */
    private static boolean validCharge(long v) { return v != Long.MIN_VALUE && v > 0 && v < 1_000_000_000L; }
}

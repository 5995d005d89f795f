/*
 * Foreground service that receives GPS fixes, filters them by provider, age, accuracy, distance
 * and interval, builds a parameter map from the fix plus battery, cell signal and configurable
 * key/value pairs, and sends it on a new thread through HttpSubmit. Settings come from the
 * tracker_config SharedPreferences, and thresholds are reloaded when tracking starts. onCreate
 * publishes the live instance in a static field and onDestroy clears it; registered listeners are
 * told of every state change on the main thread and read counters, status and last parameters
 * through the getters. HTTP replies are posted to the main thread before they touch the counters,
 * the distance baseline or the notification.
 */
package com.cyvorix.nuc;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 后台追踪同伴 Service：GPS 定位 + 阈值过滤 + HTTP 上报 + 前台通知。
 *
 * UI 通过单例 + 静态 listener 订阅状态变更，不直接持有 MainActivity。
 */
public class TrackerService extends Service implements LocationListener {

    /** 启动/停止 Action */
    public static final String ACTION_START = "com.cyvorix.nuc.tracker.START";
    public static final String ACTION_STOP  = "com.cyvorix.nuc.tracker.STOP";

    /**
     * Called on the main thread by notifyUi; it carries no data, so implementations re-read state
     * through get() and the getters.
     */
    public interface Listener { void onTrackerUpdate(); }

    /* ---------- 单例 + 监听器 ---------- */
    private static volatile TrackerService sInstance;
    /**
     * Guarded by its own monitor; addListener ignores duplicates, so a listener added twice is
     * called once and removed by one removeListener.
     */
    private static final List<Listener> LISTENERS = new ArrayList<>();

    /**
     * Returns null before onCreate and after onDestroy, so callers must check for null.
     */
    public static TrackerService get() { return sInstance; }

    public static void addListener(Listener l) {
        synchronized (LISTENERS) { if (!LISTENERS.contains(l)) LISTENERS.add(l); }
    }
    public static void removeListener(Listener l) {
        synchronized (LISTENERS) { LISTENERS.remove(l); }
    }

    /** 是否自动启动追踪服务，默认开启 */
    public static boolean autoStartEnabled(Context ctx) {
        // Reads the same preference file as the service without needing a running instance; a
        // missing key counts as enabled.
        return ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(K_AUTO_START, true);
    }

    /** 从任意后台线程触发 UI 刷新，统一切到主线程再遍历监听器 */
    private void notifyUi() {
        // Posting rather than calling directly makes listeners run on the main thread even when
        // the caller is an HTTP or location thread, and only after the caller's current step
        // finishes.
        new Handler(Looper.getMainLooper()).post(() -> {
            // 拷贝一份，避免监听器回调里 remove 导致 ConcurrentModificationException
            synchronized (LISTENERS) {
                // The lock is held while calling out; a listener that calls addListener or
                // removeListener re-enters the same monitor on the same thread, which Java allows.
                for (Iterator<Listener> it = new ArrayList<>(LISTENERS).iterator(); it.hasNext(); ) {
                    it.next().onTrackerUpdate();
                }
            }
        });
    }

    /* ---------- 状态 ---------- */
    private boolean running;
    /**
     * Incremented when a request thread is launched, before any reply; successCount counts only
     * onSuccess replies, so the notification can read e.g. 7/9.
     */
    private int submitCount;
    private int successCount;
    /**
     * Latest fix that passed the provider, age, accuracy and distance checks, even if it was never
     * submitted; buildParams reads it.
     */
    private Location current;
    /**
     * Distance baseline, set only in onSuccess, so after a failed submit the next fix is still
     * compared with the last fix that was delivered.
     */
    private Location lastSubmitted;
    /**
     * Time of the last attempt; also advanced when a fix is dropped after the interval check, so a
     * rejected fix still starts a new interval.
     */
    private long lastSubmitTime;

    // 阈值缓存
    private int submitInterval      = 10;
    private int distanceThreshold   = 3;
    /**
     * Metres; compared with the rounded acc parameter, after the fixed 50 m limit has already
     * applied.
     */
    private int accuracyThreshold   = 50;

    // 数据质量控制：定位超过 10 秒视为过期；精度 > 50 m 丢弃
    private static final long   FIX_MAX_AGE_MS  = 10000L;
    private static final float  ACCURACY_HARD_LIMIT_M = 50f;

    private String lastStatus  = "";
    private String lastMessage = "";

    /**
     * Parameter map last accepted for submission; getLastParams returns this map itself.
     */
    private Map<String, String> lastParams = new LinkedHashMap<>();

    private SharedPreferences prefs;
    private LocationManager   lm;
    /**
     * Passed to each HttpSubmit; replaced by the package versionName in onCreate when one is
     * available.
     */
    private String            versionTag = "1.0";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Android 8 以上创建通知通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "追踪同伴",
                NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(true);
            channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Must follow the prefs assignment, since loadThresholds reads from it.
        loadThresholds();

        // 版本号随上报一并交给 HttpSubmit；取不到时保留默认值
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (versionName != null && !versionName.isEmpty()) versionTag = versionName;
        } catch (Exception e) {
            Log.e(TAG, "version", e);
        }

        // Published last, so get() never returns an instance whose prefs or location manager are
        // still unset.
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 每次启动命令都先进入前台
        startForeground(NOTIFICATION_ID, buildNotification());

        // A null intent (a restart under START_STICKY) or an unknown action only refreshes the
        // foreground notification; tracking is not resumed.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action)) {
            startTracking();
        } else if (ACTION_STOP.equals(action)) {
            // stopSelf leads to onDestroy, which unregisters location updates and resets the
            // counters.
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so that a reply arriving later does not re-post the notification in
        // fireResult.
        running = false;

        if (lm != null) {
            // Removes this listener whether or not startTracking ever registered it; errors are
            // swallowed so the rest of the teardown still runs.
            try { lm.removeUpdates(this); } catch (Exception ignored) {}
        }
        // 销毁即停止，计数与上次上报记录清零
        stopForeground(true);
        successCount = 0;
        submitCount  = 0;
        lastSubmitted = null;
        lastSubmitTime = 0;
        // Cleared before the final notifyUi, so listeners see get() return null and can show the
        // stopped state.
        sInstance = null;

        notifyUi();
    }

    /** 读取上报阈值（距离 / 间隔 / 精度） */
    private void loadThresholds() {
        // Missing keys fall back to 10 s, 5 m and 50 m.
        submitInterval    = prefs.getInt(K_INTERVAL,  10);
        distanceThreshold = prefs.getInt(K_DISTANCE,  5);
        accuracyThreshold = prefs.getInt(K_ACCURACY,  50);
    }

    /** 开始跟踪：进入前台 + 注册 GPS */
    public void startTracking() {
        // A repeated START is ignored while running, so threshold changes saved in preferences
        // apply only after a stop and restart.
        if (running) return;
        loadThresholds();
        running = true;

        // 无论权限成败都先进入前台
        startForeground(NOTIFICATION_ID, buildNotification());

        // 只使用 GPS provider
        if (lm != null) {
            try {
                // Either permission is enough to request updates; with neither, the service stays
                // running in the foreground but receives no fixes.
                boolean hasFine   = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED;
                boolean hasCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED;
                if (hasFine || hasCoarse) {
                    // minTime=0 / minDistance=0：最快上报，交给 commit 做阈值过滤
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                }
            } catch (SecurityException se) {
                // Permission can be revoked between the check and the request, which surfaces as a
                // SecurityException.
                Log.e(TAG, "startTracking security", se);
            } catch (Exception e) {
                Log.e(TAG, "startTracking", e);
            }
        }
        // Listeners are told of the running state even when no location updates were registered.
        notifyUi();
    }

    /** 刷新 UI 并重画前台通知 */
    private void notifyAndRefresh() {
        notifyUi();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Rebuilt so the success/submit counts in the ongoing notification are current.
        if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
    }

    /** 单个位置回调 */
    @Override
    public void onLocationChanged(Location location) {
        // Null fixes stop here so commit can assume a non-null location.
        if (location == null) return;
        commit(location);
    }

    @Override public void onProviderEnabled(String provider)  {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * 批量位置回调：只取最后一个。
     */
    public void onLocationChanged(List<Location> locations) {
        // Batched delivery submits only the newest fix, so one batch leads to at most one submit.
        if (locations == null || locations.isEmpty()) return;
        Location l = locations.get(locations.size() - 1);
        if (l != null) commit(l);
    }

    /** 位置到达：过滤 → 阈值判定 → 构造参数 → 起线程上报 */
    private void commit(Location l) {
        // 0) 仅接受 GPS provider 的 fix
        String provider = l.getProvider();
        // A fix without a provider cannot be confirmed as GPS and is dropped.
        if (provider == null) return;
        if (!(LocationManager.GPS_PROVIDER.equals(provider)
                || LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider))) return;

        // 1) 拒绝历史缓存 / 错时位置：fix 时间戳必须在 10 秒内
        long fixTime = l.getTime();
        // A zero or negative timestamp gives no usable age, so the fix is dropped.
        if (fixTime <= 0) return;
        long age = System.currentTimeMillis() - fixTime;
        // Example: a fix stamped 9,999 ms ago passes and one stamped exactly 10,000 ms ago is
        // dropped; a future timestamp gives a negative age and passes.
        if (age >= FIX_MAX_AGE_MS) return;

        // 2) 精度硬性上限 50 m
        if (l.hasAccuracy() && l.getAccuracy() > ACCURACY_HARD_LIMIT_M) return;

        // 3) 距离阈值
        if (lastSubmitted != null && l.distanceTo(lastSubmitted) < distanceThreshold) return;

        // Taken after the filters, so the interval check below uses the time of this accepted fix.
        long now = System.currentTimeMillis();
        // Every fix that gets this far becomes current and is shown to listeners, even when it is
        // not submitted because tracking is stopped or the interval has not elapsed.
        current = l;
        notifyUi();

        // Only a running service submits. For the interval check, with submitInterval 10 and the
        // last attempt at 100,000 ms, a fix at 105,000 ms is shown but not sent, while one at
        // 110,000 ms goes on.
        if (!running) return;
        // 4) 间隔阈值
        if (now - lastSubmitTime < submitInterval * 1000L) return;

        // buildParams reads current, which was just set to this fix.
        Map<String, String> params = buildParams();
        // Every early return from here on still advances lastSubmitTime, so a rejected fix delays
        // the next attempt by a full interval.
        if (!params.containsKey("lat")) { lastSubmitTime = now; return; }
        // A fix whose latitude formats to 0.000000 is not submitted.
        if ("0.000000".equals(params.get("lat"))) { lastSubmitTime = now; return; }
        // 5) 精度阈值（上报参数里的精度）
        float accVal = 0f;
        // acc is the accuracy rounded to whole metres, so 12.6 m becomes "13" and passes a
        // threshold of 50; a missing or non-numeric value counts as 0 and passes.
        try { accVal = Float.parseFloat(params.getOrDefault("acc", "0")); } catch (NumberFormatException ignored) {}
        if (accVal > accuracyThreshold) { lastSubmitTime = now; return; }
        // Stored before the URL check, so listeners see these parameters even if the request is
        // never sent.
        lastParams = new LinkedHashMap<>(params);
        notifyUi();

        if (params.isEmpty()) {
            fireResult("失败", "无勾选的提交参数");
            lastSubmitTime = now;
            return;
        }

        String apiUrl = prefs.getString(K_API, "").trim();
        // Only absolute http or https URLs go through; the value is trimmed first, so surrounding
        // spaces in the setting are tolerated.
        if (apiUrl.isEmpty() || !(apiUrl.startsWith("http://") || apiUrl.startsWith("https://"))) {
            fireResult("失败", "API地址格式错误");
            lastSubmitTime = now;
            return;
        }

        // Passed to HttpSubmit unchanged, or GET when unset.
        String method = prefs.getString(K_METHOD, "GET");
        // Counted before the reply arrives, so getSubmitCount includes requests still in flight.
        submitCount++;
        // Each submit gets its own new thread, and the callback captures the fix that was sent, so
        // a newer fix in current does not change which fix becomes the distance baseline.
        new Thread(new HttpSubmit(params, method, apiUrl, versionTag, submitCallback(current))).start();

        lastSubmitTime = now;
    }

    /** HTTP 线程回调：写回 UI 与通知 */
    private HttpSubmit.Callback submitCallback(final Location sent) { return new HttpSubmit.Callback() {
        // Runs on the HTTP thread; the counters and lastSubmitted are written on the main thread,
        // which also reads them.
        @Override public void onSuccess(String body) {
            new Handler(Looper.getMainLooper()).post(() -> {
                successCount++;
                // The fix that was sent becomes the distance baseline.
                lastSubmitted = sent;
                // The body becomes the status message; a null body is stored as an empty string by
                // fireResult.
                fireResult("成功", body);
            });
        }
        @Override public void onFailure(String msg, int code) {
            // Built before posting so the lambda captures a final string; code -1 shows the
            // message alone, otherwise e.g. code 500 with "err" reads 响应码：500，错误信息：err.
            String friendly = code == -1 ? msg : ("响应码：" + code + "，错误信息：" + msg);
            new Handler(Looper.getMainLooper()).post(() -> fireResult("失败", friendly));
        }
    }; }

    /**
     * Records the outcome read by getLastStatus, isLastReportOk and getLastMessage; isLastReportOk
     * is true only for the 成功 status.
     */
    private void fireResult(String status, String message) {
        lastStatus  = status;
        lastMessage = message == null ? "" : message;
        notifyUi();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // A reply that arrives after the service ended posts no notification.
        if (nm != null && running) nm.notify(NOTIFICATION_ID, buildNotification());
    }

    /* ---------- 构造上报参数 ---------- */
    public Map<String, String> buildParams() {
        // A plain HashMap, so parameter order is not preserved.
        Map<String, String> params = new HashMap<>();
        // Location fields are added only when a fix exists; battery, signal and custom pairs are
        // added regardless.
        if (current != null) {
            params.put("lat", String.format(Locale.US, "%.6f", current.getLatitude()));
            params.put("lon", String.format(Locale.US, "%.6f", current.getLongitude()));
            params.put("acc", String.format(Locale.US, "%.0f", current.getAccuracy()));
            params.put("alt", String.format(Locale.US, "%.0f", current.getAltitude()));
            if (prefs.getBoolean(K_CB_SPEED, true)) {
                // getSpeed is metres per second and ×3.6 gives km/h, e.g. 2.5 m/s becomes "9".
                params.put("speed", String.format(Locale.US, "%.0f", current.getSpeed() * 3.6));
            }
            if (prefs.getBoolean(K_CB_BEARING, true)) {
                params.put("bearing", String.format(Locale.US, "%.0f", current.getBearing()));
            }
        }
        if (prefs.getBoolean(K_CB_BATTERY, true)) {
            int battery;
            try {
                // 优先走 BatteryManager
                BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
                // A value outside 0–100, such as the -1 used when no BatteryManager is available,
                // switches to the broadcast fallback.
                int liveCap = bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                if (liveCap < 0 || liveCap > 100) {
                    // 回落到粘性 broadcast
                    Intent bi = registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (bi != null) {
                        int level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        // Example: level 45 on scale 50 gives 90; a missing level (-1) on scale
                        // 100 gives -1, which the clamp below turns into 0.
                        liveCap = scale != 0 ? (level * 100 / scale) : 0;
                    } else liveCap = 0;
                }
                // Clamped so the value sent is always within 0–100.
                battery = Math.max(0, Math.min(100, liveCap));
            } catch (Exception e) { Log.e(TAG, "battery", e); battery = 0; }
            params.put("battery", String.valueOf(battery));
        }
        if (prefs.getBoolean(K_CB_GSM, true)) {
            boolean hasPhoneState =
                checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED;
            boolean hasPhoneNumbers =
                checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS)
                    == PackageManager.PERMISSION_GRANTED;
            String gsm;
            // Either phone permission allows the signal read; with neither, a text placeholder is
            // sent instead of a number.
            if (!hasPhoneState && !hasPhoneNumbers) {
                gsm = "权限不足";
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // getCellSignalStrengths, used by signalInfo, needs API 29 (Q), so older devices
                // send a placeholder.
                gsm = "不支持";
            } else {
                try {
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    // The percent is the first usable cell's level from signalInfo, sent without
                    // decimals; it is 0 when no cell reports a usable value.
                    SignalStrength sss = tm == null ? null : tm.getSignalStrength();
                    gsm = sss == null ? "无信号"
                        : String.format(Locale.US, "%.0f", (double) signalInfo(sss).get("percent"));
                } catch (Exception e) { Log.e(TAG, "gsm", e); gsm = "获取失败"; }
            }
            // gsm_signal is therefore a 0–100 number or one of the text placeholders.
            params.put("gsm_signal", gsm);
        }
        // Custom pairs are added last, so a stored key equal to an existing one such as lat
        // overwrites that entry.
        putPairIfEnabled(params, K_CB_NAME,  K_NAME_KEY,  "name",   K_NAME_VAL,  "");
        putPairIfEnabled(params, K_CB_GROUP, K_GROUP_KEY, "group",  K_GROUP_VAL, "NECC");
        putPairIfEnabled(params, K_CB_SYM,   K_SYM_KEY,   "sym",    K_SYM_VAL,   "2f5b");
        putPairIfEnabled(params, K_CB_SHOW,  K_SHOW_KEY,  "show",   K_SHOW_VAL,  "0");
        putPairIfEnabled(params, K_CB_MSG,   K_MSG_KEY,   "msg",    K_MSG_VAL,   "NECC联盟");
        return params;
    }

    /** 复选框 + key/value 复合配置的统一处理 */
    private void putPairIfEnabled(Map<String, String> out, String cbName, String keyName,
                                  String defKey, String valName, String defVal) {
        // The checkbox defaults to on, so a pair is sent with its default key and value until it
        // is disabled.
        if (!prefs.getBoolean(cbName, true)) return;
        String k = prefs.getString(keyName, defKey);
        String v = prefs.getString(valName, defVal);
        // An empty stored key drops the pair even when its checkbox is on; a null value is sent as
        // an empty string.
        if (k == null || k.isEmpty()) return;
        out.put(k, v == null ? "" : v);
    }

    /* ---------- 蜂窝信号 → 百分比 ---------- */

    /** 阈值归一化：value 低于 min → 0%；≥max → 100%；中间线性插值 */
    static double percent(int value, int min, int max) {
        // Integer.MAX_VALUE is the platform's marker for an unavailable reading; it maps to -1 so
        // signalInfo can skip that cell.
        if (value == Integer.MAX_VALUE) return -1;
        if (value >= max) return 100d;
        if (value <= min) return 0d;
        // Example for RSRP on -120..-70: -95 gives 25/50×100 = 50 and -100 gives 40; the result is
        // rounded to a whole number, then widened back to double.
        return (int) Math.round((double) (value - min) / (max - min) * 100);
    }

    /** 取第一个有效信号的网络类型与百分比 */
    static Map<String, Object> signalInfo(SignalStrength sss) {
        // With these defaults, a SignalStrength that has no usable cell reports 0% and never the
        // -1 marker.
        Map<String, Object> r = new HashMap<>();
        r.put("networkType", "无有效信号");
        r.put("percent", 0d);
        List<CellSignalStrength> css = sss.getCellSignalStrengths();
        if (css == null || css.isEmpty()) return r;
        // Cells are checked in list order and the first usable NR, LTE or GSM entry wins; other
        // cell types are skipped.
        for (CellSignalStrength cs : css) {
            if (cs instanceof CellSignalStrengthNr) {
                double p = percent(((CellSignalStrengthNr) cs).getSsRsrp(), -120, -70);
                // The exact comparison works because percent returns the literal -1 for
                // unavailable readings.
                if (p == -1) continue;
                r.put("networkType", "5G（NR）");
                r.put("percent", p);
                return r;
            } else if (cs instanceof CellSignalStrengthLte) {
                double p = percent(((CellSignalStrengthLte) cs).getRsrp(), -120, -70);
                if (p == -1) continue;
                r.put("networkType", "LTE（4G）");
                r.put("percent", p);
                return r;
            } else if (cs instanceof CellSignalStrengthGsm) {
                // GSM uses a wider dBm range: -83 gives 22/45×100 ≈ 48.9, rounded to 49.
                double p = percent(((CellSignalStrengthGsm) cs).getDbm(), -105, -60);
                if (p == -1) continue;
                r.put("networkType", "GSM（2G）");
                r.put("percent", p);
                return r;
            }
        }
        return r;
    }

    /* ---------- 前台通知 ---------- */
    private Notification buildNotification() {
        // NEW_TASK with CLEAR_TASK makes a tap start MainActivity in a fresh task, clearing
        // activities already in that task.
        Intent openMain = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Recent Android versions need PendingIntents to declare mutability; UPDATE_CURRENT keeps
        // a single PendingIntent for request code 0.
        int piFlags =
            PendingIntent.FLAG_UPDATE_CURRENT
            | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0, openMain, piFlags);

        // The channel builder is used only on API 26+, matching where onCreate creates the
        // channel.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);

        // The counts are read only at build time, so the text changes only when the notification
        // is rebuilt by startForeground, notifyAndRefresh or fireResult.
        builder.setContentTitle("追踪同伴")
            .setContentText("实时追踪：" + successCount + "/" + submitCount)
            .setSmallIcon(R.drawable.lc_notification_icon)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setContentIntent(pi)
            .setAutoCancel(false);
        return builder.build();
    }

    /**
     * Reads preferences directly, so it shows saved values even before the next loadThresholds;
     * the defaults match loadThresholds.
     */
    public Map<String, String> snapshotConfig() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("api",                prefs.getString(K_API,      ""));
        m.put("submit_method",      prefs.getString(K_METHOD,   "GET"));
        m.put("submit_interval",    String.valueOf(prefs.getInt(K_INTERVAL,  10)));
        m.put("distance_threshold", String.valueOf(prefs.getInt(K_DISTANCE,  5)));
        m.put("accuracy_threshold", String.valueOf(prefs.getInt(K_ACCURACY,  50)));
        return m;
    }

    /**
     * Exposes the live preference object; threshold changes written through it reach the cached
     * getters only after the next loadThresholds.
     */
    public SharedPreferences prefs() { return prefs; }

    public boolean  isRunning()      { return running; }
    public int      getSuccessCount(){ return successCount; }
    public int      getSubmitCount() { return submitCount; }
    public String   getLastStatus()  { return lastStatus; }
    public boolean  isLastReportOk() { return "成功".equals(lastStatus); }
    public String   getLastMessage() { return lastMessage; }
    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String, String> getLastParams() { return lastParams; }
    /**
     * Cached values from the last loadThresholds, which can lag behind snapshotConfig.
     */
    public int      getSubmitInterval()    { return submitInterval; }
    public int      getDistanceThreshold() { return distanceThreshold; }
    public int      getAccuracyThreshold() { return accuracyThreshold; }

    private static final String TAG      = "TrackerService";
    private static final String CHANNEL_ID = "location_service_channel";
    /**
     * Shared by both startForeground calls and the notify refreshes, or two notifications
     * would appear.
     */
    private static final int    NOTIFICATION_ID = 1;
    /**
     * Preference file read by both the static autoStartEnabled and the service instance.
     */
    static final String PREFS = "tracker_config";

    /* SharedPreferences keys */
    public static final String K_API = "api";
    public static final String K_METHOD = "submit_method";
    public static final String K_INTERVAL = "submit_interval";
    public static final String K_DISTANCE = "distance_threshold";
    public static final String K_ACCURACY = "accuracy_threshold";

    /**
     * Checkbox keys; a missing key counts as checked.
     */
    public static final String K_CB_NAME = "cb_name";
    public static final String K_CB_GROUP = "cb_group";
    public static final String K_CB_SYM = "cb_sym";
    public static final String K_CB_SHOW = "cb_show";
    public static final String K_CB_MSG = "cb_msg";
    public static final String K_CB_BATTERY = "cb_battery";
    public static final String K_CB_GSM = "cb_gsm_signal";
    public static final String K_CB_SPEED = "cb_speed";
    public static final String K_CB_BEARING = "cb_bearing";

    /**
     * Each pair stores the parameter name sent and its value; buildParams supplies the defaults.
     */
    public static final String K_NAME_KEY = "name_key";
    public static final String K_NAME_VAL = "name_val";
    public static final String K_GROUP_KEY = "group_key";
    public static final String K_GROUP_VAL = "group_val";
    public static final String K_SYM_KEY = "sym_key";
    public static final String K_SYM_VAL = "sym_val";
    public static final String K_SHOW_KEY = "show_key";
    public static final String K_SHOW_VAL = "show_val";
    public static final String K_MSG_KEY = "msg_key";
    public static final String K_MSG_VAL = "msg_val";
    public static final String K_AUTO_START = "auto_start";
}

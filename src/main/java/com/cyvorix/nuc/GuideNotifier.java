package com.cyvorix.nuc;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * “接近目标”的提示音：距离小于 {@link #NEAR_M} 时按距离定节奏响，越近越密。
 * 声音走 {@link SoundPool}（低延迟、可重叠）。
 */
public final class GuideNotifier {

    /** 前方最近距离 ≥ 此米数 → 静默。 */
    private static final double NEAR_M = 100.0;
    /** 多响时 beep() 相邻两声的间隔（毫秒）。 */
    private static final long BEEP_GAP_MS = 150;
    /**
     * Not read anywhere in this class.
     */
    public static final double MOVING_MPS = 0.25;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SoundPool pool;
    private int soundId;
    /** 上次播声的 uptime ms（0=无）；按此与 距离/33 算节奏。 */
    private long lastBeepAt;
    /** 上次收到的 fix 时间戳（0=无）；不同 = 收到了新 fix。 */
    private long lastFixTime;

    public GuideNotifier(Context ctx) {
        try {
            // Up to 10 streams, so beeps queued at BEEP_GAP_MS can overlap the tail of earlier
            // ones.
            pool = new SoundPool.Builder().setMaxStreams(10)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .build();
            soundId = pool.load(ctx, R.raw.sound_beep_01, 1);
        } catch (Exception e) {
            // pool stays null after a failure, and every play path checks for that.
            pool = null; // 声音不可用就静默，不影响引导本身
            soundId = 0;
        }
    }

    /**
     * 按距离判定是否响一声。只有收到新 fix、或 {@code isExpected} 为 true 时才判定。
     *
     * @param distM      前方目标距离，米；NaN 或 ≥NEAR_M 时不响
     * @param isExpected 为 true 时即使没有新 fix 也按节奏判定
     * @param acceptedAt 最近一次 fix 的时间戳（0=无）
     */
    public void approach(double distM, boolean isExpected, long acceptedAt) {
        // A fix counts as new only when its timestamp is non-zero and differs from the last one
        // seen. Repeating the same timestamp never re-triggers a beep.
        boolean fresh = acceptedAt != 0 && acceptedAt != lastFixTime; // 首次收到/又来了新 fix
        // Stored before the early returns, so a fix that was too far away is still marked as seen.
        lastFixTime = acceptedAt;
        if (!isExpected && !fresh) return; // 没有新 fix 也未强制：不报
        if (Double.isNaN(distM) || distM >= NEAR_M) return; // 距离未知或太远：不响

        // 间隔随距离缩小：t = d/33 秒，越近越密。
        long intervalMs = (long) (distM * 1000.0 / 33.0);
        long now = SystemClock.uptimeMillis();
        // Interval is distance in metres divided by 33, in seconds: 66 m gives 2000 ms and 33 m
        // gives 1000 ms. When lastBeepAt is 0, the first beep fires at once.
        if (now - lastBeepAt <= intervalMs) return; // 间隔未到
        lastBeepAt = now;
        beep(1);
    }

    /** 响 {@code times} 声，第一声立即，其余每隔 BEEP_GAP_MS 一声。 */
    private void beep(int times) {
        if (pool == null) return;
        if (times <= 0) times = 1;
        for (int i = 0; i < times; i++) {
            if (i == 0) playBeep();
            else handler.postDelayed(this::playBeep, i * BEEP_GAP_MS);
        }
    }

    /** 单独响一声，不经节奏门限；不在主线程时转到主线程播放。 */
    public void beepOnce() {
        // SoundPool calls and the queued beeps all run on the main looper.
        if (Looper.myLooper() == handler.getLooper()) playBeep();
        else handler.post(this::playBeep);
    }

    private void playBeep() {
        if (pool == null) return;
        try { pool.play(soundId, 1f, 1f, 0, 0, 1f); } catch (Exception ignored) {}
    }

    /** 清零节奏状态。 */
    public void reset() {
        lastBeepAt = 0;
        lastFixTime = 0;
    }

    /** 撤掉排队的提示音并释放 SoundPool。 */
    public void shutdown() {
        handler.removeCallbacksAndMessages(null);
        if (pool != null) {
            try { pool.release(); } catch (Exception ignored) {}
            pool = null;
        }
    }
}

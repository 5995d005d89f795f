/*
 * Decides which key codes act as the talk key: a fixed set of headset and media keys, plus codes
 * the user has taught, kept as strings in a private preference set. While a learning callback is
 * set, capture stores the next key, clears the callback and reports the code to it.
 */
package com.cyvorix.nuc.quanemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntConsumer;

/**
 * 对讲说话键：耳机键和常见的蓝牙媒体键默认就是说话键，另加学会的键（存在 necc_quanemex 偏好里）。
 * 学习模式由对讲页开关；开着时无障碍按键服务把按下的键交给 {@link #capture}，录下它并结束学习。
 */
public final class BtKeys {

    private static final String PREF = "necc_quanemex";
    private static final String PREF_KEYS = "ptt_keys";
    /** 耳机键、播放/暂停、播放、暂停、下一曲、上一曲。 */
    private static final int[] DEFAULTS = {KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS};

    /** 学习中时，学到键后通知谁（对讲页）；null 表示没在学习。 */
    private static volatile IntConsumer learning;

    private BtKeys() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isPttKey(Context ctx, int code) {
        for (int k : DEFAULTS) if (k == code) return true;
        // The default keys are matched first, so they count even when the saved set is empty.
        return learned(ctx).contains(code);
    }

    /** 学会的键，按键码排序。 */
    public static Set<Integer> learned(Context ctx) {
        Set<Integer> out = new TreeSet<>();
        // Codes are stored as decimal strings because preferences hold string sets; the TreeSet
        // returns them in ascending order.
        for (String s : prefs(ctx).getStringSet(PREF_KEYS, new HashSet<>())) out.add(Integer.parseInt(s));
        return out;
    }

    /** 开始学习：下一个按下的键学到后交给 done。 */
    public static void startLearning(IntConsumer done) { learning = done; }

    public static void stopLearning() { learning = null; }

    public static boolean isLearning() { return learning != null; }

    /** 录下按下的键并结束学习；键被用掉。 */
    public static boolean capture(Context ctx, int code) {
        IntConsumer done = learning;
        // Learning ends before the save, so the callback receives the code at most once.
        learning = null;
        // The stored set is copied before adding, because a set returned by SharedPreferences must
        // not be modified in place. Adding a code that is already there leaves the set unchanged.
        Set<String> set = new HashSet<>(prefs(ctx).getStringSet(PREF_KEYS, new HashSet<>()));
        set.add(String.valueOf(code));
        prefs(ctx).edit().putStringSet(PREF_KEYS, set).apply();
        if (done != null) done.accept(code);
        return true;
    }
}

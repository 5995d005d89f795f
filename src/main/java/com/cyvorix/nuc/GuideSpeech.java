package com.cyvorix.nuc;

import java.util.Locale;

/**
 * 引导播报与显示共用的文本工具。
 */
public final class GuideSpeech {
    private GuideSpeech() {}

    /**
     * 距离→口播: <1km 整米("120 米");<10km 一位小数("3.5 公里",整值甩".0");
     * 其余整公里("12 公里"). 无效距离返空串。
     */
    public static String distance(double m) {
        if (Double.isNaN(m) || m < 0) return "";
        // Rounding happens before the km split, so 999.6 m shows as "1000 米". 3500 m gives "3.5
        // 公里", and 2000 m gives "2 公里".
        if (m < 1000) return Math.round(m) + " 米";
        double km = m / 1000.0;
        if (km >= 10) return Math.round(km) + " 公里";
        String s = String.format(Locale.US, "%.1f", km); // Locale.US 保证小数点是 '.'
        if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
        return s + " 公里";
    }
}

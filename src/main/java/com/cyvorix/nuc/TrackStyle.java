package com.cyvorix.nuc;

import java.util.Locale;

/**
 * 轨迹的视觉样式：仅 颜色+粗细。纯逻辑。
 * 样式存于 ExtendedData 的 style_color / style_width。
 */
public final class TrackStyle {

    /** 内置色板。 */
    public static final int[] COLORS = {
        0xFF7C4DFF, // 1  紫
        0xFFD50000, // 2  红
        0xFFF26E02, // 3  橙
        0xFFFFC107, // 4  琥珀
        0xFF4CAF50, // 5  绿
        0xFF1976D2, // 6  蓝
        0xFF00BCD4, // 7  青
        0xFF455A64, // 8  蓝灰
    };
    /** 粗细档位。 */
    public static final int[] WIDTHS = {2, 4, 6, 8, 12};
    public static final int DEFAULT_COLOR = 0xFF7C4DFF;
    public static final int DEFAULT_WIDTH = 6;

    public int color;
    public int width;

    public TrackStyle() { color = DEFAULT_COLOR; width = DEFAULT_WIDTH; }

    public TrackStyle(int color, int width) { this.color = color; this.width = width; }

    /**
     * 解析 ExtendedData 里的样式。
     * style_color = "#RRGGBB"（alpha 强制为 0xFF）；style_width = 数值，取整，≤0 则忽略。
     * 缺少/无法解析则分别回退到默认色/默认宽。
     */
    public static TrackStyle parse(String sd) {
        TrackStyle s = new TrackStyle();
        if (sd == null) return s;
        String c = value(sd, "style_color");
        if (c != null && c.startsWith("#")) {
            try {
                long v = Long.parseLong(c.substring(1), 16);
                // OR with 0xFF000000 forces full alpha, so "#80FF0000" becomes 0xFFFF0000; any
                // input hex wider than eight digits parses to a long and is truncated by the cast.
                s.color = (int) (v | 0xFF000000L); // alpha 恒为 0xFF
            } catch (NumberFormatException ignored) { /* 非法色 -> 默认 */ }
        }
        String w = value(sd, "style_width");
        if (w != null) {
            try {
                // Fractional widths are truncated toward zero, so "6.9" gives 6 and "0.5" gives 0,
                // which is ignored.
                int d = (int) Double.parseDouble(w);
                if (d > 0) s.width = d;
            } catch (NumberFormatException ignored) { /* 非法宽 -> 默认 */ }
        }
        return s;
    }

    /** 颜色标签 #RRGGBB（忽略 alpha），全大写。 */
    public static String hex(int color) {
        // Masking drops alpha, so 0xFF1976D2 prints as "#1976D2".
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    /** 取当前 &lt;Data name="key"&gt;&lt;value&gt;…&lt;/value&gt; 的值（无则 null）。 */
    private static String value(String sd, String key) {
        // The first matching name attribute wins, and the value search starts there, so a missing
        // value element makes it read the value belonging to a later Data element.
        int i = sd.indexOf("name=\"" + key + "\"");
        if (i < 0) return null;
        int v0 = sd.indexOf("<value>", i);
        if (v0 < 0) return null;
        int v1 = sd.indexOf("</value>", v0);
        if (v1 < 0) return null;
        return sd.substring(v0 + "<value>".length(), v1).trim();
    }
}

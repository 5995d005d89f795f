/*
 * Builds a one-row guide bar of title, direction arrow, distance text and close button, and
 * refreshes it from a GuideEngine.Snap through update(). Tapping the close button runs the
 * Runnable given to setOnClose. The arrow and the distance share one state colour, so a stale or
 * arrived snap tints both at once.
 */
package com.cyvorix.nuc;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 一行的实时引导面板：[目标名 …… 方向箭头 距离 ×]，点 × 结束引导。
 *
 * <ul>
 *   <li>箭头 → {@code relBearingDeg}；没有时退到 {@code bearingDeg}，并半透明显示。</li>
 *   <li>距离 → "120 米" / "1.2 公里"；stale 或到达时换色。</li>
 * </ul>
 */
public final class GuidePanel extends LinearLayout {

    private static final int CARD = 0xE61B2733;   // 半透明卡底
    private static final int INK  = 0xFFF2F5F8;   // 主字
    private static final int OK   = 0xFF8BC34A;   // 已到达
    private static final int SUB  = 0xFF9FB2C0;   // 次要（关闭按钮）
    private static final int WARN = 0xFFFFC107;   // 数据过期

    private Runnable onClose;
    private final TextView title;
    private final ImageView arrow;
    private final TextView dist;

    public GuidePanel(Context ctx) {
        super(ctx);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(12), dp(8), dp(8), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD);
        float r = dp(18);
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, in that order.
        bg.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r}); // 只圆下面两个角
        setBackground(bg);

        title = new TextView(ctx);
        title.setTextSize(16);
        title.setTextColor(INK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the title all space left after the fixed 34dp arrow, 80dp
        // distance and 34dp close button, so a long name is cut with an ellipsis instead of
        // pushing the other views out.
        addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        arrow = new ImageView(ctx);
        arrow.setImageResource(R.drawable.lc_guide);
        arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // SRC_IN paints the drawable's shape in the given colour; update() replaces this tint on
        // every call.
        arrow.setColorFilter(INK, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(dp(34), dp(34));
        alp.leftMargin = dp(8);
        addView(arrow, alp);

        dist = new TextView(ctx);
        dist.setTextSize(15);
        dist.setTextColor(INK);
        dist.setTypeface(Typeface.DEFAULT_BOLD);
        dist.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(80), LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.leftMargin = dp(4);
        addView(dist, dlp);

        ImageView close = new ImageView(ctx);
        close.setImageResource(R.drawable.lc_cross);
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close.setColorFilter(SUB, PorterDuff.Mode.SRC_IN);
        close.setPadding(dp(6), dp(6), dp(6), dp(6));
        close.setContentDescription("结束引导");
        close.setOnClickListener(v -> {
            // Read once into a local so the null check and the call use the same reference; with
            // no callback set the tap does nothing.
            Runnable cb = onClose;
            if (cb != null) cb.run();
        });
        addView(close, new LinearLayout.LayoutParams(dp(34), dp(34)));
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    public void update(GuideEngine.Snap snap) {
        // A null or inactive snap returns early, leaving the panel showing whatever the last
        // active snap set.
        if (snap == null || !snap.active) return;
        title.setText(snap.name != null && !snap.name.isEmpty() ? snap.name : "引导");
        if (!Double.isNaN(snap.relBearingDeg)) {
            // Positive degrees rotate the view clockwise, so a relative bearing of 90 turns the
            // arrow a quarter turn to the right.
            arrow.setRotation((float) snap.relBearingDeg);
            arrow.setAlpha(1f);
        } else {
            // 没有相对方位：退到绝对方位，半透明表示朝向未知
            arrow.setRotation(Double.isNaN(snap.bearingDeg) ? 0f : (float) snap.bearingDeg);
            arrow.setAlpha(0.55f);
        }
        // For example 1234 m becomes "1.2 公里" and 87.4 m becomes "87 米"; a negative distance gives
        // an empty string from GuideSpeech.distance.
        dist.setText(Double.isNaN(snap.distM) ? "—" : GuideSpeech.distance(snap.distM));
        // Stale is checked first, so a snap that is both stale and arrived shows the warning
        // colour.
        int color = snap.stale ? WARN : snap.arrived ? OK : INK;
        arrow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        dist.setTextColor(color);
    }

    private int dp(float v) {
        // Converts dp to pixels and rounds, e.g. dp(12) on a density of 2.0 gives 24 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

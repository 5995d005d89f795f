/*
 * A passive map overlay: callers push screen coordinates and flags through the setters, each of
 * which stores them and calls invalidate(), and onDraw repaints from that shared state. Drawing is
 * layered in a fixed order: the heading cone and location dot first, then the guide line and
 * diamond, then the crosshair. The crosshair therefore always lands on top. Either the hidden or
 * the selfDraw flag suppresses the whole pass, and hitsCentre lets touch code test for taps on the
 * crosshair.
 */
package com.cyvorix.nuc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 地图中心屏显覆盖层, 纯显示。画三样东西:
 *
 *   - 中心准星: 红色十字(带白描边, 浅/深底都能认) + 中心红点。
 *   - 我的位置: 绿点 + 白环, 有航向时再加航向扇。没有定位时不画。
 *   - 引导线: 从我的位置到引导点的虚线, 引导点处画一个菱形。
 *
 * setOverlayHidden(true) 时整层不画; setSelfDraw(true) 时本 view 也不画,
 * 由地图自己画这一层。
 */
public class MapOverlayView extends View {

    // 航向扇半开角(度)与长度(dp)
    private static final double SECTOR_SPREAD_DEG = 16;
    /**
     * The tip of the cone reaches 1.08 times this length, so it ends in a shallow point rather
     * than a flat edge.
     */
    private static final float SECTOR_LEN_DP = 46;

    private final Paint crossArm = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossDotEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cone = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * NaN marks a coordinate that has never been set; onDraw skips any element whose coordinates
     * are still NaN.
     */
    private float myX = Float.NaN, myY = Float.NaN;
    private float heading = Float.NaN;
    private boolean hasFix = false;
    /** 为 true 时整层(含准星)都不画。 */
    private boolean hidden = false;
    /** 为 true 时由地图自己画这一层, 本 view 不画。 */
    private boolean selfDraw = false;

    // 引导线: 从我的位置连到引导点
    private float guideX = Float.NaN, guideY = Float.NaN;
    private boolean guideOn = false;
    /**
     * Only seeds guideMark in the constructor; setGuide later recolours the paints directly and
     * never updates this field.
     */
    private int guideColor = 0xFF8BC34A;
    private final Paint guideLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guideMark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guideEdge = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapOverlayView(Context c, AttributeSet a) {
        super(c, a);
        // 十字: 红色 2dp 臂, 4dp 白描边; 中心红点带白边
        crossArm.setStyle(Paint.Style.STROKE);
        crossArm.setStrokeWidth(dp(2));
        crossArm.setStrokeCap(Paint.Cap.ROUND);
        crossArm.setColor(0xFFE53935);
        crossEdge.setStyle(Paint.Style.STROKE);
        crossEdge.setStrokeWidth(dp(4));
        crossEdge.setStrokeCap(Paint.Cap.ROUND);
        crossEdge.setColor(0xF2FFFFFF);
        crossDot.setStyle(Paint.Style.FILL);
        crossDot.setColor(0xFFE53935);
        crossDotEdge.setStyle(Paint.Style.STROKE);
        crossDotEdge.setStrokeWidth(dp(1.5f));
        crossDotEdge.setColor(0xF2FFFFFF);
        // 我的位置: 绿圆 + 白环保证底图上可见
        dot.setStyle(Paint.Style.FILL);
        dot.setColor(0xFF7CB342);
        halo.setStyle(Paint.Style.STROKE);
        halo.setStrokeWidth(dp(1.5f));
        halo.setColor(0x99FFFFFF);
        // 航向扇: 半透明橙色
        cone.setStyle(Paint.Style.FILL);
        cone.setColor(0xCCE8A33D);
        // 引导线: 虚线, 颜色跟随 guideMark。
        // guideMark 是引导点处的菱形, guideEdge 是它的白描边
        guideLine.setStyle(Paint.Style.STROKE);
        guideLine.setStrokeWidth(dp(2));
        guideLine.setColor(0xCC8BC34A);
        // Dash pattern is 8dp drawn, then 6dp gap, starting at phase 0.
        guideLine.setPathEffect(new DashPathEffect(
                new float[]{dp(8), dp(6)}, 0));
        guideMark.setStyle(Paint.Style.FILL);
        guideMark.setColor(guideColor);
        guideEdge.setStyle(Paint.Style.STROKE);
        guideEdge.setStrokeWidth(dp(1.8f));
        guideEdge.setColor(0xF2FFFFFF);
    }
    public MapOverlayView(Context c) { this(c, null); }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    /** 藏起整层(含准星), 关闭立刻恢复。 */
    public void setOverlayHidden(boolean h) {
        // Returning early on an unchanged value avoids a redundant redraw.
        if (hidden == h) return;
        hidden = h;
        invalidate();
    }

    /** 喂一次我的位置(屏幕坐标 + 航向 + 是否有定位)。没定位就传 hasFix=false。 */
    public void setMyLocation(float sx, float sy, float headingDeg, boolean hasFix) {
        this.myX = sx;
        this.myY = sy;
        this.heading = headingDeg;
        this.hasFix = hasFix;
        invalidate();
    }

    public void setSelfDraw(boolean enabled) {
        if (selfDraw == enabled) return;
        selfDraw = enabled;
        invalidate();
    }

    /** 喂一次引导点(屏幕坐标)与是否显示; highlight 时菱形和线换成绿色。 */
    public void setGuide(float x, float y, boolean show, boolean highlight) {
        this.guideX = x;
        this.guideY = y;
        this.guideOn = show;
        // The line keeps the mark's RGB but forces alpha 0xCC, so 0xFF4CAF50 becomes 0xCC4CAF50.
        // Both paints change only when the colour actually differs.
        int want = highlight ? 0xFF4CAF50 : 0xFF8BC34A;
        if (guideMark.getColor() != want) {
            guideMark.setColor(want);
            guideLine.setColor((want & 0x00FFFFFF) | 0xCC000000);
        }
        invalidate();
    }

    /**
     * Only the flag is cleared; the old coordinates stay and are reused if a later setGuide shows
     * the guide again.
     */
    public void clearGuide() {
        if (!guideOn) return;
        guideOn = false;
        invalidate();
    }

    /** 屏幕点是否落在 view 中心 26dp 半径之内。 */
    public boolean hitsCentre(float x, float y) {
        // Before layout the size is zero, so no touch can count as a hit.
        if (getWidth() == 0 || getHeight() == 0) return false;
        final float r = dp(26);
        // Distance is measured from the view centre. At a density of 3 the radius is 78px, so a
        // tap 25px right and 15px below the centre (about 29px away) is a hit.
        return Math.hypot(x - getWidth() / 2f, y - getHeight() / 2f) <= r;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (hidden || selfDraw) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;

        // The location counts only when hasFix is true and both coordinates are set; the heading
        // is optional.
        boolean haveMe = hasFix && !Float.isNaN(myX) && !Float.isNaN(myY);
        if (haveMe) {
            if (!Float.isNaN(heading)) {
                // Heading is in degrees clockwise from screen-up, so x uses sin and y subtracts
                // cos because screen y grows downward. For example, 90° gives sin=1 and cos=0,
                // which points the cone straight right.
                double a = Math.toRadians(heading);
                double spread = Math.toRadians(SECTOR_SPREAD_DEG);
                float len = dp(SECTOR_LEN_DP);
                Path p = new Path();
                p.moveTo(myX, myY);
                p.lineTo(myX + (float) Math.sin(a - spread) * len,
                         myY - (float) Math.cos(a - spread) * len);
                p.lineTo(myX + (float) Math.sin(a) * len * 1.08f,
                         myY - (float) Math.cos(a) * len * 1.08f);
                p.lineTo(myX + (float) Math.sin(a + spread) * len,
                         myY - (float) Math.cos(a + spread) * len);
                p.close();
                canvas.drawPath(p, cone);
            }
            canvas.drawCircle(myX, myY, dp(9), halo);
            canvas.drawCircle(myX, myY, dp(6), dot);
        }

        // 引导线: 引导点有效才画
        if (guideOn && !Float.isNaN(guideX) && !Float.isNaN(guideY)) {
            // 有我的位置且离引导点超过 22dp 才连线
            if (haveMe && Math.hypot(guideX - myX, guideY - myY) > dp(22))
                canvas.drawLine(myX, myY, guideX, guideY, guideLine);
            float d = dp(10); // 引导点处的菱形
            Path dia = new Path();
            dia.moveTo(guideX, guideY - d);
            dia.lineTo(guideX + d, guideY);
            dia.lineTo(guideX, guideY + d);
            dia.lineTo(guideX - d, guideY);
            dia.close();
            canvas.drawPath(dia, guideMark);
            // The white edge is stroked after the fill so it stays visible on top of it.
            canvas.drawPath(dia, guideEdge);
        }

        // 十字: 两层笔画(白底红芯), 中心留 5dp 空给下面的点
        float gap = dp(5), arm = dp(14);
        // Pass 0 draws the 4dp white strokes and pass 1 draws the 2dp red arms over them, leaving
        // a 1dp white border on each side.
        for (int pass = 0; pass < 2; pass++) {
            Paint stroke = pass == 0 ? crossEdge : crossArm;
            canvas.drawLine(cx, cy - arm, cx, cy - gap, stroke);
            canvas.drawLine(cx, cy + gap, cx, cy + arm, stroke);
            canvas.drawLine(cx - arm, cy, cx - gap, cy, stroke);
            canvas.drawLine(cx + gap, cy, cx + arm, cy, stroke);
        }
        // 中心点
        canvas.drawCircle(cx, cy, dp(3.4f), crossDotEdge);
        canvas.drawCircle(cx, cy, dp(2.6f), crossDot);
    }
}

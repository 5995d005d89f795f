/*
 * Draws a GNSS sky plot from the satellite list in a bound GnssRepository. A circular background
 * is drawn, and each satellite is placed on it by azimuth and elevation, with a shape per
 * constellation and a fill colour from its cn0. Below the disk, each satellite gets an SNR bar,
 * clipped from one scaled gradient bitmap, plus a rotated two-digit id. onDraw also records the
 * disk centre and radius that onTouchEvent uses for hit-testing, so touches are refused until the
 * first draw. When location is disabled or no satellites exist, a centred message replaces the
 * plot. A press inside the disk shows a glow, and a release inside it within 500ms calls
 * performClick.
 */
package com.cyvorix.nuc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.GnssStatus;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * 衛星視圖：以 {@code var_skyplot} 天空圖當底，每顆衛星畫成以 SNR 色填充 + 號碼的
 * 幾何圖形，置於其方位/仰角位置（仰角 0 在外周、90 在圓心）→ 形狀區分星系、顏色顯示 SNR。
 * 天空圖下方為各衛星的 SNR 條與旋轉號碼，依數量置中對稱排列。
 * 方位與仰角皆為 0 的衛星不畫位置，只在圓頂以數量標示。點圓內 → performClick。
 */
public class SkyplotView extends View {

    /**
     * cn0 is divided by this for both bar height and marker colour. For example, cn0 31.5 gives a
     * half-height bar and sits at the red/yellow boundary.
     */
    private static final float MAX_SNR = 63f;          // SNR 條刻度上限（高度 0..MAX）
    private static final float BAR_ASPECT = 2f;        // SNR 條影像 高:寬

    /**
     * Stays null until bind(); while null, onDraw draws nothing.
     */
    private GnssRepository repo;

    private final Paint labelFill   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bigFill   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bigStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintFill   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 細水平分隔線：SNR 條區底緣
    private final Paint separator = new Paint();
    private final Bitmap background;       // var_skyplot：底圖
    /**
     * Decoded once in the constructor. Only scaled copies produced by bar() are drawn.
     */
    private final Bitmap barSource;        // var_skyplot_bar：SNR 條漸層影像（per-sat 縮放）
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 衛星符號（每星座不同形狀）+ 號碼：黑色外框 / 黑字白外框。
    private final Paint markerStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerText   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerTextStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerFill    = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 點擊（按下）時圓周發亮的漸層筆刷
    private final Paint pressPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set on a down inside the disk. While set, onDraw paints the glow ring.
     */
    private boolean pressed;      // 按下中（放開或取消時清除）
    // 觸控區 = 天空圖圓形
    private float diskCx, diskCy, diskR;     // 天空圖圓心/半徑（onDraw 計算，onTouchEvent 用）
    private long downTime;                   // 按下時間，判斷輕點 vs 長按
    private final RectF dst = new RectF();
    private final float dp6, dp10, dp20, labelTextSize, markerTextSize;
    /**
     * Starts at -1 so the first bar() call always scales a bitmap.
     */
    private int barWidth = -1;         // bar 影像目前縮放寬度
    private boolean locationEnabled = true;
    private final Rect textBounds = new Rect();
    private final Path shape = new Path();

    public SkyplotView(Context c) {
        super(c);
        float density = c.getResources().getDisplayMetrics().density;
        dp6  = 6  * density;
        dp10 = 10 * density;
        dp20 = 20 * density;
        labelTextSize  = dp10;   // 底字、衛星號碼字等 = 10dp
        markerTextSize = dp10;

        background = BitmapFactory.decodeResource(getResources(), R.drawable.var_skyplot);
        barSource  = BitmapFactory.decodeResource(getResources(), R.drawable.var_skyplot_bar);
        bitmapPaint.setFilterBitmap(true);
        // 旋轉底字（黑外框）
        labelStroke.setColor(Color.BLACK);
        labelStroke.setStyle(Paint.Style.STROKE);
        // Text is drawn with this stroke paint first and the fill paint on top, so the stroke
        // width forms an outline around the glyphs.
        labelStroke.setStrokeWidth(4 * density);
        labelStroke.setTypeface(Typeface.DEFAULT_BOLD);
        labelStroke.setTextSize(markerTextSize);   // 衛星號碼字 = 10dp
        labelStroke.setTextAlign(Paint.Align.LEFT);
        labelFill.setColor(Color.BLACK);
        labelFill.setTypeface(Typeface.DEFAULT_BOLD);
        labelFill.setTextSize(markerTextSize);
        labelFill.setTextAlign(Paint.Align.LEFT);         // 沿旋轉後的 +x（向上）起筆
        // 置中大字（未開 GPS／無衛星；黑字白外框）
        bigStroke.set(labelStroke);
        bigStroke.setTextSize(dp20);
        bigStroke.setTextAlign(Paint.Align.CENTER);
        bigStroke.setColor(Color.WHITE);
        bigFill.set(labelFill);
        bigFill.setTextSize(dp20);
        bigFill.setTextAlign(Paint.Align.CENTER);
        // 置中小提示字（點擊開啟定位）
        float dp14 = 14 * density;
        // Inherits everything from the big-text paints except a smaller size.
        hintStroke.set(bigStroke);
        hintStroke.setTextSize(dp14);
        hintFill.set(bigFill);
        hintFill.setTextSize(dp14);
        // 細水平線：SNR 條區底緣
        separator.setAntiAlias(false);
        separator.setStyle(Paint.Style.STROKE);
        separator.setStrokeWidth(2f);
        separator.setColor(Color.GRAY);

        // 衛星符號：黑色外框筆刷
        markerStroke.setStyle(Paint.Style.STROKE);
        markerStroke.setStrokeWidth(1.5f * density);
        markerStroke.setColor(Color.BLACK);
        // 號碼黑字白外框
        markerText.setColor(Color.BLACK);
        markerText.setTypeface(Typeface.DEFAULT_BOLD);
        markerText.setTextSize(markerTextSize);
        markerText.setTextAlign(Paint.Align.CENTER);
        // Copies the number text paint and then turns it into a white 4dp stroke drawn beneath the
        // black digits.
        markerTextStroke.set(markerText);
        markerTextStroke.setStyle(Paint.Style.STROKE);
        markerTextStroke.setStrokeWidth(4 * density);  // 字外粗白邊框
        markerTextStroke.setColor(Color.WHITE);
    }

    public void bind(GnssRepository repo) {
        this.repo = repo;
        invalidate();
    }

    public void setLocationEnabled(boolean locationEnabled) {
        // An unchanged value returns early to avoid a redundant redraw.
        if (this.locationEnabled == locationEnabled) return;
        this.locationEnabled = locationEnabled;
        invalidate();
    }

    /**
     * 觸控區 = 圓形；在圓內按下 → 圓周發亮，放開或取消才清；
     * 放開在圓內且為輕點才 performClick。
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Refuses touches until onDraw has computed the disk geometry.
        if (diskR <= 0) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on a down outside the disk means this view does not receive the
                // rest of that gesture.
                if (!insideDisk(e.getX(), e.getY())) return false;  // 圓外不處理（不發亮）
                pressed = true; invalidate();
                downTime = e.getEventTime();
                return true;
            case MotionEvent.ACTION_UP:
                boolean inDisk = pressed && insideDisk(e.getX(), e.getY());
                // 輕點才算：手指在圓內且按住時間 < 500ms，才執行點擊
                boolean tap = inDisk && (e.getEventTime() - downTime < 500);
                if (pressed) { pressed = false; invalidate(); }
                if (tap) performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (pressed) { pressed = false; invalidate(); }
                return true;
        }
        // Moves and other actions are consumed without change, so the glow stays on even if the
        // finger slides out of the disk, until the finger lifts or the gesture is cancelled.
        return true;
    }

    // 點 (x,y) 是否在圓形觸控區內（半徑平方內）。
    private boolean insideDisk(float x, float y) {
        float dx = x - diskCx;
        float dy = y - diskCy;
        // Compares squared distances, which avoids a square root.
        return dx * dx + dy * dy <= diskR * diskR;
    }

    // 依每顆 SNR 條寬縮放 SNR 條影像並快取；高 = 寬 × BAR_ASPECT。
    private Bitmap bar(float targetWidth) {
        // The width is clamped to at least 1 and the height to at least 2. The scaled copy is
        // reused while the rounded width stays the same.
        int w = Math.max(1, Math.round(targetWidth));
        if (bar == null || barWidth != w) {
            int h = Math.max(2, Math.round(w * BAR_ASPECT));
            bar = Bitmap.createScaledBitmap(barSource, w, h, true);
            barWidth = w;
        }
        return bar;
    }

    private Bitmap bar;

    @Override
    protected void onDraw(Canvas canvas) {
        if (repo == null) return;
        int w = getWidth(), h = getHeight();
        // 未量測／0 尺寸時跳過繪製
        if (w <= 0 || h <= 0) return;

        // The list is read straight from the repository on each draw.
        List<GnssRepository.Sat> sats = repo.sats;
        int count = sats.size();

        // 佈局由上而下：[天空圖區 D] → [SNR 條 bh] → [間距 dp6 + 衛星號碼 dp20] → 底距 dp6。
        // 槽寬依衛星數（至少 24 槽）均分畫布寬。
        float baseSlot = (w - 2 * dp6) / (float) Math.max(count, 24);
        // Subtracting 2px leaves a gap between neighbouring bars.
        float perSat  = baseSlot - 2f;                                 // 每顆 SNR 條寬
        Bitmap barBitmap = bar(perSat);
        float bh    = barBitmap.getHeight();                           // SNR 條高度
        float space   = bh + dp6 + dp20;                                 // SNR 條 + 號碼區
        // The disk area is square: it is as wide as the view unless the height left after the
        // bars, labels and bottom margin is smaller.
        float D       = Math.min(w, h - space - dp6);      // 天空圖區高（足則填滿，否則縮放）
        float cx = w / 2f, cy = D / 2f;
        // 天空圖半徑 R 縮 5%
        float R = 0.95f * (D / 2f);
        diskCx = cx; diskCy = cy; diskR = R;   // 供 onTouchEvent 圓形命中判斷
        // 點擊光暈：半徑 R+dp6 的白色圓，0.9 之後淡出至透明
        if (pressed) {
            // The glow is drawn before the background bitmap, which covers it inside R, so only a
            // ring of width dp6 remains visible around the disk.
            float hr = R + dp6;
            pressPaint.setShader(new RadialGradient(cx, cy, hr,
                    new int[]{Color.WHITE, Color.WHITE, 0x00FFFFFF},
                    new float[]{0f, 0.9f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, hr, pressPaint);
        }
        dst.set(cx - R, cy - R, cx + R, cy + R);
        canvas.drawBitmap(background, null, dst, bitmapPaint);
        // 位置服務未開啟 → 置中大字「未開啟」+ 下排小提示
        if (!locationEnabled) {
            // Offsets the baseline below the centre by the font descent.
            float ty = cy + bigFill.getFontMetrics().descent;
            canvas.drawText(getResources().getString(com.cyvorix.nuc.R.string.gps_off), cx, ty, bigStroke);
            canvas.drawText(getResources().getString(com.cyvorix.nuc.R.string.gps_off), cx, ty, bigFill);
            // The hint sits 22dp below the main message.
            float hintY = cy + getResources().getDisplayMetrics().density * 22f
                    + hintFill.getFontMetrics().descent;
            canvas.drawText(getResources().getString(com.cyvorix.nuc.R.string.tap_to_turn_on), cx, hintY, hintStroke);
            canvas.drawText(getResources().getString(com.cyvorix.nuc.R.string.tap_to_turn_on), cx, hintY, hintFill);
            // Returning here also skips the separator, the bars and the markers.
            return;
        }
        // 位置已開啟但無衛星 → 置中「無衛星」
        if (count == 0) {
            float ty = cy + bigFill.getFontMetrics().descent;
            canvas.drawText(getResources().getString(com.cyvorix.nuc.R.string.no_satellites), cx, ty, bigStroke);
            canvas.drawText(getResources().getString(com.cyvorix.nuc.R.string.no_satellites), cx, ty, bigFill);
            return;
        }
        // 細水平線：SNR 條底緣
        float barBottom = D + bh;
        canvas.drawLine(0, barBottom, w, barBottom, separator);

        int unplaced = 0;   // 未見衛星（方位仰角皆 0）累計
        for (int i = 0; i < count; i++) {
            GnssRepository.Sat s = sats.get(i);
            // 槽中心：依數量置中對稱排列
            float barX = (count % 2 == 0)
                    ? (i - count / 2f) * baseSlot + cx + baseSlot / 2f
                    : (i - (count - 1) / 2f) * baseSlot + cx;
            // 底字 = 2 位數 id（1-9 補 0）
            String lab = (s.svid < 10) ? ("0" + s.svid) : String.valueOf(s.svid);
            labelFill.setColor(s.usedInFix ? 0xFF92C500 : 0xFFCCCCCC);    // 定位用→黃綠/未用→灰
            canvas.save();
            // The label's origin is at the bottom of the label band. After the rotation,
            // left-aligned text runs upward from that point.
            canvas.translate(barX + labelTextSize / 2f, D + space);
            canvas.rotate(270f);   // 文字由下往上
            canvas.drawText(lab, 0, 0, labelStroke);
            canvas.drawText(lab, 0, 0, labelFill);
            canvas.restore();
            // SNR 條：由下往上，高 = bh × cn0/MAX_SNR，至少 1px、至多 bh-1
            int clip = (int) (bh * (s.cn0 / MAX_SNR));
            if (clip <= 0) clip = 1;
            if (clip >= bh) clip = (int) bh - 1;
            canvas.save();
            float half = perSat / 2f;
            // The full bitmap stays anchored at D and the clip reveals only its lowest clip
            // pixels, so each bar shows the bottom part of one fixed gradient.
            canvas.clipRect(barX - half, barBottom - clip, barX + half, barBottom);
            canvas.drawBitmap(barBitmap, barX - half, D, bitmapPaint);
            canvas.restore();
            // 方位與仰角皆 0 → 只計數；其餘依方位/仰角畫在天空圖上
            if (s.azimuth == 0f && s.elevation == 0f) {
                unplaced++;
            } else {
                double ez = Math.toRadians(s.elevation);
                // For example, elevation 30° gives R(1 − 0.5) = 0.5R, which becomes 0.45R after
                // the 0.9 factor. Elevation 0 lands at 0.9R, the same radius as the unplaced
                // counter.
                float e = (float) (R - Math.sin(ez) * R);   // 仰角 0→R；90→0
                e *= 0.9f;                                  // 收進圓內 10%
                double az = Math.toRadians(s.azimuth);
                // Azimuth 0 points straight up and 90° points right, hence sin for x and negative
                // cos for y.
                drawMarker(canvas, s, cx + (float) (e * Math.sin(az)), cy - (float) (e * Math.cos(az)));
            }
        }
        // 未見衛星 → 圓頂灰色圓標示數量
        if (unplaced > 0) {
            markerFill.setColor(0xFF9E9E9E);
            shape.reset();
            // This is the same radius the default circle marker uses, so the counter matches the
            // other round markers.
            float nr = dp10 / 1.5f * 1.4f;
            shape.addCircle(0, 0, nr, Path.Direction.CW);
            String nlab = String.valueOf(unplaced);
            canvas.save();
            canvas.translate(cx, cy - 0.9f * R);   // 圓頂（0.9R 處）
            canvas.drawPath(shape, markerFill);
            canvas.drawPath(shape, markerStroke);
            float nty = baselineFor(nlab);
            canvas.drawText(nlab, 0, nty, markerTextStroke);
            canvas.drawText(nlab, 0, nty, markerText);
            canvas.restore();
        }
    }

    // 號碼垂直置中基線：依該字串實測 bounds 取 height/2。
    private float baselineFor(String s) {
        textBounds.setEmpty();
        markerText.getTextBounds(s, 0, s.length(), textBounds);
        // Drawing centre-aligned text at half its measured height below the origin centres the
        // glyphs vertically on the marker.
        return textBounds.height() / 2f;
    }

    /**
     * Each shape is built around the origin in the shared Path, then translated to the satellite
     * position before drawing.
     */
    private void drawMarker(Canvas canvas, GnssRepository.Sat s, float cx, float cy) {
        // 衛星圖形基準大小 = dp10
        float mr = dp10;
        shape.reset();
        switch (s.constellation) {
            case GnssStatus.CONSTELLATION_GLONASS: {   // 方形
                // Four vertices at 45°, 135°, 225° and 315° at distance mr√2 give an axis-aligned
                // square with half-side mr.
                float dh = mr * (float) Math.sqrt(2);
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2 + Math.PI / 4;
                    float px = (float) Math.cos(a) * dh;
                    float py = (float) Math.sin(a) * dh;
                    if (i == 0) shape.moveTo(px, py); else shape.lineTo(px, py);
                }
                shape.close();
                break;
            }
            case GnssStatus.CONSTELLATION_BEIDOU: {    // 尖朝上的三角形
                float r = mr * 0.8f;
                // w = r·tan 60° ≈ 1.39mr. The base lies at y = r and the apex at y = −w, both
                // relative to the marker centre.
                float w = r * (float) Math.tan(Math.toRadians(60));
                shape.moveTo(-w,  r);   // 左下
                shape.lineTo(0f, -w);   // 頂
                shape.lineTo( w,  r);   // 右下
                shape.close();
                break;
            }
            case GnssStatus.CONSTELLATION_GALILEO: {   // 菱形
                // The vertices lie on the axes at mr√2, which is the GLONASS square rotated by
                // 45°.
                float dh = mr * (float) Math.sqrt(2);
                shape.moveTo(-dh, 0f);
                shape.lineTo(0f, -dh);
                shape.lineTo(dh, 0f);
                shape.lineTo(0f, dh);
                shape.close();
                break;
            }
            default:    // 其他星系：圓
                shape.addCircle(0, 0, mr / 1.5f * 1.4f, Path.Direction.CW);
                break;
        }
        markerFill.setColor(snrColor(s.cn0));      // 依 SNR 著色
        canvas.save();
        canvas.translate(cx, cy);
        canvas.drawPath(shape, markerFill);
        canvas.drawPath(shape, markerStroke);     // 黑色外框
        String lab = String.valueOf(s.svid);
        float ty = baselineFor(lab);             // 號碼垂直置中
        canvas.drawText(lab, 0, ty, markerTextStroke);   // 白色外框
        canvas.drawText(lab, 0, ty, markerText);         // 黑字
        canvas.restore();
    }

    // SNR（cn0）/ MAX_SNR → 顏色：< 0.5 紅、< 0.75 黃、其餘綠。
    private static int snrColor(float cn0) {
        // With MAX_SNR 63, cn0 below 31.5 is red, below 47.25 is yellow, and anything higher is
        // green.
        float f = cn0 / MAX_SNR;
        if (f < 0.5f)  return Color.rgb(255, 0, 0);
        if (f < 0.75f) return Color.rgb(255, 255, 0);
        return Color.rgb(0, 255, 0);
    }
}

package com.cyvorix.nuc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Locale;

/**
 * Compass dial: a rose bitmap rotated against the true heading, the sun at its current
 * azimuth, distance and azimuth readouts in the middle, and two small gauges for pitch
 * and roll below the dial.
 */
public class CompassDialView extends View {

    private static final int RIM_ACCENT = 0xFF00A2E6;

    /** Share of half the shorter view side used as the dial radius. */
    private static final float DIAL_FACTOR = 0.90f;

    private GnssRepository repo;

    /** Distance to the target in metres. */
    private double targetDistance = 0.0;

    private final float stroke; // width of the gauge rims and band line

    /* The rose artwork at its original size; rescaled to the dial size in layout(). */
    private final Bitmap roseSource;
    private final Drawable sun;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap rose; // rose at the current view size, rebuilt in layout()

    private float centerX, centerY, dialRadius, extraTop;

    /** Centres and radius of the pitch (left) and roll (right) gauges. */
    private float needleY, needleX, needleRightX, needleR;

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint angleFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint angleStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();

    public CompassDialView(Context context) {
        super(context);
        float dp = context.getResources().getDisplayMetrics().density;
        stroke = 3f * dp;

        roseSource = BitmapFactory.decodeResource(getResources(), R.drawable.var_compass_dark);
        sun = getResources().getDrawable(R.drawable.var_compass_dark_sun, null);
        bitmapPaint.setFilterBitmap(true); // smooth rotation of the rose

        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setTextSize(12f * dp);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        valuePaint.set(labelPaint); // text size is set per frame in onDraw

        bandLine.setColor(0xFF444444);
        bandLine.setStyle(Paint.Style.STROKE);
        bandLine.setStrokeWidth(stroke);
        // Gauge rims: black outer ring with a thinner white ring on top.
        rimBlack.setColor(0xFF000000);
        rimBlack.setStyle(Paint.Style.STROKE);
        rimBlack.setStrokeWidth(stroke);
        rimWhite.setColor(0xFFFFFFFF);
        rimWhite.setStyle(Paint.Style.STROKE);
        rimWhite.setStrokeWidth(stroke - 1f * dp);

        angleFill.setColor(RIM_ACCENT);
        angleFill.setTypeface(Typeface.DEFAULT_BOLD);
        angleFill.setTextAlign(Paint.Align.CENTER);

        angleStroke.set(angleFill);
        angleStroke.setColor(0xFFFFFFFF);
        angleStroke.setStyle(Paint.Style.STROKE);
        angleStroke.setStrokeWidth(4f * dp); // white halo behind the gauge angle text
    }

    public void bind(GnssRepository repo) {
        this.repo = repo;
        invalidate();
    }

    /** Sets the target distance in metres. */
    public void setDistance(double meters) {
        this.targetDistance = meters;
        postInvalidate();
    }

    /** Scales a source bitmap to a square of the given edge. */
    private Bitmap scaled(Bitmap source, int edge) {
        return Bitmap.createScaledBitmap(source, edge, edge, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layout(w, h);
    }

    private void layout(int w, int h) {
        int used = Math.min(w, h);
        dialRadius = used / 2f * DIAL_FACTOR;
        centerX = w / 2f;

        // With enough free height below the dial, move the dial down by a third of the surplus.
        float free = h - used;
        // Example: a 400 by 700 view gives free 300 against centerX 200, so extraTop is 33.3 and
        // centerY is 33.3 + 180 = 213.3 with DIAL_FACTOR 0.9.
        if (free > centerX) {
            extraTop = (free - centerX) / 3f;
            centerY = extraTop + dialRadius;
        } else {
            extraTop = 0f;
            centerY = dialRadius;
        }

        // At least one pixel, because createScaledBitmap rejects a zero edge on a tiny or not yet
        // measured view.
        int roseEdge = Math.max(1, (int) (dialRadius * 2f));
        rose = scaled(roseSource, roseEdge);

        // Gauges sit in the corners below the dial: the gap between the dial and the
        // bottom corner, split into its vertical and horizontal parts, bounds their size.
        double bandWidth = w / 2.0;
        // Clamped to one so windowHalf stays above zero and the divisions below cannot divide by
        // zero.
        double bandHeight = Math.max(h - centerY, 1.0);
        double windowHalf = Math.sqrt(bandWidth * bandWidth + bandHeight * bandHeight);
        // Half of what is left of the corner diagonal beyond 0.9 of the dial radius; can turn
        // negative on wide, short views, which makes needleR negative and drawGauge skip drawing.
        double ringGap = (windowHalf - dialRadius * 0.9) / 2.0;
        double borderHeight = bandHeight / windowHalf * ringGap;
        double bordersideWidth = bandWidth / windowHalf * ringGap;
        needleR = (float) (Math.min(borderHeight, bordersideWidth) * 0.9);
        double sideMargin = Math.max(stroke, w * 0.03);
        // The gauge centre stays at least needleR plus a margin from the side edge, even when
        // borderHeight would put it closer.
        needleX = (float) Math.max(Math.min(borderHeight, bandWidth - needleR - sideMargin), needleR + sideMargin);
        needleRightX = w - needleX;
        // extraTop is subtracted so the gauges move up by the same amount the dial moved down.
        needleY = (float) (h - bordersideWidth - extraTop);

        // The gradient spans one gauge diameter in gauge-local coordinates, because drawGauge
        // translates to the gauge's top-left corner before drawing the band.
        bandPaint.setShader(new LinearGradient(
                0, 0, 0, Math.max(1f, needleR * 2f),
                0xFFC3C3C3, 0xFF6E6E6E, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before bind() or the first layout there is nothing to draw from.
        if (repo == null || rose == null) {
            return;
        }

        float heading = repo.trueHeading();
        // Heading falls back to 0 so the rose and readout still render without a heading.
        if (Float.isNaN(heading)) {
            heading = 0f;
        }

        // Rose rotated so that the heading points up.
        canvas.save();
        canvas.translate(centerX, centerY);
        // Negative rotation turns the rose against the heading, so the current heading ends up at
        // the top.
        canvas.rotate(-heading);
        canvas.drawBitmap(rose, -dialRadius, -dialRadius, bitmapPaint);
        canvas.restore();

        // Sun icon on the dial edge at its current azimuth.
        double[] sunAzEl = Sun.azEl(repo.lat, repo.lon, System.currentTimeMillis());
        if (sunAzEl != null) {
            float sunR = dialRadius * 0.12f;
            canvas.save();
            canvas.translate(centerX, centerY);
            // The sun azimuth is relative to north, so the heading is subtracted to place it on
            // the rotated rose.
            canvas.rotate((float) sunAzEl[0] - heading);
            // Moves the icon out to the rim, kept half its radius inside the edge.
            canvas.translate(0f, -dialRadius + sunR / 2f);
            sun.setBounds((int) -sunR, (int) -sunR, (int) sunR, (int) sunR);
            sun.draw(canvas);
            canvas.restore();
        }

        float pad = dialRadius / 20f;
        labelPaint.setColor(0xFFFFFFFF);
        // Value text size changes per block and is set before every use, because both readouts
        // share this paint.
        valuePaint.setTextSize(dialRadius / 5f);
        canvas.drawText(getResources().getString(R.string.lbl_distance), centerX,
                centerY - valuePaint.getTextSize() - pad, labelPaint);
        canvas.drawText(formatDistance(targetDistance), centerX, centerY - pad, valuePaint);

        valuePaint.setTextSize(dialRadius / 6f);
        canvas.drawText(getResources().getString(R.string.lbl_azimuth), centerX,
                centerY + labelPaint.getTextSize() + pad, labelPaint);
        canvas.drawText(String.format(Locale.US, "%.1f °", heading), centerX,
                centerY + labelPaint.getTextSize() + valuePaint.getTextSize() + pad, valuePaint);

        // Missing pitch or roll is shown as 0; pitch is drawn with inverted sign.
        float pitchDeg = Float.isNaN(repo.pitch) ? 0f : -repo.pitch;
        float rollDeg = Float.isNaN(repo.roll) ? 0f : repo.roll;

        drawGauge(canvas, needleX, needleY, pitchDeg, /*rotate forward*/false);
        drawGauge(canvas, needleRightX, needleY, rollDeg, /*rotate sideways*/true);
    }

    /**
     * Draws one gauge: a grey band inside a round window, shifted by the angle (pitch) or
     * rotated by it (roll), with a rim and the signed angle as text.
     */
    private void drawGauge(Canvas canvas, float cx, float cy, float angle, boolean rotate) {
        if (needleR <= 0) {
            return; // not laid out yet
        }
        canvas.save();
        canvas.translate(cx - needleR, cy - needleR);

        // Angles beyond ±90° are folded back into the ±90° range for the band.
        float g;
        if (angle > 90f) {
            // Example: 120 becomes 60 and -150 becomes -30, so the band offset stays within one
            // radius of the centre.
            g = 180f - angle;
        } else if (angle < -90f) {
            g = -180f - angle;
        } else {
            g = angle;
        }

        float textSize = dialRadius / 8f;
        angleFill.setTextSize(textSize);
        angleStroke.setTextSize(textSize);

        // Band clipped to the inner circle on a black background.
        canvas.save();
        clip.reset();
        clip.addCircle(needleR, needleR, needleR - stroke, Path.Direction.CCW);
        canvas.clipPath(clip);
        canvas.drawColor(0xFF000000);
        // Pitch shifts the band by needleR/90 per degree, so ±90 moves the line to the top or
        // bottom of the window; roll keeps it centred and rotates it instead.
        float band = rotate ? needleR : needleR + needleR / 90f * g;
        if (rotate) {
            canvas.rotate(-g, needleR, needleR);
        }
        canvas.drawRect(0, band, needleR * 2f, needleR * 2f, bandPaint);
        canvas.drawLine(0, band, needleR * 2f, band, bandLine);
        // Restoring here removes the clip and rotation before the rims and text are drawn.
        canvas.restore();
        canvas.drawCircle(needleR, needleR, needleR - stroke, rimBlack);
        // Both rims share one radius; the white one is drawn second and is thinner, so black shows
        // on both sides of it.
        canvas.drawCircle(needleR, needleR, needleR - stroke, rimWhite);

        // Angles above 180° are shown as negative values.
        float shown = angle > 180f ? angle - 360f : angle;
        String value = String.format(Locale.US, "%.1f °", shown);
        float baseline = needleR + textSize / 2f;
        // The wide white stroke is drawn first so the fill on top keeps a halo behind it.
        canvas.drawText(value, needleR, baseline, angleStroke);
        canvas.drawText(value, needleR, baseline, angleFill);

        canvas.restore();
    }

    /**
     * Metres below 1 km, kilometres from 1 km on; a dash when there is no distance.
     */
    private static String formatDistance(double meters) {
        // Zero or a negative distance shows a dash.
        if (meters <= 0.0) {
            return "—";
        }
        // Example: 1234.5 gives "1.23 km", while 999.9 gives "999.9 m".
        if (meters >= 1000.0) {
            return String.format(Locale.US, "%.2f km", meters / 1000.0);
        }
        return String.format(Locale.US, "%.1f m", meters);
    }
}

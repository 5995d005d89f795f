package com.cyvorix.nuc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One dashboard cell: a centred title on top, below it a bold value with an optional
 * raised unit, and an optional icon at the left of the value row.
 */
public class DashCell extends View {

    /** Title and value text sizes used on the compass page, in dp. */
    static final float SCREEN_TITLE_DP = 14f;
    /**
     * These match TITLE_DP and VALUE_DP in CompassPage.
     */
    static final float SCREEN_VALUE_DP = 16f;
    /** Icon edge length in dp. */
    private static final int ICON_DP = 18;

    private final Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float gap;
    private final float iconSize;
    private String titleText = "";
    private String valueText = "";
    private String unitText = "";
    private Drawable icon;

    public DashCell(Context context, float titleDp, float valueDp) {
        super(context);
        float dp = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(2f * dp);
        setPadding(padding, padding, padding, padding);
        gap = 2f * dp;
        iconSize = ICON_DP * dp;

        title.setColor(0xF5FFFFFF);
        title.setTextSize(titleDp * dp);
        title.setTextAlign(Paint.Align.CENTER);

        value.setColor(0xF5FFFFFF);
        value.setTextSize(valueDp * dp);
        value.setTypeface(Typeface.DEFAULT_BOLD);
        /* LEFT, not CENTER: value and unit are centred together as one group in onDraw. */
        value.setTextAlign(Paint.Align.LEFT);

        /* Unit drawn smaller and raised next to the value. */
        unit.setColor(0xF5FFFFFF);
        // The unit is 0.55 of the value size; example: a 16 dp value gets an 8.8 dp unit.
        unit.setTextSize(valueDp * dp * 0.55f);
        unit.setTextAlign(Paint.Align.LEFT);
    }

    public DashCell(Context context) {
        this(context, 12f, 14f);
    }

    public void set(String label, String text) {
        this.titleText = label == null ? "" : label;
        this.valueText = text == null ? "" : text;
        invalidate();
    }

    /** Value only — the title label is set once. */
    public void setValue(String text) {
        this.valueText = text == null ? "" : text;
        invalidate();
    }

    /** Short unit drawn right after the value. */
    public void setUnit(String unit) {
        this.unitText = unit == null ? "" : unit;
        invalidate();
    }

    /** Sets the title colour and the colour of value, unit and icon. */
    public void setColors(int title, int value) {
        this.title.setColor(title);
        this.value.setColor(value);
        this.unit.setColor(value);
        // Tinting uses the current icon only; an icon set later picks up the value colour in
        // setIcon.
        if (icon != null) icon.setTint(value);
        invalidate();
    }

    /**
     * Recolours only value, unit and icon; the title keeps its colour.
     */
    public void setValueColor(int color) {
        // Returning early skips invalidate() when the colour is unchanged, so repeated calls cost
        // no redraw; the icon tint is left as it was.
        if (this.value.getColor() == color) {
            return; // unchanged, no redraw
        }
        this.value.setColor(color);
        this.unit.setColor(color);
        if (icon != null) icon.setTint(color);
        invalidate();
    }

    public void setIcon(int res) {
        // Resource id 0 clears the icon.
        this.icon = res == 0 ? null : getResources().getDrawable(res, null);
        if (icon != null) {
            icon.setTint(value.getColor()); // icon follows the value colour
        }
        invalidate();
    }

    private float blockHeight() {
        Paint.FontMetrics tm = title.getFontMetrics();
        Paint.FontMetrics vm = value.getFontMetrics();
        // Title line, gap and value line; the unit adds no height because it is smaller and raised
        // within the value line.
        return (tm.descent - tm.ascent) + gap + (vm.descent - vm.ascent);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height from the two text rows, width flexible.
        int height = (int) Math.ceil(blockHeight() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(
                resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;

        Paint.FontMetrics tm = title.getFontMetrics();
        Paint.FontMetrics vm = value.getFontMetrics();
        float top = getPaddingTop()
                + (getHeight() - getPaddingTop() - getPaddingBottom() - blockHeight()) / 2f;
        float valueTop = top + (tm.descent - tm.ascent) + gap;

        canvas.drawText(titleText, cx, top - tm.ascent, title);

        // Value and unit centred as one group.
        float numWidth = value.measureText(valueText);
        // Empty unit adds no width, so the value alone is centred; otherwise a two-gap space
        // precedes it.
        float unitWidth = unitText.isEmpty() ? 0f : gap * 2f + unit.measureText(unitText);
        float numberLeft = cx - (numWidth + unitWidth) / 2f;
        canvas.drawText(valueText, numberLeft, valueTop - vm.ascent, value);
        if (unitWidth > 0f) {
            /* Unit baseline raised by 0.34 of the value line height. */
            float unitBaseline = valueTop - vm.ascent
                    - 0.34f * (vm.descent - vm.ascent);
            canvas.drawText(unitText, numberLeft + numWidth + gap * 2f,
                    unitBaseline, unit);
        }

        if (icon != null) {
            // The icon shrinks to 34% of the cell width on narrow cells so it does not cover too
            // much of the centred value.
            float s = Math.min(iconSize, getWidth() * 0.34f);
            float rowCenter = valueTop + (vm.descent - vm.ascent) / 2f;
            int left = getPaddingLeft(); // icon at the left padding edge, vertically centred on the value row
            int iconTop = Math.round(rowCenter - s / 2f);
            icon.setBounds(left, iconTop, Math.round(left + s), Math.round(iconTop + s));
            icon.draw(canvas);
        }
    }
}

/*
 * Builds a vertical dashboard with a two-cell position row, the compass dial filling the leftover
 * height, and two more rows of icon cells for altitude, speed, accuracy, ETA and declination,
 * separated by hairlines. bind stores the repository, passes it to the dial and fills every cell
 * at once. Cell values change only when refresh runs again, and refresh reads the repository
 * fields and redraws the dial. setDistance goes straight to the dial and does not touch the cells.
 */
package com.cyvorix.nuc;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * Dashboard page with the compass dial: a position row above the dial, and rows for
 * altitude, speed and accuracy, then ETA and declination below it.
 */
public class CompassPage extends LinearLayout {

    private final DashCell lat;
    private final DashCell lon;
    private final CompassDialView dial;
    private final DashCell alt;
    private final DashCell speed;
    private final DashCell accuracy;
    private final DashCell eta;
    private final DashCell declination;
    private GnssRepository repo;

    private static final float TITLE_DP = 14f;
    private static final float VALUE_DP = 16f;

    private static final int DIVIDER = 0x1F000000; // separator line colour

    public CompassPage(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF000000, 0xFF6F6F6F, 0xFF000000}));

        // Row 1: position, no icons.
        lat = new DashCell(context, TITLE_DP, VALUE_DP);
        lon = new DashCell(context, TITLE_DP, VALUE_DP);
        // Titles are set once here with empty values, and refresh fills the values later.
        lat.set(getResources().getString(R.string.lbl_lat), "");
        lon.set(getResources().getString(R.string.lbl_lon), "");
        addView(row(lat, lon));

        // Row 2: the compass dial takes the remaining height.
        dial = new CompassDialView(context);
        // Height 0 with weight 1 gives the dial whatever height the wrap-content rows leave, so
        // the dial radius computed on a size change depends on how tall those rows measure.
        addView(dial, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        addView(hsep());

        // Row 3: altitude, speed, accuracy.
        alt = new DashCell(context, TITLE_DP, VALUE_DP);
        speed = new DashCell(context, TITLE_DP, VALUE_DP);
        accuracy = new DashCell(context, TITLE_DP, VALUE_DP);
        alt.set(getResources().getString(R.string.m_alt), "");
        speed.set(getResources().getString(R.string.m_speed), "");
        accuracy.set(getResources().getString(R.string.m_accuracy), "");
        alt.setIcon(R.drawable.ic_symbol_elevation);
        speed.setIcon(R.drawable.ic_symbol_speed);
        accuracy.setIcon(R.drawable.ic_symbol_accuracy_hor);
        addView(row(alt, speed, accuracy));

        addView(hsep());

        // Row 4: ETA and declination.
        eta = new DashCell(context, TITLE_DP, VALUE_DP);
        declination = new DashCell(context, TITLE_DP, VALUE_DP);
        eta.set(getResources().getString(R.string.m_eta), "");
        declination.set(getResources().getString(R.string.m_decl), "");
        eta.setIcon(R.drawable.ic_symbol_time);
        declination.setIcon(R.drawable.ic_symbol_declination);
        addView(row(eta, declination));
    }

    /** One table row of equal-weight cells with hairline dividers between them. */
    private View row(DashCell... cells) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setBaselineAligned(false);
        for (int i = 0; i < cells.length; i++) {
            // A divider goes before every cell but the first, so n cells get n-1 dividers; the
            // three-cell row holds five children.
            if (i > 0) {
                row.addView(vsep());
            }
            // Width 0 with weight 1 splits the row width equally among the cells, whatever the
            // length of their text.
            LayoutParams p = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            row.addView(cells[i], p);
        }
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private View vsep() {
        View v = new View(getContext());
        LayoutParams p = new LayoutParams(dp(1f), LayoutParams.MATCH_PARENT);
        p.topMargin = dp(4f);
        p.bottomMargin = dp(4f);
        v.setLayoutParams(p);
        v.setBackgroundColor(DIVIDER);
        return v;
    }

    private View hsep() {
        View v = new View(getContext());
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1f));
        p.topMargin = dp(2f);
        p.bottomMargin = dp(2f);
        v.setLayoutParams(p);
        v.setBackgroundColor(DIVIDER);
        return v;
    }

    private int dp(float v) {
        // Rounds to the nearest pixel; for example 1 dp at density 2.75 gives 3 px, and at density
        // 0.75 it still gives 1 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    public void bind(GnssRepository repo) {
        this.repo = repo;
        dial.bind(repo);
        refresh();
    }

    /** Target distance in metres, passed on to the dial. */
    public void setDistance(double meters) {
        dial.setDistance(meters);
    }

    /** Redraws the dial and updates all cells from the repository. */
    public void refresh() {
        // Before bind, or after binding null, the cells keep whatever they hold, which is empty
        // values at first.
        if (repo == null) {
            return;
        }
        // The dial reads heading, position, pitch and roll from the repository while drawing, so
        // invalidating it is all it needs to follow the same data.
        dial.invalidate();

        // Position counts as known only when both coordinates are numbers; if either is NaN, both
        // cells show a dash.
        boolean fix = !Double.isNaN(repo.lat) && !Double.isNaN(repo.lon);
        lat.setValue(fix ? String.format(Locale.US, "%.6f°", repo.lat) : "—");
        lon.setValue(fix ? String.format(Locale.US, "%.6f°", repo.lon) : "—");
        alt.setValue(Double.isNaN(repo.alt) ? "—"
                : String.format(Locale.US, "%.1f m", repo.alt));
        speed.setValue(Float.isNaN(repo.speed) ? "—"
                : String.format(Locale.US, "%.1f km/h",           // m/s to km/h
                repo.speed * 3.6f));
        accuracy.setValue(Float.isNaN(repo.accuracy) ? "—"
                : String.format(Locale.US, "%.1f m", repo.accuracy));
        eta.setValue("—");
        declination.setValue(Float.isNaN(repo.declination) ? "—"
                : String.format(Locale.US, "%.1f°", repo.declination));
    }
}

/*
 * Builds a GNSS status screen as a vertical stack over a dark gradient: a latitude/longitude row,
 * a SkyplotView taking all remaining height, three grids of DashCells with hairline separators,
 * and a 56dp bottom bar. No values appear until bind() stores the GnssRepository, hands it to the
 * sky plot and runs refresh(). After that, the owner calls refresh() to reread the repository
 * fields and redraw the plot. The button and a tap on the sky plot run the same onToggleLocation
 * callback, while setLocationEnabled() updates the button text and the plot to match the resulting
 * state.
 */
package com.cyvorix.nuc;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * GNSS satellite page: a latitude / longitude row, the sky plot, rows of
 * {@link DashCell}s for altitude, speed, accuracy, DOP values, satellites and
 * last fix time, and a bottom bar with the location on/off button.
 */
public class SatPage extends LinearLayout {

    private static final float TITLE_DP = 14f;
    private static final float VALUE_DP = 16f;

    private final DashCell lat, lon;
    private final SkyplotView skyplot;
    private final DashCell alt, speed, accHor, hdop, vdop, pdop, sats, fixTime;
    private GnssRepository repo;
    private boolean locationEnabled = true;
    /**
     * Created in buttonBar() during construction; its text stays empty until setLocationEnabled()
     * is first called.
     */
    private Button onOffButton;
    /**
     * Shared by the button and the sky-plot click; while it is null, both taps do nothing.
     */
    private Runnable onToggleLocation;
    /**
     * No time zone is set, so fix times are shown in the device's default zone.
     */
    private final SimpleDateFormat clock =
            new SimpleDateFormat("HH:mm:ss", Locale.US);

    // translucent black separators and button text
    private static final int DIVIDER = 0x1F000000;
    private static final int BAR_INK = 0xDE000000;

    public SatPage(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        // Dark vertical gradient behind the page, so the cells and plot sit on a black-grey-black
        // fade.
        setBackground(screenBackground());

        // status row: Latitude | Longitude, equal widths
        LinearLayout status = new LinearLayout(ctx);
        status.setOrientation(HORIZONTAL);
        lat = new DashCell(ctx, TITLE_DP, VALUE_DP);
        lon = new DashCell(ctx, TITLE_DP, VALUE_DP);
        // Values start empty; refresh() fills them once a repository is bound.
        lat.set(getResources().getString(R.string.lbl_lat), "");
        lon.set(getResources().getString(R.string.lbl_lon), "");
        addWeighted(status, lat, 1f);
        status.addView(vsep());
        addWeighted(status, lon, 1f);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // the sky plot fills the remaining space; tapping it toggles location
        // like the button does
        skyplot = new SkyplotView(ctx);
        skyplot.setOnClickListener(v -> {
            if (onToggleLocation != null) onToggleLocation.run();
        });
        // Height 0 with weight 1 makes the plot take whatever height the rows and the bar leave.
        addView(skyplot, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Alt | Speed | horizontal accuracy
        alt = new DashCell(ctx, TITLE_DP, VALUE_DP);
        speed = new DashCell(ctx, TITLE_DP, VALUE_DP);
        accHor = new DashCell(ctx, TITLE_DP, VALUE_DP);
        alt.set(getResources().getString(R.string.m_alt), "");
        speed.set(getResources().getString(R.string.m_speed), "");
        accHor.set(getResources().getString(R.string.m_accuracy), "");
        alt.setIcon(R.drawable.ic_symbol_elevation);
        speed.setIcon(R.drawable.ic_symbol_speed);
        accHor.setIcon(R.drawable.ic_symbol_accuracy_hor);
        // Three cells in one row, so row() gives each cell a third of the width.
        addView(row(alt, speed, accHor));
        addView(hsep());

        // DOP row: HDOP | VDOP | PDOP
        hdop = new DashCell(ctx, TITLE_DP, VALUE_DP);
        vdop = new DashCell(ctx, TITLE_DP, VALUE_DP);
        pdop = new DashCell(ctx, TITLE_DP, VALUE_DP);
        hdop.set(getResources().getString(R.string.m_hdop), "");
        vdop.set(getResources().getString(R.string.m_vdop), "");
        pdop.set(getResources().getString(R.string.m_pdop), "");
        hdop.setIcon(R.drawable.ic_symbol_gnss_hdop);
        vdop.setIcon(R.drawable.ic_symbol_gnss_vdop);
        pdop.setIcon(R.drawable.ic_symbol_gnss_pdop);
        addView(row(hdop, vdop, pdop));
        addView(hsep());

        // satellites used/visible | last fix time
        sats = new DashCell(ctx, TITLE_DP, VALUE_DP);
        fixTime = new DashCell(ctx, TITLE_DP, VALUE_DP);
        sats.set(getResources().getString(R.string.m_sats), "");
        fixTime.set(getResources().getString(R.string.m_fix), "");
        sats.setIcon(R.drawable.ic_symbol_satellites);
        fixTime.setIcon(R.drawable.ic_symbol_last_gps_fix);
        // Two cells, so row() gives each one half the width.
        addView(row(sats, fixTime));

        // bottom bar: location on/off button
        addView(buttonBar());
    }

    /** Dark vertical gradient behind the page. */
    private static GradientDrawable screenBackground() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF000000, 0xFF6F6F6F, 0xFF000000});
    }

    private View row(DashCell... cells) {
        LinearLayout r = new LinearLayout(getContext());
        r.setOrientation(HORIZONTAL);
        // Baseline alignment is off, so cells of different heights are not shifted to line up
        // their text baselines.
        r.setBaselineAligned(false);
        for (int i = 0; i < cells.length; i++) {
            // A separator goes only between cells, so n cells get n-1 separators.
            if (i > 0) r.addView(vsep());
            addWeighted(r, cells[i], 1f);
        }
        r.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return r;
    }

    private void addWeighted(LinearLayout parent, View v, float weight) {
        // Width 0 lets the weight alone decide the share of the row's width.
        parent.addView(v, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
    }

    /** Vertical hairline separator inside a row. */
    private View vsep() {
        View v = new View(getContext());
        // 1dp wide, stretched to the row height minus 4dp margins at the top and bottom.
        LayoutParams lp = new LayoutParams(dp(1), LayoutParams.MATCH_PARENT);
        lp.topMargin = dp(4);
        lp.bottomMargin = dp(4);
        v.setLayoutParams(lp);
        v.setBackgroundColor(DIVIDER);
        return v;
    }

    /** Horizontal hairline separator between grid rows. */
    private View hsep() {
        View v = new View(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
        lp.topMargin = dp(2);
        lp.bottomMargin = dp(2);
        v.setLayoutParams(lp);
        v.setBackgroundColor(DIVIDER);
        return v;
    }

    /** Bottom bar: the location on/off button between two 2dp accent lines. */
    private View buttonBar() {
        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(VERTICAL);

        View topLine = new View(getContext());
        topLine.setBackgroundColor(0xFFA5C8FF);
        bar.addView(topLine, new LayoutParams(LayoutParams.MATCH_PARENT, dp(2)));

        // single button row; tapping it toggles location
        LinearLayout onOff = new LinearLayout(getContext());
        onOff.setOrientation(HORIZONTAL);
        onOff.setGravity(Gravity.CENTER_VERTICAL);
        onOff.setBackgroundColor(0xFFEEEEEE);
        onOffButton = new Button(getContext());
        onOffButton.setAllCaps(false);
        onOffButton.setTextColor(BAR_INK);
        // Keeps the button's current typeface and only adds bold.
        onOffButton.setTypeface(onOffButton.getTypeface(), android.graphics.Typeface.BOLD);
        onOffButton.setPadding(dp(16), 0, dp(16), 0);
        onOffButton.setMinWidth(dp(88));
        // A null background removes the default button shape, so the bar's grey shows through.
        onOffButton.setBackground(null);
        onOffButton.setOnClickListener(v -> {
            if (onToggleLocation != null) onToggleLocation.run();
        });
        onOff.addView(onOffButton, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        // Height 0 with weight 1 gives the button row the 56dp bar height minus the two 2dp lines,
        // which is 52dp.
        bar.addView(onOff, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        View bottomLine = new View(getContext());
        bottomLine.setBackgroundColor(0xFFA5C8FF);
        bar.addView(bottomLine, new LayoutParams(LayoutParams.MATCH_PARENT, dp(2)));

        bar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));
        return bar;
    }

    /**
     * The click handler only runs onToggleLocation, so the text changes only when the owner
     * reports the new state here.
     */
    public void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
        if (onOffButton != null) {
            // the button offers the opposite of the current state
            onOffButton.setText(getResources().getString(enabled
                    ? R.string.location_off : R.string.location_on));
        }
        if (skyplot != null) skyplot.setLocationEnabled(enabled);
    }

    public void setOnToggleLocation(Runnable action) { onToggleLocation = action; }

    /**
     * Rounds to the nearest pixel: 1dp at density 2.625 gives 3 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    public void bind(GnssRepository r) {
        repo = r;
        skyplot.bind(r);
        // Fills the cells at once instead of waiting for the owner's next refresh.
        refresh();
    }

    public void refresh() {
        // Before bind(), the page keeps its empty values.
        if (repo == null) return;
        // Makes the sky plot redraw from the repository it was bound to.
        skyplot.invalidate();

        // The position is shown only when both coordinates are known; a NaN in either blanks both.
        boolean havePos = !Double.isNaN(repo.lat) && !Double.isNaN(repo.lon);
        lat.setValue(havePos ? String.format(Locale.US, "%.6f°", repo.lat) : "—");
        lon.setValue(havePos ? String.format(Locale.US, "%.6f°", repo.lon) : "—");

        alt.setValue(num(repo.alt, "%.1f m"));
        speed.setValue(Float.isNaN(repo.speed) ? "—"
                : String.format(Locale.US, "%.1f km/h", repo.speed * 3.6f));
        accHor.setValue(num(repo.accuracy, "%.1f m"));
        hdop.setValue(num(repo.hdop, "%.1f"));
        vdop.setValue(num(repo.vdop, "%.1f"));
        pdop.setValue(num(repo.pdop, "%.1f"));

        // Used count first, then visible, joined as text, for example "7 | 12".
        sats.setValue(repo.satUsed + " | " + repo.satVisible);

        // A fixTime of zero or less counts as no fix yet; otherwise Date reads it as epoch
        // milliseconds.
        fixTime.setValue(repo.fixTime > 0 ? clock.format(new Date(repo.fixTime)) : "—");
    }

    /**
     * There are two overloads so float and double repository fields each get their own NaN test
     * before formatting.
     */
    private static String num(double v, String fmt) {
        return Double.isNaN(v) ? "—" : String.format(Locale.US, fmt, v);
    }

    private static String num(float v, String fmt) {
        return Float.isNaN(v) ? "—" : String.format(Locale.US, fmt, v);
    }
}

/*
 * Builds the track-recording dashboard as a vertical stack: a header with a close icon and title,
 * a grid of five DashCell readouts, and two alternative button rows. The constructor assembles the
 * views and then calls refresh(). The view has no timer, so its owner must call refresh() again
 * whenever recording state or GNSS data changes. refresh() asks the Host whether it is recording
 * and paused, shows either the start row or the live row, and fills cells from TrackRecorder
 * figures plus the live speed of the bound GnssRepository. Button taps go straight to Host, and
 * the close icon goes to the OnClose listener.
 */
package com.cyvorix.nuc;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Track-recording page: speed, max speed, distance, time and descent cells via
 * {@link DashCell}, and Start / Stop / Pause / add-point controls. Recording
 * state itself lives in {@link TrackRecorder}; this view reads it on
 * {@link #refresh()} and forwards the buttons to the {@link Host}.
 */
public class RecordPage extends LinearLayout {

    /** Host forwards the record buttons to the app. */
    public interface Host {
        void startRecording();
        void stopRecording();
        void togglePause();
        void addPoint();
        /**
         * Queried on every refresh(); isPaused() is consulted only when this returns true.
         */
        boolean isRecording();
        boolean isPaused();
    }

    /**
     * Run by the header's cross icon; if no listener is set, the tap does nothing.
     */
    public interface OnClose { void onClose(); }

    private static final int INK     = 0xFF001430;   // title text
    private static final int LABEL   = 0xFF8A939C;   // field names
    private static final int VALUE   = 0xFF001430;   // readout values
    private static final int HAIR    = 0xFFE3E7EA;
    private static final int BACK_ICON = 0xFF3A4A57;
    /**
     * Passed to each DashCell constructor as its title and value text sizes.
     */
    private static final float TITLE_DP = 14f;
    private static final float VALUE_DP = 30f;

    private final TrackRecorder rec;
    private final Host host;

    /**
     * Created in dashboard(), which the constructor runs before refresh(), so they are non-null by
     * the first refresh.
     */
    private DashCell cSpeed, cSpeedMax, cDistance, cTime, cDescent;
    /**
     * After each refresh() exactly one row is visible: idle holds the start disc, live holds stop,
     * pause and add-point.
     */
    private LinearLayout idleButtons, liveButtons;
    private android.widget.ImageView pauseDisc;       // swapped to PRESSED when paused
    private OnClose closeListener;

    public void setOnClose(OnClose l) { this.closeListener = l; }

    /** Source of the live speed. */
    private GnssRepository repo;
    /**
     * May be called after construction; until then, or with null, the speed cell shows the dash
     * even while recording.
     */
    public void bind(GnssRepository r) { this.repo = r; }

    public RecordPage(Context ctx, TrackRecorder rec, Host host) {
        super(ctx);
        this.rec = rec;
        this.host = host;
        setOrientation(VERTICAL);
        // Header row fixed at 56dp; the body below wraps its content.
        addView(header(), new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(8), dp(6), dp(8), dp(18));
        body.addView(dashboard());
        body.addView(buttons());
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Sets the initial button visibility and cell values, so host must already answer
        // isRecording() during construction.
        refresh();
    }

    // -- Dashboard cells ------------------------------------------------------

    private View dashboard() {
        LinearLayout v = new LinearLayout(getContext());
        v.setOrientation(VERTICAL);

        // Each cell starts with the dash placeholder; refresh() later replaces only its value and
        // unit.
        cSpeed    = cell(R.drawable.ic_symbol_speed, R.string.rec_speed, "km/h");
        cSpeedMax = cell(R.drawable.lc_symbol_speed_max, R.string.rec_speed_max, "km/h");
        v.addView(metricRow(cSpeed, cSpeedMax));

        cDistance = cell(R.drawable.lc_symbol_distance, R.string.rec_distance, "m");
        // No unit, because clock() already produces hh:mm:ss.
        cTime     = cell(R.drawable.lc_symbol_track_time, R.string.rec_time, "");
        v.addView(hairline());
        v.addView(metricRow(cDistance, cTime));

        cDescent  = cell(R.drawable.lc_symbol_distance_down, R.string.rec_descent, "m");
        v.addView(hairline());
        // Passing null makes metricRow pad the right half with a Space, so the descent cell stays
        // half width like the others.
        v.addView(metricRow(cDescent, null));

        return v;
    }

    private DashCell cell(int iconRes, int labelRes, String unit) {
        DashCell c = new DashCell(getContext(), TITLE_DP, VALUE_DP);
        c.setColors(LABEL, VALUE);
        c.setIcon(iconRes);
        c.setUnit(unit);
        // The label is set once here; put() and blank() change only the value and unit afterwards.
        c.set(getContext().getString(labelRes), "—");
        return c;
    }

    private View metricRow(DashCell a, DashCell b) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setPadding(0, dp(8), 0, dp(8));
        // Width 0 with weight 1 on both children splits the row into equal halves.
        row.addView(a, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(b != null ? b : new android.widget.Space(getContext()),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    private View hairline() {
        View v = new View(getContext());
        v.setBackgroundColor(HAIR);
        v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
        return v;
    }

    // -- Controls -------------------------------------------------------------

    private View buttons() {
        LinearLayout wrap = new LinearLayout(getContext());
        wrap.setOrientation(VERTICAL);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.setPadding(0, dp(24), 0, dp(6));

        idleButtons = new LinearLayout(getContext());
        idleButtons.setOrientation(HORIZONTAL);
        idleButtons.setGravity(Gravity.CENTER);
        // The start disc is drawn at 72dp, larger than the 64dp discs on the live row.
        idleButtons.addView(disc(R.drawable.lc_track_rec, 72, getContext().getString(R.string.rec_start),
                v -> host.startRecording()));
        wrap.addView(idleButtons);

        liveButtons = new LinearLayout(getContext());
        liveButtons.setOrientation(HORIZONTAL);
        liveButtons.setGravity(Gravity.CENTER);
        liveButtons.addView(disc(R.drawable.lc_track_stop, 64, getContext().getString(R.string.rec_stop),
                v -> host.stopRecording()));
        LinearLayout pauseDiscCell = disc(R.drawable.lc_track_pause, 64, getContext().getString(R.string.rec_pause),
                v -> host.togglePause());
        // Child 0 is the ImageView that disc() adds; refresh() swaps its drawable and description
        // for the paused state.
        pauseDisc = (android.widget.ImageView) pauseDiscCell.getChildAt(0);
        liveButtons.addView(pauseDiscCell);
        liveButtons.addView(disc(R.drawable.lc_track_add_wpt, 64, getContext().getString(R.string.rec_point),
                v -> host.addPoint()));
        wrap.addView(liveButtons);
        return wrap;
    }

    /** A tappable icon button centred in a cell 36dp wider than the icon. */
    private LinearLayout disc(int icon, int dpSize, String caption, View.OnClickListener cb) {
        LinearLayout d = new LinearLayout(getContext());
        d.setOrientation(HORIZONTAL);
        d.setGravity(Gravity.CENTER);
        android.widget.ImageView iv = new android.widget.ImageView(getContext());
        iv.setImageResource(icon);
        iv.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        iv.setContentDescription(caption);
        iv.setOnClickListener(cb);
        int size = dp(dpSize);
        d.addView(iv, new LayoutParams(size, size));
        // Example: a 64dp icon sits in a 100dp-wide cell and a 72dp icon in a 108dp cell, with the
        // cell's gravity centring the icon.
        d.setLayoutParams(new LayoutParams(dp(dpSize + 36), LayoutParams.WRAP_CONTENT));
        return d;
    }

    // -- Header ---------------------------------------------------------------

    private View header() {
        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(6), dp(6), dp(8), dp(6));

        android.widget.ImageView back = new android.widget.ImageView(getContext());
        back.setImageResource(R.drawable.lc_cross);
        back.setColorFilter(BACK_ICON, android.graphics.PorterDuff.Mode.SRC_IN);
        back.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        back.setPadding(dp(14), dp(14), dp(14), dp(14));
        // The close icon's spoken description reuses the page title string.
        back.setContentDescription(getContext().getString(R.string.rec_title));
        back.setOnClickListener(v -> { if (closeListener != null) closeListener.onClose(); });
        bar.addView(back, new LayoutParams(dp(48), dp(48)));

        TextView title = new TextView(getContext());
        title.setText(R.string.rec_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        title.setTextColor(INK);
        title.setTypeface(Typeface.SERIF);
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(16);
        bar.addView(title, lp);
        return bar;
    }

    // -- Refresh (swap buttons, fill cells) -----------------------------------

    public void refresh() {
        boolean recording = host.isRecording();
        // Paused is forced to false when not recording, so the pause disc returns to its normal
        // look after stop.
        boolean paused = recording && host.isPaused();

        idleButtons.setVisibility(recording ? GONE : VISIBLE);
        liveButtons.setVisibility(!recording ? GONE : VISIBLE);

        if (pauseDisc != null) {
            pauseDisc.setImageResource(paused ? R.drawable.lc_track_pause_pressed
                    : R.drawable.lc_track_pause);
            pauseDisc.setContentDescription(getContext()
                    .getString(paused ? R.string.rec_resume : R.string.rec_pause));
        }

        // When idle, every cell shows the dash with its default unit, so a finished track's
        // figures do not stay on screen.
        if (!recording) {
            blank(cSpeed, "km/h"); blank(cSpeedMax, "km/h");
            blank(cDistance, "m"); blank(cTime, "");
            blank(cDescent, "m");
            return;
        }

        // live speed comes from the GNSS repository
        put(cSpeed, speedValue(repo == null ? Float.NaN : repo.speed), "km/h");
        put(cSpeedMax, speedValue(rec.maxSpeedMps()), "km/h");
        double d = rec.distanceM();
        // Switches unit at 1000 m: 850.0 shows "850.0" with "m", and 1234.5 becomes 1.2345 and
        // shows "1.23" with "km".
        put(cDistance, d < 1000 ? fmt1(d) : fmt2(d / 1000.0), d < 1000 ? "m" : "km");
        put(cTime, clock(rec.elapsedMs()), "");
        // Descent is shown in whole metres.
        put(cDescent, fmt0(rec.descentM()), "m");
    }

    // -- Helpers --------------------------------------------------------------

    private static void put(DashCell c, String v, String unit) { c.setValue(v); c.setUnit(unit); }

    private static void blank(DashCell c, String unit) { c.setValue("—"); c.setUnit(unit); }

    private static String speedValue(float mps) {
        // NaN or negative speeds show the dash; otherwise m/s times 3.6 gives km/h, so 5 m/s
        // becomes "18.0".
        if (Float.isNaN(mps) || mps < 0) return "—";
        return fmt1(mps * 3.6);
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale.
     */
    private static String fmt0(double v) { return String.format(Locale.US, "%.0f", v); }

    private static String fmt1(double v) { return String.format(Locale.US, "%.1f", v); }

    private static String fmt2(double v) { return String.format(Locale.US, "%.2f", v); }

    private static String clock(long ms) {
        // Truncates to whole seconds: 3 725 900 ms gives 3725 s, which shows as "01:02:05". Hours
        // are not wrapped at 24.
        long s = ms / 1000L;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    private int dp(float df) {
        // Converts dp to pixels; the int cast drops any fraction.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, df, getResources().getDisplayMetrics());
    }
}

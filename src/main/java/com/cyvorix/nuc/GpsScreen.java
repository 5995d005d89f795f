/*
 * Builds, in code, a panel whose header holds a back button, a title and a button opening the
 * system location settings, followed by a two-tab row and a content area. Only one of the
 * satellite page and the compass page is visible at a time; tapping a tab or flinging horizontally
 * over the content area calls selectTab, which swaps visibility, underlines and text colours, sets
 * the title and refreshes the newly shown page. The host must call bind() with a GnssRepository
 * before refresh() does anything, and then calls refresh() to redraw only the page on screen.
 */
package com.cyvorix.nuc;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Satellite + Compass screen: a panel with rounded top corners and square
 * bottom corners. Back / title / more live inside the panel's own header.
 * The two tabs (GPS / 指南针) switch in place; a horizontal swipe does the same.
 * The host holds the repository and calls refresh().
 */
public class GpsScreen extends LinearLayout {

    /**
     * Called when the back button is tapped; with no listener set the tap does nothing.
     */
    public interface OnClose { void onClose(); }

    private static final int TAB_GPS = 0;
    private static final int TAB_COMPASS = 1;

    private static final int BAR_LIGHT = 0xFFC7E5FF;
    private static final int INK = 0xFF001430;
    private static final int INK_MUTED = 0xFF46647E;

    private OnClose closeListener;
    private final SatPage satPage;
    private final CompassPage compassPage;
    private final View underlineGps;
    private final View underlineCompass;
    private final TextView tabGps;
    private final TextView tabCompass;
    private final TextView title;
    private final GestureDetector gestures;
    /**
     * Null until bind(), which keeps refresh() inert.
     */
    private GnssRepository repo;
    /**
     * Index of the visible page, read by refresh() to decide which page to redraw.
     */
    private int tab = TAB_GPS;

    public GpsScreen(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        // Panel background, top corners rounded, bottom edge square.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BAR_LIGHT);
        float cr = dp(18);
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top two corners are rounded; 18 dp is 36 px at density 2.
        bg.setCornerRadii(new float[]{cr, cr, cr, cr, 0, 0, 0, 0});
        setBackground(bg);

        // Header: [back][title ...][more], all owned here.
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(ctx);
        back.setImageResource(R.drawable.ic_arrow_back);
        back.setColorFilter(INK, PorterDuff.Mode.SRC_IN);
        back.setScaleType(ImageView.ScaleType.FIT_CENTER);
        back.setPadding(dp(14), dp(14), dp(14), dp(14));
        back.setContentDescription("返回");
        // The panel does not close itself; it only forwards the tap to the registered OnClose.
        back.setOnClickListener(v -> { if (closeListener != null) closeListener.onClose(); });
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        title = new TextView(ctx);
        title.setText(R.string.title_satellite);
        title.setTextSize(22);
        title.setTextColor(INK);
        title.setTypeface(Typeface.SERIF);
        // Width 0 with weight 1 makes the title take all space left between the two fixed 48 dp
        // buttons.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        tlp.leftMargin = dp(16);
        header.addView(title, tlp);
        ImageView more = new ImageView(ctx);
        more.setImageResource(R.drawable.ic_more_vert);
        more.setColorFilter(INK, PorterDuff.Mode.SRC_IN);
        more.setScaleType(ImageView.ScaleType.FIT_CENTER);
        more.setPadding(dp(12), dp(12), dp(12), dp(12));
        more.setContentDescription("更多");
        more.setOnClickListener(v -> getContext().startActivity(
                new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        header.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));

        // Tab row.
        LinearLayout tabs = new LinearLayout(ctx);
        tabs.setOrientation(HORIZONTAL);
        tabGps = makeTab(getContext().getString(R.string.tab_gps));
        tabCompass = makeTab(getContext().getString(R.string.tab_compass));
        underlineGps = makeUnderline(ctx);
        underlineCompass = makeUnderline(ctx);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        tabs.addView(wrapTab(tabGps, underlineGps), tp);
        // Each tab column gets its own copy of the weighted params, so both split the row equally.
        tabs.addView(wrapTab(tabCompass, underlineCompass), new LinearLayout.LayoutParams(tp));
        addView(tabs, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tabGps.setOnClickListener(v -> selectTab(TAB_GPS));
        tabCompass.setOnClickListener(v -> selectTab(TAB_COMPASS));

        // Content pages — one visible at a time.
        satPage = new SatPage(ctx);
        compassPage = new CompassPage(ctx);
        // Starts hidden to match the initial GPS tab; selectTab below sets the final state anyway.
        compassPage.setVisibility(GONE);
        FrameLayout pager = new FrameLayout(ctx);
        pager.addView(satPage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addView(compassPage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event lets the detector receive the rest of the gesture, without
            // which onFling would never fire.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (e1 == null || e2 == null) return false;
                // A fling counts only when horizontal velocity outweighs vertical and the finger
                // moved at least 60 dp sideways.
                if (Math.abs(vx) < Math.abs(vy)) return false;
                if (Math.abs(e1.getX() - e2.getX()) < dp(60)) return false;
                // Swiping right to left shows the compass, left to right shows the GPS page.
                selectTab(e1.getX() > e2.getX() ? TAB_COMPASS : TAB_GPS);
                return true;
            }
        });
        pager.setOnTouchListener((v, e) -> gestures.onTouchEvent(e));
        addView(pager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        // Applies the initial tab state; its refresh() call returns early because no repository is
        // bound yet.
        selectTab(TAB_GPS);
    }

    /**
     * Hands the same repository to both pages so switching tabs needs no rebinding.
     */
    public void bind(GnssRepository r) {
        repo = r;
        satPage.bind(r);
        compassPage.bind(r);
    }

    public void setOnClose(OnClose cb) { closeListener = cb; }

    /** Passes the location toggle callback on to the satellite page. */
    public void setOnLocationToggle(Runnable cb) { satPage.setOnToggleLocation(cb); }
    public void setLocationEnabled(boolean on) { satPage.setLocationEnabled(on); }

    /** Refreshes whichever page is visible. */
    public void refresh() {
        if (repo == null) return;
        if (tab == TAB_GPS) satPage.refresh();
        else compassPage.refresh();
    }

    private TextView makeTab(String label) {
        TextView t = new TextView(getContext());
        t.setText(label);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(15);
        t.setPadding(0, dp(6), 0, dp(6));
        return t;
    }

    /**
     * A 3 dp full-width bar under a tab label.
     */
    private View makeUnderline(Context ctx) {
        View v = new View(ctx);
        v.setBackgroundColor(INK);
        v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(3)));
        return v;
    }

    private View wrapTab(TextView tv, View underline) {
        LinearLayout col = new LinearLayout(getContext());
        col.setOrientation(VERTICAL);
        col.addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        col.addView(underline);
        return col;
    }

    private void selectTab(int t) {
        tab = t;
        boolean gps = (t == TAB_GPS);
        satPage.setVisibility(gps ? VISIBLE : GONE);
        compassPage.setVisibility(gps ? GONE : VISIBLE);
        // Hidden underlines use INVISIBLE rather than GONE so both tab columns keep the same
        // height.
        underlineGps.setVisibility(gps ? VISIBLE : INVISIBLE);
        underlineCompass.setVisibility(gps ? INVISIBLE : VISIBLE);
        tabGps.setTextColor(gps ? INK : INK_MUTED);
        tabCompass.setTextColor(gps ? INK_MUTED : INK);
        title.setText(gps ? R.string.title_satellite : R.string.title_compass);
        refresh();
    }

    /**
     * Converts dp to whole pixels using display density, rounding to nearest; 48 dp at density
     * 2.75 gives 132 px.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

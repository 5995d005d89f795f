package com.cyvorix.nuc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvorix.nuc.map.MapView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 主界面：全屏地图 + 中心准星覆盖层，右侧两列圆形按钮，顶部引导面板；
 * 卫星/指南针页、轨迹记录页、追踪同伴页以覆盖层打开在主界面之上。
 * 定位仓库由本 Activity 持有并启停；记录按钮转给 {@link TrackRecorder}。
 */
public class MainActivity extends Activity
        implements GnssRepository.Listener, RecordPage.Host, TrackerService.Listener, SettingsPanel.Host {

    private static final int REQ_PERMS = 1;
    private static final int REQ_PHOTO = 2;
    private static final int PANEL = 0xFFFFFFFF;
    private static final int BAR = 0xFFC7E5FF;
    private static final int INK = 0xFF001430;
    private static final int RUNNING = 0xFF4CAF50;
    private static final int IDLE = 0xFF9E9E9E;
    private static final int BUTTON_BG = 0xF2FFFFFF;
    private static final int BUTTON_EDGE = 0x33001430;

    private static final String PREFS = "main";
    private static final String K_SCREEN_ON = "keep_screen_on";
    private static final long GUIDE_TICK_MS = 1000;
    private static final int FIRST_FIX_ZOOM = 15;

    private FrameLayout root;
    private MapView map;
    private MapOverlayView mapOverlay;
    /** 首个定位到来时把地图移到我的位置，之后不再跟随。 */
    private boolean centred;
    private GnssRepository repo;
    private boolean locationOn = true;
    private ImageView gpsButton;
    /** 当前打开的覆盖层（没有时为 null）。 */
    private View overlay;
    private GpsScreen gpsScreen;
    private ImageView recordButton;
    private ImageView liveButton;
    private RecordPage recordPage;
    private SettingsPanel settingsPanel;
    /** 添加点位对话框里的照片（已缩小），以及相机正在写的文件。 */
    private File pointPhoto, pendingShot;
    private Runnable onPhotoChanged;
    private GuideEngine guide;
    private GuidePanel guidePanel;
    private GuideNotifier notifier;
    private final Handler tick = new Handler(Looper.getMainLooper());
    /** 引导中每秒更新一次，没有新定位时也能判定过期与自动结束。 */
    private final Runnable guideTick = new Runnable() {
        @Override public void run() {
            updateGuide();
            // The tick only reposts itself while a guide exists. Once stopGuide runs (including
            // auto-stop inside updateGuide), guide is null and the loop ends.
            if (guide != null) tick.postDelayed(this, GUIDE_TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // If the package info cannot be read, no version is set.
        try {
            PackCatalog.setAppVersion(getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        repo = new GnssRepository(this, this);

        root = new FrameLayout(this);
        map = new MapView(this);
        // Any pan or zoom changes screen positions, so the overlay and guide marker are
        // recomputed.
        map.setOnMove(() -> {
            updateOverlay();
            updateGuide();
        });
        map.setOnTap(this::onMapTap);
        root.addView(map);
        mapOverlay = new MapOverlayView(this);
        root.addView(mapOverlay);

        LinearLayout buttons = column(Gravity.END | Gravity.TOP);
        gpsButton = roundButton(R.drawable.lc_gps_on, getString(R.string.title_satellite), v -> openGps());
        buttons.addView(gpsButton);
        recordButton = roundButton(R.drawable.lc_track_rec, getString(R.string.rec_title), v -> openRecord());
        buttons.addView(recordButton);
        liveButton = roundButton(R.drawable.lc_live_tracking, getString(R.string.set_track), v -> openTracker());
        buttons.addView(liveButton);
        buttons.addView(roundButton(R.drawable.lc_settings, getString(R.string.set_title), v -> openSettings()));
        LinearLayout mapButtons = column(Gravity.END | Gravity.BOTTOM);
        mapButtons.addView(roundButton(R.drawable.lc_get_location, "我的位置", v -> centreOnMe()));
        mapButtons.addView(roundButton(R.drawable.lc_map_overlay, "准星", v -> {
            // The selected state doubles as the "crosshair hidden" flag.
            v.setSelected(!v.isSelected());
            mapOverlay.setOverlayHidden(v.isSelected());
        }));
        mapButtons.addView(roundButton(R.drawable.lc_add, "放大", v -> map.setZoom(map.zoom() + 1)));
        mapButtons.addView(roundButton(R.drawable.lc_minus, "缩小", v -> map.setZoom(map.zoom() - 1)));

        guidePanel = new GuidePanel(this);
        guidePanel.setOnClose(this::stopGuide);
        guidePanel.setVisibility(View.GONE);
        root.addView(guidePanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);
        // Screen stays on only if saved so; default is off.
        applyScreenOn(getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(K_SCREEN_ON, false));

        recorder().setListener(recordListener);
        TrackerService.addListener(this);
        if (askPermissions()) {
            repo.start();
            autoStartTracker();
        }
        updateGpsButton();
        updateRecordButton();
        onTrackerUpdate();
        drawLiveTrack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 离线包可能在别处装好或删掉，回到前台时重新挑一次。
        map.setTileSource(mbtilesSource());
        // 电池优化豁免可能在系统页里改过。
        if (settingsPanel != null) settingsPanel.refresh();
    }

    @Override
    protected void onDestroy() {
        // Stopping the guide first removes the pending tick and puts the guide service to sleep.
        stopGuide();
        if (notifier != null) notifier.shutdown();
        repo.stop();
        // Unregisters from the recorder and from TrackerService's static listener list, so neither
        // keeps calling a destroyed activity.
        recorder().setListener(null);
        TrackerService.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (overlay != null) closeOverlay();
        else super.onBackPressed();
    }

    /** 定位更新：刷新打开的页面与卫星按钮。 */
    @Override
    public void onGnssUpdate() {
        if (gpsScreen != null) gpsScreen.refresh();
        if (recordPage != null) recordPage.refresh();
        updateGpsButton();
        // NaN latitude means no fix yet. The map centres and zooms only on the first fix, then
        // stops following.
        if (!centred && !Double.isNaN(repo.lat)) {
            centred = true;
            map.setZoom(FIRST_FIX_ZOOM);
            map.setCenter(repo.lat, repo.lon);
        }
        updateOverlay();
        updateGuide();
    }

    // -- 设置 -----------------------------------------------------------------

    private void openSettings() {
        SettingsPanel p = new SettingsPanel(this, this);
        p.setOnClose(this::closeOverlay);
        showOverlay(p);
        // Assigned after showOverlay, because showOverlay calls closeOverlay, which sets
        // settingsPanel to null.
        settingsPanel = p;
        p.refresh();
    }

    @Override
    public boolean isKeepScreenOn() {
        // Reads the live window flag rather than the saved preference.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** 屏幕常亮：改窗口标志并记下，下次启动照旧。 */
    @Override
    public void setKeepScreenOn(boolean on) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(K_SCREEN_ON, on).apply();
        applyScreenOn(on);
        if (settingsPanel != null) settingsPanel.refresh();
    }

    private void applyScreenOn(boolean on) {
        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public void onDataManager() { openDataManager(); }

    @Override public void onIntercom() { openIntercom(); }

    // -- 追踪同伴 -------------------------------------------------------------

    private void openTracker() {
        TrackerPanel p = new TrackerPanel(this);
        p.setOnClose(this::closeOverlay);
        p.setBackground(panel(BAR));
        showOverlay(p);
    }

    /** 设置里开了自动开始时，启动即开始上报。 */
    private void autoStartTracker() {
        if (!TrackerService.autoStartEnabled(this)) return;
        startForegroundService(new Intent(this, TrackerService.class).setAction(TrackerService.ACTION_START));
    }

    /** 追踪按钮按是否在运行着色。 */
    @Override
    public void onTrackerUpdate() {
        TrackerService s = TrackerService.get();
        // No service instance, or one that is not running, shows the idle colour.
        liveButton.setColorFilter(s != null && s.isRunning() ? RUNNING : IDLE, PorterDuff.Mode.SRC_IN);
    }

    // -- 对讲 -----------------------------------------------------------------

    void openIntercom() {
        IntercomPage p = new IntercomPage(this);
        p.bind(repo);
        p.setOnClose(this::closeOverlay);
        p.setBackground(panel(BAR));
        showOverlay(p);
    }

    // -- 地图 -----------------------------------------------------------------

    /** 离线地图页选中的（默认第一个）.mbtiles 离线包；XYZ 的行号换成 MBTiles 的 TMS 行号。 */
    private MapView.TileSource mbtilesSource() {
        String shown = MapsPage.shown(this);
        for (OfflineMaps.Pack p : OfflineMaps.list(this)) {
            // Only a pack whose name is exactly the one MapsPage reports as shown, and ends with
            // EXT_MB in any case, is used. With no match the method returns null.
            if (!p.name.toLowerCase(Locale.US).endsWith(OfflineMaps.EXT_MB) || !p.name.equals(shown)) continue;
            final String name = p.name;
            // MBTiles stores rows bottom-up (TMS), so the XYZ row is flipped as 2^z − 1 − y. At z
            // = 3, row 0 becomes 7 and row 7 becomes 0.
            return (z, x, y) -> Mbtiles.tile(this, name, z, x, (1 << z) - 1 - y);
        }
        return null;
    }

    /** 把我的位置、航向与引导点换成屏幕坐标交给覆盖层。 */
    private void updateOverlay() {
        boolean fix = !Double.isNaN(repo.lat) && !Double.isNaN(repo.lon);
        // Without a fix, NaN screen coordinates are passed along with fix = false.
        float[] me = fix ? map.toScreen(repo.lat, repo.lon) : new float[]{Float.NaN, Float.NaN};
        float heading = repo.trueHeading();
        // Falls back to the movement bearing when no true heading is available.
        if (Float.isNaN(heading)) heading = repo.bearing;
        mapOverlay.setMyLocation(me[0], me[1], heading, fix);
    }

    private void centreOnMe() {
        if (!Double.isNaN(repo.lat)) map.setCenter(repo.lat, repo.lon);
    }

    private void drawLiveTrack() {
        TrackRecorder rec = recorder();
        map.setLines(rec.liveLegs(), TrackStyle.DEFAULT_COLOR, dp(4));
        map.setPoints(rec.liveWptPoints(), Color.parseColor(KmlLibrary.POINTS_COLOR));
    }

    /** 点中心准星：问要不要引导到地图中心。 */
    private void onMapTap(float x, float y) {
        // Only taps on the centre crosshair ask about guiding. Other taps are ignored.
        if (!mapOverlay.hitsCentre(x, y)) return;
        // The centre is captured at tap time, so the dialog guides to that point even if the map
        // moves while it is open.
        final double lat = map.centerLat(), lon = map.centerLon();
        new AlertDialog.Builder(this)
                .setTitle("引导到地图中心？")
                .setMessage(String.format(Locale.US, "%s %.6f\n%s %.6f",
                        getString(R.string.lbl_lat), lat, getString(R.string.lbl_lon), lon))
                .setPositiveButton(R.string.btn_ok, (d, w) -> startGuide(lat, lon, null))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // -- 引导 -----------------------------------------------------------------

    /** 开始引导到一个点；已有引导时换成新目标。 */
    void startGuide(double lat, double lon, String name) {
        GuideEngine g = GuideEngine.forPoint(lat, lon, name);
        // If no engine can be built for this point, any running guide is kept unchanged.
        if (g == null) return;
        // The previous guide is fully stopped first: tick removed, engine stopped, service put to
        // sleep, overlay marker cleared. Only then does the new one take over.
        stopGuide();
        guide = g;
        g.start();
        // The notifier is created once and reused across guides. stopGuide resets it and onDestroy
        // shuts it down.
        if (notifier == null) notifier = new GuideNotifier(this);
        guidePanel.setVisibility(View.VISIBLE);
        GuideEngine.Snap snap = updateGuide();
        // A null snapshot means the first update already auto-stopped the guide. In that case the
        // service is not woken and no tick is scheduled.
        if (snap == null) return;
        GuideService.wake(this, snap.name);
        tick.postDelayed(guideTick, GUIDE_TICK_MS);
    }

    private void stopGuide() {
        tick.removeCallbacks(guideTick);
        if (guide == null) return;
        guide.stop();
        guide = null;
        GuideService.sleep(this);
        if (notifier != null) notifier.reset();
        guidePanel.setVisibility(View.GONE);
        mapOverlay.clearGuide();
    }

    /** 用最新定位更新引导；引导结束（含自动结束）时返回 null。 */
    private GuideEngine.Snap updateGuide() {
        if (guide == null) return null;
        GuideEngine.Snap snap = guide.update(repo.lat, repo.lon, repo.trueHeading(),
                repo.fixTime, System.currentTimeMillis());
        // Auto-stop is checked before anything is drawn, so the panel and overlay never show a
        // guide that has ended.
        if (snap.event == GuideEngine.EV_AUTO_STOP) {
            stopGuide();
            return null;
        }
        guidePanel.update(snap);
        // notifier is non-null here: guide is only set in startGuide, after the notifier has been
        // created.
        notifier.approach(snap.distM, false, repo.fixTime);
        float[] t = map.toScreen(snap.targetLat, snap.targetLon);
        mapOverlay.setGuide(t[0], t[1], true, snap.arrived);
        return snap;
    }

    // -- 卫星/指南针 ----------------------------------------------------------

    private void openGps() {
        GpsScreen s = new GpsScreen(this);
        s.bind(repo);
        s.setLocationEnabled(locationOn);
        s.setOnLocationToggle(this::toggleLocation);
        s.setOnClose(this::closeOverlay);
        showOverlay(s);
        // Assigned after showOverlay for the same reason: closeOverlay clears gpsScreen.
        gpsScreen = s;
    }

    private void toggleLocation() {
        locationOn = !locationOn;
        if (locationOn) {
            repo.start();
            Agps.fetch(this);
        } else {
            repo.stop();
            // The snapshot is cleared before updateOverlay below, so the overlay is redrawn from
            // the cleared values.
            repo.clearSnapshot();
        }
        updateOverlay();
        if (gpsScreen != null) {
            gpsScreen.setLocationEnabled(locationOn);
            gpsScreen.refresh();
        }
        updateGpsButton();
    }

    private void updateGpsButton() {
        // The on icon needs a fix younger than 10 000 ms. Older or missing fixes show the no-fix
        // icon.
        gpsButton.setImageResource(!locationOn ? R.drawable.lc_gps_off
                : repo.fixAge() < 10_000 ? R.drawable.lc_gps_on : R.drawable.lc_gps_on_no_fix);
    }

    // -- 轨迹记录 -------------------------------------------------------------

    private TrackRecorder recorder() { return TrackRecorder.get(this); }

    private void openRecord() {
        RecordPage p = new RecordPage(this, recorder(), this);
        p.bind(repo);
        p.setOnClose(this::closeOverlay);
        p.setBackground(panel(PANEL));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        showOverlay(p, lp);
        // Set after showOverlay, since closeOverlay clears recordPage. Setting it earlier would
        // leave it null.
        recordPage = p;
        p.refresh();
        // 封口未保存（含进程被杀后恢复）的会话：重新问一次保存。
        if (recorder().hasPending()) promptSave();
    }

    @Override
    public void startRecording() {
        TrackRecorder rec = recorder();
        // 还有封口未保存的会话时先问它的去留。
        if (rec.hasPending()) {
            promptSave();
            return;
        }
        rec.start();
        toast(rec.isRecording() ? R.string.track_started : R.string.rec_start_failed);
    }

    @Override
    public void stopRecording() {
        // The session is sealed before the prompt, so promptSave sees it as pending.
        recorder().seal();
        refreshRecord();
        promptSave();
    }

    @Override
    public void togglePause() {
        TrackRecorder rec = recorder();
        if (rec.isPaused()) rec.resume();
        else rec.pause();
        refreshRecord();
    }

    @Override public boolean isRecording() { return recorder().isRecording(); }

    @Override public boolean isPaused() { return recorder().isPaused(); }

    /** 记录器的每次变化都刷新记录页与按钮。 */
    private final TrackRecorder.Listener recordListener = new TrackRecorder.Listener() {
        @Override public void onStart() { refreshRecord(); }
        @Override public void onPoint(double lat, double lon) { refreshRecord(); }
        @Override public void onWaypoint(double lat, double lon) { refreshRecord(); }
        @Override public void onBreak() { refreshRecord(); }
        @Override public void onCleared() { refreshRecord(); }
    };

    private void refreshRecord() {
        if (recordPage != null) recordPage.refresh();
        updateRecordButton();
        drawLiveTrack();
    }

    private void updateRecordButton() {
        recordButton.setImageResource(!isRecording() ? R.drawable.lc_track_rec
                : isPaused() ? R.drawable.lc_track_record_pause : R.drawable.lc_track_record_active);
    }

    /** 添加点位：名称、备注、描述、当前位置与可选照片。 */
    @Override
    public void addPoint() {
        if (!isRecording()) return;
        // Position, altitude and time are captured when the dialog opens. The waypoint keeps that
        // fix even if the user confirms later.
        final boolean fix = !Double.isNaN(repo.lat) && !Double.isNaN(repo.lon);
        final double lat = repo.lat, lon = repo.lon, alt = repo.alt;
        // Falls back to the wall clock when no fix time has been recorded yet (fixTime 0 or less).
        final long when = repo.fixTime > 0 ? repo.fixTime : System.currentTimeMillis();
        LinearLayout form = form();
        EditText name = field(form, R.string.point_name, 0);
        EditText comment = field(form, R.string.point_comment, 0);
        EditText desc = field(form, R.string.point_desc, 0);
        TextView pos = label(form, 0);
        pos.setText(fix ? getString(R.string.point_pos, lat, lon) : getString(R.string.point_no_fix));

        label(form, R.string.point_photo);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(thumb, new LinearLayout.LayoutParams(dp(64), dp(64)));
        Button take = new Button(this);
        take.setOnClickListener(v -> takePhoto());
        row.addView(take);
        Button clear = new Button(this);
        clear.setText(R.string.point_photo_clear);
        clear.setOnClickListener(v -> {
            dropPhoto();
            onPhotoChanged.run();
        });
        row.addView(clear);
        form.addView(row);
        onPhotoChanged = () -> {
            boolean has = pointPhoto != null;
            thumb.setImageBitmap(has ? PointPhoto.thumbnail(pointPhoto) : null);
            thumb.setVisibility(has ? View.VISIBLE : View.GONE);
            take.setText(has ? R.string.point_photo_retake : R.string.point_photo_take);
            clear.setVisibility(has ? View.VISIBLE : View.GONE);
        };
        onPhotoChanged.run();

        new AlertDialog.Builder(this)
                .setTitle(R.string.point_title)
                .setView(scroll(form))
                .setPositiveButton(R.string.btn_ok, (d, w) -> {
                    // With no fix, waypoint is never called, so ok is false and the photo is
                    // deleted.
                    boolean ok = fix && recorder().waypoint(lat, lon, alt, when, text(name),
                            text(comment), text(desc), pointPhoto);
                    if (!ok) dropPhoto();
                    // Cleared after a successful add so a later dropPhoto cannot delete a file the
                    // waypoint now refers to.
                    pointPhoto = null;
                    toast(ok ? R.string.point_added : R.string.point_failed);
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> dropPhoto())
                .setCancelable(false)
                .show();
    }

    /** 相机把照片写进 files/ 下的新文件（经 TracksProvider 授权写入）。 */
    private void takePhoto() {
        File f = PointPhoto.newFile(this);
        if (f == null) {
            toast(R.string.point_photo_failed);
            return;
        }
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, TracksProvider.photoUriFor(f.getName()))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(i, REQ_PHOTO);
            // Recorded only after the camera activity started. If no camera exists, the empty file
            // is deleted instead.
            pendingShot = f;
        } catch (ActivityNotFoundException e) {
            f.delete();
            toast(R.string.point_no_camera);
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // An import result is passed on only while the data manager is the open overlay. Otherwise
        // it is dropped.
        if (code == REQ_IMPORT && overlay instanceof DataManager) ((DataManager) overlay).imported(result, data);
        if (code != REQ_PHOTO || pendingShot == null) return;
        File shot = pendingShot;
        // pendingShot is cleared before any check, so one result is handled only once, and a
        // failed shot is not reused.
        pendingShot = null;
        // If the camera was cancelled or wrote an empty file, the file is deleted. The failure
        // toast appears only when the camera reported success but wrote nothing.
        if (result != RESULT_OK || shot.length() == 0) {
            shot.delete();
            if (result == RESULT_OK) toast(R.string.point_photo_failed);
            return;
        }
        PointPhoto.shrink(shot);
        // 重拍替换旧照片。
        dropPhoto();
        pointPhoto = shot;
        // This is null until the add-point dialog has been built at least once.
        if (onPhotoChanged != null) onPhotoChanged.run();
    }

    private void dropPhoto() {
        if (pointPhoto != null) pointPhoto.delete();
        pointPhoto = null;
    }

    /** 停止后的会话：点太少先问保留还是删除，否则直接进保存对话框。 */
    private void promptSave() {
        TrackRecorder rec = recorder();
        if (!rec.hasPending()) return;
        // Sessions with at least MIN_POINTS points go straight to saving. Shorter ones first ask
        // whether to save, delete or keep.
        if (rec.points() >= TrackRecorder.MIN_POINTS) {
            saveDialog();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.track_too_short, TrackRecorder.MIN_POINTS))
                .setPositiveButton(R.string.save_do, (d, w) -> saveDialog())
                .setNegativeButton(R.string.save_delete, (d, w) -> discard())
                .setNeutralButton(R.string.save_cancel, (d, w) -> toast(R.string.track_kept))
                .setCancelable(false)
                .show();
    }

    private void saveDialog() {
        LinearLayout form = form();
        label(form, R.string.save_name);
        EditText name = field(form, R.string.save_name_empty, 0);
        EditText desc = field(form, R.string.save_desc_hint, InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label(form, R.string.save_activity);
        Spinner activity = new Spinner(this);
        activity.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.activities)));
        form.addView(activity);

        TextView style = label(form, R.string.save_style);
        style.setTypeface(Typeface.DEFAULT_BOLD);
        label(form, R.string.save_style_color);
        // An array so the click lambdas can change the choice. Index 0 holds the colour and index
        // 1 the width, both starting at the defaults.
        final int[] pick = {TrackStyle.DEFAULT_COLOR, TrackStyle.DEFAULT_WIDTH};
        LinearLayout colors = new LinearLayout(this);
        for (int c : TrackStyle.COLORS) {
            View sw = new View(this);
            sw.setContentDescription(TrackStyle.hex(c));
            sw.setOnClickListener(v -> {
                pick[0] = c;
                markChoice(colors, v);
            });
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(c);
            sw.setBackground(dot);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(28), dp(28));
            lp.rightMargin = dp(6);
            colors.addView(sw, lp);
            // The default is only marked if it appears in COLORS. pick keeps the default either
            // way.
            if (c == pick[0]) markChoice(colors, sw);
        }
        form.addView(colors);
        label(form, R.string.save_style_width);
        LinearLayout widths = new LinearLayout(this);
        for (int w : TrackStyle.WIDTHS) {
            TextView t = new TextView(this);
            t.setText(getString(R.string.save_style_width_px, w));
            t.setTextColor(INK);
            t.setPadding(dp(8), dp(6), dp(8), dp(6));
            t.setOnClickListener(v -> {
                pick[1] = w;
                markChoice(widths, v);
            });
            widths.addView(t);
            if (w == pick[1]) markChoice(widths, t);
        }
        form.addView(widths);

        label(form, R.string.save_folder);
        File tracks = recorder().directory();
        List<File> dirs = new ArrayList<>();
        dirs.add(tracks);
        folders(tracks, dirs);
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.dm_root));
        // Index 0 is the tracks root, shown as dm_root. names and dirs share one order, so the
        // spinner position indexes dirs directly.
        for (int i = 1; i < dirs.size(); i++) names.add(TrackStore.relative(tracks, dirs.get(i)));
        Spinner folder = new Spinner(this);
        folder.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        form.addView(folder);

        new AlertDialog.Builder(this)
                .setTitle(R.string.save_title)
                .setView(scroll(form))
                .setPositiveButton(R.string.save_do, (d, w) -> {
                    File f = recorder().save(text(name), text(desc),
                            String.valueOf(activity.getSelectedItem()), pick[0], pick[1],
                            dirs.get(folder.getSelectedItemPosition()));
                    if (f == null) toast(R.string.track_save_failed);
                    else toast(getString(R.string.track_saved, f.getName()));
                })
                .setNegativeButton(R.string.save_delete, (d, w) -> discard())
                .setNeutralButton(R.string.save_cancel, (d, w) -> toast(R.string.track_kept))
                .setCancelable(false)
                .show();
    }

    private void discard() {
        recorder().discard();
        toast(R.string.track_discarded);
    }

    /** 轨迹目录下的子文件夹（照片目录除外）。 */
    private static void folders(File dir, List<File> out) {
        File[] fs = dir.listFiles(File::isDirectory);
        // listFiles returns null when the path is not a directory or cannot be read. That branch
        // then contributes nothing.
        if (fs == null) return;
        // Sorted so the folder list is in the same order every time. Subfolders are listed right
        // after their parent (depth first).
        java.util.Arrays.sort(fs);
        for (File f : fs) {
            // The photo directory is skipped only directly under the tracks root (out.get(0)). A
            // folder with the same name deeper down is listed.
            if (f.getParentFile().equals(out.get(0)) && f.getName().equals(PointPhoto.DIR)) continue;
            out.add(f);
            folders(f, out);
        }
    }

    /** 一组选项里只给被选中的那个加框。 */
    private void markChoice(LinearLayout group, View chosen) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            v.setSelected(v == chosen);
            // Width choices are TextViews and get an outline. Colour swatches are plain Views
            // whose background is the oval GradientDrawable set in saveDialog.
            if (v instanceof TextView) {
                v.setBackground(v == chosen ? outline(0) : null);
            } else {
                GradientDrawable dot = (GradientDrawable) v.getBackground();
                // A stroke width of 0 removes the ring from swatches that are not chosen.
                dot.setStroke(v == chosen ? dp(3) : 0, INK);
            }
        }
    }

    private GradientDrawable outline(int fill) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(6));
        g.setStroke(dp(2), INK);
        return g;
    }

    // -- 数据管理与离线地图 ---------------------------------------------------

    private static final int REQ_IMPORT = 3;

    /** 设置里的「数据管理」：轨迹目录的覆盖页。 */
    void openDataManager() {
        DataManager p = new DataManager(this, new DataManager.Host() {
            @Override public void pickFiles() { pickImport(); }
            @Override public void guide(double lat, double lon, String name) {
                closeOverlay();
                startGuide(lat, lon, name);
            }
            @Override public void openMaps() { openOfflineMaps(); }
            @Override public void close() { closeOverlay(); }
        });
        p.setBackground(panel(BAR));
        showOverlay(p);
    }

    /** 数据管理里的「离线地图」；返回时回到数据管理。 */
    private void openOfflineMaps() {
        // Called when the chosen pack changes, so the map switches tiles at once.
        MapsPage p = new MapsPage(this, () -> map.setTileSource(mbtilesSource()));
        // Closing the maps page reopens the data manager in its place.
        p.setOnClose(this::openDataManager);
        p.setBackground(panel(BAR));
        showOverlay(p);
    }

    /** 系统文件选择器，可多选；结果交给数据管理页导入。 */
    private void pickImport() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(i, REQ_IMPORT);
        } catch (ActivityNotFoundException e) {
            toast(R.string.imp_no_picker);
        }
    }

    // -- 对话框表单 -----------------------------------------------------------

    private LinearLayout form() {
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        f.setPadding(dp(20), dp(8), dp(20), dp(8));
        return f;
    }

    private ScrollView scroll(View v) {
        ScrollView s = new ScrollView(this);
        s.addView(v);
        return s;
    }

    private EditText field(LinearLayout form, int hint, int extraType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        // extraType 0 gives a plain single-line text field.
        e.setInputType(InputType.TYPE_CLASS_TEXT | extraType);
        form.addView(e);
        return e;
    }

    private TextView label(LinearLayout form, int text) {
        TextView t = new TextView(this);
        // Text id 0 means an empty label, to be filled in by the caller.
        if (text != 0) t.setText(text);
        t.setTextColor(INK);
        t.setPadding(0, dp(8), 0, dp(2));
        form.addView(t);
        return t;
    }

    private static String text(EditText e) { return e.getText().toString(); }

    private void toast(int res) { toast(getString(res)); }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    // -- 覆盖层 ---------------------------------------------------------------

    private void showOverlay(View v) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The overlay starts 48dp down, leaving a strip above it uncovered.
        lp.topMargin = dp(48);
        showOverlay(v, lp);
    }

    private void showOverlay(View v, FrameLayout.LayoutParams lp) {
        // Only one overlay exists at a time. Closing first removes the old view and drops the page
        // references, so later refreshes skip pages that are gone.
        closeOverlay();
        overlay = v;
        root.addView(v, lp);
    }

    private void closeOverlay() {
        if (overlay != null) root.removeView(overlay);
        overlay = null;
        gpsScreen = null;
        recordPage = null;
        settingsPanel = null;
    }

    /** 覆盖层面板底色：上两角圆、下边方。 */
    private GradientDrawable panel(int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        float r = dp(18);
        // Radii come in pairs clockwise from top-left, so the top corners get r and the bottom
        // corners 0.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        return bg;
    }

    private LinearLayout column(int gravity) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
        lp.setMargins(dp(12), dp(72), dp(12), dp(24));
        root.addView(c, lp);
        return c;
    }

    private ImageView roundButton(int icon, String label, View.OnClickListener click) {
        ImageView b = new ImageView(this);
        b.setImageResource(icon);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setPadding(dp(10), dp(10), dp(10), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(BUTTON_BG);
        bg.setStroke(dp(1), BUTTON_EDGE);
        b.setBackground(bg);
        b.setContentDescription(label);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(52), dp(52));
        lp.topMargin = dp(6);
        lp.bottomMargin = dp(6);
        b.setLayoutParams(lp);
        return b;
    }

    // -- 运行时权限 -----------------------------------------------------------

    /** 请求缺少的定位（API 33+ 还有通知）与电话状态权限；定位已授权时返回 true。 */
    private boolean askPermissions() {
        List<String> want = new ArrayList<>();
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            want.add(Manifest.permission.ACCESS_FINE_LOCATION);
            want.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            want.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // 实时追踪上报的信号强度要读电话状态。
        if (!granted(Manifest.permission.READ_PHONE_STATE)) want.add(Manifest.permission.READ_PHONE_STATE);
        if (!want.isEmpty()) requestPermissions(want.toArray(new String[0]), REQ_PERMS);
        // Returns true only if fine location was already granted. Otherwise the repository is
        // started from onRequestPermissionsResult once the user grants it.
        return granted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean granted(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code != REQ_PERMS) return;
        List<String> denied = new ArrayList<>();
        boolean forever = false;
        // Both lengths bound the loop, so an empty or mismatched result (for example an
        // interrupted request) does nothing.
        for (int i = 0; i < perms.length && i < results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                // Re-registration is skipped if the user has switched location off in the
                // meantime.
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(perms[i]) && locationOn) {
                    // 授权前的注册已失败，重新注册一次。
                    repo.stop();
                    repo.start();
                    autoStartTracker();
                }
                continue;
            }
            // Fine and coarse location both map to the location label. The contains check keeps
            // each label once.
            String what = getString(Manifest.permission.POST_NOTIFICATIONS.equals(perms[i])
                    ? R.string.perm_what_notify : Manifest.permission.READ_PHONE_STATE.equals(perms[i])
                    ? R.string.perm_what_phone : R.string.perm_what_location);
            if (!denied.contains(what)) denied.add(what);
            // 不再弹出系统对话框时只能去设置里打开。
            if (!shouldShowRequestPermissionRationale(perms[i])) forever = true;
        }
        if (denied.isEmpty()) return;
        String what = String.join("、", denied);
        if (!forever) {
            Toast.makeText(this, getString(R.string.perm_needed, what), Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.perm_denied_title)
                .setMessage(getString(R.string.perm_denied_msg, what))
                .setPositiveButton(R.string.perm_go_settings, (d, w) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private int dp(float v) {
        // Rounds dp to pixels. At density 2.75, 52dp becomes 143 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

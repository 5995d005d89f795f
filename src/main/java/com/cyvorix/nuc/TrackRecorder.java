/*
 * Records a live GPS track into a KML file by appending text, one leg at a time, and turns a
 * finished session into a KMZ. start() writes the header and a waypoint anchor; location fixes
 * then flow from the feeder listener into add(), which filters them by accuracy, a
 * moving/standstill hysteresis, time and distance, opens a leg Placemark when none is open, and
 * appends one coordinate line per accepted sample. pause() and seal() close the open leg, and
 * waypoint() rewrites the whole file to insert a Placemark after the anchor. save() merges all
 * legs into one Placemark, stamps the name, style and ExtendedData, and zips the result. The
 * running statistics are written to a properties file after each change, so restore() can pick the
 * session up again after the process dies.
 */
package com.cyvorix.nuc;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 将实时轨迹流式写入一个 KML：每一个连续段是一个 Placemark，
 * 暂停即封口当前段，恢复后打开下一段；保存时合并各段并打包成 KMZ。
 */
public class TrackRecorder {

    /** 与上一点距离小于此值（米）的样本不记。 */
    public static final double MIN_METRES = 1.0;
    /** 两个记录点之间的最小时间间隔（毫秒）。 */
    public static final long MIN_INTERVAL_MS = 3000;

    /** 速度（m/s）达到此值即视为开始移动。 */
    private static final float  MOVING_ENTER_MPS  = 0.5f;

    /** 移动中速度（m/s）低于此值开始计算静止宽限。 */
    private static final float  MOVING_LEAVE_MPS  = 0.25f;

    /** 持续低速超过此时长（毫秒）才视为停下。 */
    private static final long STANDSTILL_GRACE_MS = 15_000;

    /** 精度（米）差于此值的样本丢弃。 */
    private static final float  MAX_ACCURACY_M    = 100f;

    public static final int MIN_POINTS = 2;

    /** 航点插入锚：新航点写在它后面。 */
    private static final String WPT_MARK = "<!--wpt-->\n";

    /** 默认轨迹样式，保存时替换为所选颜色与宽度。 */
    private static final String STYLE_STUB =
            "<Style id=\"track\"><LineStyle><color>ff0000ff</color><width>4</width>"
            + "</LineStyle></Style>\n";

    /**
     * Opening text of every recording file, up to the default style. stampMeta later needs
     * DOC_ANCHOR and STYLE_STUB to appear in it word for word, so changing either string without
     * this one stops the name, metadata and style from being stamped.
     */
    private static final String HEAD =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\""
            + " xmlns:gx=\"http://www.google.com/kml/ext/2.2\""
                + " xmlns:atom=\"http://www.w3.org/2005/Atom\">\n"
            + "<Document>\n"
            + "<atom:author><atom:name>NUC</atom:name></atom:author>\n"
            + STYLE_STUB;

    /**
     * stampMeta inserts the document name, description and ExtendedData directly after the first
     * occurrence of this text, which HEAD writes exactly once.
     */
    private static final String DOC_ANCHOR = "<Document>\n";

    /** 航段 Placemark 中 name 之后的部分。 */
    private static final String LEG_HEAD = "</name>\n<styleUrl>#track</styleUrl>\n";
    /**
     * openSegment writes this right after LEG_MARK, so a leg opens as LEG_HEAD, then <LineString>,
     * then these elements; LEG_END later closes the coordinates and the LineString.
     */
    private static final String LEG_BODY =
            "<tessellate>1</tessellate><altitudeMode>absolute</altitudeMode>"
            + "<coordinates>";
    /**
     * LEG_MARK is the search key that tells leg Placemarks apart from waypoint Placemarks in
     * foldLegs and storedWaypoints. Waypoints never contain it, because esc turns every '<' in
     * user text into "&lt;".
     */
    private static final String LEG_MARK = LEG_HEAD + "<LineString>";
    /**
     * Closes what LEG_BODY opened. sealStrays and closeDanglingLeg append it when the file's last
     * <coordinates> has no matching closing tag.
     */
    private static final String LEG_END   = "</coordinates></LineString>";
    /**
     * seal appends this. foldLegs treats its last position as the end of the leg region, and
     * sealStrays looks for "</kml>" to decide whether a file was finished.
     */
    private static final String TAIL = "</Document>\n</kml>\n";

    /**
     * Used in new file names. No time zone is set on it, so it uses the device's default zone;
     * only kmlTime is switched to UTC in the constructor.
     */
    private final SimpleDateFormat fileStamp =
            new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    /** KML 的 <TimeStamp> 用 ISO 8601 UTC。 */
    private final SimpleDateFormat kmlTime =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    /**
     * Used by save for the default title, formatted from sessionStartedAt in the device's local
     * time.
     */
    private final SimpleDateFormat titleStamp =
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * Every callback is invoked directly from the recorder method that causes it: onPoint from
     * add, onBreak from closeSegment (only when a leg was really open), and onCleared from reset.
     */
    public interface Listener {
        /** 记录开始。 */
        void onStart();
        /** 记下一个轨迹点。 */
        void onPoint(double lat, double lon);
        /** 写入一个航点。 */
        void onWaypoint(double lat, double lon);
        /** 当前段封口。 */
        void onBreak();
        /** 会话已保存或丢弃。 */
        void onCleared();
    }

    /**
     * Created lazily by get(). state() reads it without creating it, so it reports "off" until
     * something calls get().
     */
    private static TrackRecorder instance;

    /**
     * KML of the current session. It is non-null from start() or restore() until reset() runs in
     * save() or discard(). When file is set and out is null, the session is sealed but not yet
     * saved, which is exactly what hasPending() tests.
     */
    private File file;
    /**
     * Append writer for file. Non-null means a recording is running or paused. waypoint() closes
     * it and opens it again around its rewrite of the file.
     */
    private Writer out;
    /**
     * Wall-clock time when start() ran, used only for the default title. startMillis is different:
     * it holds the first accepted fix's own time.
     */
    private long sessionStartedAt;

    /** 第一个记录点的时间（毫秒）。 */
    private long startMillis;
    /**
     * Fix time of the last accepted point, or 0 before the first one. add uses it for the
     * MIN_INTERVAL_MS check and to skip distance and descent on the first point.
     */
    private long lastMillis;
    private double lastLat, lastLon;
    /**
     * Sum of the metres() distances between consecutive accepted points. pause() does not clear
     * lastLat/lastLon, so the gap from the last point before a pause to the first point after it
     * is counted too.
     */
    private double distance;
    private double descent;
    /**
     * Stays NaN until an accepted sample carries a speed.
     */
    private float maxSpeed = Float.NaN;
    /**
     * segCount numbers the leg names, starting at 1. It is persisted, so a restored session keeps
     * counting from where it stopped.
     */
    private int points, segCount;
    private int waypoints;
    /**
     * True between openSegment and closeSegment. It controls whether add must open a leg and
     * whether closeSegment writes anything.
     */
    private boolean segOpen;

    /** 会话状态文件名；进程中断后据此恢复。 */
    private static final String STATE_NAME = "track-session.properties";

    /**
     * May be null if the system service is missing; feed() checks for this before requesting
     * updates.
     */
    private final LocationManager lm;

    /**
     * True while a location request is registered. It lets feed() and stopFeed() be called
     * repeatedly without registering or removing twice.
     */
    private boolean feeding;
    private boolean manualPaused;
    /**
     * manualPausedAt is the wall-clock start of the current pause, or 0. pausedTotal adds up the
     * lengths of all finished pauses. elapsedMs subtracts both.
     */
    private long manualPausedAt, pausedTotal;
    /**
     * Only its looper is used: it is passed to requestLocationUpdates, so the feeder receives
     * fixes on the main thread.
     */
    private final Handler main=new Handler(Looper.getMainLooper());
    /** 为 false 时不请求定位。 */
    private boolean feedAllowed=true;
    /**
     * XML of each waypoint Placemark, in the order it was added. restore() rebuilds it from the
     * file. sessionWaypoints() returns this list itself.
     */
    private final ArrayList<String> sessionPoints=new ArrayList<String>();
    /**
     * Photos attached to waypoints. zip copies them into the KMZ, and persistState stores their
     * hrefs so restore() can resolve them against dir.
     */
    private final ArrayList<File> sessionPhotos=new ArrayList<File>();
    /**
     * NaN means the previous point had no altitude, so the next point adds nothing to descent.
     */
    private double lastAlt = Double.NaN;

    /**
     * Hysteresis state, false at start. When fixes carry a speed, samples are dropped until a
     * speed reaches MOVING_ENTER_MPS.
     */
    private boolean moving;
    /** 移动中开始低速的时间，0 表示未低速。 */
    private long stillSince;

    private final File dir;

    /**
     * Application context from get(), passed to RecordService.wake and RecordService.sleep.
     */
    private final Context appCtx;

    /**
     * Synchronized so that only one instance is ever built. restore() runs only at that first
     * creation, which brings back a session left in the state file.
     */
    public static synchronized TrackRecorder get(Context ctx) {
        if (instance == null) {
            instance = new TrackRecorder(ctx.getApplicationContext());
            instance.restore();
        }
        return instance;
    }

    /** 外部存储不可用时退回内部 files 目录。 */
    public static File tracksDir(Context ctx) {
        // getExternalFilesDir returns null when shared storage is not available.
        File stash = ctx.getExternalFilesDir(null);
        if (stash == null) stash = ctx.getFilesDir();
        return new File(stash, "tracks");
    }

    /**
     * Setting kmlTime to UTC makes its literal 'Z' suffix correct.
     */
    private TrackRecorder(Context app) {
        appCtx = app;
        dir = tracksDir(app);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        kmlTime.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Only one listener is kept. A new call replaces the old one, and null turns callbacks off.
     */
    public void setListener(Listener l) { listener = l; }
    private Listener listener;

    public boolean isRecording() { return out != null; }

    /**
     * Static, so it can be called without a Context. It reports "off" both when no recorder exists
     * yet and when nothing is recording.
     */
    public static String state() {
        TrackRecorder r = instance;
        if (r == null || r.out == null) return "off";
        return r.manualPaused ? "pause" : "run";
    }

    /**
     * Sealed but not yet saved or discarded. save() works only in this state, and discard()
     * deletes the file only in this state.
     */
    public boolean hasPending() { return file != null && out == null; }

    /** 允许或禁止定位供给；禁止时停止定位。 */
    public void setFeedAllowed(boolean on) {
        // Turning the feed on restarts location updates only while recording and not paused.
        // Turning it off always calls closeFeed, which also calls RecordService.sleep.
        if (feedAllowed == on) return;
        feedAllowed = on;
        if (on) {
            if (out != null && !manualPaused) openFeed();
        } else {
            closeFeed();
        }
    }
    public int points() { return points; }
    public int waypoints() { return waypoints; }
    public boolean isPaused() { return manualPaused; }

    public double distanceM() { return distance; }
    /** 累计下降高度（米）。 */
    public double descentM()  { return descent; }
    public float maxSpeedMps() { return maxSpeed; }

    /** 从第一个点起的录制时长，扣除手动暂停时间。 */
    public long elapsedMs() {
        // Returns 0 until the first point. While paused, the end point is the pause's wall-clock
        // start rather than the last fix time. Example: startMillis 1,000,000, lastMillis
        // 2,200,000 and pausedTotal 300,000 give 900,000 ms. Fix times and wall-clock pause times
        // are mixed here, so a negative result is clamped to 0.
        if (startMillis == 0) return 0;
        long end = (manualPaused && manualPausedAt != 0) ? manualPausedAt
                 : lastMillis;
        long ms = end - startMillis - pausedTotal;
        return ms > 0 ? ms : 0;
    }

    public File directory() { return dir; }

    /** 轨迹目录中的 KMZ/KML/GPX 文件，最新的在前。 */
    public File[] list() {
        // Extensions are compared in lower case, so ".KMZ" is listed as well.
        File[] fs = dir.listFiles((d, name) -> {
            String n = name.toLowerCase(Locale.US);
            return n.endsWith(".kmz") || n.endsWith(".kml") || n.endsWith(".gpx");
        });
        // listFiles returns null when the directory does not exist or cannot be read.
        if (fs == null) return new File[0];
        // Descending by modification time, so the newest file comes first.
        Arrays.sort(fs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return fs;
    }

    public String fileName() { return file == null ? "—" : file.getName(); }

    /**
     * Does nothing while any session exists, including one that is sealed but unsaved; save() or
     * discard() has to run first.
     */
    public void start() {
        if (file != null) return;
        dir.mkdirs();
        // file is still null here, so every unfinished, non-empty .kml in the directory gets its
        // closing tags before the new file is created.
        sealStrays();
        File f = new File(dir, uniqueName(dir,
                "track-" + fileStamp.format(new Date()) + ".kml"));
        try {
            out = new OutputStreamWriter(
                    new FileOutputStream(f, true), StandardCharsets.UTF_8);
            out.write(HEAD);
            out.write(WPT_MARK);
            out.flush();
        } catch (IOException e) {
            try { if (out != null) out.close(); } catch (IOException ignored) { }
            out = null;
            return;
        }
        // The session counts as started only once the header and the waypoint anchor are on disk.
        file = f;
        sessionStartedAt = System.currentTimeMillis();
        // persistState must come after file is set, since it writes nothing while file is null.
        // Statistics are reset first so that no values from an earlier session are saved.
        resetStats();
        persistState();
        openFeed();
        if (listener != null) listener.onStart();
    }

    /**
     * closeSegment has to run while out is still open, so that LEG_END comes before TAIL.
     * afterwards file is kept, and the state is saved with sealed=true.
     */
    public void seal() {
        if (out == null) return;
        closeFeed();
        closeSegment();
        write(TAIL);
        try { out.close(); } catch (IOException ignored) { }
        out = null;
        manualPaused = false;
        persistState();
    }

    /**
     * Uses stopFeed rather than closeFeed, so RecordService.sleep is not called during a pause.
     * Closing the leg here means the first accepted point after resume() starts a new leg.
     */
    public void pause() {
        if (out == null || manualPaused) return;
        manualPaused = true;
        manualPausedAt = System.currentTimeMillis();
        stopFeed();
        closeSegment();
        persistState();
    }

    /**
     * No leg is opened here. add() opens one lazily at the first sample that passes its filters.
     */
    public void resume() {
        if (out == null || !manualPaused) return;
        if (manualPausedAt != 0) pausedTotal += System.currentTimeMillis() - manualPausedAt;
        manualPausedAt = 0;
        manualPaused = false;
        openFeed();
        persistState();
    }

    /** 在航点锚后插入一个航点 Placemark；成功返回 true。 */
    public boolean waypoint(double lat, double lon, double alt,
                         long utcMillis, String name, String comment, String desc,
                         File photo) {
        // Only out is checked, so a waypoint can also be added while the recording is paused.
        if (out == null) return false;
        if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
        String href = null;
        if (photo != null && photo.isFile()) href = PointPhoto.imgMarkup(photo);
        StringBuilder p = new StringBuilder(256);
        p.append("<Placemark>\n<name>").append(esc(name)).append("</name>\n");
        if (comment != null && comment.trim().isEmpty() == false)
            p.append("<cmt>").append(esc(comment.trim())).append("</cmt>\n");
        // The description and the photo markup are joined and then passed through esc together, so
        // the markup is stored as entity-escaped text inside <description>.
        if ((desc != null && desc.trim().isEmpty() == false) || href != null)
            p.append("<description>")
                    .append(esc(withPhoto(desc == null ? "" : desc.trim(), href)))
                    .append("</description>\n");
        p.append("<TimeStamp><when>")
                .append(kmlTime.format(new Date(utcMillis)))
                .append("</when></TimeStamp>\n");
        // The attachment text from PointPhoto is inserted as it is, without esc.
        if (href != null) p.append(PointPhoto.attachment(photo));
        p.append("<Point><coordinates>")
                .append(coord(lon, lat, alt))
                .append("</coordinates></Point>\n</Placemark>\n");
        // 先关闭追加流，整体重写文件后再重新打开。
        try { out.flush(); out.close(); } catch (IOException ignored) { }
        out = null;
        String all = read(file, Long.MAX_VALUE);
        boolean written = false;
        if (all != null) {
            // Each new Placemark goes directly after the anchor, so the newest waypoint comes
            // first in the file. If the anchor is missing, nothing is inserted and written stays
            // false.
            int cut = all.indexOf(WPT_MARK);
            if (cut >= 0) {
                cut += WPT_MARK.length();
                written = writeAll(file, all.substring(0, cut) + p + all.substring(cut));
            }
        }
        // reopen() runs whether or not the rewrite worked, so recording goes on. The counters,
        // lists, state file and listener are updated only when both steps succeeded.
        boolean ok = reopen() && written;
        if (ok) waypoints++;
        if (ok) sessionPoints.add(p.toString());
        if (ok && href != null) sessionPhotos.add(photo);
        if (ok) persistState();
        if (ok && listener != null) listener.onWaypoint(lat, lon);
        return ok;
    }

    /**
     * Example: desc "" with an href returns the href alone; desc "Summit" returns "Summit<br />"
     * followed by the href.
     */
    static String withPhoto(String desc, String href) {
        if (href == null) return desc;
        return desc.isEmpty() ? href : desc + "<br />" + href;
    }

    public List<String> sessionWaypoints() { return sessionPoints; }

    /**
     * 合并航段、写入元数据并打包成 KMZ。
     *
     * @param name 标题；为空则用会话开始时间
     * @param desc 描述
     * @return KMZ 文件；打包失败时为 KML 文件；没有待保存的会话时为 null
     */
    public File save(String name, String desc, String activity,
                     int trackColor, int trackWidth, File saveDir) {
        // Returns null while still recording or when there is no session; seal() must run first.
        File all = file;
        if (all == null || out != null) return null;
        String title = (name == null || name.trim().isEmpty())
                ? titleStamp.format(new Date(sessionStartedAt))
                : name.trim();

        // Neither result is checked. If foldLegs or stampMeta fails, the file is zipped as it
        // stands.
        foldLegs(all, title);
        stampMeta(all, title, desc, activity, trackColor, trackWidth);

        File dest = (saveDir == null || !saveDir.isDirectory()) ? dir : saveDir;
        File kmz = zip(all, title, dest);
        // If zipping fails, the KML in dir is returned instead, whatever saveDir was.
        File result = kmz != null ? kmz : all;
        // The state file is cleared even when only the KML could be kept, so the session cannot be
        // restored afterwards.
        reset();
        return result;
    }

    public void discard() {
        File all = file;
        // While still recording, only reset() runs. The open file stays on disk, and the next
        // start() closes it off through sealStrays.
        if (all != null && out == null) all.delete();
        reset();
    }

    /** 把所有航段合并成一个以 name 命名的 Placemark，多段时用 MultiGeometry。 */
    private static boolean foldLegs(File file, String name) {
        String all = read(file, Long.MAX_VALUE);
        if (all == null) return false;
        // The region to merge starts at the first leg's own <Placemark>. Waypoints were inserted
        // after the anchor, which comes before any leg, so they lie outside the region.
        int start = all.indexOf(LEG_MARK);
        if (start < 0) return false;
        int ph = all.lastIndexOf("<Placemark>\n", start);
        if (ph >= 0) start = ph;

        // If TAIL is missing or comes before the first leg, the region runs to the end of the
        // text.
        int end = all.lastIndexOf(TAIL);
        if (end < start) end = all.length();

        ArrayList<String> legs = new ArrayList<String>();
        int p = start;
        while (p < end) {
            int cs = all.indexOf("<coordinates>", p);
            if (cs < 0 || cs >= end) break;
            int ce = all.indexOf("</coordinates>", cs);
            if (ce < 0 || ce > end) break;
            // 13 is the length of "<coordinates>". Each leg's raw coordinate text is copied
            // without being parsed.
            legs.add(all.substring(cs + 13, ce));
            p = ce + 14;  // 14 = "</coordinates>".length()
        }
        if (legs.isEmpty()) return false;

        StringBuilder geom = new StringBuilder();
        // Example: one leg becomes a single LineString; three legs (after two pauses) become a
        // MultiGeometry holding three LineStrings, in file order.
        if (legs.size() == 1) {
            geom.append("<LineString><tessellate>1</tessellate>"
                    + "<altitudeMode>absolute</altitudeMode>"
                    + "<coordinates>").append(legs.get(0))
                .append("</coordinates></LineString>");
        } else {
            geom.append("<MultiGeometry>\n");
            for (String l : legs) {
                geom.append("<LineString><tessellate>1</tessellate>"
                        + "<altitudeMode>absolute</altitudeMode>"
                        + "<coordinates>").append(l)
                    .append("</coordinates></LineString>\n");
            }
            geom.append("</MultiGeometry>\n");
        }
        // LEG_HEAD follows the escaped name, so the merged Placemark keeps the styleUrl that
        // points to the "track" style stampMeta rewrites.
        String place = "<Placemark>\n"
                + "<name>" + esc(name)
                + LEG_HEAD + geom + "</Placemark>\n";
        return writeAll(file, all.substring(0, start) + place + all.substring(end));
    }

    private void openSegment() {
        // The counter goes up before the write, so the first leg is named with 1. The coordinate
        // lines from add() follow the line written here.
        segCount++;
        write("<Placemark>\n<name>" + "第" + segCount + "段" + LEG_MARK + LEG_BODY + "\n");
        segOpen = true;
    }

    private void closeSegment() {
        // Without an open leg nothing is written, so calling pause() or seal() again adds no stray
        // LEG_END. onBreak fires only when a leg really closed.
        if (!segOpen) return;
        write(LEG_END + "</Placemark>\n");
        segOpen = false;
        if (listener != null) listener.onBreak();
    }

    /**
     * Flushes on every call, so each coordinate reaches the file at once. It returns false when
     * not recording or on an I/O error, and add() then leaves the point uncounted.
     */
    private boolean write(String s) {
        if (out == null) return false;
        try {
            out.write(s);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean reopen() {
        try {
            out = new OutputStreamWriter(
                    new FileOutputStream(file, true), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            out = null;
            return false;
        }
    }

    /** ARGB 颜色转成 KML 的 aabbggrr 顺序。 */
    private static String trackStyle(int argb, int width) {
        return "<Style id=\"track\"><LineStyle>"
                + "<color>" + String.format(Locale.US, "%02x%02x%02x%02x",
                    (argb >>> 24) & 0xff, argb & 0xff,
                    (argb >>> 8) & 0xff, (argb >>> 16) & 0xff)
                + "</color><width>" + width + "</width>"
                + "</LineStyle></Style>\n";
    }

    private boolean stampMeta(File file, String name, String desc,
                              String activity, int color, int width) {
        String kml = read(file, Long.MAX_VALUE);
        if (kml == null) return false;

        // HEAD is the only place that writes STYLE_STUB, so this swaps the default red, width-4
        // style for the chosen one.
        kml = kml.replace(STYLE_STUB, trackStyle(color, width));

        int mark = kml.indexOf(DOC_ANCHOR);
        if (mark < 0) return false;
        // The name, description and ExtendedData therefore come before atom:author and the style
        // inside <Document>.
        int at = mark + DOC_ANCHOR.length();

        StringBuilder top = new StringBuilder(240);
        top.append("<name>").append(esc(name)).append("</name>\n");
        if (desc != null && !desc.trim().isEmpty())
            top.append("<description>")
                    .append(esc(desc.trim()))
                    .append("</description>\n");
        StringBuilder meta = new StringBuilder(160);
        if (activity != null && !activity.isEmpty())
            meta.append("<Data name=\"activity\"><value>")
                    .append(esc(activity))
                    .append("</value></Data>");
        // The colour is written through TrackStyle.hex and the width as a plain integer, next to
        // the optional activity value.
        meta.append("<Data name=\"style_color\"><value>")
                .append(TrackStyle.hex(color))
                .append("</value></Data>")
            .append("<Data name=\"style_width\"><value>")
                .append(width)
                .append("</value></Data>");
        top.append("<ExtendedData>")
                .append(meta)
                .append("</ExtendedData>\n");
        return writeAll(file, kml.substring(0, at) + top + kml.substring(at));
    }

    private File zip(File src, String name, File dest) {
        // The name is made unique within dest, so an existing KMZ is never overwritten.
        File kmz = new File(dest, uniqueName(dest, safeName(name) + ".kmz"));
        ZipOutputStream zos = null;
        FileInputStream in = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(kmz));
            // doc.kml 以不压缩方式存入，需预先给出大小与 CRC。
            ZipEntry e = new ZipEntry("doc.kml");
            e.setTime(src.lastModified());
            e.setMethod(ZipEntry.STORED);
            e.setSize(src.length());
            e.setCrc(crcOf(src));
            zos.putNextEntry(e);
            in = new FileInputStream(src);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) zos.write(buf, 0, n);
            in.close();
            zos.closeEntry();
            // Photo entries keep ZipOutputStream's default compression, so they need no size or
            // CRC in advance. Their entry names come from PointPhoto.href, the same value stored
            // in the state file.
            for (File photo : sessionPhotos) {
                if (photo == null || !photo.isFile()) continue;
                ZipEntry ze = new ZipEntry(PointPhoto.href(photo));
                ze.setTime(photo.lastModified());
                zos.putNextEntry(ze);
                in = new FileInputStream(photo);
                for (int n; (n = in.read(buf)) > 0; ) zos.write(buf, 0, n);
                in.close();
                zos.closeEntry();
            }
            zos.close();
            // The KML is deleted only after the archive closed without error.
            src.delete();
            return kmz;
        } catch (IOException ex) {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
            if (zos != null) {
                try { zos.close(); } catch (IOException ignored) { }
            }
            // A half-written archive is removed and the source KML is kept, so save() can fall
            // back to it.
            kmz.delete();
            return null;
        }
    }

    /**
     * Reads the file once before it is copied; the CRC is correct only if the file does not change
     * between this read and the copy.
     */
    private static long crcOf(File f) throws IOException {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) crc.update(buf, 0, n);
        }
        return crc.getValue();
    }

    /** 给遗留的未封口 KML 补上结尾。 */
    private void sealStrays() {
        // Unlike list(), this match is case-sensitive, so only lower-case ".kml" names are
        // checked.
        File[] all = dir.listFiles((d, n) -> n.endsWith(".kml"));
        if (all == null) return;
        for (File f : all) {
            if (f.equals(file) || f.length() == 0) continue;
            String s = read(f, Long.MAX_VALUE);
            // A file that contains "</kml>" anywhere counts as finished and is left untouched.
            if (s == null || s.contains("</kml>")) continue;
            // If the last "<coordinates>" comes after the last "</coordinates>", the file stopped
            // in the middle of a leg, which then needs LEG_END and "</Placemark>" before TAIL.
            boolean open = s.lastIndexOf("<coordinates>")
                         > s.lastIndexOf("</coordinates>");
            append(f, (open ? LEG_END + "</Placemark>\n" : "") + TAIL);
        }
    }

    /**
     * Errors are ignored, so a file that cannot be written simply stays as it was.
     */
    private static void append(File f, String s) {
        try {
            FileOutputStream out = new FileOutputStream(f, true);
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (IOException ignored) { }
    }

    /** 先写临时文件再改名替换。 */
    private static boolean writeAll(File f, String s) {
        // The text goes to a sibling ".tmp" file first, so a failed write leaves the original
        // untouched.
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        if (tmp.renameTo(f)) return true;
        // If renaming onto an existing file fails, the original is deleted and the rename tried
        // once more.
        return f.delete() && tmp.renameTo(f);
    }

    /** 读取至多 max 字节并按 UTF-8 解码；失败返回 null。 */
    private static String read(File f, long max) {
        // The size is capped at Integer.MAX_VALUE - 8 to stay within Java's array limit.
        long size = Math.min(f.length(), Math.min(max, Integer.MAX_VALUE - 8));
        // A missing or empty file has length 0 and yields "", not null.
        if (size <= 0) return "";
        byte[] b = new byte[(int) size];
        try {
            FileInputStream in = new FileInputStream(f);
            int n, off = 0;
            // Reads until the buffer is full or the stream ends; if the file shrank meanwhile,
            // only the bytes actually read are decoded.
            while (off < b.length
                    && (n = in.read(b, off, b.length - off)) > 0) {
                off += n;
            }
            in.close();
            return new String(b, 0, off, StandardCharsets.UTF_8);
        } catch (IOException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Stops after max bytes and leaves the stream open. countPoints passes 8 MiB, so a larger KML
     * inside a KMZ is counted only partly.
     */
    private static String read(InputStream in, int max) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int total = 0;
        while (total < max) {
            int n;
            try { n = in.read(buf, 0, Math.min(buf.length, max - total)); }
            catch (IOException e) { return null; }
            if (n <= 0) break;
            out.write(buf, 0, n);
            total += n;
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** 把标题变成可用的文件名。 */
    private static String safeName(String s) {
        // An empty result falls back to "track".
        String r = TrackStore.clean(s);
        return r.isEmpty() ? "track" : r;
    }

    /** 目录中已存在同名文件时追加 -2、-3……。 */
    private String uniqueName(File dir, String base) {
        return TrackStore.freeName(dir, base).getName();
    }

    /**
     * Leaves file, out, sessionStartedAt and the feed alone. start() calls it after setting file,
     * and reset() calls it after clearing file.
     */
    private void resetStats() {
        startMillis = lastMillis = 0;
        manualPausedAt = 0; pausedTotal = 0;
        lastLat = lastLon = 0; lastAlt = Double.NaN;
        distance = 0; descent = 0; maxSpeed = Float.NaN;
        points = 0; waypoints = 0; segCount = 0;
        moving = false;
        stillSince = 0; manualPaused = false;
        segOpen = false;
        sessionPoints.clear(); sessionPhotos.clear();
    }

    /**
     * Shared by save() and discard(): it stops the feed, closes any writer, forgets the file,
     * deletes the state file, then notifies the listener.
     */
    private void reset() {
        closeFeed();
        try { if (out != null) out.close(); } catch (IOException ignored) { }
        out = null;
        file = null;
        sessionStartedAt = 0;
        resetStats();
        clearState();
        if (listener != null) listener.onCleared();
    }

    private void persistState() {
        // Runs after almost every change, including every accepted point, so the state file is
        // rewritten once per point.
        if (file == null) return;
        Properties p = new Properties();
        p.setProperty("file", file.getName());
        p.setProperty("started", Long.toString(sessionStartedAt));
        p.setProperty("startMillis", Long.toString(startMillis));
        p.setProperty("lastMillis", Long.toString(lastMillis));
        p.setProperty("lastLat", Double.toString(lastLat));
        p.setProperty("lastLon", Double.toString(lastLon));
        p.setProperty("lastAlt", Double.toString(lastAlt));
        p.setProperty("distance", Double.toString(distance));
        p.setProperty("descent", Double.toString(descent));
        p.setProperty("maxSpeed", Float.toString(maxSpeed));
        p.setProperty("points", Integer.toString(points));
        p.setProperty("waypoints", Integer.toString(waypoints));
        p.setProperty("segCount", Integer.toString(segCount));
        p.setProperty("moving", Boolean.toString(moving));
        p.setProperty("stillSince", Long.toString(stillSince));
        p.setProperty("manualPaused", Boolean.toString(manualPaused));
        p.setProperty("manualPausedAt", Long.toString(manualPausedAt));
        p.setProperty("pausedTotal", Long.toString(pausedTotal));
        // Recorded from out, so restore() can tell a sealed session from one cut off while
        // recording.
        p.setProperty("sealed", Boolean.toString(out == null));
        StringBuilder ph = new StringBuilder();
        for (File f : sessionPhotos) {
            if (ph.length() > 0) ph.append('\n');
            ph.append(PointPhoto.href(f));
        }
        p.setProperty("photos", ph.toString());
        // 先写临时文件再改名，避免留下半截的状态文件。
        File tmp = new File(dir, STATE_NAME + ".tmp");
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            try { p.store(fos, null); } finally { fos.close(); }
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        File sf = new File(dir, STATE_NAME);
        // Same fallback as writeAll: if renaming over the old state file fails, that file is
        // deleted and the rename tried again.
        if (!tmp.renameTo(sf)) {
            sf.delete();
            tmp.renameTo(sf);
        }
    }

    private void clearState() {
        new File(dir, STATE_NAME).delete();
    }

    private boolean restore() {
        File sf = new File(dir, STATE_NAME);
        // Without a state file there is nothing to resume and the recorder starts empty.
        if (!sf.isFile()) return false;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(sf)) {
            p.load(in);
        } catch (IOException e) {
            clearState();
            return false;
        }
        String fn = p.getProperty("file", "");
        // Only the bare file name is stored, and it is resolved inside dir.
        File f = fn.isEmpty() ? null : new File(dir, fn);
        if (f == null || !f.isFile()) {
            clearState();
            return false;
        }
        file = f;
        // Each value falls back to its default when missing or malformed, because getLong and
        // getDouble catch NumberFormatException.
        sessionStartedAt = getLong(p, "started", System.currentTimeMillis());
        startMillis = getLong(p, "startMillis", 0);
        lastMillis = getLong(p, "lastMillis", 0);
        lastLat = getDouble(p, "lastLat", 0);
        lastLon = getDouble(p, "lastLon", 0);
        lastAlt = getDouble(p, "lastAlt", Double.NaN);
        distance = getDouble(p, "distance", 0);
        descent = getDouble(p, "descent", 0);
        maxSpeed = (float) getDouble(p, "maxSpeed", Double.NaN);
        points = (int) getLong(p, "points", 0);
        waypoints = (int) getLong(p, "waypoints", 0);
        segCount = (int) getLong(p, "segCount", 0);
        moving = Boolean.parseBoolean(p.getProperty("moving", "false"));
        stillSince = getLong(p, "stillSince", 0);
        pausedTotal = getLong(p, "pausedTotal", 0);
        segOpen = false;
        sessionPoints.clear();
        // Waypoints are read from the file itself, in file order, which puts the newest first.
        sessionPoints.addAll(storedWaypoints(f));
        sessionPhotos.clear();
        for (String href : p.getProperty("photos", "").split("\n")) {
            if (href.isEmpty()) continue;
            File ph = new File(dir, href);
            // Photos that no longer exist are dropped, so zip() and persistState do not see them.
            if (ph.isFile()) sessionPhotos.add(ph);
        }

        boolean wasSealed = Boolean.parseBoolean(p.getProperty("sealed", "false"));
        // A sealed session comes back pending: file is set and out is null, so hasPending() is
        // true and save() or discard() can finish it.
        if (wasSealed) {
            out = null;
            manualPaused = false;
            return true;
        }
        // The leg is closed in the file before the writer reopens, so new points go into a fresh
        // leg instead of the interrupted one.
        closeDanglingLeg(f);
        // If the file cannot be opened for append, the session is dropped, though the KML stays on
        // disk.
        if (!reopen()) {
            file = null;
            clearState();
            return false;
        }
        // 未封口的会话一律以暂停状态恢复。
        manualPaused = true;
        // A stored pause time is kept only if the session was really paused. Otherwise the pause
        // is taken to start at the last fix, or now if there was none, so the downtime is left out
        // of elapsedMs. No feed is opened; resume() has to be called.
        long pa = getLong(p, "manualPausedAt", 0);
        if (!Boolean.parseBoolean(p.getProperty("manualPaused", "false"))
                || pa == 0)
            pa = lastMillis != 0 ? lastMillis : System.currentTimeMillis();
        manualPausedAt = pa;
        return true;
    }

    /** 补上中断时未闭合的航段。 */
    private static void closeDanglingLeg(File file) {
        String all = read(file, Long.MAX_VALUE);
        if (all == null) return;
        boolean open = all.lastIndexOf("<coordinates>")
                     > all.lastIndexOf("</coordinates>");
        if (open) append(file, LEG_END + "</Placemark>\n");
    }

    /** 取出航点锚与第一个航段之间的航点 Placemark。 */
    private static List<String> storedWaypoints(File f) {
        List<String> list = new ArrayList<>();
        String s = read(f, Long.MAX_VALUE);
        if (s == null) return list;
        int z = s.indexOf(WPT_MARK);
        if (z < 0) return list;
        z += WPT_MARK.length();
        // The waypoint area ends at the <Placemark> of the first leg, or at the end of the text
        // when no leg exists yet.
        int leg = s.indexOf(LEG_MARK, z);
        int end = leg < 0 ? s.length() : s.lastIndexOf("<Placemark>", leg);
        String part = s.substring(z, end < z ? s.length() : end);
        int p = 0;
        while (true) {
            int ps = part.indexOf("<Placemark>", p);
            if (ps < 0) return list;
            p = part.indexOf("</Placemark>", ps);
            if (p < 0) break;
            // 12 is the length of "</Placemark>". The added "\n" makes each entry match the string
            // waypoint() stored. An unclosed Placemark ends the scan.
            p += 12;
            list.add(part.substring(ps, p) + "\n");
        }
        return list;
    }

    public List<double[][]> liveLegs() {
        // Reads and parses the whole file on every call. After save() or discard() file is null
        // and the list is empty.
        return storedLegs(file);
    }

    /**
     * Takes the first coordinate of each waypoint Placemark. The arrays hold {lon, lat}, in the
     * order parseCoords gives.
     */
    public List<double[]> liveWptPoints() {
        List<double[]> pts = new ArrayList<>();
        for (String s : sessionPoints) {
            int cs = s.indexOf("<coordinates>");
            if (cs < 0) continue;
            int ce = s.indexOf("</coordinates>", cs);
            if (ce < 0) continue;
            double[][] one = parseCoords(s.substring(cs + 13, ce));
            if (one.length > 0) pts.add(one[0]);
        }
        return pts;
    }

    private static List<double[][]> storedLegs(File f) {
        List<double[][]> legs = new ArrayList<>();
        if (f == null) return legs;
        String s = read(f, Long.MAX_VALUE);
        if (s == null) return legs;
        int p = 0;
        while ((p = s.indexOf("<LineString>", p)) >= 0) {
            int gEnd = s.indexOf("</LineString>", p);
            int cs = s.indexOf("<coordinates>", p);
            // A LineString with no coordinates before its closing tag is skipped by moving past
            // "<LineString>", which is 12 characters long.
            if (cs < 0 || (gEnd >= 0 && cs > gEnd)) { p += 12; continue; }
            int ce = s.indexOf("</coordinates>", cs);
            // The leg still being written has neither closing tag, so its coordinates run to the
            // end of the text and it is still drawn.
            if (ce < 0) ce = gEnd >= 0 ? gEnd : s.length();
            double[][] leg = parseCoords(
                    s.substring(Math.min(cs + 13, s.length()), Math.max(ce, 0)));
            if (leg.length > 0) legs.add(leg);
            // Always moves forward by at least 12, so the scan ends even on malformed text.
            p = Math.max(ce, p + 12);
        }
        return legs;
    }

    /** 解析 "经,纬[,高]" 序列，只取经纬。 */
    private static double[][] parseCoords(String s) {
        List<double[]> out = new ArrayList<>();
        // Example: "12.5,41.9,30.0 12.6,42.0" gives {12.5,41.9} and {12.6,42.0}. Tokens with fewer
        // than two fields or a number that cannot be parsed are skipped.
        for (String tok : s.trim().split("\\s+")) {
            if (tok.isEmpty()) continue;
            String[] f = tok.split(",");
            if (f.length < 2) continue;
            try {
                out.add(new double[]{
                        Double.parseDouble(f[0]), Double.parseDouble(f[1])});
            } catch (NumberFormatException ignored) { }
        }
        return out.toArray(new double[0][]);
    }

    private static long getLong(Properties p, String k, long def) {
        // A missing key becomes "", which fails to parse and returns def.
        try { return Long.parseLong(p.getProperty(k, "")); }
        catch (NumberFormatException e) { return def; }
    }

    private static double getDouble(Properties p, String k, double def) {
        try { return Double.parseDouble(p.getProperty(k, "")); }
        catch (NumberFormatException e) { return def; }
    }

    private void feed() {
        // Only the GPS provider is used, at 1000 ms with no minimum distance; add() does its own
        // filtering. Fixes arrive on the main looper. If the request throws, for example without
        // location permission, feeding goes back to false so a later call can try again.
        if (!feedAllowed || feeding || lm == null) return;
        feeding = true;
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                    feeder, main.getLooper());
        } catch (Exception e) { feeding = false; }
    }

    private void stopFeed() {
        if (!feeding) return;
        feeding = false;
        try { lm.removeUpdates(feeder); } catch (Exception ignored) { }
    }

    private void openFeed() {
        // openFeed and closeFeed pair the location request with RecordService.wake and
        // RecordService.sleep. pause() uses only stopFeed.
        feed();
        RecordService.wake(appCtx);
    }

    private void closeFeed() {
        stopFeed();
        RecordService.sleep(appCtx);
    }

    private final LocationListener feeder = new LocationListener() {
        @Override public void onLocationChanged(Location l) {
            // Values the fix lacks become NaN, which add() treats as "skip this check". getTime()
            // is the fix's UTC time.
            add(l.getLatitude(), l.getLongitude(),
                    l.hasAltitude() ? l.getAltitude() : Double.NaN,
                    l.getTime(),
                    l.hasSpeed() ? l.getSpeed() : Float.NaN,
                    l.hasAccuracy() ? l.getAccuracy() : Float.NaN);
        }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
        @Override public void onStatusChanged(String p, int s, Bundle x) { }
    };

    /** 记录一个定位样本；速度、精度为 NaN 时不参与对应判断。 */
    public void add(double lat, double lon, double alt,
                    long utcMillis, float speed, float accuracy) {
        if (out == null || manualPaused) return;
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        // NaN fails both comparisons, so a fix without accuracy is kept. Example: accuracy 150 m
        // is dropped, 80 m is kept.
        if (accuracy >= 0 && accuracy > MAX_ACCURACY_M) return;
        // 滞回：达到进入速度即开始移动；低于离开速度持续超过宽限才视为停下，停下时不记点。
        if (speed >= 0) {
            // Example while moving: speed 0.2 at t=0 s sets stillSince, 0.1 at 10 s is still
            // recorded, and 0.2 at 15 s reaches the 15,000 ms grace, so moving turns false and
            // that sample is dropped. A sample at 0.3 before then resets stillSince. A NaN speed
            // skips this whole block.
            if (moving) {
                if (speed < MOVING_LEAVE_MPS) {
                    if (stillSince == 0) stillSince = utcMillis;
                    if (utcMillis - stillSince >= STANDSTILL_GRACE_MS) {
                        moving = false; stillSince = 0;
                    }
                } else {
                    stillSince = 0;
                }
            } else if (speed >= MOVING_ENTER_MPS) {
                moving = true; stillSince = 0;
            }
            if (!moving) return;
        }

        long last = lastMillis;
        // Example: a fix 2 s after the last accepted one is dropped, and so is one less than 1 m
        // away. Neither check applies to the first point.
        if (last != 0 && utcMillis - last < MIN_INTERVAL_MS) return;
        if (last != 0 && metres(lastLat, lastLon, lat, lon) < MIN_METRES) return;

        // A leg is opened only when a point is actually about to be written, so a pause with no
        // points in between leaves no empty leg.
        if (!segOpen) openSegment();
        // If the write fails, nothing is counted and the previous point stays the reference.
        if (!write(coord(lon, lat, alt) + " \n")) return;

        if (lastMillis != 0) {
            distance += metres(lastLat, lastLon, lat, lon);
            // Only drops are added. Example: altitude 120 m then 115 m adds 5, while 115 m then
            // 120 m adds nothing.
            if (!Double.isNaN(lastAlt) && !Double.isNaN(alt) && alt < lastAlt)
                descent += lastAlt - alt;
        }

        if (startMillis == 0) startMillis = utcMillis;
        if (speed >= 0 && (Float.isNaN(maxSpeed) || speed > maxSpeed))
            maxSpeed = speed;
        lastMillis = utcMillis;
        lastLat = lat;
        lastLon = lon;
        lastAlt = alt;
        points++;
        // The state file is rewritten for every point, so an interrupted session keeps the
        // statistics up to its last point.
        persistState();
        if (listener != null) listener.onPoint(lat, lon);
    }

    private static String coord(double lon, double lat, double alt) {
        // Longitude comes first, as KML requires. Locale.US keeps '.' as the decimal separator.
        // Example: coord(12.5, 41.9, NaN) gives "12.500000,41.900000", with no altitude field.
        String s = num(lon, "%.6f") + "," + num(lat, "%.6f");
        return Double.isNaN(alt) ? s : s + "," + num(alt, "%.1f");
    }

    private static String num(double v, String fmt) {
        return String.format(Locale.US, fmt, v);
    }

    /** XML 转义，并去掉除制表、换行、回车外的控制字符。 */
    static String esc(String s) {
        // Example: "a<b & c" becomes "a&lt;b &amp; c". Characters below 0x20 other than tab, LF
        // and CR are dropped, because XML 1.0 does not allow them.
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') b.append(c);
            }
        }
        return b.toString();
    }

    /** 统计轨迹文件中的点数：GPX 数 trkpt，KML/KMZ 数 LineString 坐标。 */
    public static int countPoints(File f) {
        String name = f.getName().toLowerCase(Locale.US);
        String s;
        // For a KMZ, only the first entry whose name ends in ".kml" is counted, read up to 8 MiB.
        // An archive without one counts as 0.
        if (name.endsWith(".kmz")) {
            ZipInputStream zin = null;
            try {
                zin = new ZipInputStream(new FileInputStream(f));
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    if (e.getName().toLowerCase(Locale.US).endsWith(".kml")) {
                        s = read(zin, 8 * 1024 * 1024);
                        return s == null ? 0 : countCoordinates(s);
                    }
                }
                return 0;
            } catch (IOException e) {
                return 0;
            } finally {
                if (zin != null) {
                    try { zin.close(); } catch (IOException ignored) { }
                }
            }
        } else {
            s = read(f, 8 * 1024 * 1024);
        }
        if (s == null) return 0;
        // Counts "<trkpt" occurrences, moving past 6 characters, which is the length of that text.
        if (name.endsWith(".gpx")) {
            int n = 0;
            for (int p = 0;
                    (p = s.indexOf("<trkpt", p)) >= 0; p += 6) n++;
            return n;
        }
        return countCoordinates(s);
    }

    /**
     * Walks LineStrings the same way storedLegs does, but counts coordinate tokens instead of
     * parsing them.
     */
    private static int countCoordinates(String s) {
        int total = 0;
        int p = 0;
        while ((p = s.indexOf("<LineString>", p)) >= 0) {
            int gEnd = s.indexOf("</LineString>", p);
            int cs = s.indexOf("<coordinates>", p);
            if (cs < 0 || (gEnd >= 0 && cs > gEnd)) { p += 12; continue; }
            int ce = s.indexOf("</coordinates>", cs);
            if (ce < 0) ce = gEnd >= 0 ? gEnd : s.length();
            total += tokens(s.substring(Math.min(cs + 13, s.length()),
                    Math.max(ce, 0)));
            p = Math.max(ce, p + 12);
        }
        return total;
    }

    /**
     * Example: " a b\nc " counts 3 runs of non-whitespace characters.
     */
    private static int tokens(String s) {
        int n = 0, i = 0;
        while (i < s.length()) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) break;
            n++;
            while (i < s.length() && !Character.isWhitespace(s.charAt(i))) i++;
        }
        return n;
    }

    /** Equirectangular approximation. */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        // The longitude difference is scaled by the cosine of the mean latitude, the two
        // differences are combined as a plane distance, and the result is multiplied by 6,371,000
        // m. Example: 0.00001° of latitude is about 1.11 m, just above MIN_METRES.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1)
                * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.sqrt(dLat * dLat + dLon * dLon) * 6_371_000;
    }
}

/*
 * Shows a full-screen browser over the tracks directory and keeps the folder being viewed in
 * `dir`. The constructor builds a header, a path label, action buttons and a scrolling list, then
 * calls refresh(), which rebuilds the rows for `dir`. On each refresh every track file is parsed
 * once into a Doc by regex scanning of GPX, KML or the first KML inside a KMZ. That Doc holds the
 * text, waypoints, line segments and total length, and it feeds the row summary, the distance sort
 * and the item menu. Menu actions work on disk and then toast, and all but share call refresh() so
 * the list matches disk again; imported() takes the file picker's result the same way.
 */
package com.cyvorix.nuc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 「数据管理」覆盖页：轨迹目录（{@link TrackRecorder#tracksDir}）里的子文件夹与轨迹文件
 * （名称、日期、点数、距离），进出文件夹、排序、新建文件夹、从系统文件选择器导入；
 * 每项可改名、移动、复制、删除、分享，有点位的文件列出点位（描述里的照片内嵌显示）并可引导；
 * 点位与路径可存入 {@link KmlLibrary} 合集。底色由宿主给。
 */
public class DataManager extends LinearLayout {

    /** 宿主：文件选择器、引导、离线地图与关闭都经 MainActivity。 */
    public interface Host {
        /**
         * Wired to the import button; imported() is the method here that turns a picker result
         * into files in the current folder.
         */
        void pickFiles();
        void guide(double lat, double lon, String name);
        void openMaps();
        void close();
    }

    private static final int INK = 0xFF001430;
    private static final int DIM = 0xFF8A939C;
    /**
     * These values double as indexes into the chooseSort dialog's items (name, time, distance), so
     * their order must match that list.
     */
    private static final int SORT_NAME = 0, SORT_TIME = 1, SORT_DIST = 2;
    /** 读轨迹文本的上限（与 countPoints 相同）。 */
    private static final int CAP = 8 * 1024 * 1024;

    /**
     * Reluctant groups with DOTALL let a match span lines but stop at the first closing tag, so
     * consecutive placemarks come out one per find().
     */
    private static final Pattern PLACEMARK = Pattern.compile("<Placemark[^>]*>(.*?)</Placemark>", Pattern.DOTALL);
    /**
     * Captures only the first coordinates block after each LineString opening tag within a
     * placemark's body.
     */
    private static final Pattern LINE = Pattern.compile("<LineString[^>]*>.*?<coordinates>(.*?)</coordinates>", Pattern.DOTALL);
    /**
     * Group 1 is the attribute text holding lat and lon, and group 2 is the body holding name and
     * desc; \b keeps longer tag names starting with "wpt" from matching.
     */
    private static final Pattern WPT = Pattern.compile("<wpt\\b([^>]*)>(.*?)</wpt>", Pattern.DOTALL);
    private static final Pattern TRKSEG = Pattern.compile("<trkseg>(.*?)</trkseg>", Pattern.DOTALL);
    /**
     * Only the opening tag is matched because lat and lon live in its attributes, so both
     * self-closing and paired trkpt elements are found.
     */
    private static final Pattern TRKPT = Pattern.compile("<trkpt\\b([^>]*)>");

    private final Activity activity;
    private final Host host;
    private final File root;
    /**
     * Current folder: always root or a folder reached from it by tapping rows, and back() climbs
     * only until it equals root again.
     */
    private File dir;
    /**
     * Defaults to newest first.
     */
    private int sort = SORT_TIME;
    private final TextView path;
    /**
     * Emptied and refilled by every refresh().
     */
    private final LinearLayout list;

    public DataManager(Activity activity, Host host) {
        super(activity);
        this.activity = activity;
        this.host = host;
        root = TrackRecorder.tracksDir(activity);
        // Makes sure the tracks directory exists before the first listing.
        root.mkdirs();
        dir = root;
        setOrientation(VERTICAL);
        addView(header(), new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(16), dp(4), dp(16), dp(20));
        path = text(body, "");
        path.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout actions = new LinearLayout(activity);
        button(actions, activity.getString(R.string.dm_import), host::pickFiles);
        button(actions, activity.getString(R.string.dm_new_folder), this::newFolder);
        button(actions, "离线地图", host::openMaps);
        body.addView(actions);
        list = new LinearLayout(activity);
        list.setOrientation(VERTICAL);
        body.addView(list);
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(0xFFFFFFFF);
        scroll.addView(body, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll area take all space below the 56dp header.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        refresh();
    }

    // ── 列表 ──

    /** 重读当前文件夹：文件夹在前，再按所选方式排文件。 */
    public void refresh() {
        // At root the label is just the root name; deeper it appends the path relative to root.
        String rel = dir.equals(root) ? "" : " / " + TrackStore.relative(root, dir);
        path.setText(activity.getString(R.string.dm_root) + rel);
        list.removeAllViews();
        // Folders pass except the photo folder, which is hidden only at root level (a same-named
        // folder deeper stays visible); files pass only if TrackStore.isTrack accepts them.
        File[] fs = dir.listFiles(f -> f.isDirectory()
                ? !(dir.equals(root) && f.getName().equals(PointPhoto.DIR)) : TrackStore.isTrack(f));
        // listFiles gives null on an I/O error, which is shown the same way as an empty folder.
        if (fs == null || fs.length == 0) {
            text(list, activity.getString(R.string.dm_empty)).setTextColor(DIM);
            return;
        }
        // Each file is parsed once here, reading up to CAP bytes, because both the distance
        // comparator and the row summary need the result; folders get no entry.
        Map<File, Doc> docs = new HashMap<>();
        for (File f : fs) if (f.isFile()) docs.put(f, Doc.of(f));
        // Folders always sort first. Time sorts newest first, distance sorts longest first, and
        // name sorts ignore case. Two folders under the distance sort fall through to the name
        // order, because they have no Doc to compare; e.g. folders "b" and "A" give "A" then "b".
        Arrays.sort(fs, (a, b) -> {
            if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
            if (sort == SORT_TIME) return Long.compare(b.lastModified(), a.lastModified());
            if (sort == SORT_DIST && a.isFile()) return Double.compare(docs.get(b).metres, docs.get(a).metres);
            return a.getName().compareToIgnoreCase(b.getName());
        });
        // A null Doc is how row() tells a folder from a file.
        for (File f : fs) row(f, docs.get(f));
    }

    /**
     * Builds one row: folders get an icon plus entry count and date, files get a coloured dot plus
     * date, point count and length.
     */
    private void row(File f, Doc d) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        row.setContentDescription(f.getName());
        View icon;
        String info;
        if (d == null) {
            ImageView folder = new ImageView(activity);
            folder.setImageResource(R.drawable.lc_folder);
            icon = folder;
            // Counts every entry in the folder, including files the list filter would hide; null
            // counts as zero.
            String[] in = f.list();
            info = activity.getString(R.string.dm_folder_row, in == null ? 0 : in.length) + " · " + date(f.lastModified());
        } else {
            // 轨迹的颜色取自文件里的样式。
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(TrackStyle.parse(d.text).color);
            icon = new View(activity);
            icon.setBackground(dot);
            // The point count comes from TrackRecorder.countPoints, which reads the file
            // separately from the Doc.
            info = date(f.lastModified()) + " · " + TrackRecorder.countPoints(f) + " 点 · " + distance(d.metres);
        }
        LayoutParams ip = new LayoutParams(dp(24), dp(24));
        ip.rightMargin = dp(12);
        row.addView(icon, ip);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(VERTICAL);
        text(texts, f.getName()).setTextSize(16);
        text(texts, info).setTextColor(DIM);
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ImageView more = new ImageView(activity);
        more.setImageResource(R.drawable.ic_more_vert);
        more.setColorFilter(INK, PorterDuff.Mode.SRC_IN);
        more.setContentDescription(activity.getString(R.string.dm_menu));
        // Folders also get the menu, which then offers only rename, move and delete.
        more.setOnClickListener(v -> menu(f, d));
        row.addView(more, new LayoutParams(dp(36), dp(36)));
        // Tapping a file opens its menu; tapping a folder enters it and lists it.
        row.setOnClickListener(v -> {
            if (d != null) {
                menu(f, d);
                return;
            }
            dir = f;
            refresh();
        });
        list.addView(row);
    }

    /** 返回：子文件夹里回到上一层，根目录里关闭页面。 */
    private void back() {
        if (dir.equals(root)) {
            host.close();
            return;
        }
        // dir only ever descends from root, so walking up parents reaches root again.
        dir = dir.getParentFile();
        refresh();
    }

    private void chooseSort() {
        String[] items = {activity.getString(R.string.dm_sort_name), activity.getString(R.string.dm_sort_time),
                activity.getString(R.string.dm_sort_distance)};
        new AlertDialog.Builder(activity).setTitle(R.string.dm_sort)
                .setSingleChoiceItems(items, sort, (dlg, i) -> {
                    sort = i;
                    dlg.dismiss();
                    refresh();
                }).show();
    }

    private void newFolder() {
        EditText name = new EditText(activity);
        name.setHint(R.string.dm_folder_name);
        ask(R.string.dm_new_folder, name, () -> {
            // An empty cleaned name reports failure, an existing name reports it is taken, and a
            // failed mkdir also reports failure; the list is refreshed in every case.
            String n = TrackStore.clean(name.getText().toString());
            File d = new File(dir, n);
            if (!n.isEmpty() && d.exists()) toast(R.string.dm_name_taken);
            else toast(!n.isEmpty() && d.mkdir() ? R.string.dm_created : R.string.dm_create_failed);
            refresh();
        });
    }

    // ── 每一项 ──

    private void menu(File f, Doc d) {
        // Labels and actions are kept in parallel lists so the index the dialog returns picks the
        // matching action.
        List<String> items = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        item(items, acts, activity.getString(R.string.dm_rename), () -> rename(f));
        item(items, acts, activity.getString(R.string.dm_move_to), () -> chooseFolder(R.string.dm_move_to, f, to -> move(f, to, false)));
        if (d != null) {
            item(items, acts, activity.getString(R.string.dm_copy_to), () -> chooseFolder(R.string.dm_copy_to, f, to -> move(f, to, true)));
            item(items, acts, activity.getString(R.string.dm_export), () -> share(f, d));
            // Points and the save-to-library entry appear only when the file actually has
            // waypoints or segments.
            if (!d.points.isEmpty()) item(items, acts, "点位（" + d.points.size() + "）", () -> points(f, d));
            if (!d.legs.isEmpty()) item(items, acts, "存入路径合集", () -> saveTrack(f, d));
        }
        item(items, acts, activity.getString(R.string.dm_delete), () -> delete(f));
        new AlertDialog.Builder(activity).setTitle(f.getName())
                .setItems(items.toArray(new String[0]), (dlg, i) -> acts.get(i).run())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private static void item(List<String> items, List<Runnable> acts, String label, Runnable act) {
        items.add(label);
        acts.add(act);
    }

    private void rename(File f) {
        // The extension, including its dot, is kept out of the edit field and put back on, e.g.
        // "walk.gpx" shows "walk" and "hike" becomes "hike.gpx"; folders have no extension.
        String ext = f.isDirectory() ? "" : f.getName().substring(f.getName().lastIndexOf('.'));
        EditText name = new EditText(activity);
        name.setText(f.getName().substring(0, f.getName().length() - ext.length()));
        ask(R.string.dm_rename, name, () -> {
            String n = TrackStore.clean(name.getText().toString());
            File to = new File(f.getParentFile(), n + ext);
            // Refuses to overwrite an existing name; an empty cleaned name or a failed renameTo
            // shows the failure toast.
            if (!n.isEmpty() && to.exists()) toast(R.string.dm_name_taken);
            else toast(!n.isEmpty() && f.renameTo(to) ? R.string.dm_renamed : R.string.dm_rename_failed);
            refresh();
        });
    }

    /** 选一个目标文件夹（根目录与其下各层，被移动的文件夹本身除外）。 */
    private void chooseFolder(int title, File item, Consumer<File> then) {
        List<File> dirs = new ArrayList<>();
        // Index 0 is root, labelled with the root string; the other entries show their path
        // relative to root.
        dirs.add(root);
        // The recursion never descends into the skipped item, so a folder's own subfolders are
        // also left out and it cannot be moved into itself.
        folders(root, item, dirs);
        String[] names = new String[dirs.size()];
        names[0] = activity.getString(R.string.dm_root);
        for (int i = 1; i < names.length; i++) names[i] = TrackStore.relative(root, dirs.get(i));
        new AlertDialog.Builder(activity).setTitle(title)
                .setItems(names, (dlg, i) -> then.accept(dirs.get(i)))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void folders(File d, File skip, List<File> out) {
        File[] fs = d.listFiles(File::isDirectory);
        if (fs == null) return;
        // Sorting by path name and adding each folder before recursing gives a depth-first list in
        // which parents come before their children.
        Arrays.sort(fs);
        for (File f : fs) {
            // Hides the photo folder at root level, the same way refresh() does.
            if (f.equals(skip) || (d.equals(root) && f.getName().equals(PointPhoto.DIR))) continue;
            out.add(f);
            folders(f, skip, out);
        }
    }

    private void move(File f, File to, boolean copy) {
        File dest = new File(to, f.getName());
        // Never overwrites: moving an item into the folder it already sits in also hits this
        // check, because the destination is the item itself.
        if (dest.exists()) {
            toast(R.string.dm_name_taken);
            return;
        }
        boolean ok;
        try {
            // Copy is offered only for files; Files.copy throws on failure, so reaching the next
            // line after a copy means it worked.
            if (copy) Files.copy(f.toPath(), dest.toPath());
            // For a move the result is whatever renameTo reports.
            ok = copy || f.renameTo(dest);
        } catch (IOException e) {
            ok = false;
        }
        toast(!ok ? R.string.dm_move_failed : copy ? R.string.dm_copied : R.string.dm_moved);
        refresh();
    }

    private void delete(File f) {
        new AlertDialog.Builder(activity).setTitle(R.string.dm_delete_title)
                .setMessage(activity.getString(R.string.dm_delete_msg, f.getName()))
                .setPositiveButton(R.string.dm_delete, (dlg, w) -> {
                    toast(remove(f) ? R.string.dm_deleted : R.string.dm_delete_failed);
                    refresh();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Deletes children depth-first before the folder itself; only the top-level result is
     * returned, so any child left behind makes the folder's delete fail and the whole delete is
     * reported as failed.
     */
    private static boolean remove(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) remove(c);
        return f.delete();
    }

    /** 分享：带照片的 KML 先打成 KMZ 放进分享缓存，经 TracksProvider 授权读取。 */
    private void share(File f, Doc d) {
        File shareRoot = activity.getCacheDir();
        // Only KML files are packed into a KMZ in the cache share folder, along with the file's
        // own folder; other files, or a KML whose pack returns null, are shared as they are.
        File kmz = f.getName().toLowerCase(Locale.US).endsWith(".kml")
                ? KmzExport.pack(f, d.text, f.getParentFile(), new File(shareRoot, TracksProvider.SHARE_DIR)) : null;
        // The URI is built against the root that holds the shared file: the cache directory for a
        // packed KMZ, the tracks root otherwise.
        Uri uri = kmz != null ? TracksProvider.uriFor(shareRoot, kmz) : TracksProvider.uriFor(root, f);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(TracksProvider.mimeOf(kmz != null ? kmz.getName() : f.getName()))
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // If no app can handle the share, a failure toast is shown instead of crashing.
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.dm_export)));
        } catch (ActivityNotFoundException e) {
            toast(R.string.dm_share_failed);
        }
    }

    private void points(File f, Doc d) {
        String[] names = new String[d.points.size()];
        // The names array keeps the same order as d.points, so the tapped index picks the matching
        // point.
        for (int i = 0; i < names.length; i++) names[i] = d.points.get(i).name;
        new AlertDialog.Builder(activity).setTitle(f.getName())
                .setItems(names, (dlg, i) -> point(f, d.points.get(i)))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** 一个点位：坐标与描述（照片内嵌），可引导或存入点位合集。 */
    private void point(File f, Pt p) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        // Locale.US keeps a dot as the decimal separator whatever the device language.
        text(form, String.format(Locale.US, "%s %.6f  %s %.6f", activity.getString(R.string.lbl_lat), p.lat,
                activity.getString(R.string.lbl_lon), p.lon));
        // The HTML with photos inlined is computed even for an empty description because the
        // library entry below stores it too.
        String html = PhotoInline.apply(f, p.desc, f.getParentFile());
        // A WebView is added only when there is a description to show.
        if (!p.desc.isEmpty()) {
            WebView web = new WebView(activity);
            web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            form.addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, dp(240)));
        }
        // The library entry is a KML Point placemark with its name and description escaped, and
        // its coordinates written lon,lat.
        new AlertDialog.Builder(activity).setTitle(p.name).setView(form)
                .setPositiveButton("引导", (dlg, w) -> host.guide(p.lat, p.lon, p.name))
                .setNeutralButton("存入点位合集", (dlg, w) -> library(KmlLibrary.POINTS_FILE, KmlLibrary.POINTS_COLOR,
                        "<Placemark>\n<name>" + TrackRecorder.esc(p.name) + "</name>\n<description>"
                                + TrackRecorder.esc(html) + "</description>\n<Point><coordinates>"
                                + coord(p.lon, p.lat) + "</coordinates></Point>\n</Placemark>\n"))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** 把文件里的轨迹（含样式）作为一个 Placemark 存入路径合集。 */
    private void saveTrack(File f, Doc d) {
        // Reuses the file's own style so the library copy keeps its colour and width.
        TrackStyle st = TrackStyle.parse(d.text);
        StringBuilder k = new StringBuilder("<Placemark>\n<name>")
                .append(TrackRecorder.esc(f.getName().substring(0, f.getName().lastIndexOf('.'))))
                .append("</name>\n<Style><LineStyle><color>")
                .append(String.format(Locale.US, "ff%02x%02x%02x", st.color & 0xff, (st.color >> 8) & 0xff,
                        (st.color >> 16) & 0xff))
                .append("</color><width>").append(st.width).append("</width></LineStyle></Style>\n<MultiGeometry>\n");
        // Each segment becomes one LineString inside the MultiGeometry; leg points are already
        // stored lon,lat.
        for (List<double[]> leg : d.legs) {
            k.append("<LineString><tessellate>1</tessellate><coordinates>");
            for (double[] c : leg) k.append(coord(c[0], c[1])).append(' ');
            k.append("</coordinates></LineString>\n");
        }
        library(KmlLibrary.PATHS_FILE, KmlLibrary.PATHS_COLOR, k.append("</MultiGeometry>\n</Placemark>\n").toString());
    }

    private void library(String file, String color, String kml) {
        boolean ok = new KmlLibrary(activity, file, color).add(kml);
        // Drops the last four characters of the library file name, such as a ".kml" extension, for
        // the message.
        toast(ok ? activity.getString(R.string.dm_saved_lib, file.substring(0, file.length() - 4))
                : activity.getString(R.string.dm_save_failed));
        refresh();
    }

    /**
     * Lon first, as KML coordinates require, with six decimals and a dot separator.
     */
    private static String coord(double lon, double lat) {
        return String.format(Locale.US, "%.6f,%.6f", lon, lat);
    }

    // ── 导入 ──

    /** 文件选择器的结果：选中的一个或多个文件导入当前文件夹。 */
    void imported(int result, Intent data) {
        // A cancelled picker does nothing.
        if (result != Activity.RESULT_OK) return;
        List<Uri> uris = new ArrayList<>();
        // A multi-select result arrives as ClipData; a single pick only as getData().
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data != null && data.getData() != null) uris.add(data.getData());
        // n[0] counts files imported and n[1] counts failures, as the messages below use them.
        int[] n = TrackImport.from(activity, uris, dir);
        // An empty selection reports "none" rather than a failure.
        if (uris.isEmpty()) toast(R.string.imp_none);
        else if (n[0] == 0) toast(R.string.imp_failed);
        else if (n[1] > 0) toast(activity.getString(R.string.imp_partial, n[0], n[1]));
        else toast(activity.getString(R.string.imp_done, n[0]));
        refresh();
    }

    // ── 读轨迹文件 ──

    /** 一个点位。 */
    static final class Pt {
        /**
         * Name and description are empty strings when the tags are missing.
         */
        final String name, desc;
        /**
         * Plain degrees.
         */
        final double lat, lon;

        Pt(String name, String desc, double lat, double lon) {
            this.name = name;
            this.desc = desc;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /** 一个轨迹文件（KMZ 里的 KML、KML 或 GPX）的文本、点位、轨迹段与长度。 */
    static final class Doc {
        /**
         * Stays empty when the file cannot be read, which leaves points and legs empty too.
         */
        String text = "";
        final List<Pt> points = new ArrayList<>();
        /** 每段是一串 {经, 纬}。 */
        final List<List<double[]>> legs = new ArrayList<>();
        /**
         * Sum of all leg lengths in metres.
         */
        double metres;

        /**
         * GPX is read from wpt and trkseg elements only and returns early; anything else is
         * treated as KML, and the KMZ case is already resolved to its KML text by read(). Track
         * points are stored {lon, lat} to match the KML order. A KML placemark can yield both a
         * point and segments.
         */
        static Doc of(File f) {
            Doc d = new Doc();
            d.text = read(f);
            if (f.getName().toLowerCase(Locale.US).endsWith(".gpx")) {
                for (Matcher m = WPT.matcher(d.text); m.find(); ) {
                    double[] ll = latLon(m.group(1));
                    if (ll != null) d.points.add(new Pt(tag(m.group(2), "name"), tag(m.group(2), "desc"), ll[0], ll[1]));
                }
                for (Matcher m = TRKSEG.matcher(d.text); m.find(); ) {
                    List<double[]> leg = new ArrayList<>();
                    for (Matcher p = TRKPT.matcher(m.group(1)); p.find(); ) {
                        double[] ll = latLon(p.group(1));
                        if (ll != null) leg.add(new double[]{ll[1], ll[0]});
                    }
                    d.leg(leg);
                }
                return d;
            }
            for (Matcher m = PLACEMARK.matcher(d.text); m.find(); ) {
                String pm = m.group(1);
                int pt = pm.indexOf("<Point");
                if (pt >= 0) {
                    // Searching from the Point tag on picks the point's own coordinates rather
                    // than an earlier block in the same placemark.
                    List<double[]> c = coords(tag(pm.substring(pt), "coordinates"));
                    // Only the first coordinate is used, swapped from KML's lon,lat into Pt's lat,
                    // lon.
                    if (!c.isEmpty()) d.points.add(new Pt(tag(pm, "name"), tag(pm, "description"), c.get(0)[1], c.get(0)[0]));
                }
                for (Matcher l = LINE.matcher(pm); l.find(); ) d.leg(coords(l.group(1)));
            }
            return d;
        }

        private void leg(List<double[]> leg) {
            // Segments with fewer than two points are dropped and add no distance.
            if (leg.size() < 2) return;
            legs.add(leg);
            for (int i = 1; i < leg.size(); i++) metres += metres(leg.get(i - 1), leg.get(i));
        }

        /** 两点 {经, 纬} 间的大圆距离（米）。 */
        private static double metres(double[] a, double[] b) {
            // Haversine formula with 6,371,000 m as the Earth's mean radius. For example, 0.001°
            // of latitude along one meridian gives about 111 m.
            double p1 = Math.toRadians(a[1]), p2 = Math.toRadians(b[1]);
            double dp = p2 - p1, dl = Math.toRadians(b[0] - a[0]);
            double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
            // Clamping to 1 keeps rounding from passing asin a value just above 1, which would
            // give NaN.
            return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
        }

        /**
         * Tokens are whitespace-separated "lon,lat[,alt]"; altitude is ignored, and short or
         * non-numeric tokens are skipped. An empty string splits to a single empty token and
         * yields an empty list.
         */
        private static List<double[]> coords(String s) {
            List<double[]> out = new ArrayList<>();
            for (String tok : s.trim().split("\\s+")) {
                String[] f = tok.split(",");
                if (f.length < 2) continue;
                try {
                    out.add(new double[]{Double.parseDouble(f[0]), Double.parseDouble(f[1])});
                } catch (NumberFormatException ignored) {
                    // 坏坐标跳过
                }
            }
            return out;
        }

        /**
         * Returns {lat, lon}, or null if either attribute is missing or not a number; a missing
         * one reaches parseDouble as null and its exception is caught too.
         */
        private static double[] latLon(String attrs) {
            String lat = attr(attrs, "lat"), lon = attr(attrs, "lon");
            try {
                return new double[]{Double.parseDouble(lat), Double.parseDouble(lon)};
            } catch (RuntimeException e) {
                return null;
            }
        }

        private static String attr(String attrs, String name) {
            // \b keeps e.g. "lat" from matching inside a longer attribute name; either quote
            // character is accepted.
            Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(attrs);
            return m.find() ? m.group(1) : null;
        }

        /** 第一个 &lt;name&gt; 元素的文本，去掉 CDATA、还原转义；没有时为空串。 */
        private static String tag(String xml, String name) {
            // Only the bare tag without attributes is found; a tag carrying attributes yields "".
            int s = xml.indexOf("<" + name + ">");
            int e = s < 0 ? -1 : xml.indexOf("</" + name + ">", s);
            if (e < 0) return "";
            // Skips the opening tag, whose length is the name plus "<" and ">".
            String v = xml.substring(s + name.length() + 2, e).trim();
            // CDATA content is returned as is, without unescaping.
            if (v.startsWith("<![CDATA[") && v.endsWith("]]>")) return v.substring(9, v.length() - 3);
            // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
            return v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&");
        }

        private static String read(File f) {
            try (InputStream in = new FileInputStream(f)) {
                // Non-KMZ files are read whole as text; from a KMZ only the first entry ending in
                // .kml is read, and a KMZ without one gives "".
                if (!f.getName().toLowerCase(Locale.US).endsWith(".kmz")) return text(in);
                ZipInputStream z = new ZipInputStream(in);
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    if (e.getName().toLowerCase(Locale.US).endsWith(".kml")) return text(z);
                }
            } catch (IOException ignored) {
                // 读不了的文件当作空文件
            }
            return "";
        }

        private static String text(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The size check runs before each read, so the result can exceed CAP by up to one
            // 8192-byte buffer.
            for (int n; b.size() < CAP && (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }

    // ── 小部件 ──

    private String distance(double m) {
        // Below 1000 m it shows whole metres, e.g. 412.6 → 413; at 1000 m or more it passes
        // kilometres, e.g. 1534 → 1.534.
        return m < 1000 ? activity.getString(R.string.dm_dist_m, Math.round(m))
                : activity.getString(R.string.dm_dist_km, m / 1000);
    }

    /**
     * Today and yesterday show the time; other dates in the same year show month and day; older
     * ones show year and month.
     */
    private String date(long t) {
        Calendar c = Calendar.getInstance(), now = Calendar.getInstance();
        c.setTimeInMillis(t);
        String hm = String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        if (sameDay(c, now)) return activity.getString(R.string.dm_today, hm);
        now.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(c, now)) return activity.getString(R.string.dm_yesterday, hm);
        if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return activity.getString(R.string.dm_date_md, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        }
        return activity.getString(R.string.dm_date_ym, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** 带一个输入框的确定/取消对话框。 */
    private void ask(int title, EditText field, Runnable ok) {
        // Single line, so Enter cannot add line breaks to a file or folder name.
        field.setSingleLine(true);
        LinearLayout form = new LinearLayout(activity);
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        form.addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(activity).setTitle(title).setView(form)
                .setPositiveButton(R.string.btn_ok, (dlg, w) -> ok.run())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Adds the view to the parent first and returns it for further styling.
     */
    private TextView text(LinearLayout parent, String s) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextColor(INK);
        t.setPadding(0, dp(2), 0, dp(2));
        parent.addView(t);
        return t;
    }

    private void button(LinearLayout parent, String label, Runnable click) {
        Button b = new Button(activity);
        b.setAllCaps(false);
        b.setText(label);
        b.setOnClickListener(v -> click.run());
        parent.addView(b);
    }

    private void toast(int res) { toast(activity.getString(res)); }

    private void toast(String msg) { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show(); }

    private View header() {
        // The header's back arrow goes through back(), so it leaves a subfolder before closing the
        // page.
        LinearLayout row = PageHeader.create(activity, activity.getString(R.string.dm_title), this::back);
        row.addView(icon(R.drawable.lc_sort, activity.getString(R.string.dm_sort), this::chooseSort),
                new LayoutParams(dp(48), dp(48)));
        return row;
    }

    private ImageView icon(int res, String label, Runnable click) {
        ImageView v = new ImageView(activity);
        v.setImageResource(res);
        v.setColorFilter(INK, PorterDuff.Mode.SRC_IN);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setPadding(dp(14), dp(14), dp(14), dp(14));
        v.setContentDescription(label);
        v.setOnClickListener(x -> click.run());
        return v;
    }

    private int dp(float v) {
        // Converts dp to pixels using the screen density, rounded to whole pixels.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

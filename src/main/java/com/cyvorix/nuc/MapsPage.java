package com.cyvorix.nuc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 「离线地图」覆盖页：已安装的离线包（{@link OfflineMaps#list}：名称、大小、删除、选作地图底图），
 * 以及从下载清单安装：取清单、列出其中的包与各自的问题、哪些已经装好（{@link PackArchive#installed}）。
 * 下载在后台线程（{@link PackCatalog#download}，可取消），放到文件根下的 dest，按 after 依次解压、
 * 导入轨迹目录、删源、刷新地图，最后写安装标记（{@link PackArchive#mark}）。底色由宿主给。
 */
public class MapsPage extends LinearLayout {

    public interface OnClose { void onClose(); }

    private static final String PREFS = "offline_maps";
    private static final String K_SHOWN = "shown", K_CATALOG = "catalog";
    private static final int INK = 0xFF001430;
    private static final int DIM = 0xFF8A939C;
    private static final int WARN = 0xFFD50000;
    private static final int OK = 0xFF4CAF50;

    /** 同一时间只下载一个包（页面关掉再打开也算）。 */
    private static volatile boolean busy;

    private final Activity activity;
    private final Runnable reloadMap;
    private final SharedPreferences prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final LinearLayout installed, packs;
    private final EditText address;
    private final TextView status;
    private final Button cancel;
    private volatile boolean cancelled;
    private List<PackCatalog.Pack> catalog;
    private OnClose closeListener;

    public MapsPage(Activity activity, Runnable reloadMap) {
        super(activity);
        this.activity = activity;
        this.reloadMap = reloadMap;
        prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        setOrientation(VERTICAL);
        addView(header(), new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(16), dp(4), dp(16), dp(20));
        section(body, "已安装");
        installed = column(body);
        section(body, "从清单下载");
        address = new EditText(activity);
        address.setSingleLine(true);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setHint("清单地址（http:// 或 https://）");
        address.setText(prefs.getString(K_CATALOG, ""));
        body.addView(address);
        LinearLayout actions = new LinearLayout(activity);
        button(actions, "获取清单", this::fetch);
        cancel = button(actions, "取消下载", () -> cancelled = true);
        cancel.setVisibility(busy ? VISIBLE : GONE);
        body.addView(actions);
        status = text(body, "");
        packs = column(body);
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(0xFFFFFFFF);
        scroll.addView(body, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        refresh();
    }

    public void setOnClose(OnClose l) { closeListener = l; }

    /** 地图显示的 .mbtiles 包：选过且还在的那个，否则第一个；没有时为 null。 */
    static String shown(Context c) {
        String chosen = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_SHOWN, "");
        String first = null;
        for (OfflineMaps.Pack p : OfflineMaps.list(c)) {
            if (!p.name.toLowerCase(Locale.US).endsWith(OfflineMaps.EXT_MB)) continue;
            if (p.name.equals(chosen)) return chosen;
            if (first == null) first = p.name;
        }
        return first;
    }

    // ── 已安装 ──

    private void refresh() {
        installed.removeAllViews();
        String shown = shown(activity);
        List<OfflineMaps.Pack> list = OfflineMaps.list(activity);
        if (list.isEmpty()) text(installed, "还没有离线包").setTextColor(DIM);
        for (OfflineMaps.Pack p : list) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setContentDescription(p.name);
            // 只有 .mbtiles 能画在地图上，选中的那个就是地图的底图。
            RadioButton pick = new RadioButton(activity);
            pick.setText(p.name + "  " + size(p.size));
            pick.setTextColor(INK);
            pick.setChecked(p.name.equals(shown));
            pick.setEnabled(p.name.toLowerCase(Locale.US).endsWith(OfflineMaps.EXT_MB));
            pick.setOnClickListener(v -> {
                prefs.edit().putString(K_SHOWN, p.name).apply();
                reloadMap.run();
                refresh();
            });
            row.addView(pick, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            button(row, activity.getString(R.string.dm_delete), () -> delete(p.name));
            installed.addView(row);
        }
        showCatalog();
    }

    private void delete(String name) {
        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.ml_delete, name))
                .setPositiveButton(R.string.dm_delete, (d, w) -> {
                    File f = OfflineMaps.resolve(activity, name);
                    if (f == null || !f.delete()) toast(activity.getString(R.string.dm_delete_failed));
                    reloadMap.run();
                    refresh();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    // ── 清单 ──

    private void fetch() {
        String url = address.getText().toString().trim();
        prefs.edit().putString(K_CATALOG, url).apply();
        Uri u = Uri.parse(url);
        if (!("http".equals(u.getScheme()) || "https".equals(u.getScheme())) || TextUtils.isEmpty(u.getHost())) {
            status.setText(R.string.ml_bad_link);
            return;
        }
        catalog = null;
        showCatalog();
        status.setText("");
        new Thread(() -> {
            String xml = PackCatalog.get(url, 15_000, 30_000);
            List<PackCatalog.Pack> got = xml == null ? null : PackCatalog.parse(xml);
            ui.post(() -> {
                if (got == null) status.setText(R.string.ml_fetch_failed);
                else if (got.isEmpty()) status.setText(R.string.ml_no_packs);
                else {
                    catalog = got;
                    if (showCatalog()) status.setText(R.string.ml_all_here);
                }
            });
        }, "pack-catalog").start();
    }

    /** 列出清单里的包；能装的都已装好时返回 true。 */
    private boolean showCatalog() {
        packs.removeAllViews();
        if (catalog == null) return false;
        boolean open = false, here = false;
        for (PackCatalog.Pack p : catalog) {
            boolean done = installed(p);
            open |= p.problem == null && !done;
            here |= done;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setContentDescription(p.name);
            LinearLayout texts = column(row);
            texts.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            text(texts, p.name).setTypeface(Typeface.DEFAULT_BOLD);
            String about = (p.desc.isEmpty() ? "" : p.desc + " · ") + (p.size > 0 ? size(p.size) : p.dest);
            text(texts, about).setTextColor(DIM);
            if (p.problem != null) text(texts, p.problem).setTextColor(WARN);
            else if (done) text(texts, "已安装").setTextColor(OK);
            button(row, "安装", () -> startInstall(p)).setEnabled(p.problem == null && !done);
            packs.addView(row);
        }
        return here && !open;
    }

    private boolean installed(PackCatalog.Pack p) {
        return PackArchive.installed(new File(OfflineMaps.root(activity), p.dir), p.file);
    }

    // ── 下载与安装 ──

    private void startInstall(PackCatalog.Pack p) {
        if (busy) {
            toast(activity.getString(R.string.pack_busy));
            return;
        }
        File dir = PackArchive.subdir(OfflineMaps.root(activity), p.dir);
        File dest = PackArchive.file(dir, p.file);
        if (dest == null) {
            toast(activity.getString(R.string.pack_bad_name));
            return;
        }
        busy = true;
        cancelled = false;
        cancel.setVisibility(VISIBLE);
        status.setText(activity.getString(R.string.ml_starting, p.name));
        new Thread(() -> {
            boolean ok = install(p, dir, dest);
            ui.post(() -> {
                busy = false;
                cancel.setVisibility(GONE);
                String msg = activity.getString(ok ? R.string.ml_done : R.string.ml_failed, p.name);
                status.setText(msg);
                toast(msg);
                refresh();
            });
        }, "pack-download").start();
    }

    /** 后台线程：下载，再按 after 的顺序执行各动作，最后写安装标记。 */
    private boolean install(PackCatalog.Pack p, File dir, File dest) {
        PackCatalog.Cancel stop = () -> cancelled;
        boolean got = PackCatalog.download(p.source, dest, (done, total) -> say(activity.getString(
                R.string.ml_downloading, p.name, total > 0 ? done * 100 / total + "%" : size(done))), stop, p.timeoutMs);
        if (!got) return false;
        List<String> names = new ArrayList<>();
        boolean imported = false;
        for (String a : p.after) {
            if (PackCatalog.ACT_EXTRACT.equals(a)) {
                say(activity.getString(R.string.ml_unzip, p.name));
                List<String> out = PackArchive.extract(dest, dir, null, stop);
                if (out == null) return false;
                names.addAll(out);
            } else if ((PackCatalog.ACT_IMPORT.equals(a) || PackCatalog.ACT_DISPLAY.equals(a)) && !imported) {
                say(activity.getString(R.string.ml_importing, p.name));
                if (PackImport.into(dest, TrackRecorder.tracksDir(activity)) == null) return false;
                imported = true;
            } else if (PackCatalog.ACT_DELETE.equals(a)) {
                dest.delete();
            } else if (PackCatalog.ACT_REFRESH.equals(a) || PackCatalog.ACT_REFRESH_ALT.equals(a)) {
                ui.post(reloadMap);
            }
        }
        if (dest.isFile()) names.add(dest.getName());
        return PackArchive.mark(dir, p.file, names);
    }

    private void say(String s) { ui.post(() -> status.setText(s)); }

    // ── 小部件 ──

    private static String size(long bytes) {
        return bytes >= 1 << 20 ? String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
                : String.format(Locale.US, "%.0f KB", Math.ceil(bytes / 1024.0));
    }

    private void toast(String msg) { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show(); }

    private LinearLayout column(LinearLayout parent) {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(VERTICAL);
        parent.addView(c);
        return c;
    }

    private TextView text(LinearLayout parent, String s) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextColor(INK);
        t.setPadding(0, dp(2), 0, dp(2));
        parent.addView(t);
        return t;
    }

    private void section(LinearLayout parent, String title) {
        TextView t = text(parent, title);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(14), 0, dp(2));
    }

    private Button button(LinearLayout parent, String label, Runnable click) {
        Button b = new Button(activity);
        b.setAllCaps(false);
        b.setText(label);
        b.setOnClickListener(v -> click.run());
        parent.addView(b);
        return b;
    }

    private View header() {
        return PageHeader.create(activity, "离线地图", () -> { if (closeListener != null) closeListener.onClose(); });
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

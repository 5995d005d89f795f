/*
 * Checks a JSON manifest for a newer version of the app and, if the user agrees, downloads the
 * package and hands it to the system installer. check is the entry point: it needs a saved
 * manifest address, and askAddress asks for one and calls check again once a non-empty address is
 * saved. check fetches and parses the manifest on a background thread, then compares versions on
 * the UI thread and calls offer. offer leads to download, which calls install once the file is
 * complete. Both network steps run on their own threads and post dialogs and toasts back to the UI
 * thread; a failed fetch or download ends in failed, which lets the user change the address.
 */
package com.cyvorix.nuc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.util.Locale;

/**
 * 检查更新：取版本清单，比对已装的版本名；有新版时下载安装包到分享缓存，
 * 确认是本应用的包后经 {@link TracksProvider} 交给系统安装程序。
 * 清单地址是设置项（第一次检查时询问），清单是一个小 JSON：
 * {"version":"1.1","url":"nuc-1.1.apk"}，url 可相对清单地址。
 */
final class Updater {

    /**
     * Preference file and key that hold the manifest address; askAddress writes it and check reads
     * it.
     */
    static final String PREFS = "updater";
    static final String K_MANIFEST = "manifest_url";
    /**
     * Connect and read timeouts in milliseconds, used only for the manifest fetch.
     */
    private static final int CONNECT_MS = 10000;
    private static final int READ_MS = 15000;

    private Updater() {}

    static void check(Activity a) {
        // An empty or whitespace-only address counts as unset, so the user is asked for one first.
        String url = prefs(a).getString(K_MANIFEST, "").trim();
        if (url.isEmpty()) {
            askAddress(a);
            return;
        }
        // The dialog cannot be cancelled, so it stays up until the background result dismisses it.
        AlertDialog wait = new AlertDialog.Builder(a)
                .setMessage(R.string.update_checking)
                .setCancelable(false)
                .show();
        new Thread(() -> {
            // parse returns null for a null body as well as for bad JSON, so a failed fetch and a
            // bad manifest both end in failed.
            String[] found = parse(url, PackCatalog.get(url, CONNECT_MS, READ_MS));
            a.runOnUiThread(() -> {
                wait.dismiss();
                // Equal versions do not count as newer, so the installed version is not offered
                // again.
                if (found == null) failed(a);
                else if (!newer(found[0], installed(a))) toast(a, a.getString(R.string.update_latest, installed(a)));
                else offer(a, found[0], found[1]);
            });
        }, "update-check").start();
    }

    /** 清单里的 {版本名, 安装包的绝对地址}；取不到或不合规时 null。 */
    static String[] parse(String manifestUrl, String body) {
        if (body == null) return null;
        try {
            JSONObject o = new JSONObject(body);
            // A missing version or url key throws, and the exception is caught as null; a version
            // that is empty after trimming is rejected on return.
            String version = o.getString("version").trim();
            String apk = new URL(new URL(manifestUrl), o.getString("url").trim()).toString();
            return version.isEmpty() ? null : new String[]{version, apk};
        } catch (Exception e) {
            return null;
        }
    }

    /** 按点分的数字逐段比较，如 1.10 比 1.9 新，1.0.1 比 1.0 新。 */
    static boolean newer(String remote, String local) {
        // split takes a regex, so the dot is escaped. A missing trailing part counts as 0, so 1.0
        // and 1.0.0 compare equal.
        String[] r = remote.split("\\."), l = local.split("\\.");
        for (int i = 0; i < Math.max(r.length, l.length); i++) {
            // For remote 1.10 and local 1.9, the first parts are 1 and 1, and the second parts are
            // 10 and 9, so remote is newer. Comparing parts as numbers rather than as text is what
            // makes 10 beat 9.
            long a = i < r.length ? number(r[i]) : 0, b = i < l.length ? number(l[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private static long number(String part) {
        // Non-digits are dropped, so 2-beta reads as 2 and a part with no digits reads as 0. A run
        // of digits too long for a long also reads as 0.
        String digits = part.replaceAll("\\D", "");
        try {
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String installed(Context c) {
        try {
            // A null version name or a failed lookup gives an empty string, which newer then
            // treats as all zeros.
            String v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static void offer(Activity a, String version, String apkUrl) {
        new AlertDialog.Builder(a)
                .setTitle(R.string.update_found_title)
                .setMessage(a.getString(R.string.update_found_msg, version, installed(a)))
                .setPositiveButton(R.string.update_now, (d, w) -> download(a, version, apkUrl))
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    /** 下载到 cache/share/，显示进度；完成后检查包名再安装。 */
    private static void download(Activity a, String version, String apkUrl) {
        // The file sits in the share directory so TracksProvider can serve it. Every character
        // other than letters, digits, dot, underscore and hyphen is replaced, so version 1.1
        // beta/2 becomes nuc-1.1_beta_2.apk, a name with no path separator.
        File apk = new File(new File(a.getCacheDir(), TracksProvider.SHARE_DIR),
                "nuc-" + version.replaceAll("[^0-9A-Za-z._-]", "_") + ".apk");
        AlertDialog progress = new AlertDialog.Builder(a)
                .setTitle(R.string.update_found_title)
                .setMessage(a.getString(R.string.update_now) + "…")
                .setCancelable(false)
                .show();
        new Thread(() -> {
            // The progress callback runs on the download thread, so each update is posted to the
            // UI thread. With a known total it shows a percentage (512 of 2048 bytes gives 25%);
            // otherwise it shows megabytes of 1048576 bytes (3145728 bytes gives 3.0 MB).
            boolean ok = PackCatalog.download(apkUrl, apk, (done, total) -> a.runOnUiThread(() ->
                    progress.setMessage(total > 0
                            ? String.format(Locale.US, "%d%%", done * 100 / total)
                            : String.format(Locale.US, "%.1f MB", done / 1048576.0))));
            a.runOnUiThread(() -> {
                progress.dismiss();
                if (!ok) failed(a);
                else install(a, apk);
            });
        }, "update-download").start();
    }

    private static void install(Activity a, File apk) {
        PackageManager pm = a.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        // Only a package whose name matches this app goes on to be installed. An unreadable
        // archive or one from another package is deleted and reported.
        if (info == null || !a.getPackageName().equals(info.packageName)) {
            apk.delete();
            toast(a, a.getString(R.string.update_bad_package));
            return;
        }
        // Without the install-unknown-apps permission, the user is sent to this app's settings
        // page and install returns. The update then has to be started again, and the downloaded
        // file stays in the cache until then.
        if (!pm.canRequestPackageInstalls()) {
            new AlertDialog.Builder(a)
                    .setMessage(R.string.update_allow_unknown)
                    .setPositiveButton(R.string.btn_ok, (d, w) -> open(a,
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + a.getPackageName()))))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        // The file is passed as a content URI from TracksProvider with a read grant, because the
        // installer cannot read this app's cache directory by path.
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(TracksProvider.shareUriFor(apk.getName()), TracksProvider.mimeOf(apk.getName()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        open(a, i);
    }

    /**
     * Starts the intent and turns a missing handler into a toast instead of a crash.
     */
    private static void open(Activity a, Intent i) {
        try {
            a.startActivity(i);
        } catch (ActivityNotFoundException e) {
            toast(a, a.getString(R.string.update_no_installer));
        }
    }

    /** 失败：可改清单地址再试。 */
    private static void failed(Activity a) {
        // The neutral button reopens the address dialog; saving a non-empty address there runs
        // check again.
        new AlertDialog.Builder(a)
                .setMessage(R.string.update_failed)
                .setPositiveButton(R.string.btn_ok, null)
                .setNeutralButton("更新地址", (d, w) -> askAddress(a))
                .show();
    }

    private static void askAddress(Activity a) {
        EditText e = new EditText(a);
        e.setHint("http://…/version.json");
        // The field is prefilled with the current address so a failing one can be corrected.
        e.setText(prefs(a).getString(K_MANIFEST, ""));
        new AlertDialog.Builder(a)
                .setTitle("更新地址")
                .setView(e)
                .setPositiveButton(R.string.btn_ok, (d, w) -> {
                    String url = e.getText().toString().trim();
                    // The address is saved even when empty, which clears it so the next check asks
                    // again.
                    prefs(a).edit().putString(K_MANIFEST, url).apply();
                    if (!url.isEmpty()) check(a);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void toast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }
}

package com.cyvorix.nuc;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Append-only diagnostic log. Steps and crashes are written to Logcat, to a
 * file in the app's files dir, and to a public copy in Download/NUC created
 * once per process start.
 */
public final class NeccLog {
    private static final String TAG = "NECC-PTT";
    /**
     * Guards the file, the public URI and the install state. Appends from different threads never
     * interleave within a line.
     */
    private static final Object LOCK = new Object();
    /** Flip to false to hard-disable logging: write() returns before doing any
     *  work, and install() arms nothing. */
    private static final boolean ENABLED = true;
    private static Context appCtx;
    /** <external files>/ptt-log.txt, or the internal files dir when external
     *  storage is unavailable. */
    private static File file;
    /** This run's public copy in Download/NUC; null if it couldn't be created. */
    private static Uri publicUri;
    private static boolean installed;
    /** Timestamp format for each log line. */
    private static final SimpleDateFormat TS =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private NeccLog() {}

    /** Install crash capture + open the log. Idempotent. */
    public static void install(Context ctx) {
        synchronized (LOCK) {
            if (!ENABLED) return;
            if (installed) return;
            // Set before any work, so a failure partway through is not retried by later calls.
            installed = true;
            // The application context is kept so a static field never holds an Activity.
            appCtx = ctx.getApplicationContext();
            File d = ctx.getExternalFilesDir(null);
            if (d == null) d = ctx.getFilesDir();
            file = new File(d, "ptt-log.txt");
            // Crash barrier: log the exception, then hand it to the previous handler.
            final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            // Chaining to the previous handler keeps the platform's normal crash behaviour after
            // the log line is written.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                // write() is synchronous, so the trace reaches the file before the process dies.
                write("CRASH thread=" + t.getName() + "\n" + Log.getStackTraceString(e));
                if (prev != null) prev.uncaughtException(t, e);
            });
            // One public log file per process start.
            publicUri = createPublicLog();
            write("=== app start: " + Build.MANUFACTURER + " " + Build.MODEL
                    + " / Android " + Build.VERSION.RELEASE
                    + " / public=" + (publicUri != null ? "Download/NUC" : "unavailable") + " ===");
        }
    }

    /** Creates this run's public log in Download/NUC (through MediaStore on 29+);
     *  null on failure. */
    private static Uri createPublicLog() {
        // A per-second stamp; two starts within the same second share a display name.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss",
                Locale.US).format(new Date());
        String name = "ptt-log-" + stamp + ".txt";
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                // RELATIVE_PATH needs API 29, which is why this branch is gated there.
                cv.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/NUC");
                return appCtx.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "NUC");
                // A mkdirs failure is not checked; the FileOutputStream below then throws, and the
                // catch returns null.
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, name);
                // Opening in append mode and closing creates an empty file without truncating an
                // existing one.
                new FileOutputStream(f, true).close(); // create up front
                return Uri.fromFile(f);
            }
        } catch (Throwable t) {
            Log.w(TAG, "createPublicLog: " + t);
            return null;
        }
    }

    public static File file() { return file; }

    /** The PTT-step marker. */
    public static void step(String msg) { write("[step] " + msg); }

    public static void write(String msg) {
        if (!ENABLED) return;
        Log.i(TAG, msg);
        synchronized (LOCK) {
            // Encode once and share the bytes between the two targets.
            byte[] payload = (TS.format(new Date()) + " " + msg + "\n")
                    .getBytes(Charset.forName("UTF-8"));
            if (file != null) {
                // The file is reopened for every line. That is slower, but nothing stays open
                // if the process is killed.
                try (FileOutputStream o = new FileOutputStream(file, true)) {
                    o.write(payload);
                } catch (Throwable ignored) {}
            }
            if (publicUri != null && appCtx != null) {
                try {
                    OutputStream o = appCtx.getContentResolver()
                            .openOutputStream(publicUri, "wa");
                    if (o != null) { o.write(payload); o.close(); }
                } catch (Throwable ignored) {}
            }
        }
    }

    /** Whole log as text; empty when there is none. */
    public static String read() {
        synchronized (LOCK) {
            if (file == null || !file.exists()) return "";
            try (RandomAccessFile r = new RandomAccessFile(file, "r")) {
                // The whole file is loaded into memory. The int cast limits this to files under 2
                // GB.
                byte[] b = new byte[(int) r.length()];
                r.readFully(b);
                return new String(b, Charset.forName("UTF-8"));
            } catch (Throwable t) { return "read log failed: " + t; }
        }
    }

    /** Copy the current log into the public Download folder as a
     *  timestamped .txt. Returns a user-facing status string. */
    public static String exportToDownloads(Context ctx) {
        String body = read();
        // An empty or missing log exports nothing and returns a status message instead.
        if (body.isEmpty()) return "日志为空";
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss",
                Locale.US).format(new Date());
        String name = "ptt-log-" + stamp + ".txt";
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                // Unlike createPublicLog, no RELATIVE_PATH is set, so the file lands at the
                // Downloads root.
                Uri uri = ctx.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return "插入下载目录失败";
                try (OutputStream o = ctx.getContentResolver().openOutputStream(uri)) {
                    if (o == null) return "打开下载文件失败";
                    o.write(body.getBytes(Charset.forName("UTF-8")));
                }
                return "已导出到 下载/" + name;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                File out = new File(dir, name);
                // This opens without append; a same-named file from the same second is
                // overwritten.
                try (FileOutputStream o = new FileOutputStream(out)) {
                    o.write(body.getBytes(Charset.forName("UTF-8")));
                }
                return "已导出到 " + out.getAbsolutePath();
            }
        } catch (Throwable t) {
            // A failed export is itself logged before the status string is returned.
            write("export failed: " + t);
            return "导出失败: " + t;
        }
    }

    /** Always true. */
    public static boolean enabled() { return true; }
}

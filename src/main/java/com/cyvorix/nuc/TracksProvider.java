/*
 * Content provider that serves files from two roots, a share folder under the app cache and the
 * directory given by TrackRecorder.tracksDir, by mapping a URI path to a file through TrackStore's
 * root-bounded lookups. openFile handles reads and writes, query returns one row with display name
 * and size, and getType guesses the MIME type from the extension of the last path segment. The
 * static builders produce URIs in the form of each route.
 */
package com.cyvorix.nuc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * 轨迹文件的 ContentProvider，按路径前缀路由到各自根目录：
 *   - `content://<auth>/share/<relpath>`  -> {cache}/share/<relpath>
 *   - `content://<auth>/files/<relpath>`  -> 轨迹目录/files/<relpath>
 *   - `content://<auth>/<relpath>`        -> 轨迹目录/<relpath>
 */
public class TracksProvider extends ContentProvider {

    /**
     * Host of every URI the static builders produce.
     */
    public static final String AUTHORITY = "com.cyvorix.nuc.tracks";
    /** cache 下的分享目录名 */
    public static final String SHARE_DIR = "share";

    /**
     * No setup: roots are looked up from the context on each request.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        // Only the last path segment is examined, so a name without a known extension gets the GPX
        // type.
        return mimeOf(uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        // A null from resolve becomes a FileNotFoundException naming the URI.
        if (f == null) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, flags(mode));
    }

    /** 含 "w" 的模式一律创建并截断 */
    private static int flags(String mode) {
        // null or "r" gives read-only; "w" gives CREATE|TRUNCATE|WRITE_ONLY and "rw" gives
        // CREATE|TRUNCATE|READ_WRITE.
        if (mode == null || !mode.contains("w")) return ParcelFileDescriptor.MODE_READ_ONLY;
        int f = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        if (mode.contains("r")) f |= ParcelFileDescriptor.MODE_READ_WRITE;
        else                    f |= ParcelFileDescriptor.MODE_WRITE_ONLY;
        return f;
    }

    /** 把 content://<auth>/<path> 解析到真实文件。路由锁在各自根下 */
    private File resolve(Uri uri) {
        String path = uri.getPath();
        // Uri.getPath returns the decoded path, so segments encoded by the builders arrive as
        // plain names.
        if (path == null || !path.startsWith("/")) return null;
        String rel = path.substring(1);
        // The prefix is stripped before lookup, so share/a.gpx maps to a.gpx inside the cache
        // share folder.
        if (rel.startsWith("share/")) {
            File cache = new File(getContext().getCacheDir(), SHARE_DIR);
            return TrackStore.underRootAny(cache, rel.substring("share/".length()));
        }
        File root = TrackRecorder.tracksDir(getContext());
        // The files/ prefix stays in the relative path, so it resolves to a files folder inside
        // the tracks directory; only the plain route uses underRoot.
        return rel.startsWith("files/")
            ? TrackStore.underRootAny(root, rel)
            : TrackStore.underRoot(root, rel);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] selArgs, String order) {
        File f = resolve(uri);
        if (f == null) return null;
        // With no projection, both supported columns are returned.
        if (projection == null) projection = new String[]{ "_display_name", "_size" };
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if ("_display_name".equals(projection[i]))      row[i] = f.getName();
            else if ("_size".equals(projection[i]))         row[i] = f.length();
            else                                            row[i] = null;
        }
        // A single-row cursor; any column other than the two known names comes back null.
        MatrixCursor c = new MatrixCursor(projection, 1);
        c.addRow(row);
        return c;
    }

    /** 不支持 insert / delete / update */
    @Override public Uri insert(Uri uri, ContentValues v)                          { return null; }
    @Override public int delete(Uri uri, String sel, String[] selArgs)             { return 0; }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] a)  { return 0; }

    /** 按扩展名给分享 MIME，未知扩展名按 GPX 处理 */
    public static String mimeOf(String name) {
        // Matched on the lower-cased ending, so TRACK.KMZ gets the KMZ type and report.gpx falls
        // through to the GPX default.
        String n = (name == null) ? "" : name.toLowerCase(Locale.US);
        if (n.endsWith(".kmz"))   return "application/vnd.google-earth.kmz";
        if (n.endsWith(".kml"))   return "application/vnd.google-earth.kml+xml";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png"))   return "image/png";
        if (n.endsWith(".apk"))   return "application/vnd.android.package-archive";
        if (n.endsWith(".mp4"))   return "video/mp4";
        if (n.endsWith(".mp3"))   return "audio/mpeg";
        if (n.endsWith(".amr"))   return "audio/amr";
        if (n.endsWith(".opus") || n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".wav"))   return "audio/wav";
        if (n.endsWith(".pdf"))   return "application/pdf";
        if (n.endsWith(".zip"))   return "application/zip";
        if (n.endsWith(".txt"))   return "text/plain";
        return "application/gpx+xml";
    }

    /** 拼 content:// Uri；相对路径逐段 encode */
    public static Uri uriFor(File root, File targetFile) {
        // Each segment is encoded separately so slashes stay separators while spaces and reserved
        // characters are escaped, e.g. a b/c.gpx becomes a%20b/c.gpx.
        String rel = TrackStore.relative(root, targetFile);
        StringBuilder sb = new StringBuilder();
        for (String seg : rel.split("/")) {
            if (sb.length() > 0) sb.append('/');
            sb.append(Uri.encode(seg));
        }
        return Uri.parse("content://" + AUTHORITY + "/" + sb);
    }

    /** 拼 share cache 下的 Uri */
    public static Uri shareUriFor(String filename) {
        // The whole filename is encoded as one segment, so a '/' in it becomes %2F rather than a
        // subfolder.
        return Uri.parse("content://" + AUTHORITY + "/" + SHARE_DIR + "/" + Uri.encode(filename));
    }

    /** 拼 files/<file> 路由的 content:// Uri */
    public static Uri photoUriFor(String filename) {
        // The same single-segment encoding, routed by resolve to the files folder inside the
        // tracks directory.
        return Uri.parse("content://" + AUTHORITY + "/files/" + Uri.encode(filename));
    }
}

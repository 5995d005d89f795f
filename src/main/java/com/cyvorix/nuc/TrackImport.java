/*
 * Copies track files picked by the user into a local directory, one Uri at a time. Each import
 * reads the display name and the first 512 bytes. Extension or content then decides between KMZ,
 * KML and GPX. The file is only written once that type is known: the head bytes go first, then the
 * rest of the stream, up to 64 MiB, under a name chosen by TrackStore. Every failure or
 * unrecognised type yields null, and the batch methods turn these into counts of imports and
 * failures.
 */
package com.cyvorix.nuc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * 外部轨迹文件导入：把 content:// 或 file:// Uri 的内容流式写成本地文件。
 * KMZ 按原压缩字节保存，这里不解压。
 */
public final class TrackImport {

    /** 支持的外部轨迹文件类型（小写、含点）。 */
    private static final String[] KINDS = {".kmz", ".kml", ".gpx"};
    /** 显示名净化后为空时用作基名。 */
    private static final String FALLBACK_STEM = "导入的轨迹";
    /** 嗅探内容用读的字节数（ZIP 标识 + KML/GPX 根元素嗅探）。 */
    private static final int HEAD = 512;
    /** 单文件上限（字节）。 */
    private static final int MAX_BYTES = 64 * 1024 * 1024;

    private TrackImport() { /* utility */ }

    /**
     * 从 Uri 列表里一次性导入多个文件。
     *
     * @return 二元组 {@code {imported, failed}}
     */
    public static int[] from(Context ctx, List<Uri> uris, File dir) {
        // No output list is passed, so only the counts are returned.
        return from(ctx, uris, dir, null);
    }

    /**
     * 同上，但把成功导入的本机文件也收进 {@code out}（可为 null）。
     */
    public static int[] from(Context ctx, List<Uri> uris, File dir, List<File> out) {
        int imported = 0;
        int failed = 0;
        // A null list or directory returns {0, 0} without touching anything.
        if (uris != null && dir != null) {
            for (Uri uri : uris) {
                // A null entry counts as a failure rather than throwing.
                File f = (uri == null) ? null : one(ctx, uri, dir);
                if (f != null) {
                    imported++;
                    if (out != null) out.add(f);
                } else {
                    failed++;
                }
            }
        }
        return new int[]{imported, failed};
    }

    /**
     * 导入一个文件。返回写入的本机文件（失败返回 null）。
     *
     * <p>不在此处校 Mime；类型依据显示名的扩展名与内容嗅探，见 {@link #kind(String, byte[], int)}。
     */
    public static File one(Context ctx, Uri uri, File dir) {
        // If the directory is missing and cannot be created, the import fails before the stream is
        // opened.
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        String displayName = name(ctx, uri);
        InputStream in = null;
        try {
            in = open(ctx, uri);
            // These bytes are consumed from the stream, so write must emit them ahead of the
            // remainder or the copy would lose its start.
            byte[] head = new byte[HEAD];
            int got = fill(in, head);
            // An unrecognised type returns null, and the finally block still closes the stream.
            String kind = kind(displayName, head, got);        // null = 不认识 → 静默跳过
            if (kind == null) return null;

            String base = TrackStore.clean(stem(displayName));
            if (base.isEmpty()) base = FALLBACK_STEM;          // 净化后为空则用退化名
            File dest = TrackStore.freeName(dir, base + kind);

            // 先写已读的头几字节，再流式写余下；绝不把整个大文件读进内存。
            return write(in, head, got, dest);
        } catch (Exception e) {
            // IOException、SecurityException（未授权 URI 权限）等全在此挡住。
            return null;
        } finally {
            // The stream is closed on every path, including the early return and any exception.
            close(in);
        }
    }

    // ---- 纯逻辑 -------------------------

    /**
     * {@code .kmz}/{@code .kml}/{@code .gpx} 之一；看不出则 null：
     * <ol>
     *   <li>先认扩展名（小写比较）；</li>
     *   <li>没扩展名时退到内容嗅探：ZIP 标识（{@code PK})-> KMZ；
     *       {@code <gpx} -> GPX；{@code <kml} -> KML（跳过首个元素前的 {@code <?xml} 序言）。</li>
     * </ol>
     */
    static String kind(String name, byte[] head, int n) {
        String lower = (name == null) ? "" : name.toLowerCase(Locale.US);
        // The extension wins over the content, case-insensitively: "Trip.GPX" gives ".gpx" even if
        // the bytes are a ZIP.
        for (String k : KINDS) if (lower.endsWith(k)) return k;
        if (n >= 4 && head[0] == 'P' && head[1] == 'K') return ".kmz";
        String s = new String(head, 0, n, StandardCharsets.UTF_8);
        int i = s.indexOf('<', 0);
        // Skips each "<?" or "<!" construct, such as an XML declaration or DOCTYPE, to reach the
        // first real element.
        while (i >= 0 && i + 1 < s.length() && (s.charAt(i + 1) == '?' || s.charAt(i + 1) == '!')) {
            int end = s.indexOf('>', i);
            // A declaration that is not closed within the head leaves the type unknown.
            if (end < 0) return null;
            i = s.indexOf('<', end + 1);
        }
        if (i < 0) return null;
        // At most seven characters after '<' are examined; "<gpx version=" yields "gpx ver", so
        // ".gpx".
        String root = s.substring(i + 1, Math.min(s.length(), i + 8)).toLowerCase(Locale.US);
        if (root.startsWith("gpx")) return ".gpx";
        if (root.startsWith("kml")) return ".kml";
        return null;
    }

    /**
     * 文件名（不含扩展名）：
     * {@code abc.gpx} -> {@code abc}；无扩展名则不变。
     */
    static String stem(String name) {
        String n = (name == null) ? "" : name.trim();
        int dot = n.lastIndexOf('.');
        // Requiring dot > 0 keeps a name like ".gpx" whole instead of reducing it to an empty
        // stem.
        return (dot > 0) ? n.substring(0, dot) : n;
    }

    /**
     * 给 Uri 的显示名：先查 OpenableColumns.DISPLAY_NAME（content://），否则退到
     * Uri 的末段。取不到返回 ""。
     */
    static String name(Context ctx, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor c = null;
            try {
                c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                        null, null, null);
                if (c != null && c.moveToFirst()) {
                    int col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (col >= 0 && !c.isNull(col)) {
                        String n = c.getString(col);
                        // A blank display name falls through to the path segment below.
                        if (n != null && !n.trim().isEmpty()) return n.trim();
                    }
                }
            } catch (Exception ignored) {
                /* 回到下面的路径段 */
            } finally {
                if (c != null) c.close();
            }
        }
        String seg = uri.getLastPathSegment();
        if (seg == null) return "";
        // The decoded segment can still contain '/', so only the text after the last one is kept.
        int slash = seg.lastIndexOf('/');
        return (slash >= 0) ? seg.substring(slash + 1) : seg;
    }

    /**
     * 开启 Uri 的输入流。file:// 直接开，其余走 ContentResolver。关闭由调用方负责。
     */
    static InputStream open(Context ctx, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            File f = new File(uri.getPath());
            // Unreadable files fail here as FileNotFoundException rather than at FileInputStream.
            if (!f.canRead()) throw new FileNotFoundException("unreadable: " + uri);
            return new FileInputStream(f);
        }
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        // ContentResolver.openInputStream can return null, which is turned into an exception so
        // callers see one failure path.
        if (in == null) throw new FileNotFoundException("no stream: " + uri);
        return in;
    }

    /** 尽力读满 {@code buf}；返回读到的字节数（流比缓冲短时可能小于它）。 */
    private static int fill(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            // Stops at end of stream; fewer than 512 bytes is normal for tiny files.
            if (n <= 0) break;
            off += n;
        }
        return off;
    }

    /**
     * 把已缓冲的前 {@code headLen} 字节后接完整流写进 {@code dest}，封顶 {@link #MAX_BYTES}。
     * 出错时删除 {@code dest}。
     */
    private static File write(InputStream in, byte[] head, int headLen, File dest) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            int n;
            if (headLen > 0) out.write(head, 0, headLen);
            // The head bytes count toward the limit, so the cap applies to the whole file.
            long total = headLen;
            byte[] buf = new byte[8192];
            while ((n = in.read(buf)) > 0) {
                total += n;
                // A file of exactly 67108864 bytes passes; one byte more throws, and the partial
                // file is deleted below.
                if (total > MAX_BYTES) throw new IOException("track larger than " + MAX_BYTES);
                out.write(buf, 0, n);
            }
            out.flush();
        } catch (Throwable e) {
            close(out);
            // 写到一半时别留损坏残片。
            dest.delete();
            // Rethrowing lets one() turn any write failure into a null result.
            throw e;
        }
        // A failure while closing after a successful flush is ignored, and the file is kept.
        close(out);
        return dest;
    }

    private static void close(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (IOException ignored) { /* 尽力 */ }
    }
}

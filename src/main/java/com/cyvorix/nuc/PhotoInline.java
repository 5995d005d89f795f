/*
 * Rewrites HTML so that relative files/ photo references become base64 data URLs. Images come from
 * inside the KMZ archive when the source name ends in .kmz, and otherwise from disk under root.
 * apply resolves each distinct reference once, through fromZip or fromDisk. Both paths pass the
 * bytes through read and dataUrl, and images over 1 MiB are re-encoded with
 * PointPhoto.shrinkBytes. References with no usable image, or that would push the running total
 * past MAX_TOTAL, stay as written.
 */
package com.cyvorix.nuc;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Makes an HTML document self-contained by replacing its relative {@code files/...} photo references
 * with {@code data:} URLs, read either from a KMZ archive or from disk.
 */
public final class PhotoInline {

    /** Relative photo references as {@link PointPhoto} writes them. */
    private static final Pattern PHOTO_REF = Pattern.compile(
            "(?<![A-Za-z0-9._/-])(?:\\./)?files/[^\\s\"'<>&?#\\\\]+\\.(?:jpg|jpeg|png|gif|webp|bmp)(?![A-Za-z0-9._-])",
            Pattern.CASE_INSENSITIVE);

    /** Largest single photo (raw or, after shrinking, encoded) we'll inline. */
    private static final int MAX_BYTES = 1024 * 1024;
    /** Largest raw photo that is read at all; bigger ones are skipped. */
    private static final int MAX_RAW = 16 * 1024 * 1024;
    /** Stop inlining once the inlined data grows this large. */
    private static final int MAX_TOTAL = 8 * 1024 * 1024;

    /**
     * Only static helpers; never instantiated.
     */
    private PhotoInline() {}

    /**
     * Return {@code html} with every photo reference replaced by a data URL when a matching photo was
     * found in this export source; references without a usable photo are left unchanged.
     */
    public static String apply(File source, String html, File root) {
        if (source == null || html == null || html.isEmpty() || root == null) return html;
        // Archive or disk is chosen by the source name's extension alone, not its contents.
        boolean kmz = source.getName().toLowerCase(Locale.US).endsWith(".kmz");

        Matcher m = PHOTO_REF.matcher(html);
        // Caches failures as null too, which is why containsKey is tested rather than get; a
        // repeated missing reference is not looked up again, and each fromZip call rescans the
        // archive.
        Map<String, String> resolved = new HashMap<>();
        StringBuilder out = new StringBuilder(html.length());
        int last = 0, total = 0;
        boolean changed = false;
        while (m.find()) {
            String ref = m.group();
            if (!resolved.containsKey(ref)) {
                resolved.put(ref, kmz ? fromZip(source, ref) : fromDisk(root, ref));
            }
            String data = resolved.get(ref);
            // A skipped match leaves last unchanged, so its original text is copied by the next
            // append. With 7.5 MiB already inlined, a 1 MiB photo is skipped, but a later 300 KiB
            // one still fits.
            if (data == null || data.length() + total > MAX_TOTAL) continue;
            total += data.length();
            out.append(html, last, m.start()).append(data);
            last = m.end();
            changed = true;
        }
        // Returns the original string instance when no reference was replaced.
        if (!changed) return html;
        out.append(html, last, html.length());
        return out.toString();
    }

    private static String fromDisk(File root, String ref) {
        byte[] data = readDisk(root, ref);
        // Retries without leading "./", so "./files/a.jpg" is looked up as "files/a.jpg".
        if (data == null) data = readDisk(root, strip(ref));
        // Last attempt: the percent-decoded reference.
        if (data == null) data = readDisk(root, decode(ref));
        return dataUrl(ref, data);
    }

    private static byte[] readDisk(File root, String ref) {
        File file = TrackStore.underRootAny(root, ref);
        // The size limit is checked from the file length before reading; read enforces the same
        // cap while reading.
        if (file == null || !file.isFile() || file.length() <= 0 || file.length() > MAX_RAW) return null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return read(in, MAX_RAW);
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    private static String fromZip(File kmz, String ref) {
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new FileInputStream(kmz));
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // The first non-directory entry that matches wins; read returns null past MAX_RAW,
                // which dataUrl turns into null.
                if (!e.isDirectory() && sameEntry(e.getName(), ref)) return dataUrl(ref, read(zin, MAX_RAW));
            }
        } catch (IOException e) {
            return null;
        } finally {
            close(zin);
        }
        return null;
    }

    private static boolean sameEntry(String entry, String ref) {
        String e = norm(entry);
        // Matches either the reference as written or its percent-decoded form, after normalising
        // both sides.
        return e.equals(norm(ref)) || (decode(ref) != null && e.equals(norm(decode(ref))));
    }

    private static String norm(String p) {
        String s = p.replace('\\', '/');
        while (s.startsWith("./")) s = s.substring(2);
        // Example: ".\\Files\\A.JPG" becomes "./Files/A.JPG", then "Files/A.JPG", then
        // "files/a.jpg".
        return (s.startsWith("/") ? s.substring(1) : s).toLowerCase(Locale.US);
    }

    private static String strip(String p) {
        while (p.startsWith("./")) p = p.substring(2);
        return p;
    }

    private static String decode(String p) {
        // Null means no alternative spelling exists; callers test for it before using the decoded
        // form.
        if (p.indexOf('%') < 0) return null;
        try { return URLDecoder.decode(p, "UTF-8"); } catch (Exception e) { return null; }
    }

    private static String dataUrl(String ref, byte[] data) {
        if (data == null || data.length == 0 || data.length > MAX_RAW) return null;
        // Images over 1 MiB are always re-encoded as JPEG, so the MIME type is fixed regardless of
        // extension. A 3 MiB PNG becomes an image/jpeg URL, and it is dropped if it still exceeds
        // 1 MiB after shrinking.
        if (data.length > MAX_BYTES) {
            data = PointPhoto.shrinkBytes(data);
            if (data == null || data.length == 0 || data.length > MAX_BYTES) return null;
            return "data:image/jpeg;base64," + Base64.encodeToString(data, Base64.NO_WRAP);
        }
        return "data:" + mime(ref) + ";base64," + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static String mime(String ref) {
        String r = ref.toLowerCase(Locale.US);
        if (r.endsWith(".png")) return "image/png";
        if (r.endsWith(".gif")) return "image/gif";
        if (r.endsWith(".webp")) return "image/webp";
        if (r.endsWith(".bmp")) return "image/bmp";
        // Covers .jpg and .jpeg, the remaining extensions PHOTO_REF accepts.
        return "image/jpeg";
    }

    private static byte[] read(InputStream in, int cap) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                // Returns null rather than truncated bytes once the cap would be exceeded.
                if (bos.size() + n > cap) return null;
                bos.write(b, 0, n);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static void close(Closeable c) { if (c != null) try { c.close(); } catch (IOException ignored) {} }
}

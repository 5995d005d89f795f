package com.cyvorix.nuc;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Manages the offline map packs (*.pmtiles / *.mbtiles) kept in a {@code maps}
 * directory under the app's external files directory, or under the internal files
 * directory when external storage is unavailable.
 *
 * <p>This class only lists and reads packs that are already installed; it does not
 * install them.
 */
public final class OfflineMaps {

    private OfflineMaps() { }

    public static final String EXT = ".pmtiles";
    public static final String EXT_MB = ".mbtiles";

    /* True for a file name with a known map-pack extension (case-insensitive). */
    public static boolean isPackName(String name) {
        if (name == null) return false;
        String l = name.toLowerCase(Locale.US);
        return l.endsWith(EXT) || l.endsWith(EXT_MB);
    }

    /**
     * Prefers external storage; getExternalFilesDir returns null when that storage is not
     * available, so the internal files directory is used instead.
     */
    public static File root(Context c) {
        File ext = c.getExternalFilesDir(null);
        return ext != null ? ext : c.getFilesDir();
    }

    public static File dir(Context c) {
        File d = new File(root(c), "maps");
        // The mkdirs result is ignored. When creation fails, listFiles on the returned path yields
        // null, and list turns that into an empty list.
        d.mkdirs();
        return d;
    }

    /** One installed map pack: its file name and size in bytes. */
    public static final class Pack {
        public final String name;
        public final long size;
        Pack(String n, long s) { name = n; size = s; }
    }

    /** Lists every map pack file in the maps directory, sorted by name ignoring case.
        A missing or unreadable directory yields an empty list. */
    public static List<Pack> list(Context c) {
        List<Pack> out = new ArrayList<Pack>();
        File[] fs = dir(c).listFiles();
        if (fs == null) return out;
        // The array is sorted before filtering, so the packs come out already in case-insensitive
        // name order.
        Arrays.sort(fs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File f : fs) {
            if (f.isFile() && isPackName(f.getName())) {
                out.add(new Pack(f.getName(), f.length()));
            }
        }
        return out;
    }

    /* Largest slice a single read may return, so one oversized request cannot
       allocate an enormous buffer. */
    private static final int MAX_READ = 4 * 1024 * 1024;

    /**
     * Reads bytes {@code [pos, pos+size)} of an installed pack file.
     *
     * <p>The range is capped to {@link #MAX_READ} and clamped to the file length
     * before the buffer is allocated. Returns {@code null} for an unknown file, a
     * negative position, a non-positive size, a position at or past the end of the
     * file, a short read, or an I/O failure.
     */
    public static byte[] read(Context c, String name, long pos, int size) {
        File f = resolve(c, name);
        if (f == null) return null;
        if (pos < 0 || size <= 0) return null;
        // The cap comes before the clamp, so size never exceeds 4 MiB. For example, a request for
        // 10 MiB at pos 0 of a 6 MiB file returns 4 MiB.
        if (size > MAX_READ) size = MAX_READ;
        long len = f.length();
        if (pos >= len) return null;
        // pos < len here and size <= MAX_READ, so the sum cannot overflow a long, and len - pos
        // fits in an int. A 100-byte file read at pos 90 with size 50 gives 10 bytes.
        if (pos + size > len) size = (int) (len - pos);   /* clamp */
        byte[] buf = new byte[size];
        try (FileInputStream in = new FileInputStream(f)) {
            long toSkip = pos;
            while (toSkip > 0) {
                long s = in.skip(toSkip);
                // A skip that makes no progress would otherwise loop forever, so it fails the
                // read.
                if (s <= 0) return null;
                toSkip -= s;
            }
            int total = 0;
            while (total < size) {
                int r = in.read(buf, total, size - total);
                if (r <= 0) break;
                total += r;
            }
            // A file that shrank after its length was taken ends the loop early, and that short
            // read returns null rather than a partly filled buffer.
            return total == size ? buf : null;
        } catch (IOException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Resolves a pack's name to an existing file under {@link #dir}, or {@code null}
     * when the name is rejected by {@link #target} or no such file exists.
     */
    public static File resolve(Context c, String name) {
        File f = target(c, name);
        if (f == null || !f.isFile()) return null;
        return f;
    }

    /**
     * Validates {@code name} and returns its target file under {@link #dir},
     * whether or not it currently exists. The name is trimmed first. Returns
     * {@code null} if it is null or blank, longer than 200 characters, lacks a
     * known map-pack extension (.pmtiles/.mbtiles), contains a path separator,
     * is "." or "..", starts with a dot, or canonicalises to anything other than
     * a direct child of {@link #dir}.
     */
    public static File target(Context c, String name) {
        if (name == null) return null;
        name = name.trim();
        if (name.isEmpty() || name.length() > 200) return null;
        // This extension check runs first, so only pack files can ever be named, whatever the
        // later checks do.
        if (!isPackName(name)) return null;   /* map packs only - no path probing */
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return null;
        if (name.equals(".") || name.equals("..") || name.startsWith(".")) return null;
        File d = dir(c);
        File f = new File(d, name);
        try {
            String dc = d.getCanonicalPath();
            String fc = f.getCanonicalPath();
            // The separator suffix stops a sibling directory such as "maps2" from passing as a
            // prefix match. Canonicalisation also catches symlinks that point outside the
            // directory.
            if (!fc.startsWith(dc + File.separator)) return null;   /* escape guard */
        } catch (IOException e) {
            return null;
        }
        return f;
    }
}

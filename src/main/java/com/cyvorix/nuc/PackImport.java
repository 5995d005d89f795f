package com.cyvorix.nuc;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Copies downloaded layer packs, a single track file or a zip of them, into
 * an import directory.
 */
public final class PackImport {

    private PackImport() {}

    private static final String FALLBACK_STEM = "导入的数据";

    /** Biggest single entry we will write out. A track is kilobytes; this is slack. */
    private static final long MAX_BYTES = 64L * 1024 * 1024;
    /** Most files taken from one bundle. */
    private static final int MAX_FILES = 500;

    /**
     * Copy the insides of one downloaded source into importDir, one file to a
     * top level name, and return what was written. A .kmz/.kml/.gpx source is
     * imported as itself; a .zip is treated as a bundle and expanded. Returns
     * null when nothing was written. Never overwrites: each file gets a free
     * name.
     */
    public static List<File> into(File source, File importDir) {
        if (source == null || importDir == null || !source.isFile()) return null;
        if (!importDir.isDirectory() && !importDir.mkdirs()) return null;
        List<File> found = new ArrayList<>();
        // A bare track arrives whole, named as it was downloaded.
        if (TrackStore.isTrack(source)) {
            InputStream in = open(source);
            try {
                return copy(in, source.getName(), importDir, found) ? found : null;
            } finally {
                close(in);
            }
        }
        if (!source.getName().toLowerCase(Locale.US).endsWith(".zip")) return null;

        ZipFile zip = null;
        try {
            zip = new ZipFile(source);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // Stops once 500 files have been written; skipped entries do not count toward the
            // limit.
            while (entries.hasMoreElements() && found.size() < MAX_FILES) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                // Entries with an unknown size report -1 and pass here; the copy loop enforces the
                // cap on actual bytes.
                if (entry.getSize() > MAX_BYTES) continue;
                String name = entry.getName();
                if (!PackArchive.cleanPath(name)) continue;
                String base = PackArchive.baseName(name);
                if (!PackArchive.safe(base) || !isTrackName(base)) continue;
                // Written under its leaf name, not the in-zip path.
                BufferedInputStream in = null;
                try {
                    in = new BufferedInputStream(zip.getInputStream(entry), 65536);
                    // Failures of one entry are swallowed so the rest of the bundle is still
                    // tried.
                    copy(in, base, importDir, found);
                } catch (Exception e) {
                    // Fall through to the next entry.
                } finally {
                    close(in);
                }
            }
        } catch (Exception e) {
            // An error part-way through keeps whatever was already written instead of discarding
            // it.
            return found.isEmpty() ? null : found;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
        return found.isEmpty() ? null : found;
    }

    /** Write one entry to a fresh, never-overwriting name in importDir. */
    private static boolean copy(InputStream in, String leaf, File importDir, List<File> found) {
        if (in == null) return false;
        // The name is picked before writing, so two entries with the same leaf name get distinct
        // files.
        File dest = TrackStore.freeName(importDir, fileName(leaf));
        File part = new File(importDir, dest.getName() + ".part");
        FileOutputStream out = null;
        boolean ok = false;
        try {
            out = new FileOutputStream(part);
            byte[] buffer = new byte[65536];
            long copied = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                copied += n;
                // A zip header can lie about the size.
                if (copied > MAX_BYTES) throw new IOException("too big: " + copied);
                out.write(buffer, 0, n);
            }
            out.flush();
            out.close();
            out = null;
            ok = part.renameTo(dest);
            if (!ok) {
                // Retry once after removing whatever holds the name.
                dest.delete();
                ok = part.renameTo(dest);
            }
        } catch (Exception e) {
            ok = false;
        } finally {
            close(out);
            // A failed copy leaves no .part behind and adds nothing to found.
            if (!ok) part.delete();
        }
        if (ok) found.add(dest);
        return ok;
    }

    private static String fileName(String leaf) {
        String name = leaf == null ? "" : leaf.trim();
        int dot = name.lastIndexOf('.');
        // A leading dot is treated as part of the stem, so ".gpx" keeps no extension and
        // "Track.GPX" becomes the cleaned "Track" plus ".gpx".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot).toLowerCase(Locale.US) : "";
        String clean = TrackStore.clean(stem);
        // A stem that cleans down to nothing falls back to a fixed name so the file still gets
        // written.
        if (clean.isEmpty()) clean = FALLBACK_STEM;
        return clean + ext;
    }

    static boolean isTrackName(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.US);
        return lower.endsWith(".kmz") || lower.endsWith(".kml") || lower.endsWith(".gpx");
    }

    private static InputStream open(File file) {
        try {
            return new BufferedInputStream(new FileInputStream(file), 65536);
        } catch (IOException e) {
            return null;
        }
    }

    private static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}

package com.cyvorix.nuc;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks pack archives flat into a directory and records which basenames an install
 * wrote in a marker file, so a later check can confirm those files are still present.
 *
 * <p>Every archive entry is written under its bare basename directly in the target
 * directory; entries with an unsafe path or name are skipped.
 *
 * <p>The class is stateless: filesystem failures collapse to {@code null} (or
 * {@code false}) so a caller treats them as "install failed".
 */
public final class PackArchive {

    private PackArchive() { }

    /** Read/copy buffer size. */
    private static final int BUF = 64 * 1024;

    /** Emit a progress tick roughly every this many bytes. */
    private static final long REPORT_EVERY = 256L * 1024;

    // --- Path safety ----------------------------------------------------------

    /**
     * True for a bare file name: after trimming surrounding whitespace it is not
     * blank, at most 200 characters, does not start with a dot, and contains no path
     * separator ('/' or '\'). Null is rejected.
     */
    public static boolean bare(String raw) {
        if (raw == null) return false;
        String name = raw.trim();
        if (name.isEmpty() || name.length() > 200) return false;
        // A leading dot also rules out "." and "..", so no separate equality check is needed.
        if (name.startsWith(".")) return false;                 /* hidden / "." / ".." */
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return false; /* traversal */
        return true;
    }

    /**
     * Resolves a bare file name under {@code dir}, or {@code null} when the name is
     * not a safe bare basename or {@code dir} is missing. Existence is not checked.
     */
    public static File file(File dir, String raw) {
        if (dir == null || !bare(raw)) return null;
        // The trimmed name is the one used, the same one bare validated. Using the raw form could
        // keep surrounding spaces.
        return new File(dir, raw.trim());
    }

    /** Resolves and creates the named directory under {@code root} ({@code root}
        itself for a blank name), or {@code null} when {@code root} is missing or the
        directory name fails {@link #dirOk}. */
    public static File subdir(File root, String dirName) {
        if (root == null || !dirOk(dirName)) return null;
        // dirOk accepts null, so the null case has to be mapped to "" here before trimming.
        String d = dirName == null ? "" : dirName.trim();
        // A blank name resolves to root itself. The mkdirs result is not checked, so the caller
        // may get back a directory that does not exist.
        File out = d.isEmpty() ? root : new File(root, d);
        out.mkdirs();
        return out;
    }

    /** True for a directory name made of letters, digits, '_' and '-', optionally
        split into non-empty segments by single '/' separators, with the whole trimmed
        name at most 200 characters. A null or blank name is accepted. */
    public static boolean dirOk(String raw) {
        String name = raw == null ? "" : raw.trim();
        if (name.length() > 200) return false;
        int i = 0;
        while (i < name.length()) {
            int slash = name.indexOf('/', i);
            String part = slash < 0 ? name.substring(i) : name.substring(i, slash);
            // An empty segment comes from a leading or trailing '/' or from "//", and is rejected.
            // Since "." is not an allowed character, ".." segments are impossible as well.
            if (part.isEmpty()) return false;
            for (int k = 0; k < part.length(); k++) {
                char c = part.charAt(k);
                boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                        || (c >= '0' && c <= '9') || c == '_' || c == '-';
                if (!ok) return false;
            }
            // With no slash left this was the last segment. Without the break, i would never
            // advance and the loop would not end.
            if (slash < 0) break;
            i = slash + 1;
        }
        return true;
    }

    // --- Installed marker -----------------------------------------------------

    /** The installed marker {@code <id>.done} under {@code root}, or {@code null}
        when {@code root} is missing or {@code id} is null or empty. */
    static File marker(File root, String id) {
        // The id itself is not vetted here, so a caller must pass an id that forms a safe file
        // name.
        if (root == null || id == null || id.isEmpty()) return null;
        return new File(root, id + ".done");
    }

    /**
     * True only when {@code id} has an installed marker listing at least one file name
     * and every listed name is safe ({@link #safe}) and exists as a regular file under
     * {@code root}. Blank lines are ignored; a marker naming {@code ..} or any escaping
     * path reports {@code false}.
     */
    public static boolean installed(File root, String id) {
        File mark = marker(root, id);
        if (mark == null || !mark.isFile()) return false;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(mark),
                    StandardCharsets.UTF_8));
            List<String> names = new ArrayList<String>();
            String line;
            while ((line = r.readLine()) != null) {
                String n = line.trim();
                if (!n.isEmpty()) names.add(n);
            }
            // An empty marker, or one made only of blank lines, counts as not installed, so a
            // truncated write is never taken as success.
            if (names.isEmpty()) return false;
            for (int i = 0; i < names.size(); i++) {
                String n = names.get(i);
                /* Every listed file must be a safe bare name present as a real file. */
                if (!safe(n)) return false;
                File f = new File(root, n);
                if (!f.isFile()) return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try { if (r != null) r.close(); } catch (IOException ignored) { }
        }
    }

    /** True for a non-empty name of at most 200 characters that is not "." or "..",
        does not start with a dot, and contains no '/' or '\'. Used to vet marker lines
        and extracted file names. */
    static boolean safe(String name) {
        if (name == null || name.isEmpty() || name.length() > 200) return false;
        if (name.equals(".") || name.equals("..") || name.startsWith(".")) return false;
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return false;
        return true;
    }

    /**
     * Writes the installed marker listing one file name per line (so {@link #installed}
     * can check them later). Returns true on a written marker; false when {@code root}
     * is missing, {@code id} is blank, the file list is null or empty, or the write fails.
     */
    static boolean mark(File root, String id, List<String> names) {
        File mark = marker(root, id);
        if (mark == null || names == null || names.isEmpty()) return false;
        // This truncates any existing marker. Names are written as given, without vetting;
        // installed rejects unsafe ones later.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(mark), StandardCharsets.UTF_8)) {
            for (int i = 0; i < names.size(); i++) {
                w.write(names.get(i));
                w.write('\n');
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // --- Zip extraction -------------------------------------------------------

    /**
     * Unpacks {@code zip} flat into {@code outDir} and returns the list of bare
     * basenames written, or {@code null} on failure (missing zip or directory, no usable
     * entries, bad zip, I/O error, a file that cannot be placed, or cancellation).
     *
     * <p>Directory entries and entries with an unsafe path or basename are skipped. Each
     * entry is written to {@code <basename>.part} and then renamed over its final name;
     * the partial file of a failed or cancelled entry is deleted.
     */
    public static List<String> extract(File zip, File outDir, PackCatalog.Progress p,
                                       PackCatalog.Cancel cancel) {
        if (zip == null || outDir == null || !zip.isFile()) return null;

        List<String> written = new ArrayList<String>();
        ZipFile zf = null;
        File partFile = null;
        try {
            zf = new ZipFile(zip);

            /* Total declared size first so progress has a denominator. */
            long total = 0;
            List<ZipEntry> entries = new ArrayList<ZipEntry>();
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                if (e.isDirectory()) continue;
                String rel = e.getName();
                // An entry is dropped when it has a traversal path or a basename that is unsafe,
                // including a hidden file such as ".DS_Store". Entries in different folders that
                // share a basename all pass and land on the same output file.
                if (!cleanPath(rel) || !safe(baseName(rel))) continue;
                entries.add(e);
                // getSize is -1 when the size is unknown, and such entries add nothing to the
                // total.
                long sz = e.getSize();
                if (sz > 0) total += sz;
            }
            if (entries.isEmpty()) return null;

            long done = 0;
            long lastReport = 0;
            for (int i = 0; i < entries.size(); i++) {
                if (aborted(cancel)) return null;
                ZipEntry e = entries.get(i);
                String base = baseName(e.getName());
                File outFile = new File(outDir, base);
                // Assigned before the copy so that the finally block deletes this partial file if
                // anything below throws or returns.
                partFile = new File(outDir, base + ".part");
                byte[] buf = new byte[BUF];
                try (InputStream in = new BufferedInputStream(zf.getInputStream(e), BUF);
                     OutputStream os = new FileOutputStream(partFile)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        /* A cancel mid-entry drops the partial file and abandons the bundle. */
                        if (aborted(cancel)) return null;
                        os.write(buf, 0, n);
                        done += n;
                        if (p != null && done - lastReport >= REPORT_EVERY) {
                            lastReport = done;
                            // When no declared size is known, done serves as the total so the
                            // ratio never divides by zero.
                            p.onProgress(done, total > 0 ? total : done);
                        }
                    }
                    os.flush();
                }

                /* Rename .part into place; if that fails, remove the prior final and retry. */
                if (!partFile.renameTo(outFile)) {
                    // On some filesystems renameTo will not replace an existing file. Deleting
                    // first makes a reinstall overwrite the older copy.
                    if (outFile.delete()) {
                        if (!partFile.renameTo(outFile)) return null;
                    } else {
                        return null;
                    }
                }
                written.add(base);
                // Cleared once the entry completes, so finally does not delete a .part name that
                // has already been renamed away.
                partFile = null;
            }

            // A final tick is always sent, since the last chunk is usually below the 256 KiB
            // reporting step.
            if (p != null) p.onProgress(done, total > 0 ? total : done);
            return written;
        } catch (Exception e) {
            return null;
        } finally {
            /* A partial file still set here belongs to an entry that did not complete. */
            if (partFile != null) partFile.delete();
            if (zf != null) {
                try { zf.close(); } catch (IOException ignored) { }
            }
        }
    }

    /** A zip path's bare file name: the segment after the last '/' or '\\', trimmed. */
    static String baseName(String raw) {
        if (raw == null) return "";
        // Backslashes are normalised first so that Windows-built archives also lose their folder
        // prefix.
        String n = raw.replace('\\', '/');
        int slash = n.lastIndexOf('/');
        if (slash >= 0) n = n.substring(slash + 1);
        return n.trim();
    }

    /** A zip-entry path is clean when it is non-null, non-empty, not absolute, not
        drive-prefixed, and has no parent-traversal segment (".."). */
    static boolean cleanPath(String raw) {
        if (raw == null || raw.isEmpty()) return false;
        String p = raw.replace('\\', '/');
        if (p.startsWith("/")) return false;                 /* absolute */
        // This rejects paths such as "C:foo" and "C:/x" that look relative but name a drive.
        if (p.length() >= 2 && p.charAt(1) == ':') return false; /* Windows drive */
        String[] parts = p.split("/");
        for (int i = 0; i < parts.length; i++) {
            // Only a whole ".." segment counts, so names such as "a..b" remain allowed.
            if (parts[i].equals("..")) return false;         /* traversal */
        }
        return true;
    }

    /** True once the caller has cancelled. A null token is never cancelled. */
    private static boolean aborted(PackCatalog.Cancel c) {
        return c != null && c.isCancelled();
    }
}

package com.cyvorix.nuc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a KML plus its local photo attachments into a KMZ (a zip whose root
 * holds the KML as {@code doc.kml}). Photo entries keep the same
 * {@code files/<name>} paths the KML references, so the images sit where the
 * document expects them.
 */
public final class KmzExport {
    /** A {@code files/<name>.jpg|jpeg|png} reference inside the KML text. */
    private static final Pattern PHOTO_REF =
            Pattern.compile("(?<![A-Za-z0-9._/-])files/[A-Za-z0-9._%-]+\\.(?:jpg|jpeg|png)(?![A-Za-z0-9._-])",
                    Pattern.CASE_INSENSITIVE);

    private KmzExport() {}

    /** The distinct attachment refs in a KML, first-seen order. */
    public static List<String> photoRefs(String kml) {
        List<String> out = new ArrayList<>();
        // Null and empty text both give an empty, modifiable list rather than null.
        if (kml == null || kml.isEmpty()) return out;
        Set<String> seen = new LinkedHashSet<>();
        Matcher m = PHOTO_REF.matcher(kml);
        while (m.find()) {
            String ref = m.group();
            // The set only drops repeats; out keeps first-seen order. A ref that differs only in
            // case counts as distinct, since the pattern is case-insensitive.
            if (seen.add(ref)) out.add(ref);
        }
        return out;
    }

    /**
     * Writes {@code kml} plus every referenced photo found under {@code docDir}
     * into {@code outDir/<base>.kmz}.
     *
     * @return the kmz file, or null when there was nothing worth packing or the
     *         disk write failed (a half-written kmz is deleted)
     */
    public static File pack(File kml, String kmlText, File docDir, File outDir) {
        if (kml == null || kmlText == null || docDir == null || outDir == null) return null;
        List<String> refs = photoRefs(kmlText);
        // A KML with no photo refs is not packed; the caller gets null and keeps the plain KML.
        if (refs.isEmpty()) return null;

        // Resolve under the doc's own files/ or not at all: a ref with a
        // path separator or ".." resolving outside files/ is dropped.
        List<String> names = new ArrayList<>(refs.size());
        List<File> photos = new ArrayList<>(refs.size());
        for (String ref : refs) {
            File f = underFiles(docDir, ref);
            // A ref that escapes files/ or names a missing file or a directory is skipped, so
            // names and photos stay index-aligned.
            if (f == null || !f.isFile()) continue;
            names.add(ref);
            photos.add(f);
        }
        // If every ref was dropped there is nothing to attach, so no kmz is made.
        if (photos.isEmpty()) return null;

        // mkdirs can fail while another process creates the directory; isDirectory is checked
        // first, so an existing dir never fails here.
        if (!outDir.isDirectory() && !outDir.mkdirs()) return null;
        // An existing kmz with the same base name is overwritten.
        File out = new File(outDir, baseName(kml.getName()) + ".kmz");
        ZipOutputStream zos = null;
        FileInputStream in = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(out));
            // The KML goes first, STORED, with its size and CRC set up front.
            byte[] kmlBytes = kmlText.getBytes(StandardCharsets.UTF_8);
            ZipEntry kmlEntry = new ZipEntry("doc.kml");
            kmlEntry.setTime(kml.lastModified());
            // STORED entries must have size and CRC set before putNextEntry, or the stream throws.
            // Keeping doc.kml first and uncompressed lets readers find it at the zip root.
            kmlEntry.setMethod(ZipEntry.STORED);
            kmlEntry.setSize(kmlBytes.length);
            CRC32 crc = new CRC32();
            crc.update(kmlBytes);
            kmlEntry.setCrc(crc.getValue());
            zos.putNextEntry(kmlEntry);
            zos.write(kmlBytes);
            zos.closeEntry();
            // Photos use the stream's default (deflated) method.
            byte[] buf = new byte[8192];
            for (int i = 0; i < photos.size(); i++) {
                File photo = photos.get(i);
                // The entry name is the ref text as written in the KML, so the zip path matches
                // the document's link byte for byte.
                ZipEntry e = new ZipEntry(names.get(i));
                e.setTime(photo.lastModified());
                zos.putNextEntry(e);
                in = new FileInputStream(photo);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) zos.write(buf, 0, n);
                } finally {
                    // Closing here and nulling `in` keeps the catch block from closing the same
                    // stream twice.
                    in.close();
                    in = null;
                }
                zos.closeEntry();
            }
            // close() writes the central directory; returning before it would leave an unreadable
            // zip.
            zos.close();
            return out;
        } catch (IOException e) {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            if (zos != null) try { zos.close(); } catch (IOException ignored) {}
            // Any I/O failure removes the partial kmz so a broken archive is never left behind.
            out.delete();
            return null;
        }
    }

    /** The referenced file when it is a real child of docDir/files, else null. */
    private static File underFiles(File docDir, String ref) {
        // Only the exact lowercase prefix "files/" is accepted here, although photoRefs matches
        // case-insensitively.
        if (ref == null || !ref.startsWith("files/")) return null;
        String name = ref.substring("files/".length());
        if (name.isEmpty() || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.equals("..")) return null;
        File filesDir = new File(docDir, "files");
        try {
            File f = new File(filesDir, name);
            String canonicalFile = f.getCanonicalPath();
            String canonicalDir = filesDir.getCanonicalPath();
            // Adding the separator stops a sibling such as "files2" from passing a plain prefix
            // test. Symlinks that resolve outside files/ are rejected here too.
            if (!canonicalFile.startsWith(canonicalDir + File.separator)) return null;
            return f;
        } catch (IOException e) {
            return null;
        }
    }

    /** "事故调查" for "事故调查.kml"; a blank base falls back to "NECC_Export". */
    public static String baseName(String kmlName) {
        String base = kmlName == null ? "" : kmlName;
        // The ".kml" suffix is matched case-insensitively; "A.KML" gives "A". A name of just
        // ".kml" gives an empty base and falls back to the default.
        if (base.toLowerCase(Locale.US).endsWith(".kml")) base = base.substring(0, base.length() - 4);
        return base.isEmpty() ? "NECC_Export" : base;
    }
}

/*
 * Maintains one KML collection file in the tracks directory. add and addAll read the whole file,
 * splice the new text in right after the MARK comment (or before the closing TAIL) and write the
 * result back through a temporary file and a rename. A missing file is first built from the header
 * made in the constructor. Because every insert lands right after MARK, the newest entry comes
 * first, which newestName relies on; count and newestName only read.
 */
package com.cyvorix.nuc;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * 点位/路径合集 kml：固定抬头 + 插入标记，新内容插在标记之后；文件不存在时按格式新建。
 * 文件放在 {@link TrackRecorder#tracksDir} 目录，写盘先写 .tmp 再改名替换。
 */
public final class KmlLibrary {

    public static final String PATHS_FILE  = "我的路径.kml"; // 路径合集
    public static final String POINTS_FILE = "我的点位.kml"; // 点位合集
    public static final String PATHS_COLOR = "#2563EB";
    public static final String POINTS_COLOR = "#FFC107";
    /** 新内容插在此标记之后（没有标记就落在 TAIL 之前）。 */
    private static final String MARK = "<!--wpt-->\n";
    private static final String TAIL = "</Document>\n</kml>\n";
    /**
     * 8 << 20 is 8,388,608 bytes; a larger file reads as null, so it is neither counted nor
     * extended.
     */
    private static final long CAP = 8L << 20; // 读上限 8 MB

    private final File file;
    private final String head;

    public KmlLibrary(Context ctx, String fileName, String style) {
        this.file = new File(TrackRecorder.tracksDir(ctx), fileName);
        // The collection name is the file name without a ".kml" ending in any letter case, e.g.
        // "我的点位.kml" gives "我的点位".
        String name = fileName.toLowerCase(Locale.US).endsWith(".kml")
                ? fileName.substring(0, fileName.length() - 4) : fileName;
        // The name and style colour are placed into the header text as given, with no XML
        // escaping.
        this.head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n"
                + "<Document>\n<name>" + name + "</name>\n<atom:author><atom:name>NUC</atom:name></atom:author>\n"
                + "<ExtendedData><Data name=\"style_color\"><value>" + style + "</value></Data></ExtendedData>\n";
    }

    public File file() { return file; }

    public boolean exists() { return file.isFile(); }

    /** 整段 kml 入库：合集存在则插入，没有则按格式新建 */
    public boolean add(String kml) {
        // Null or blank input is refused without touching the file.
        return kml != null && !kml.trim().isEmpty() && splice(kml);
    }

    /** 多段 kml 一次入库（一次读盘 + 一次写盘）。 */
    public boolean addAll(List<String> kmls) {
        if (kmls == null) return false;
        // all stays null while only blank entries are seen, so a list of only blank or null items
        // returns false with no disk access.
        StringBuilder all = null;
        for (String k : kmls) {
            if (k != null && !k.trim().isEmpty()) {
                if (all == null) all = new StringBuilder();
                all.append(k);
            }
        }
        return all != null && splice(all.toString());
    }

    /** 元素计数（数 `<Placemark>` 起始子串）。 */
    public int count() {
        String cur = read(); if (cur == null) return 0;
        // Steps past each match by 11, the length of "<Placemark>"; a "<Placemark " tag with
        // attributes is not counted.
        int n = 0; for (int i = 0; (i = cur.indexOf("<Placemark>", i)) >= 0; i += 11) n++;
        return n;
    }

    /**
     * 取最新一条元素名：新内容插在 MARK 之后，所以取 MARK 后的第一个 {@code <name>}；
     * 读整个文件，结果做 XML 反转义。
     */
    public String newestName() {
        String cur = read(); if (cur == null) return null;
        // With MARK present the first name after it belongs to the newest entry, since inserts go
        // right after MARK.
        int mk = cur.indexOf(MARK); if (mk < 0) mk = cur.lastIndexOf("<Placemark"); // 无 MARK：退到最后一个 Placemark
        if (mk < 0) return null;
        int nb = cur.indexOf("<name>", mk); if (nb < 0) return null;
        // nb is advanced past "<name>" so the slice holds just the element text.
        int ne = cur.indexOf("</name>", nb += 6); if (ne < 0) return null;
        String raw = cur.substring(nb, ne).trim(); if (raw.isEmpty()) return null;
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return raw.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                  .replace("&apos;", "'").replace("&amp;", "&");
    }

    private boolean splice(String chunk) {
        String cur = read();
        // Only a missing file is built from the header; one that is unreadable or over CAP is
        // refused, so its existing content stays.
        if (cur == null) {
            // A null read of a file that exists means it is unreadable or over CAP, so nothing is
            // written.
            if (file.exists()) return false;
            cur = head + MARK + TAIL; // 首次：按格式新建
        }
        // On a fresh file this is the position right after MARK, so the chunk lands between MARK
        // and TAIL.
        int at = insertAt(cur);
        if (at < 0) return false;
        // The whole file is rewritten with the chunk placed at the insertion point.
        return write(cur.substring(0, at) + chunk + cur.substring(at));
    }

    /** 插入点：MARK 之后；没有 MARK 就落在最后一个 TAIL 之前；都没有返回 -1。 */
    private static int insertAt(String xml) {
        int mark = xml.indexOf(MARK);
        // Inserting after MARK keeps MARK in place, so the next insert also lands at the top.
        if (mark >= 0) return mark + MARK.length();
        // lastIndexOf returns -1 when TAIL is absent too, and splice then refuses to write.
        return xml.lastIndexOf(TAIL);
    }

    private String read() {
        // Missing, not a regular file, or over CAP all read as null.
        if (!file.isFile() || file.length() > CAP) return null;
        // The cast cannot overflow because the length was just checked against CAP.
        int sz = (int) file.length();
        byte[] buf = new byte[sz];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < sz) { // 读满或读到文件末尾为止
                int r = in.read(buf, n, sz - n);
                if (r <= 0) break;
                n += r;
            }
            // Decodes only the n bytes actually read, so a file that shrank during reading yields
            // its shorter content.
            return new String(buf, 0, n, StandardCharsets.UTF_8);
        } catch (IOException e) { return null; }
    }

    private boolean write(String full) {
        // Creates the tracks directory if it is missing before the temporary file is opened.
        file.getParentFile().mkdirs();
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(full.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { tmp.delete(); return false; }
        if (tmp.renameTo(file)) return true;
        // If renaming over the existing file fails, the old file is deleted and the rename is
        // tried once more.
        return file.delete() && tmp.renameTo(file);
    }
}

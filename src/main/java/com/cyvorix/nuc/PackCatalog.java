package com.cyvorix.nuc;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses a locusActions download feed into its packs and downloads them.
 * Only the few actions the app uses are understood.
 */
public final class PackCatalog {

    private PackCatalog() {}

    /** Download progress, called synchronously on the download thread. */
    public interface Progress {
        void onProgress(long done, long total);
    }

    /** Polled between chunks so a download can be abandoned mid-transfer. */
    public interface Cancel {
        boolean isCancelled();
    }

    // The actions the app acts on. Other tokens are kept but ignored.
    static final String ACT_IMPORT = "importData";
    static final String ACT_DISPLAY = "displayData";
    static final String ACT_REFRESH = "refreshMap";
    static final String ACT_REFRESH_ALT = "refreshMaps";
    static final String ACT_EXTRACT = "extract";
    static final String ACT_DELETE = "deleteSource";

    /** Why an item cannot be installed. */
    static final String BAD_DEST = "清单里的目标路径不合规";
    static final String BAD_EXTRACT = "清单要让解压，可目标不是压缩包";
    static final String BAD_DELETE = "下载的文件在用过之前不能删除";
    static final String BAD_IMPORTS = "一个清单文件里只能有一个导入数据的包";

    /** One downloadable entry of the catalog wire format. */
    public static final class Pack {
        public final String name;
        public final String desc;
        public final String source;
        public final String dest;
        public final String dir;
        public final String file;
        /** Source size in bytes, or 0 when absent or unparsable. */
        public final long size;
        /** Source date as written in the feed, or 0. */
        public final long date;
        /** Per-download read timeout in milliseconds, or 0 for the default. */
        public final int timeoutMs;
        /** The "after" tokens, deduplicated, in feed order. */
        public final List<String> after;
        /** Why this entry cannot be installed, or null when it can. */
        public String problem;

        Pack(String name, String desc, String source, String dest, String dir,
             String file, long size, long date, int timeoutMs,
             List<String> after, String problem) {
            this.name = name;
            this.desc = desc;
            this.source = source;
            this.dest = dest;
            this.dir = dir;
            this.file = file;
            this.size = size;
            this.date = date;
            this.timeoutMs = timeoutMs;
            this.after = after;
            this.problem = problem;
        }

        /** True when the pack imports or displays data. */
        public boolean imports() {
            return has(after, ACT_IMPORT) || has(after, ACT_DISPLAY);
        }
    }

    // ---------- catalog ----------

    public static void setAppVersion(String version) {
        // Blank or null versions are ignored, keeping the previous value in the User-Agent.
        if (version == null || version.trim().isEmpty()) return;
        appVersion = version.trim();
    }

    /**
     * Parse a locusActions document into its downloadable entries. Anything
     * that is not that shape yields an empty list.
     */
    public static List<Pack> parse(String xml) {
        List<Pack> out = new ArrayList<>();
        if (xml == null || xml.trim().isEmpty()) return out;
        Document document = document(xml);
        if (document == null) return out;
        Element root = document.getDocumentElement();
        // The root is matched without prefix and case, so "ns:LocusActions" is accepted.
        if (root == null || !"locusactions".equals(tag(root))) return out;
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            if (!"download".equals(tag(n))) continue;
            Pack pack = one((Element) n);
            if (pack != null) out.add(pack);
        }
        // Only one importing pack is allowed per feed; with more, every
        // importing pack is marked.
        int importers = 0;
        for (Pack pack : out) if (pack.imports()) importers++;
        if (importers > 1) {
            for (Pack pack : out) {
                if (pack.imports()) pack.problem = BAD_IMPORTS;
            }
        }
        return out;
    }

    private static Pack one(Element download) {
        String source = child(download, "source");
        String dest = child(download, "dest");
        // Entries without a source or dest are dropped entirely rather than marked with a problem.
        if (source.isEmpty() || dest.isEmpty()) return null;
        Element sourceElement = childElement(download, "source");
        long size = attrLong(sourceElement, "size");
        long date = attrLong(sourceElement, "date");
        long timeout = attrLong(sourceElement, "timeout");
        List<String> after = tokens(child(download, "after"));
        String name = attr(download, "name");
        String desc = attr(download, "desc");
        if (desc.isEmpty()) desc = child(download, "desc");
        String[] split = splitDest(dest);
        String dir = split == null ? "" : split[0];
        String file = split == null ? "" : split[1];
        // With no name attribute the file part of dest is used; a rejected dest leaves the name
        // empty.
        if (name.isEmpty()) name = split == null ? "" : file;

        String problem = null;
        if (split == null) {
            problem = BAD_DEST;
        } else if (has(after, ACT_EXTRACT) && !file.toLowerCase(Locale.US).endsWith(".zip")) {
            // Unpacking needs a zip to unpack.
            problem = BAD_EXTRACT;
        } else if (has(after, ACT_DELETE) && !deletesAfterUse(after)) {
            problem = BAD_DELETE;
        }

        // The cast binds before the multiply, so the seconds are capped at 300 first and then
        // scaled; a timeout of 900 becomes 300000 ms.
        int timeoutMs = timeout > 0L ? (int) Math.min(timeout, 300L) * 1000 : 0;
        return new Pack(name, desc, source, dest, dir, file, size, date,
                timeoutMs, after, problem);
    }

    /** Removing the download before unpacking it throws the data away. */
    private static boolean deletesAfterUse(List<String> after) {
        boolean used = false;
        for (String token : after) {
            if (ACT_EXTRACT.equals(token)) used = true;
            else if (ACT_DELETE.equals(token)) return used;
        }
        return false;
    }

    /**
     * Split a dest path into {dir, file}, or null when it is not an acceptable
     * relative file path (backslashes, a missing file name, or a name or
     * directory the archive rules reject).
     */
    static String[] splitDest(String dest) {
        String path = dest == null ? "" : dest.trim();
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') start++;
        path = path.substring(start);
        if (path.isEmpty() || path.endsWith("/") || path.indexOf('\\') >= 0) return null;
        int slash = path.lastIndexOf('/');
        String dir = slash >= 0 ? path.substring(0, slash) : "";
        String file = slash >= 0 ? path.substring(slash + 1) : path;
        if (!PackArchive.bare(file) || !PackArchive.dirOk(dir)) return null;
        return new String[]{dir, file};
    }

    // ---------- network ----------

    /**
     * Download one pack to dest through a .part file that is renamed into
     * place on a complete transfer. Must only ever run off the main thread.
     */
    public static boolean download(String source, File dest, Progress progress) {
        return download(source, dest, progress, null, 0);
    }

    public static boolean download(String source, File dest, Progress progress, Cancel cancel) {
        return download(source, dest, progress, cancel, 0);
    }

    public static boolean download(String source, File dest, Progress progress, Cancel cancel,
                                   int timeoutMs) {
        if (source == null || source.trim().isEmpty() || dest == null) return false;
        File parent = dest.getParentFile();
        if (parent == null) return false;
        parent.mkdirs();
        File part = new File(parent, dest.getName() + ".part");
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(source.trim()).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(timeoutMs > 0 ? timeoutMs : 30000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", userAgent());
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            long total = conn.getContentLength();
            // A missing or zero Content-Length is reported to Progress as -1, meaning unknown
            // total.
            if (total <= 0L) total = -1L;
            in = new BufferedInputStream(conn.getInputStream(), 65536);
            out = new FileOutputStream(part);
            byte[] buffer = new byte[65536];
            long done = 0L;
            long lastReport = 0L;
            int n;
            while ((n = in.read(buffer)) > 0) {
                // Cancellation is checked after each read, so a cancelled transfer returns false
                // and leaves dest untouched.
                if (cancel != null && cancel.isCancelled()) return false;
                out.write(buffer, 0, n);
                done += n;
                // Progress fires about every 256 KiB and once more on reaching a known length, so
                // a fast link does not flood the callback.
                if (progress != null && (done - lastReport >= 256 * 1024 || total > 0 && done == total)) {
                    progress.onProgress(done, total);
                    lastReport = done;
                }
            }
            out.flush();
            out.close();
            out = null;
            // Always sent once after the loop, so a listener sees the final count even when the
            // length was unknown or the last chunk fell short of the threshold.
            if (progress != null) progress.onProgress(done, total);
            boolean renamed = part.renameTo(dest);
            // Some platforms refuse to rename over an existing file; the old dest is removed and
            // the rename tried once more.
            if (!renamed && dest.delete()) renamed = part.renameTo(dest);
            return renamed;
        } catch (Exception e) {
            return false;
        } finally {
            close(out);
            close(in);
            if (conn != null) conn.disconnect();
            // Success renamed the file away; anything left here is partial.
            part.delete();
        }
    }

    /**
     * Fetch a small text resource. Returns null on a failed request, a
     * non-200 answer, or a body longer than 4096 reads.
     */
    static String get(String source, int connectMs, int readMs) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(source).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectMs);
            conn.setReadTimeout(readMs);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", userAgent());
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            int reads = 0;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
                // With a 16 KiB buffer this caps the body near 64 MiB, counted in reads rather
                // than bytes, so short reads lower the real limit.
                if (++reads > 4096) return null;
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Volatile so a version set on one thread is seen by download threads.
     */
    private static volatile String appVersion = "1.0";

    /** The User-Agent sent with every request. */
    private static String userAgent() {
        return "Android " + Build.VERSION.RELEASE
                + " " + Build.MANUFACTURER + " " + Build.MODEL
                + " NUC" + appVersion;
    }

    private static Document document(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Catalogs are untrusted input: no doctypes, no external entities.
            try {
                // Each feature is set separately so one unsupported feature does not skip the
                // others.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
                // Not every parser implements this.
            }
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (Exception ignored) {
            }
            try {
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return null;
        }
    }

    /** The element name without any namespace prefix, lower case. */
    private static String tag(Node node) {
        String name = node.getNodeName();
        if (name == null) return "";
        int colon = name.indexOf(':');
        // Only the part after the first colon is kept.
        if (colon >= 0) name = name.substring(colon + 1);
        return name.toLowerCase(Locale.US);
    }

    static List<String> tokens(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        LinkedHashSet<String> set = new LinkedHashSet<>();
        // Tokens are pipe-separated; blanks are dropped and repeats collapse to the first
        // occurrence, so "a| a |b" gives [a, b].
        for (String part : raw.split("\\|")) {
            String token = part.trim();
            if (!token.isEmpty()) set.add(token);
        }
        out.addAll(set);
        return out;
    }

    static boolean has(List<String> tokens, String action) {
        return tokens != null && tokens.contains(action);
    }

    private static String attr(Element element, String name) {
        if (element == null) return "";
        String value = element.getAttribute(name);
        return value == null ? "" : value.trim();
    }

    private static long attrLong(Element element, String name) {
        try {
            // An absent attribute yields an empty string, which fails to parse and becomes 0, as
            // does any negative-safe bad value like "12kb".
            return Long.parseLong(attr(element, name));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Text of a direct child element, or empty. */
    private static String child(Element parent, String name) {
        Element element = childElement(parent, name);
        if (element == null) return "";
        String text = element.getTextContent();
        return text == null ? "" : text.trim();
    }

    private static Element childElement(Element parent, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Only direct children are searched, and the first match by unprefixed lower-case name
            // wins.
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(tag(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}

package com.cyvorix.nuc;

import java.io.File;
import java.io.IOException;

/**
 * 轨迹目录的文件名与路径规则：净化文件名、挑不重名的文件、把相对路径锁在根目录下。纯逻辑。
 */
public final class TrackStore {

    private TrackStore() {}

    /** KMZ/KML/GPX 轨迹文件（按扩展名）。 */
    public static boolean isTrack(File f) {
        return f != null && PackImport.isTrackName(f.getName());
    }

    /** 把标题变成可用的文件名；净化后可能为空串。 */
    public static String clean(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters not allowed in common file systems, and control characters, become '-'.
            // Leading dots are stripped so the file is not hidden. Example: "a/b:c" becomes
            // "a-b-c".
            b.append((c == '/' || c == '\\' || c == ':' || c == '*' || c == '?'
                    || c == '"' || c == '<' || c == '>' || c == '|' || c < 0x20) ? '-' : c);
        }
        String r = b.toString().trim();
        while (r.startsWith(".")) r = r.substring(1);
        r = r.trim();
        // The name is cut to 60 characters and trimmed again.
        int max = 60;
        return r.length() > max ? r.substring(0, max).trim() : r;
    }

    /** dir 中不重名的文件：已存在同名文件时追加 -2、-3……。 */
    public static File freeName(File dir, String name) {
        if (!new File(dir, name).exists()) return new File(dir, name);
        int dot = name.lastIndexOf('.');
        String stem = dot < 0 ? name : name.substring(0, dot);
        String ext = dot < 0 ? "" : name.substring(dot);
        // Suffixes "-2" through "-999" are tried. After that the current time in milliseconds is
        // used as the suffix.
        for (int i = 2; i < 1000; i++) {
            File f = new File(dir, stem + "-" + i + ext);
            if (!f.exists()) return f;
        }
        return new File(dir, stem + "-" + System.currentTimeMillis() + ext);
    }

    /** root 下的轨迹文件；不是轨迹或逃出 root 时为 null。 */
    public static File underRoot(File root, String rel) {
        File f = underRootAny(root, rel);
        return isTrack(f) ? f : null;
    }

    /** root 下的任意文件（含子目录）；rel 为空或解析后不在 root 之内时为 null。 */
    public static File underRootAny(File root, String rel) {
        if (root == null || rel == null || rel.isEmpty()) return null;
        try {
            File base = root.getCanonicalFile();
            File f = new File(base, rel).getCanonicalFile();
            // Canonical paths resolve "..", and symlinks, so only a real descendant passes.
            return f.getPath().startsWith(base.getPath() + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** file 相对 root 的路径，分隔符为 '/'。 */
    public static String relative(File root, File file) {
        return root.getAbsoluteFile().toPath().normalize()
                .relativize(file.getAbsoluteFile().toPath().normalize())
                .toString().replace(File.separatorChar, '/');
    }
}

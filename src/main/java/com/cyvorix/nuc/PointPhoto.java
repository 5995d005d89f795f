package com.cyvorix.nuc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Photo attached to a track point. Photos live in the {@code files/} folder inside the tracks
 * directory, can be scaled down in place (below {@link #MAX_SIDE} per side, JPEG {@link #JPEG_Q}),
 * and are linked from HTML / KML through relative {@code files/<name>} paths.
 */
public class PointPhoto {

    /** Folder (inside {@link TrackRecorder#tracksDir}) that holds the photos. */
    public static final String DIR = "files";

    /** Photos are downscaled so the longest edge fits this many pixels. */
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_Q = 72;
    private static final int THUMB_PX = 160;
    public static final String LOCUS_NS = "https://www.locusmap.app";

    /** The {@code files/} directory inside the tracks folder, whether or not it exists yet. */
    public static File dir(Context context) {
        // Only builds the path; nothing is created here.
        return new File(TrackRecorder.tracksDir(context), DIR);
    }

    /** Relative link for a photo file, {@code files/<name>}. */
    public static String href(File file) {
        return DIR + "/" + file.getName();
    }

    /** A fresh, unique {@code files/IMG-<stamp>.jpg} (creating the dir), or {@code null}
     *  if it couldn't be created. */
    public static File newFile(Context context) {
        File d = dir(context);
        if (!d.isDirectory() && !d.mkdirs()) return null;
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File f = new File(d, "IMG-" + stamp + ".jpg");
        // Same-second names get a "-2" to "-99" suffix; past that, createNewFile fails on the
        // existing file and null is returned.
        for (int i = 2; f.exists() && i < 100; i++) f = new File(d, "IMG-" + stamp + "-" + i + ".jpg");
        try {
            // createNewFile is atomic, so two callers racing for one name cannot both get it.
            if (!f.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    /** Decode a data URL (or bare base64) into a new photo file; {@code null} on failure. */
    public static File writeDataUrl(Context context, String dataUrl) {
        if (dataUrl == null || dataUrl.isEmpty()) return null;
        int comma = dataUrl.indexOf(',');
        byte[] data;
        try {
            // Everything after the first comma is the payload; with no comma the whole string is
            // treated as base64. The MIME part is ignored and the file is always named .jpg.
            data = Base64.decode(comma >= 0 ? dataUrl.substring(comma + 1) : dataUrl, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (data == null || data.length == 0) return null;
        File f = newFile(context);
        if (f == null) return null;
        try {
            FileOutputStream out = new FileOutputStream(f);
            try { out.write(data); } finally { out.close(); }
        } catch (IOException e) {
            // A partly written file is removed so no truncated photo is left behind.
            f.delete();
            return null;
        }
        return f;
    }

    /**
     * Downscale a photo in place (both sides <= {@link #MAX_SIDE}, JPEG q{@link #JPEG_Q}). Samples toward
     * the target size, rotates per the EXIF orientation so it displays upright, then replaces the file
     * via a temporary copy, restoring the original if the swap fails. The file is left alone when the
     * re-encoded result isn't smaller.
     */
    public static void shrink(File file) {
        // 1) Decoded size, without allocating the bitmap - pick a power-of-two sample first.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // Unreadable or non-image files are left untouched.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return; // unreadable: leave as-is

        // Largest power of two that keeps the long side at or above MAX_SIDE, e.g. 5000 px gives
        // sample 2 (2500), since 5000/4=1250 would drop below 1280; the exact fit is done by
        // scaling below.
        int sample = 1, longSide = Math.max(bounds.outWidth, bounds.outHeight);
        while (longSide / (sample * 2) >= MAX_SIDE) sample *= 2;

        // 2) Decode (sub-sampled), rotate upright, then scale to exactly fit MAX_SIDE.
        BitmapFactory.Options sub = new BitmapFactory.Options();
        sub.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), sub);
        if (bmp == null) return;

        // Rotation is baked into the pixels here; the re-encoded JPEG has no EXIF, so leaving it
        // out would show the photo sideways.
        int rot = rotation(file);
        if (rot != 0) {
            Matrix m = new Matrix();
            m.postRotate(rot);
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            if (r != bmp) bmp.recycle();
            bmp = r;
        }

        int side = Math.max(bmp.getWidth(), bmp.getHeight());
        if (side > MAX_SIDE) {
            // Long side ends exactly at MAX_SIDE, e.g. 2500x1875 times 0.512 gives 1280x960.
            float k = MAX_SIDE / (float) side;
            Bitmap s = Bitmap.createScaledBitmap(bmp,
                    Math.round(bmp.getWidth() * k), Math.round(bmp.getHeight() * k), true);
            if (s != bmp) bmp.recycle();
            bmp = s;
        }

        // 3) Encode and swap. Only replace the original when the result is actually smaller.
        byte[] out = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_Q, bos)) out = bos.toByteArray();
        } catch (Exception ignored) {
        } finally {
            // The bitmap is released whether or not encoding succeeded.
            bmp.recycle();
        }
        // A re-encode that is not smaller keeps the original, so repeated calls never grow or
        // re-degrade a file.
        if (out == null || out.length == 0 || out.length >= file.length()) return;

        // Writing to a sibling first means a failed write never touches the original.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            try { fos.write(out); } finally { fos.close(); }
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        File bak = new File(file.getParentFile(), file.getName() + ".orig");
        // Original is moved aside, not deleted, so it can be put back if the second rename fails.
        if (!file.renameTo(bak)) { tmp.delete(); return; }
        if (tmp.renameTo(file)) {
            bak.delete();
        } else {
            bak.renameTo(file); // restore the original on failure
            tmp.delete();
        }
    }

    /** Pixel width of the stored image, read from its bounds; 0 or negative if unreadable. */
    public static int width(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        return bounds.outWidth;
    }

    /** In-memory equivalent of {@link #shrink}: the same MAX_SIDE / JPEG_Q downscale, EXIF-rotated,
     *  returned as JPEG bytes instead of written over a file. Returns {@code null} if the input can't
     *  be decoded or encoded. */
    public static byte[] shrinkBytes(byte[] raw) {
        if (raw == null || raw.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        int sample = 1, longSide = Math.max(bounds.outWidth, bounds.outHeight);
        while (longSide / (sample * 2) >= MAX_SIDE) sample *= 2;

        BitmapFactory.Options sub = new BitmapFactory.Options();
        sub.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length, sub);
        if (bmp == null) return null;

        int rot = rotation(raw);
        if (rot != 0) {
            Matrix m = new Matrix();
            m.postRotate(rot);
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            if (r != bmp) bmp.recycle();
            bmp = r;
        }

        int side = Math.max(bmp.getWidth(), bmp.getHeight());
        if (side > MAX_SIDE) {
            float k = MAX_SIDE / (float) side;
            Bitmap s = Bitmap.createScaledBitmap(bmp,
                    Math.round(bmp.getWidth() * k), Math.round(bmp.getHeight() * k), true);
            if (s != bmp) bmp.recycle();
            bmp = s;
        }

        byte[] out = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_Q, bos)) out = bos.toByteArray();
        } catch (Exception ignored) {
        } finally {
            bmp.recycle();
        }
        return (out != null && out.length > 0) ? out : null;
    }

    /** Clockwise rotation (degrees) the photo was shot at, from its EXIF orientation; 0 if none/unknown. */
    public static int rotation(File file) {
        try {
            return rotation(new ExifInterface(file.getPath()));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Same, from in-memory image bytes instead of a file on disk. */
    private static int rotation(byte[] bytes) {
        try {
            return rotation(new ExifInterface(new ByteArrayInputStream(bytes)));
        } catch (Exception e) {
            return 0;
        }
    }

    private static int rotation(ExifInterface exif) throws IOException {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default: return 0;
        }
    }

    /** Small orientation-corrected thumbnail, or null if the image is unreadable. */
    public static Bitmap thumbnail(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        // Stops once either side would drop below THUMB_PX, so the short side stays at least 160
        // px, e.g. 4000x3000 gives sample 16 (250x187).
        while (bounds.outWidth / (sample * 2) >= THUMB_PX && bounds.outHeight / (sample * 2) >= THUMB_PX) {
            sample *= 2;
        }
        BitmapFactory.Options sub = new BitmapFactory.Options();
        sub.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), sub);
        if (bmp == null) return null;
        int rot = rotation(file);
        // Without rotation the decoded bitmap itself is returned.
        if (rot == 0) return bmp;
        Matrix m = new Matrix();
        m.postRotate(rot);
        Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        if (r != bmp) bmp.recycle();
        return r;
    }

    /** HTML for the photo: a link wrapping the image, sized and rotated from the stored file. */
    public static String imgMarkup(File file) {
        // Width is taken from the stored file's raw bounds, before any EXIF rotation.
        return imgMarkup(href(file), width(file), rotation(file));
    }

    /** Locus {@code ExtendedData} attachment element referencing the photo, or "" if it isn't a file. */
    public static String attachment(File file) {
        if (file == null || !file.isFile()) return "";
        // Only the href is escaped; LOCUS_NS is a constant inserted as is.
        return "<ExtendedData xmlns:lc=\"" + LOCUS_NS + "\"><lc:attachment>"
                + TrackRecorder.esc(href(file)) + "</lc:attachment></ExtendedData>\n";
    }

    /** {@link #imgMarkup(File)}, but from an explicit href/width/rotation instead of a {@link File}. */
    static String imgMarkup(String href, int width, int rotation) {
        // Width bands pick the spacing; images of 60px or less align right without spacing attributes.
        String align, spacing = null;
        // Bands: above 60 and below 500 px get spacing 50, 500 to 899 get 100, 900 and up get 25;
        // 60 or less, and unreadable widths of 0 or below, align right with no spacing.
        if (width > 60 && width < 500) { align = "top"; spacing = "50"; }
        else if (width >= 500 && width < 900) { align = "top"; spacing = "100"; }
        else if (width >= 900) { align = "top"; spacing = "25"; }
        else { align = "right"; }

        StringBuilder s = new StringBuilder(256);
        s.append("<a href=\"").append(href).append("\" target=\"_blank\">")
                .append("<img src=\"").append(href).append("\" width=\"").append(width)
                .append("px\" align=\"").append(align).append('"');
        if (spacing != null) {
            s.append(" hspace=\"").append(spacing).append("\" vspace=\"").append(spacing).append('"');
        }
        s.append(" style=\"border: 3px white solid;");
        if (rotation != 0) {
            // %1$d reuses the single rotation argument for every vendor-prefixed transform;
            // Locale.US keeps the digits ASCII.
            s.append(String.format(Locale.US, " -webkit-transform: rotate(%1$ddeg);"
                    + " -moz-transform: rotate(%1$ddeg); -o-transform: rotate(%1$ddeg);"
                    + " -ms-transform: rotate(%1$ddeg); transform: rotate(%1$ddeg);", rotation));
        }
        s.append("\"></a><br /><br />");
        return s.toString();
    }
}

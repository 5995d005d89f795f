package com.cyvorix.nuc;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Reads tiles out of a local .mbtiles (SQLite) file — on-device offline base maps.
 * The schema read here is:
 *   tiles(zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)
 *   metadata(key, value)
 */
public final class Mbtiles {

    private Mbtiles() {}

    /** The raw tile bytes, or null if the archive isn't an .mbtiles, has no such tile,
     *  or can't be read. */
    public static byte[] tile(Context ctx, String name, int z, int x, int y) {
        // Name resolution is left to OfflineMaps.target. A null result or a non-.mbtiles file
        // reads as "no tile".
        File f = OfflineMaps.target(ctx, name);
        if (f == null || !isMbtiles(f)) return null;
        // clamp so the shift can't overflow and out-of-range coordinates aren't queried
        if (z < 0 || z > 22 || x < 0 || x > (1 << z) || y < 0 || y > (1 << z)) return null;
        // The database is read-only and opened per call; try-with-resources closes the cursor
        // before the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(
                "SELECT tile_data FROM tiles " +
                "WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1",
                new String[] { String.valueOf(z), String.valueOf(x), String.valueOf(y) })) {
            // A NULL tile_data is treated the same as a missing row.
            return c.moveToFirst() && !c.isNull(0) ? c.getBlob(0) : null;
        } catch (Exception | OutOfMemoryError e) {
            // a corrupt archive can also throw OOM reading an oversized BLOB;
            // degrade to "no tile".
            return null;
        }
    }

    /** The archive's metadata table as JSON (key -> value), or null if unreadable
     *  or it has no metadata. */
    public static JSONObject metadata(Context ctx, String name) {
        File f = OfflineMaps.target(ctx, name);
        if (f == null || !isMbtiles(f)) return null;
        // Same open-per-call, read-only pattern as tile().
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT key, value FROM metadata", null)) {
            JSONObject o = new JSONObject();
            int n = 0;
            while (c.moveToNext()) {
                String k = c.isNull(0) ? null : c.getString(0);
                // Rows with a NULL key are skipped; a NULL value is stored as "".
                if (k == null) continue;
                // For duplicate keys, the last row read wins.
                o.put(k, c.isNull(1) ? "" : c.getString(1));
                n++;
            }
            // Only counted rows decide the result, so a table holding only NULL keys also returns
            // null.
            return n > 0 ? o : null;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    private static boolean isMbtiles(File f) {
        return f.getName().toLowerCase(Locale.US).endsWith(OfflineMaps.EXT_MB);
    }
}

/*
 * Builds an MBTiles file with one tile in the offline map folder, starts the activity, and renders
 * the whole view tree to a bitmap to check that the tile appears where the XYZ scheme places it.
 * NATIVE graphics mode is what makes drawing produce real pixels to read back.
 */
package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.cyvorix.nuc.map.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTilesTest {

    @Test
    public void installedMbtilesTileShowsInItsXyzPlace() {
        // A solid red 256×256 PNG serves as the tile data, so any red pixel on screen can only
        // come from this tile.
        Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        File pack = new File(OfflineMaps.dir(RuntimeEnvironment.getApplication()), "area.mbtiles");
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(pack, null)) {
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            ContentValues v = new ContentValues();
            v.put("zoom_level", 1);
            v.put("tile_column", 1);
            // With 2^1 = 2 rows at zoom 1, XYZ y = 2 − 1 − row, so row 0 maps to y = 1.
            v.put("tile_row", 0); // TMS row 0 is the southern row: XYZ y = 1
            v.put("tile_data", png.toByteArray());
            db.insert("tiles", null, v);
        }

        MainActivity a = TestUi.start();
        MapView map = TestUi.first(TestUi.root(a), MapView.class);
        map.setZoom(1);
        // At zoom 1 the world is 2×2 tiles, and centring on 0,0 puts the corner shared by all four
        // tiles at screen point c.
        map.setCenter(0, 0);
        View root = TestUi.root(a);
        // The bitmap matches the root's laid-out size, so pixel coordinates line up with
        // map.toScreen.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        float[] c = map.toScreen(0, 0);
        // South-east of 0,0 is XYZ tile 1/1/1; north-east (1/1/0) has no tile.
        assertEquals(Color.RED, shot.getPixel((int) c[0] + 40, (int) c[1] + 40));
        assertNotEquals(Color.RED, shot.getPixel((int) c[0] + 40, (int) c[1] - 40));
    }
}

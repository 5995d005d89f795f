/*
 * Exercises the offline-maps page against a local HTTP server whose responses come from the files
 * map. A catalog XML lists packs, and the tests install map and track packs, delete the map pack,
 * and check that bad links, unsupported importers, a destination leaving the folder, a second
 * install while busy, and a cancelled download are all refused. The slow latch holds the /slow
 * response open so a download can be caught in progress. Because downloads run in the background,
 * each check waits with await, which idles the main looper until the status or button count
 * settles.
 */
package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyvorix.nuc.map.MapView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MapsPageTest {

    private MainActivity a;
    private HttpServer server;
    private String base;
    /**
     * Released by the test or by stop, this lets a blocked /slow response continue.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    /**
     * Maps a request path to its response body; concurrent because handler threads read it while
     * the test fills it.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Serves what the test puts in files, and /slow only once the test lets it go. */
    private void serve() throws Exception {
        // Port 0 picks a free port; the cached pool lets other requests proceed while /slow is
        // blocked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            byte[] body = files.get(path);
            if (path.equals("/slow")) {
                // A length of 0 makes the server send a chunked body, so headers go out at once
                // while the body waits on the latch.
                x.sendResponseHeaders(200, 0);
                try {
                    slow.await();
                } catch (InterruptedException ignored) {
                    // the test ends
                }
                // Once released, 200 000 zero bytes are sent as the body.
                body = new byte[200_000];
            } else if (body == null) {
                // -1 means a 404 with no body.
                x.sendResponseHeaders(404, -1);
                x.close();
                return;
            } else {
                x.sendResponseHeaders(200, body.length);
            }
            try (OutputStream o = x.getResponseBody()) {
                o.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Releasing the latch first lets a handler blocked on /slow finish before the server
        // stops.
        slow.countDown();
        if (server != null) server.stop(0);
    }

    private static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(data);
        }
        return b.toByteArray();
    }

    private String catalog(String... downloads) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<locusActions>\n");
        // Arguments come in groups of four: name, source path (prefixed with base), destination,
        // and after-actions; for example, one group of "/area.zip", "maps/area.zip" and
        // "extract|deleteSource|refreshMap" becomes one download element.
        for (int i = 0; i < downloads.length; i += 4) {
            s.append("<download name=\"").append(downloads[i]).append("\"><source><![CDATA[").append(base)
                    .append(downloads[i + 1]).append("]]></source><dest>").append(downloads[i + 2])
                    .append("</dest><after>").append(downloads[i + 3]).append("</after></download>\n");
        }
        return s.append("</locusActions>\n").toString();
    }

    private MapsPage page() { return TestUi.first(TestUi.root(a), MapsPage.class); }

    private String status() { return ((TextView) TestUi.field(page(), "status")).getText().toString(); }

    private Button button(View in, String label) {
        for (Button b : TestUi.all(in, Button.class)) if (b.getText().toString().equals(label)) return b;
        throw new AssertionError("no button " + label);
    }

    /** Runs the main looper until the app's background work has answered. */
    private static void await(BooleanSupplier done) throws Exception {
        // Tries up to 500 rounds of 20 ms, about 10 s, idling the main looper each round so posted
        // results reach the UI.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void open(String catalogPath) throws Exception {
        a = TestUi.start();
        a.openDataManager();
        button(TestUi.root(a), "离线地图").performClick();
        TestUi.first(page(), EditText.class).setText(base + catalogPath);
        button(page(), "获取清单").performClick();
    }

    private void take(String pack, int expect) throws Exception {
        // Clicks install in the row described by the pack name, then waits until the status equals
        // the expected string formatted with that name.
        button(TestUi.described(page(), pack), "安装").performClick();
        String want = a.getString(expect, pack);
        await(() -> status().equals(want));
    }

    @Test
    public void mapAndTrackPacksInstallFromACatalogAndTheMapPackIsDeleted() throws Exception {
        serve();
        // An empty MBTiles database is created in the temp folder, zipped into the served
        // area.zip, and deleted.
        File db = new File(System.getProperty("java.io.tmpdir"), "nuc-" + System.nanoTime() + ".mbtiles");
        try (SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            d.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        }
        files.put("/area.zip", zip("area.mbtiles", Files.readAllBytes(db.toPath())));
        db.delete();
        files.put("/route.zip", zip("gpx/route.gpx",
                "<gpx><trk><trkseg><trkpt lat=\"31.2\" lon=\"121.4\"/></trkseg></trk></gpx>".getBytes(StandardCharsets.UTF_8)));
        files.put("/c.xml", catalog("区域地图", "/area.zip", "maps/area.zip", "extract|deleteSource|refreshMap",
                "轨迹包", "/route.zip", "import/route.zip", "importData").getBytes(StandardCharsets.UTF_8));
        open("/c.xml");
        // The list counts as loaded once the page shows four buttons.
        await(() -> TestUi.all(page(), Button.class).size() == 4);

        take("区域地图", R.string.ml_done);
        File maps = OfflineMaps.dir(a);
        String[] placed = maps.list();
        Arrays.sort(placed);
        // After extract and deleteSource the zip is gone, leaving the tiles file and a .done
        // marker that PackArchive.installed reads.
        assertEquals(Arrays.asList("area.mbtiles", "area.zip.done"), Arrays.asList(placed));
        assertTrue(PackArchive.installed(maps, "area.zip"));
        assertTrue(TestUi.first(TestUi.described(page(), "area.mbtiles"), RadioButton.class).isChecked());
        MapView map = TestUi.first(TestUi.root(a), MapView.class);
        // refreshMap must select the new pack and give the map a tile source.
        assertNotNull(TestUi.field(map, "source"));

        take("轨迹包", R.string.ml_done);
        assertTrue(new File(TrackRecorder.tracksDir(a), "route.gpx").isFile());
        // importData extracts the track into the tracks folder and records the pack as installed
        // under the import folder, so its install button is disabled afterwards.
        assertTrue(PackArchive.installed(new File(OfflineMaps.root(a), "import"), "route.zip"));
        assertFalse(button(TestUi.described(page(), "轨迹包"), "安装").isEnabled());

        button(TestUi.described(page(), "area.mbtiles"), a.getString(R.string.dm_delete)).performClick();
        TestUi.press(TestUi.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(maps, "area.mbtiles").exists());
        // Deleting the selected pack must also drop the map's tile source.
        assertNull(TestUi.field(map, "source"));
        TestUi.described(page(), "返回").performClick();
        // Back in the data manager, the imported route.gpx is looked up among its entries.
        TestUi.described(TestUi.first(TestUi.root(a), DataManager.class), "route.gpx");
    }

    @Test
    public void twoImportersABadDestABusyAndACancelledDownloadAreRefused() throws Exception {
        serve();
        // Two packs use importData and displayData, a third has a destination starting with "../",
        // and the last points at the blocking /slow path.
        files.put("/c.xml", catalog("甲", "/a.gpx", "import/a.gpx", "importData", "乙", "/b.gpx", "import/b.gpx", "displayData",
                "坏包", "/x.zip", "../x.zip", "", "慢包", "/slow", "maps/slow.mbtiles", "refreshMap")
                .getBytes(StandardCharsets.UTF_8));
        a = TestUi.start();
        a.openDataManager();
        button(TestUi.root(a), "离线地图").performClick();
        EditText address = TestUi.first(page(), EditText.class);
        address.setText("ftp://127.0.0.1/c.xml");
        button(page(), "获取清单").performClick();
        // A non-http link is refused at once, before any request, so no await is needed.
        assertEquals(a.getString(R.string.ml_bad_link), status());
        address.setText(base + "/none.xml");
        button(page(), "获取清单").performClick();
        // The server answers 404 for an unknown path, which must show the fetch-failed status.
        await(() -> status().equals(a.getString(R.string.ml_fetch_failed)));

        address.setText(base + "/c.xml");
        button(page(), "获取清单").performClick();
        await(() -> TestUi.all(page(), Button.class).size() == 6);
        // Each refused pack has its install button disabled and shows its reason code in the row.
        for (String[] bad : new String[][]{{"甲", PackCatalog.BAD_IMPORTS}, {"乙", PackCatalog.BAD_IMPORTS}, {"坏包", PackCatalog.BAD_DEST}}) {
            View row = TestUi.described(page(), bad[0]);
            assertFalse(button(row, "安装").isEnabled());
            assertTrue(TestUi.all(row, TextView.class).stream().anyMatch(t -> t.getText().toString().equals(bad[1])));
        }

        button(TestUi.described(page(), "慢包"), "安装").performClick();
        // The second click arrives while the first download is blocked on /slow, so it must be
        // refused with the busy toast.
        button(TestUi.described(page(), "慢包"), "安装").performClick();
        assertEquals(a.getString(R.string.pack_busy), ShadowToast.getTextOfLatestToast());
        button(page(), "取消下载").performClick();
        slow.countDown();
        await(() -> status().equals(a.getString(R.string.ml_failed, "慢包")));
        // After the cancel, the status reports failure and nothing is left in the maps folder.
        assertEquals(0, OfflineMaps.dir(a).list().length);
    }
}

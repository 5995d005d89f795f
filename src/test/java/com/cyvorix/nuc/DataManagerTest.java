/*
 * Robolectric tests that drive the track data manager screen the way a user would, through the
 * TestUi helpers: tapping rows by content description, picking items from list dialogs, typing
 * into dialogs and checking the latest toast. They cover importing and organising tracks, and
 * sharing a KML with its photo as a KMZ through the content provider. They also cover saving
 * points and paths into collections, starting guidance, and the inputs that must be refused. Each
 * test calls open first so that a and root are set.
 */
package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * Three track points 0.01 degrees of latitude apart, about 2.2 km in all, the distance the
     * import test expects.
     */
    private static final String GPX = "<gpx><trk><trkseg><trkpt lat=\"31.23\" lon=\"121.47\"/>"
            + "<trkpt lat=\"31.24\" lon=\"121.47\"/><trkpt lat=\"31.25\" lon=\"121.47\"/></trkseg></trk></gpx>";
    private static final String LINE = "<Placemark><name>路</name><LineString><coordinates>"
            + "121.47,31.23 121.47,31.231</coordinates></LineString></Placemark>";
    /**
     * A point whose description is escaped HTML pointing to a photo at files/IMG-1.jpg beside the
     * track.
     */
    private static final String POINT = "<Placemark><name>水源</name><description>溪边&lt;br /&gt;&lt;img src=&quot;"
            + "files/IMG-1.jpg&quot;&gt;</description><Point><coordinates>121.48,31.24,5</coordinates></Point></Placemark>";

    private MainActivity a;
    private File root;

    /**
     * Starts the activity and creates the tracks directory; the helpers below rely on a and root
     * being set here.
     */
    private MainActivity open() {
        a = TestUi.start();
        root = TrackRecorder.tracksDir(a);
        root.mkdirs();
        return a;
    }

    private static File write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    private static File kml(File f, String body) throws Exception {
        return write(f, ("<kml><Document>" + body + "</Document></kml>").getBytes(StandardCharsets.UTF_8));
    }

    /** A zip of name, content, name, content... */
    private static File zip(File f, Object... entries) throws Exception {
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                Object c = entries[i + 1];
                // String contents are stored as UTF-8; anything else must be a byte array.
                z.write(c instanceof String ? ((String) c).getBytes(StandardCharsets.UTF_8) : (byte[]) c);
            }
        }
        return f;
    }

    /**
     * Collects entry names in archive order so tests can compare the exact list.
     */
    private static List<String> entries(InputStream in) throws Exception {
        List<String> out = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) out.add(e.getName());
        }
        return out;
    }

    /**
     * Returns null once the data manager has closed, which tests use to check that it went away.
     */
    private DataManager dm() { return TestUi.first(TestUi.root(a), DataManager.class); }

    private void button(int label) {
        // Clicks every button whose text matches the label, then runs the main looper so dialogs
        // and toasts appear.
        for (Button b : TestUi.all(dm(), Button.class)) {
            if (b.getText().toString().equals(a.getString(label))) b.performClick();
        }
        TestUi.idle(0);
    }

    private void tap(String description) {
        TestUi.described(dm(), description).performClick();
        TestUi.idle(0);
    }

    /** Picks the item with this text in the latest list dialog. */
    private void item(String text) {
        // When the text is missing, the failure message lists the items that were offered.
        AlertDialog d = TestUi.dialog();
        List<CharSequence> items = Arrays.asList(shadowOf(d).getItems());
        assertTrue(items + " has " + text, items.contains(text));
        shadowOf(d).clickOnItem(items.indexOf(text));
        TestUi.idle(0);
    }

    private void menu(String file, int action) { menu(file, a.getString(action)); }

    /**
     * Opens a row's action list by tapping the row, then picks the action.
     */
    private void menu(String file, String action) {
        tap(file);
        item(action);
    }

    /** Types into the latest dialog's field and confirms. */
    private void type(String text) {
        AlertDialog d = TestUi.dialog();
        TestUi.first(d.getWindow().getDecorView(), EditText.class).setText(text);
        TestUi.press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private void toast(int res, Object... args) {
        assertEquals(a.getString(res, args), ShadowToast.getTextOfLatestToast());
    }

    /** The rows' names, in list order. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        // Reads the view's private list field; each row's content description is its name.
        LinearLayout list = (LinearLayout) TestUi.field(dm(), "list");
        for (int i = 0; i < list.getChildCount(); i++) out.add(String.valueOf(list.getChildAt(i).getContentDescription()));
        return out;
    }

    private void pick(File... files) {
        // Takes the picker intent the import button started and checks that it asks for documents
        // with multiple selection. It then answers with file URIs for the given files.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The first file goes into the ClipData itself and the rest are added as further items.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        TestUi.idle(0);
    }

    @Test
    public void importedTracksAreSortedFiledRenamedAndDeleted() throws Exception {
        TestUi.fromSettings(open(), R.string.dm_title);
        File picked = new File(a.getCacheDir(), "picked");
        File gpx = write(new File(picked, "walk.gpx"), GPX.getBytes(StandardCharsets.UTF_8));
        File kmz = zip(new File(picked, "hill.kmz"), "doc.kml", "<kml><Document>" + LINE + "</Document></kml>");
        button(R.string.dm_import);
        pick(gpx, kmz);
        // Both files import, so the count is 2.
        toast(R.string.imp_done, 2);
        TextView info = TestUi.all(TestUi.described(dm(), "walk.gpx"), TextView.class).get(1);
        // The row's second text view ends with the point count and the distance.
        assertTrue(info.getText().toString(), info.getText().toString().endsWith(" · 3 点 · 2.2 km"));
        tap(a.getString(R.string.dm_sort));
        item(a.getString(R.string.dm_sort_name));
        // By name, hill.kmz comes first; by distance, the 2.2 km walk leads the shorter line.
        assertEquals(Arrays.asList("hill.kmz", "walk.gpx"), rows());
        tap(a.getString(R.string.dm_sort));
        item(a.getString(R.string.dm_sort_distance));
        assertEquals(Arrays.asList("walk.gpx", "hill.kmz"), rows());

        button(R.string.dm_new_folder);
        type("旧轨迹");
        toast(R.string.dm_created);
        menu("walk.gpx", R.string.dm_move_to);
        item("旧轨迹");
        toast(R.string.dm_moved);
        // Moving takes walk.gpx out of the root and puts it in the new folder.
        assertTrue(new File(root, "旧轨迹/walk.gpx").isFile());
        // Copying leaves hill.kmz at the root as well; the folder listing below relies on both
        // copies existing.
        menu("hill.kmz", R.string.dm_copy_to);
        item("旧轨迹");
        toast(R.string.dm_copied);
        menu("hill.kmz", R.string.dm_rename);
        type("山");
        toast(R.string.dm_renamed);
        // The rename kept the .kmz extension, and deleting asks for confirmation first.
        menu("山.kmz", R.string.dm_delete);
        TestUi.press(TestUi.dialog(), DialogInterface.BUTTON_POSITIVE);
        toast(R.string.dm_deleted);
        // Only the folder is left at the root.
        assertEquals(Arrays.asList("旧轨迹"), rows());

        tap("旧轨迹");
        TextView path = (TextView) TestUi.field(dm(), "path");
        assertEquals(a.getString(R.string.dm_root) + " / 旧轨迹", path.getText().toString());
        // The folder lists walk.gpx before hill.kmz, the order the distance sort gave at the root.
        assertEquals(Arrays.asList("walk.gpx", "hill.kmz"), rows());
        // The first back goes up to the root and the second closes the screen.
        tap("返回");
        assertEquals(a.getString(R.string.dm_root), path.getText().toString());
        tap("返回");
        assertNull(dm());
    }

    @Test
    public void sharingAKmlWithAPhotoSendsAKmzServedByTheProvider() throws Exception {
        open();
        write(new File(root, "files/IMG-1.jpg"), new byte[]{1, 2, 3});
        kml(new File(root, "营地.kml"), POINT);
        a.openDataManager();
        menu("营地.kml", R.string.dm_export);
        // The started activity wraps the send intent, so it is read from EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A KML that refers to a photo is shared as a .kmz under the provider's share path, with
        // the name URI-encoded.
        assertEquals("content://" + TracksProvider.AUTHORITY + "/share/" + Uri.encode("营地.kmz"), uri.toString());
        // The archive holds the KML and the photo at the same relative path it had beside the
        // file.
        assertEquals(Arrays.asList("doc.kml", "files/IMG-1.jpg"), entries(a.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void pointsOfASavedTrackGoToTheirCollectionAndAreGuidedTo() throws Exception {
        open();
        // The archive's photo is the three bytes FF D8 09, whose Base64 form /9gJ the later checks
        // look for.
        zip(new File(root, "周末.kmz"), "doc.kml", "<kml><Document>" + POINT + LINE + "</Document></kml>",
                "files/IMG-1.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 9});
        TestUi.feed(31.2300, 121.4700, 10, 0f);
        a.openDataManager();
        menu("周末.kmz", "存入路径合集");
        toast(R.string.dm_saved_lib, "我的路径");
        assertTrue(rows().contains(KmlLibrary.PATHS_FILE));
        String paths = new String(Files.readAllBytes(new File(root, KmlLibrary.PATHS_FILE).toPath()), StandardCharsets.UTF_8);
        // The saved path is named after the file without its extension, and its coordinates are
        // written with six decimals.
        assertTrue(paths, paths.contains("<name>周末</name>") && paths.contains("121.470000,31.231000"));
        // A collection past the 8 MB read limit is refused, not written over.
        try (RandomAccessFile big = new RandomAccessFile(new File(root, KmlLibrary.PATHS_FILE), "rw")) {
            // 9 << 20 is 9437184 bytes, just over the 8 MB limit.
            big.setLength(9 << 20);
        }
        menu("周末.kmz", "存入路径合集");
        toast(R.string.dm_save_failed);
        // The refused save leaves the oversized file at its length.
        assertEquals(9 << 20, new File(root, KmlLibrary.PATHS_FILE).length());

        // The points entry shows how many points the track has, one here.
        menu("周末.kmz", "点位（1）");
        item("水源");
        AlertDialog d = TestUi.dialog();
        WebView web = TestUi.first(d.getWindow().getDecorView(), WebView.class);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The description appears as HTML, with the photo's file path replaced by a data URI of
        // its bytes.
        assertEquals("溪边<br /><img src=\"data:image/jpeg;base64,/9gJ\">", html);
        // The neutral button saves the point into the points collection.
        TestUi.press(d, DialogInterface.BUTTON_NEUTRAL);
        toast(R.string.dm_saved_lib, "我的点位");
        String points = new String(Files.readAllBytes(new File(root, KmlLibrary.POINTS_FILE).toPath()), StandardCharsets.UTF_8);
        assertTrue(points, points.contains("<name>水源</name>") && points.contains("data:image/jpeg;base64,/9gJ"));

        menu("周末.kmz", "点位（1）");
        item("水源");
        // The positive button starts guidance to the point: the data manager closes, the guide
        // panel shows and the guide service starts.
        TestUi.press(TestUi.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(dm());
        assertEquals(View.VISIBLE, TestUi.first(TestUi.root(a), GuidePanel.class).getVisibility());
        TestUi.startedService(GuideService.class);
    }

    @Test
    public void takenNamesEscapingPathsAndFailedImportsAreRefused() throws Exception {
        open();
        write(new File(root, "a.gpx"), GPX.getBytes(StandardCharsets.UTF_8));
        write(new File(root, "b.gpx"), GPX.getBytes(StandardCharsets.UTF_8));
        new File(root, "x").mkdirs();
        // A file in the parent of the tracks directory, used as the target of the path checks
        // below.
        kml(new File(root.getParentFile(), "secret.kml"), "");
        a.openDataManager();
        button(R.string.dm_new_folder);
        type("x");
        toast(R.string.dm_name_taken);
        menu("a.gpx", R.string.dm_rename);
        // The rename keeps the .gpx extension, so b collides with b.gpx and a.gpx stays in place.
        type("b");
        toast(R.string.dm_name_taken);
        assertTrue(new File(root, "a.gpx").isFile());

        String base = "content://" + TracksProvider.AUTHORITY + "/";
        // A plain name inside the tracks directory is served.
        a.getContentResolver().openInputStream(Uri.parse(base + "a.gpx")).close();
        // Encoded ../ segments, given directly or after a subfolder, must not reach the file
        // outside; they are refused with FileNotFoundException.
        for (String bad : new String[]{"..%2Fsecret.kml", "files/..%2F..%2Fsecret.kml"}) {
            try {
                a.getContentResolver().openInputStream(Uri.parse(base + bad));
                fail(bad);
            } catch (FileNotFoundException expected) {
                // refused
            }
        }

        button(R.string.dm_import);
        // The text file fails and b.gpx imports; since b.gpx already exists, the import is stored
        // as b-2.gpx.
        pick(write(new File(a.getCacheDir(), "notes.txt"), new byte[]{'h', 'i'}), new File(root, "b.gpx"));
        toast(R.string.imp_partial, 1, 1);
        assertTrue(new File(root, "b-2.gpx").isFile());
        // From here Robolectric throws ActivityNotFoundException for intents no activity resolves,
        // so the picker cannot open and the screen reports that.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button(R.string.dm_import);
        toast(R.string.imp_no_picker);
    }
}

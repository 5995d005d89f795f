/*
 * Tests the settings panel and the app's update check against a local HTTP server that each test
 * starts afresh. The server answers any path ending in .json with a version manifest built from
 * the version field, and answers anything else with the bytes of the apk file, so a test picks the
 * outcome by setting those two fields before the check. checkForUpdate stores the manifest address
 * in the updater's preferences and walks through the settings panel to the update entry. await
 * then runs the main looper until the app's background work shows its dialog, toast or installer
 * intent.
 */
package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Replaced on every serve() call by a server on a new free loopback port, so manifest() must
     * be called after the latest serve().
     */
    private HttpServer server;
    /**
     * Read at request time, so a test can change it before the check; the tests expect the app's
     * own version to be 1.0.
     */
    private String version = "9.9";
    /**
     * Served for every path that is not the manifest; the default comes from the resource.apk
     * system property, and unreachableServerOrForeignApkFails swaps in another package.
     */
    private File apk = new File(System.getProperty("resource.apk", "target/nuc-resources.ap_"));
    /**
     * The activity under test, set by each test before any helper that reads it.
     */
    private MainActivity a;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The manifest's url is the relative nuc.apk, and the size check on the downloaded
            // copy shows the download comes back to this server and receives the apk bytes.
            byte[] body = x.getRequestURI().getPath().endsWith(".json")
                    ? ("{\"version\":\"" + version + "\",\"url\":\"nuc.apk\"}").getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(apk.toPath());
            // The fixed length equals the body size, so the client can read to the end of the
            // response.
            x.sendResponseHeaders(200, body.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Delay 0 stops at once; after a test has called serve() a second time, this stops only
        // the newest server.
        server.stop(0);
    }

    private View panel() {
        return TestUi.first(TestUi.root(a), SettingsPanel.class);
    }

    private void openSettings() {
        // The settings button is found by its content description, and only among shown views.
        TestUi.described(TestUi.root(a), a.getString(R.string.set_title)).performClick();
        assertNotNull(panel());
    }

    /** Settings, all functions, the update entry; answers with the manifest at the given address. */
    private void checkForUpdate(String manifest) {
        // commit() writes synchronously, so the updater already sees the address when the check
        // starts.
        a.getSharedPreferences(Updater.PREFS, Context.MODE_PRIVATE).edit()
                .putString(Updater.K_MANIFEST, manifest).commit();
        openSettings();
        TestUi.described(panel(), a.getString(R.string.set_all_functions)).performClick();
        // Index 2 of the all-functions list dialog; reordering that list would send this click to
        // another entry.
        shadowOf(TestUi.dialog()).clickOnItem(2);
        // Runs what the click posted without moving the clock; the network work finishes later and
        // is awaited by each caller.
        TestUi.idle(0);
    }

    private static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        boolean ok;
        // ok keeps the result of the last evaluation, so the assertion reports whether the
        // condition held at the final try; each pass runs the main looper so results posted from
        // background threads are delivered.
        while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok);
    }

    private String manifest() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json";
    }

    /** The installer intent the app started, passing over the permission requests. */
    private Intent installer() {
        // Consumes started activities in order and skips any that is not ACTION_VIEW; it returns
        // null once the queue is empty, which await treats as not yet done.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        return null;
    }

    private static String message(AlertDialog d) {
        // String.valueOf turns a missing message into the text null, so a comparison fails instead
        // of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void screenOnTileTogglesTheWindowFlagAndIsKept() {
        a = TestUi.start();
        openSettings();
        View tile = TestUi.described(panel(), a.getString(R.string.set_screen_on));
        tile.performClick();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // While the flag is on, the tile's first TextView is 0xFF4CAF50; after it is turned off it
        // is 0xFF001430.
        assertEquals(0xFF4CAF50, TestUi.first(tile, TextView.class).getCurrentTextColor());

        // A second activity built from scratch also reads the setting as on, which shows the
        // setting is persisted and not only held by the first activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.isKeepScreenOn());
        tile.performClick();
        assertFalse(a.isKeepScreenOn());
        assertEquals(0xFF001430, TestUi.first(tile, TextView.class).getCurrentTextColor());

        TestUi.described(panel(), a.getString(R.string.set_stream)).performClick();
        assertEquals(StreamActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Clicking the view described as 返回 removes the panel, so no SettingsPanel is left in the
        // window.
        TestUi.described(panel(), "返回").performClick();
        assertNull(panel());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        a = TestUi.start();
        // Allowing package installs lets the flow go on to the installer.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        checkForUpdate(manifest());
        await(() -> a.getString(R.string.update_found_title).equals(
                String.valueOf(shadowOf(TestUi.dialog()).getTitle())));
        // The message is formatted with the new version 9.9 and the current version 1.0.
        assertEquals(a.getString(R.string.update_found_msg, "9.9", "1.0"), message(TestUi.dialog()));
        TestUi.press(TestUi.dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent[] started = new Intent[1];
        // A one-element array carries the intent out of the lambda, which may only capture
        // effectively final locals.
        await(() -> (started[0] = installer()) != null);
        Intent install = started[0];
        // The file is named after the manifest version as nuc-9.9.apk, shared through the app's
        // provider with read permission granted.
        assertEquals(TracksProvider.shareUriFor("nuc-9.9.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The copy under the cache's share directory must have the served apk's byte count.
        assertEquals(apk.length(), new File(a.getCacheDir(), "share/nuc-9.9.apk").length());
    }

    @Test
    public void sameVersionSaysLatest() throws Exception {
        // Equal to the app's version, so the check ends with the latest toast.
        version = "1.0";
        a = TestUi.start();
        checkForUpdate(manifest());
        await(() -> a.getString(R.string.update_latest, "1.0").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unreachableServerOrForeignApkFails() throws Exception {
        a = TestUi.start();
        // With the server stopped, the manifest request fails and the failure dialog appears.
        server.stop(0);
        checkForUpdate(manifest());
        await(() -> a.getString(R.string.update_failed).equals(message(TestUi.dialog())));
        TestUi.dialog().dismiss();

        // Starts a new server on a new port; manifest() is called after this, so it points there.
        serve();
        // An apk of another package, taken from the framework.res property; after download the app
        // must show update_bad_package, start no installer and delete the downloaded file.
        apk = new File(System.getProperty("framework.res", "/usr/share/android-framework-res/framework-res.apk"));
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        checkForUpdate(manifest());
        await(() -> a.getString(R.string.update_found_title).equals(
                String.valueOf(shadowOf(TestUi.dialog()).getTitle())));
        TestUi.press(TestUi.dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> a.getString(R.string.update_bad_package).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(installer());
        assertFalse(new File(a.getCacheDir(), "share/nuc-9.9.apk").exists());
    }
}

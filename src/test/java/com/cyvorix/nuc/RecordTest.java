/*
 * Walks the track recorder through its flows from the UI: recording fixes, saving a KMZ with name,
 * description, activity and style, adding a waypoint with a photo, discarding, keeping a too-short
 * track, and recovery after the process is killed. Fixes enter through TestUi.feed, dialogs are
 * answered with TestUi.press, and each result is read from the saved KMZ (unzipped by docKml) or
 * from TrackRecorder's state. The restart tests call TestUi.killProcess and build a new
 * MainActivity, checking that the session comes back from what the recorder kept.
 */
package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private MainActivity a;

    private void tap(int description) {
        // Clicks the view described by the given string resource, then runs pending main-looper
        // work so dialogs and state changes land before the next step.
        TestUi.described(TestUi.root(a), a.getString(description)).performClick();
        TestUi.idle(0);
    }

    /** Opens the record page, starts, and records n fixes moving north. */
    private void record(int n) {
        tap(R.string.rec_title);
        tap(R.string.rec_start);
        // Each fix is 0.0002° further north than the last, so every one is a new position.
        for (int i = 0; i < n; i++) TestUi.feed(31.2300 + i * 0.0002, 121.4700, 10 - i, 1.5f);
    }

    private TrackRecorder rec() { return TrackRecorder.get(a); }

    /**
     * Records every entry name into entries and returns the text of doc.kml, or null when the
     * archive has none.
     */
    private static String docKml(File kmz, List<String> entries) throws Exception {
        String doc = null;
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(kmz))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                entries.add(e.getName());
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                z.transferTo(b);
                if (e.getName().equals("doc.kml")) doc = b.toString(StandardCharsets.UTF_8.name());
            }
        }
        return doc;
    }

    @Test
    public void recordedTrackIsSavedAsKmzWithNameActivityAndStyle() throws Exception {
        a = TestUi.start();
        record(4);
        assertEquals(4, rec().points());
        Intent svc = TestUi.startedService(RecordService.class);
        // Robolectric only records the start intent, so the service is built here to read its
        // foreground notification.
        RecordService s = Robolectric.buildService(RecordService.class, svc).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).contains(a.getString(R.string.rec_notif_recording)));

        tap(R.string.rec_stop);
        AlertDialog d = TestUi.dialog();
        View form = d.getWindow().getDecorView();
        List<EditText> fields = TestUi.all(form, EditText.class);
        fields.get(0).setText("周末徒步");
        fields.get(1).setText("沿江");
        // Spinner position 2 must save as the bike activity, per the assertion below.
        TestUi.first(form, Spinner.class).setSelection(2);
        // The colour swatch is found by its hex description; the assertion below expects COLORS[5]
        // to be written as #1976D2.
        TestUi.described(form, TrackStyle.hex(TrackStyle.COLORS[5])).performClick();
        for (TextView t : TestUi.all(form, TextView.class)) {
            // The width choice labelled 12 px is clicked, and it must appear as <width>12</width>.
            if (t.getText().toString().equals(a.getString(R.string.save_style_width_px, 12))) t.performClick();
        }
        TestUi.press(d, DialogInterface.BUTTON_POSITIVE);

        File kmz = new File(TrackRecorder.tracksDir(a), "周末徒步.kmz");
        assertTrue(kmz.isFile());
        assertEquals(a.getString(R.string.track_saved, kmz.getName()), ShadowToast.getTextOfLatestToast());
        String doc = docKml(kmz, new ArrayList<>());
        assertTrue(doc.contains("<name>周末徒步</name>"));
        assertTrue(doc.contains("<description>沿江</description>"));
        assertTrue(doc.contains("<value>" + a.getString(R.string.act_bike) + "</value>"));
        assertTrue(doc.contains("<value>#1976D2</value>"));
        assertTrue(doc.contains("<width>12</width>"));
        assertEquals(4, TrackRecorder.countPoints(kmz));
        // A successful save clears the pending session.
        assertFalse(rec().hasPending());
    }

    @Test
    public void waypointWithPhotoLandsInKmz() throws Exception {
        a = TestUi.start();
        record(2);
        tap(R.string.rec_point);
        AlertDialog d = TestUi.dialog();
        View form = d.getWindow().getDecorView();
        TestUi.all(form, EditText.class).get(0).setText("水源");
        for (Button b : TestUi.all(form, Button.class)) {
            if (b.getText().toString().equals(a.getString(R.string.point_photo_take))) b.performClick();
        }
        // Taking a photo starts the camera for a result; the test writes 2048 bytes to the
        // EXTRA_OUTPUT uri itself, then returns RESULT_OK.
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri target = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = a.getContentResolver().openOutputStream(target)) {
            o.write(new byte[2048]);
        }
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
        TestUi.press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.point_added), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rec().liveWptPoints().size());

        TestUi.feed(31.2310, 121.4700, 9, 1.5f);
        tap(R.string.rec_stop);
        TestUi.press(TestUi.dialog(), DialogInterface.BUTTON_POSITIVE);
        File kmz = TrackRecorder.tracksDir(a).listFiles((dir, name) -> name.endsWith(".kmz"))[0];
        List<String> entries = new ArrayList<>();
        String doc = docKml(kmz, entries);
        // The photo must be packed under files/ with the uri's last path segment as its name, and
        // the placemark must point at that path.
        String photo = "files/" + target.getLastPathSegment();
        assertTrue(entries.contains(photo));
        assertTrue(doc.contains("<name>水源</name>"));
        assertTrue(doc.contains("<lc:attachment>" + photo + "</lc:attachment>"));
    }

    @Test
    public void discardDeletesTheSession() {
        a = TestUi.start();
        record(3);
        tap(R.string.rec_stop);
        // The negative button discards: the session is deleted and no track is listed.
        TestUi.press(TestUi.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.track_discarded), ShadowToast.getTextOfLatestToast());
        assertFalse(rec().hasPending());
        assertEquals(0, rec().list().length);
    }

    @Test
    public void tooShortTrackIsKeptAndAskedAgain() {
        a = TestUi.start();
        record(1);
        tap(R.string.rec_stop);
        AlertDialog d = TestUi.dialog();
        assertEquals(a.getString(R.string.track_too_short, TrackRecorder.MIN_POINTS),
                shadowOf(d).getMessage().toString());
        // The neutral button keeps the short track as a pending session instead of saving or
        // deleting it.
        TestUi.press(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(a.getString(R.string.track_kept), ShadowToast.getTextOfLatestToast());
        assertTrue(rec().hasPending());

        // Start on the page that stayed open asks again instead of failing.
        tap(R.string.rec_start);
        d = TestUi.dialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.track_too_short, TrackRecorder.MIN_POINTS),
                shadowOf(d).getMessage().toString());
        // Positive here saves anyway, so the save form opens and its positive button writes one
        // track.
        TestUi.press(d, DialogInterface.BUTTON_POSITIVE);
        // Kept anyway: the save form follows and saves it.
        TestUi.press(TestUi.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rec().list().length);
    }

    @Test
    public void interruptedRecordingComesBackPaused() throws Exception {
        a = TestUi.start();
        record(2);
        TestUi.killProcess();
        // The new activity must find the recording still on but paused, with both earlier points.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(rec().isRecording());
        assertTrue(rec().isPaused());
        assertEquals(2, rec().points());

        tap(R.string.rec_title);
        tap(R.string.rec_resume);
        TestUi.feed(31.2320, 121.4700, 5, 1.5f);
        tap(R.string.rec_stop);
        TestUi.press(TestUi.dialog(), DialogInterface.BUTTON_POSITIVE);
        File kmz = rec().list()[0];
        // Resuming after the pause starts a separate segment, so the KMZ holds MultiGeometry, with
        // 2 + 1 = 3 points.
        assertTrue(docKml(kmz, new ArrayList<>()).contains("<MultiGeometry>"));
        assertEquals(3, TrackRecorder.countPoints(kmz));
    }

    @Test
    public void stoppedButUnsavedSessionAsksToSaveAfterRestart() throws Exception {
        a = TestUi.start();
        record(2);
        tap(R.string.rec_stop);
        // Neutral keeps the stopped session unsaved; after the restart, opening the record page
        // must bring up the save form.
        TestUi.press(TestUi.dialog(), DialogInterface.BUTTON_NEUTRAL);
        TestUi.killProcess();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(rec().hasPending());
        tap(R.string.rec_title);
        AlertDialog d = TestUi.dialog();
        assertNotNull(d);
        assertEquals(a.getString(R.string.save_title), shadowOf(d).getTitle().toString());
    }
}

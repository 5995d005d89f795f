/*
 * Reflection and view-tree helpers shared by the Robolectric tests. start and killProcess reset or
 * break the app's static singletons to act like a new or a dead process. field, getStatic and
 * setStatic reach private fields by name and turn any reflection failure into an AssertionError,
 * so a renamed field fails the test. all, first and described search the view tree, and feed,
 * press and idle move the main looper so that work posted by a click or a location update runs
 * before the test checks the results.
 */
package com.cyvorix.nuc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Helpers for driving the app's views in Robolectric. */
final class TestUi {

    private TestUi() {}

    /** A fresh process: no recorder left from an earlier test, location granted, app started. */
    static MainActivity start() {
        // The statics are reset before the activity is built, so a recorder, service or listener
        // left by an earlier test in the same JVM is not carried over.
        setStatic(TrackRecorder.class, "instance", null);
        setStatic(TrackerService.class, "sInstance", null);
        ((List<?>) getStatic(TrackerService.class, "LISTENERS")).clear();
        setStatic(GuideService.class, "active", false);
        grantLocation();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The process dies while recording: the feed stops and the file is left open. */
    static void killProcess() throws Exception {
        TrackRecorder r = TrackRecorder.get(RuntimeEnvironment.getApplication());
        Method stop = TrackRecorder.class.getDeclaredMethod("stopFeed");
        // stopFeed is private, so it is called by reflection.
        stop.setAccessible(true);
        stop.invoke(r);
        Field out = TrackRecorder.class.getDeclaredField("out");
        out.setAccessible(true);
        // Only the writer is closed, and no other recorder method runs.
        if (out.get(r) != null) ((Writer) out.get(r)).close();
        // Clears instance, as start does.
        setStatic(TrackRecorder.class, "instance", null);
    }

    static Object getStatic(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The next service start the app asked for that names the given class. */
    static Intent startedService(Class<?> service) {
        // Consumes the started-service queue in order and discards starts of other classes; it
        // fails if the class never appears.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** The settings button of the main screen, then one of the panel's tiles. */
    static void fromSettings(MainActivity a, int tile) {
        described(root(a), a.getString(R.string.set_title)).performClick();
        // The tile is looked up inside the first SettingsPanel only.
        described(first(root(a), SettingsPanel.class), a.getString(tile)).performClick();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Runs the work that the click posted on the main looper, without moving the clock.
        idle(0);
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(v, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // Depth-first pre-order that includes v itself, so first returns the outermost match and
        // earlier children win over later ones.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
        }
    }

    static <T extends View> T first(View v, Class<T> type) {
        List<T> l = all(v, type);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The visible view whose content description is the given text. */
    static View described(View v, CharSequence text) {
        for (View c : all(v, View.class)) {
            // Only views for which isShown holds count, so hidden views with the same description
            // are skipped; the first match in tree order is returned.
            if (c.isShown() && text.equals(c.getContentDescription())) return c;
        }
        throw new AssertionError("no view described as " + text);
    }

    static String value(DashCell c) {
        return (String) field(c, "valueText");
    }

    /** A private field of the app's own object. */
    static Object field(Object o, String name) {
        try {
            // getDeclaredField searches only the object's runtime class, not its superclasses.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A GPS fix delivered through Robolectric's LocationManager, then the main looper runs. */
    static void feed(double lat, double lon, double alt, float speed) {
        Context ctx = RuntimeEnvironment.getApplication();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(speed);
        l.setAccuracy(5f);
        // Both timestamps come from Robolectric's simulated clocks, which idle moves forward.
        l.setTime(ShadowSystem.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // 3100 ms of simulated time pass after the location, so delayed work scheduled within that
        // window also runs.
        idle(3100);
    }

    /** Moves the clock on and runs what is due on the main looper. */
    static void idle(long ms) {
        // With 0, only work that is already due runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

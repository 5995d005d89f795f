/*
 * Checks map behaviour driven by fed GPS fixes: the overlay's position dot, the live recording
 * line, and point guidance with its panel, foreground GuideService, near-target beep and stop.
 * Fixes enter through TestUi.feed, and view state is read by reflection with TestUi.field right
 * after each feed. The last test also drives GuideEngine directly with explicit time values to hit
 * its 180 s limit.
 */
package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvorix.nuc.map.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapGuideTest {

    private MainActivity a;

    /**
     * Reads a float field, looked up by name, from the first MapOverlayView under the activity's
     * root.
     */
    private float overlay(String field) {
        return (Float) TestUi.field(TestUi.first(TestUi.root(a), MapOverlayView.class), field);
    }

    private MapView map() { return TestUi.first(TestUi.root(a), MapView.class); }

    /**
     * A down and an up 50 ms later at the same point make one short tap on the view.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void fedFixesMoveThePositionDotAndTheLiveTrackIsDrawn() {
        a = TestUi.start();
        TestUi.feed(31.2300, 121.4700, 10, 1.5f);
        float x0 = overlay("myX"), y0 = overlay("myY");
        // The first fix puts the dot at the map's horizontal centre, within a pixel.
        assertEquals(map().getWidth() / 2f, x0, 1f);
        TestUi.feed(31.2305, 121.4700, 10, 1.5f);
        assertEquals(x0, overlay("myX"), 1f);
        // Moving 0.0005° north keeps x and moves the dot more than 10 px up, because screen y
        // grows downward.
        assertTrue(overlay("myY") < y0 - 10);

        TestUi.described(TestUi.root(a), a.getString(R.string.rec_title)).performClick();
        TestUi.described(TestUi.root(a), a.getString(R.string.rec_start)).performClick();
        TestUi.feed(31.2310, 121.4700, 10, 1.5f);
        TestUi.feed(31.2315, 121.4700, 10, 1.5f);
        List<?> lines = (List<?>) TestUi.field(map(), "lines");
        assertEquals(1, lines.size());
        // Only the two fixes fed after recording started form the live line, so one line holds two
        // points.
        assertEquals(2, ((double[][]) lines.get(0)).length);
    }

    @Test
    public void guideToTheCentreShowsDistanceBeepsNearAndEndsOnClose() {
        a = TestUi.start();
        Application app = RuntimeEnvironment.getApplication();
        TestUi.feed(31.2300, 121.4700, 10, 0f);
        map().setCenter(31.2310, 121.4700);
        // Tapping the map centre, which was just set 0.001° north of the fix, asks whether to
        // guide there; the positive button confirms.
        tap(map(), map().getWidth() / 2f, map().getHeight() / 2f);
        TestUi.press(TestUi.dialog(), DialogInterface.BUTTON_POSITIVE);

        GuidePanel panel = TestUi.first(TestUi.root(a), GuidePanel.class);
        assertEquals(View.VISIBLE, panel.getVisibility());
        List<TextView> texts = TestUi.all(panel, TextView.class);
        // 0.001° of latitude is about 111 m, since one degree is about 111 km.
        assertEquals("111 米", texts.get(1).getText().toString());
        Intent svc = TestUi.startedService(GuideService.class);
        // Robolectric only records the start intent, so the service is built and started here to
        // inspect its foreground notification.
        GuideService s = Robolectric.buildService(GuideService.class, svc).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(a.getString(R.string.guide_notif_text, "目标点"), n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(GuideService.active());

        TestUi.feed(31.2305, 121.4700, 10, 0f);
        // Halfway there, 0.0005° is about 55.6 m, shown rounded as 56.
        assertEquals("56 米", texts.get(1).getText().toString());
        SoundPool pool = (SoundPool) TestUi.field(TestUi.field(a, "notifier"), "pool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sound_beep_01));

        TestUi.described(panel, "结束引导").performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(GuideService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Ending guidance must also switch off the overlay's guide drawing.
        assertTrue(!(Boolean) TestUi.field(TestUi.first(TestUi.root(a), MapOverlayView.class), "guideOn"));
    }

    @Test
    public void guideStopsByItselfAfter180sWithoutFix() {
        a = TestUi.start();
        TestUi.feed(31.2300, 121.4700, 10, 0f);
        a.startGuide(31.2400, 121.4700, "营地");
        GuidePanel panel = TestUi.first(TestUi.root(a), GuidePanel.class);
        // 170 s with no new fix is still inside the limit; 15 s more, 185 s in total, passes 180 s
        // and the guide closes itself.
        TestUi.idle(170_000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        TestUi.idle(15_000);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(GuideService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // Fixes that keep coming without coordinates stop the engine just the same.
        GuideEngine g = GuideEngine.forPoint(31.2400, 121.4700, "营地");
        g.start();
        g.update(31.2300, 121.4700, Double.NaN, 1_000, 1_000);
        // Fixes with NaN coordinates keep arriving but don't count: at 170 000 the engine reports
        // no event yet, and at 182 000, past 180 s, it stops itself.
        assertEquals(GuideEngine.EV_NONE, g.update(Double.NaN, Double.NaN, Double.NaN, 1_000, 170_000).event);
        assertEquals(GuideEngine.EV_AUTO_STOP, g.update(Double.NaN, Double.NaN, Double.NaN, 1_000, 182_000).event);
        assertTrue(!g.isActive());
    }
}

/*
 * Opens the satellite screen from the main activity, feeds one fix through TestUi, and checks the
 * four dashboard cells, the location on/off button (which blanks the readings), and that the back
 * button removes the screen.
 */
package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void satellitesScreenShowsFedFixAndLocationOff() {
        MainActivity a = TestUi.start();
        View root = TestUi.root(a);
        TestUi.described(root, a.getString(R.string.title_satellite)).performClick();
        GpsScreen screen = TestUi.first(root, GpsScreen.class);
        assertNotNull(screen);

        TestUi.feed(31.2304, 121.4737, 12.3, 2.5f);
        List<DashCell> cells = TestUi.all(TestUi.first(screen, SatPage.class), DashCell.class);
        // Coordinates show with six decimals, so 31.2304 becomes 31.230400°.
        assertEquals("31.230400°", TestUi.value(cells.get(0)));
        assertEquals("121.473700°", TestUi.value(cells.get(1)));
        assertEquals("12.3 m", TestUi.value(cells.get(2)));
        // The fed speed of 2.5 m/s shows as 2.5 × 3.6 = 9.0 km/h.
        assertEquals("9.0 km/h", TestUi.value(cells.get(3)));

        Button onOff = TestUi.first(screen, Button.class);
        assertEquals(a.getString(R.string.location_off), onOff.getText().toString());
        onOff.performClick();
        assertEquals(a.getString(R.string.location_on), onOff.getText().toString());
        // After the toggle the readings are cleared to a dash.
        assertEquals("—", TestUi.value(cells.get(0)));

        TestUi.described(screen, "返回").performClick();
        assertNull(TestUi.first(root, GpsScreen.class));
    }
}

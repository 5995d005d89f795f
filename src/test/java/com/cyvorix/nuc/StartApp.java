/*
 * Starts the main screen with location granted and feeds it one location, then draws the decor
 * view into an ARGB_8888 bitmap and saves it as PNG at quality 100, printing the absolute path.
 */
package com.cyvorix.nuc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: runs MainActivity in Robolectric with native graphics and writes
 * the screen to target/screen.png (or -Dscreen=path). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestUi.grantLocation();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One location at latitude 31.2304, longitude 121.4737, altitude 12.3 m and speed 1.5 m/s,
        // so the screen shows live values; feed also moves the clock on by 3.1 s.
        TestUi.feed(31.2304, 121.4737, 12.3, 1.5f);
        View root = TestUi.root(a);
        // The bitmap takes the laid-out size of the decor view, which the qualifiers fix at
        // 360×640 dp at xhdpi, that is 720×1280 pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File(System.getProperty("screen", "target/screen.png"));
        try (FileOutputStream o = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screen written to " + out.getAbsolutePath());
    }
}

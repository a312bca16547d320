/*
 * Checks that CircleProgressDrawable starts and stops, draws a visible arc after running, and
 * leaves its centre clear. The drawable is bounded to 200 x 200, advanced 400 ms on the main
 * looper, then drawn into a bitmap whose non-transparent pixels are counted.
 */
package com.cysavan.android.gpulumera.ui.circleprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleProgressDrawableTest {

    @Test
    public void startsStopsAndDrawsItsArc() {
        CircleProgressDrawable drawable = new CircleProgressDrawable(7.5f);
        drawable.setBounds(0, 0, 200, 200);
        assertFalse(drawable.isRunning());

        drawable.start();
        assertTrue(drawable.isRunning());
        // Advances the main looper's clock so the running animation has moved before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        // Counts pixels with non-zero alpha across all 40,000 pixels; the new bitmap starts fully
        // transparent.
        int painted = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) painted++;
            }
        }
        assertNotEquals(0, painted);
        // the arc stays inside its inset bounds: the centre is never painted
        assertEquals(0, Color.alpha(bitmap.getPixel(100, 100)));

        drawable.stop();
        assertFalse(drawable.isRunning());
        // A stopped drawable can be started again.
        drawable.start();
        assertTrue(drawable.isRunning());
    }
}

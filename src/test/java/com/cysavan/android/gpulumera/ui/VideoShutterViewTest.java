/*
 * Checks that VideoShutterView passes a press on to its click listener only while its shutter
 * listener returns true, and refuses a press too soon after the last one. press feeds a down and
 * an up at the same point 50 ms apart, a complete tap.
 */
package com.cysavan.android.gpulumera.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoShutterViewTest {

    private static void press(VideoShutterView shutter) {
        long t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void clicksOnlyOnPressesItAccepts() {
        VideoShutterView shutter = new VideoShutterView(RuntimeEnvironment.getApplication(), null);
        boolean[] enabled = {false};
        int[] clicks = {0};
        // The lambda reads enabled[0] on each press, so changing the array entry changes the
        // answer without a new listener.
        shutter.setOnVideoShutterListener(() -> enabled[0]);
        shutter.setOnClickListener(v -> clicks[0]++);

        press(shutter);
        // Refused while the listener answers false.
        assertEquals(0, clicks[0]);
        enabled[0] = true;
        press(shutter);
        assertEquals(1, clicks[0]);
        // a press within 300 ms of the last one is refused too
        press(shutter);
        assertEquals(1, clicks[0]);
    }
}

/*
 * Hosts a BottomSheetLayout as an activity's content view, with one full-size content view, and
 * shows a 400 px BaseBottomSheetFragment in it. The sheet must open peeking 100 px and swallow an
 * outside tap. It must report the dismissal once to the listener, and the content must take taps
 * again once the fragment is removed. A drag up must open the sheet fully, and dismiss() must
 * close it. With no real window, run() idles the main looper, forces a 480 x 800 measure and
 * layout, then idles again. Every state change is followed by run() before it is checked.
 */
package com.elvaren.base.ui.bottomsheet;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetLayoutTest {
    /**
     * The layout's own id, handed to fragment.show() below so the fragment is shown in this
     * layout.
     */
    private static final int SHEET_ID = 0x7f0a0fff;
    private FragmentActivity activity;
    private BottomSheetLayout sheetLayout;
    /**
     * Each layout the dismissal listener was called with; its size counts dismissals and must stay
     * at one per close.
     */
    private final List<BottomSheetLayout> dismissals = new ArrayList<BottomSheetLayout>();
    private int contentClicks = 0;

    public static class SheetFragment extends BaseBottomSheetFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = new FrameLayout(getContext());
            // The 400 px height is what the 300 px translation check relies on: 400 minus the 100
            // px peek.
            view.setMinimumHeight(400);
            return view;
        }
    }

    @Before
    public void setUp() {
        // setup() takes the activity to resumed, so fragment transactions can commit during the
        // test.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        sheetLayout = new BottomSheetLayout(activity);
        sheetLayout.setId(SHEET_ID);
        View content = new View(activity);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentClicks++;
            }
        });
        sheetLayout.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(sheetLayout);
        // With content touch intercepted, a tap outside an open sheet is expected not to reach the
        // content view, which contentClicks checks.
        sheetLayout.setInterceptContentTouch(true);
        sheetLayout.setPeekSheetTranslation(100);
        // As the album does: the host hears the dismissal and tells the fragment.
        sheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout layout) {
                dismissals.add(layout);
            }
        });
    }

    private void run(long ms) {
        // Idling on both sides of the forced layout lets posted work run before and after the
        // sheet is measured. Callers pass 400 ms to let an open or close settle, and 10 ms for a
        // plain step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        sheetLayout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        sheetLayout.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SheetFragment open() {
        SheetFragment fragment = new SheetFragment();
        // run(400) lets the transaction commit and the sheet settle before the caller inspects it.
        fragment.show(activity.getSupportFragmentManager().beginTransaction(), SHEET_ID);
        run(400);
        return fragment;
    }

    private void tap(float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point. x 240 is the middle of the 480 px width, and
        // y 100 lies far above the peeked sheet, whose top is at 800 - 100 = 700.
        sheetLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, y, 0));
        sheetLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, y, 0));
    }

    @Test
    public void fragmentOpensPeekedAndATapOutsideClosesIt() {
        SheetFragment fragment = open();

        assertSame(fragment.getView(), sheetLayout.getSheetView());
        assertTrue(fragment.isVisible());
        // 400 px high, 100 px peeking.
        assertEquals(300f, fragment.getView().getTranslationY(), 0.5f);

        tap(100);
        run(400);
        // The tap fell outside the sheet, so it must close the sheet and not count as a content
        // click.
        assertEquals(0, contentClicks);
        assertEquals(1, dismissals.size());
        assertSame(sheetLayout, dismissals.get(0));
        assertNull(sheetLayout.getSheetView());
        assertFalse(fragment.isVisible());

        // The test calls onSheetDismissed itself, as a host listener would. Only after that is the
        // fragment expected to be removed.
        fragment.onSheetDismissed();
        run(10);
        assertFalse(fragment.isAdded());

        // With the sheet closed, the content takes taps again.
        tap(100);
        run(10);
        assertEquals(1, contentClicks);
    }

    @Test
    public void dismissClosesTheSheetAndDragUpOpensItFully() {
        SheetFragment fragment = open();

        long t = SystemClock.uptimeMillis();
        // Drag from inside the peeked part (top of the sheet at 800 - 100 = 700) up by 400 px.
        sheetLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 750, 0));
        // The two moves go up 50 and then 350 px more, well past touch slop, so the gesture is a
        // drag. Releasing at y 350 is expected to leave the sheet fully open, at translation 0.
        sheetLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 240, 700, 0));
        sheetLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 240, 350, 0));
        sheetLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 240, 350, 0));
        run(400);
        assertEquals(0f, fragment.getView().getTranslationY(), 0.5f);
        assertTrue(sheetLayout.isSheetShowing());

        // Closing from the fragment side must still reach the layout's listener exactly once.
        fragment.dismiss();
        run(400);
        assertEquals(1, dismissals.size());
        assertFalse(sheetLayout.isSheetShowing());
    }
}

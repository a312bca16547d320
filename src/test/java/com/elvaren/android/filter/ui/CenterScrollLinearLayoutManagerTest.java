/*
 * Scrolls a horizontal RecyclerView driven by CenterScrollLinearLayoutManager and checks that the
 * target item ends up centred, not merely brought into view. Thirty fixed 40-pixel tiles make the
 * list longer than the screen, so item 12 has to travel. The main looper is idled once so the
 * first layout runs, then for three seconds of simulated time so the smooth scroll can finish
 * before positions are read.
 */
package com.elvaren.android.filter.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CenterScrollLinearLayoutManagerTest {

    @Test
    public void smoothScrollPutsTheItemInTheMiddle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new CenterScrollLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                // Fixed 40 by 40 tiles make each item's centre predictable: before any scroll,
                // item 12 spans 480 to 520 pixels from the list's left edge.
                item.setLayoutParams(new RecyclerView.LayoutParams(40, 40));
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 30;
            }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        list.smoothScrollToPosition(12);
        // Three seconds of looper time lets the smooth scroller run to its end; if it were still
        // moving, the item would be caught mid-flight and the centre check would fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View target = list.findViewHolderForAdapterPosition(12).itemView;
        // Both sides use integer halves: for a list 480 pixels wide, the item must span 220 to
        // 260, giving a midpoint of 240.
        assertEquals(list.getWidth() / 2, (target.getLeft() + target.getRight()) / 2);
    }
}

/*
 * Exercises FilterBadgeAdapter against a freshly built shared BeautyFilterManager: premium badges
 * per tile, the settings button that follows the filters, redraws when the selection changes
 * through the manager, and rows for a null entry or a missing category. setUp fixes the static
 * screen sizes in AppConfig, runs io-scheduler work on the calling thread and idles the main
 * looper, so the manager has its items before the adapter is built. tearDown restores the sizes,
 * resets the manager and removes the scheduler override.
 */
package com.elvaren.android.filter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.FilterItemViewHolder;
import com.elvaren.android.filter.manager.BeautyFilterManager;
import com.elvaren.base.display.DimensionHelper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's filter strip for one category: premium badges and the settings button.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterBadgeAdapterTest {
    private FilterBadgeAdapter adapter;
    private FrameLayout parent;
    private BeautyFilterManager manager;

    /** Only to clear the shared manager between tests. */
    private abstract static class SharedManager extends BeautyFilterManager {
        SharedManager() {
            super(null);
        }

        static BeautyFilterManager fresh(Context context) {
            // Clearing the field first makes getInstance build a new manager, so items or
            // selections left by one test cannot leak into the next.
            instance = null;
            return getInstance(context);
        }
    }

    private Point savedScreen;
    private int savedBottom;

    @Before
    public void setUp() {
        // The trampoline scheduler runs anything the manager schedules on io immediately on the
        // calling thread, instead of racing the assertions on a background thread.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // the tile sizes come from the layout values; they are put back after the test
        savedScreen = AppConfig.screenSize;
        savedBottom = AppConfig.bottomAreaHeight;
        AppConfig.screenSize = new Point(480, 800);
        AppConfig.bottomAreaHeight = 200;
        Context context = RuntimeEnvironment.getApplication();
        manager = SharedManager.fresh(context);
        // Idling runs whatever the manager posted to the main thread, so category 3 is filled
        // before the adapter reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // category 3 holds the premium filters: Oops, PinkLady, pMojito
        adapter = new FilterBadgeAdapter(manager, DimensionHelper.getInstance(context), 3, true);
        parent = new FrameLayout(context);
    }

    @After
    public void tearDown() {
        AppConfig.screenSize = savedScreen;
        AppConfig.bottomAreaHeight = savedBottom;
        // Resetting again here keeps later tests from seeing the manager this test changed.
        SharedManager.fresh(null);
        RxJavaPlugins.reset();
    }

    private View badgeOf(int position) {
        // The holder is created for the view type the adapter reports for that position and then
        // bound, as RecyclerView would do; the cast holds only for filter rows, not for the button
        // row.
        FilterItemViewHolder holder = (FilterItemViewHolder) adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.badge;
    }

    @Test
    public void premiumFiltersShowTheirBadges() {
        // Position 0 expects GONE while 1 and 2 expect VISIBLE, so not every item in this category
        // gets a badge.
        assertEquals(View.GONE, badgeOf(0).getVisibility());
        assertEquals(View.VISIBLE, badgeOf(1).getVisibility());
        assertEquals(View.VISIBLE, badgeOf(2).getVisibility());
    }

    @Test
    public void theSettingsButtonReachesItsListener() {
        final List<Integer> clicks = new ArrayList<>();
        adapter.setButtonClickListener(clicks::add);
        // the footer follows the three filters
        assertEquals(4, adapter.getItemViewType(3));
        RecyclerView.ViewHolder footer = adapter.createViewHolder(parent, 4);
        adapter.bindViewHolder(footer, 3);
        ((FilterButtonHolder) footer).rippleLayout.performClick();
        // Exactly one recorded entry shows that a click reaches the listener once and is not
        // delivered twice.
        assertEquals(1, clicks.size());
    }

    @Test
    public void aSelectionMadeElsewhereRedrawsTheOldAndTheNewTile() {
        final List<Integer> redrawn = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                redrawn.add(positionStart);
            }
        });
        // Selecting the bucket and PinkLady first gives a known previous selection; clearing the
        // log afterwards isolates the notifications caused by the switch to pMojito.
        manager.selectBucket(3);
        manager.selectItem(manager.findItem(3, "PinkLady"));
        redrawn.clear();
        manager.selectItem(manager.findItem(3, "pMojito"));
        // PinkLady at 1 is redrawn before pMojito at 2; a whole-list refresh would arrive at
        // onChanged, which is not overridden, and leave this list empty.
        assertEquals(Arrays.asList(1, 2), redrawn);
    }

    @Test
    public void anEmptyEntryAndAMissingCategoryStillMakeRows() {
        // Inserting null at position 1 shifts the other items along; the test requires only that
        // binding the null entry still yields a view without throwing.
        manager.getItems(3).add(1, null);
        RecyclerView.ViewHolder empty = adapter.createViewHolder(parent, adapter.getItemViewType(1));
        adapter.bindViewHolder(empty, 1);
        assertNotNull(empty.itemView);

        // a category that isn't there shows only the settings button
        FilterBadgeAdapter none = new FilterBadgeAdapter(manager, DimensionHelper.getInstance(parent.getContext()), 7, true);
        // Category 7 has no items, so the count is just the one button row, of type 4, at position
        // 0.
        assertEquals(1, none.getItemCount());
        assertEquals(4, none.getItemViewType(0));
    }
}

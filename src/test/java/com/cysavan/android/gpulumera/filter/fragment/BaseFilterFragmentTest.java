/*
 * Drives the camera's filter panel under Robolectric with background work made synchronous and the
 * screen size pinned. setUp builds a fresh shared CameraFilterManager on a new activity and
 * records every onFilterSelected call in picked and shaders. It then attaches FilterCameraFragment
 * and keeps its list and adapter. Tests find a tile by filter id, scroll it into view and click or
 * long-click its thumbnail. They then check the last recorded selection, the adapter's selected
 * row and row count, and the saved preferences. tearDown restores the sizes, clears the shared
 * manager and resets the Rx hooks, so every test starts from the same state.
 */
package com.cysavan.android.gpulumera.filter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.camera.FilterCameraFragment;
import com.cysavan.android.gpulumera.core.CameraFilterManager;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.FilterListAdapter;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.filter.RenderFilter;
import com.elvaren.android.engine.filter.RenderOptions;
import com.elvaren.android.filter.manager.BeautyFilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.pictail.sub3.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The filter panel over the camera: a tap on a tile picks the filter, a long press makes it a
 * favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseFilterFragmentTest {
    /**
     * Every filter passed to onFilterSelected, in call order; tests read the last entry as the
     * current choice, and shaders holds the matching FilterShader at the same index.
     */
    private final List<FilterVo> picked = new ArrayList<>();
    private final List<FilterShader> shaders = new ArrayList<>();
    private FragmentActivity activity;
    private RecyclerView list;
    private FilterListAdapter adapter;

    /** Only to clear the shared manager between tests. */
    private abstract static class SharedManager extends CameraFilterManager {
        /**
         * Never instantiated, since the class is abstract; it exists so clear can reach the
         * inherited static field, and the constructor only satisfies the superclass constructor.
         */
        SharedManager() {
            super(null);
        }

        /**
         * Reaches the inherited static instance through the subclass and nulls it; setUp and
         * tearDown both call it so no manager outlives its test.
         */
        static void clear() {
            instance = null;
        }
    }

    /**
     * AppConfig's static sizes as they were before setUp replaced them, written back in tearDown.
     */
    private Point savedScreen;
    private int savedBottom;

    @Before
    public void setUp() {
        // Trampoline runs io and computation work at once on the calling thread, so work the
        // manager schedules there finishes inside the call that started it instead of on threads
        // the test would have to wait for.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        // the tile sizes come from the layout values; they are put back after the test
        savedScreen = AppConfig.screenSize;
        savedBottom = AppConfig.bottomAreaHeight;
        // A fixed 480x800 screen with a 200-pixel bottom area gives the same tile sizes on every
        // run.
        AppConfig.screenSize = new Point(480, 800);
        AppConfig.bottomAreaHeight = 200;

        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // a manager left by an earlier test would hold that test's application
        SharedManager.clear();
        CameraFilterManager manager = CameraFilterManager.initialize(activity);
        // Runs main-looper work posted during initialize before the listener and the panel are
        // attached.
        idle();
        // Registered before the panel exists, so the panel's first automatic pick of Original is
        // recorded too; aChosenFilterReachesOnFilterSelected relies on that entry.
        manager.addFilterListener(new BeautyFilterManager.OnFilterChangedListener() {
            @Override
            public void onFilterReset() {
            }

            @Override
            public void onFilterSelected(FilterShader dst, FilterVo vo, boolean isBackground) {
                picked.add(vo);
                shaders.add(dst);
            }
        });

        FilterCameraFragment panel = new FilterCameraFragment();
        panel.setFilterManager(manager);
        // commitNow attaches the fragment synchronously, so its views exist when findViewById runs
        // below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        idle();
        list = activity.findViewById(R.id.rv_filter_list);
        adapter = (FilterListAdapter) list.getAdapter();
    }

    @After
    public void tearDown() {
        AppConfig.screenSize = savedScreen;
        AppConfig.bottomAreaHeight = savedBottom;
        SharedManager.clear();
        RxJavaPlugins.reset();
    }

    /**
     * Advances the main looper's clock by one second and runs everything due, so posted and
     * delayed UI work completes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Linear search by filter id that skips null rows; it returns -1 for no match, after which
     * pressTile fails on a null view holder.
     */
    private int positionOf(String id) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).getId().equals(id)) return i;
        }
        return -1;
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition gives null for rows not laid out; the
     * click goes to the row's img_filter view, and the looper is idled after it so the selection
     * is applied before asserting.
     */
    private void pressTile(String id, boolean longPress) {
        int position = positionOf(id);
        list.scrollToPosition(position);
        idle();
        android.view.View thumbnail = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img_filter);
        if (longPress) thumbnail.performLongClick();
        else thumbnail.performClick();
        idle();
    }

    @Test
    public void aChosenFilterReachesOnFilterSelected() {
        // nothing was chosen yet, so the panel picks the list's first filter
        assertEquals("Original", picked.get(picked.size() - 1).getId());

        pressTile("Latte", false);

        assertEquals("Latte", picked.get(picked.size() - 1).getId());
        RenderOptions options = ((RenderFilter) shaders.get(shaders.size() - 1)).getOptions();
        assertEquals("c_latte", options.get(RenderOptions.Type.LOOKUP)[2]);
        assertEquals(positionOf("Latte"), adapter.getSelectedPosition());
        assertEquals("Latte", ((TextView) activity.findViewById(R.id.tv_filter_name)).getText().toString());
    }

    @Test
    public void aLongPressMakesAFavouriteAndSavesIt() {
        // Five rows before any favourite exists; a long press adds the favourite and a divider,
        // giving 7.
        assertEquals(5, adapter.getItemCount());

        pressTile("Mint", true);

        // the favourite and a divider now lead the list; the chosen row moved down with them
        assertEquals(7, adapter.getItemCount());
        assertEquals("Mint", adapter.getItem(0).getId());
        // Original was selected at row 0 by setUp; two rows inserted above it move it to 2, and
        // removing the favourite brings it back to 0.
        assertEquals(2, adapter.getSelectedPosition());
        assertEquals("Original", adapter.getItem(2).getId());
        String saved = activity.getSharedPreferences("local_content", 0).getString("new_options", "");
        // Only requires that the stored text under local_content/new_options contains Mint's id
        // and the string "-2".
        assertTrue(saved, saved.contains("\"id\":\"Mint\"") && saved.contains("\"-2\""));

        // A second long press on the same tile undoes the favourite, restoring five rows.
        pressTile("Mint", true);
        assertEquals(5, adapter.getItemCount());
        assertEquals(0, adapter.getSelectedPosition());
    }
}

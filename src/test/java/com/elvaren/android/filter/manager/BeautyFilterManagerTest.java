/*
 * Loads the beauty filter catalogue through the BeautyFilterManager singleton. The tests check its
 * categories, moves across them, favourites, intensity rounding and saving, the shader a capture
 * gets, and the JSON round trip of the saved options. setUp swaps RxJava's io and computation
 * schedulers for trampoline, so loading runs on the calling thread. load then clears the static
 * instance and idles the main looper to finish it, and reloading the same way stands for a restart
 * reading the same shared preferences. tearDown clears the singleton and the RxJava hooks so no
 * test sees another's state.
 */
package com.elvaren.android.filter.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elvaren.android.engine.config.PrefsConstants;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.filter.RenderFilter;
import com.elvaren.android.engine.filter.RenderOptions;
import com.elvaren.android.filter.R;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.filter.store.CategoryManager.MoveResult;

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
 * The filter catalogue as assets/filter_beauty_new.json fills it: categories, swiping through
 * them, favourites, intensity and the saved options.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyFilterManagerTest {
    private Context context;
    /**
     * Replaced by load() in tests that check what survives a restart.
     */
    private BeautyFilterManager manager;

    @Before
    public void setUp() {
        // the loading runs on the calling thread; its end is posted to the main looper
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        context = RuntimeEnvironment.getApplication();
        manager = load();
    }

    @After
    public void tearDown() {
        // Without this, the next test's getInstance would return this test's manager and its
        // state.
        BeautyFilterManager.instance = null;
        // Restores the default schedulers, including after tests that change the handlers.
        RxJavaPlugins.reset();
    }

    /** A fresh manager, as after a restart of the app, reading the same preferences. */
    private BeautyFilterManager load() {
        BeautyFilterManager.instance = null;
        BeautyFilterManager loaded = BeautyFilterManager.getInstance(context);
        // Runs the load's completion, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return loaded;
    }

    private static List<String> ids(List<FilterVo> items) {
        List<String> ids = new ArrayList<>();
        for (FilterVo vo : items) ids.add(vo.getId());
        return ids;
    }

    private void select(int category, String id) {
        // Opens the category before selecting, so the item belongs to the current bucket.
        manager.selectBucket(category);
        manager.selectItem(manager.findItem(category, id));
    }

    @Test
    public void categoriesAreLoadedFromTheJson() {
        // Categories are keyed 3, 0, 1 and 2; -2 holds favourites, empty until one is added.
        assertEquals(Arrays.asList("Oops", "PinkLady", "pMojito"), ids(manager.getItems(3)));
        assertEquals(Arrays.asList("Original", "Champagne", "Latte", "Mint", "Mono"), ids(manager.getItems(0)));
        assertEquals(Arrays.asList("BarbiePink", "Peach", "Sketch", "Mosaic"), ids(manager.getItems(1)));
        assertEquals(Arrays.asList("LookAtMe", "Neon", "Film"), ids(manager.getItems(2)));
        assertTrue(manager.getItems(-2).isEmpty());

        FilterVo champagne = manager.findItem(0, "Champagne");
        assertEquals(R.drawable.c_filter_thumb_champagne, champagne.getThumbResId());
        assertEquals(80, champagne.getStrength());
        assertEquals(0xFFD4B36A, champagne.getColor());
        assertEquals("Pink Lady", manager.findItem(3, "PinkLady").getName());
        // no thumbnail of its own, no strength: the original thumbnail, and no intensity to set
        FilterVo original = manager.findItem(0, "Original");
        assertEquals(R.drawable.filter_thumb_original, original.getThumbResId());
        assertTrue(original.isFeatured());
        assertFalse(original.isActive());

        // the defaults: selfie category open, its last filter BarbiePink
        assertEquals(1, manager.getCurrentKey());
        assertEquals("BarbiePink", manager.getSelectedItem().getId());
        assertEquals(BeautyFilterManager.FilterState.START, manager.getState());
    }

    @Test
    public void nextAndPreviousWrapAroundTheCategories() {
        final List<Boolean> forward = new ArrayList<>();
        // Records isForwarding for each move the manager reports.
        manager.addRenderListener((direction, prev, cur, isForwarding) -> forward.add(isForwarding));

        select(3, "Oops");
        // Inside a category the move is MoveContent; crossing into another category is
        // MoveCategory.
        assertEquals(MoveResult.MoveContent, manager.selectNextFilter(false));
        assertEquals("PinkLady", manager.getCurrentItem().getId());

        // past the last category the empty favourites are skipped and the first category follows
        select(2, "Film");
        assertEquals(MoveResult.MoveCategory, manager.selectNextFilter(false));
        assertEquals(3, manager.getCurrentKey());
        assertEquals("Oops", manager.getCurrentItem().getId());

        // Going back from the first item of category 3 returns to Film, the last item of category
        // 2.
        assertEquals(MoveResult.MoveCategory, manager.selectPreviousFilter(false));
        assertEquals(2, manager.getCurrentKey());
        assertEquals("Film", manager.getCurrentItem().getId());

        // Two forward moves, then one backward, in call order.
        assertEquals(Arrays.asList(true, true, false), forward);
    }

    @Test
    public void favouritesAreAddedMovedIntoAndRemoved() {
        FilterVo mint = manager.findItem(0, "Mint");
        manager.addFavorite(mint);
        assertEquals(Arrays.asList("Mint"), ids(manager.getItems(-2)));
        assertTrue(mint.isLiked());

        // with a favourite, moving on from the last category reaches it
        select(2, "Film");
        // With Mint liked, the move after Film lands in -2 instead of skipping it.
        assertEquals(MoveResult.MoveCategory, manager.selectNextFilter(false));
        assertEquals(-2, manager.getCurrentKey());
        assertSame(mint, manager.getCurrentItem());

        manager.removeFavorite(mint);
        assertTrue(manager.getItems(-2).isEmpty());
        assertFalse(mint.isLiked());
        // -2 is editable while category 0 is not.
        assertTrue(manager.isCategoryEditable(-2));
        assertFalse(manager.isCategoryEditable(0));

        // an item taken out of a category can no longer be found by its id
        manager.getBucket(0).removeItem(mint);
        assertNull(manager.findItem(0, "Mint"));
    }

    @Test
    public void intensityIsRoundedSavedAndRestored() {
        // Rounded to the nearest ten, halves up: 4 gives 0, 5 gives 10, 45 gives 50, 99 gives 100.
        assertEquals(0, manager.roundIntensity(4));
        assertEquals(10, manager.roundIntensity(5));
        assertEquals(50, manager.roundIntensity(45));
        assertEquals(100, manager.roundIntensity(99));
        assertEquals(100, manager.roundIntensity(100));

        select(0, "Latte");
        // Latte is applied first, so the intensity change has a current filter to act on.
        manager.applyFilter(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        manager.setFilterIntensity(45, true);
        assertEquals(50, manager.findItem(0, "Latte").getStrength());
        // Saved as the rounded 50 under beauty_<category>_<id>, here beauty_0_Latte.
        assertEquals(50, context.getSharedPreferences(PrefsConstants.SHARED_PREFS_NAME, 0).getInt("beauty_0_Latte", -1));

        manager = load();
        assertEquals(50, manager.findItem(0, "Latte").getStrength());
        // Mint was never changed and keeps its catalogue strength of 60.
        assertEquals(60, manager.findItem(0, "Mint").getStrength());
    }

    /** Records the shaders handed out and the threads the resets are heard on. */
    private static class Heard implements BeautyFilterManager.OnFilterChangedListener {
        final List<FilterShader> shaders = new ArrayList<>();
        final List<Thread> resets = new ArrayList<>();

        @Override
        public void onFilterReset() {
            // Records the thread so the test can check where resets are heard.
            resets.add(Thread.currentThread());
        }

        @Override
        public void onFilterSelected(FilterShader dst, FilterVo vo, boolean isBackground) {
            shaders.add(dst);
        }
    }

    @Test
    public void aCaptureGetsTheCaptureShaderWhateverTheExposure() {
        Heard heard = new Heard();
        manager.addFilterListener(heard);
        select(0, "Champagne");
        // vignetteMode is static; the finally restores -1 so later tests are unaffected.
        BeautyFilterManager.vignetteMode = 0;
        try {
            // The first call yields the capture shader and the second the preview one; the idle
            // delivers both, in that order.
            manager.applyFilter(true, false);
            manager.applyFilter(false, true);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            BeautyFilterManager.vignetteMode = -1;
        }
        // the preview vignette is left out of the capture only
        assertFalse(((RenderFilter) heard.shaders.get(0)).getOptions().has(RenderOptions.Type.PREVIEW_VIGNETTE));
        assertTrue(((RenderFilter) heard.shaders.get(1)).getOptions().has(RenderOptions.Type.PREVIEW_VIGNETTE));
    }

    @Test
    public void theFilterIsBuiltInTheBackgroundAndListenersHearOnTheMainThread() throws Exception {
        // Null restores the real io scheduler, so the shader is built on a background thread.
        RxJavaPlugins.setIoSchedulerHandler(null);
        Heard heard = new Heard();
        manager.addFilterListener(heard);
        select(0, "Latte");
        manager.applyFilter(false, false);
        // Polls up to 250 times at 20 ms, about 5 seconds, idling the main looper so posted
        // results arrive.
        for (int i = 0; i < 250 && heard.shaders.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, heard.shaders.size());
        // Exactly one reset, heard on the main looper's thread.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), heard.resets);
    }

    @Test
    public void optionsRoundTripThroughJson() {
        manager.persist();
        // With no favourites, the saved new_options value is an empty JSON array.
        assertEquals("[]", manager.getStore().getPref("new_options"));

        manager.addFavorite(manager.findItem(0, "Mint"));
        manager.addFavorite(manager.findItem(3, "Oops"));
        manager.persist();

        manager = load();
        // Favourites come back in the order they were added, with their liked flags, and Latte
        // stays unliked.
        assertEquals(Arrays.asList("Mint", "Oops"), ids(manager.getItems(-2)));
        assertTrue(manager.findItem(3, "Oops").isLiked());
        assertFalse(manager.findItem(0, "Latte").isLiked());
    }
}

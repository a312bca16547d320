/*
 * Robolectric tests of the album screen's rules: clearing selection after leaving the detail view,
 * deleting selected items, refusing a 512-pixel image in pick mode, and the grid's default column
 * count. Each test seeds MediaStore rows through MediaRows, launches ActivityAlbum with
 * ActivityAlbumTest.start, and drives it with that class's tap, grid and settle helpers.
 * RecyclerGridFragment.selectionMode is a static flag shared across tests, so tearDown resets it
 * after every test. Header stands in for a section header row, so deletion can be checked against
 * a section that would be left empty.
 */
package com.cysavan.android.gpulumera.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.cysavan.android.gpulumera.gallery.ActivityAlbumTest.grid;
import static com.cysavan.android.gpulumera.gallery.ActivityAlbumTest.settle;
import static com.cysavan.android.gpulumera.gallery.ActivityAlbumTest.start;
import static com.cysavan.android.gpulumera.gallery.ActivityAlbumTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest {

    @After
    public void tearDown() {
        // The flag is static and outlives the activity; leaving it true would start the next test
        // already in selection mode.
        RecyclerGridFragment.selectionMode = false;
    }

    /** A section header row, as the grid would show above or below its items. */
    static class Header extends SectionItem<FlexibleViewHolder> implements IHeader<FlexibleViewHolder> {
        /**
         * Ties the header to the items that share this sectionId, which is how the delete test
         * groups c with Header(2).
         */
        Header(int sectionId) {
            this.sectionId = sectionId;
        }

        @Override
        public int getLayoutRes() {
            // Reuses the album grid's item layout, so the header can be inflated without a layout
            // of its own.
            return R.layout.item_album_grid;
        }

        @Override
        public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new FlexibleViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        }

        /**
         * Nothing to bind: the tests only check where the header sits in albumItems.
         */
        @Override
        public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        }
    }

    @Test
    public void leavingTheDetailClearsEverySelection() throws Exception {
        // Three images dated 10, 11 and 12 seconds, with no file written because the width is 0.
        for (int i = 0; i < 3; i++) MediaRows.image("Pictail", "p" + i, 10 + i, 0, 0);
        ActivityAlbum a = start(new Intent(), 3);
        // Items 0 and 2 are selected, then selection mode is left without clearing them, so the
        // test shows that leaving the detail view is what clears them.
        a.gridFragment.setSelectionMode(true);
        tap(a, grid(a), 0, 0);
        tap(a, grid(a), 2, 0);
        a.gridFragment.setSelectionMode(false);

        // Outside selection mode, a tap opens the detail view for item 1.
        tap(a, grid(a), 1, 0);
        assertTrue(a.isDetailVisible());
        // Backs out one level at a time, settling after each, until neither the edit view nor the
        // detail view shows.
        while (a.isEditVisible() || a.isDetailVisible()) {
            a.onBackPressed();
            settle(a);
        }
        for (int i = 0; i < 3; i++) assertFalse(((GalleryItem) a.albumItems.get(i)).selected);
    }

    @Test
    public void deleteSkipsReservedIdsAndDropsTheHeaderItLeavesEmpty() throws Exception {
        MediaRows.image("Pictail", "b", 10, 0, 0);
        MediaRows.image("Pictail", "c", 20, 0, 0);
        final ActivityAlbum a = start(new Intent(), 2);
        // The test takes the loaded list as newest first, so c (dateAdded 20) comes before b
        // (dateAdded 10).
        GalleryItem c = (GalleryItem) a.albumItems.get(0);
        GalleryItem b = (GalleryItem) a.albumItems.get(1);
        // [b(1), c(2), header(2), reserved]: c is the only item of section 2
        a.albumItems.clear();
        b.sectionId = 1;
        c.sectionId = 2;
        GalleryItem reserved = new GalleryItem();
        // A negative id marks an item with no MediaStore row; it is selected below but must
        // survive the delete.
        reserved.id = -99;
        a.albumItems.add(b);
        a.albumItems.add(c);
        a.albumItems.add(new Header(2));
        a.albumItems.add(reserved);
        c.selected = true;
        reserved.selected = true;
        // Hands the rebuilt list to the grid, so the fragment and the activity see the same four
        // entries.
        a.gridFragment.setItems(a.albumItems);

        a.deleteSelectedItems();
        // Deletion ends off the main thread; the progress layout hiding marks its end.
        MediaRows.await("the delete", () -> a.findViewById(R.id.layout_progress).getVisibility() != View.VISIBLE);
        // Of the four entries, c and its now-empty Header(2) go, leaving b then the reserved item,
        // and only b's MediaStore row remains.
        assertEquals(2, a.albumItems.size());
        assertEquals(b, a.albumItems.get(0));
        assertEquals(reserved, a.albumItems.get(1));
        assertEquals(1, MediaRows.count());
    }

    @Test
    public void pickModeRefusesAnImageWithA512PixelSide() throws Exception {
        // 512 x 300 pixels: one side is exactly 512, and a real JPEG is written so its size can be
        // read.
        MediaRows.image("Pictail", "sticker", 10, 512, 300);
        ActivityAlbum a = start(new Intent(Intent.ACTION_PICK).setType("image/*"), 1);

        tap(a, grid(a), 0, 0);
        // A refused pick leaves the activity open and sets no OK result.
        assertFalse(a.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void aGridGivenArgumentsWithoutAColumnCountKeepsThreeColumns() throws Exception {
        ActivityAlbum a = start(new Intent(), 0);
        AlbumGridFragment other = AlbumGridFragment.newInstance();
        // An empty Bundle: arguments exist but carry no column count.
        other.setArguments(new Bundle());
        a.getSupportFragmentManager().beginTransaction().replace(R.id.ly_grid_album, other).commitNow();
        // grid(a) reads the grid now in ly_grid_album, which is the replacement fragment's.
        assertEquals(3, ((GridLayoutManager) grid(a).getLayoutManager()).getSpanCount());
    }
}

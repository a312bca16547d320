/*
 * Drives FlexibleAdapter in a RecyclerView on a Robolectric activity, with a list shaped like the
 * settings screen: one disabled Header and four Rows. It checks single and multi selection, seen
 * through each row view's activated state, and saving and restoring selection through a Bundle. It
 * also checks that the header takes neither click nor selection, lookup of a position by equals,
 * and clearing then re-adding items. Last comes the endless-scroll hook, which appends a progress
 * item and asks for more once until onLoadMoreComplete. With no real window, layout() measures and
 * lays out at 480 px wide by hand after each change, before views are read.
 */
package com.elvaren.base.ui.flexibleadapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlexibleAdapterTest {
    private Activity activity;
    private RecyclerView recyclerView;
    /**
     * Adapter positions given to onItemClick, in call order; the header test needs it to stay
     * empty.
     */
    private final List<Integer> clicks = new ArrayList<Integer>();
    private int loadRequests = 0;

    private class ClickListener implements FlexibleAdapter.OnItemClickListener {
        @Override
        public boolean onItemClick(int position) {
            clicks.add(position);
            return true;
        }
    }

    /**
     * A plain row on the platform one-line layout. Binding does nothing because the tests read
     * only view state, never text.
     */
    static class Row extends FlexibleItem<FlexibleViewHolder> {
        final String name;

        Row(String name) {
            this.name = name;
        }

        @Override
        public int getLayoutRes() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new FlexibleViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        }
    }

    // A header row as the settings list makes them: not enabled, not selectable.
    static class Header extends AbstractFlexibleItem<FlexibleViewHolder> implements IHeader<FlexibleViewHolder> {
        final String title;

        Header(String title) {
            this.title = title;
            // Disabled and not selectable is what the header test relies on to block both the
            // click and addSelection(0).
            setEnabled(false);
            setSelectable(false);
            setDraggable(false);
        }

        @Override
        public int getLayoutRes() {
            return android.R.layout.simple_list_item_2;
        }

        @Override
        public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new FlexibleViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter, true);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        }

        @Override
        public boolean equals(Object o) {
            // Equality by title alone lets a fresh Header("General") find the list's header at
            // position 0, while Header("Other") finds nothing and gives -1.
            return o instanceof Header && ((Header) o).title.equals(title);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // With no item animator, changes are applied at the next layout instead of being animated
        // over time.
        recyclerView.setItemAnimator(null);
        activity.setContentView(recyclerView);
    }

    /**
     * Tests use 2000 px so all five rows are laid out and rowView finds every holder. The
     * load-more test uses 300 px so only the first rows are bound.
     */
    private void layout(int height) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, height);
    }

    private View rowView(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, which
        // would throw here, so layout() must run first.
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Position 0 is the header and positions 1 to 4 are row1 to row4. Each call builds new items,
     * so two adapters never share item objects.
     */
    private List<IFlexible> settingsLikeList() {
        List<IFlexible> items = new ArrayList<IFlexible>();
        items.add(new Header("General"));
        for (int i = 1; i <= 4; i++) items.add(new Row("row" + i));
        return items;
    }

    @Test
    public void clickSelectsOneRowUnlessMultiSelectAndStateIsSaved() {
        FlexibleAdapter<IFlexible> adapter = new FlexibleAdapter<IFlexible>(settingsLikeList(), new ClickListener());
        recyclerView.setAdapter(adapter);
        layout(2000);

        rowView(1).performClick();
        layout(2000);
        // Clicking row1 reports position 1, and after a relayout its view shows the selection as
        // activated.
        assertEquals(1, (int) clicks.get(0));
        assertTrue(rowView(1).isActivated());

        // Single selection: the next click moves it.
        rowView(2).performClick();
        layout(2000);
        assertFalse(rowView(1).isActivated());
        assertTrue(rowView(2).isActivated());

        // Multi selection keeps both; a second click on a selected row deselects it.
        adapter.setMultiSelect(true);
        rowView(3).performClick();
        rowView(4).performClick();
        // Row 4 is clicked twice, selected and then deselected. Rows 2 and 3 stay selected, and
        // row 1 was already cleared by the single-selection move.
        rowView(4).performClick();
        layout(2000);
        assertTrue(rowView(2).isActivated());
        assertTrue(rowView(3).isActivated());
        assertFalse(rowView(4).isActivated());

        Bundle state = new Bundle();
        // Selection is kept by position. Positions 2 and 3 come back on an adapter built with no
        // click listener, and position 1 does not.
        adapter.saveSelection(state);
        FlexibleAdapter<IFlexible> restored = new FlexibleAdapter<IFlexible>(settingsLikeList(), null);
        restored.restoreSelection(state);
        assertTrue(restored.isSelected(2));
        assertTrue(restored.isSelected(3));
        assertFalse(restored.isSelected(1));

        // A new data set starts with nothing selected.
        adapter.updateDataSet(settingsLikeList());
        layout(2000);
        assertFalse(rowView(2).isActivated());
    }

    @Test
    public void headersTakeNoClickNorSelectionAndAreFoundByEquality() {
        FlexibleAdapter<IFlexible> adapter = new FlexibleAdapter<IFlexible>(settingsLikeList(), new ClickListener());
        recyclerView.setAdapter(adapter);
        layout(2000);

        // Position 0 is the header: neither a click nor a direct addSelection may mark it.
        rowView(0).performClick();
        adapter.addSelection(0);
        layout(2000);
        assertTrue(clicks.isEmpty());
        assertFalse(rowView(0).isActivated());

        assertEquals(0, adapter.getGlobalPositionOf(new Header("General")));
        assertEquals(-1, adapter.getGlobalPositionOf(new Header("Other")));

        // The settings panel swaps its rows by removing all and adding the new list; a null list adds none.
        adapter.removeRange(0, adapter.getItemCount());
        assertFalse(adapter.addItems(0, null));
        assertEquals(0, adapter.getItemCount());
        adapter.addItems(0, settingsLikeList());
        layout(2000);
        assertEquals(5, recyclerView.getChildCount());
    }

    @Test
    public void loadMoreIsAskedOnceNearTheEndUntilTheLoadCompletes() {
        List<FlexibleItem> rows = new ArrayList<FlexibleItem>();
        for (int i = 0; i < 20; i++) rows.add(new Row("r" + i));
        Row progress = new Row("progress");
        // 20 rows plus a progress item kept aside. The listener only counts how often more is
        // asked for.
        final FlexibleAdapter<FlexibleItem> adapter = new FlexibleAdapter<FlexibleItem>(rows, null);
        adapter.setEndlessScrollListener(new FlexibleAdapter.EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                loadRequests++;
            }
        }, progress);
        // Threshold 4: requests are expected only once rows close to the end are bound, as the
        // checks below show.
        adapter.setEndlessScrollThreshold(4);
        recyclerView.setAdapter(adapter);

        // Only the first rows are bound: no request.
        layout(300);
        // Lets anything posted to the main looper run before the request count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, loadRequests);

        recyclerView.scrollToPosition(19);
        layout(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loadRequests);
        // Exactly one request follows, and the progress item is appended at position 20, for 21
        // items.
        assertEquals(21, adapter.getItemCount());
        assertSame(progress, adapter.getItem(20));

        // Binding more rows near the end while loading asks nothing more.
        recyclerView.scrollToPosition(20);
        layout(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loadRequests);

        adapter.onLoadMoreComplete();
        // Completing the load must take the progress item back out, leaving 20. After a full
        // rebind the end is near again, and a second request is expected.
        assertEquals(20, adapter.getItemCount());
        adapter.notifyDataSetChanged();
        layout(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, loadRequests);
    }
}

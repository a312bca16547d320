/*
 * Keeps a private copy of the rows plus a list of selected positions, and feeds RecyclerView
 * through getItemViewType, onCreateViewHolder and onBindViewHolder, each of which hands the work
 * to the row itself. Holders send clicks back through onItemClicked and onItemLongClicked, where a
 * click listener that returns true toggles the row's selection. Inserts and removals shift the
 * stored positions so that they still point at the same rows. Each bind near the end may post a
 * load-more request, which stays blocked until onLoadMoreComplete or updateDataSet clears the
 * loading flag.
 */
package com.elvaren.base.ui.flexibleadapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter over a list of IFlexible rows. Each row makes and binds its own holder;
 * its layout resource is its view type. The adapter keeps the selected positions, reports clicks
 * to an OnItemClickListener and long presses to an OnItemLongClickListener, and asks an
 * EndlessScrollListener for more rows when a row near the end is bound.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Bundle key under which saveSelection and restoreSelection keep the selected positions.
     */
    private static final String KEY_SELECTION = "FlexibleAdapter.selection";

    public interface OnItemClickListener {
        /**
         * Returning true toggles the row's selection.
         */
        boolean onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface EndlessScrollListener {
        /**
         * More rows are wanted. The adapter asks again only after onLoadMoreComplete().
         */
        void onLoadMore();
    }

    private List<T> items;
    /**
     * View type (a layout resource) mapped to the last row seen with it. onCreateViewHolder only
     * gets the type, so it needs this map to find a row that can build the holder. RecyclerView
     * asks getItemViewType for a position before it creates a holder of that type, so the entry is
     * always filled in time.
     */
    private final SparseArray<T> typeItems = new SparseArray<T>();
    /**
     * Adapter positions, not items. They are shifted by addItems and removeRange, and are
     * unordered except right after restoreSelection.
     */
    private final List<Integer> selected = new ArrayList<Integer>();
    /**
     * Off by default, so addSelection keeps at most one row selected.
     */
    private boolean multiSelect = false;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private EndlessScrollListener endlessListener;
    private T progressItem;
    /**
     * With the default of 1 and 20 rows, only binding position 19 (20 - 1) asks for more.
     */
    private int endlessThreshold = 1;
    /**
     * Set when a request is posted and cleared only by onLoadMoreComplete or updateDataSet, so a
     * run of binds near the end asks only once.
     */
    private boolean endlessLoading = false;

    private float rotation = 0f;
    /**
     * Set while the adapter is attached; checkEndless posts to it, and falls back to the
     * main-thread handler when it is null.
     */
    private RecyclerView recyclerView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The adapter shows a copy of the list, so the caller's later changes to its own list reach
     * the rows only through the adapter. listeners receives the clicks when it is an
     * OnItemClickListener, and the long presses when it is an OnItemLongClickListener.
     */
    public FlexibleAdapter(List<T> items, Object listeners) {
        // A null list gives an empty adapter rather than a failure later in getItemCount.
        this.items = items != null ? new ArrayList<T>(items) : new ArrayList<T>();
        if (listeners instanceof OnItemClickListener) {
            itemClickListener = (OnItemClickListener) listeners;
        }
        // Not an else branch: one object may implement both interfaces and then gets clicks and
        // long presses.
        if (listeners instanceof OnItemLongClickListener) {
            itemLongClickListener = (OnItemLongClickListener) listeners;
        }
    }

    // Setup switches the callers chain (always with the same values). What each one switched is
    // not told by the code; no row behaviour here depends on them, so they only return the adapter.

    public FlexibleAdapter<T> b() {
        return this;
    }

    public FlexibleAdapter<T> g(boolean enabled) {
        return this;
    }

    public FlexibleAdapter<T> b(boolean enabled) {
        return this;
    }

    public FlexibleAdapter<T> c(boolean enabled) {
        return this;
    }

    public void f() {
    }

    public void f(boolean enabled) {
    }

    /**
     * Multi-selection: when off, selecting a row clears the others.
     */
    public FlexibleAdapter<T> setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        return this;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the adapter's own list, not a copy; changing it directly sends no notification to
     * the RecyclerView.
     */
    public List<T> getCurrentItems() {
        return items;
    }

    /**
     * Null for a position outside the list.
     */
    public T getItem(int position) {
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    /**
     * Position of the first row equal to item, or -1.
     */
    public int getGlobalPositionOf(IFlexible item) {
        // indexOf compares with equals, so an equal row elsewhere in the list can be found instead
        // of the same instance.
        return item == null ? -1 : items.indexOf(item);
    }

    /**
     * Replaces the rows with a copy of the given list and clears the selection.
     */
    public void updateDataSet(List<T> items) {
        this.items = items != null ? new ArrayList<T>(items) : new ArrayList<T>();
        selected.clear();
        // Clearing the flag lets the new rows trigger a fresh load-more request. A progress row is
        // present only if the new list contains it.
        endlessLoading = false;
        notifyDataSetChanged();
    }

    public void removeRange(int start, int count) {
        // subList(...).clear() removes the range from the backing list in a single call.
        items.subList(start, start + count).clear();
        // Walks backwards so that remove(i) does not skip the next entry. Example: start 2, count
        // 3, selected {1,3,6}: 6 becomes 3, 3 falls inside the range and is dropped, 1 stays,
        // leaving {1,3}.
        for (int i = selected.size() - 1; i >= 0; i--) {
            int p = selected.get(i);
            if (p >= start + count) selected.set(i, p - count);
            else if (p >= start) selected.remove(i);
        }
        notifyItemRangeRemoved(start, count);
    }

    /**
     * Inserts the rows at position. A null list adds nothing.
     */
    public boolean addItems(int position, List<T> newItems) {
        if (newItems == null || newItems.isEmpty()) return false;
        items.addAll(position, newItems);
        // Positions at or after the insert point move by the number of new rows: inserting 2 rows
        // at 2 turns selected {1,2} into {1,4}.
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i) >= position) selected.set(i, selected.get(i) + newItems.size());
        }
        notifyItemRangeInserted(position, newItems.size());
        return true;
    }

    // Selection

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    /**
     * Selects the row at position, unless it is not selectable.
     */
    public void addSelection(int position) {
        T item = getItem(position);
        // Out of range, not selectable or already selected all return without a notification.
        if (item == null || !item.isSelectable() || selected.contains(position)) return;
        // In single-select mode the old rows are cleared and notified first, so both the old and
        // the new row rebind.
        if (!multiSelect) clearSelection();
        selected.add(position);
        notifyItemChanged(position);
    }

    /**
     * Deselects the row at position.
     */
    public void removeSelection(int position) {
        // Integer.valueOf picks remove(Object); a plain int would call remove(int) and delete by
        // index in the list instead.
        if (selected.remove(Integer.valueOf(position))) notifyItemChanged(position);
    }

    /**
     * Clears the selection.
     */
    public void clearSelection() {
        // Copies first, so the list is already empty when the old rows are notified and their
        // rebinds see them as not selected.
        List<Integer> old = new ArrayList<Integer>(selected);
        selected.clear();
        for (int position : old) notifyItemChanged(position);
    }

    /**
     * Saves the selected positions.
     */
    public void saveSelection(Bundle outState) {
        outState.putIntegerArrayList(KEY_SELECTION, new ArrayList<Integer>(selected));
    }

    /**
     * Restores the positions saved by saveSelection.
     */
    public void restoreSelection(Bundle savedState) {
        ArrayList<Integer> saved = savedState.getIntegerArrayList(KEY_SELECTION);
        if (saved == null) return;
        selected.clear();
        selected.addAll(saved);
        // The saved positions are sorted, then notifyDataSetChanged rebinds every row so its
        // activated state matches.
        Collections.sort(selected);
        notifyDataSetChanged();
    }

    /**
     * Called by the holders on a click.
     */
    public void onItemClicked(int position) {
        T item = getItem(position);
        // With no click listener, or on a disabled row, a click neither reports nor changes the
        // selection.
        if (itemClickListener == null || item == null || !item.isEnabled()) return;
        if (itemClickListener.onItemClick(position)) {
            if (isSelected(position)) removeSelection(position);
            else addSelection(position);
        }
    }

    /**
     * Called by the holders on a long press. False when nothing listens for it.
     */
    public boolean onItemLongClicked(int position) {
        T item = getItem(position);
        // Returning false leaves the long press unconsumed by the holder's view.
        if (itemLongClickListener == null || item == null || !item.isEnabled()) return false;
        itemLongClickListener.onItemLongClick(position);
        return true;
    }

    // Endless scroll

    /**
     * listener is asked for more rows when a row within the threshold of the end is bound. A
     * non-null progressItem is shown at the end while it loads.
     */
    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        this.endlessListener = listener;
        this.progressItem = progressItem;
        return this;
    }

    /**
     * How many rows before the end the request for more is made.
     */
    public FlexibleAdapter<T> setEndlessScrollThreshold(int threshold) {
        this.endlessThreshold = threshold;
        return this;
    }

    /**
     * The load asked for is over: removes the progress row and lets the next request happen.
     */
    public void onLoadMoreComplete() {
        endlessLoading = false;
        if (progressItem != null) {
            // The progress row is found by equality, wherever it ended up after later inserts.
            int position = items.indexOf(progressItem);
            if (position >= 0) {
                items.remove(position);
                notifyItemRemoved(position);
            }
        }
    }

    private void checkEndless(int position) {
        if (endlessListener == null || endlessLoading) return;
        // Returns while the bound position is before the last endlessThreshold rows; the progress
        // row counts as a row here.
        if (position < items.size() - endlessThreshold) return;
        // Set before posting, so binds that happen before the runnable runs do not queue a second
        // request.
        endlessLoading = true;
        // Posted: the listener may change the rows, which is not allowed during a bind.
        Runnable request = new Runnable() {
            @Override
            public void run() {
                // Adds the progress row only once, even if it is already at the end.
                if (progressItem != null && !items.contains(progressItem)) {
                    items.add(progressItem);
                    notifyItemInserted(items.size() - 1);
                }
                // Checked again because the listener may have been replaced by null between
                // posting and running.
                if (endlessListener != null) endlessListener.onLoadMore();
            }
        };
        if (recyclerView != null) recyclerView.post(request);
        else handler.post(request);
    }

    /**
     * Rotates the rows (headers stay upright). Rows bound from now on get this rotation.
     */
    public void setRowRotation(float rotation) {
        this.rotation = rotation;
    }

    // RecyclerView.Adapter

    @Override
    public int getItemViewType(int position) {
        // The row's layout resource is its view type, so rows with the same layout share recycled
        // holders.
        T item = items.get(position);
        int type = item.getLayoutRes();
        typeItems.put(type, item);
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        T item = typeItems.get(viewType);
        return item.createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A full bind is a partial bind with no payloads.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        T item = items.get(position);
        item.bindViewHolder(this, holder, position, payloads);
        // Activated mirrors the adapter's selection, so state-list drawables on the row show it; a
        // recycled holder never keeps an old state.
        holder.itemView.setActivated(isSelected(position));
        // Headers keep whatever rotation their view already has.
        if (!(item instanceof IHeader)) holder.itemView.setRotation(rotation);
        // Every bind checks the endless threshold, so scrolling to the end is what asks for more.
        checkEndless(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Once detached, endless requests go through the main-thread handler instead.
        this.recyclerView = null;
    }
}

/*
 * Shows a grid of FlexibleItem entries through a FlexibleAdapter that is built in
 * onActivityCreated, once the view exists. The hosting activity pushes items with setItems and
 * drives selection, refreshes, alpha and rotation through the public methods. Most of them do
 * nothing while there is no adapter; setScrollListener and setListAlpha keep their value for
 * setupRecyclerView to apply. When the adapter asks for more, onLoadMore forwards the request to
 * an ActivityAlbum host. Selection is saved into and restored from the instance-state bundle.
 */
package com.cysavan.android.gpulumera.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.cysavan.android.gpulumera.base.TypefaceBaseFragment;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.elvaren.base.util.ImageCleaner;
import com.elvaren.base.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid backed by FlexibleAdapter. It implements its EndlessScrollListener so the adapter can call onLoadMore().
 */
public class RecyclerGridFragment extends TypefaceBaseFragment implements FlexibleAdapter.EndlessScrollListener{
    /**
     * Static, so every instance's isSelectionMode and setSelectionMode share one flag.
     */
    public static boolean selectionMode = false;

    /**
     * Null until onActivityCreated, and null again after releaseViews.
     */
    protected FlexibleAdapter<FlexibleItem> adapter;
    protected int columnCount = 3;
    private RecyclerView recyclerView;
    /**
     * Kept so that setupRecyclerView can attach a listener set earlier, and so that
     * setScrollListener can remove it when it is replaced.
     */
    private RecyclerView.OnScrollListener scrollListener = null;
    private boolean multiSelect = true;
    /**
     * Applied by setupRecyclerView when setListAlpha was called before the view existed.
     */
    private float listAlpha = 1f;

    public RecyclerGridFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments without "column_count" keep the default of 3.
            columnCount = getArguments().getInt("column_count", columnCount);
        }
        
        // Glide.get returns the app-wide Glide instance, so this lowers Glide's memory use for the
        // whole app, not only for this grid.
        Glide.get(getContext()).setMemoryCategory(MemoryCategory.LOW);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupRecyclerView(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_album_grid, container, false);
    }

    /**
     * Creates a new, empty adapter on every call. setItems calls made before this point are lost,
     * because setItems needs an adapter.
     */
    private void setupRecyclerView(Bundle savedInstanceState) {
        this.adapter = new FlexibleAdapter<FlexibleItem>(new ArrayList<FlexibleItem>(), getActivity());
        this.adapter.setMultiSelect(multiSelect)
                .b(false)
                .c(false);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        if(scrollListener != null)
            recyclerView.addOnScrollListener(scrollListener);

        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAlpha(listAlpha);
        recyclerView.addItemDecoration(new com.elvaren.base.ui.flexibleadapter.common.DividerItemDecoration(getActivity(), 0, 1));
        this.adapter.f();
        this.adapter.f(true);
        // onLoadMore on this fragment is the callback; the adapter uses the threshold of 4 to
        // decide when to call it.
        this.adapter.setEndlessScrollListener(this, null);
        this.adapter.setEndlessScrollThreshold(4);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
    }

    public List<FlexibleItem> getItems() {
        if(adapter == null) return null;
        return adapter.getCurrentItems();
    }

    public FlexibleItem getItem(int index) {
        if(adapter == null) return null;
        return adapter.getItem(index);
    }

    public void notifyAdapter() {
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    public void updateItem(int index) {
        if(adapter != null) adapter.notifyItemChanged(index);
    }

    /**
     * A null list is ignored and the current items stay in place.
     */
    public void setItems(ArrayList<FlexibleItem> items) {
        if(items == null)
            return;

        if(adapter != null) {
            // a copy: the delete task takes items out of the activity's list off the main thread
            adapter.updateDataSet(new ArrayList<FlexibleItem>(items));
        }
    }

    public void selectItem(int index) {
        if(adapter != null) {
            adapter.addSelection(index);
        }
    }

    public void deselectItem(int index) {
        if(adapter != null) {
            adapter.removeSelection(index);
        }
    }

    /**
     * Saves the adapter's selection and a fragment-manager reference to this fragment under
     * "active_fragment".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(adapter != null) {
            adapter.saveSelection(outState);
        }

        if(getActivity() != null && getActivity().getSupportFragmentManager() != null)
            getActivity().getSupportFragmentManager().putFragment(outState, "active_fragment", this);

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // onActivityCreated runs before onViewStateRestored, so the adapter normally exists by now
        // and can take back the saved selection.
        if(savedInstanceState != null) {
            if(adapter != null)
                adapter.restoreSelection(savedInstanceState);
        }
    }

    /**
     * Loading is marked complete as soon as loadMore() returns, whether or not the host added
     * items.
     */
    @Override
    public void onLoadMore() {
        Logger.debug("onLoadMore invoked!");
        if(getActivity() != null && getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).loadMore();
        }

        if(adapter != null)
            adapter.onLoadMoreComplete();
    }

    /**
     * The old listener is removed before the new one is added, so only one of them is attached at
     * a time. Without a view, the listener is only stored.
     */
    public void setScrollListener(RecyclerView.OnScrollListener listener) {
        if(recyclerView != null) {
            if(this.scrollListener != null)
                recyclerView.removeOnScrollListener(this.scrollListener);
            recyclerView.addOnScrollListener(listener);
        }
        this.scrollListener = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return this.scrollListener;
    }

    /**
     * Every position takes one cell, so a row holds columnCount items; with no adapter the span is
     * 0.
     */
    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager lm = new SmoothScrollGridLayoutManager(getActivity(), columnCount);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter == null) return 0;
                adapter.getItemViewType(position);
                return 1;
            }
        });

        return lm;
    }

    /**
     * Drops the adapter, listener and view references. Afterwards the adapter-guarded methods do
     * nothing until setupRecyclerView runs again.
     */
    public void releaseViews() {
        if(scrollListener != null) {
            scrollListener = null;
        }
        if(adapter != null) {
            adapter = null;
        }

        if(recyclerView != null) {
            recyclerView.clearOnScrollListeners();
            recyclerView = null;
        }
    }


    /**
     * Reads the static flag, so all instances give the same answer.
     */
    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selecting) {
        selectionMode = selecting;
    }

    /**
     * When the view exists the alpha goes straight onto it and listAlpha is not updated, so a
     * rebuilt view starts from the last value stored while there was no view.
     */
    public void setListAlpha(float alpha) {
        if(recyclerView != null)
            recyclerView.setAlpha(alpha);
        else
            listAlpha = alpha;
    }

    /**
     * The adapter keeps the angle for rows bound later, and visible GalleryItem views turn to it
     * over 250 ms. recyclerView is used without a null check, so this needs the view to exist
     * whenever the adapter does.
     */
    public void rotateItems(float angle) {
        if(adapter != null) {
            adapter.setRowRotation(angle);
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            int first = glm.findFirstVisibleItemPosition();
            int last = glm.findLastVisibleItemPosition();
            for(int i = first; i <= last; i++) {
                FlexibleItem item = adapter.getItem(i);
                if(item == null || !(item instanceof GalleryItem))
                    continue;
                View v = glm.findViewByPosition(i);
                if(v != null)
                    v.animate().setDuration(250).rotation(angle);
            }
        }
    }

    /**
     * Clears the selection, empties the adapter's item list in place and reports the removal of as
     * many rows as there were before, then runs ImageCleaner.clean() even when there is no
     * adapter.
     */
    public void clearItems() {
        if(adapter != null) {
            adapter.clearSelection();
        }
        if(adapter != null && adapter.getCurrentItems() != null) {
            // Read before clear(), while it still reflects the old items; the removal notice needs
            // that count.
            int count = adapter.getItemCount();
            adapter.getCurrentItems().clear();
            adapter.notifyItemRangeRemoved(0, count);
        }
        ImageCleaner.clean();
    }

    @Override
    public void onClearState() {
        if(adapter != null)
            adapter.clearSelection();
        super.onClearState();
    }

}

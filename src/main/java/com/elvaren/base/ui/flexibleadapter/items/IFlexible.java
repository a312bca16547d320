/*
 * Contract each adapter row fulfils: give a layout resource, build its holder and bind it.
 */
package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * One row of a FlexibleAdapter. The layout resource is also the row's view type, so rows with the
 * same layout share their holders.
 */
public interface IFlexible<VH extends RecyclerView.ViewHolder> {

    /**
     * Doubles as the view type, so two rows needing different holder classes must use different
     * layouts.
     */
    int getLayoutRes();

    /**
     * Called on whichever row the adapter last saw with this layout, not necessarily the row being
     * shown.
     */
    VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    /**
     * payloads is empty for a full bind.
     */
    void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);

    /**
     * A disabled row does not report clicks to the adapter's listener.
     */
    boolean isEnabled();

    /**
     * The adapter refuses to select a row that is not selectable.
     */
    boolean isSelectable();
}

/*
 * Base class for rows that stores the flags IFlexible asks for, leaving layout, holder creation
 * and binding to subclasses.
 */
package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * Base of the adapter's rows: holds the enabled, selectable and draggable flags. A new row is
 * enabled and selectable.
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {
    /**
     * Read by the adapter's onItemClicked and onItemLongClicked; changing it needs no rebind,
     * since it only decides where clicks go.
     */
    private boolean enabled = true;
    /**
     * Read by addSelection; clearing it does not deselect a row that is already selected.
     */
    private boolean selectable = true;
    private boolean draggable = false;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether clicks on the row reach the adapter's listener.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Sets whether the adapter may select the row.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Sets whether the row may be dragged. The adapter itself starts no drags.
     */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }
}

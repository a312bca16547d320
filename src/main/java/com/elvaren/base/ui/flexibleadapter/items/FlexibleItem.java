/*
 * Row base class with its own public selected mark and an empty recycle hook for subclasses.
 */
package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A row that the user can mark. The mark is the item's own, so it stays with the item when the
 * list is copied or reordered.
 */
public abstract class FlexibleItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH> {
    /**
     * The adapter keeps its own selection by position and neither reads nor sets this field.
     */
    public boolean selected = false;

    public boolean isSelected() {
        return selected;
    }

    /**
     * Frees what the item holds once the list is dropped. An item that holds nothing keeps this
     * empty body.
     */
    public void recycle() {
    }
}

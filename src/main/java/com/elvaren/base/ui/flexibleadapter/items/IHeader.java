package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A row that heads a section. The divider decoration leaves the section offset above it, and
 * the adapter's item rotation leaves it upright.
 */
public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}

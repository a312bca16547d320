package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A row that belongs to a section and knows its header.
 */
public interface ISectionable<VH extends RecyclerView.ViewHolder, H extends IHeader> extends IFlexible<VH> {

    /**
     * The header of this row's section.
     */
    H getHeader();

    /**
     * Sets the header of this row's section.
     */
    void setHeader(H header);
}

/*
 * Base for album grid rows that carry a section id, which defaults to 0. isHeader identifies
 * headers by whether the concrete row class implements IHeader, not by a stored flag.
 */
package com.cysavan.android.gpulumera.gallery;

import android.support.v7.widget.RecyclerView;

import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;

/**
 * A row of the album grid that belongs to a section; a row that is an IHeader heads its section.
 */
public abstract class SectionItem<VH extends RecyclerView.ViewHolder> extends FlexibleItem<VH> {
    protected int sectionId = 0;

    public int getSectionId() {
        return sectionId;
    }

    public boolean isHeader() {
        return this instanceof IHeader;
    }
}

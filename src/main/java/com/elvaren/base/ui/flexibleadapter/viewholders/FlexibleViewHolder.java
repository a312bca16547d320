/*
 * Holder that registers itself as the row view's click and long-click listener. It turns each
 * event into the holder's current adapter position and calls the adapter's onItemClicked or
 * onItemLongClicked.
 */
package com.elvaren.base.ui.flexibleadapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;

/**
 * Holder of one adapter row. A click or a long press on the row view goes to the adapter, which
 * hands it to its item click or item long click listener.
 */
public class FlexibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * May be null; the click handlers then do nothing.
     */
    protected final FlexibleAdapter adapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    /**
     * Headers pass stickyHeader = true. Headers are laid out in line with the other rows here, so
     * the flag changes nothing.
     */
    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        this.adapter = adapter;
        // Registering the holder makes the whole row view clickable and long-clickable.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    /**
     * The row's content view.
     */
    public View getContentView() {
        return itemView;
    }

    @Override
    public void onClick(View view) {
        // NO_POSITION while the row is being removed or the data is pending an update, so such
        // clicks are dropped.
        int position = getAdapterPosition();
        if (adapter != null && position != RecyclerView.NO_POSITION) {
            adapter.onItemClicked(position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getAdapterPosition();
        // Returns false when no listener takes the long press, leaving the event unconsumed.
        return adapter != null && position != RecyclerView.NO_POSITION && adapter.onItemLongClicked(position);
    }
}

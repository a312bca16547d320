/*
 * View holder for a locked filter tile. It looks up its ring, thumbnail and name views once and
 * reports thumbnail clicks to a FilterItemCallback that is set later.
 */
package com.elvaren.android.filter.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.android.filter.R;

/**
 * Tile of a locked filter. A click nudges the thumbnail up by the given distance and back, then
 * reports the click like an unlocked tile.
 */
public class FilterLockedHolder extends RecyclerView.ViewHolder {

    public View selectionRing;
    public ImageView thumbnail;
    public TextView nameText;

    private FilterItemCallback callback;

    public FilterLockedHolder(View itemView, final float thumbAnimValue) {
        super(itemView);
        selectionRing = itemView.findViewById(R.id.v_sel);
        thumbnail = itemView.findViewById(R.id.img_filter);
        nameText = itemView.findViewById(R.id.tv_filter);

        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Moves up over 150 ms, then back to 0 over another 150 ms once the first move
                // ends; with thumbAnimValue 12 the thumbnail rises 12 pixels.
                v.animate().translationY(-thumbAnimValue).setDuration(150L).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        v.animate().translationY(0f).setDuration(150L);
                    }
                });
                // The click is reported at once, not after the animation; with no callback set,
                // only the animation runs.
                if (callback != null) {
                    callback.onItemClick(v, getAdapterPosition());
                }
            }
        });
    }

    public void setItemCallback(FilterItemCallback callback) {
        this.callback = callback;
    }
}

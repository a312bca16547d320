/*
 * Holds the splitter row between the category and normal filter groups; FilterListAdapter sets its
 * dot image when binding and its width through setSpacing.
 */
package com.cysavan.android.gpulumera.filter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.display.DimensionHelper;

public class SplitterViewHolder extends RecyclerView.ViewHolder {

    public ImageView splitterImage;

    /**
     * Creates a new RecyclerView.ViewHolder.
     *
     * @param itemView The root view of this ViewHolder.
     */
    public SplitterViewHolder(View itemView) {
        super(itemView);

        splitterImage = itemView.findViewById(R.id.iv_splitter);
    }

    /**
     * Sets the width of the whole row, in pixels.
     */
    public void setSpacing(int width) {
        DimensionHelper.setViewWidth(width, itemView);
    }
}

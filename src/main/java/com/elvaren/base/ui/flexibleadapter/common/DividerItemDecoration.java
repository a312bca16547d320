/*
 * Sizes each row's gap in getItemOffsets and paints the divider into it in onDraw. Section headers
 * are found by asking a FlexibleAdapter for the row at each position.
 */
package com.elvaren.base.ui.flexibleadapter.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;

/**
 * Draws a divider under every row and leaves sectionOffset dp of extra space above each header
 * that is not the first row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int sectionOffset;

    /**
     * resId 0 takes the theme's list divider.
     */
    public DividerItemDecoration(Context context, int resId, int sectionOffset) {
        if (resId != 0) {
            divider = ContextCompat.getDrawable(context, resId);
        } else {
            // Reads android:listDivider from the context's theme; the TypedArray must be recycled
            // once the drawable is taken.
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            divider = a.getDrawable(0);
            a.recycle();
        }
        // dp to pixels, rounded: 8 dp at density 2.625 gives Math.round(21.0) = 21 px.
        this.sectionOffset = Math.round(sectionOffset * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int bottom = divider != null ? divider.getIntrinsicHeight() : 0;
        int top = 0;
        // NO_POSITION (-1) and the first row (0) both fail the position > 0 test below, so neither
        // gets the top offset.
        int position = parent.getChildAdapterPosition(view);
        if (position > 0 && parent.getAdapter() instanceof FlexibleAdapter
                && ((FlexibleAdapter) parent.getAdapter()).getItem(position) instanceof IHeader) {
            top = sectionOffset;
        }
        // getIntrinsicHeight is -1 for a drawable with no intrinsic size, so the bottom offset is
        // kept at 0 or more.
        outRect.set(0, top, 0, Math.max(bottom, 0));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) return;
        int height = divider.getIntrinsicHeight();
        if (height <= 0) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Adding the translation makes the divider follow a row that is moving in an
            // animation.
            int top = child.getBottom() + Math.round(child.getTranslationY());
            divider.setBounds(child.getLeft(), top, child.getRight(), top + height);
            divider.draw(c);
        }
    }
}

/*
 * A LinearLayoutManager whose smooth scrolls end with the target item centered in the list. Its
 * layout passes log and drop any exception from the base layout instead of letting it propagate.
 */
package com.elvaren.android.filter.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.elvaren.base.util.log.Logger;

public class CenterScrollLinearLayoutManager extends LinearLayoutManager
{
    public CenterScrollLinearLayoutManager(Context context)
    {
        super(context);
    }

    public CenterScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }

    public CenterScrollLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // An exception from the base layout pass is logged and swallowed here, so it never reaches
        // the RecyclerView.
        try
        {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e)
        {
            Logger.error("HJN", "Exception : "+e.toString());
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
    {
        // A new scroller is built for each request, and its target position is set before it
        // starts.
        RecyclerView.SmoothScroller smoothScroller =
                new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class CenterSmoothScroller extends LinearSmoothScroller {

        private CenterSmoothScroller(Context context) {
            super(context);
        }

        /**
         * Returns the distance from the view's center to the box's center, using integer halves.
         * For a box from 0 to 1000 and a view from 100 to 300 it gives 500 - 200 = 300, which
         * moves the view until its center sits at 500. snapPreference is ignored.
         */
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }

    }
}

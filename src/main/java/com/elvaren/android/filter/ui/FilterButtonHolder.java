/*
 * Holds the header or footer button row, made of a ripple layout and its label. The label's text
 * size is set through the dimension helper when the holder is built.
 */
package com.elvaren.android.filter.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvaren.android.filter.R;
import com.elvaren.base.display.DimensionHelper;
import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.elvaren.base.util.TextSizeType;

public class FilterButtonHolder extends RecyclerView.ViewHolder
{
	public RippleRelativeLayout rippleLayout;

	public TextView label;

	public FilterButtonHolder(View itemView)
	{
		super(itemView);
		rippleLayout = (RippleRelativeLayout) itemView.findViewById(R.id.btn_line_filter);
		label = (TextView) itemView.findViewById(R.id.tv_btn_filter);
		DimensionHelper dimensionHelper = DimensionHelper.getInstance(itemView.getContext());
		// The constructor dereferences rippleLayout here, so the inflated layout must contain it,
		// even though the later methods check it for null.
		dimensionHelper.applyTextSize(TextSizeType.SETTING, R.dimen.filter_setting_font_size, new TextView[]{(TextView)(rippleLayout.findViewById(R.id.tv_btn_filter))});
	}

	/**
	 * onCreateViewHolder binds the view type (3 or 4), which the listener receives.
	 */
	public void bindClickListener(final FilterListAdapter.OnButtonClickListener listener, final int viewType)
	{
		// With no ripple layout, no listener is attached. The listener itself is checked at click
		// time, so a null listener gives a button that does nothing.
		if(rippleLayout != null)
		{
			rippleLayout.setOnClickRippleListener(new OnClickRippleListener()
			{
				@Override
				public void onClickRipple(View v)
				{
					if(listener != null)
					{
						listener.onButtonClick(viewType);
					}
				}
			});
		}
	}

	public void setRippleColor(int color)
	{
		if(rippleLayout != null)
		{
			// Skips the call when the ripple already has this color.
			if(rippleLayout.getRippleColor() != color)
			{
				rippleLayout.setRippleColor(color);
			}
		}
	}
}

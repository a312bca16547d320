/*
 * Callbacks that item holders use to ask for span, offset and drag rules and to report clicks,
 * long clicks and drags by adapter position.
 */
package com.elvaren.android.filter.ui;

import android.view.View;

import com.elvaren.android.filter.model.FilterVo;

public interface FilterItemCallback
{
	int getSpanSize(final int position);

	int getOffset(final int position);

	boolean canDrag(final int position);

	void onItemDragged(final Integer from, final Integer to);

	void onItemClick(View v, final int position);

	FilterVo onItemLongClick(View v, final int position);
}

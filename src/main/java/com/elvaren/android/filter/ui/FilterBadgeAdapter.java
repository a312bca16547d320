/*
 * Extends the filter list adapter so that an item of category 3 whose id is one of six known ids
 * shows a matching badge image, while any other item hides its badge.
 */
package com.elvaren.android.filter.ui;

import android.view.View;

import com.cysavan.android.gpulumera.filter.FilterItemViewHolder;
import com.elvaren.android.filter.R;
import com.elvaren.android.filter.manager.BeautyFilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.display.DimensionHelper;

public class FilterBadgeAdapter extends FilterListAdapter
{
	public FilterBadgeAdapter(BeautyFilterManager store, DimensionHelper dimensionHelper, int groupId, boolean showFooter)
	{
		super(store, dimensionHelper, groupId, showFooter);
	}

	@Override
	protected void bindItemExtras(FilterItemViewHolder itemHolder, FilterVo filterVo)
	{
		// The base hook runs first, and the badge is handled afterwards.
		super.bindItemExtras(itemHolder, filterVo);

		// If the holder, the item or the badge view is null, nothing changes, so a recycled badge
		// keeps its earlier state.
		if(itemHolder != null && filterVo != null && itemHolder.badge != null)
		{
			// 뱃지 Image 설정
			if(filterVo.getCategory() == 3 && filterVo.getId() != null)
			{
				if(filterVo.getId().equals("PinkLady")) // Pink Lady
				{
					itemHolder.badge.setImageResource(R.drawable.badge_pinklady);
					itemHolder.badge.setVisibility(View.VISIBLE);
				}
				else if(filterVo.getId().equals("pMojito")) // Mojito
				{
					itemHolder.badge.setImageResource(R.drawable.badge_mojito);
					itemHolder.badge.setVisibility(View.VISIBLE);
				}
				else if(filterVo.getId().equals("ScrewDriver")) // Screw Driver
				{
					itemHolder.badge.setImageResource(R.drawable.badge_screw);
					itemHolder.badge.setVisibility(View.VISIBLE);
				}
				else if(filterVo.getId().equals("pRainbow")) // Rainbow
				{
					itemHolder.badge.setImageResource(R.drawable.badge_rainbow);
					itemHolder.badge.setVisibility(View.VISIBLE);
				}
				else if(filterVo.getId().equals("BlueHawaii")) // Blue Hawaii
				{
					itemHolder.badge.setImageResource(R.drawable.badge_bluehawaii);
					itemHolder.badge.setVisibility(View.VISIBLE);
				}
				else if(filterVo.getId().equals("LimitedEdition")) // LimitedEdition
				{
					itemHolder.badge.setImageResource(R.drawable.badge_limitededition);
					itemHolder.badge.setVisibility(View.VISIBLE);
				}
				else
				{
					itemHolder.badge.setVisibility(View.GONE);
				}
			}
			else
			{
				itemHolder.badge.setVisibility(View.GONE);
			}
		}
	}
}

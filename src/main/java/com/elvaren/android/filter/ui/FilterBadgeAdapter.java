package com.elvaren.android.filter.ui;

import android.view.View;

import com.elvaren.android.filter.AppResources;
import com.elvaren.android.filter.manager.BeautyFilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.resource.DimensionHelper;

public class FilterBadgeAdapter extends FilterListAdapter
{
	public FilterBadgeAdapter(BeautyFilterManager store, DimensionHelper dimensionHelper, int groupId, boolean showFooter)
	{
		super(store, dimensionHelper, groupId, showFooter);
	}

	/**
	 * Every branch sets the badge's visibility, because a recycled holder could otherwise keep a
	 * previous item's badge.
	 */
	@Override
	protected void bindItemExtras(FilterItemHolder itemHolder, FilterVo filterVo)
	{
		super.bindItemExtras(itemHolder, filterVo);

		if(itemHolder != null && filterVo != null && itemHolder.badgeImage != null)
		{
			// 뱃지 Image 설정
			if(filterVo.getCategory() == -1 && filterVo.getId() != null)
			{
				if(filterVo.getId().equals("PinkLady")) // Pink Lady
				{
					itemHolder.badgeImage.setImageResource(AppResources.DrawableRes2.badge_pinklady);
					itemHolder.badgeImage.setVisibility(View.VISIBLE);
				}
				else if(filterVo.getId().equals("pMojito")) // Mojito
				{
					itemHolder.badgeImage.setImageResource(AppResources.DrawableRes2.badge_mojito);
					itemHolder.badgeImage.setVisibility(View.VISIBLE);
				}
				else if(filterVo.getId().equals("ScrewDriver")) // Screw Driver
				{
					itemHolder.badgeImage.setImageResource(AppResources.DrawableRes2.badge_screw);
					itemHolder.badgeImage.setVisibility(View.VISIBLE);
				}
				else if(filterVo.getId().equals("pRainbow")) // Rainbow
				{
					itemHolder.badgeImage.setImageResource(AppResources.DrawableRes2.badge_rainbow);
					itemHolder.badgeImage.setVisibility(View.VISIBLE);
				}
				else if(filterVo.getId().equals("BlueHawaii")) // Blue Hawaii
				{
					itemHolder.badgeImage.setImageResource(AppResources.DrawableRes2.badge_bluehawaii);
					itemHolder.badgeImage.setVisibility(View.VISIBLE);
				}
				else if(filterVo.getId().equals("LimitedEdition")) // LimitedEdition
				{
					itemHolder.badgeImage.setImageResource(AppResources.DrawableRes2.badge_limitededition);
					itemHolder.badgeImage.setVisibility(View.VISIBLE);
				}
				else
				{
					itemHolder.badgeImage.setVisibility(View.GONE);
				}
			}
			else
			{
				itemHolder.badgeImage.setVisibility(View.GONE);
			}
		}
	}
}

/*
 * Feeds a RecyclerView with the filters of one store bucket, picked by group id, plus a header
 * button row and a footer button row when hasHeader and hasFooter allow them. View types are 1 for
 * an unlocked item, 2 for a locked one, 3 for the header, 4 for the footer and -1 for a null
 * entry. With a header, every item row sits one past its bucket index. Item holders report through
 * the callback from getItemCallback, which maps rows back to bucket indices before calling the
 * item listener. The constructor registers a selection listener on the store that only release
 * removes.
 */
package com.elvaren.android.filter.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Vibrator;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cysavan.android.gpulumera.filter.FilterItemViewHolder;
import com.elvaren.android.filter.R;
import com.elvaren.android.filter.manager.BeautyFilterManager;
import com.elvaren.android.filter.store.CategoryManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.display.DimensionHelper;
import com.elvaren.base.theme.ThemeColorAnimator;

import java.util.ArrayList;

public class FilterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	protected BeautyFilterManager store;
	protected DimensionHelper resourceHelper;
	protected AnticipateOvershootInterpolator interpolator;

	protected FilterEventListener itemListener = null;

	/**
	 * A single oval drawable at alpha 200 is shared by every selection mark. paint is the
	 * drawable's own Paint, so setting its color recolors every mark that shows this drawable.
	 */
	protected ShapeDrawable circleDrawable;
	protected Paint paint;

	protected int accentColor = ThemeColorAnimator.ThemeMode.CAMERA.getShadowColor();
	/**
	 * Read once in init and handed to each locked holder.
	 */
	protected float thumbAnimValue;
	protected boolean showFooter = false;
	/**
	 * Collects every button holder created, until release clears the list.
	 */
	protected ArrayList<FilterButtonHolder> holders;

	/**
	 * Store selection changes redraw the row at the bucket's index, which is still the old one while
	 * listeners run, and the row of the new index. An index outside the row count is ignored.
	 */
	private CategoryManager.SelectionListener<FilterVo> storeObserver = new CategoryManager.SelectionListener<FilterVo>()
	{
		@Override
		public void onSelected(Object categoryKey, FilterVo item, int position)
		{
			if(dataSource != null)
			{
				if(dataSource != null && dataSource.getIndex() >= 0 && dataSource.getIndex() < getItemCount())
				{
					//Rebind item to update its state or selected visuals.
					notifyItemChanged(dataSource.getIndex());
				}
				// position is used as a row exactly as given, with no header shift.
				if(position >= 0 && position < getItemCount())
				{
					notifyItemChanged(position);
				}
			}
		}
	};

	protected FilterItemCallback defaultCallback = new FilterItemCallback()
	{
		@Override
		public void onItemClick(View v, int position)
		{
			// Read before the listener runs, so the row that was selected when the click arrived
			// gets redrawn; with a header, that bucket index becomes a row by adding 1. Example:
			// with no header, an old index of 2 and a click on row 4, the listener gets index 4
			// and rows 2 and 4 are redrawn.
			int oldItemPosition = dataSource.getIndex();

			if(itemListener != null)
			{
				itemListener.onItemClick(v, hasHeader() ? position - 1 : position);
			}

			// Any exception from these redraw calls is swallowed.
			try
			{
				notifyItemChanged(hasHeader() ? oldItemPosition + 1 : oldItemPosition);
				notifyItemChanged(position);
			}catch(Exception e)
			{

			}
		}

		@Override
		public FilterVo onItemLongClick(View v, int position)
		{
			FilterVo item;
			//If items have header, refer the original list.
			if (hasHeader())
				position = position - 1;

			// Vibrates only when the listener returns an item. With no listener, or when the
			// listener returns null, the result is null.
			if (itemListener != null)
			{
				item = itemListener.onItemLongClick(v, position);
				if (item != null)
				{
					//Vibrate
					vibrate();
					return item;
				}
			}

			return null;
		}

		@Override
		public int getSpanSize(int position)
		{
			return 0;
		}

		@Override
		public int getOffset(int position)
		{
			return 0;
		}

		@Override
		public boolean canDrag(int position)
		{
			// The listener gets the row position without any shift. With no listener the store
			// decides, and with no store dragging is refused.
			if(itemListener != null)
			{
				return itemListener.canDrag(position);
			}
			else
			{
				return store != null && store.isCategoryEditable(-2);
			}
		}

		@Override
		public void onItemDragged(Integer prev, Integer next)
		{
			// Forwards only the start position, and only when a header exists and that position is
			// non-null; next is never passed on.
			if(hasHeader() && prev != null)
			{
				if(itemListener != null)
				{
					itemListener.onItemDragged(prev);
				}
			}
		}
	};

	protected CategoryManager.CategoryBucket dataSource;
	protected int groupId;

	/**
	 * init runs before dataSource is set and dereferences store, so store must not be null.
	 * dataSource may come back null, which getItemCount treats as an empty bucket.
	 */
	public FilterListAdapter(BeautyFilterManager store, final DimensionHelper resourceHelper, final int groupId, boolean showFooter)
	{
		init(store, resourceHelper, showFooter);
		this.groupId = groupId;

		dataSource = store.getBucket(groupId);
	}

	public void init(BeautyFilterManager store, DimensionHelper resourceHelper, boolean showFooter)
	{
		this.store = store;
		this.resourceHelper = resourceHelper;
		interpolator = new AnticipateOvershootInterpolator();

		circleDrawable = new ShapeDrawable(new OvalShape());
		circleDrawable.setAlpha(200);
		paint = circleDrawable.getPaint();

		thumbAnimValue = this.resourceHelper.getDimension(R.dimen.new_thumb_anim);

		holders = new ArrayList<>();

		this.showFooter = showFooter;

		vibrator = (Vibrator) store.getContext().getSystemService(Context.VIBRATOR_SERVICE);

		// Each adapter needs a matching call to release, which removes this listener again.
		store.addSelectionListener(storeObserver);
	}

	@Override
	public int getItemViewType(int position)
	{
		// Special rows are resolved first. With 3 items, no header and a footer, rows 0 to 2 map
		// to bucket indices 0 to 2, and row 3 returns 4.
		int typeOfSpecialItem = getSpecialViewType(position);
		if (typeOfSpecialItem != -1)
			return typeOfSpecialItem;

		if (hasHeader())
			position = position - 1;

		FilterVo item = (FilterVo) dataSource.getItems().get(position);
		if (item != null)
		{
			if (item.isLocked())
				return 2;
			else
				return 1;
		}
		else
		{
			return -1;
		}
	}

	public int getSpecialViewType(int position)
	{
		if (hasHeader() && position == 0)
			return 3;
		else if (hasFooter() && position == getItemCount() - 1)
			return 4;
		else
			return -1;
	}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder = null;
        FilterButtonHolder buttonHolder;
        switch (viewType)
        {
            case 3:
            case 4:
                buttonHolder = new FilterButtonHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_button, parent, false));
	            // clickListener is captured at this point, so a listener set later reaches only
	            // the button holders created after it was set.
	            buttonHolder.bindClickListener(clickListener, viewType);
	            buttonHolder.setRippleColor(accentColor);
	            if(holders != null)
	            {
		            holders.add(buttonHolder);
	            }
	            holder = buttonHolder;
                break;
            case 2:
                FilterLockedHolder filterLockedHolder = new FilterLockedHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_item_lock, parent, false), thumbAnimValue);
				// Both item holder kinds receive getItemCallback(), so a subclass can supply its
				// own callback.
				filterLockedHolder.setItemCallback(this.getItemCallback());
	            holder = filterLockedHolder;
                break;
            // A null entry (-1) gets an item holder of its own type, which is never bound, so it
            // stays empty.
            case -1:
            case 1:
                FilterItemViewHolder filterItemHolder = new FilterItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_item, parent, false), resourceHelper, interpolator);
	            filterItemHolder.setListener(this.getItemCallback());
	            holder = filterItemHolder;
                break;
        }
       return holder;
    }

	protected FilterItemCallback getItemCallback()
	{
		return defaultCallback;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		FilterVo vo;
		// Dispatch follows the holder's type. The instanceof checks skip binding when a holder of
		// another class arrives with that type, and a null bucket entry leaves a type 1 row
		// unbound.
		switch (holder.getItemViewType())
		{
			case 1:
			{
				if (holder instanceof FilterItemViewHolder)
				{
					if (hasHeader())
						position = position - 1;

					vo = (FilterVo) dataSource.getItems().get(position);

					if (vo != null)
					{
						bindFilterItem((FilterItemViewHolder) holder, vo);
					}
				}
				break;
			}

			case 2:
			{
				if (holder instanceof FilterLockedHolder)
				{
					if (hasHeader())
						position = position - 1;

					bindLockedItem((FilterLockedHolder) holder, position);
				}
				break;
			}

			case 3:
			{
				if (holder instanceof FilterButtonHolder)
				{
					// The header shows the store icon and label, and the footer shows the settings
					// icon and label, each with a fixed text color.
					bindButton((FilterButtonHolder) holder, R.drawable.pic_btn_store, 0xFF59C3BD, R.string.sticker_store);
				}
				break;
			}

			case 4:
			{
				if (holder instanceof FilterButtonHolder)
				{
					bindButton((FilterButtonHolder) holder, R.drawable.pic_btn_setting_item, 0xFF888888, R.string.sticker_setting);
				}
				break;
			}
		}
	}

	private void bindButton(FilterButtonHolder holder, @DrawableRes int drawableId, @ColorInt int textColor, @StringRes int labelId)
	{
		holder.label.setTextColor(textColor);
		// The drawable is placed above the text.
		holder.label.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
		holder.label.setText(labelId);
	}

	protected String getSelectedId()
	{
		// Null when there is no store or no current item, which leaves every selection mark
		// hidden.
		return store != null && store.getCurrentItem() != null ? store.getCurrentItem().getId() : null;
	}

	/**
	 * Hook for subclasses. It is called while binding an unlocked item, after the selection mark
	 * and liked icon are set and before the thumbnail load; the base version does nothing.
	 */
	protected void bindItemExtras(FilterItemViewHolder itemHolder, final FilterVo filterVo)
	{

	}

	protected void bindFilterItem(FilterItemViewHolder itemHolder, final FilterVo filterVo)
	{
		// 라인 노출
		if (getSelectedId() != null && filterVo.getId().equals(getSelectedId()))
		{
			// Setting the shared paint recolors circleDrawable to the selected item's color.
			paint.setColor(filterVo.getColor());
			itemHolder.selectedMark.setBackgroundDrawable(circleDrawable);
			itemHolder.selectedMark.setVisibility(View.VISIBLE);
		}
		else
		{
			itemHolder.selectedMark.setVisibility(View.GONE);
		}

		// Liked 뱃지 설정
		if (filterVo.isLiked())
		{
			itemHolder.likedIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			itemHolder.likedIcon.setVisibility(View.GONE);
		}

		bindItemExtras(itemHolder, filterVo);

		// 썸네일 설정
		if (filterVo.getThumbResId() > 0)
		{
			Glide.with(itemHolder.thumbnail.getContext())
					.applyDefaultRequestOptions(RequestOptions.circleCropTransform())
					.load(filterVo.getThumbResId())
					.apply(new RequestOptions()
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
							.circleCrop())
					.into(itemHolder.thumbnail)
					.clearOnDetach()
					.waitForLayout();
		}
		else
		{
			// 썸네일이 없는 경우 원본 사진으로 ResId를 설정
			Glide.with(itemHolder.thumbnail.getContext())
					.applyDefaultRequestOptions(RequestOptions.circleCropTransform())
					.load(R.drawable.filter_thumb_original)
					.apply(new RequestOptions()
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
							.circleCrop())
					.into(itemHolder.thumbnail)
					.clearOnDetach()
					.waitForLayout();
		}

		itemHolder.nameLabel.setText(filterVo.getName());
	}

	private void bindLockedItem(FilterLockedHolder itemHolder, int position)
	{
		// position is already a bucket index here, shifted by the caller.
		FilterVo filterVo = (FilterVo) dataSource.getItems().get(position);

		if (filterVo == null)
			return;

		// With no selection, getSelectedId returns null and equals returns false, so the ring
		// stays hidden.
		if (filterVo.getId().equals(getSelectedId()))
		{
			paint.setColor(filterVo.getColor());
			itemHolder.selectionRing.setBackgroundDrawable(circleDrawable);
			itemHolder.selectionRing.setVisibility(View.VISIBLE);
		}
		else
		{
			itemHolder.selectionRing.setVisibility(View.GONE);
		}

		if (filterVo.getThumbResId() > 0)
		{
			Glide.with(itemHolder.thumbnail.getContext())
					.applyDefaultRequestOptions(RequestOptions.circleCropTransform())
					.load(filterVo.getThumbResId())
					.apply(new RequestOptions()
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
							.circleCrop())
					.into(itemHolder.thumbnail)
					.clearOnDetach()
					.waitForLayout();
		}
		// 썸네일이 없는 경우
		else
		{
			Glide.with(itemHolder.thumbnail.getContext())
					.applyDefaultRequestOptions(RequestOptions.circleCropTransform())
					.load(R.drawable.filter_thumb_original)
					.apply(new RequestOptions()
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
							.circleCrop())
					.into(itemHolder.thumbnail)
					.clearOnDetach()
					.waitForLayout();
		}

		itemHolder.nameText.setText(filterVo.getName());
	}

	/**
	 * The base adapter has no header row and always has a footer row; every row-to-index shift
	 * above follows from these two answers.
	 */
	public boolean hasHeader()
	{
		return false;
	}

	public boolean hasFooter()
	{
		return true;
	}

	@Override
	public int getItemCount()
	{
		// A null bucket or a null item list counts as 0 items. Example: 5 items plus the footer
		// give 6 rows.
		int count = dataSource != null && dataSource.getItems() != null && dataSource.getItems().size() >= 0 ? dataSource.getItems().size() : 0;
		count = count + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
		return count;
	}

	private OnButtonClickListener clickListener;

	public void setButtonClickListener(OnButtonClickListener clickListener) {
		this.clickListener = clickListener;
	}

	private Vibrator vibrator;

	/**
	 * Vibrates for 40 ms, and does nothing if the system returned no vibrator.
	 */
	protected void vibrate()
	{
		if (vibrator != null)
			vibrator.vibrate(40);
	}


	/**
	 * Detaches the selection listener from the store and drops the tracked button holders.
	 */
	public void release()
	{
		if (store != null)
			store.removeSelectionListener(storeObserver);

		if (holders != null)
		{
			holders.clear();
		}
	}

	public void setItemListener(FilterEventListener itemListener) {
		this.itemListener = itemListener;
	}

	/**
	 * Click and long-click positions arrive as bucket indices with the header removed, while
	 * canDrag gets the raw row position.
	 */
	public interface FilterEventListener
	{
		boolean canDrag(int position);

		void onItemDragged(Integer fromPosition);

		void onItemClick(View view, int position);

		FilterVo onItemLongClick(View v, int position);
	}

	public interface OnButtonClickListener
	{
		/**
		 * viewType is 3 for the header button and 4 for the footer button.
		 */
		void onButtonClick(int viewType);
	}
}

/*
 * Adapter for the filter strip, showing two groups from the filter store: the category group
 * (store key -2) first, then one splitter row, then the normal filters (store key 0). When the
 * category group is empty, only the normal filters are listed. It keeps one selected position and
 * moves it when the store's render listener reports a step forward or back, then notifies an
 * OnSelectionListener. A long press toggles a filter's favorite state through the store and
 * adjusts the rows and the selected position to match. Filter rows use FilterItemViewHolder (view
 * type 1) and the splitter uses SplitterViewHolder (view type 5).
 */
package com.cysavan.android.gpulumera.filter;

import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvaren.android.filter.manager.BeautyFilterManager;
import com.elvaren.android.filter.store.CategoryManager.MoveResult;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.filter.ui.FilterBadgeAdapter;
import com.elvaren.android.filter.ui.FilterItemCallback;
import com.elvaren.android.filter.ui.FilterListAdapter.FilterEventListener;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.display.DimensionHelper;
import com.elvaren.base.util.log.Logger;
import com.cysavan.android.gpulumera.core.CameraFilterManager;

import java.util.ArrayList;

public class FilterListAdapter extends FilterBadgeAdapter {

    /**
     * Occupies adapter positions 0 to size−1 when non-empty; filled in init from store key -2.
     */
    private ArrayList<FilterVo> categoryFilters;
    /**
     * Listed after the category group and the splitter; filled in init from store key 0.
     */
    private ArrayList<FilterVo> normalFilters;
    /**
     * Adapter position of the selected row, counting the splitter row when categories exist.
     */
    private int selectedPosition = 0;
    private OnSelectionListener selectionListener;
    private FilterEventListener onItemListener;

    /**
     * 0xFFFFFFFF is -1 as an int, so onCreateViewHolder leaves the splitter width unchanged until
     * setSplitterWidth gives a positive value.
     */
    private int splitterWidth = 0xFFFFFFFF;
    private boolean lightSplitter = false;

    private int textColor;

    /**
     * One callback shared by every FilterItemViewHolder this adapter creates. It updates the
     * selection and the favorite rows, then forwards the event to onItemListener.
     */
    private FilterItemCallback itemClickHandler = new FilterItemCallback() {
        @Override
        public void onItemClick(View v, int pos) {
            setSelectedPosition(pos);
            if (onItemListener != null)
                onItemListener.onItemClick(v, pos);
        }

        @Override
        public FilterVo onItemLongClick(View v, int pos) {
            if (onItemListener != null)
                onItemListener.onItemLongClick(v, pos);

            FilterVo filter = getItem(pos);
            if (filter != null) {
                int cIndex = pos;    // Category의 index
                int nIndex = -1;    // Normal의 index
                // A long press toggles favorite: an unset isLiked adds the filter, a set one
                // removes it. Both indices are looked up so the filter's row in either group can
                // be refreshed.
                boolean isAdding = !filter.isLiked();
                if (isCategoryPosition(pos)) {
                    nIndex = indexOfNormalFilter(filter);
                } else {
                    cIndex = indexOfCategoryFilter(filter);
                }

                if (!isAdding) {
                    if (nIndex >= 0) {
                        // Rebinds the filter's row in the normal group so its liked icon updates.
                        notifyItemChanged(nIndex);
                    }
                    store.removeFavorite(filter);
                    // hasCategories is checked after removeFavorite. The else branch treats an
                    // empty category group as losing the two top rows, the favorite and the
                    // splitter. A selection at or after them moves up by 2 and is clamped at 0;
                    // for example, one favorite and a selected normal row at 4 leave the selection
                    // at 2.
                    if (hasCategories()) {
                        if (cIndex >= 0) {
                            notifyItemRemoved(cIndex);
                            // A selection at or after the removed row moves up by one, so removing
                            // the selected row itself selects the row before it.
                            if (cIndex <= selectedPosition)
                                selectedPosition--;
                        }
                    } else {
                        if (cIndex <= selectedPosition) {
                            selectedPosition -= 2;
                            if (selectedPosition < 0) selectedPosition = 0;
                        }
                        notifyItemRangeRemoved(0, 2);
                    }
                } else {
                    if (hasCategories()) {
                        store.addFavorite(filter);
                        // The new row is reported at the old end of the category group. A
                        // selection at or after that position (the splitter or a normal row) moves
                        // down by one.
                        notifyItemInserted(categoryFilters.size());

                        if (categoryFilters.size() <= selectedPosition)
                            selectedPosition++;
                    } else {
                        // With no category group before the add, the first favorite and a new
                        // splitter appear as two rows at the top, so the selection moves down by
                        // 2.
                        store.addFavorite(filter);
                        notifyItemRangeInserted(0, 2);
                        selectedPosition += 2;
                    }
                }

                // A full refresh follows the finer notifications, so every liked icon and
                // selection mark is bound again.
                notifyDataSetChanged();
            }
            return filter;
        }

        @Override
        public void onItemDragged(Integer from, Integer to) {
            if (onItemListener != null) {
                onItemListener.onItemDragged(from);
            }
        }

        @Override
        public boolean canDrag(int position) {

            // The listener is told about the check, but the answer comes only from
            // isCategoryPosition, so only category rows can be dragged.
            if (onItemListener != null)
                onItemListener.canDrag(position);

            return isCategoryPosition(position);
        }

        @Override
        public int getSpanSize(int position) {
            return 0;
        }

        @Override
        public int getOffset(int position) {
            return 0;
        }
    };

    public FilterListAdapter(CameraFilterManager filterManager, DimensionHelper dimensionHelper, int groupId, boolean showFooter) {
        super(filterManager, dimensionHelper, groupId, showFooter);
        initialize();
    }

    public void initialize() {
        restoreSelection();
    }

    public void setTextColor(@ColorInt int color) {
        this.textColor = color;
    }

    public void setSelectionListener(OnSelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void setItemListener(FilterEventListener listener) {
        this.onItemListener = listener;
    }

    public void setLightSplitter(boolean useIt) {
        this.lightSplitter = useIt;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 rows are filters and type 5 is the splitter; any other type is handled by
        // FilterBadgeAdapter.
        if (viewType == 1) {
            FilterItemViewHolder holder = new FilterItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_zoo_item, parent, false), resourceHelper, interpolator);
            // Each holder gets the adapter's shared callback, not onItemListener directly.
            holder.setListener(getItemCallback());
            return holder;
        } else if (viewType == 5) {
            SplitterViewHolder splitterViewHolder = new SplitterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_splitter, parent, false));
            if (splitterWidth > 0)
                splitterViewHolder.setSpacing(splitterWidth);
            return splitterViewHolder;
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder.getItemViewType() == 1) {
            if (viewHolder instanceof FilterItemViewHolder) {
                FilterVo filterVo = getItem(position);
                bindFilter((FilterItemViewHolder) viewHolder, filterVo, position);
            }
        } else if (viewHolder.getItemViewType() == 5) {
            bindSplitter((SplitterViewHolder) viewHolder);
        } else {
            super.onBindViewHolder(viewHolder, position);
        }
    }

    protected void bindSplitter(SplitterViewHolder viewHolder) {
        viewHolder.splitterImage.setImageResource(lightSplitter ? R.drawable.draw_filter_splitter_dot_b : R.drawable.draw_filter_splitter_dot_w);
    }

    protected void bindFilter(FilterItemViewHolder viewHolder, FilterVo filter, int position) {
        if (filter != null) {

            // A selected row shows the half-transparent circle mark and colors its label with the
            // filter's own color; other rows hide the mark and use textColor.
            if (selectedPosition == position) {
                // paint is shared, so its color follows the selected row that was bound
                // last.
                paint.setColor(filter.getColor());
                viewHolder.selectedMark.setBackgroundDrawable(circleDrawable);
                viewHolder.selectedMark.setVisibility(View.VISIBLE);
                viewHolder.nameLabel.setTextColor(filter.getColor());
            } else {
                viewHolder.selectedMark.setVisibility(View.GONE);
                viewHolder.nameLabel.setTextColor(textColor);
            }


            if (filter.isLiked()) {
                viewHolder.likedIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.likedIcon.setVisibility(View.GONE);
            }

            // Thumbnails are loaded from resource IDs and circle-cropped, skipping Glide's memory
            // cache and caching only the transformed resource on disk.
            Glide.with(viewHolder.thumbnail.getContext()).applyDefaultRequestOptions(RequestOptions.circleCropTransform()).load(filter.getThumbResId())
                    .apply(new RequestOptions().circleCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(viewHolder.thumbnail);


            viewHolder.nameLabel.setText(filter.getName());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The splitter sits right after the category group; for example, with 3 categories the
        // splitter is at position 3.
        if (hasCategories() && position == categoryFilters.size())
            return 5;

        return 1;
    }

    public FilterVo getItem(int position) {
        if (position >= 0) {
            // Normal rows start after the category group and the splitter. With 3 categories and 5
            // normal filters, positions 4 to 8 map to normal indices 0 to 4, and the splitter at 3
            // gives nIndex −1 and so null. Without categories the offset is 0.
            int nIndex = position - (hasCategories() ? categoryFilters.size() + 1 : 0);
            if (position < categoryFilters.size())
                return categoryFilters.get(position);
            else if (nIndex >= 0 && nIndex < normalFilters.size()) {
                return normalFilters.get(nIndex);
            }
        }
        return null;
    }

    public void setSelectedPosition(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        // Both the old and the new row are bound again, so the selection mark moves without a full
        // refresh.
        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);
        Logger.trace();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isCategoryPosition(int pos) {
        // False for every position when the category group is null or empty.
        return hasCategories() && pos >= 0 && pos < categoryFilters.size();
    }

    public void moveNext(MoveResult moveResult) {
        // A category move jumps between groups: from the last category row to the first normal
        // row, skipping the splitter, and from anywhere else to row 0. For example, with 3
        // categories, position 2 becomes 4.
        if (moveResult != null && moveResult == MoveResult.MoveCategory) {
            if (hasCategories() && selectedPosition == categoryFilters.size() - 1) {
                selectedPosition = categoryFilters.size() + 1;
            } else {
                selectedPosition = 0;
            }
        } else {
            selectedPosition++;
            // Category가 없을 때 마지막 필터를 넘어가면 처음으로 돌아간다.
            if (!hasCategories() && normalFilters != null && normalFilters.size() <= selectedPosition) {
                selectedPosition = 0;
            }
        }
    }

    public void movePrevious(MoveResult moveResult) {
        if (moveResult != null && moveResult == MoveResult.MoveCategory) {
            // The reverse of moveNext: from the first normal row back to the last category row,
            // and from anywhere else to the last row of the whole list.
            if (hasCategories() && selectedPosition == categoryFilters.size() + 1) {
                selectedPosition = categoryFilters.size() - 1;
            } else {
                selectedPosition = getItemCount() - 1;
            }
        } else {
            // Without categories, stepping back from row 0 wraps to the last normal filter.
            selectedPosition--;
            if (!hasCategories() && normalFilters != null && selectedPosition < 0) {
                selectedPosition = normalFilters.size() - 1;
            }
        }
    }

    private boolean hasCategories() {
        return categoryFilters != null ? (categoryFilters.size() > 0) : false;
    }

    @Override
    public int getItemCount() {
        // Normal rows plus category rows, plus one splitter row when categories exist; for
        // example, 5 + 3 + 1 = 9.
        return (normalFilters != null ? normalFilters.size() : 0) + (categoryFilters != null ? categoryFilters.size() : 0) + (hasCategories() ? 1 : 0);
    }

    @Override
    protected FilterItemCallback getItemCallback() {
        return itemClickHandler;
    }

    private int indexOfNormalFilter(FilterVo filter) {
        if (normalFilters != null) {
            // Turns the filter's index in the normal list into an adapter position by adding the
            // category rows and the splitter.
            return normalFilters.indexOf(filter) + (hasCategories() ? categoryFilters.size() + 1 : 0);
        }
        return -1;
    }

    public void setSplitterWidth(int width) {
        splitterWidth = width;
    }

    @Override
    public boolean hasFooter() {
        // No footer row is added, so getItemCount counts only filters and the splitter.
        return false;
    }

    private int indexOfCategoryFilter(FilterVo filter) {
        // Category rows start at position 0, so the list index is already the adapter position.
        if (categoryFilters != null)
            return categoryFilters.indexOf(filter);

        return -1;
    }

    public void notifySelectionChanged() {
        if (selectionListener != null)
            selectionListener.onSelected();
    }

    private void restoreSelection() {
        if (store != null) {
            FilterVo filter = store.getCurrentItem();
            // Store key -2 is the category group, as in init; any other key is looked up among the
            // normal filters. If init has not yet filled the lists, the lookup gives -1.
            if (store.getCurrentKey().equals(-2))
                selectedPosition = indexOfCategoryFilter(filter);
            else
                selectedPosition = indexOfNormalFilter(filter);
        }
    }

    @Override
    public void init(BeautyFilterManager filterManager, DimensionHelper dimensionHelper, boolean showFooter) {
        super.init(filterManager, dimensionHelper, showFooter);
        // Alpha 127 of 255 draws the selection circle at about half opacity.
        circleDrawable.setAlpha(127);

        normalFilters = store.getItems(0);
        categoryFilters = store.getItems(-2);

        // For each render the store reports, the selection moves one step in the reported
        // direction; then the old and new rows are bound again and the OnSelectionListener is
        // told.
        store.addRenderListener(new BeautyFilterManager.OnRenderListener() {
            @Override
            public void onRender(MoveResult moveResult, int moveCount, int dir, boolean isForwarding) {

                int oldPosition = selectedPosition;
                if (isForwarding) {
                    moveNext(moveResult);
                } else {
                    movePrevious(moveResult);
                }
                notifyItemChanged(oldPosition);
                notifyItemChanged(selectedPosition);
                notifySelectionChanged();
            }
        });
    }

    public interface OnSelectionListener {
        void onSelected();
    }
}

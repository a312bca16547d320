/*
 * Shared filter panel. onCreateView inflates the subclass's layout and wires the views, and
 * onViewCreated slides the panel in. Once the CameraFilterManager reports it is loaded, refresh
 * builds a FilterListAdapter over it. A tap on a tile selects and applies a filter through the
 * manager, then showSelection syncs the name label, the seek bar and the bar's visibility. Seek
 * bar moves write the intensity back to the manager. If setFilterManager has not run by
 * onViewCreated, no refresh is scheduled and the strip stays empty until refresh is called.
 */
package com.cysavan.android.gpulumera.filter.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysavan.android.gpulumera.camera.BaseCameraActivity;
import com.cysavan.android.gpulumera.core.CameraFilterManager;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.FilterListAdapter;
import com.cysavan.android.gpulumera.filter.Fonts;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.filter.ui.CenterScrollLinearLayoutManager;
import com.elvaren.android.filter.ui.FilterListAdapter.FilterEventListener;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.display.DimensionHelper;

/**
 * The filter panel: a strip of filter tiles (favourites, a divider, then the filters) with an
 * intensity seek bar. A tap picks the filter and has the manager build its shader; a long press
 * adds or removes a favourite. The layout (getLayoutId) holds the views with the ids used here.
 */
public abstract class BaseFilterFragment extends Fragment {

    /**
     * Called at the end of each refresh, after the new adapter is set on the list.
     */
    public interface ReadyListener {
        void onReady();
    }

    /**
     * Receives the seek bar value on every user move and once more after each drag ends.
     */
    public interface ValueListener {
        void onValueChanged(int value);
    }

    /**
     * Order of calls: onShow after the slide-in ends, onReset after each refresh, onStart and
     * onEnd around each drag, onHide when close begins and onClose when its slide-out ends.
     */
    public interface PanelListener {
        void onShow();

        void onHide();

        void onClose();

        void onReset();

        void onStart();

        void onEnd();
    }

    /**
     * Called when the slide-out of close ends, after onClose and just before the fragment is
     * removed.
     */
    public interface CloseListener {
        void onDismiss();
    }

    protected CameraFilterManager filterManager;
    protected DimensionHelper resourceHelper;
    protected View rootView;
    protected View contentView;
    protected View seekBarContainer;
    protected SeekBar seekBar;
    protected TextView nameLabel;
    protected RecyclerView filterList;
    protected FilterListAdapter adapter;

    private IndicatorView indicatorView;
    private ReadyListener readyListener;
    private ValueListener valueListener;
    private PanelListener panelListener;
    private CloseListener closeListener;
    /**
     * True while the show or close animation runs; handleBack returns it.
     */
    private boolean animating;

    public abstract int getLayoutId();

    /**
     * Intensity the seek bar shows for the current filter: its strength.
     */
    protected int getIntensity() {
        // Returns 0 when there is no manager or no current filter.
        FilterVo filter = filterManager != null ? filterManager.getCurrentItem() : null;
        return filter != null ? filter.getStrength() : 0;
    }

    /**
     * Hook that runs once in onCreateView after the seek bar is found; it is empty by default.
     */
    protected void applySeekBarPadding() {
    }

    /**
     * The panel keeps its place for every ratio unless a subclass moves it.
     */
    public void onPictureSizeChanged(BaseCameraActivity.PictureRatio pictureRatio) {
        // Before onCreateView, contentView is null and the call is ignored; onCreateView applies
        // the default position itself.
        if (contentView != null) {
            setDefaultPosition();
        }
    }

    protected void setDefaultPosition() {
        setBottomGap(0);
    }

    /**
     * Where the panel slides in from, as a vertical offset: by default from below its own height.
     */
    protected float getOffset() {
        // Returns 0 until the panel has been laid out, since contentView's height is 0 before
        // layout.
        return getContentHeight();
    }

    protected int getBackgroundColor() {
        // Opaque white in ARGB; onCreateView applies it to the panel once.
        return 0xFFFFFFFF;
    }

    /**
     * Also decides whether the close button is shown. When this is false, close() does nothing.
     */
    protected boolean isDismissible() {
        return true;
    }

    public boolean isSeekBarEnabled() {
        return true;
    }

    /**
     * Controls only the visibility of ly_filter_toolbar.
     */
    protected boolean hasToolbar() {
        return false;
    }

    protected int getAnimationDuration() {
        // In milliseconds; used for both the panel slide and the seek bar fade.
        return 300;
    }

    /**
     * Featured filters have no intensity, so they hide the seek bar.
     */
    protected void updateVisibility(FilterVo filter, boolean animate) {
        // The bar shows only when the subclass enables it and the filter is not featured. filter
        // must not be null.
        setSeekBarVisible(isSeekBarEnabled() && !filter.isFeatured(), animate);
    }

    public void setFilterManager(CameraFilterManager filterManager) {
        this.filterManager = filterManager;
    }

    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    public void setValueListener(ValueListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setPanelListener(PanelListener panelListener) {
        this.panelListener = panelListener;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view.
        rootView = inflater.inflate(getLayoutId(), container, false);
        resourceHelper = DimensionHelper.getInstance(inflater.getContext());

        contentView = rootView.findViewById(R.id.ly_filter_panel);
        contentView.setBackgroundColor(getBackgroundColor());
        indicatorView = rootView.findViewById(R.id.v_filter_indicator);
        rootView.findViewById(R.id.ly_filter_toolbar).setVisibility(hasToolbar() ? View.VISIBLE : View.GONE);
        nameLabel = rootView.findViewById(R.id.tv_filter_name);
        nameLabel.setTypeface(Fonts.filterFont);
        View closeButton = rootView.findViewById(R.id.btn_filter_close);
        closeButton.setVisibility(isDismissible() ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        filterList = rootView.findViewById(R.id.rv_filter_list);
        filterList.setLayoutManager(new CenterScrollLinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));

        seekBarContainer = rootView.findViewById(R.id.ly_filter_seekbar);
        seekBar = rootView.findViewById(R.id.sb_filter_intensity);
        // seekListener is a field initialiser further down, but it is assigned when the instance
        // is built, so it is already set by the time onCreateView runs.
        seekBar.setOnSeekBarChangeListener(seekListener);
        applySeekBarPadding();
        // The bar starts hidden and disabled, without animation; showSelection shows it later for
        // a filter that allows it.
        setSeekBarVisible(false, false);
        // Sets the bottom margin through the overridable hook, so subclasses can place the panel
        // differently.
        setDefaultPosition();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (filterManager != null) {
            // Deferred so the strip is built only after the manager has loaded its filters.
            filterManager.runWhenLoaded(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
        // Runs at once, without waiting for data, so the panel may slide in while the strip is
        // still empty.
        show();
    }

    /**
     * Builds the strip from the manager's current lists. With nothing picked yet, the first
     * filter of the list is picked and applied.
     */
    public void refresh() {
        // Returns quietly before the view exists or without a manager; the run scheduled in
        // onViewCreated calls it again later.
        if (filterManager == null || filterList == null) {
            return;
        }
        // The size check avoids get(0) on an empty list. Category 0 is selected before the item,
        // in the same order onItemClick uses.
        if (filterManager.getCurrentItem() == null && filterManager.getItems(0) != null && filterManager.getItems(0).size() > 0) {
            filterManager.selectCategory(0);
            filterManager.selectItem(filterManager.getItems(0).get(0));
            filterManager.applyFilter(false, false);
        }
        if (adapter != null) {
            // Each refresh replaces the adapter, so the previous one is released before it is
            // dropped.
            adapter.release();
        }
        adapter = new FilterListAdapter(filterManager, resourceHelper, 0, false);
        adapter.setTextColor(AppConfig.defaultTextColor);
        adapter.setLightSplitter(true);
        adapter.setItemListener(itemListener);
        adapter.setSelectionListener(new FilterListAdapter.OnSelectionListener() {
            @Override
            public void onSelected() {
                // Reads the manager's current item at call time rather than a captured one, so it
                // reflects whatever the adapter just selected.
                showSelection(filterManager.getCurrentItem(), true);
            }
        });
        filterList.setAdapter(adapter);
        // Not animated, since this is the first sync of the label, the bar and the tile after a
        // rebuild.
        showSelection(filterManager.getCurrentItem(), false);
        if (panelListener != null) {
            panelListener.onReset();
        }
        if (readyListener != null) {
            readyListener.onReady();
        }
    }

    private final FilterEventListener itemListener = new FilterEventListener() {
        @Override
        public boolean canDrag(int position) {
            // Only tiles at category positions can be dragged, and nothing can be dragged before
            // an adapter exists.
            return adapter != null && adapter.isCategoryPosition(position);
        }

        /**
         * Reached when a favourite was added or removed; the new favourites are saved.
         */
        @Override
        public void onItemDragged(Integer fromPosition) {
            if (filterManager != null) {
                filterManager.persist();
            }
        }

        @Override
        public void onItemClick(View view, int position) {
            // A null item, or a missing manager, ends the click with no change.
            FilterVo filter = adapter.getItem(position);
            if (filter == null || filterManager == null) {
                return;
            }
            // Tiles at category positions select category -2 and all other tiles select category
            // 0. The category is set before selectItem, matching the order refresh uses.
            filterManager.selectCategory(adapter.isCategoryPosition(position) ? -2 : 0);
            filterManager.selectItem(filter);
            filterManager.applyFilter(false, false);
            showSelection(filter, true);
        }

        @Override
        public FilterVo onItemLongClick(View v, int position) {
            return adapter.getItem(position);
        }
    };

    /**
     * Scrolls the picked tile to the centre and shows its name and intensity.
     */
    protected void showSelection(FilterVo filter, boolean animate) {
        // Ignored until refresh has built an adapter.
        if (filter == null || adapter == null) {
            return;
        }
        // A selected position of -1 is clamped to 0, so the list scrolls to the first tile.
        filterList.smoothScrollToPosition(Math.max(adapter.getSelectedPosition(), 0));
        nameLabel.setText(filter.getName());
        // A progress set from code reaches onProgressChanged with fromUser false, so it is not
        // written back to the manager.
        seekBar.setProgress(getIntensity());
        updateVisibility(filter, animate);
    }

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Changes made from code, by showSelection or by the rounding after a drag, are
            // skipped, so only user moves change the intensity.
            if (!fromUser) {
                return;
            }
            if (filterManager != null) {
                // During the drag each move is sent with false; the end of the drag repeats the
                // call with true.
                filterManager.setFilterIntensity(progress, false);
            }
            if (valueListener != null) {
                valueListener.onValueChanged(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            if (panelListener != null) {
                panelListener.onStart();
            }
        }

        /**
         * The intensity is saved rounded up to tens, and the bar moves to that value.
         */
        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (filterManager != null) {
                // The final value is sent with true, then the bar is set to roundIntensity of it.
                // That setProgress is not from the user, so onProgressChanged ignores it.
                filterManager.setFilterIntensity(bar.getProgress(), true);
                bar.setProgress(filterManager.roundIntensity(bar.getProgress()));
            }
            if (valueListener != null) {
                // Reads the bar after rounding, so listeners get the value the bar now shows.
                valueListener.onValueChanged(bar.getProgress());
            }
            if (panelListener != null) {
                // onEnd comes last, after the manager and the value listener have the final value;
                // the editor's seek listener runs from here.
                panelListener.onEnd();
            }
        }
    };

    public void setSeekBarVisible(boolean visible, boolean animate) {
        if (seekBarContainer == null) {
            return;
        }
        // Cancels any fade in progress, so two quick calls do not run competing alpha animations.
        seekBarContainer.animate().cancel();
        if (animate) {
            // Visibility is never set to GONE here. A hidden bar is alpha 0 and disabled, so the
            // container keeps its layout space in both branches.
            seekBarContainer.setVisibility(View.VISIBLE);
            seekBarContainer.animate().alpha(visible ? 1f : 0f).setDuration(getAnimationDuration());
        } else {
            seekBarContainer.setAlpha(visible ? 1f : 0f);
        }
        // Disabling the container and the bar stops a transparent bar from taking drags.
        seekBarContainer.setEnabled(visible);
        seekBar.setEnabled(visible);
    }

    public IndicatorView getIndicatorView() {
        return indicatorView;
    }

    /**
     * Distance of the panel from the bottom of its container.
     */
    public void setBottomGap(int gap) {
        if (contentView != null) {
            // The cast requires the panel's parent to give it MarginLayoutParams; with any other
            // kind of params this throws.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            params.bottomMargin = gap;
            contentView.setLayoutParams(params);
        }
    }

    public int getContentHeight() {
        // Returns 0 before the view exists or before layout.
        return contentView != null ? contentView.getHeight() : 0;
    }

    private void show() {
        animating = true;
        // The panel starts shifted by getOffset and fully transparent, then slides to 0 and fades
        // in; onShow fires only when that ends.
        contentView.setTranslationY(getOffset());
        contentView.setAlpha(0f);
        contentView.animate().translationY(0f).alpha(1f).setDuration(getAnimationDuration()).withEndAction(new Runnable() {
            @Override
            public void run() {
                animating = false;
                if (panelListener != null) {
                    panelListener.onShow();
                }
            }
        });
    }

    /**
     * Slides the panel out and removes it. A panel that can't be dismissed stays.
     */
    public void close() {
        // Returns before the view exists, once the fragment is detached, or for a panel that
        // cannot be dismissed.
        if (!isDismissible() || contentView == null || !isAdded()) {
            return;
        }
        animating = true;
        if (panelListener != null) {
            // onHide fires when the slide-out begins; onClose and onDismiss fire when it ends.
            panelListener.onHide();
        }
        contentView.animate().translationY(getOffset()).alpha(0f).setDuration(getAnimationDuration()).withEndAction(new Runnable() {
            @Override
            public void run() {
                animating = false;
                if (panelListener != null) {
                    panelListener.onClose();
                }
                if (closeListener != null) {
                    closeListener.onDismiss();
                }
                FragmentManager manager = getFragmentManager();
                // isAdded is checked again because the fragment may have been removed during the
                // animation. commitAllowingStateLoss lets the removal go through even after the
                // host has saved its state.
                if (manager != null && isAdded()) {
                    manager.beginTransaction().remove(BaseFilterFragment.this).commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Back is taken only while the panel slides; otherwise the host handles it.
     */
    public boolean handleBack() {
        // True from show() until its slide-in ends, and from close() until its slide-out ends.
        return animating;
    }

    public void rotateLabel(int rotation, int duration) {
        if (nameLabel != null) {
            // Rotates only the name label, to the absolute angle given, over duration
            // milliseconds.
            nameLabel.animate().setDuration(duration).rotation(rotation);
        }
    }

    public void release() {
        if (adapter != null) {
            adapter.release();
        }
        // Clears the listeners so no further callbacks reach the host; the adapter stays attached
        // to the list.
        readyListener = null;
        valueListener = null;
        panelListener = null;
        closeListener = null;
    }

    public void releaseResources() {
        release();
        if (filterList != null) {
            // Detaching the adapter drops the list's hold on it. Nulling the field then means a
            // later refresh builds a fresh adapter without releasing this one a second time.
            filterList.setAdapter(null);
        }
        adapter = null;
    }
}

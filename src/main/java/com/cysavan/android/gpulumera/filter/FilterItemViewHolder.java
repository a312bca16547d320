/*
 * Holds one row of the filter strip: a circular thumbnail, a name label, a badge that starts
 * hidden, a liked icon and a selection mark, all found in the inflated item layout. Taps and long
 * presses on the thumbnail go to a FilterItemCallback set through setListener. A long press may
 * also play a like or unlike animation on the liked icon before it reports back. The constructor
 * sizes the row from the shared bottom-area height and screen width, then shrinks the thumbnail
 * container so the label still fits below it.
 */
package com.cysavan.android.gpulumera.filter;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.filter.ui.FilterItemCallback;
import com.elvaren.android.filter.ui.LikeAnimation;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.anim.builder.AnimationBuilder;
import com.elvaren.base.display.DimensionHelper;
import com.elvaren.base.util.log.Logger;

public class FilterItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Null until setListener is called; while it is unset, a tap does nothing and a long press
     * returns false.
     */
    private FilterItemCallback listener = null;

    public View itemView;
    public RelativeLayout container;
    public ImageView thumbnail;
    public TextView nameLabel;
    public ImageView badge;
    public ImageView likedIcon;
    public View selectedMark;
    /**
     * Side length in pixels of the square thumbnail container, computed in the constructor.
     */
    public int thumbSize = 0;

    public FilterItemViewHolder(View itemView, DimensionHelper dimensionHelper, AnticipateOvershootInterpolator interpolator) {
        super(itemView);
        this.itemView = itemView;

        // Item Main Container
        container = itemView.findViewById(R.id.line_filter_item);
        container.setHapticFeedbackEnabled(false);

        thumbnail = itemView.findViewById(R.id.img_filter);
        nameLabel = itemView.findViewById(R.id.tv_filter);
        nameLabel.setTypeface(Fonts.filterFont);
        badge = itemView.findViewById(R.id.iv_badge);
        badge.setVisibility(View.GONE);

        likedIcon = itemView.findViewById(R.id.img_liked);
        selectedMark = itemView.findViewById(R.id.v_sel);

        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time, so the callback gets the row's current
                // position even after rows above it were inserted or removed.
                if (listener != null) listener.onItemClick(v, getAdapterPosition());
            }
        });

        thumbnail.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View v) {
                if (listener != null) {
                    // canDrag is asked before onItemLongClick because, in FilterListAdapter, that
                    // call toggles the favorite and changes the category rows that canDrag checks;
                    // the answer reflects the list as it was when the row was pressed.
                    int pos = getAdapterPosition();
                    boolean isDraggable = listener.canDrag(pos);

                    FilterVo filter = listener.onItemLongClick(v, pos);
                    if (filter != null) {
                        // A draggable row reports at once with the same position as source and
                        // target, and no animation is played.
                        if (isDraggable) {
                            listener.onItemDragged(pos, pos);
                        } else {
                            // isLiked is read after onItemLongClick, which in FilterListAdapter
                            // has already called the store's addFavorite or removeFavorite.
                            if (filter.isLiked()) {
                                // Start animating exit
                                Logger.log("RB", "Call3");
                                // The 300 ms UNLIKE animation ends with onItemDragged(null, null),
                                // and FilterListAdapter forwards that null as the position.
                                AnimationBuilder.with(LikeAnimation.UNLIKE).duration(300L).interpolator(interpolator)
                                        .listener(new Animator.AnimatorListener() {

                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                likedIcon.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                listener.onItemDragged(null, null);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }
                                        }).playOn(likedIcon);
                            } else {
                                Logger.log("RB", "Call2");
                                // The 400 ms LIKE animation ends by reporting the pressed position
                                // as both source and target.
                                AnimationBuilder.with(LikeAnimation.LIKE).duration(400L).interpolator(interpolator)
                                        .listener(new Animator.AnimatorListener() {

                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                likedIcon.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                listener.onItemDragged(pos, pos);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }
                                        }).playOn(likedIcon);
                            }
                        }

                        // Returning true consumes the long press, so Android does not also fire a
                        // click on release. False is returned when there is no listener or no
                        // filter at that position.
                        return true;
                    }
                }
                return false;
            }
        });

        // Item View의 크기를 설정한다.
        DimensionHelper.setViewSize(AppConfig.screenSize.x / 6, AppConfig.bottomAreaHeight / 2, this.itemView);

        // The adapter may pass a null helper, in which case the shared instance for this view's
        // context is used.
        if (dimensionHelper == null) {
            dimensionHelper = DimensionHelper.getInstance(itemView.getContext());
        }

        // thumbSize starts at 0 in each new holder, so this block runs every time a holder is
        // constructed.
        if (thumbSize <= 0) {
            // The label height is the font's descent minus its ascent, with 8 dp as a fallback
            // when no font metrics are available.
            int fontHeight = 0;
            if (nameLabel != null && nameLabel.getPaint() != null && nameLabel.getPaint().getFontMetricsInt() != null)
                fontHeight = nameLabel.getPaint().getFontMetricsInt().descent - nameLabel.getPaint().getFontMetricsInt().ascent;
            else
                fontHeight = dimensionHelper.dpToPx(8);
            int thumbMargin = (int) dimensionHelper.getDimension(R.dimen.filter_thumb_margin);
            int maxThumbSize = (int) dimensionHelper.getDimension(R.dimen.filter_thumb_size);

            // The thumbnail gets half the bottom area minus the label height and margin, capped at
            // filter_thumb_size. For example, a 400 px area, a 30 px font and a 10 px margin give
            // 200 − 40 = 160 px, unless the cap is smaller.
            thumbSize = Math.min((AppConfig.bottomAreaHeight / 2) - (fontHeight + thumbMargin), maxThumbSize);
            container.getLayoutParams().width = thumbSize;
            container.getLayoutParams().height = thumbSize;

            // When getScreenRatio reports a value below 1, the label block gets
            // filter_thumb_margin as its top margin to separate it from the thumbnail.
            if (dimensionHelper.getScreenRatio() < 1) {
                View labelField = itemView.findViewById(R.id.ly_filter_name);
                if (labelField != null) {
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) labelField.getLayoutParams();
                    margin.topMargin = (int) dimensionHelper.getDimension(R.dimen.filter_thumb_margin);
                    labelField.setLayoutParams(margin);
                }
            }
        }
    }

    public void setListener(FilterItemCallback listener) {
        this.listener = listener;
    }
}

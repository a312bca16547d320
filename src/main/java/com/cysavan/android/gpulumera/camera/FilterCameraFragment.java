/*
 * Sets up the shared filter panel for the camera screen. It keeps a float intensity and pushes its
 * whole-number part to the seek bar, and restyles the indicator for each picture ratio. It also
 * fixes the panel's layout, colors, 300 ms animation and non-dismissible behaviour, and shows the
 * slider only for filters that are neither locked nor featured. Resources are released when the
 * fragment is destroyed.
 */
package com.cysavan.android.gpulumera.camera;

import android.view.ViewGroup;

import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.pictail.sub3.R;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.fragment.BaseFilterFragment;

public class FilterCameraFragment extends BaseFilterFragment {

    private float intensity;

    /**
     * Sets the inherited seek bar at once, so the bar must already exist when this is called. The
     * fraction is dropped: 42.7 sets progress 42.
     */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
        seekBar.setProgress(getIntensity());
    }

    @Override
    protected int getIntensity() {
        return (int) intensity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    protected void applySeekBarPadding() {
        // Padding and margin are changed only on screens the resource helper marks for resizing.
        // The container's existing bottom padding is kept.
        if (resourceHelper.needsResize()) {
            int horizontalPadding = (int) resourceHelper.getDimension(R.dimen.activity_camera_seekbar_beauty_padding_lr);
            if (seekBarContainer != null) {
                seekBarContainer.setPadding(horizontalPadding,
                        (int) resourceHelper.getDimension(R.dimen.activity_camera_seekbar_beauty_padding_top),
                        horizontalPadding,
                        seekBarContainer.getPaddingBottom());

                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) seekBarContainer.getLayoutParams();
                lp.bottomMargin = (int) resourceHelper.getDimension(R.dimen.activity_camera_seekbar_beauty_margin_bottom);
                seekBarContainer.setLayoutParams(lp);
            }
        }
    }

    @Override
    public void onPictureSizeChanged(BaseCameraActivity.PictureRatio pictureRatio) {
        super.onPictureSizeChanged(pictureRatio);

        // Full-screen pictures get a translucent white indicator with no solid background. 4:3 and
        // 1:1 pictures get an opaque dark gray one with a solid background. Other ratios keep
        // whatever the base class set.
        switch (pictureRatio) {
            case PIC_FULL:
                getIndicatorView().setColor(0xDDFFFFFF);
                getIndicatorView().setSolidBackground(false);
                break;
            case PIC_4X3:
            case PIC_1X1:
                getIndicatorView().setColor(0xFF454545);
                getIndicatorView().setSolidBackground(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void setDefaultPosition() {
        // Starts the panel half a screen up from the bottom; a 1920 px tall screen gives a gap of
        // 960.
        setBottomGap(AppConfig.screenSize.y / 2);
    }

    @Override
    protected float getOffset() {
        // Shifts by minus half the content height; a content height of 400 gives -200.
        return -(getContentHeight() / 2);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_filter_camera;
    }

    @Override
    protected int getBackgroundColor() {
        return 0xDDFFFFFF;
    }

    @Override
    protected boolean isDismissible() {
        return false;
    }

    @Override
    public boolean isSeekBarEnabled() {
        return true;
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    protected int getAnimationDuration() {
        return 300;
    }

    @Override
    protected void updateVisibility(FilterVo filter, boolean animate) {
        // A locked or featured filter hides the intensity slider; any other filter shows it.
        boolean enabled = !filter.isLocked() && !filter.isFeatured();
        setSeekBarVisible(enabled, animate);
    }
}

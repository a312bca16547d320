/*
 * Editor variant of the filter panel. It uses the camera panel layout and passes picture ratio
 * changes to the base class's repositioning. It also adds a second listener that is told after
 * each intensity drag ends. The base fragment calls a wrapper around the given panel listener. The
 * wrapper forwards every callback and, after onEnd, also calls the seek listener when one is set.
 */
package com.cysavan.android.gpulumera.editor;

import com.cysavan.android.gpulumera.camera.BaseCameraActivity;
import com.cysavan.android.gpulumera.filter.fragment.BaseFilterFragment;
import com.elvaren.android.pictail.sub3.R;

/**
 * The filter panel of the editor.
 */
public class FilterEditFragment extends BaseFilterFragment {

    /**
     * Called once per finished drag, after the panel listener's onEnd has run.
     */
    public interface SeekListener {
        void onSeekFinished();
    }

    private SeekListener seekListener;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_filter_camera;
    }

    public void setPictureRatio(BaseCameraActivity.PictureRatio pictureRatio) {
        // With the base behaviour this only resets the bottom gap to 0, and it does nothing before
        // the view exists.
        onPictureSizeChanged(pictureRatio);
    }

    public void setSeekListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    /**
     * The seek listener hears the end of each drag of the intensity bar.
     */
    @Override
    public void setPanelListener(final PanelListener panelListener) {
        // The wrapper captures panelListener and calls it without a null check, so a non-null
        // listener must be passed. seekListener is read at call time, so setSeekListener may run
        // before or after this.
        super.setPanelListener(new PanelListener() {
            @Override
            public void onShow() {
                panelListener.onShow();
            }

            @Override
            public void onHide() {
                panelListener.onHide();
            }

            @Override
            public void onClose() {
                panelListener.onClose();
            }

            @Override
            public void onReset() {
                panelListener.onReset();
            }

            @Override
            public void onStart() {
                panelListener.onStart();
            }

            @Override
            public void onEnd() {
                panelListener.onEnd();
                if (seekListener != null) {
                    seekListener.onSeekFinished();
                }
            }
        });
    }
}

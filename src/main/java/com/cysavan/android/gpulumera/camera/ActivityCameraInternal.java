/*
 * Builds the camera screen on BaseCameraActivity. onCreate places a GLTextureAll preview, wraps it
 * in a GLCameraView and an overlay, wires the shutter, album and filter buttons, and attaches to
 * the shared CameraFilterManager. filterListener receives filter changes and keeps the chosen
 * shader for both the preview and the capture. A shot goes from takePicture through the
 * GLCameraView callback into ImageSaver, and ImageSaver's onUri clears the capture and save flags.
 * While those flags are set, isInputBlocked makes onClickView ignore the buttons.
 */
package com.cysavan.android.gpulumera.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cysavan.android.gpulumera.core.CameraFilterManager;
import com.cysavan.android.gpulumera.core.ImageSaver;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.fragment.BaseFilterFragment;
import com.cysavan.android.gpulumera.filter.guide.GuideFragment;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.ui.CameraOverlayView;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.view.GLCameraView;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.filter.manager.BeautyFilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.pictail.sub3.R;

/**
 * The camera screen: the preview with its shared controls from BaseCameraActivity, the shutter,
 * the filter panel and the album button.
 */
public class ActivityCameraInternal extends BaseCameraActivity implements ImageSaver.SaveCallback {

    /**
     * This screen always reports CAMERA through getCaptureMode.
     */
    public enum CaptureMode {
        CAMERA, VIDEO
    }

    private CameraOverlayView overlayView;
    private CameraFilterManager filterManager;
    private FilterCameraFragment filterFragment;
    /**
     * The shader last reported by filterListener; while null, the capture is told there is no
     * filter.
     */
    private FilterShader filterShader;

    /**
     * Added in onCreate and removed in onDestroy, so the shared manager stops calling into this
     * activity once it is destroyed.
     */
    private final BeautyFilterManager.OnFilterChangedListener filterListener = new BeautyFilterManager.OnFilterChangedListener() {
        @Override
        public void onFilterReset() {
        }

        @Override
        public void onFilterSelected(FilterShader shader, FilterVo item, boolean selectChanged) {
            filterShader = shader;
            // Checked because the listener can be called when no preview exists.
            if (previewView != null) {
                previewView.setShader(shader);
            }
            // Strength is pushed only while the panel is open; toggleFilterPanel syncs it when the
            // panel opens.
            if (filterFragment != null && item != null) {
                filterFragment.setIntensity(item.getStrength());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // The preview is built in code and added to layout_preview, where it fills the whole
        // container.
        previewView = new GLTextureAll(this);
        ((RelativeLayout) findViewById(R.id.layout_preview)).addView(previewView,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewView.setHandler(uiHandler);
        cameraView = new GLCameraView(this, previewView);
        overlayView = new CameraOverlayView(this, previewView, 0);
        // Shows the icon of the ratio already in picRatio.
        updateRatioIcon(picRatio);

        findViewById(R.id.btn_shot).setOnClickListener(this);
        findViewById(R.id.btn_album).setOnClickListener(this);
        findViewById(R.id.btn_filter).setOnClickListener(this);

        // Reuses the shared manager when it is already a CameraFilterManager.
        filterManager = CameraFilterManager.initialize(this);
        filterManager.addFilterListener(filterListener);
        // Runs after the listener is added, so any selection this call reports reaches
        // filterListener.
        filterManager.applyFilter(false, false);
    }

    public CaptureMode getCaptureMode() {
        return CaptureMode.CAMERA;
    }

    /**
     * Full, 4:3, square, then full again; full is skipped where the camera or screen has no 16:9.
     */
    @Override
    protected void switchRatio() {
        PictureRatio next;
        // Cycle: FULL goes to 4X3, 4X3 goes to 1X1, and any other value goes to FULL, or to 4X3
        // when supports16x9 is false.
        if (picRatio == PictureRatio.PIC_FULL) {
            next = PictureRatio.PIC_4X3;
        } else if (picRatio == PictureRatio.PIC_4X3) {
            next = PictureRatio.PIC_1X1;
        } else {
            next = supports16x9 ? PictureRatio.PIC_FULL : PictureRatio.PIC_4X3;
        }
        setPicRatio(next);
        // Tells an open panel the new ratio.
        if (filterFragment != null) {
            filterFragment.onPictureSizeChanged(next);
        }
    }

    @Override
    public void onClickView(View view) {
        // The base class sees every click first, including the ones dropped below.
        super.onClickView(view);
        // While input is locked, the picture size is changing or a capture is running, these
        // buttons do nothing, so a second shutter press cannot start an overlapping capture.
        if (isInputLocked || isPictureSizing || isInputBlocked()) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_shot:
                takePicture();
                break;
            case R.id.btn_album:
                startActivity(new Intent(this, ActivityAlbum.class).putExtra("isFromCamera", true));
                break;
            case R.id.btn_filter:
                toggleFilterPanel();
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isInputBlocked() {
        // Stays true from the shutter press until onUri runs or the capture callback gets no
        // bitmap.
        return isCaptureRunning;
    }

    /**
     * The renderer hands over the frame it shows; ImageSaver applies the filter and writes
     * DCIM/Pictail/IMG_….jpg with its EXIF and a MediaStore row.
     */
    private void takePicture() {
        // With no open camera nothing starts, and the capture flag stays clear.
        if (cameraView == null || !cameraView.isCameraOpened()) {
            return;
        }
        // Set before the asynchronous capture, so further clicks are blocked until a result
        // arrives.
        isCaptureRunning = true;
        cameraView.takePicture(new GLCameraView.PictureCallback() {
            @Override
            public void onCaptured(Bitmap bitmap) {
                // With no bitmap the capture ends with an error toast; isSaveRunning is never set.
                if (bitmap == null) {
                    isCaptureRunning = false;
                    showToast(getString(R.string.not_saved_error), 2000, false);
                    return;
                }
                // One timestamp feeds both the file name and the time passed to the saver, so the
                // two match.
                long time = System.currentTimeMillis();
                String title = ImageSaver.createImageName(time);
                // the camera writes the picture at once; nothing keeps it for an editor
                AppConfig.skipBitmapTracking = true;
                // Cleared together with isCaptureRunning in onUri.
                isSaveRunning = true;
                // The location is passed only when geotagging is on, "filterShader == null" marks
                // an unfiltered shot, and this activity receives the result through onUri.
                ImageSaver.getInstance(getApplicationContext(), uiHandler).saveWithOptions(bitmap, getContentResolver(), title, time,
                        AppConfig.isGeoTag ? AppConfig.lastLocation : null, AppConfig.pictailDirectoryPath, title + ".jpg",
                        ActivityCameraInternal.this, AppConfig.isSaveOrig, cameraView.getCameraHolder().isFrontCamera(),
                        filterShader == null, AppConfig.isFlipLeft, filterShader, 0, 0, null, null, false);
            }
        });
    }

    private void toggleFilterPanel() {
        // A second press removes the open panel and forgets it, so the next press builds a fresh
        // one.
        if (filterFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(filterFragment).commitNowAllowingStateLoss();
            filterFragment = null;
            return;
        }
        filterFragment = new FilterCameraFragment();
        filterFragment.setFilterManager(filterManager);
        // Slider moves set the panel's intensity.
        filterFragment.setValueListener(new BaseFilterFragment.ValueListener() {
            @Override
            public void onValueChanged(int value) {
                filterFragment.setIntensity(value);
            }
        });
        // Committed synchronously, so the fragment is already attached when the calls below reach
        // it.
        getSupportFragmentManager().beginTransaction().replace(R.id.ly_fragment_filter, filterFragment, "frag_filter").commitNowAllowingStateLoss();
        // Starts the slider at the current filter's strength.
        if (filterManager.getCurrentItem() != null) {
            filterFragment.setIntensity(filterManager.getCurrentItem().getStrength());
        }
        filterFragment.onPictureSizeChanged(picRatio);
    }

    /**
     * A sideways fling longer than the swipe distance moves to the next or the previous filter.
     */
    @Override
    protected boolean onPreviewFling(MotionEvent startEvent, MotionEvent endEvent) {
        // Missing events count as no fling, and the event is not consumed.
        if (startEvent == null || endEvent == null) {
            return false;
        }
        float dx = endEvent.getX() - startEvent.getX();
        // The swipe must be at least dpSwipeDistance wide and more horizontal than vertical.
        // Example with a distance of 100: dx -120 and dy 40 passes; dx 80 fails.
        if (Math.abs(dx) < dpSwipeDistance || Math.abs(dx) < Math.abs(endEvent.getY() - startEvent.getY())) {
            return false;
        }
        // A leftward swipe (negative dx) selects the next filter and a rightward swipe the
        // previous one.
        if (dx < 0) {
            filterManager.selectNextFilter(false);
        } else {
            filterManager.selectPreviousFilter(false);
        }
        return true;
    }

    /**
     * The guides run once, on the first frame of the first start: swipe to switch filters, then
     * where the filter list is; confirming the last opens the filter panel.
     */
    @Override
    protected void onFrameAvailable() {
        // The flag is stored before the guide shows, so leaving mid-guide does not show it again.
        if (!prefs.getBoolean("isCameraGuideShown", false)) {
            prefsEditor.putBoolean("isCameraGuideShown", true).apply();
            showFragment("frag_guide", false);
        }
    }

    @Override
    protected void onGuideStateChanged(GuideFragment.GuideType newState) {
        // The swipe step shows the guide fragment again; the filter-list step opens the panel
        // unless it is already open.
        if (newState == GuideFragment.GuideType.CAMERA_SWITCH_FILTER) {
            showFragment("frag_guide", false);
        } else if (newState == GuideFragment.GuideType.CAMERA_SHOW_FILTER && filterFragment == null) {
            toggleFilterPanel();
        }
    }

    @Override
    protected void onDestroy() {
        if (filterManager != null) {
            filterManager.removeFilterListener(filterListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
    }

    @Override
    public void onUri(Uri uri) {
        // Runs on success and failure alike; a null uri means the save failed.
        isCaptureRunning = false;
        isSaveRunning = false;
        showToast(getString(uri != null ? R.string.saved : R.string.not_saved_error), 2000, false);
    }

    @Override
    public void onUriFlag(Uri uri, boolean isAlbum) {
        // The isAlbum flag is ignored; handled like onUri.
        onUri(uri);
    }

    @Override
    public void onUriBitmap(Uri uri, Bitmap bitmap) {
    }
}

/*
 * Runs a portrait camera screen. It opens the camera preview and fits its layout to one of three
 * picture ratios, and it handles tap and key focus, pinch and key zoom, camera switching, the
 * settings and guide fragments, and first-run consent and hint prompts. Surface, first-frame and
 * focus-timer messages arrive on uiHandler: they start or resume the preview, fade out a black
 * cover, return the camera to continuous focus or cancel a focus that ran too long.
 * configureCameraParameters picks preview and picture sizes from the ratio, device performance
 * level and quality setting, and ratio or camera changes recompute finalWidth/finalHeight and
 * relayout behind the cover. Subclasses bind the views through setContentView, supply cameraView
 * and previewView, and react through empty hook methods; a stack of first-run prompts built in
 * onCreate pops one action at a time.
 */
package com.cysavan.android.gpulumera.camera;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.cysavan.android.gpulumera.base.StorageAwareActivity;
import com.cysavan.android.gpulumera.camera.setting.SettingFragment;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.Fonts;
import com.cysavan.android.gpulumera.filter.LayoutHelper;
import com.cysavan.android.gpulumera.filter.guide.GuideFragment;
import com.cysavan.android.gpulumera.ui.FocusCirclularView;
import com.cysavan.android.gpulumera.ui.MessageDialog;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.util.LocationService;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.device.DeviceInfo;
import com.elvaren.android.engine.view.GLCameraView;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ActivityHost;
import com.elvaren.base.BaseApplication;
import com.elvaren.base.PermissionDialog;
import com.elvaren.base.consent.EeaConsent;
import com.elvaren.base.display.DimensionHelper;
import com.elvaren.base.theme.FirebaseTracker;
import com.elvaren.base.ui.BaseDialog;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.util.ImageCleaner;
import com.elvaren.base.util.UiHandler;
import com.elvaren.base.util.ViewUtils;
import com.elvaren.base.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Touches on layout_touch drive focus and zoom, and button ids route through onClickView. Flags
 * such as isCameraReady, isFocusing, isScaling, isSwitchingCamera and isPictureSizing are read and
 * written from the UI thread, the camera callback and an RxJava worker.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class BaseCameraActivity extends StorageAwareActivity implements View.OnTouchListener {

    /**
     * The ordinal is what gets saved under picMode, rearPicMode and frontPicMode and read back
     * with values()[...], so reordering or inserting constants changes what stored settings mean.
     * PIC_FULL selects 16:9 camera sizes. PIC_4X3 and PIC_1X1 both select 4:3 sizes; PIC_1X1
     * differs only by a square layout height and a top margin.
     */
    public enum PictureRatio {
        PIC_4X3,
        PIC_1X1,
        PIC_FULL
    }

    public enum PreviewSource {
        CAMERA,
        VIDEO_FROM_CAMERA
    }

    protected GuideFragment guideFragment;
    protected GuideFragment.GuideType guideType;
    protected View blackView;
    protected View touchLayout;
    /**
     * Read once in onCreate. A value of 1 pins the stored cameraId to 0 and disables the switch
     * button in setContentView.
     */
    protected int cameraCount;
    /**
     * Chosen by findPreviewSize in configureCameraParameters. Both accepted ratios (16:9 and 4:3)
     * have width as the long side, so these are in the camera's landscape orientation.
     */
    protected int previewHeight;
    protected int previewWidth;
    /**
     * finalWidth is the screen width and finalHeight is that width times the ratio, bumped to
     * even. On a 1080 px screen PIC_FULL gives 1920 and PIC_1X1 gives 1080; PIC_4X3 truncates
     * 1439.99… to 1439 and is then raised to 1440.
     */
    protected int finalWidth;
    protected int finalHeight;
    /**
     * Set when an autoFocus request starts and cleared by its callback, by the 5862 timeout, by a
     * failed request or by resetFocusState. While it is set, the normal tap path and the focus key
     * return false.
     */
    protected boolean isFocusing;
    protected MessageDialog previewHintDialog;
    protected GLCameraView cameraView;
    protected Camera.Size pictureSize;
    protected FragmentManager fragmentManager;
    protected FragmentTransaction fragmentTransaction;
    /**
     * Becomes true on message 807 and false when the surface is destroyed (5860).
     */
    protected boolean isFrameAvailable;
    /**
     * This class only reads isFocusPending. When it is set, onTapFocus marks isFocusDeferred and
     * sends the tap straight to focusAt.
     */
    protected boolean isFocusPending;
    protected boolean isFocusDeferred;
    protected LocationService locationService;
    protected boolean isCapturePending;
    protected boolean isGuideShown;
    /**
     * Follows the surface messages: false on 5858 and 5860, true on 5859.
     */
    protected boolean isSurfaceReady;
    /**
     * Created and registered in onCreate, registered again on every onResume and unregistered on
     * onPause. A move locks it, and its lock state decides what a successful autofocus does next.
     */
    protected OrientationSensor orientationSensor;
    /**
     * Loaded from picMode in onCreate and forced to PIC_1X1 on short screens. Later changes go
     * through setPicRatioAndSave or switchPicRatioForCamera, and the size and layout calculations
     * read it.
     */
    protected PictureRatio picRatio;
    protected LayoutHelper unitConverter;
    /**
     * Set at the end of configureCameraParameters and cleared by onCameraFailed. onTouch ignores
     * every touch while it is false.
     */
    private boolean isCameraReady;
    /**
     * LIFO queue of first-run prompts built by initPendingActions. The consent action is pushed
     * after the hint, so it pops first. Each pop runs one action, from setupPreviewRatio or from
     * the agree button.
     */
    private Stack<Runnable> pendingActions;
    private GdprFragment eeaFragment;
    protected GLTextureAll previewView;
    protected PermissionDialog overlayPermissionDialog;
    protected ScaleRotateImageView zoomButton;
    protected ScaleLinearLayout settingButton;
    protected RotateImageView settingIcon;
    protected TextView settingLabel;
    protected ScaleRotateImageView ratioButton;
    protected ScaleRotateImageView switchCamButton;
    /**
     * Per-camera value read from the flash_<cameraId> preference, default off.
     */
    protected String flashMode;
    protected FocusCirclularView focusCircle;
    protected GestureDetector gestureDetector;
    protected ScaleGestureDetector scaleDetector;
    /**
     * Largest zoom index reported by the rear camera. Zoom is switched on only when it is
     * non-zero.
     */
    protected int maxZoom;
    protected boolean isZoomSupported;
    protected int cachedWidth;
    protected boolean isSettingEnabled = true;
    /**
     * Blocks clicks, the focus key and back handling. resetFocusState clears it on every resume.
     */
    protected boolean isInputLocked = false;
    /**
     * zoomIndex is the index last sent to setZoom. zoomLevelF is the target computed from it, a
     * whole number moved 2 steps per pinch event or zoom key and clamped to 0..maxZoom. Example:
     * index 4 with max 5 zooms in to min(6, 5) = 5.
     */
    protected float zoomLevelF = 1.0f;
    protected int zoomIndex = 0;
    /**
     * True only for a rear camera that supports zoom. configureCameraParameters then writes zoom
     * 0, matching the zoomIndex of 0 it sets.
     */
    protected boolean isZoomReset = false;
    /**
     * Set during a pinch and cleared 200 ms after it ends, so the fingers lifting after a pinch
     * are not fed to the tap and fling detector.
     */
    protected boolean isScaling = false;
    protected boolean isUiEnabled = true;
    /**
     * Picks the default guide when guideType is null: the switch-filter guide until one is
     * finished, then the show-filter guide.
     */
    private boolean showSwitchFilterGuide = true;
    /**
     * onCreate replaces this with the dp_swipe_distance dimension in pixels; 120 only holds until
     * then.
     */
    protected int dpSwipeDistance = 120;
    protected int deviceOrientation = 0;
    protected SettingFragment settingFragment = null;
    protected boolean isSettingShown = false;
    protected boolean hasWindowFocus = false;
    /**
     * Blocks further switch clicks for 2500 ms after switchCamera starts. A timer clears it, not
     * the end of the switch.
     */
    protected boolean isSwitchingCamera = false;
    protected boolean isCaptureRunning = false;
    protected boolean isSaveRunning = false;
    protected PreviewSource previewSource = PreviewSource.VIDEO_FROM_CAMERA;
    protected PreviewSource defaultPreviewSource = PreviewSource.VIDEO_FROM_CAMERA;
    protected boolean isPreviewEnabled = true;
    /**
     * False on screens shorter than 16:9 or when the camera has no exact 16:9 preview size. The
     * delayed step in setupPreviewRatio then moves PIC_FULL to PIC_1X1.
     */
    protected boolean supports16x9 = true;

    /**
     * Device movement locks the sensor and asks for continuous focus 100 ms later. A later
     * successful autofocus sees the lock, unlocks and recalibrates instead of scheduling another 5
     * s restart.
     */
    private OrientationSensor.OnMoveListener sensorListener = new OrientationSensor.OnMoveListener() {
        @Override
        public void onMove() {
            if (BaseCameraActivity.this.orientationSensor != null) {
                BaseCameraActivity.this.orientationSensor.lock();
            }
            BaseCameraActivity.this.restartAutoFocusDelayed(100);
        }
    };

    /**
     * Each message goes through the built-in cases first and then onHandleMessage, so a subclass
     * sees every message after the base state has changed. The codes cover surface events (5858,
     * 5859, 5860), the two focus timers (5861, 5862), image cleanup (5863) and the first frame
     * (807).
     */
    protected UiHandler uiHandler = new UiHandler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what != 807) {
                switch (what) {
                    case 5858:
                        // Readiness is only restored by a later 5859, so a surface that has just
                        // been created counts as not ready.
                        BaseCameraActivity.this.isSurfaceReady = false;
                        Logger.log("SURFACE_CREATED");
                        break;
                    case 5859:
                        // resumePreviewIfReturned returns true when it resumed a paused preview after a
                        // return to the foreground, or while the camera is still opening. In those
                        // cases the preview-start path is skipped.
                        BaseCameraActivity.this.isSurfaceReady = true;
                        if (!BaseCameraActivity.this.resumePreviewIfReturned()) {
                            BaseCameraActivity.this.startPreviewOnSurfaceChanged();
                        }
                        break;
                    case 5860:
                        if (BaseCameraActivity.this.getApplication() != null && BaseCameraActivity.this.getApplication() instanceof BaseApplication) {
                            Logger.log("SURFACE_DESTROYED - app status : "
                                    + ((BaseApplication) BaseCameraActivity.this.getApplication()).getAppStatus() + " from " + BaseCameraActivity.this.getLocalClassName());
                        }
                        // Both flags drop, so a new 807 must arrive before the preview counts as
                        // showing frames again.
                        BaseCameraActivity.this.isFrameAvailable = false;
                        BaseCameraActivity.this.isSurfaceReady = false;
                        break;
                    case 5861: {
                        // go back to continuous focus after a touch focus
                        if (BaseCameraActivity.this.cameraView == null || BaseCameraActivity.this.cameraView.getCameraHolder() == null) {
                            break;
                        }
                        Camera camera = BaseCameraActivity.this.cameraView.getCameraHolder().getCamera();
                        // Nothing changes while the camera is not opened or the preview view is
                        // paused.
                        if (camera == null || BaseCameraActivity.this.cameraView != null && !BaseCameraActivity.this.cameraView.isCameraOpened()
                                || BaseCameraActivity.this.previewView != null && BaseCameraActivity.this.previewView.isPaused()) {
                            break;
                        }
                        try {
                            List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
                            if (supportedFocusModes != null) {
                                Camera.Parameters parameters = camera.getParameters();
                                if (parameters != null) {
                                    // Clears the focus and metering regions set by the last
                                    // setFocusArea, only where the device supports any.
                                    if (parameters.getMaxNumFocusAreas() > 0) {
                                        parameters.setFocusAreas(null);
                                        parameters.setFocusAreas(null);
                                    }
                                    if (parameters.getMaxNumMeteringAreas() > 0) {
                                        parameters.setMeteringAreas(null);
                                    }
                                }
                                // Without continuous-picture support, the auto mode set by the tap
                                // stays, and the cleared areas are not written either, because
                                // setParameters is only reached inside this branch.
                                if (supportedFocusModes.contains("continuous-picture")) {
                                    parameters.setFocusMode("continuous-picture");
                                    Logger.log("Taylor", "setFocusMode : Continuous-picture");
                                    Logger.log("initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
                                    // Any auto-focus still running is cancelled before the mode
                                    // change is written.
                                    camera.cancelAutoFocus();
                                    camera.setParameters(parameters);
                                }
                            }
                        } catch (RuntimeException e) {
                            Logger.log("initializeFocusMode : " + e.toString());
                        }
                        break;
                    }
                    case 5862:
                        // focus timed out
                        if (BaseCameraActivity.this.cameraView == null || BaseCameraActivity.this.cameraView.getCameraHolder() == null
                                || BaseCameraActivity.this.cameraView.getCameraHolder().getCamera() == null
                                || BaseCameraActivity.this.cameraView != null && !BaseCameraActivity.this.cameraView.isCameraOpened()
                                || BaseCameraActivity.this.previewView != null && BaseCameraActivity.this.previewView.isPaused()
                                || !BaseCameraActivity.this.isFocusing) {
                            break;
                        }
                        if (BaseCameraActivity.this.uiHandler != null) {
                            // A pending return to continuous focus is dropped as well, so after a
                            // timed-out focus the camera stays in auto mode until the next restart
                            // is scheduled.
                            BaseCameraActivity.this.uiHandler.removeMessages(5861);
                        }
                        try {
                            BaseCameraActivity.this.isFocusing = false;
                            BaseCameraActivity.this.cameraView.getCameraHolder().getCamera().cancelAutoFocus();
                        } catch (RuntimeException e) {
                            Logger.log("CANCEL_FOCUSING fail e : " + e.toString());
                        }
                        break;
                    case 5863:
                        // Frees cached images when asked through message 5863.
                        ImageCleaner.clean();
                        break;
                    default:
                        break;
                }
            } else {
                // first preview frame arrived
                Logger.log("frame available");
                // The cover fades out on the first frame. This also ends a ratio change that
                // restarted the preview, which leaves the cover up until now.
                BaseCameraActivity.this.isFrameAvailable = true;
                BaseCameraActivity.this.showBlackView(false);
                BaseCameraActivity.this.onFrameAvailable();
            }
            BaseCameraActivity.this.onHandleMessage(message);
        }
    };

    protected boolean isPictureSizing = false;

    /**
     * Receives the end of each autoFocus request. Removing 5862 keeps the timeout from cancelling
     * a focus that has already finished. Success with a locked sensor (the device moved while
     * focusing) unlocks and recalibrates; success otherwise returns to continuous focus in 5 s,
     * and failure does so in 3 s.
     */
    protected Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public void onAutoFocus(final boolean success, final Camera camera) {
            if (BaseCameraActivity.this.uiHandler != null) {
                BaseCameraActivity.this.uiHandler.removeMessages(5862);
            }
            BaseCameraActivity.this.isFocusing = false;
            if (success) {
                if (BaseCameraActivity.this.orientationSensor != null && BaseCameraActivity.this.orientationSensor.isLocked()) {
                    BaseCameraActivity.this.orientationSensor.unlock();
                    BaseCameraActivity.this.orientationSensor.calibrate();
                } else {
                    BaseCameraActivity.this.restartAutoFocusDelayed(5000);
                }
            } else {
                BaseCameraActivity.this.restartAutoFocusDelayed(3000);
            }
            // The camera may call back off the main thread. Result handling, which can show a
            // toast, is moved to the UI thread in that case.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                BaseCameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseCameraActivity.this.onAutoFocusResult(success, camera);
                    }
                });
            } else {
                BaseCameraActivity.this.onAutoFocusResult(success, camera);
            }
        }
    };

    /**
     * Focus-key action: the same request as a tap, at the preview centre, with a 2000 ms timeout.
     * onKeyDown posts it with a 250 ms delay.
     */
    protected Runnable centerFocusRunnable = new Runnable() {
        @Override
        public void run() {
            Camera camera = BaseCameraActivity.this.cameraView.getCameraHolder().getCamera();
            if (camera != null) {
                BaseCameraActivity.this.isFocusing = true;
                // The halving is integer division before the float conversion, so a 1081 px wide
                // view gives 540.
                float centerX = BaseCameraActivity.this.previewView.getWidth() / 2;
                float centerY = BaseCameraActivity.this.previewView.getHeight() / 2;
                int x = (int) centerX;
                int y = (int) centerY;
                BaseCameraActivity.this.focusCircle.showFocus(301, x, y);
                try {
                    camera.cancelAutoFocus();
                    BaseCameraActivity.this.setFocusArea(camera, x, y, 100, false, new Point(BaseCameraActivity.this.previewView.getWidth(), BaseCameraActivity.this.previewView.getHeight()));
                    camera.autoFocus(BaseCameraActivity.this.autoFocusCallback);
                    BaseCameraActivity.this.sendFocusMessage(x, y, 2000);
                } catch (Exception e) {
                    BaseCameraActivity.this.isFocusing = false;
                    try {
                        camera.cancelAutoFocus();
                    } catch (RuntimeException re) {
                    }
                }
            }
        }
    };

    /**
     * Order matters: the sensor must exist before onResume registers it again, picRatio is read
     * after super.onCreate, and pendingActions must exist before the consent listener inspects it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        EeaConsent.updateConsent(this);
        this.orientationSensor = new OrientationSensor((SensorManager) getSystemService(SENSOR_SERVICE));
        this.orientationSensor.register();
        this.orientationSensor.setOnMoveListener(this.sensorListener);
        // The two literals differ, so this test is false and the stored picMode defaults to
        // PIC_FULL's ordinal.
        if ("sub3".equalsIgnoreCase("sub8")) {
            this.picRatio = PictureRatio.values()[this.prefs.getInt("picMode", PictureRatio.PIC_1X1.ordinal())];
        } else {
            this.picRatio = PictureRatio.values()[this.prefs.getInt("picMode", PictureRatio.PIC_FULL.ordinal())];
        }
        // Screens whose full height (navigation bar included) is under 1.7777778 times the width
        // never offer 16:9 and start square, whatever was stored.
        if (!isTallScreen()) {
            this.supports16x9 = false;
            this.picRatio = PictureRatio.PIC_1X1;
        }
        // Converts the swipe distance to pixels from resources, replacing the field's initial 120.
        this.dpSwipeDistance = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);
        Logger.log("e1e1 : " + System.getProperty("os.arch"));
        this.gestureDetector = new GestureDetector(this, new TapGestureListener());
        this.scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());
        Logger.log("e1e1 : convertJPPXtoPX : " + LayoutHelper.getInstance(this).dpToPx(this.dpSwipeDistance) + "convertJPPXtoPX : " + LayoutHelper.getInstance(this).dpToPx(50) + " orig : " + this.dpSwipeDistance);

        // With a single camera the stored id is forced to 0, so a stale id from a preference
        // cannot point at a missing camera.
        cameraCount = Camera.getNumberOfCameras();
        if (cameraCount == 1 && prefsEditor != null) {
            prefsEditor.putInt("cameraId", 0);
            prefsEditor.apply();
        }
        // The queue is built before the listener is set, so a consent answer always finds a stack
        // to inspect.
        initPendingActions();
        // An EEA answer that comes after this goes through the same queue: on top of a first-run
        // action still waiting for the preview, or shown at once when none waits.
        EeaConsent.setListener(new EeaConsent.ConsentListener() {
            @Override
            public void onConsentResult(boolean isEea) {
                // A non-EEA answer leaves the queue as it is.
                if (isEea && BaseCameraActivity.this.pendingActions.isEmpty()) {
                    BaseCameraActivity.this.handleEeaConsent(true);
                } else if (isEea) {
                    // Rebuilding replaces the stack: it drops what was queued, re-adds the hint if
                    // its preference is still unset, and adds the consent action again.
                    BaseCameraActivity.this.initPendingActions();
                }
            }

            @Override
            public void onConsentFailed() {
            }
        });
    }

    /**
     * Subclasses call this with their layout to bind the shared views. layout_touch, the setting
     * label, the ratio button and the switch button are used without a null check, so the layout
     * must contain them; btn_setting may be absent.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        blackView = findViewById(R.id.iv_black);
        this.touchLayout = findViewById(R.id.layout_touch);
        // Every touch on this layer reaches onTouch, which feeds the focus and zoom detectors.
        this.touchLayout.setOnTouchListener(this);

        focusCircle = (FocusCirclularView) findViewById(R.id.focus_view);

        settingButton = (ScaleLinearLayout) findViewById(R.id.btn_setting);
        settingIcon = (RotateImageView) findViewById(R.id.iv_setting);
        settingLabel = (TextView) findViewById(R.id.tv_setting);
        settingLabel.setTypeface(Fonts.filterFont);

        if (settingButton != null) {
            // onClickView handles these ids by switching on view.getId().
            settingButton.setOnClickListener(this);
        }

        ratioButton = (ScaleRotateImageView) findViewById(R.id.btn_switch_ratio);
        ratioButton.setOnClickListener(this);

        switchCamButton = (ScaleRotateImageView) findViewById(R.id.btn_switch_cam);
        switchCamButton.setOnClickListener(this);

        // A single camera leaves nothing to switch to.
        if (cameraCount == 1) {
            switchCamButton.setEnabled(false);
        }
    }

    /**
     * Computes the final preview size for the current ratio, lays out the preview, then checks
     * camera permission with request code 3. Without the permission, ratio setup waits until
     * onPermissionsGranted(3).
     */
    @Override
    protected void onInitLayout() {
        Logger.trace();
        this.finalWidth = AppConfig.screenSize.x;
        this.finalHeight = (int) (AppConfig.screenSize.x * (this.picRatio == PictureRatio.PIC_FULL ? 1.77777777777778d : this.picRatio == PictureRatio.PIC_4X3 ? 1.33333333333333d : 1.0d));
        // The product is truncated before this check: 1080 × 1.33333333333333 becomes 1439 and is
        // raised to 1440, and 720 wide gives 959 and then 960.
        if (this.finalHeight % 2 == 1) {
            this.finalHeight++;
        }
        // The height passed here includes the navigation bar, unlike the screen height used in the
        // ratio-change paths.
        adjustLayout(this.finalHeight, this.finalWidth, true, AppConfig.screenSize.x, getFullScreenHeight());

        // permission check for camera.
        if (checkPermissions(new String[]{"android.permission.CAMERA"}, 3) == ActivityHost.PermissionResult.ALL_GRANTED) {
            // Geotagging stays on only with coarse location granted and the network provider
            // enabled. Otherwise both the preference and AppConfig.isGeoTag are turned off.
            if (AppConfig.isGeoTag) {
                if (hasPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"})) {
                    LocationManager locationManager = (LocationManager) getSystemService("location");
                    if (locationManager.isProviderEnabled("network")) {
                        this.locationService = new LocationService(this);
                        this.locationService.init();
                        this.locationService.requestLocation();
                    } else {
                        this.prefsEditor.putBoolean("isGeoTag", false).apply();
                        AppConfig.isGeoTag = false;
                    }
                } else {
                    this.prefsEditor.putBoolean("isGeoTag", false).apply();
                    AppConfig.isGeoTag = false;
                }
            }
            // Runs only once camera permission is granted. It also starts the first-run prompt
            // queue.
            setupPreviewRatio();
        }
    }

    /**
     * Applies the ratio to the preview view's maximum screen-size ratio and runs one pending
     * prompt. Called from onInitLayout or onPermissionsGranted once the camera permission is
     * granted.
     */
    protected void setupPreviewRatio() {
        // Runs 200 ms later, after configureCameraParameters may have recomputed supports16x9. It
        // goes through setPicRatio, so the PIC_1X1 fallback is also saved for the current camera.
        this.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!BaseCameraActivity.this.supports16x9 && BaseCameraActivity.this.picRatio == PictureRatio.PIC_FULL) {
                    BaseCameraActivity.this.setPicRatio(PictureRatio.PIC_1X1);
                }
            }
        }, 200L);
        // When PIC_FULL is stored but 16:9 is unsupported, no ratio is set here and the delayed
        // fallback takes over. Values: PIC_FULL uses the full height over finalHeight, PIC_1X1
        // uses 0 and PIC_4X3 uses 1.
        if (this.supports16x9 || this.picRatio != PictureRatio.PIC_FULL) {
            if (this.picRatio == PictureRatio.PIC_FULL) {
                this.previewView.setMaxScreenSizeRatio(getPreviewRatio());
            } else if (this.picRatio == PictureRatio.PIC_1X1) {
                this.previewView.setMaxScreenSizeRatio(0.0f);
            } else {
                this.previewView.setMaxScreenSizeRatio(1.0f);
            }
        }
        // Runs only one action per call; the next one waits for another trigger, such as the agree
        // button.
        if (this.pendingActions != null && this.pendingActions.size() > 0) {
            this.pendingActions.pop().run();
        }
    }

    /**
     * Touches count only after configureCameraParameters has finished. The scale detector sees
     * every event, while taps and flings are read only from single-finger events outside a pinch.
     * Returning true keeps the rest of the gesture coming, and a detector exception ends it with
     * false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.scaleDetector != null && this.gestureDetector != null) {
            if (!this.isCameraReady) {
                return false;
            }
            try {
                this.scaleDetector.onTouchEvent(motionEvent);
                if (motionEvent.getPointerCount() <= 1 && !this.isScaling) {
                    this.gestureDetector.onTouchEvent(motionEvent);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Focuses at a point in preview coordinates; onTapFocus uses it when a focus is pending. It
     * calls onFocusStarted at the end even when the request threw.
     */
    private void focusAt(float x, float y) {
        if (this.cameraView != null && this.focusCircle != null) {
            if (this.previewView == null) {
                return;
            }
            if (this.cameraView.getCameraHolder() == null) {
                return;
            }
            Camera camera = this.cameraView.getCameraHolder().getCamera();
            if (camera == null) {
                return;
            }
            try {
                // A failure to cancel does not stop the new request.
                camera.cancelAutoFocus();
            } catch (RuntimeException e) {
            }
            float centerX = this.previewView.getWidth() / 2;
            float centerY = this.previewView.getHeight() / 2;
            // The negated test also catches NaN, which fails x >= 0, so NaN falls back to the
            // centre as well.
            if (!(x >= 0.0f) || !(y >= 0.0f)) {
                x = centerX;
                y = centerY;
            }
            int focusX = (int) x;
            int focusY = (int) y;
            this.focusCircle.showFocus(301, focusX, focusY);
            try {
                setFocusArea(camera, focusX, focusY, 100, false, new Point(this.previewView.getWidth(), this.previewView.getHeight()));
                camera.autoFocus(this.autoFocusCallback);
                sendFocusMessage(focusX, focusY, 2000);
            } catch (Exception e) {
                try {
                    camera.cancelAutoFocus();
                } catch (RuntimeException re) {
                }
            }
            onFocusStarted();
        }
    }

    /**
     * Changes the mode through the camera holder only when the holder lists it as supported.
     * Unsupported modes and errors leave the current mode.
     */
    protected boolean setFocusMode(String focusMode) {
        Logger.log("Taylor", "SET FOCUS MODE : " + focusMode);
        if (this.cameraView != null && this.cameraView.getCameraHolder() != null) {
            try {
                List<String> focusArr = this.cameraView.getCameraHolder().getSupportedFocusModes();
                if (focusArr != null && focusArr.contains(focusMode)) {
                    this.cameraView.getCameraHolder().setFocusMode(focusMode);
                }
            } catch (Exception e) {
                Logger.log("Taylor", "Can't set focus mode : " + focusMode + " cause by " + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Three paths. A pending focus goes to focusAt. An active focus returns false, so the tap is
     * not consumed. Otherwise a full request runs at the tap point with a 2500 ms timeout. The
     * mode is switched to auto first, even on the path that returns false.
     */
    protected boolean onTapFocus(MotionEvent event) {
        setFocusMode("auto");
        if (this.isFocusPending) {
            this.isFocusDeferred = true;
            focusAt(event.getX(), event.getY());
        } else if (this.isFocusing) {
            return false;
        } else {
            Camera camera = this.cameraView.getCameraHolder().getCamera();
            if (camera != null) {
                this.isFocusing = true;
                float x;
                float y;
                if (this.picRatio == PictureRatio.PIC_1X1) {
                    // square preview is centered inside the 4:3 area
                    int diff = (((int) (AppConfig.screenSize.x * 1.33333333333333d)) - this.finalHeight) / 2;
                    x = event.getX();
                    // Example on a 1080 px screen in square mode: diff = (1439 − 1080) / 2 = 179,
                    // so a tap at y = 500 focuses at y = 321.
                    y = event.getY() - diff;
                } else {
                    x = event.getX();
                    y = event.getY();
                }
                this.focusCircle.showFocus(301, (int) x, (int) y);
                try {
                    camera.cancelAutoFocus();
                    setFocusArea(camera, (int) x, (int) y, 100, false, new Point(this.previewView.getWidth(), this.previewView.getHeight()));
                    camera.autoFocus(this.autoFocusCallback);
                    sendFocusMessage((int) x, (int) y, 2500);
                } catch (Exception ex) {
                    this.isFocusing = false;
                    try {
                        camera.cancelAutoFocus();
                    } catch (RuntimeException re) {
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns false when the application is not a BaseApplication, so the surface-changed message
     * then takes the preview-start path.
     */
    protected boolean resumePreviewIfReturned() {
        if (getApplication() == null || !(getApplication() instanceof BaseApplication)) {
            return false;
        }
        if (((BaseApplication) getApplication()).getAppStatus() == BaseApplication.AppStatus.RETURNED_TO_FOREGROUND && this.previewView != null && this.previewView.isPaused()) {
            this.previewView.resumeRendering();
            return true;
        }
        Logger.log("showblack onsurfacechanged " + ((BaseApplication) getApplication()).getAppStatus() + " " + getLocalClassName() + " " + (this.cameraView != null && this.cameraView.isOpening()));
        if (this.cameraView == null || !this.cameraView.isOpening()) {
            return false;
        }
        return true;
    }

    /**
     * If the camera is not open yet, onPreviewStarted fires only when startPreview reports
     * success; if it is already open, onPreviewStarted fires at once. Exceptions are logged and
     * not rethrown.
     */
    protected void startPreviewOnSurfaceChanged() {
        Logger.log("comm setup SURFACE_CHANGED " + (this.cameraView != null) + ((BaseApplication) getApplication()).getAppStatus());
        if (this.cameraView != null) {
            Logger.log("comm setup SURFACE_CHANGED3333 " + this.cameraView.isCameraOpened());
            if (!this.cameraView.isCameraOpened()) {
                try {
                    Logger.log("comm setup ONSURFACECHANGED2");
                    if (this.cameraView.startPreview()) {
                        Logger.log("comm start preview setup SURFACE_CHANGED");
                        onPreviewStarted();
                    }
                } catch (Exception e) {
                    Logger.log(e.getLocalizedMessage());
                }
            } else {
                try {
                    Logger.log("comm setup ONSURFACECHANGED444");
                    onPreviewStarted();
                } catch (Exception e) {
                    Logger.log(e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Reopens the camera id the holder last used whenever the activity becomes visible; onStop
     * stops it again. Any exception is printed and ignored.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            this.cameraView.setCameraId(this.cameraView.getCameraHolder().getCameraId());
            this.cameraView.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log("activity cycle : onStart ");
    }

    @Override
    protected void onRefreshRequested() {
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeDelay = 400L;
        Logger.log("activity cycle : onResume");
        // Clears the focusing and input-lock flags so that taps and clicks are accepted after a
        // return.
        resetFocusState();
        registerOrientationSensor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensor events stop while paused, and onResume registers the sensor again.
        unregisterOrientationSensor();
    }

    protected void registerOrientationSensor() {
        if (this.orientationSensor != null) {
            this.orientationSensor.register();
        }
    }

    protected void unregisterOrientationSensor() {
        if (this.orientationSensor != null) {
            this.orientationSensor.unregister();
        }
    }

    protected void resetFocusState() {
        this.isFocusing = false;
        this.isInputLocked = false;
    }

    @Override
    protected void onStoragePathReset() {
        super.onStoragePathReset();
        if (this.settingFragment != null) {
            // Passing null sends the reset path to an open settings screen.
            this.settingFragment.setImageSavePath(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            this.cameraView.stopCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log("activity cycle : onStop ");
    }

    /**
     * Request 9102 is the overlay settings screen opened from the settings permission dialog. The
     * grant is read back from Settings.canDrawOverlays, which exists from API 23, so older
     * versions report false. It reaches the settings fragment only while one exists; otherwise the
     * code falls through to the general branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.settingFragment != null && requestCode == 9102) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getApplicationContext())) {
                forwardResult(requestCode, true);
            } else {
                forwardResult(requestCode, false);
            }
        } else {
            // Request 9 is the location settings result. OK re-requests a location and turns
            // geotagging on, cancel turns it off, and any other result code changes nothing.
            if (requestCode == 9) {
                switch (resultCode) {
                    case RESULT_OK:
                        if (this.locationService != null) {
                            this.locationService.requestLocation();
                        }
                        this.prefsEditor.putBoolean("isGeoTag", true).apply();
                        AppConfig.isGeoTag = true;
                        break;
                    case RESULT_CANCELED:
                        this.prefsEditor.putBoolean("isGeoTag", false).apply();
                        AppConfig.isGeoTag = false;
                        break;
                    default:
                        break;
                }
            }
            // Every result except a handled 9102 also goes on to the settings fragment.
            if (this.settingFragment != null) {
                this.settingFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Posts the switch so it runs after the click returns, and holds isSwitchingCamera for 2500
     * ms. The target camera's stored ratio is applied with the switch, and its id is saved for the
     * next start.
     */
    protected void switchCamera() {
        if (this.uiHandler != null) {
            this.isSwitchingCamera = true;
            this.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseCameraActivity.this.isSwitchingCamera = false;
                }
            }, 2500L);

            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (BaseCameraActivity.this.cameraView != null && BaseCameraActivity.this.cameraView.getCameraHolder().getNumberOfCameras() > 1) {
                        int numberOfCameras = BaseCameraActivity.this.cameraView.getCameraHolder().getNumberOfCameras();
                        if (numberOfCameras > 0) {
                            // The next id wraps around: with 2 cameras, id 1 becomes 0.
                            int cameraID = (BaseCameraActivity.this.cameraView.getCameraHolder().getCameraId() + 1) % numberOfCameras;

                            Logger.log("quinn switchcamera start ");
                            try {
                                // The ratio comes from the target camera's preference. Leaving the
                                // front camera reads rearPicMode (default PIC_FULL), and leaving
                                // the rear camera reads frontPicMode (default PIC_4X3).
                                if (BaseCameraActivity.this.cameraView.getCameraHolder().isFrontCamera()) {
                                    if ("sub3".equalsIgnoreCase("sub8")) {
                                        BaseCameraActivity.this.switchPicRatioForCamera(PictureRatio.values()[BaseCameraActivity.this.prefs.getInt("rearPicMode", PictureRatio.PIC_1X1.ordinal())], cameraID, true);
                                    } else {
                                        BaseCameraActivity.this.switchPicRatioForCamera(PictureRatio.values()[BaseCameraActivity.this.prefs.getInt("rearPicMode", PictureRatio.PIC_FULL.ordinal())], cameraID, true);
                                    }
                                } else {
                                    BaseCameraActivity.this.switchPicRatioForCamera(PictureRatio.values()[BaseCameraActivity.this.prefs.getInt("frontPicMode", PictureRatio.PIC_4X3.ordinal())], cameraID, true);
                                }
                            } catch (Exception e) {
                                Logger.log(e.getLocalizedMessage());
                                BaseCameraActivity.this.onCameraFailed(e.getLocalizedMessage());
                                return;
                            }

                            Logger.log("quinn switchcamera end " + cameraID);
                            // The saved id is what onCreate and later starts see.
                            if (BaseCameraActivity.this.prefsEditor != null) {
                                BaseCameraActivity.this.prefsEditor.putInt("cameraId", cameraID);
                                BaseCameraActivity.this.prefsEditor.apply();
                            }
                            BaseCameraActivity.this.onCameraSwitched();
                            Logger.log("quinn switchcamera child end ");
                        }
                    }
                }
            });
        }
    }

    /**
     * Attaches either the settings fragment or a new guide fragment, chosen by tag. Commits run
     * immediately and are allowed after the state is saved, so the fragment is attached before the
     * shown flag is set.
     */
    protected void showFragment(String tag, boolean animate) {
        if (this.fragmentManager == null) {
            this.fragmentManager = getSupportFragmentManager();
        }
        this.fragmentTransaction = this.fragmentManager.beginTransaction();
        switch (tag) {
            case "frag_setting_new": {
                if (this.settingFragment == null) {
                    this.settingFragment = new SettingFragment();
                }
                // Matches on the runtime class name and then casts, so any class whose name
                // contains that name must really be that type.
                if (getLocalClassName().contains(ActivityCameraInternal.class.getSimpleName())) {
                    if (((ActivityCameraInternal) this).getCaptureMode() == ActivityCameraInternal.CaptureMode.CAMERA) {
                        this.settingFragment.setMode(SettingFragment.ModeType.CAMERA);
                    } else {
                        this.settingFragment.setMode(SettingFragment.ModeType.VIDEO);
                    }
                } else {
                    this.settingFragment.setMode(SettingFragment.ModeType.CAMERA);
                }
                this.settingFragment.setPermissionCallback(new SettingFragment.PermissionCallback() {
                    @Override
                    public void requestPermissions(String[] permissions, int requestCode) {
                        // Only the overlay permission gets the custom dialog, because Android
                        // grants it on a system settings screen; that screen's result returns as
                        // request 9102 in onActivityResult.
                        if (permissions != null && permissions.length > 0 && permissions[0].equals("android.permission.SYSTEM_ALERT_WINDOW")) {
                            String[] overlayPermissions = {"android.permission.SYSTEM_ALERT_WINDOW"};
                            BaseCameraActivity.this.overlayPermissionDialog = new PermissionDialog(BaseCameraActivity.this, overlayPermissions, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    BaseCameraActivity.this.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                            Uri.parse("package:" + BaseCameraActivity.this.getPackageName())), 9102);
                                    if (BaseCameraActivity.this.overlayPermissionDialog != null) {
                                        BaseCameraActivity.this.overlayPermissionDialog.dismiss();
                                    }
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (BaseCameraActivity.this.overlayPermissionDialog != null) {
                                        BaseCameraActivity.this.overlayPermissionDialog.dismiss();
                                    }
                                }
                            });
                            BaseCameraActivity.this.overlayPermissionDialog.setType(BaseCameraActivity.this.getDialogStyle());
                            BaseCameraActivity.this.overlayPermissionDialog.show();
                        } else {
                            BaseCameraActivity.this.requestAppPermissions(permissions, requestCode);
                        }
                    }
                });
                this.settingFragment.setChangeListener(new SettingFragment.OnSettingChangeListener() {
                    @Override
                    public void onSettingChanged() {
                        // recompute the picture size off the main thread
                        io.reactivex.Observable.create(new ObservableOnSubscribe<Object>() {
                            @Override
                            public void subscribe(ObservableEmitter<Object> emitter) {
                                // updatePictureSize guards itself with isPictureSizing, so a
                                // change that arrives while one is running is skipped rather than
                                // queued.
                                BaseCameraActivity.this.updatePictureSize();
                            }
                        }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
                    }
                });
                this.fragmentTransaction.replace(R.id.ly_fragment_setting, this.settingFragment, tag);
                this.fragmentTransaction.commitNowAllowingStateLoss();
                // Back handling reads this flag and clears it when it animates the settings out.
                this.isSettingShown = true;
                break;
            }
            case "frag_guide": {
                if (this.guideFragment != null) {
                    this.guideFragment = null;
                }
                // A new fragment each time, so the listener and guide type below belong to this
                // showing only.
                this.guideFragment = new GuideFragment();
                final RelativeLayout guideLayout = (RelativeLayout) findViewById(R.id.ly_fragment_guide_camera);
                this.guideFragment.setOnGuideListener(new GuideFragment.OnGuideListener() {
                    @Override
                    public void onGuideFinished(boolean confirmed) {
                        if (BaseCameraActivity.this.guideFragment != null) {
                            // The switch-filter guide stays attached and its layout stays visible;
                            // only showSwitchFilterGuide flips, so the next default guide is
                            // show-filter. The other two types clear the field and hide the
                            // layout.
                            if (BaseCameraActivity.this.guideFragment.getGuideType() == GuideFragment.GuideType.CAMERA_SWITCH_FILTER) {
                                BaseCameraActivity.this.showSwitchFilterGuide = false;
                                BaseCameraActivity.this.guideFragment.setActive(false);
                                if (confirmed) {
                                    BaseCameraActivity.this.onGuideStateChanged(GuideFragment.GuideType.CAMERA_SWITCH_FILTER);
                                }
                            } else if (BaseCameraActivity.this.guideFragment.getGuideType() == GuideFragment.GuideType.CAMERA_SHOW_FILTER) {
                                BaseCameraActivity.this.guideFragment.setActive(false);
                                BaseCameraActivity.this.guideFragment = null;
                                guideLayout.setVisibility(View.GONE);
                                if (confirmed) {
                                    BaseCameraActivity.this.onGuideStateChanged(GuideFragment.GuideType.CAMERA_SHOW_FILTER);
                                } else {
                                    // A declined show-filter guide is reported as NONE, while a
                                    // declined change-camera guide reports nothing.
                                    BaseCameraActivity.this.onGuideStateChanged(GuideFragment.GuideType.NONE);
                                }
                            } else if (BaseCameraActivity.this.guideFragment.getGuideType() == GuideFragment.GuideType.CAMERA_CHANGE_CAMERA) {
                                BaseCameraActivity.this.guideFragment.setActive(false);
                                BaseCameraActivity.this.guideFragment = null;
                                guideLayout.setVisibility(View.GONE);
                                if (confirmed) {
                                    BaseCameraActivity.this.onGuideStateChanged(GuideFragment.GuideType.CAMERA_CHANGE_CAMERA);
                                }
                            }
                        } else {
                            guideLayout.setVisibility(View.GONE);
                        }
                    }
                });
                // An explicit guideType wins over the default choice.
                if (this.guideType == null) {
                    this.guideFragment.setGuideType(this.showSwitchFilterGuide ? GuideFragment.GuideType.CAMERA_SWITCH_FILTER
                            : GuideFragment.GuideType.CAMERA_SHOW_FILTER);
                } else {
                    this.guideFragment.setGuideType(this.guideType);
                }
                // Without the guide container nothing is attached and isGuideShown stays as it
                // was.
                if (guideLayout != null) {
                    guideLayout.setVisibility(View.VISIBLE);
                    this.fragmentManager.beginTransaction()
                            .replace(R.id.ly_fragment_guide_camera, this.guideFragment, tag)
                            .commitNowAllowingStateLoss();
                    this.isGuideShown = true;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Requests 9, 13 and the overlay permission (9102) reach the settings fragment.
     */
    private void forwardResult(int requestCode, boolean grant) {
        if (this.settingFragment != null && (requestCode == 9 || requestCode == 13 || requestCode == 9102)) {
            this.settingFragment.onPermissionResult(requestCode, grant);
        }
    }

    /**
     * Gates run in order: the input lock blocks everything, a running picture-size update blocks
     * only the shutter id, and then the subclass hook isInputBlocked. Ids not listed here do
     * nothing in this method.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(View view) {
        if (this.isInputLocked) {
            return;
        }
        if (this.isPictureSizing && view.getId() == R.id.btn_shot) {
            return;
        }
        if (isInputBlocked()) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_agree:
                // The consent view closes first, then the next queued prompt (normally the preview
                // hint) pops. The analytics event records the EEA flag and consent status, and
                // logging failures are only printed.
                handleEeaConsent(false);
                if (this.pendingActions.size() > 0) {
                    this.pendingActions.pop().run();
                }
                try {
                    Answers.getInstance().logCustom(new CustomEvent("GDPR_Accept").putCustomAttribute("isEEA", EeaConsent.isEea() + "/" + EeaConsent.getConsentStatus()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.btn_setting:
                if (this.isSettingEnabled) {
                    showFragment("frag_setting_new", false);
                }
                break;
            case R.id.btn_switch_cam:
                if (this.cameraView == null) {
                    return;
                }
                // The cover goes up before the switch; the first-frame message fades it later.
                if (!this.isSwitchingCamera) {
                    showBlackView(true);
                    switchCamera();
                }
                break;
            case R.id.btn_switch_ratio:
                if (this.cameraView == null) {
                    return;
                }
                // A visible cover means a switch or ratio change is still in progress, so ratio
                // clicks wait until it clears.
                if (this.blackView != null && this.blackView.getVisibility() == View.VISIBLE) {
                    return;
                }
                switchRatio();
                break;
            default:
                break;
        }
    }

    protected void switchRatio() {
        if (this.ratioButton == null) {
            return;
        }
    }

    /**
     * Reads the holder's capability lists once, then writes zoom, focus mode, flash, preview and
     * picture size, and display orientation, and finally marks the camera ready for touch. It may
     * run off the main thread, which is why the flash callback is posted. The early returns leave
     * isCameraReady as it was.
     */
    @SuppressLint("NewApi")
    public void configureCameraParameters() {
        if (this.cameraView == null) {
            return;
        }
        if (this.cameraView.getCameraHolder() == null) {
            return;
        }
        Logger.log("quinn ready camera start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
        List<Camera.Size> previewSizes = this.cameraView.getCameraHolder().getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = this.cameraView.getCameraHolder().getSupportedPictureSizes();
        int cameraId = this.cameraView.getCameraHolder().getCameraId();
        boolean zoomSupported = this.cameraView.getCameraHolder().isZoomSupported();
        List<String> focusModes = this.cameraView.getCameraHolder().getSupportedFocusModes();
        final List<String> flashModes = this.cameraView.getCameraHolder().getSupportedFlashModes();
        if (this.cachedWidth == 0) {
            this.cachedWidth = AppConfig.screenSize.x;
        }
        // Zoom is only handled for the rear camera; an index of 0 matches the zoom 0 written
        // further down.
        if (zoomSupported && !this.cameraView.getCameraHolder().isFrontCamera()) {
            this.isZoomReset = true;
            try {
                this.maxZoom = this.cameraView.getCameraHolder().getMaxZoom();
            } catch (Exception ex) {
            }
            if (this.maxZoom != 0) {
                this.isZoomSupported = true;
                this.zoomLevelF = 1.0f;
                this.zoomIndex = 0;
            }
        } else {
            this.isZoomReset = false;
        }

        // Sets focus mode only for camera id 0. Preference order: continuous-picture, then auto,
        // then infinity.
        if (focusModes != null && cameraId == 0) {
            try {
                Camera camera = this.cameraView.getCameraHolder().getCamera();
                if (camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters != null) {
                        if (focusModes.contains("continuous-picture")) {
                            parameters.setFocusMode("continuous-picture");
                            camera.setParameters(parameters);
                            Logger.log("Taylor", "Set Camera Mode : Continuous-picture");
                        } else if (focusModes.contains("auto")) {
                            parameters.setFocusMode("auto");
                            camera.setParameters(parameters);
                            Logger.log("Taylor", "Set Camera Mode : Auto");
                        } else if (focusModes.contains("infinity")) {
                            parameters.setFocusMode("infinity");
                            camera.setParameters(parameters);
                            Logger.log("Taylor", "set camera param : infinity");
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.log("Taylor", "Can't init focus Mode");
                ex.printStackTrace();
            }
        }
        // Each camera has its own flash preference. A stored mode is applied only if this camera
        // lists it.
        this.flashMode = this.prefs.getString("flash_" + cameraId, "off");
        try {
            if (flashModes != null) {
                Logger.log("FLASH_MODE  : " + this.flashMode + " - " + flashModes);
                if (flashModes.contains(this.flashMode)) {
                    this.cameraView.getCameraHolder().setFlashMode(this.flashMode);
                }
            }
            // Hands the list and stored mode to the subclass on the UI thread, even when the list
            // is null or the mode was not applied.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseCameraActivity.this.onFlashModesReady(flashModes, BaseCameraActivity.this.flashMode);
                }
            });
        } catch (Exception e) {
            Logger.log("casey e: " + e.toString());
        }
        Camera camera = this.cameraView.getCameraHolder().getCamera();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // Any failure to turn off the shutter sound is ignored.
                camera.enableShutterSound(false);
            } catch (Exception ex) {
            }
        }
        int screenWidth = AppConfig.screenSize.x;
        int screenHeight = AppConfig.screenSize.y;
        // In portrait the two values are swapped, so screenWidth holds the long side like the
        // camera's landscape sizes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int swap = screenHeight;
            screenHeight = screenWidth;
            screenWidth = swap;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Recomputed for the camera now open; the delayed fallback in setupPreviewRatio reads it.
        this.supports16x9 = supportsWideRatio(previewSizes);
        Logger.log("Morgan Support 16x9 ratio ? : " + this.supports16x9 + ", cameraID : " + this.cameraView.getCameraHolder().getCameraId());
        // The preview ratio follows picRatio: PIC_FULL asks for 16:9, the other two ask for 4:3.
        Camera.Size bestPreviewSize = findPreviewSize(previewSizes, screenWidth, screenHeight, this.picRatio);
        Logger.log("!!! Morgan프리" + bestPreviewSize.width + " - " + bestPreviewSize.height);
        int width = bestPreviewSize.width;
        int height = bestPreviewSize.height;
        parameters.setPreviewSize(width, height);
        Logger.log("PreviewSize get check : " + parameters.getPreviewSize().width + " x " + parameters.getPreviewSize().height);
        this.previewHeight = bestPreviewSize.height;
        this.previewWidth = bestPreviewSize.width;

        try {
            // Picture width is capped at the smaller of the two engine limits; a 0 cap becomes
            // 3000 inside findPictureSize.
            int maxSize = Math.min(EngineConfig.maxPictureSize, EngineConfig.maxTextureSize);
            this.pictureSize = findPictureSize(pictureSizes, this.picRatio == PictureRatio.PIC_FULL ? 1.77777777777778d : 1.33333333333333d, maxSize);
            Logger.log("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + maxSize + " RESIZE_SIZE : " + EngineConfig.resizeSize + " !!!! 사진 " + this.pictureSize.width + " - " + this.pictureSize.height);
            parameters.setPictureSize(this.pictureSize.width, this.pictureSize.height);
            // checkMemory sets AppConfig.isMemoryLow for the chosen size; its return value is only
            // logged here.
            Logger.log("check memory : " + checkMemory(this.pictureSize.width, this.pictureSize.height, 4));
        } catch (Exception ex) {
            Logger.log("set picture param error : " + ex.getLocalizedMessage());
        }

        try {
            if (this.isZoomReset) {
                parameters.setZoom(0);
            }
        } catch (Exception e) {
        }
        // If the camera rejects the parameters, preview width and height are swapped and written
        // once more. A second rejection is not caught, so it leaves the method and isCameraReady
        // stays unset.
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            parameters.setPreviewSize(height, width);
            camera.setParameters(parameters);
        }
        try {
            // These fill shared capture info in AppConfig. The iso and aperture keys are
            // vendor-specific, and get returns null where a device has no such key.
            AppConfig.focalLength = parameters.getFocalLength();
            AppConfig.whiteBalance = parameters.getWhiteBalance();
            AppConfig.isoSpeed = parameters.get("iso");
            AppConfig.fNumber = parameters.get("aperture");
            Logger.log("camera para info " + AppConfig.focalLength + " " + AppConfig.whiteBalance + " " + AppConfig.isoSpeed + " " + AppConfig.fNumber);
        } catch (Exception e) {
        }
        try {
            Display display = getWindowManager().getDefaultDisplay();
            // Display orientation follows the display rotation: rotations 0 and 270 both map to
            // 180, rotation 90 maps to 0 and rotation 180 maps to 270.
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    camera.setDisplayOrientation(180);
                    break;
                case Surface.ROTATION_90:
                    camera.setDisplayOrientation(0);
                    break;
                case Surface.ROTATION_180:
                    camera.setDisplayOrientation(270);
                    break;
                case Surface.ROTATION_270:
                    camera.setDisplayOrientation(180);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // From here on onTouch accepts touches.
        this.isCameraReady = true;
        Logger.log("quinn ready camera end ");
    }

    /**
     * Recomputes only the picture size for the current ratio and quality and writes it to the
     * camera. isPictureSizing guards against re-entry and, while set, blocks the shutter button in
     * onClickView. When called from a settings change it runs on an RxJava computation thread.
     */
    protected void updatePictureSize() {
        if (this.isPictureSizing) {
            return;
        }
        this.isPictureSizing = true;
        Camera camera;
        List<Camera.Size> pictures;
        Camera.Parameters parameters;
        try {
            camera = this.cameraView.getCameraHolder().getCamera();
            pictures = this.cameraView.getCameraHolder().getSupportedPictureSizes();
            parameters = camera.getParameters();
        } catch (Exception e) {
            this.isPictureSizing = false;
            return;
        }
        // Only PIC_FULL asks for 16:9; square and 4:3 share the 4:3 picture sizes.
        double ratio = this.picRatio == PictureRatio.PIC_FULL ? 1.77777777777778d : 1.33333333333333d;
        try {
            int maxSize = Math.min(EngineConfig.maxPictureSize, EngineConfig.maxTextureSize);
            this.pictureSize = findPictureSize(pictures, ratio, maxSize);
            Logger.log("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + maxSize + " RESIZE_SIZE : " + EngineConfig.resizeSize + " !!!! 사진 " + this.pictureSize.width + " - " + this.pictureSize.height);
            parameters.setPictureSize(this.pictureSize.width, this.pictureSize.height);
        } catch (Exception ex) {
            Logger.log("set picture param error : " + ex.getLocalizedMessage());
        }
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
        }
        this.isPictureSizing = false;
    }

    /**
     * Size in KiB of one frame at bytesPerPixel, compared with three times against the
     * heap limit. 4000x3000 at 4 bytes is 46875 KiB, times 3 is 140625 KiB. Against a 262144 KiB
     * heap that stays below, so AppConfig.isMemoryLow becomes false and the method returns true.
     * The result is always the opposite of the flag it sets.
     */
    protected boolean checkMemory(long width, long height, int bytesPerPixel) {
        long size = width * height * bytesPerPixel / 1024L;
        // The ceiling is the VM's maxMemory in KiB, not the memory currently free.
        int memSize = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        boolean fitsInMemory = false;
        if (3L * size >= memSize) {
            AppConfig.isMemoryLow = true;
        } else {
            AppConfig.isMemoryLow = false;
            fitsInMemory = true;
        }
        Logger.log("check memory : " + size + " : " + memSize + " isOnlyMute : " + AppConfig.isMemoryLow + " " + width + " " + height);
        return fitsInMemory;
    }

    /**
     * Returns a preview size with the exact ratio for mode, preferring the smallest size above the
     * device's performance limit. If none exceeds the limit, it takes the largest size within it;
     * it returns null when no size matches. Only sizes, the limit and mode decide the result.
     */
    protected Camera.Size findPreviewSize(List<Camera.Size> sizes, int w, int h, PictureRatio mode) {
        Camera.Size result = null;
        if (sizes == null) {
            return null;
        }

        // Limits by performance level: 3 and above allow 1440x1080, 2 allows 1280x960, and lower
        // levels allow 960x720.
        int level = DeviceInfo.getPerformanceLevel();
        int maxWidth = 960;
        int maxHeight;
        if (level >= 3) {
            maxWidth = 1440;
            maxHeight = 1080;
        } else if (level == 2) {
            maxHeight = 960;
            maxWidth = 1280;
        } else {
            maxHeight = 720;
        }

        // smallest size with the right ratio above the limit
        for (Camera.Size s : sizes) {
            // A size is skipped only when both of its sides fit; exceeding either side keeps it.
            if (maxWidth >= s.width && maxHeight >= s.height) {
                continue;
            }
            // Ratio uses exact integer math, 16*h == 9*w for PIC_FULL and 4*h == 3*w otherwise.
            // Example at level 2 with 1280x960, 1600x1200 and 2048x1536: the first fits the limit
            // and is skipped, and the smaller of the rest, 1600x1200, is kept.
            if ((mode == PictureRatio.PIC_FULL ? 16 : 4) * s.height == (mode == PictureRatio.PIC_FULL ? 9 : 3) * s.width && (result == null || result.width * result.height > s.width * s.height)) {
                result = s;
            }
        }

        // otherwise the largest size with the right ratio within the limit
        if (result == null) {
            for (Camera.Size s : sizes) {
                if (maxWidth >= s.width && maxHeight >= s.height && (mode == PictureRatio.PIC_FULL ? 16 : 4) * s.height == (mode == PictureRatio.PIC_FULL ? 9 : 3) * s.width && (result == null || result.width * result.height < s.width * s.height)) {
                    result = s;
                }
            }
        }

        // Null when no size has the exact ratio.
        return result;
    }

    /**
     * Chooses a picture size near targetRatio under the width cap, then adjusts the pick by
     * quality level. The steps are: a list in camera order, a pick by quality, a retry for a pick
     * smaller than the preview, and a closest-height fallback when nothing matched the ratio.
     */
    private Camera.Size findPictureSize(List<Camera.Size> sizes, double targetRatio, int maxPicSize) {
        if (sizes == null) {
            return null;
        }
        // A cap of 0 means no engine limit is known, so 3000 is used instead.
        if (maxPicSize == 0) {
            maxPicSize = 3000;
        }
        Display display = getWindowManager().getDefaultDisplay();
        // The shorter display side; it is used only by the closest-height fallback.
        int targetHeight = Math.min(display.getHeight(), display.getWidth());
        if (targetHeight <= 0) {
            targetHeight = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        }
        Logger.log(" modelName " + Build.MODEL.toUpperCase());
        int finalHeightTemp = finalHeight;
        int finalWidthTemp = finalWidth;
        List<Camera.Size> bestPicList = new ArrayList<>();
        // Collects ratio matches (within 0.05, width under the cap) in list order, comparing
        // landscape sizes with the portrait preview. Example: 4:3, cap 4096, preview 1080x1440,
        // sizes 4000x3000, 3264x2448, 2048x1536, 1280x960, 640x480. The first four are added, 1280
        // < 1440 ends the loop, and 640x480 is never considered.
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            double ratio = ((double) size.width) / size.height;
            Logger.log("getOptimalPicSize p ratio " + size.width + "x" + size.height + " : " + ratio + " " + finalHeightTemp + " " + finalWidthTemp);
            if (Math.abs(ratio - targetRatio) < 0.05d && size.width <= maxPicSize) {
                Logger.log(" call ratio " + size.width + "x" + size.height + " : " + ratio);
                bestPicList.add(size);
                // stop at the first size smaller than the preview
                if (size.width < finalHeightTemp || size.height < finalWidthTemp) {
                    break;
                }
            }
        }
        Camera.Size retVal;
        if (bestPicList.size() > 0) {
            // With that example list: HIGH takes 4000x3000; MEDIUM takes index 4 / 2 = 2, minus
            // one for an even count, which is 3264x2448; other levels take the last entry,
            // 1280x960. When even the first entry is smaller than the preview, every level takes
            // it.
            if (AppConfig.qualityLevel == AppConfig.Quality.HIGH) {
                retVal = bestPicList.get(0);
            } else if (AppConfig.qualityLevel == AppConfig.Quality.MEDIUM) {
                Camera.Size first = bestPicList.get(0);
                if (first.width < finalHeightTemp || first.height < finalWidthTemp) {
                    retVal = bestPicList.get(0);
                } else {
                    // An odd count takes the true middle: 3 entries give index 1.
                    int middle = bestPicList.size() / 2;
                    if (bestPicList.size() % 2 == 0 && middle > 0) {
                        middle--;
                    }
                    retVal = bestPicList.get(middle);
                }
            } else {
                Camera.Size first = bestPicList.get(0);
                if (first.width < finalHeightTemp || first.height < finalWidthTemp) {
                    retVal = bestPicList.get(0);
                } else {
                    retVal = bestPicList.get(bestPicList.size() - 1);
                }
            }

            Logger.log(" result call ratio " + retVal.width + "x" + retVal.height + " : " + (((double) retVal.width) / retVal.height) + " " + bestPicList.size() + " " + AppConfig.qualityLevel);
        } else {
            retVal = null;
        }
        // For levels other than NORMAL, a pick smaller than the preview is replaced by the last
        // ratio match that comes before it in the full list; this scan ignores the width cap. If
        // nothing earlier matches, the pick stays.
        if (retVal != null && (retVal.width < finalHeightTemp || retVal.height < finalWidthTemp)
                && AppConfig.qualityLevel != AppConfig.Quality.NORMAL) {
            Camera.Size earlierMatch = null;
            for (int index = 0; index < sizes.size(); index++) {
                Camera.Size candidate = sizes.get(index);
                double candidateRatio = ((double) candidate.width) / candidate.height;
                if (candidate.width == retVal.width && candidate.height == retVal.height) {
                    break;
                }
                if (Math.abs(candidateRatio - targetRatio) < 0.05d) {
                    earlierMatch = candidate;
                }
            }
            if (earlierMatch != null) {
                Logger.log("getOptimalPicSize is low display size - new Size " + earlierMatch.width + " " + earlierMatch.height);
                retVal = earlierMatch;
            }
        }
        // When nothing matched the ratio, takes the size whose height is closest to the shorter
        // display side; ties keep the earlier entry. The result is still null only for an empty
        // list.
        if (retVal == null) {
            Logger.log("No preview size match the aspect ratio");
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    minDiff = Math.abs(size.height - targetHeight);
                    retVal = size;
                }
            }
        }
        return retVal;
    }

    /**
     * Pushes finalWidth/finalHeight into the preview view and resizes it. PIC_FULL takes the full
     * height including the navigation bar plus a scale ratio, the others take finalHeight, and
     * PIC_1X1 moves down by diff to sit in the 4:3 area. All five arguments only pass through to
     * onLayoutAdjusted, and each step has its own try, so a layout failure still reaches the hook.
     */
    protected void adjustLayout(int layoutHeight, int layoutWidth, boolean isFrame, int width, int height) {
        if (this.previewView != null) {
            this.previewView.setFinalWidth(this.finalWidth);
            this.previewView.setFinalHeight(this.finalHeight);
        }
        float previewRatio = getPreviewRatio();
        try {
            if (this.previewView != null) {
                int diff = (((int) (AppConfig.screenSize.x * 1.33333333333333d)) - this.finalHeight) / 2;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.previewView.getLayoutParams();
                // Example on a 1080 px screen with PIC_1X1: height 1080, top margin (1439 − 1080)
                // / 2 = 179.
                params.height = this.picRatio == PictureRatio.PIC_FULL ? getFullScreenHeight() : this.finalHeight;
                params.topMargin = this.picRatio != PictureRatio.PIC_1X1 ? 0 : diff;
                this.previewView.setLayoutParams(params);
                if (this.picRatio == PictureRatio.PIC_FULL) {
                    this.previewView.setPreviewScaleRatio(previewRatio);
                }
            }
        } catch (Exception e) {
            Logger.log("adjust layout e : " + e.toString());
        }
        try {
            onLayoutAdjusted(layoutHeight, layoutWidth, isFrame, width, height);
        } catch (Exception e) {
            Logger.log("adjust layout e : " + e.toString());
        }
    }

    /**
     * Maps a point in a view of displaySize to a Camera.Area and applies it to focus and metering.
     * Example: view 1000x2000, point (750, 500), halfWidth 100. Then halfX = 500 and halfY = 1000,
     * left = 2.0 × 250 − 100 = 400, top = 1.0 × (−500) − 100 = −600, right = 500, bottom = −500,
     * and the Rect is built as (top, −right, bottom, −left) = (−600, −500, −500, −400).
     */
    @SuppressLint("NewApi")
    protected void setFocusArea(Camera camera, int focusX, int focusY, int halfWidth, boolean isRotate, Point displaySize) {
        // Focus and metering areas exist only from API 14, so older devices return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        if (focusX >= 0 && focusY >= 0) {
            int halfY;
            int halfX;
            int posX;
            int posY;
            // With isRotate the axes swap: posX takes the y coordinate and posY becomes width − x.
            // Every caller here passes false.
            if (!isRotate) {
                halfY = displaySize.y >> 1;
                halfX = displaySize.x >> 1;
                posX = focusX;
                posY = focusY;
            } else {
                halfY = displaySize.x >> 1;
                halfX = displaySize.y >> 1;
                posY = displaySize.x - focusX;
                posX = focusY;
            }
            Logger.log("setAutoFocusArea " + focusX + " " + focusY + " " + displaySize.x + " " + displaySize.y + " " + halfY + " " + halfX);
            // map the touch point into the camera's -1000..1000 area space
            float left = (int) (1000.0f / halfX * (posX - halfX)) - halfWidth;
            int top = (int) (1000.0f / halfY * (posY - halfY)) - halfWidth;
            float right = halfWidth + left;
            int bottom = halfWidth + top;
            Logger.log("setAutoFocusArea22 " + left + " " + right + " " + top + " " + bottom);
            // Only the outer edges are clamped: left and top have a lower bound of −1000, right
            // and bottom an upper bound of 1000.
            float clampedLeft = left < -1000.0f ? -1000.0f : left;
            int clampedTop = top < -1000 ? -1000 : top;
            float clampedRight = !(right > 1000.0f) ? right : 1000.0f;
            int clampedBottom = bottom > 1000 ? 1000 : bottom;
            Rect rect = new Rect(clampedTop, (int) -clampedRight, clampedBottom, (int) -clampedLeft);
            ArrayList<Camera.Area> focusAreas = new ArrayList<>();
            // 1000 is the largest weight the Camera API accepts for an area.
            focusAreas.add(new Camera.Area(rect, 1000));
            try {
                applyFocusAreas(camera, focusAreas);
            } catch (Exception e) {
            }
            return;
        }
        // A negative coordinate clears both area lists instead.
        applyFocusAreas(camera, null);
    }

    /**
     * Writes the same list to focus and metering where the device supports any, and switches to
     * auto focus so the next autoFocus call uses it. Null clears both. A rejected setParameters is
     * swallowed, and the request then runs with the old parameters.
     */
    @SuppressLint("NewApi")
    private void applyFocusAreas(Camera camera, List<Camera.Area> areas) {
        Camera.Parameters parameters = camera.getParameters();
        int maxFocus = parameters.getMaxNumFocusAreas();
        int maxMetering = parameters.getMaxNumMeteringAreas();
        if (maxFocus > 0) {
            parameters.setFocusAreas(areas);
        }
        if (maxMetering > 0) {
            parameters.setMeteringAreas(areas);
        }
        if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains("auto")) {
            parameters.setFocusMode("auto");
            Logger.log("Taylor", "setFocusMode : auto");
        }
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the no-focus toast only for a failed focus on a device without continuous-picture,
     * then always calls onAutoFocusFinished.
     */
    private void onAutoFocusResult(boolean success, Camera camera) {
        try {
            if (!success && camera != null && camera.getParameters() != null && !camera.getParameters().getSupportedFocusModes().contains("continuous-picture")) {
                showToast(getResources().getString(R.string.camera_no_support_focus), 2000, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        onAutoFocusFinished();
    }

    /**
     * Only the latest request counts: calling with 5000 and then 100 fires message 5861 once,
     * after 100 ms.
     */
    protected void restartAutoFocusDelayed(int delay) {
        Logger.log("Taylor", "requestRestartAutoFocus(" + delay + ")");
        if (this.uiHandler != null) {
            this.uiHandler.removeMessages(5861);
            this.uiHandler.sendEmptyMessageDelayed(5861, delay);
        }
    }

    /**
     * Replaces any pending timeout; the point travels in arg1 and arg2.
     */
    protected void sendFocusMessage(int x, int y, int delay) {
        if (this.uiHandler != null) {
            this.uiHandler.removeMessages(5862);
            Message msg = new Message();
            msg.what = 5862;
            msg.arg1 = x;
            msg.arg2 = y;
            this.uiHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Checks in order: visible consent returns false; a missing preview view or the input lock
     * returns true; open settings animate out, clear their flag and return true; anything else
     * returns false.
     */
    @Override
    public boolean handleBackPressed() {
        if (isEeaShowing()) {
            return false;
        }
        if (this.previewView == null) {
            return true;
        }
        if (this.isInputLocked) {
            return true;
        }
        if (isSettingsShown()) {
            this.settingFragment.animateOut();
            this.isSettingShown = false;
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Releases location updates, the camera view, the view tree and cached images before
        // super.onDestroy.
        Logger.log("onDestroy");
        if (this.locationService != null) {
            this.locationService.destroy();
            this.locationService = null;
        }
        if (this.cameraView != null) {
            this.cameraView.release();
        }
        ViewUtils.releaseView(getWindow().getDecorView());
        ImageCleaner.clean();
        super.onDestroy();
    }

    /**
     * Volume up and down return true without further handling here. While the camera view reports
     * not opened, menu and zoom keys are consumed without action. Zoom keys step the index by 2
     * like a pinch, and camera and focus keys are consumed on release.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (this.cameraView != null && !this.cameraView.isCameraOpened()) {
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
                if (this.cameraView != null && !this.cameraView.isCameraOpened()) {
                    return true;
                }
                if (this.isZoomSupported) {
                    // Example: index 4 with max 5 targets 5 and sends it; at index 5 the target
                    // stays 5 and nothing is sent.
                    this.zoomLevelF = Math.min(this.zoomIndex + 2, this.cameraView.getCameraHolder().getMaxZoom());
                    try {
                        if (this.zoomIndex < this.zoomLevelF) {
                            this.zoomIndex = (int) this.zoomLevelF;
                            this.cameraView.getCameraHolder().setZoom(this.zoomIndex);
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
                if (this.cameraView != null && !this.cameraView.isCameraOpened()) {
                    return true;
                }
                if (this.isZoomSupported) {
                    // Example: index 1 targets max(−1, 0) = 0.
                    this.zoomLevelF = Math.max(this.zoomIndex - 2, 0);
                    try {
                        if (this.zoomIndex > this.zoomLevelF) {
                            this.zoomIndex = (int) this.zoomLevelF;
                            this.cameraView.getCameraHolder().setZoom(this.zoomIndex);
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long presses of the camera and focus keys are consumed, so they never reach the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * The focus key schedules centre focus 250 ms later; repeated presses within that time
     * collapse into one. A pending timeout is removed first. While already focusing it returns
     * false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            if (this.cameraView != null && !this.cameraView.isCameraOpened()) {
                return true;
            }
            if (this.isInputLocked) {
                return true;
            }
            if (this.isFocusing) {
                return false;
            }
            if (this.uiHandler != null) {
                this.uiHandler.removeMessages(5862);
            }
            uiHandler.removeCallbacks(this.centerFocusRunnable);
            uiHandler.postDelayed(this.centerFocusRunnable, 250L);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * First-run question whose answer sets AppConfig.isFlipLeft, saves it under isFlipLeft and
     * notifies an open settings fragment: positive sets true, negative false. The passed dialog is
     * dismissed when present, otherwise the field.
     */
    protected void showPreviewHintDialog() {
        this.previewHintDialog = new MessageDialog(this, getString(R.string.setting_save_as_preview_hint), new BaseDialog.OnButtonListener() {
            @Override
            public void onPositive(BaseDialog baseDialog) {
                AppConfig.isFlipLeft = true;
                if (BaseCameraActivity.this.prefsEditor != null) {
                    BaseCameraActivity.this.prefsEditor.putBoolean("isFlipLeft", AppConfig.isFlipLeft).apply();
                }
                if (BaseCameraActivity.this.settingFragment != null) {
                    BaseCameraActivity.this.settingFragment.notifyFlipChanged(true);
                }
                if (baseDialog != null) {
                    baseDialog.dismiss();
                } else if (BaseCameraActivity.this.previewHintDialog != null) {
                    BaseCameraActivity.this.previewHintDialog.dismiss();
                }
            }

            @Override
            public void onNegative(BaseDialog baseDialog) {
                Logger.log("casey 00");
                AppConfig.isFlipLeft = false;
                if (BaseCameraActivity.this.prefsEditor != null) {
                    BaseCameraActivity.this.prefsEditor.putBoolean("isFlipLeft", AppConfig.isFlipLeft).apply();
                }
                if (BaseCameraActivity.this.settingFragment != null) {
                    BaseCameraActivity.this.settingFragment.notifyFlipChanged(false);
                }
                if (baseDialog != null) {
                    baseDialog.dismiss();
                } else if (BaseCameraActivity.this.previewHintDialog != null) {
                    BaseCameraActivity.this.previewHintDialog.dismiss();
                }
            }
        }) {
            @Override
            protected void initViews() {
                super.initViews();
                this.rootView = (RelativeLayout) findViewById(R.id.ly_dialog_root);
                this.dialogLayout = (RelativeLayout) findViewById(R.id.ly_dialog);
                // The dummy view reserves the navigation bar height at the bottom of the dialog.
                DimensionHelper.setViewHeight(AppConfig.navigationBarHeight, rootView.findViewById(R.id.dummy_softkey));
            }

            @Override
            protected void applyStyle() {
                super.applyStyle();
                if (this.titleView != null) {
                    LayoutHelper.getInstance(getContext()).applyFont(Fonts.filterFont, R.dimen.custom_dialog_user_input_title_text_size, new TextView[]{this.titleView});
                }
                if (this.dialogLayout != null) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.dialogLayout.getLayoutParams();
                    // The dialog box is a quarter of the screen height: 480 px on a 1920 px
                    // screen.
                    marginLayoutParams.height = (int) (AppConfig.screenSize.y / 4.0f);
                    this.dialogLayout.setLayoutParams(marginLayoutParams);
                }
            }
        };
        this.previewHintDialog.setType(BaseDialog.DialogType.CUSTOM).setTag(MessageDialog.DialogType.CUSTOM.toString()).setLayout(R.layout.custom_dialog_normal);
        this.previewHintDialog.show();
    }

    /**
     * Showing is immediate and fully opaque. Hiding fades over 500 ms and then sets INVISIBLE, and
     * only starts from a visible cover.
     */
    public void showBlackView(boolean enable) {
        if (this.blackView == null) {
            return;
        }
        if (enable) {
            this.blackView.clearAnimation();
            this.blackView.setAlpha(1.0f);
            this.blackView.setVisibility(View.VISIBLE);
        } else if (this.blackView.getVisibility() == View.VISIBLE) {
            // INVISIBLE at the end keeps the cover's layout space, so showing it again needs no
            // relayout.
            this.blackView.animate().alpha(0.0f).setDuration(500L).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (BaseCameraActivity.this.blackView != null) {
                        BaseCameraActivity.this.blackView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            }).start();
        }
    }

    @Override
    protected void onLayoutChanged(int sizeX, int sizeY, int remainY, float ratio, boolean focusOpen) {
        if (this.previewView == null) {
            return;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.log("has focus : " + hasFocus);
        // Stored for subclasses; nothing here changes with window focus.
        this.hasWindowFocus = hasFocus;
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        // Location permission (9): creates the location service if needed. With the network
        // provider on, geotagging is enabled; otherwise the location settings screen opens. The
        // settings list then refreshes its geotag row.
        if (requestCode == 9) {
            LocationManager locationManager = (LocationManager) getSystemService("location");
            if (this.locationService == null) {
                this.locationService = new LocationService(this);
                this.locationService.init();
            }
            if (locationManager.isProviderEnabled("network")) {
                this.prefsEditor.putBoolean("isGeoTag", true).apply();
                AppConfig.isGeoTag = true;
            } else {
                this.locationService.openLocationSettings();
            }
            if (this.settingFragment != null) {
                this.settingFragment.notifyItemByKey("isGeoTag");
            }
        } else if (requestCode == 3) {
            // Camera permission (3): opens the camera and starts the preview, then runs ratio
            // setup, which also pops the first queued prompt.
            try {
                this.cameraView.openCamera();
                this.cameraView.startPreview();
                Logger.log("drew permission CAMERA all granted2");
            } catch (Exception e) {
                Logger.log("permission granted and open camera error : " + e.getLocalizedMessage());
            }
            setupPreviewRatio();
        }
        // Every granted request code is forwarded; forwardResult passes only 9, 13 and 9102 on to
        // the settings fragment.
        forwardResult(requestCode, true);
    }

    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> deniedPermissions, ArrayList<String> neverAskPermissions, boolean isNeverAsk) {
        super.onPermissionsDenied(requestCode, deniedPermissions, neverAskPermissions, isNeverAsk);
        // Only a camera denial gets extra handling here; every code is also forwarded as not
        // granted.
        if (requestCode == 3) {
            handleDeniedPermissions(deniedPermissions, neverAskPermissions, isNeverAsk);
        }
        forwardResult(requestCode, false);
    }

    @Override
    public void onSavePathChanged(String path) {
        if (this.settingFragment != null) {
            this.settingFragment.setImageSavePath(path);
        }
    }

    protected boolean isGuideShowing() {
        // True while the fragment is visible, or once showFragment has attached it with the flag
        // set.
        return this.guideFragment != null && (this.guideFragment.isVisible() || this.isGuideShown);
    }

    protected void updateRatioIcon(PictureRatio ratio) {
        if (this.ratioButton == null) {
            return;
        }

        switch (ratio) {
            case PIC_1X1:
                ratioButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ratio_1_1, null));
                break;
            case PIC_4X3:
                ratioButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ratio_4_3, null));
                break;
            case PIC_FULL:
                ratioButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ratio_16_9, null));
                break;
            default:
                break;
        }
    }

    /**
     * Clearing readiness makes onTouch ignore touches until configureCameraParameters runs again.
     */
    public void onCameraFailed(String failedMsg) {
        Logger.log("Camera Failed : " + failedMsg);
        this.isCameraReady = false;
    }

    protected void setPicRatio(PictureRatio ratio) {
        setPicRatioAndSave(ratio, true);
    }

    /**
     * Applies a ratio to the current camera. When save is true, it stores the ratio under
     * the current camera's key. Layout work is posted so it runs after the black cover is shown.
     */
    protected void setPicRatioAndSave(final PictureRatio ratio, boolean save) {
        if (this.previewView == null) {
            return;
        }
        // The previous ratio decides below whether the camera must restart or only be
        // reconfigured.
        final PictureRatio previousRatio = this.picRatio;
        this.picRatio = ratio;
        if (save && this.prefsEditor != null) {
            if (this.cameraView != null && !this.cameraView.getCameraHolder().isFrontCamera()) {
                this.prefsEditor.putInt("rearPicMode", this.picRatio.ordinal()).apply();
            } else {
                this.prefsEditor.putInt("frontPicMode", this.picRatio.ordinal()).apply();
            }
        }
        updateRatioIcon(this.picRatio);
        if (this.picRatio == PictureRatio.PIC_FULL) {
            this.previewView.setPreviewScaleRatio(getPreviewRatio());
        } else {
            this.previewView.setPreviewScaleRatio(1.0f);
        }
        showBlackView(true);
        if (this.blackView != null) {
            this.blackView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        BaseCameraActivity.this.finalWidth = AppConfig.screenSize.x;
                        BaseCameraActivity.this.finalHeight = (int) (AppConfig.screenSize.x * (BaseCameraActivity.this.picRatio == PictureRatio.PIC_FULL ? 1.77777777777778d : BaseCameraActivity.this.picRatio == PictureRatio.PIC_4X3 ? 1.33333333333333d : 1.0d));
                        if (BaseCameraActivity.this.finalHeight % 2 == 1) {
                            BaseCameraActivity.this.finalHeight++;
                        }
                        BaseCameraActivity.this.adjustLayout(BaseCameraActivity.this.finalHeight, BaseCameraActivity.this.finalWidth, true, AppConfig.screenSize.x, AppConfig.screenSize.y);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) BaseCameraActivity.this.previewView.getLayoutParams();
                        int diff = (((int) (AppConfig.screenSize.x * 1.33333333333333d)) - BaseCameraActivity.this.finalHeight) / 2;
                        float previewRatio = BaseCameraActivity.this.getPreviewRatio();
                        if (ratio == PictureRatio.PIC_FULL) {
                            BaseCameraActivity.this.previewView.setMaxScreenSizeRatio(previewRatio);
                            params.topMargin = 0;
                        } else if (ratio == PictureRatio.PIC_1X1) {
                            BaseCameraActivity.this.previewView.setMaxScreenSizeRatio(0.0f);
                            params.topMargin = diff;
                        } else {
                            BaseCameraActivity.this.previewView.setMaxScreenSizeRatio(1.0f);
                            params.topMargin = 0;
                        }
                        // Moving only between PIC_4X3 and PIC_1X1 keeps the 4:3 camera sizes, so
                        // parameters are reapplied in place and the cover drops at once. Any
                        // change to or from PIC_FULL restarts the preview, and the cover stays
                        // until the first-frame message.
                        if (previousRatio != PictureRatio.PIC_FULL && ratio != PictureRatio.PIC_FULL) {
                            BaseCameraActivity.this.showBlackView(false);
                            BaseCameraActivity.this.configureCameraParameters();
                            BaseCameraActivity.this.previewView.refreshPreview();
                        } else {
                            BaseCameraActivity.this.cameraView.restartPreview(null, false);
                        }
                        BaseCameraActivity.this.previewView.setLayoutParams(params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same layout steps as setPicRatioAndSave, but it opens cameraId instead of restarting, and it
     * does not raise the cover itself because the switch click already did. It ends by sending
     * 5859, so the surface-changed path starts or resumes the preview of the new camera.
     */
    protected void switchPicRatioForCamera(final PictureRatio ratio, final int cameraId, boolean save) {
        if (this.previewView == null) {
            return;
        }

        this.picRatio = ratio;
        if (save && this.prefsEditor != null) {
            // the preference belongs to the camera being switched to
            if (this.cameraView != null && !this.cameraView.getCameraHolder().isFrontCamera()) {
                this.prefsEditor.putInt("frontPicMode", this.picRatio.ordinal()).apply();
            } else {
                this.prefsEditor.putInt("rearPicMode", this.picRatio.ordinal()).apply();
            }
        }
        updateRatioIcon(this.picRatio);
        if (this.picRatio == PictureRatio.PIC_FULL) {
            this.previewView.setPreviewScaleRatio(getPreviewRatio());
        } else {
            this.previewView.setPreviewScaleRatio(1.0f);
        }
        if (this.blackView != null) {
            this.blackView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        BaseCameraActivity.this.finalWidth = AppConfig.screenSize.x;
                        BaseCameraActivity.this.finalHeight = (int) (AppConfig.screenSize.x * (BaseCameraActivity.this.picRatio == PictureRatio.PIC_FULL ? 1.77777777777778d : BaseCameraActivity.this.picRatio == PictureRatio.PIC_4X3 ? 1.33333333333333d : 1.0d));

                        if (BaseCameraActivity.this.finalHeight % 2 == 1) {
                            BaseCameraActivity.this.finalHeight++;
                        }

                        BaseCameraActivity.this.adjustLayout(BaseCameraActivity.this.finalHeight, BaseCameraActivity.this.finalWidth, true, AppConfig.screenSize.x, AppConfig.screenSize.y);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) BaseCameraActivity.this.previewView.getLayoutParams();

                        int diff = (((int) (AppConfig.screenSize.x * 1.33333333333333d)) - BaseCameraActivity.this.finalHeight) / 2;
                        float previewRatio = BaseCameraActivity.this.getPreviewRatio();
                        Logger.log("casey set ratio : " + String.valueOf(ratio));
                        if (ratio == PictureRatio.PIC_FULL) {
                            BaseCameraActivity.this.previewView.setMaxScreenSizeRatio(previewRatio);
                            params.topMargin = 0;
                            BaseCameraActivity.this.cameraView.switchCamera(cameraId, null);
                        } else if (ratio == PictureRatio.PIC_1X1) {
                            BaseCameraActivity.this.previewView.setMaxScreenSizeRatio(0.0f);
                            params.topMargin = diff;
                            BaseCameraActivity.this.cameraView.switchCamera(cameraId, null);
                        } else {
                            BaseCameraActivity.this.previewView.setMaxScreenSizeRatio(1.0f);
                            params.topMargin = 0;
                            BaseCameraActivity.this.cameraView.switchCamera(cameraId, null);
                        }
                        // Sending 5859 directly reruns the surface-changed handling for the newly
                        // opened camera.
                        BaseCameraActivity.this.uiHandler.sendEmptyMessage(5859);
                        BaseCameraActivity.this.previewView.setLayoutParams(params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Example: 1080 wide with a full height of 1920 gives 1.7777778, which counts as tall; a full
     * height of 1794 gives about 1.66, which does not.
     */
    protected boolean isTallScreen() {
        return !((float) getFullScreenHeight() / AppConfig.screenSize.x < 1.7777778f);
    }

    private boolean supportsWideRatio(List<Camera.Size> sizes) {
        if (!isTallScreen()) {
            return false;
        }

        for (Camera.Size s : sizes) {
            // Uses exact float equality: 1920x1080 and 1280x720 both give 1.7777778f, while
            // 1440x1080 does not.
            if (((float) s.width) / s.height == 1.7777778f) {
                return true;
            }
        }

        return false;
    }

    protected boolean isSettingsShown() {
        // Needs both a visible fragment and the flag, which back handling clears while the
        // settings animate out.
        return this.settingFragment != null && this.settingFragment.isVisible() && this.isSettingShown;
    }

    protected float getPreviewRatio() {
        // Example: a full height of 2280 over a finalHeight of 1920 gives 1.1875.
        return ((float) getFullScreenHeight()) / this.finalHeight;
    }

    private int getFullScreenHeight() {
        // Screen height plus the navigation bar. It is 0 while the screen size is unknown, which
        // makes isTallScreen false.
        if (AppConfig.screenSize != null) {
            int navigationBarHeight = DimensionHelper.getInstance(this).getNavigationBarHeight();
            return AppConfig.screenSize.y + navigationBarHeight;
        }
        return 0;
    }

    /**
     * show attaches the consent fragment, only while isNeedEEAChecksub3 is still true (default
     * true). Hiding always calls onEeaHidden, but it closes the fragment, resets the withdrawn
     * flag, refreshes tracking properties and clears the preference only when a fragment exists.
     */
    private void handleEeaConsent(boolean show) {
        if (show) {
            if (this.prefs.getBoolean("isNeedEEAChecksub3", true)) {
                this.eeaFragment = GdprFragment.newInstance(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_alert, this.eeaFragment, "").commitAllowingStateLoss();
            }
        } else {
            onEeaHidden();
            if (this.eeaFragment != null) {
                this.eeaFragment.close();
                this.eeaFragment = null;
                AppConfig.isPolicyWithdrawn = false;
                FirebaseTracker.getInstance(getApplicationContext()).initUserProperties();
                if (this.prefsEditor != null) {
                    this.prefsEditor.putBoolean("isNeedEEAChecksub3", false).apply();
                }
            }
        }
    }

    protected boolean isEeaShowing() {
        return this.eeaFragment != null && this.eeaFragment.isVisible();
    }

    /**
     * Pushes the preview hint first and the consent action second, so consent pops first. When
     * consent is not needed, onEeaSkipped runs at once, and the hint is then the only entry.
     */
    private void initPendingActions() {
        this.pendingActions = new Stack<>();
        if (!this.prefs.getBoolean("isFristAlertSetting3", false)) {
            Runnable hintAction = new Runnable() {
                @Override
                public void run() {
                    // Marks the hint as shown before the dialog opens, so it is not queued again
                    // after this run.
                    BaseCameraActivity.this.prefsEditor.putBoolean("isFristAlertSetting3", true).apply();
                    BaseCameraActivity.this.showPreviewHintDialog();
                }
            };
            this.pendingActions.push(hintAction);
        }
        if (EeaConsent.isEea() && this.prefs.getBoolean("isNeedEEAChecksub3", true)) {
            Runnable eeaAction = new Runnable() {
                @Override
                public void run() {
                    BaseCameraActivity.this.handleEeaConsent(true);
                }
            };
            this.pendingActions.push(eeaAction);
        } else {
            // Subclasses learn at once that no consent prompt is coming.
            onEeaSkipped();
        }
    }

    /**
     * Runs on the UI thread after each autofocus result has been handled.
     */
    protected void onAutoFocusFinished() {
    }

    @Override
    protected void onStorageAvailable() {
    }

    @Override
    protected void onStorageUnavailable() {
    }

    protected void onEeaHidden() {
    }

    protected void onEeaSkipped() {
    }

    /**
     * Runs after the base handling of every uiHandler message, including codes this class ignores.
     */
    protected void onHandleMessage(Message message) {
    }

    protected void onGuideStateChanged(GuideFragment.GuideType newState) {
    }

    /**
     * Runs on the UI thread; the list may be null, and the mode is the stored one even when it was
     * not applied.
     */
    protected void onFlashModesReady(List<String> supportedFlashModes, String defaultFlashMode) {
    }

    /**
     * Its return value becomes the gesture detector's fling result.
     */
    protected boolean onPreviewFling(MotionEvent startEvent, MotionEvent endEvent) {
        return false;
    }

    /**
     * Called by adjustLayout with its unchanged arguments, even when resizing the preview failed.
     */
    protected void onLayoutAdjusted(int layoutHeight, int layoutWidth, boolean isFrame, int screenWidth, int screenHeight) {
    }

    /**
     * Only focusAt calls it.
     */
    protected void onFocusStarted() {
    }

    /**
     * Called on the first preview frame, after the cover has started to fade.
     */
    protected void onFrameAvailable() {
    }

    /**
     * Called from the surface-changed path once the preview is started or already open.
     */
    protected void onPreviewStarted() {
    }

    /**
     * Called after the new camera id is saved; a failed switch never reaches it.
     */
    protected void onCameraSwitched() {
    }

    /**
     * Extra click gate for subclasses, checked after the input lock and the shutter guard.
     */
    protected boolean isInputBlocked() {
        return false;
    }

    /**
     * Turns single taps into focus requests and flings into the subclass hook. onTouch feeds it
     * only single-finger events outside a pinch.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        public TapGestureListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        /**
         * A confirmed single tap is not part of a double tap, so focusing waits for the double-tap
         * timeout.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (BaseCameraActivity.this.cameraView == null) {
                return false;
            }
            if (BaseCameraActivity.this.cameraView.getCameraHolder() == null) {
                return false;
            }
            return BaseCameraActivity.this.onTapFocus(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return BaseCameraActivity.this.onPreviewFling(e1, e2);
        }
    }

    /**
     * Pinch zoom for the rear camera only: each event whose span changes by at least 4 px moves
     * the zoom index 2 steps, clamped to 0..maxZoom.
     */
    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Refusing the front camera here keeps isScaling false, so taps still reach the
            // gesture detector.
            if (BaseCameraActivity.this.cameraView.getCameraHolder().isFrontCamera()) {
                return false;
            }
            BaseCameraActivity.this.isScaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (BaseCameraActivity.this.uiHandler != null) {
                // The 200 ms delay covers the fingers lifting after the pinch.
                BaseCameraActivity.this.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseCameraActivity.this.isScaling = false;
                    }
                }, 200L);
            }
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (BaseCameraActivity.this.cameraView == null) {
                return false;
            }
            if (BaseCameraActivity.this.cameraView.getCameraHolder().getCamera() == null) {
                return false;
            }
            if (BaseCameraActivity.this.cameraView.getCameraHolder().isFrontCamera()) {
                return false;
            }
            // Span changes under 4 px are ignored, so slow drift does not step the zoom.
            if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 4.0f) {
                return false;
            }
            if (BaseCameraActivity.this.isZoomSupported) {
                if (detector.getScaleFactor() > 1.0f) {
                    BaseCameraActivity.this.zoomLevelF = Math.min(BaseCameraActivity.this.zoomIndex + 2, BaseCameraActivity.this.cameraView.getCameraHolder().getMaxZoom());
                    try {
                        if (BaseCameraActivity.this.zoomIndex < BaseCameraActivity.this.zoomLevelF) {
                            BaseCameraActivity.this.zoomIndex = (int) BaseCameraActivity.this.zoomLevelF;
                            BaseCameraActivity.this.cameraView.getCameraHolder().setZoom(BaseCameraActivity.this.zoomIndex);
                            BaseCameraActivity.this.isScaling = true;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    // A scale factor of exactly 1 changes nothing and returns false.
                    if (!(detector.getScaleFactor() < 1.0f)) {
                        return false;
                    }
                    BaseCameraActivity.this.zoomLevelF = Math.max(BaseCameraActivity.this.zoomIndex - 2, 0);
                    try {
                        if (BaseCameraActivity.this.zoomIndex > BaseCameraActivity.this.zoomLevelF) {
                            BaseCameraActivity.this.zoomIndex = (int) BaseCameraActivity.this.zoomLevelF;
                            BaseCameraActivity.this.cameraView.getCameraHolder().setZoom(BaseCameraActivity.this.zoomIndex);
                            BaseCameraActivity.this.isScaling = true;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }
}

/*
 * Exercises the camera screen, ActivityCameraInternal, against Robolectric's ShadowCamera. setUp
 * registers one back camera, grants the camera permission, clears the consent and screen-size
 * statics, and marks the first-run hint and camera guide as already seen; the tests that cover
 * those screens clear the flags again. start() builds and resumes the activity and idles 600 ms so
 * the camera opens and its preview starts. deliverFrame then pushes one preview frame, which the
 * screen waits for before it lifts its black cover and acts on the preview. After that, tests
 * drive taps, flings, keys and clicks and read the camera's parameters, the activity's fields and
 * the stored preferences.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.camera.BaseCameraActivity.PictureRatio;
import com.cysavan.android.gpulumera.core.CameraFilterManager;
import com.cysavan.android.gpulumera.core.ImageSaverTest;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.guide.GuideFragment;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.consent.EeaConsent;
import com.elvaren.base.display.DimensionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * The camera screen on Robolectric's camera: preview, focus, zoom, keys, switching camera and
 * ratio, the shutter, the filter panel and the first-run screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityCameraInternalTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; this is the file the activity stores its settings in.
        prefs = app.getSharedPreferences("pictail_pref", 0);
        // ShadowCamera keeps its camera list in statics, so cameras added by an earlier test are
        // removed before the back camera is registered as id 0.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Granted by default; the permission test denies it before starting.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A null status makes the consent check run again in each test instead of reusing an
        // earlier answer.
        ReflectionHelpers.setStaticField(EeaConsent.class, "eeaStatus", null);
        // the screen is measured once per process; each test has its own
        ReflectionHelpers.setStaticField(DimensionHelper.class, "instance", null);
        // Cleared so the screen is measured again under this test's qualifiers.
        AppConfig.screenSize = null;
        AppConfig.bottomAreaHeight = 0;
        // the first-run hint and guides are tested on their own
        prefs.edit().putBoolean("isFristAlertSetting3", true).putBoolean("isCameraGuideShown", true).apply();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Only the facing is set; the other CameraInfo fields keep their defaults.
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs every task that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ActivityCameraInternal start() {
        ActivityCameraInternal activity = Robolectric.buildActivity(ActivityCameraInternal.class).setup().get();
        // 600 ms is enough for the camera to open and the preview to start.
        idle(600);
        return activity;
    }

    private static Camera camera(ActivityCameraInternal activity) {
        // The Camera held by the camera view, the same object the activity configures, so its
        // parameters show what the activity set.
        return activity.cameraView.getCameraHolder().getCamera();
    }

    /** One grey NV21 frame of the preview size; the black cover fades out after it. */
    private static void deliverFrame(ActivityCameraInternal activity) {
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter size each, so
        // a 640x480 frame takes 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // The same byte in luma and chroma gives a flat grey frame.
        Arrays.fill(nv21, (byte) 0x80);
        shadowOf(camera).invokePreviewCallback(nv21);
        // Gives the cover time to fade out after the frame arrives.
        idle(600);
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart read as a tap rather than a drag; the 400 ms
        // idle lets the focus request run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    @Test
    public void asksForTheCameraThenShowsThePreview() {
        // Denied before start so that creating the activity asks for it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityCameraInternal activity = start();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Called by hand because the framework does not deliver the user's answer here.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(600);
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        // The preview runs, but the cover stays up until a frame arrives.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_black).getVisibility());

        deliverFrame(activity);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_black).getVisibility());
    }

    @Test
    public void tapFocusesTheCameraOnTheTouchedArea() {
        ActivityCameraInternal activity = start();
        deliverFrame(activity);
        View touch = activity.findViewById(R.id.layout_touch);
        // The centre of the touch layer.
        tap(touch, touch.getWidth() / 2f, touch.getHeight() / 2f);

        Camera camera = camera(activity);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals("auto", camera.getParameters().getFocusMode());
        // The tap switches the focus mode to auto and sets a single focus area.
        assertEquals(1, camera.getParameters().getFocusAreas().size());
        assertTrue(activity.isFocusing);
        // A successful focus callback clears isFocusing once the looper runs.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        idle(100);
        assertFalse(activity.isFocusing);
    }

    /** A camera whose autoFocus fails while its preview is stopped, as a device's does. */
    @Implements(Camera.class)
    public static class FocusOnlyWhilePreviewing extends ShadowCamera {
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Throws while the preview is stopped and otherwise behaves like ShadowCamera.
            if (!isPreviewing()) throw new RuntimeException("autoFocus failed");
            super.autoFocus(callback);
        }
    }

    @Test
    @Config(shadows = FocusOnlyWhilePreviewing.class)
    public void aTapFocusThatFailsToStartLeavesLaterTapsWorking() {
        ActivityCameraInternal activity = start();
        deliverFrame(activity);
        View touch = activity.findViewById(R.id.layout_touch);
        Camera camera = camera(activity);
        // With the preview stopped, the first tap's autoFocus call throws.
        camera.stopPreview();
        tap(touch, touch.getWidth() / 2f, touch.getHeight() / 2f);
        // The failure leaves isFocusing false, so the next tap is not ignored.
        assertFalse(activity.isFocusing);

        // With the preview running again, the same tap now focuses.
        camera.startPreview();
        tap(touch, touch.getWidth() / 2f, touch.getHeight() / 2f);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertTrue(activity.isFocusing);
    }

    @Test
    public void focusAreaMapsThePortraitTouchIntoCameraSpace() {
        ActivityCameraInternal activity = start();
        Camera camera = camera(activity);
        // a 1000x2000 preview touched at (750, 500): x maps to 400..500, y to -600..-500, turned
        activity.setFocusArea(camera, 750, 500, 100, false, new Point(1000, 2000));
        assertEquals(new Rect(-600, -500, -500, -400), camera.getParameters().getFocusAreas().get(0).rect);
        // The metering area gets the same rectangle as the focus area.
        assertEquals(new Rect(-600, -500, -500, -400), camera.getParameters().getMeteringAreas().get(0).rect);
        // at the top right corner the box is clamped to the -1000..1000 range and shrinks
        activity.setFocusArea(camera, 1000, 0, 100, false, new Point(1000, 2000));
        // Left and right both land on -1000, so the clamped box has no width left.
        assertEquals(new Rect(-1000, -1000, -1000, -900), camera.getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void zoomKeysStepByTwoWithinTheCameraRange() {
        ActivityCameraInternal activity = start();
        Camera camera = camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        // String keys on the parameters; configureCameraParameters reads them back, so the
        // activity sees zoom as supported with a maximum of 5.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "5");
        camera.setParameters(parameters);
        activity.configureCameraParameters();

        // Steps of 2 from 0 go 2, 4, then 6 clamped to the maximum of 5, which then stays at 5.
        int[] zoomIn = {2, 4, 5, 5};
        for (int expected : zoomIn) {
            activity.onKeyUp(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_IN));
            assertEquals(expected, camera.getParameters().getZoom());
        }
        // From 5 the steps go 3, 1, then -1 clamped to 0, which then stays at 0.
        int[] zoomOut = {3, 1, 0, 0};
        for (int expected : zoomOut) {
            activity.onKeyUp(KeyEvent.KEYCODE_ZOOM_OUT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_OUT));
            assertEquals(expected, camera.getParameters().getZoom());
        }
        // a zoom key leaves tap-to-focus working
        View touch = activity.findViewById(R.id.layout_touch);
        tap(touch, touch.getWidth() / 2f, touch.getHeight() / 2f);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // Completes the focus so later focus requests are not held back by isFocusing.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // volume and camera keys are taken by the camera screen
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.onKeyLongPress(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
        // the focus key focuses on the centre
        activity.onKeyDown(KeyEvent.KEYCODE_FOCUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
        // The focus key's request is checked after 300 ms of looper time.
        idle(300);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void switchCameraOpensTheFrontCameraWithItsRatio() {
        // Added before start so the switch button can be enabled once a frame arrives.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        ActivityCameraInternal activity = start();
        deliverFrame(activity);
        // Enabled only after the first frame.
        assertTrue(activity.findViewById(R.id.btn_switch_cam).isEnabled());

        activity.findViewById(R.id.btn_switch_cam).performClick();
        idle(600);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.cameraView.getCameraHolder().isFrontCamera());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        // The chosen camera id is stored, so it can be reopened later.
        assertEquals(1, prefs.getInt("cameraId", 0));
        // The front camera opens at 4:3, whatever the back camera's ratio was.
        assertEquals(PictureRatio.PIC_4X3, activity.picRatio);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void ratioButtonCyclesFullFourThreeSquare() {
        // Starts at 4:3, stored under the general picMode key.
        prefs.edit().putInt("picMode", PictureRatio.PIC_4X3.ordinal()).apply();
        ActivityCameraInternal activity = start();
        Camera camera = camera(activity);
        ShadowCamera.ShadowParameters parameters = Shadow.extract(camera.getParameters());
        // A 16:9 preview size, so the full ratio has a size to use.
        parameters.addSupportedPreviewSize(1280, 720);
        // Re-read so the newly added size is taken into account.
        activity.configureCameraParameters();
        deliverFrame(activity);
        View ratioButton = activity.findViewById(R.id.btn_switch_ratio);

        // From 4:3 a click goes to 1:1, then full, then back to 4:3.
        PictureRatio[] cycle = {PictureRatio.PIC_1X1, PictureRatio.PIC_FULL, PictureRatio.PIC_4X3};
        for (PictureRatio expected : cycle) {
            ratioButton.performClick();
            idle(100);
            assertEquals(expected, activity.picRatio);
            // With the back camera, each choice is stored under rearPicMode.
            assertEquals(expected.ordinal(), prefs.getInt("rearPicMode", -1));
            // Full uses the 1280-wide size; the other ratios use 640.
            assertEquals(expected == PictureRatio.PIC_FULL ? 1280 : 640, camera.getParameters().getPreviewSize().width);
            // One frame after each switch, as after start, before the next click.
            deliverFrame(activity);
        }
    }

    @Test
    public void withoutWideSizesTheRatioSkipsFull() {
        ActivityCameraInternal activity = start();
        deliverFrame(activity);
        // With no saved mode, the default is 1:1.
        assertEquals(PictureRatio.PIC_1X1, activity.picRatio);
        View ratioButton = activity.findViewById(R.id.btn_switch_ratio);
        // With no wide preview size, full is skipped and the button toggles between 1:1 and 4:3.
        ratioButton.performClick();
        idle(700);
        assertEquals(PictureRatio.PIC_4X3, activity.picRatio);
        ratioButton.performClick();
        idle(700);
        assertEquals(PictureRatio.PIC_1X1, activity.picRatio);
    }

    @Test
    public void shutterSavesTheFrameAsAJpegWithExifAndAMediaStoreRow() throws Exception {
        // Registers ImageSaverTest's MediaStore provider, so the saved row can be queried back.
        Robolectric.setupContentProvider(ImageSaverTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        ActivityCameraInternal activity = start();
        Camera camera = camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        // Values the activity copies into the picture's EXIF; configureCameraParameters reads them
        // again below.
        parameters.set("focal-length", "4.2");
        parameters.set("whitebalance", "auto");
        parameters.set("iso", "200");
        parameters.set("aperture", "2.2");
        camera.setParameters(parameters);
        activity.configureCameraParameters();
        deliverFrame(activity);
        // geotag on, south and west of the equator and Greenwich
        AppConfig.isGeoTag = true;
        // Negative latitude and longitude, to check the hemisphere signs survive in EXIF.
        AppConfig.lastLocation = new Location(LocationManager.NETWORK_PROVIDER);
        AppConfig.lastLocation.setLatitude(-22.97);
        AppConfig.lastLocation.setLongitude(-43.18);
        activity.findViewById(R.id.btn_shot).performClick();
        // Gives the capture and the save time to finish.
        idle(500);

        File saved;
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            // Exactly one row, the picture just taken.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            saved = new File(row.getString(0));
        }
        assertEquals(new File(AppConfig.pictailDirectoryPath), saved.getParentFile());
        // IMG_ followed by 8 digits, an underscore, 9 digits and .jpg.
        assertTrue(saved.getName().matches("IMG_\\d{8}_\\d{9}\\.jpg"));
        ExifInterface exif = new ExifInterface(saved.getAbsolutePath());
        assertEquals("Pictail", exif.getAttribute(ExifInterface.TAG_MODEL));
        // the camera's own values reach the picture's EXIF
        assertEquals("200", exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        assertEquals(2.2, exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0), 0.01);
        // the location reads back with its signs
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(-22.97, latLong[0], 0.0001);
        assertEquals(-43.18, latLong[1], 0.0001);
        // The capture flag is cleared once saving ends, so the shutter works again.
        assertFalse(activity.isCaptureRunning);
        // Static, so it is set back for the tests that follow.
        AppConfig.isGeoTag = false;
    }

    @Test
    public void filterPanelPicksFavouritesSetsIntensityAndFlings() throws Exception {
        ActivityCameraInternal activity = start();
        deliverFrame(activity);
        // Opens the filter panel in ly_fragment_filter.
        activity.findViewById(R.id.btn_filter).performClick();
        FilterCameraFragment panel = (FilterCameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ly_fragment_filter);
        assertNotNull(panel);
        RecyclerView list = panel.getView().findViewById(R.id.rv_filter_list);
        // The list fills asynchronously, so the loop polls up to 100 times, sleeping 20 ms of real
        // time and idling 100 ms of looper time, until position 2 exists.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 3); i++) {
            Thread.sleep(20);
            idle(100);
        }
        // RecyclerView binds no view holders before layout, so it is measured and laid out at
        // 1000x100 for findViewHolderForAdapterPosition to find tiles.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 100);

        // pick: the tile's filter becomes the camera's, its shader reaches the preview and the
        // bar shows its strength
        SeekBar bar = panel.getView().findViewById(R.id.sb_filter_intensity);
        // A click on the third tile's image picks its filter.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.img_filter).performClick();
        waitForShader(activity);
        FilterVo picked = CameraFilterManager.initialize(activity).getCurrentItem();
        assertNotNull(picked);
        assertEquals(picked.getStrength(), bar.getProgress());

        // favourite: a long press on the tile adds its filter to the favourites
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        assertTrue(CameraFilterManager.initialize(activity).hasFavorites());

        // intensity: the panel keeps what the bar was set to, rounded as saved
        bar.setProgress(43);
        // setProgress alone is not a drag, so the end of the touch is sent by hand; that is when
        // the panel stores the intensity.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(CameraFilterManager.initialize(activity).roundIntensity(43), panel.getIntensity());
        // a panel opened again shows that saved strength
        activity.findViewById(R.id.btn_filter).performClick();
        activity.findViewById(R.id.btn_filter).performClick();
        panel = (FilterCameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ly_fragment_filter);
        bar = panel.getView().findViewById(R.id.sb_filter_intensity);
        assertEquals(CameraFilterManager.initialize(activity).roundIntensity(43), bar.getProgress());

        // a sideways fling over the preview moves to the next filter, and the bar to its strength
        View touch = activity.findViewById(R.id.layout_touch);
        long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 180, 200, 0));
        // A right-to-left move of 240 px within 20 ms, which reads as a fling.
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 200, 0));
        waitForShader(activity);
        // The fling changes the current filter.
        assertNotEquals(picked, CameraFilterManager.initialize(activity).getCurrentItem());
        assertEquals(CameraFilterManager.initialize(activity).getCurrentItem().getStrength(), bar.getProgress());
    }

    private static void waitForShader(ActivityCameraInternal activity) throws InterruptedException {
        // 50 rounds of 20 ms real sleep plus 50 ms of looper time give work running off the main
        // thread about 1 s to post back, and then a shader must be set.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertNotNull(activity.previewView.getShader());
    }

    @Test
    public void consentIsShownOnlyInTheEeaUntilAgreed() {
        // A region outside the EEA.
        RuntimeEnvironment.setQualifiers("en-rUS");
        ActivityCameraInternal activity = start();
        // Outside the EEA no consent screen is shown.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.frame_alert));

        // the region's answer comes after onCreate; the first launch still asks for consent,
        // before the first-run hint
        ReflectionHelpers.setStaticField(EeaConsent.class, "eeaStatus", null);
        // Clearing the default preferences and the cached status makes this a first launch again;
        // with the first-run hint unseen, its dialog shows only after consent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        prefs.edit().putBoolean("isFristAlertSetting3", false).apply();
        RuntimeEnvironment.setQualifiers("de-rDE");
        activity = start();
        Fragment consent = activity.getSupportFragmentManager().findFragmentById(R.id.frame_alert);
        assertTrue(consent instanceof GdprFragment);
        assertTrue(activity.isEeaShowing());
        // No dialog is shown while consent is up, so the first-run hint waits.
        assertNull(ShadowDialog.getLatestDialog());

        consent.getView().findViewById(R.id.btn_agree).performClick();
        idle(600);
        // Agreeing stores false, so consent is not asked for again.
        assertFalse(prefs.getBoolean("isNeedEEAChecksub3", true));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.frame_alert));
        // Once consent is closed, the first-run hint that was held back is shown.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void firstRunAsksWhetherToSaveAsThePreviewShows() {
        // Unset, so the first-run hint shows at start.
        prefs.edit().putBoolean("isFristAlertSetting3", false).apply();
        start();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        // The flag is set as soon as the hint shows, so it is not shown again even if it is left
        // unanswered.
        assertTrue(prefs.getBoolean("isFristAlertSetting3", false));

        // The positive answer turns on flip-left, both in the static and in the stored preference,
        // and closes the hint.
        hint.findViewById(R.id.btn_posi).performClick();
        assertTrue(AppConfig.isFlipLeft);
        assertTrue(prefs.getBoolean("isFlipLeft", false));
        assertFalse(hint.isShowing());
    }

    @Test
    public void guidesRunOnceOnTheFirstFrameThenOpenTheFilters() {
        // Unset, so the guides start with the first frame.
        prefs.edit().putBoolean("isCameraGuideShown", false).apply();
        ActivityCameraInternal activity = start();
        deliverFrame(activity);
        View guideLayout = activity.findViewById(R.id.ly_fragment_guide_camera);
        GuideFragment guide = (GuideFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ly_fragment_guide_camera);
        // The first guide is about switching filters.
        assertEquals(GuideFragment.GuideType.CAMERA_SWITCH_FILTER, guide.getGuideType());
        assertEquals(View.VISIBLE, guideLayout.getVisibility());

        // A click on the guide replaces it with the next one, so the fragment is looked up again.
        guide.getView().performClick();
        guide = (GuideFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ly_fragment_guide_camera);
        assertEquals(GuideFragment.GuideType.CAMERA_SHOW_FILTER, guide.getGuideType());

        guide.getView().performClick();
        // The second click hides the guides, opens the filter panel and stores the flag, so they
        // do not run again.
        assertEquals(View.GONE, guideLayout.getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.ly_fragment_filter) instanceof FilterCameraFragment);
        assertTrue(prefs.getBoolean("isCameraGuideShown", false));
    }
}

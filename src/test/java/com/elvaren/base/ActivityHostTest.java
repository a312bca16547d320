/*
 * Drives ActivityHost through a small recording subclass: first-layout initialisation, runtime
 * permission checks and results, the explanation dialog, click throttling and input gating,
 * accelerometer-driven UI rotation and back handling. Host overrides each hook to store what it
 * received, and start() builds the activity through resume and idles the main looper so posted
 * work has run before any assertion. Grants and rationale flags are set on the shadows, and
 * permission results are fed by calling onRequestPermissionsResult directly instead of waiting on
 * a system dialog.
 */
package com.elvaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityHostTest {

    /** Records what ActivityHost hands to its subclasses. */
    public static class Host extends ActivityHost {
        /**
         * Each field keeps what the matching hook last received; the Integer codes stay null until
         * their hook runs, which the permission tests check with assertNull.
         */
        int initLayoutCalls;
        Integer grantedCode;
        Integer deniedCode;
        ArrayList<String> denied;
        boolean neverAsk;
        View clicked;
        /**
         * handleBackPressed returns this value, so a test chooses whether back is consumed.
         */
        boolean consumeBack;
        /**
         * Each step is kept as angle, rotateAngle, progress and 1 or 0 for isTick; appliedProgress
         * is not recorded.
         */
        final ArrayList<float[]> rotationSteps = new ArrayList<>();

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Giving the window a content view means there is something to lay out, so a first
            // layout pass happens and onInitLayout can fire.
            setContentView(new TextView(this));
        }

        @Override
        protected void onInitLayout() {
            initLayoutCalls++;
        }

        @Override
        protected void onPermissionsGranted(int requestCode) {
            grantedCode = requestCode;
        }

        @Override
        protected void onPermissionsDenied(int requestCode, ArrayList<String> deniedPermissions, ArrayList<String> neverAskPermissions, boolean isNeverAsk) {
            deniedCode = requestCode;
            denied = deniedPermissions;
            neverAsk = isNeverAsk;
        }

        @Override
        protected void onClickView(View v) {
            clicked = v;
        }

        @Override
        public boolean handleBackPressed() {
            return consumeBack;
        }

        @Override
        protected void onRotationProgress(int angle, int rotateAngle, int appliedProgress, float progress, boolean isTick) {
            rotationSteps.add(new float[]{angle, rotateAngle, progress, isTick ? 1 : 0});
        }
    }

    private Host start() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        // Idling runs callbacks posted during setup, such as those waiting on the first layout.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void initLayoutRunsOnceAfterTheFirstLayout() {
        Host host = start();
        assertEquals(1, host.initLayoutCalls);
        // A second layout request plus idle causes another pass; the count staying at 1 shows the
        // hook fires only after the first layout.
        host.findViewById(android.R.id.content).requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.initLayoutCalls);
    }

    @Test
    public void heldPermissionsNeedNoRequest() {
        Host host = start();
        // The grant is made on the application shadow, which is where the activity's permission
        // check looks.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        String[] camera = {Manifest.permission.CAMERA};
        assertTrue(host.hasPermissions(camera));
        assertEquals(ActivityHost.PermissionResult.ALL_GRANTED, host.checkPermissions(camera, 3));
        // No recorded request means checkPermissions answered from what is already held without
        // asking the system.
        assertNull(shadowOf(host).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionsAreRequestedAndTheGrantIsReported() {
        Host host = start();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        assertFalse(host.hasPermissions(storage));
        assertEquals(ActivityHost.PermissionResult.REQUESTED, host.checkPermissions(storage, 13));
        // Only the one not held is asked for.
        assertEquals(13, shadowOf(host).getLastRequestedPermission().requestCode);
        // Only one of the two permissions is requested, because read access was already granted.
        assertEquals(1, shadowOf(host).getLastRequestedPermission().requestedPermissions.length);

        // The result names only the write permission with code 13; granting it is enough for
        // onPermissionsGranted to get 13 and for onPermissionsDenied never to run.
        host.onRequestPermissionsResult(13, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Integer.valueOf(13), host.grantedCode);
        assertNull(host.deniedCode);
    }

    @Test
    public void aRefusalIsReportedAndExplainedThenAskedAgain() {
        Host host = start();
        // With a rationale to show, the refusal counts as not permanent, which is why neverAsk is
        // expected to be false below.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        host.requestAppPermissions(new String[]{Manifest.permission.CAMERA}, 3);

        host.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(host.grantedCode);
        assertEquals(Integer.valueOf(3), host.deniedCode);
        assertEquals(Manifest.permission.CAMERA, host.denied.get(0));
        assertFalse(host.neverAsk);

        // Passing an empty never-ask list and false leads to the explanation dialog, which shows
        // one row per denied permission.
        host.handleDeniedPermissions(host.denied, new ArrayList<String>(), false);
        PermissionDialog dialog = (PermissionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.ly_permission_list);
        assertEquals(1, rows.getChildCount());

        // The earlier request is kept so the test can prove that the positive button made a new
        // request, with the same code 3.
        ShadowActivity.PermissionsRequest first = shadowOf(host).getLastRequestedPermission();
        dialog.findViewById(R.id.btn_posi).performClick();
        assertFalse(dialog.isShowing());
        assertNotSame(first, shadowOf(host).getLastRequestedPermission());
        assertEquals(3, shadowOf(host).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aPermanentRefusalLeadsToTheAppSettings() {
        Host host = start();
        // No rationale flag is set here, so the denial is treated as permanent and neverAsk comes
        // back true, even with no prior request for code 9.
        host.onRequestPermissionsResult(9, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(host.neverAsk);

        // With the permission in both lists and true, the positive button opens the app's details
        // screen in system settings rather than asking again.
        host.handleDeniedPermissions(host.denied, host.denied, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_posi).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());

        // Cancel only closes the explanation.
        host.handleDeniedPermissions(host.denied, host.denied, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_nega).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // getNextStartedActivity removes the intent it returns, so null here means the cancel
        // button started nothing new.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void canClickLetsOneActionThroughPerInterval() {
        Host host = start();
        // With a 1200 ms interval, the first call passes and an immediate second call is refused;
        // at 1100 ms it is still refused, and at 1200 ms it passes again, so refused calls do not
        // restart the interval and a gap equal to the interval is enough.
        host.clickInterval = 1200L;
        assertTrue(host.canClick());
        assertFalse(host.canClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        assertFalse(host.canClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertTrue(host.canClick());
    }

    @Test
    public void clicksReachOnClickViewOnlyWhileInputIsEnabled() {
        Host host = start();
        View button = new View(host);
        // Host is the click listener, so performClick goes through ActivityHost, which passes the
        // click to onClickView only while input is enabled.
        button.setOnClickListener(host);

        host.setInputEnabled(false);
        button.performClick();
        assertNull(host.clicked);

        host.setInputEnabled(true);
        button.performClick();
        assertEquals(button, host.clicked);
    }

    @Test
    public void turningTheDeviceTurnsTheUiBackStepByStep() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the activity starts so that one is present when the
        // activity looks for it and registers its listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Host host = start();

        // Gravity along +x: the device is turned to 270 degrees. The UI turns back the short way,
        // +90 rather than -270.
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0f, 0f}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(270, host.orientation);
        // More than two steps show the turn is animated over the half second and not applied at
        // once; the last step carries the full 90 with progress 90, and only the first step is
        // marked as a tick.
        assertTrue(host.rotationSteps.size() > 2);
        float[] last = host.rotationSteps.get(host.rotationSteps.size() - 1);
        assertEquals(270f, last[0], 0f);
        assertEquals(90f, last[1], 0f);
        assertEquals(90f, last[2], 0.01f);
        assertEquals(0f, last[3], 0f);
        assertEquals(1f, host.rotationSteps.get(0)[3], 0f);
    }

    @Test
    public void backFinishesUnlessTheSubclassConsumesIt() {
        Host host = start();
        // goBack asks handleBackPressed first; returning true keeps the activity open, while false
        // lets onBackPressed finish it.
        host.consumeBack = true;
        host.goBack();
        assertFalse(host.isFinishing());

        host.consumeBack = false;
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }
}

/*
 * Gives every activity of the app shared plumbing, driven by the Android lifecycle. onCreate makes
 * an orientation listener that onResume enables and onPause disables; each snapped turn of the
 * device starts an animation whose steps reach onRotationProgress. onResume also posts the delayed
 * refresh on every resume but the first, and reports whether external storage is mounted. Input
 * flows through onClick and dispatchTouchEvent, both gated by inputEnabled. Permission answers are
 * sorted into granted, denied and never-ask lists, and handleDeniedPermissions offers to ask again
 * or to open settings.
 */
package com.elvaren.base;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.elvaren.base.ui.BaseDialog;

import java.util.ArrayList;

/**
 * Base of the app's activities.
 * <ul>
 * <li>Permissions: checkPermissions/requestAppPermissions ask the system; the answer arrives in
 * onPermissionsGranted, or in onPermissionsDenied when any was refused.</li>
 * <li>onInitLayout runs once, after the first layout of the content.</li>
 * <li>Back: goBack (and the back key) asks handleBackPressed; unless it consumes the press, the
 * activity runs onPrepareExit and finishes.</li>
 * <li>Clicks on views that use this activity as listener arrive in onClickView while input is
 * enabled; canClick lets one action through per clickInterval.</li>
 * <li>When the device turns, onRotationProgress reports each step of the UI's counter-rotation.</li>
 * </ul>
 */
public class ActivityHost extends AppCompatActivity implements View.OnClickListener {

    /**
     * ALL_GRANTED means nothing was asked; REQUESTED means the answer will come later through
     * onRequestPermissionsResult.
     */
    public enum PermissionResult {
        ALL_GRANTED, REQUESTED
    }

    /**
     * Length in ms of every UI counter-rotation.
     */
    private static final long ROTATION_DURATION = 300L;

    /**
     * Minimum gap in ms between two clicks that canClick lets through.
     */
    protected long clickInterval = 500L;
    /** Delay of the refresh requested when the activity comes back to the front. */
    protected long resumeDelay = 0L;
    /** Device orientation the UI is turned to: 0, 90, 180 or 270. */
    protected int orientation = 0;

    /**
     * 0 means no custom layout was set, which makes getDialogStyle return DEFAULT.
     */
    int permissionDialogLayout = 0;
    int permissionItemLayout = 0;

    /**
     * 0 means no click has been accepted yet, so the first canClick always passes.
     */
    private long lastClickTime = 0L;
    private boolean inputEnabled = true;
    /**
     * Makes the first resume, right after creation, skip the refresh request.
     */
    private boolean resumedBefore = false;
    /**
     * Request code of the latest request, reused when the denied dialog asks again; it is -1
     * before any request.
     */
    private int lastRequestCode = -1;
    /**
     * Current UI angle in degrees. It is not wrapped into one turn, so it can pass 360 or -360
     * after several turns.
     */
    private float uiRotation = 0f;
    private ValueAnimator rotationAnimator;
    private OrientationEventListener orientationListener;
    private PermissionDialog deniedDialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRequest = new Runnable() {
        @Override
        public void run() {
            onRefreshRequested();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, but it only listens between onResume and onPause.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                // ORIENTATION_UNKNOWN is reported when the device lies about flat, and it leaves
                // the UI as it is.
                if (degrees == ORIENTATION_UNKNOWN) return;
                // Rounds to the nearest quarter turn: 44 gives (89/90)%4 = 0, 45 gives 90, 314
                // gives (359/90)%4 = 3 and so 270, and 350 gives (395/90)%4 = 0 and so 0.
                int snapped = ((degrees + 45) / 90 % 4) * 90;
                // Only a change of quarter starts a rotation, so small wobbles inside one quarter
                // cause none.
                if (snapped != orientation) {
                    rotateTo(snapped);
                }
            }
        };
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before onInitLayout runs, so later layouts never call it
                // again.
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onInitLayout();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume follows onCreate, so only returns to the front ask for a refresh.
        if (resumedBefore) {
            handler.postDelayed(refreshRequest, resumeDelay);
        }
        resumedBefore = true;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            onStorageAvailable();
        } else {
            onStorageUnavailable();
        }
        // Without a usable sensor the listener is never enabled and the UI never turns.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        // A refresh still pending from onResume is dropped so that it never runs while paused.
        handler.removeCallbacks(refreshRequest);
        if (orientationListener.canDetectOrientation()) {
            orientationListener.disable();
        }
        super.onPause();
    }

    /**
     * Runs once, when the content has been laid out for the first time.
     */
    protected void onInitLayout() {
    }

    /**
     * For subclasses that lay out a preview inside the screen.
     */
    protected void onLayoutChanged(int sizeX, int sizeY, int remainY, float ratio, boolean focusOpen) {
    }

    /**
     * Asked resumeDelay ms after the activity comes back to the front.
     */
    protected void onRefreshRequested() {
    }

    /**
     * Lays out and redraws the content again.
     */
    public void refresh() {
        View content = findViewById(android.R.id.content);
        if (content != null) {
            content.requestLayout();
            content.invalidate();
        }
    }

    /** On every resume, when the external storage is mounted. */
    protected void onStorageAvailable() {
    }

    /** On every resume, when the external storage is not mounted. */
    protected void onStorageUnavailable() {
    }

    /* ---------------- back ---------------- */

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Does what the back key does.
     */
    public void goBack() {
        // finish runs only when handleBackPressed returns false, which the base class always does;
        // onPrepareExit always runs first.
        if (!handleBackPressed()) {
            onPrepareExit();
            finish();
        }
    }

    /**
     * Returns true when the back press was consumed.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Runs before back finishes the activity.
     */
    protected void onPrepareExit() {
    }

    /* ---------------- input ---------------- */

    @Override
    public void onClick(View v) {
        // Clicks that arrive while input is disabled are dropped, not queued.
        if (inputEnabled) {
            onClickView(v);
        }
    }

    protected void onClickView(View v) {
    }

    /**
     * True at most once per clickInterval.
     */
    public boolean canClick() {
        // elapsedRealtime cannot jump with the wall clock. With clickInterval 500, a click
        // accepted at 1000 ms followed by a call at 1300 gives false, and a call at 1600 gives
        // true, since only accepted calls move lastClickTime.
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0L && now - lastClickTime < clickInterval) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * While disabled, touches and clicks on the activity are ignored.
     */
    public void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!inputEnabled) {
            // Returning true claims the event, so no view of the activity receives it.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setFullscreenMode(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    protected Typeface getDefaultTypeface() {
        return Typeface.DEFAULT;
    }

    /* ---------------- orientation ---------------- */

    /**
     * Turns the UI against the device, the short way round, reporting every step.
     */
    private void rotateTo(final int deviceOrientation) {
        orientation = deviceOrientation;
        // The UI turns opposite to the device; for example, device 90 gives -90.
        float target = -deviceOrientation;
        // Takes the shortest way to the target, with delta from -180 up to but not including 180;
        // the + 540 keeps Java's signed remainder positive. From uiRotation 0 to device 270: (-270
        // % 360 + 540) % 360 - 180 = 90, so the UI turns +90 to 90 instead of -270.
        float delta = ((target - uiRotation) % 360f + 540f) % 360f - 180f;
        final float end = uiRotation + delta;
        // A turn that is already running stops where it is, and the new one starts from that
        // angle, so the UI never jumps.
        if (rotationAnimator != null) rotationAnimator.cancel();
        rotationAnimator = ValueAnimator.ofFloat(uiRotation, end);
        rotationAnimator.setDuration(ROTATION_DURATION);
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                uiRotation = (float) animation.getAnimatedValue();
                // The step at fraction 1 is the final one and is reported with isTick false.
                boolean last = animation.getAnimatedFraction() >= 1f;
                // Both angles are rounded to whole degrees for the int arguments; the exact angle
                // goes as progress.
                onRotationProgress(deviceOrientation, Math.round(end), Math.round(uiRotation), uiRotation, !last);
            }
        });
        rotationAnimator.start();
    }

    /**
     * One step of the UI rotation after the device turned to {@code angle}: the rotation goes to
     * {@code rotateAngle} and is now {@code progress} degrees ({@code appliedProgress} rounded).
     * isTick is true for every step but the last.
     */
    protected void onRotationProgress(int angle, int rotateAngle, int appliedProgress, float progress, boolean isTick) {
    }

    /* ---------------- permissions ---------------- */

    public void setPermissionDialogLayouts(int layout, int itemLayout) {
        this.permissionDialogLayout = layout;
        this.permissionItemLayout = itemLayout;
    }

    /**
     * The type permission dialogs are shown with: CUSTOM once layouts were set.
     */
    public BaseDialog.DialogType getDialogStyle() {
        return permissionDialogLayout != 0 ? BaseDialog.DialogType.CUSTOM : BaseDialog.DialogType.DEFAULT;
    }

    public boolean hasPermissions(String[] permissions) {
        // An empty array counts as all held.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * ALL_GRANTED when all are held; otherwise asks for the missing ones and returns REQUESTED.
     */
    public PermissionResult checkPermissions(String[] permissions, int requestCode) {
        // Only the missing permissions are asked for, under the caller's request code.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return PermissionResult.ALL_GRANTED;
        }
        requestAppPermissions(missing.toArray(new String[0]), requestCode);
        return PermissionResult.REQUESTED;
    }

    public void requestAppPermissions(String[] permissions, int requestCode) {
        // Remembered so that handleDeniedPermissions can ask again under the same code.
        lastRequestCode = requestCode;
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ArrayList<String> denied = new ArrayList<>();
        ArrayList<String> neverAsk = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                // A refused permission that the system will no longer show a request for is listed
                // as never-ask as well as denied.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    neverAsk.add(permissions[i]);
                }
            }
        }
        // An empty answer means the request was interrupted: nothing was granted.
        if (denied.isEmpty() && grantResults.length > 0) {
            onPermissionsGranted(requestCode);
        } else {
            // An empty answer ends up here, with empty lists and isNeverAsk false.
            onPermissionsDenied(requestCode, denied, neverAsk, !neverAsk.isEmpty());
        }
    }

    protected void onPermissionsGranted(int requestCode) {
    }

    protected void onPermissionsDenied(int requestCode, ArrayList<String> deniedPermissions, ArrayList<String> neverAskPermissions, boolean isNeverAsk) {
    }

    /**
     * Explains the refused permissions in a PermissionDialog. OK asks again, or, once the user
     * chose never to be asked, opens the app's system settings.
     */
    public void handleDeniedPermissions(final ArrayList<String> deniedPermissions, ArrayList<String> neverAskPermissions, final boolean isNeverAsk) {
        // Only one dialog shows at a time: an open one is dismissed and replaced.
        if (deniedDialog != null && deniedDialog.isShowing()) {
            deniedDialog.dismiss();
        }
        deniedDialog = new PermissionDialog(this, deniedPermissions.toArray(new String[0]), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deniedDialog.dismiss();
                if (isNeverAsk) {
                    // Opens the system details screen of this package, where permissions can be
                    // granted by hand.
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                } else {
                    // Asks again with lastRequestCode, the code of the latest request, so the
                    // answer comes back under that code.
                    requestAppPermissions(deniedPermissions.toArray(new String[0]), lastRequestCode);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deniedDialog.dismiss();
            }
        });
        // The type is set before show, from the layouts given to setPermissionDialogLayouts.
        deniedDialog.setType(getDialogStyle());
        deniedDialog.show();
    }
}

/*
 * Launches ActivityCamera with different intents and preferences and checks where it sends the
 * user. A "market" extra opens that package's launcher activity if it is installed, or otherwise
 * its store page. A stored forceUpdateVer above the installed version blocks with an update
 * dialog. The first launch hosts the editor over a sample picture, and later launches go straight
 * to ActivityCameraInternal. Each route ends with the activity finishing, except while the update
 * dialog is showing.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.cysavan.android.gpulumera.editor.EditFragment;
import com.elvaren.android.pictail.sub3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * The launcher activity's routes: another app, the forced update, the first-run filter
 * experience, and straight to the camera screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityCameraTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The preference file where the launch flags are kept.
        prefs = app.getSharedPreferences("pictail_pref", 0);
    }

    /** Until the editor has loaded the sample and shows the experience's line. */
    private static void waitForExperience(ActivityCamera activity) throws InterruptedException {
        // The editor loads the sample off the main thread, so the loop polls up to 100 times, each
        // time 20 ms of real sleep and 100 ms of looper time, until the experience line shows.
        for (int i = 0; i < 100 && activity.findViewById(R.id.tv_filter_experience).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_filter_experience).getVisibility());
    }

    private ActivityCamera launch(Intent intent) {
        ActivityController<ActivityCamera> controller = Robolectric.buildActivity(ActivityCamera.class, intent).setup();
        // Runs the work posted while launching, including the activity's choice of route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller.get();
    }

    @Test
    public void marketExtraOpensTheAppOrItsStorePage() {
        // Nothing is installed under this package, so its store page opens.
        ActivityCamera activity = launch(new Intent().putExtra("market", "com.example.missing"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.missing", store.getDataString());
        assertTrue(activity.isFinishing());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(installed);
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Installs the package with a MAIN/LAUNCHER activity, so there is a launcher activity to
        // start for it.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        activity = launch(new Intent().putExtra("market", "com.example.other"));
        // With the package installed, its own activity starts instead of the store page.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewerRequiredVersionBlocksWithTheUpdateDialog() {
        // A required version of 2, above the installed one.
        prefs.edit().putInt("forceUpdateVer", 2).apply();
        ActivityCamera activity = launch(new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The activity stays open while the dialog blocks.
        assertFalse(activity.isFinishing());

        // The positive button opens this app's store page and finishes the activity.
        dialog.findViewById(R.id.btn_posi).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunShowsTheFilterExperienceThenTheCamera() throws Exception {
        ActivityCamera activity = launch(new Intent());
        // On first launch the sample image is copied into files/drawable for the editor.
        assertTrue(new File(app.getFilesDir(), "drawable/sample.jpeg").length() > 0);
        EditFragment editor = (EditFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit");
        assertNotNull(editor);
        // The editor is tagged fragment_edit and hosted in ly_fragment.
        assertEquals(R.id.ly_fragment, ((View) editor.getView().getParent()).getId());
        // Cleared on first launch, so later launches skip the experience.
        assertFalse(prefs.getBoolean("isCameraFirst", true));

        // leaving the experience goes on to the camera screen
        waitForExperience(activity);
        // Back leaves the experience; the started intent and the finish are read after the looper
        // runs.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityCameraInternal.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // a retry reports 1989 to its caller instead
        activity = launch(new Intent().putExtra("isFilterExRetry", true));
        waitForExperience(activity);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1989, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchesGoStraightToTheCamera() {
        // Already past the first launch, so no experience is shown.
        prefs.edit().putBoolean("isCameraFirst", false).apply();
        ActivityCamera activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(ActivityCameraInternal.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

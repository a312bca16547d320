/*
 * Drives StorageAwareActivity under Robolectric through its in-app toast, the update prompts fed
 * by Remote Config, the low-storage dialogs and the reset of a custom save path when media is
 * removed. Each test seeds Remote Config values with remoteValues before start(), which builds and
 * resumes the activity and runs pending main-looper work. The test then reads the latest
 * MessageDialog, the shared preferences or the intents the activity started. tearDown destroys the
 * activity and clears the AppInitializer and FirebaseRemoteConfig singletons, so the next start
 * reads freshly seeded values.
 */
package com.cysavan.android.gpulumera.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.core.AppInitializer;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.ui.MessageDialog;
import com.elvaren.android.pictail.sub3.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StorageAwareActivityTest {

    private Context context;
    private SharedPreferences prefs;
    /**
     * Kept so tearDown can close the activity that start() built; it stays null when a test builds
     * its activity another way.
     */
    private ActivityController<StorageAwareActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The same preference file the activity writes to, so assertions read back what it stored.
        prefs = context.getSharedPreferences("pictail_pref", Context.MODE_PRIVATE);
        // A static field that persists within the process, so a path set by one test would
        // otherwise carry into the next.
        AppConfig.pictailDirectoryPath = AppConfig.pictailDirectory;
        // An empty map leaves only the app's defaults; tests that need values seed their own
        // before starting.
        remoteValues(new HashMap<String, Object>());
    }

    @After
    public void tearDown() {
        // tearDown is also called partway through a test to start a second activity, so the first
        // one is fully destroyed before that.
        if (controller != null) controller.pause().stop().destroy();
        // Nulled so the @After call that follows a manual call does not destroy the same
        // controller twice.
        controller = null;
        // Back to the app's own defaults for whatever runs next in this process.
        ReflectionHelpers.setStaticField(AppInitializer.class, "instance", null);
        // With both instances cleared, the next remoteValues or start builds a new Remote Config
        // rather than reusing the previous test's.
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
    }

    /** What the Remote Config service would answer; the app's defaults are set first. */
    private static void remoteValues(Map<String, Object> values) {
        AppInitializer initializer = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
        initializer.initRemoteConfig();
        // Values given as defaults are what the activity reads when nothing has been fetched.
        initializer.getRemoteConfig().setDefaults(values);
    }

    private StorageAwareActivity start() {
        // setup() runs create, start, postCreate, resume and visible; idle(0) then runs work the
        // activity posted to the main looper while starting.
        controller = Robolectric.buildActivity(StorageAwareActivity.class).setup();
        idle(0);
        return controller.get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MessageDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed or is not a MessageDialog counts as none, so callers can
        // assertNull when no prompt should show.
        return dialog instanceof MessageDialog && dialog.isShowing() ? (MessageDialog) dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        // The id must name a TextView in the dialog's layout, or the cast or the call fails.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void inAppToastFadesInAndOut() {
        StorageAwareActivity activity = start();
        // showToast works on the tv_toast view, so a layout that contains it is set first.
        activity.setContentView(R.layout.activity_album);
        TextView toast = activity.findViewById(R.id.tv_toast);

        // A 700 ms duration with true, which takes the success background checked below.
        activity.showToast("Saved", 700, true);
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertEquals("Saved", toast.getText().toString());
        assertEquals(0xCC9EE4E6, ((ColorDrawable) toast.getBackground()).getColor());
        // 400 ms fade-in, 700 ms shown and 500 ms fade-out make 1600 ms, with 100 ms to spare,
        // after which the toast is gone.
        idle(400 + 700 + 500 + 100);
        assertEquals(View.GONE, toast.getVisibility());

        // False selects the failure background.
        activity.showToast("Failed", -1, false);
        idle(5000);
        assertEquals(View.VISIBLE, toast.getVisibility()); // a negative duration leaves it up
        // After 5 s it is still fully opaque, so no fade-out has started.
        assertEquals(1f, toast.getAlpha(), 0f);
        assertEquals(0xCCFF2222, ((ColorDrawable) toast.getBackground()).getColor());
    }

    @Test
    public void remoteConfigValuesAreStoredAndPromoteUpdateIsShown() {
        Map<String, Object> values = new HashMap<>();
        values.put("forceUpdateVer", 7L);
        values.put("promoteUpdateVer", 5L);
        values.put("picQuality", 1L);
        values.put("isInterstitialAd", true);
        // promoteUpdateVer 5 is above the installed version, so the update prompt is expected.
        remoteValues(values);

        StorageAwareActivity activity = start();

        assertEquals(7, prefs.getInt("forceUpdateVer", 0));
        // picQuality is stored under a different key; the default of -9 makes a missing value fail
        // the check.
        assertEquals(1, prefs.getInt("isPicQualityFromFirebase", -9));
        assertTrue(prefs.getBoolean("isInterstitialAd", false));
        MessageDialog dialog = shownDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.plz_update), text(dialog, R.id.tv_title));

        // The positive button opens the app's store page and closes the prompt.
        dialog.findViewById(R.id.btn_posi).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void promoteUpdateIsShownOnlyForVersionsAboveTheInstalledOne() {
        // The manifest's versionCode is 1.
        Map<String, Object> values = new HashMap<>();
        values.put("promoteUpdateVer", 1L);
        remoteValues(values);
        start();
        // A promoted version equal to the installed one shows nothing.
        assertNull(shownDialog());
        // Destroys this activity and resets the singletons so the next start reads the values
        // seeded next.
        tearDown();

        // "Don't show again" ticked and declined for version 2 ...
        values.put("promoteUpdateVer", 2L);
        remoteValues(values);
        start();
        MessageDialog dialog = shownDialog();
        dialog.findViewById(R.id.btn_dont_show_again).performClick();
        // Ticking the box and then declining stores false, along with the promoted version the
        // user declined.
        dialog.findViewById(R.id.btn_nega).performClick();
        assertFalse(prefs.getBoolean("isShowRecommandUpdate", true));
        assertEquals(2, prefs.getInt("isLastMinimumVersion", 0));
        tearDown();

        // ... keeps it away for 2, not for 3.
        start();
        assertNull(shownDialog());
        tearDown();
        // 3 is above the stored 2, so the prompt shows again.
        values.put("promoteUpdateVer", 3L);
        remoteValues(values);
        start();
        assertNotNull(shownDialog());
    }

    /** A device with a memory card mounted at card/ (with room on it). */
    public static class WithCard extends StorageAwareActivity {
        /**
         * Static because Robolectric creates the activity itself; the test sets the path before
         * building it.
         */
        static File card;

        @Override
        public File[] getExternalFilesDirs(String type) {
            File[] dirs = super.getExternalFilesDirs(type);
            // The primary directory stays at index 0 and a second one is added under the card,
            // with the same Android/data/<package>/files suffix that the test creates.
            return new File[]{dirs[0], new File(card, "Android/data/" + getPackageName() + "/files")};
        }
    }

    @Test
    public void lowStorageAndClearStorageDialogs() {
        // The primary volume has no room (its directory is missing, so no usable space).
        ShadowEnvironment.setExternalStorageDirectory(new File(context.getCacheDir(), "no-such-volume").toPath());
        // A save path on the primary volume, which has no room.
        prefs.edit().putString("imageSavePath", "/storage/emulated/0/DCIM/Mine").commit();

        // No memory card either: clear some storage.
        StorageAwareActivity activity = start();
        MessageDialog dialog = shownDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.clear_storage_alert), text(dialog, R.id.tv_message));
        // With no card to move to, the positive button only closes the dialog.
        dialog.findViewById(R.id.btn_posi).performClick();
        assertFalse(dialog.isShowing());
        tearDown();

        // A memory card with room: change the path to it.
        WithCard.card = new File(context.getCacheDir(), "card");
        File cardFiles = new File(WithCard.card, "Android/data/" + context.getPackageName() + "/files");
        // Creating the directory gives the card real usable space on the host file system.
        assertTrue(cardFiles.mkdirs());
        // Marked removable so the activity counts it as a memory card.
        ShadowEnvironment.setExternalStorageRemovable(cardFiles, true);
        // Built directly rather than through start(), so the field stays null and this controller
        // is destroyed by hand at the end.
        ActivityController<WithCard> withCard = Robolectric.buildActivity(WithCard.class).setup();
        idle(0);
        dialog = shownDialog();
        assertNotNull(dialog);
        // This message is compared as a literal, not through a string resource.
        assertEquals("저장공간이 부족합니다.\n외장메모리로 경로를 변경해주세요.", text(dialog, R.id.tv_message));
        dialog.findViewById(R.id.btn_posi).performClick();
        // The positive button opens the document-tree picker for a result, so the user can choose
        // a folder on the card.
        Intent picker = shadowOf(withCard.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        withCard.pause().stop().destroy();
    }

    @Test
    public void mediaRemovalResetsACustomSavePath() {
        // The custom path lives on the card's volume, both in the preferences and in the static
        // path.
        prefs.edit().putString("imageSavePath", "/storage/1234-5678/Pictail").commit();
        AppConfig.pictailDirectoryPath = "/storage/1234-5678/Pictail";
        start();

        // The activity registers its receiver while starting, so the broadcast reaches it; the URI
        // names the removed volume's root.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///storage/1234-5678")));
        // Delivery happens on the main looper, so it only takes effect once the looper runs.
        idle(0);

        // Both the static path and the stored preference go back to the default directory.
        assertEquals(AppConfig.pictailDirectory, AppConfig.pictailDirectoryPath);
        assertEquals(AppConfig.pictailDirectory, prefs.getString("imageSavePath", ""));
    }
}

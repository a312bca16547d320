/*
 * Opens the settings panel the way a user does, from the camera screen's settings button, and
 * checks its rows, what they store and how they react. setUp registers a rear camera, grants
 * camera and storage permissions, makes AsyncTasks run in place and resets the AppConfig statics
 * through newProcess. openPanel builds ActivityCameraInternal and finds the panel by its fragment
 * tag. rows() lays the list out so every row is bound, which lets titles, row, click, checked and
 * switchedOn find rows by their title text. Tests read the effect of a click in AppConfig and in
 * the "pictail_pref" preferences. A restart is simulated by destroying the activity, calling
 * newProcess and building a new activity. setEea writes EeaConsent's private status, and tearDown
 * clears it again.
 */
package com.cysavan.android.gpulumera.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.ui.SwitchButton;
import com.elvaren.android.engine.base.device.DeviceChecker;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.consent.EeaConsent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The settings panel as the camera screen opens it from its settings button.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /**
     * controller, activity and panel are replaced by every openPanel call; every helper below
     * reads them, so a test must open the panel before using any helper.
     */
    private Application app;
    private ActivityController<ActivityCameraInternal> controller;
    private ActivityCameraInternal activity;
    private SettingFragment panel;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0, facing back, so the camera screen finds a camera when it opens.
        ShadowCamera.addCameraInfo(0, rear);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // the rows are parsed in an AsyncTask: run it in place, its result comes through the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Run before every test because AppConfig fields are static and keep the values an earlier
        // test left.
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        setEea(null);
    }

    /** What a new process starts with. */
    private static void newProcess() {
        // Tests call this between two activities, so after a restart any value other than these
        // can only have come from stored preferences.
        AppConfig.startPage = AppConfig.CameraMode.START_PAGE_MAIN;
        AppConfig.qualityLevel = AppConfig.Quality.HIGH;
        AppConfig.isConShot = false;
        AppConfig.isAutoSave = false;
        AppConfig.isSaveOrig = false;
        AppConfig.isFlipLeft = false;
        AppConfig.isGeoTag = false;
        AppConfig.isPolicyWithdrawn = false;
        AppConfig.pictailDirectoryPath = AppConfig.pictailDirectory;
    }

    private static void idle() {
        // Runs 500 ms of main-looper time so posted work, the AsyncTask result and short
        // animations all complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private SettingFragment openPanel() {
        controller = Robolectric.buildActivity(ActivityCameraInternal.class).setup();
        activity = controller.get();
        idle();
        // The click adds the panel under the tag "frag_setting_new"; idling lets the transaction
        // and the row parsing finish before the lookup.
        activity.findViewById(R.id.btn_setting).performClick();
        idle();
        panel = (SettingFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_setting_new");
        assertNotNull(panel);
        return panel;
    }

    /** All rows bound: the list laid out tall enough to hold them. */
    private RecyclerView rows() {
        RecyclerView list = panel.getView().findViewById(R.id.lv_navigation);
        // A RecyclerView only binds the rows that fit, so an exact 1080 by 20000 pixel box makes
        // every row a child; a shorter box would leave the lower rows out of titles().
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    private List<String> titles() {
        RecyclerView list = rows();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.tv_setting_item_title);
            if (title == null) title = row.findViewById(R.id.tv_navi_head_title);
            if (title == null) title = row.findViewById(R.id.tv_app_name);
            titles.add(title == null ? "copyright" : title.getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        RecyclerView list = rows();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_setting_item_title);
            // Only setting-item titles are matched, so headers are never returned; on failure the
            // message lists every title seen, which shows what the list actually held.
            if (t != null && title.equals(t.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + titles());
    }

    private void click(String title) {
        // Each row reacts through its btn_item view; idle afterwards so the change reaches
        // AppConfig, the preferences and the redrawn row.
        row(title).findViewById(R.id.btn_item).performClick();
        idle();
    }

    private boolean checked(String title) {
        return ((CheckBox) row(title).findViewById(R.id.btn_setting_check)).isChecked();
    }

    /** The switch is checked for "off". */
    private boolean switchedOn(String title) {
        return !((SwitchButton) row(title).findViewById(R.id.btn_setting_switch)).isChecked();
    }

    private SharedPreferences prefs() {
        // The same file the app writes, so the tests read exactly what was stored.
        return app.getSharedPreferences("pictail_pref", Context.MODE_PRIVATE);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void setEea(Boolean eea) throws Exception {
        // eeaStatus is a private static Boolean; writing it directly fixes the consent region for
        // the test, and null clears it.
        Field field = EeaConsent.class.getDeclaredField("eeaStatus");
        field.setAccessible(true);
        field.set(null, eea);
    }

    @Test
    public void panelSlidesUpWithItsRowsAndCloses() {
        openPanel();
        assertEquals(View.VISIBLE, panel.getView().getVisibility());
        List<String> titles = titles();
        assertEquals("Start with", titles.get(0));
        assertTrue(titles.contains("Continuous shot"));
        assertTrue(titles.contains("Privacy policy"));
        assertEquals("copyright", titles.get(titles.size() - 1));

        panel.getView().findViewById(R.id.btn_close).performClick();
        // Closing is animated; a full second of looper time lets the panel finish hiding before
        // its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(panel.isVisible());
    }

    @Test
    public void optionsAndTogglesPersistAndComeBackOnTheNextStart() {
        openPanel();
        // Two option clicks pick one row each in the quality and start-page groups; the two toggle
        // clicks flip their switches.
        click("Normal - silent shutter");
        click("Front camera with beauty");
        click("Continuous shot");
        click("Mirror front camera pictures");
        assertEquals(AppConfig.Quality.NORMAL, AppConfig.qualityLevel);
        assertEquals(AppConfig.CameraMode.BEAUTY_CAMERA_FRONT, AppConfig.startPage);
        assertTrue(AppConfig.isConShot);
        assertTrue(AppConfig.isFlipLeft);
        assertTrue(checked("Normal - silent shutter"));
        // The other row in the start-page group is unchecked, so a group holds one checked row at
        // a time.
        assertFalse(checked("Start screen"));
        assertTrue(switchedOn("Continuous shot"));
        // Both groups are stored as ints; these two choices both store 2, and the -1 default would
        // expose a missing key.
        assertEquals(2, prefs().getInt("isPicQuality", -1));
        assertEquals(2, prefs().getInt("isStartPage", -1));
        assertTrue(prefs().getBoolean("isConShot", false));

        // A restart: the old activity is torn down and the statics are reset; building the new
        // activity alone must restore the four values, before the panel is ever opened.
        controller.pause().stop().destroy();
        newProcess();
        Robolectric.buildActivity(ActivityCameraInternal.class).setup();
        // back before the panel is opened
        assertEquals(AppConfig.Quality.NORMAL, AppConfig.qualityLevel);
        assertEquals(AppConfig.CameraMode.BEAUTY_CAMERA_FRONT, AppConfig.startPage);
        assertTrue(AppConfig.isConShot);
        assertTrue(AppConfig.isFlipLeft);

        // Opening the panel again must draw the restored values as checked rows and switched-on
        // toggles.
        openPanel();
        assertTrue(checked("Normal - silent shutter"));
        assertTrue(checked("Front camera with beauty"));
        assertTrue(switchedOn("Continuous shot"));
        assertTrue(switchedOn("Mirror front camera pictures"));
    }

    @Test
    public void geotagOpensLocationSettingsOrAsksForLocation() {
        // With the coarse location permission granted, the click skips the permission request and
        // checks the location source instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        openPanel();
        // the network location is off (as on a new device): the location settings are opened
        click("Save location (geotag)");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The same request code 9 is used for the permission request below.
        assertEquals(9, settings.requestCode);
        assertFalse(AppConfig.isGeoTag);
        assertFalse(prefs().getBoolean("isGeoTag", false)); // stored only once location is on
        // An OK result from the location settings is what turns geotag on and, only then, stores
        // it.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(AppConfig.isGeoTag);
        assertTrue(prefs().getBoolean("isGeoTag", false));
        assertTrue(switchedOn("Save location (geotag)"));

        // without the location permission it is asked for
        controller.pause().stop().destroy();
        // Permission withdrawn after the first activity is gone, so the second activity starts
        // without it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        openPanel();
        assertFalse(AppConfig.isGeoTag);
        click("Save location (geotag)");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        assertFalse(AppConfig.isGeoTag);
        assertFalse(prefs().getBoolean("isGeoTag", false));
    }

    @Test
    public void saveFolderIsPickedWithTheSystemPickerAndReset() {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // The folder must already exist: the picked tree is mapped to a file path, and a missing
        // folder is refused.
        assertTrue(pictures.mkdirs() || pictures.isDirectory());
        openPanel();
        click("Save to another folder");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(2488, picker.requestCode);

        // A tree URI on the external storage documents authority whose document id is
        // "primary:Pictures" (the colon percent-encoded) maps to the Pictures folder under
        // external storage.
        Intent picked = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        idle();
        assertEquals(pictures.getAbsolutePath(), AppConfig.pictailDirectoryPath);
        assertEquals(pictures.getAbsolutePath(), prefs().getString("imageSavePath", null));
        // onSavePathChanged reached the panel: the row shows the folder
        assertTrue(checked("Save to another folder"));
        assertEquals(pictures.getAbsolutePath(), ((TextView) row("Save to another folder").findViewById(R.id.tv_setting_item_hint)).getText().toString());

        // Choosing the default folder writes the default path into imageSavePath as well; the key
        // is kept rather than removed.
        click("Save to DCIM/Pictail");
        assertEquals(AppConfig.pictailDirectory, AppConfig.pictailDirectoryPath);
        assertEquals(AppConfig.pictailDirectory, prefs().getString("imageSavePath", null));
        assertTrue(checked("Save to DCIM/Pictail"));
        assertFalse(checked("Save to another folder"));
    }

    @Test
    public void buttonsOpenStoreShareMailAndPrivacy() throws Exception {
        // In the EEA the privacy row also shows the withdraw button used at the end of this test.
        setEea(true);
        openPanel();
        String pkg = app.getPackageName();
        click("Rate the app");
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + pkg, rate.getDataString());

        click("Tell a friend");
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("[Pictail]\nhttps://play.google.com/store/apps/details?id=" + pkg, share.getStringExtra(Intent.EXTRA_TEXT));

        click("Send feedback");
        // The started intent carries the mail intent in EXTRA_INTENT, so the mail type and address
        // are read from that inner intent.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click("Privacy policy");
        assertEquals("https://company.example/privacy-policy", nextStarted().getDataString());

        // in the EEA the privacy row withdraws the consent and takes it back
        TextView withdraw = row("Privacy policy").findViewById(R.id.btn_withdraw);
        assertEquals("Withdraw", withdraw.getText().toString());
        withdraw.performClick();
        // The button flips isPolicyWithdraw and its own label; the second check uses a default of
        // true so a missing key would fail.
        assertTrue(prefs().getBoolean("isPolicyWithdraw", false));
        assertEquals("Accept", withdraw.getText().toString());
        withdraw.performClick();
        assertFalse(prefs().getBoolean("isPolicyWithdraw", true));
    }

    @Test
    public void settingXmlGivesTheRowsOfEachMode() {
        openPanel();
        // a low-end device keeps only the normal quality, marked unsupported
        List<String> quality = DeviceChecker.isLowEndDevice() ? Arrays.asList("Normal - silent shutter")
                : Arrays.asList("High", "Medium", "Normal - silent shutter");
        List<String> expected = new ArrayList<>(Arrays.asList("Start with", "Start screen", "Rear camera with filters", "Front camera with beauty",
                "Picture quality"));
        expected.addAll(quality);
        expected.addAll(Arrays.asList(
                "Saving", "Save automatically", "Also save the original", "Save to DCIM/Pictail", "Save to another folder",
                "Camera", "Continuous shot", "Mirror front camera pictures", "Save location (geotag)",
                "Information", "Rate the app", "Tell a friend", "Send feedback", "Privacy policy", "PICTAIL", "copyright"));
        assertEquals(expected, titles());
        TextView normalHint = row("Normal - silent shutter").findViewById(R.id.tv_setting_item_hint);
        // The hint on the normal quality row is shown only on a low-end device, where it marks
        // that row as unsupported.
        assertEquals(DeviceChecker.isLowEndDevice() ? View.VISIBLE : View.GONE, normalHint.getVisibility());
        // rows marked notsupport="video" go in the video mode
        panel.setMode(SettingFragment.ModeType.VIDEO);
        idle();
        List<String> video = titles();
        // Video mode drops the quality group and continuous shot but keeps geotag.
        assertFalse(video.contains("Picture quality"));
        assertFalse(video.contains("Normal - silent shutter"));
        assertFalse(video.contains("Continuous shot"));
        assertTrue(video.contains("Save location (geotag)"));
        // and back: the option groups and the rows waiting on a permission are those shown now
        panel.setMode(SettingFragment.ModeType.CAMERA);
        idle();
        assertEquals(expected, titles());
        // settingsMap groups option rows by preference key and unkeyedItems holds rows waiting on
        // a permission; after switching modes both must match the rows shown now, for example
        // three start-page options and as many quality options as quality rows shown.
        Map<String, List<?>> groups = ReflectionHelpers.getField(panel, "settingsMap");
        assertEquals(quality.size(), groups.get("isPicQuality").size());
        assertEquals(3, groups.get("isStartPage").size());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(panel, "unkeyedItems")).size()); // geotag
    }

    @Test
    public void bannerKeepsTheShapeOfItsPicture() {
        openPanel();
        RecyclerView list = rows();
        View banner = list.getChildAt(list.getChildCount() - 2).findViewById(R.id.img_banner);
        // The banner's width is the screen width minus two navigation paddings and two header
        // margins; its height must keep the picture's ratio, so a 1000 px width and a 2:1 picture
        // give 500 px, within 1 px.
        float width = AppConfig.screenSize.x - 2 * app.getResources().getDimension(R.dimen.main_page_navigation_padding_lr)
                - 2 * app.getResources().getDimension(R.dimen.setting_header_margin);
        Drawable picture = app.getResources().getDrawable(R.drawable.setting_banner_pictail, null);
        assertEquals(width * picture.getIntrinsicHeight() / picture.getIntrinsicWidth(), banner.getLayoutParams().height, 1f);
    }

    @Test
    public void continuousShotKeepsAutoSaveOnAcrossARestart() {
        openPanel();
        click("Continuous shot");
        // continuous shot forces auto save on and locks its row
        assertTrue(AppConfig.isAutoSave);
        assertTrue(switchedOn("Save automatically"));
        assertFalse(prefs().contains("isAutoSave"));

        controller.pause().stop().destroy();
        // After the restart auto save must come back from the stored continuous-shot setting,
        // since nothing stored it.
        newProcess();
        openPanel();
        assertTrue(AppConfig.isConShot);
        assertTrue(AppConfig.isAutoSave);
        assertTrue(switchedOn("Save automatically"));
        // The locked row's button is drawn at alpha 0.2.
        assertEquals(0.2f, row("Save automatically").findViewById(R.id.btn_item).getAlpha(), 0.001f);
    }

    @Test
    public void unwritableOrCancelledPickKeepsTheFolder() {
        openPanel();
        click("Save to another folder");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // a folder that cannot be written to (it does not exist) is refused
        Intent picked = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ANoSuchFolder"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        idle();
        assertEquals(AppConfig.pictailDirectory, AppConfig.pictailDirectoryPath);
        // The refused pick never writes imageSavePath.
        assertNull(prefs().getString("imageSavePath", null));
        // The refusal is shown in the activity's tv_toast view.
        assertEquals("This folder can't be used for saving.", ((TextView) activity.findViewById(R.id.tv_toast)).getText().toString());

        // cancelled: the default folder stays and the panel shows it
        click("Save to another folder");
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick returns no data and leaves the saved folder as it was.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(AppConfig.pictailDirectory, AppConfig.pictailDirectoryPath);
        assertTrue(checked("Save to DCIM/Pictail"));
    }
}

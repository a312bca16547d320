/*
 * Runs the album screen end to end under Robolectric on media entries created through MediaRows.
 * start builds ActivityAlbum from an intent, waits until the grid holds the expected row count and
 * lays the window out at 480x800. tap and longPress settle the screen first so the target row is
 * laid out and clickable. Tests share the static helpers grid, settle, tap, longPress and rows.
 * setUp marks the guide as shown, and tearDown clears the static selection flag, so neither
 * carries over to the next test.
 */
package com.cysavan.android.gpulumera.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.guide.GuideFragment;
import com.cysavan.android.gpulumera.model.AlbumItem;
import com.cysavan.android.gpulumera.ui.MediaInfoDialog;
import com.elvaren.android.pictail.sub3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAlbumTest {

    /**
     * Applies to every test; the guide test sets the flag back to false itself.
     */
    @Before
    public void setUp() {
        // the album's guide is tested on its own
        RuntimeEnvironment.getApplication().getSharedPreferences("pictail_pref", 0).edit().putBoolean("isAlbumGuideShown", true).apply();
    }

    @After
    public void tearDown() {
        // selectionMode is static on RecyclerGridFragment, so a test that ends in selection mode
        // would otherwise start the next one in it.
        RecyclerGridFragment.selectionMode = false;
    }

    /**
     * Returns only once the grid's adapter exists and reports exactly items rows, so items must
     * match what the first load shows, not the total number of media entries.
     */
    static ActivityAlbum start(Intent intent, int items) throws Exception {
        final ActivityAlbum a = Robolectric.buildActivity(ActivityAlbum.class, intent).setup().get();
        MediaRows.await("the grid", () -> grid(a).getAdapter() != null && grid(a).getAdapter().getItemCount() == items);
        settle(a);
        return a;
    }

    /** Lays the screen out and lets input come back (500 ms) and the click interval pass. */
    static void settle(Activity a) {
        // 1300 ms covers both waits named above with margin; the explicit measure and layout at
        // 480x800 give every view a size, so view holders can be found and isShown and pixel
        // checks see a laid-out screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent the camera screen's album button sends. */
    static Intent fromCamera() {
        // Builds the camera activity and clicks its album button, returning the intent it started,
        // so tests reach the album with exactly the extras the camera sends.
        ActivityCameraInternal camera = Robolectric.buildActivity(ActivityCameraInternal.class).setup().get();
        camera.findViewById(R.id.btn_album).performClick();
        return shadowOf(camera).getNextStartedActivity();
    }

    static RecyclerView grid(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler_view);
    }

    /**
     * A viewId of 0 clicks the whole row, any other id clicks that child; the looper is idled
     * afterwards so the click's effects are applied before assertions.
     */
    static void tap(Activity a, RecyclerView list, int position, int viewId) {
        settle(a);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void longPress(Activity a, int position) {
        settle(a);
        grid(a).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads from the activity's item list rather than from views, so it works for rows that are
     * off screen.
     */
    private static String title(ActivityAlbum a, int i) {
        return ((GalleryItem) a.albumItems.get(i)).title;
    }

    @Test
    public void gridShowsNewestFirstAndScrollsForMore() throws Exception {
        // Dates 1000 to 1064 make p64 the newest; the first load shows 60 rows, p64 down to p5,
        // and the later count of 65 leaves the video out of this grid.
        for (int i = 0; i < 65; i++) MediaRows.image("Pictail", "p" + i, 1000 + i, 0, 0);
        MediaRows.video("Pictail", "clip", 5000);
        ActivityAlbum a = start(new Intent(), 60);

        assertEquals("p64", title(a, 0));
        assertEquals("p5", title(a, 59));
        assertEquals("Pictail", ((TextView) a.findViewById(R.id.tv_folder)).getText().toString());

        // Scrolling to the last loaded row leads to the next page; the remaining five photos, p4
        // to p0, bring the count to 65.
        grid(a).scrollToPosition(59);
        settle(a);
        MediaRows.await("the next page", () -> grid(a).getAdapter().getItemCount() == 65);
        assertEquals("p0", title(a, 64));
    }

    @Test
    public void folderSheetListsFoldersWithCountsAndSwitchesFolder() throws Exception {
        MediaRows.image("Pictail", "a", 10, 0, 0);
        MediaRows.image("Pictail", "b", 11, 0, 0);
        MediaRows.image("Camera", "c", 12, 0, 0);
        // The first grid holds only the two Pictail photos, not all three.
        final ActivityAlbum a = start(new Intent(), 2);
        // a cleared grid shows no rows
        a.gridFragment.clearItems();
        settle(a);
        assertEquals(0, grid(a).getChildCount());

        a.findViewById(R.id.layout_folder).performClick();
        MediaRows.await("the folders", () -> a.folderList.size() == 3);
        List<String> folders = new ArrayList<>();
        for (AlbumItem f : a.folderList) folders.add(f.getName() + "=" + f.count);
        // All photos counts every folder, 1 plus 2 giving 3, and comes first, followed by Camera
        // and Pictail.
        assertEquals("[All photos=3, Camera=1, Pictail=2]", folders.toString());

        RecyclerView sheet = (RecyclerView) a.findViewById(R.id.lv_folder);
        assertNotNull(sheet);
        settle(a);
        assertEquals(3, sheet.getAdapter().getItemCount());
        // a folder set on the built sheet is the one highlighted
        a.folderFragment.setFolders(a.folderList, "Camera", false);
        settle(a);
        int active = a.getResources().getColor(R.color.album_folder_color_active);
        // Each row passes when being Camera and having the active colour agree, so only the Camera
        // row may have it.
        for (int i = 0; i < 3; i++) {
            TextView name = (TextView) sheet.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_folder);
            assertEquals(name.getText().toString(), name.getText().toString().equals("Camera"), name.getCurrentTextColor() == active);
        }
        // Row 1 is Camera in the order checked above; the tap goes to its btn_background.
        tap(a, sheet, 1, R.id.btn_background);
        MediaRows.await("the Camera folder", () -> grid(a).getAdapter().getItemCount() == 1);
        assertEquals("c", title(a, 0));
        assertEquals("Camera", ((TextView) a.findViewById(R.id.tv_folder)).getText().toString());
    }

    @Test
    public void tapOpensDetailPagerAndInfoDialog() throws Exception {
        // 64x48 is the size the info dialog must later report as Resolution.
        long id = MediaRows.image("Pictail", "photo", 10, 64, 48);
        MediaRows.image("Pictail", "older", 5, 0, 0);
        ActivityAlbum a = start(new Intent(), 2);

        tap(a, grid(a), 0, 0);
        AlbumDetailFragment detail = (AlbumDetailFragment) a.getSupportFragmentManager().findFragmentByTag("frag_album_detail");
        assertNotNull(detail);
        ViewPager pager = (ViewPager) detail.getView().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // Opening a photo also records its file path in AppConfig.editImagePath.
        assertEquals(MediaRows.path(id), AppConfig.editImagePath);

        // the editor's info button answers once the page's picture has loaded
        final View info = a.findViewById(R.id.btn_content_info);
        // The click is repeated inside the wait because it shows nothing until the page's picture
        // has loaded.
        MediaRows.await("the info dialog", () -> {
            info.performClick();
            return ShadowDialog.getLatestDialog() instanceof MediaInfoDialog;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Map<String, String> rows = rows(dialog.findViewById(R.id.ly_dialog_content_wrapper));
        String file = new File(MediaRows.path(id)).getName();
        // Name is the file name minus its last four characters, the extension; for example
        // photo.jpg would give photo.
        assertEquals(file.substring(0, file.length() - 4), rows.get("Name"));
        assertEquals("jpeg", rows.get("Type"));
        assertEquals("64X48", rows.get("Resolution"));
        assertEquals(MediaRows.path(id), rows.get("Path"));
    }

    @Test
    public void savingAnEditRedatesThePhotoAndBackReturnsToTheGrid() throws Exception {
        MediaRows.image("Pictail", "photo", 10, 64, 48);
        MediaRows.image("Pictail", "older", 5, 0, 0);
        final ActivityAlbum a = start(new Intent(), 2);
        tap(a, grid(a), 0, 0);
        final View filter = a.findViewById(R.id.btn_edit_filter);
        MediaRows.await("the filter panel", () -> {
            filter.performClick();
            return a.getSupportFragmentManager().findFragmentByTag("frag_filter") != null;
        });
        settle(a);
        // Holds the item object itself, because the save is expected to change its dateTaken in
        // place.
        final GalleryItem photo = (GalleryItem) a.albumItems.get(0);
        a.findViewById(R.id.btn_edit_ok).performClick();
        // the photo is overwritten in place: its item takes the save's date (AppConfig.editSaveTime)
        MediaRows.await("the new date", () -> AppConfig.editSaveTime != null && AppConfig.editSaveTime.equals(photo.dateTaken));
        assertEquals("photo", photo.title);

        // One Back per layer until neither editor nor detail is visible; the activity must still
        // be open and the grid must keep both photos.
        while (a.isEditVisible() || a.isDetailVisible()) {
            a.onBackPressed();
            settle(a);
        }
        assertFalse(a.isFinishing());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("frag_album_detail"));
        assertEquals(2, grid(a).getAdapter().getItemCount());
    }

    /**
     * Walks the view tree depth first; each ly_info view adds one pair from its tv_info_title and
     * tv_info, and its children are not searched further. A repeated title keeps the last value
     * found.
     */
    static Map<String, String> rows(View view) {
        Map<String, String> rows = new HashMap<>();
        if (view.getId() == R.id.ly_info) {
            rows.put(((TextView) view.findViewById(R.id.tv_info_title)).getText().toString(),
                    ((TextView) view.findViewById(R.id.tv_info)).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rows.putAll(rows(((ViewGroup) view).getChildAt(i)));
        }
        return rows;
    }

    @Test
    public void longPressSelectsBackClearsAndTheTopBarDeleteRemovesTheSelection() throws Exception {
        MediaRows.image("Pictail", "a", 10, 0, 0);
        long kept = MediaRows.image("Pictail", "b", 11, 0, 0);
        MediaRows.image("Pictail", "c", 12, 0, 0);
        // Dates 10, 11 and 12 put c at row 0, b at row 1 and a at row 2.
        final ActivityAlbum a = start(fromCamera(), 3);
        View delete = a.findViewById(R.id.btn_album_delete);
        assertFalse(delete.isShown());

        longPress(a, 0);
        assertTrue(delete.isShown() && ((GalleryItem) a.albumItems.get(0)).selected);
        // The first Back only ends selection mode and clears the mark; it must not close the
        // activity.
        a.onBackPressed();
        assertFalse(delete.isShown() || a.gridFragment.isSelectionMode() || ((GalleryItem) a.albumItems.get(0)).selected);
        assertFalse(a.isFinishing());

        // Selects c by long press and then a by tap, so only b, the kept photo, remains after the
        // delete.
        longPress(a, 0);
        tap(a, grid(a), 2, 0);
        delete.performClick();
        // The delete counts as done once its progress layout is no longer visible.
        MediaRows.await("the delete", () -> a.findViewById(R.id.layout_progress).getVisibility() != View.VISIBLE);

        assertEquals(1, MediaRows.count());
        assertEquals(1, a.albumItems.size());
        assertEquals(kept, ((GalleryItem) a.albumItems.get(0)).id);
        assertEquals(1, grid(a).getAdapter().getItemCount());
        assertFalse(delete.isShown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailShowsThePhotoUnderTheEditorControls() throws Exception {
        long id = MediaRows.image("Pictail", "photo", 10, 64, 48);
        // A solid red JPEG at the recorded size replaces the file's content, so the drawn centre
        // pixel can be checked.
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(MediaRows.path(id))) {
            red.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        final ActivityAlbum a = start(fromCamera(), 1);
        tap(a, grid(a), 0, 0);
        final ImageView photo = (ImageView) a.findViewById(R.id.image);
        MediaRows.await("the photo", () -> photo.getDrawable() != null && a.findViewById(R.id.btn_content_info).isShown());
        settle(a);

        View decor = a.getWindow().getDecorView();
        // Draws the whole window into a bitmap and saves it to target/album-detail.png for
        // inspection.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/album-detail.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] at = new int[2];
        photo.getLocationInWindow(at);
        // Samples the window pixel at the photo view's centre; JPEG can shift the red slightly,
        // hence ranges instead of an exact colour.
        int centre = shot.getPixel(at[0] + photo.getWidth() / 2, at[1] + photo.getHeight() / 2);
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) < 60);
    }

    @Test
    public void aPhotoOpenedASecondTimeHasItsEditorControls() throws Exception {
        MediaRows.image("Pictail", "photo", 10, 64, 48);
        final ActivityAlbum a = start(fromCamera(), 1);
        // The second pass checks that reopening the photo after leaving it with Back still shows
        // the editor controls.
        for (int opening = 0; opening < 2; opening++) {
            tap(a, grid(a), 0, 0);
            MediaRows.await("the editor's info", () -> a.findViewById(R.id.btn_content_info) != null && a.findViewById(R.id.btn_content_info).isShown());
            for (int control : new int[]{R.id.btn_edit_filter, R.id.btn_edit_delete, R.id.btn_edit_share}) {
                assertTrue(a.findViewById(control).isShown());
            }
            while (a.isEditVisible() || a.isDetailVisible()) {
                a.onBackPressed();
                settle(a);
            }
        }
    }

    @Test
    public void guideShowsOnTheFirstOpeningOnlyAndATouchDismissesIt() throws Exception {
        // Overrides setUp's value so this opening counts as the first.
        RuntimeEnvironment.getApplication().getSharedPreferences("pictail_pref", 0).edit().putBoolean("isAlbumGuideShown", false).apply();
        MediaRows.image("Pictail", "a", 10, 0, 0);
        ActivityAlbum a = start(fromCamera(), 1);
        View guideLayout = a.findViewById(R.id.ly_fragment_guide);
        GuideFragment guide = (GuideFragment) a.getSupportFragmentManager().findFragmentById(R.id.ly_fragment_guide);
        assertEquals(GuideFragment.GuideType.ALBUM_CHOOSE_DIRECTORY, guide.getGuideType());
        assertTrue(guideLayout.isShown());

        long t = SystemClock.uptimeMillis();
        // A down and an up at the screen centre, 50 ms apart, make the dismissing touch.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 400, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, 400, 0));
        settle(a);
        assertFalse(guideLayout.isShown());
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.ly_fragment_guide));
        // the guide is gone for Back too: Back leaves the album
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // A second opening must not show the guide again.
        a = start(fromCamera(), 1);
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.ly_fragment_guide));
    }

    @Test
    public void pickModeReturnsTheContentUriOfTheTappedItem() throws Exception {
        long id = MediaRows.image("Pictail", "a", 10, 0, 0);
        // GET_CONTENT with an image type puts the album in pick mode, so the tap finishes with a
        // result instead of opening the detail.
        ActivityAlbum a = start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);

        tap(a, grid(a), 0, 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("content://media/external/file/" + id, shadowOf(a).getResultIntent().getData().toString());
    }

    @Test
    public void backClosesSheetThenDetailThenExitsSavingTheLastDate() throws Exception {
        MediaRows.image("Pictail", "a", 10, 0, 0);
        MediaRows.image("Pictail", "b", 20, 0, 0);
        final ActivityAlbum a = start(new Intent(), 2);
        // A leftover file in files/albumEdit; leaving the album must remove it, as the last wait
        // checks.
        File edits = new File(a.getFilesDir(), "albumEdit");
        edits.mkdirs();
        final File temp = new File(edits, "temp.jpg");
        assertTrue(temp.createNewFile());

        a.findViewById(R.id.layout_folder).performClick();
        MediaRows.await("the sheet", () -> a.folderList.size() == 2);
        settle(a);
        assertTrue(a.isFolderListVisible());
        a.onBackPressed();
        settle(a);
        assertFalse(a.isFolderListVisible());

        tap(a, grid(a), 0, 0);
        assertTrue(a.isDetailVisible());
        while (a.isEditVisible() || a.isDetailVisible()) {
            a.onBackPressed();
            settle(a);
        }
        assertNull(a.getSupportFragmentManager().findFragmentByTag("frag_album_detail"));
        assertFalse(a.isFinishing());

        // Row 0 is b, dated 20; on exit that date must be saved as a long under lastImageDate2.
        String lastDate = ((GalleryItem) a.albumItems.get(0)).dateTaken;
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Long.parseLong(lastDate), a.getSharedPreferences(AppConfig.prefName, 0).getLong("lastImageDate2", 0));
        MediaRows.await("the edit cache", () -> !temp.exists());
    }

    /** Gives every video page in the view a surface, as a device does once the page is drawn. */
    private static void surfaces(View view) {
        // Only views without a texture get one, so a second pass keeps existing surfaces; the
        // listener is told 64x48, the same size later reported by the player.
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null) {
            SurfaceTexture texture = new SurfaceTexture(0);
            ((TextureView) view).setSurfaceTexture(texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 64, 48);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) surfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void aVideoPlaysOnAfterTheAppReturnsAndASwipeReleasesItsPlayer() throws Exception {
        for (String clip : new String[]{"a", "b"}) {
            // Both clips are registered as 5000 ms media so the shadow player can prepare them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MediaRows.path(MediaRows.video("Pictail", clip, 10))),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        final List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, so the test can count them and drive the first.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The controller is kept so the test can later take the activity through pause, stop and
        // resume.
        ActivityController<ActivityAlbum> controller = Robolectric.buildActivity(ActivityAlbum.class,
                new Intent().putExtra("fromVideo", true)).setup();
        final ActivityAlbum a = controller.get();
        MediaRows.await("the grid", () -> grid(a).getAdapter() != null && grid(a).getAdapter().getItemCount() == 2);
        tap(a, grid(a), 0, 0);
        ViewPager pager = (ViewPager) a.getSupportFragmentManager().findFragmentByTag("frag_album_detail").getView().findViewById(R.id.pager);
        settle(a);
        surfaces(pager);
        assertEquals(1, players.size());
        MediaPlayer first = players.get(0);
        // Marks the player prepared and reports a 64x48 video size through the listener read by
        // reflection; after both, the video must be playing.
        shadowOf(first).invokePreparedListener();
        ((MediaPlayer.OnVideoSizeChangedListener) ReflectionHelpers.getField(first, "mOnVideoSizeChangedListener")).onVideoSizeChanged(first, 64, 48);
        assertTrue(first.isPlaying());
        // a device throws where a player is driven from a state that does not allow the call
        shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

        // A full trip to the background and back; with ASSERT set, any call invalid for the
        // player's state fails the test.
        controller.pause().stop().restart().start().resume();
        assertTrue(first.isPlaying());

        // Moving to the second clip must create its player and release the first, leaving it in
        // END.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }
}

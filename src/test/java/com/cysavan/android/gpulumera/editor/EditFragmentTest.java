/*
 * Drives the editor fragment inside its real hosts under Robolectric with native graphics. Rx io
 * and computation work runs inline on the calling thread, and helpers advance the main looper
 * clock so delayed UI work runs. Tests cover the camera's first-run filter experience, picking and
 * flinging filters, holding to compare with the original, and saving, sharing and deleting an
 * album photo. A final test covers a shared picture whose working bitmap has been freed. Static
 * state in AppConfig and the shared CameraFilterManager instance carries over between tests, so
 * setUp and tearDown reset it.
 */
package com.cysavan.android.gpulumera.editor;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.camera.ActivityCamera;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.core.CameraFilterManager;
import com.cysavan.android.gpulumera.extern.OtherEditActivity;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.FilterListAdapter;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.gallery.MediaRows;
import com.elvaren.android.engine.filter.RenderFilter;
import com.elvaren.android.engine.filter.RenderOptions;
import com.elvaren.android.engine.view.GpuRenderer;
import com.elvaren.android.pictail.sub3.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor in its hosts: the camera's first-run filter experience and the album.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditFragmentTest {

    /** Only to clear the shared filter manager between tests. */
    private abstract static class SharedManager extends CameraFilterManager {
        /**
         * This constructor exists only so the subclass compiles; the class is abstract and is
         * never instantiated.
         */
        SharedManager() {
            super(null);
        }

        static void clear() {
            // Nulling the static instance through the subclass makes the next test build a fresh
            // filter manager instead of reusing one bound to an activity that is already gone.
            instance = null;
        }
    }

    @Before
    public void setUp() {
        // The trampoline scheduler runs each scheduled task on the thread that schedules it, so
        // loading and saving finish inside the test's own calls.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        SharedManager.clear();
        // These AppConfig fields are static and outlive a test. Clearing them keeps a bitmap or
        // uri from one test out of the next. The Pictail directory is pinned under external
        // storage so the save test can check that it stays empty.
        AppConfig.editBitmap = null;
        AppConfig.editImagePath = null;
        AppConfig.shareUri = null;
        AppConfig.photoUri = null;
        AppConfig.pictailDirectoryPath = new File(Environment.getExternalStorageDirectory(), "DCIM/Pictail").getPath();
    }

    @After
    public void tearDown() {
        // Undoes the scheduler hooks, and puts back the provider id that the save test changes, so
        // later tests see Robolectric's default path handling.
        RxJavaPlugins.reset();
        ReflectionHelpers.setStaticField(FileUtils.class, "sMediaProviderAppId", -1);
        SharedManager.clear();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due within that
        // time, including postDelayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static EditFragment experience(ActivityCamera[] host) throws Exception {
        // Creating the camera activity starts the first-run experience. The first idle lets the
        // edit fragment be added under "fragment_edit". The await then polls until the filter
        // panel fragment is present, and the last idle lets its tiles lay out.
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        idle(1000);
        host[0] = activity;
        final EditFragment editor = (EditFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit");
        MediaRows.await("the filter panel", () -> editor.getFragmentManager().findFragmentByTag("frag_filter") != null);
        idle(1000);
        return editor;
    }

    private static View view(EditFragment editor, int id) {
        return editor.getView().findViewById(id);
    }

    /** The filter panel's strip of tiles. */
    private static RecyclerView strip(EditFragment editor) {
        // The filter panel is a separate fragment under "frag_filter", reached through the
        // editor's fragment manager.
        return (RecyclerView) editor.getFragmentManager().findFragmentByTag("frag_filter").getView().findViewById(R.id.rv_filter_list);
    }

    private static void pressTile(EditFragment editor, String id) {
        RecyclerView list = strip(editor);
        FilterListAdapter adapter = (FilterListAdapter) list.getAdapter();
        int position = 0;
        while (adapter.getItem(position) == null || !adapter.getItem(position).getId().equals(id)) position++;
        // findViewHolderForAdapterPosition only returns holders that are laid out, so the strip is
        // scrolled to the tile and idled before the click.
        list.scrollToPosition(position);
        idle(500);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img_filter).performClick();
        idle(1000);
    }

    /** The name under the marked tile of the panel. */
    private static String shownName(EditFragment editor) {
        // Looks only at attached children, so it returns null if the marked tile is scrolled out
        // of view or if no tile is marked.
        RecyclerView list = strip(editor);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.v_sel).getVisibility() == View.VISIBLE) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.tv_filter)).getText().toString();
            }
        }
        return null;
    }

    private static String lookup(GpuRenderer gpu) {
        // Gives the third value of the LOOKUP option while a RenderFilter is the shader; otherwise
        // null, which is also how the hold-to-compare state looks.
        return gpu.getShader() instanceof RenderFilter ? String.valueOf(((RenderFilter) gpu.getShader()).getOptions().get(RenderOptions.Type.LOOKUP)[2]) : null;
    }

    private static void touch(View view, int action, float x, long downTime, long time) {
        // The event is at x with y fixed at 300 and no meta state; downTime is shared by one
        // gesture's events, and each event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, 300, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theFirstRunExperienceOpensTheFilterPanelOnTheSample() throws Exception {
        ActivityCamera[] host = new ActivityCamera[1];
        EditFragment editor = experience(host);

        // The first-run sample is already decoded into the shared edit bitmap when the panel
        // opens.
        assertTrue(AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled());
        // Full alpha shows the preview surface has been revealed.
        assertEquals(1f, view(editor, R.id.surfaceView).getAlpha(), 0f);
        assertEquals(View.VISIBLE, view(editor, R.id.tv_filter_experience).getVisibility());
        assertEquals(View.GONE, view(editor, R.id.btn_edit_ok).getVisibility());
        assertEquals(View.GONE, view(editor, R.id.btn_content_info).getVisibility());
        assertEquals(View.GONE, view(editor, R.id.tv_content_info).getVisibility());
        // the dark hint and the unmarked tiles' names read on a light backdrop
        assertNull(host[0].findViewById(R.id.ly_fragment).getBackground());
        RecyclerView list = strip(editor);
        assertTrue(list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            View tile = list.getChildAt(i);
            if (tile.findViewById(R.id.tv_filter) != null && tile.findViewById(R.id.v_sel).getVisibility() != View.VISIBLE) {
                assertEquals(AppConfig.defaultTextColor, ((TextView) tile.findViewById(R.id.tv_filter)).getCurrentTextColor());
            }
        }
        // the panel draws above the bottom bars and leaves the Cancel bar uncovered
        ViewGroup root = (ViewGroup) view(editor, R.id.layout_bottom).getParent();
        View panel = view(editor, R.id.ly_edit_filter_fragment);
        // A higher child index draws later, so the panel lies above the OK/cancel bar and does not
        // extend below its top edge.
        assertTrue(root.indexOfChild(panel) > root.indexOfChild(view(editor, R.id.layout_bottom_ox)));
        assertTrue(panel.getBottom() <= view(editor, R.id.layout_bottom_ox).getTop());
        RelativeLayout.LayoutParams cancel = (RelativeLayout.LayoutParams) view(editor, R.id.btn_edit_cancel).getLayoutParams();
        // A non-zero CENTER_IN_PARENT rule shows Cancel is centred in its bar rather than paired
        // with OK.
        assertNotEquals(0, cancel.getRules()[RelativeLayout.CENTER_IN_PARENT]);

        // cancel leaves the experience for the camera
        view(editor, R.id.btn_edit_cancel).performClick();
        idle(500);
        // Leaving the experience starts the internal camera activity and finishes the host.
        assertEquals(ActivityCameraInternal.class.getName(), shadowOf(host[0]).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host[0].isFinishing());
    }

    @Test
    public void pickingFlingingAndHoldingChangeThePreview() throws Exception {
        EditFragment editor = experience(new ActivityCamera[1]);
        GpuRenderer gpu = (GpuRenderer) view(editor, R.id.surfaceView);

        pressTile(editor, "Latte");
        assertEquals("Latte", editor.filterManager.getCurrentItem().getId());
        // The Latte tile drives the preview's lookup option to c_latte, and the marked tile's
        // caption follows the current item.
        assertEquals("c_latte", lookup(gpu));
        assertEquals(editor.filterManager.getCurrentItem().getName(), shownName(editor));

        // a fling to the left moves on to the next filter
        View touchView = view(editor, R.id.layout_touch);
        long down = SystemClock.uptimeMillis();
        // The fling moves 300 px left in 40 ms: 400, then 250, then 100. Only the direction and
        // the change of filter are checked.
        touch(touchView, MotionEvent.ACTION_DOWN, 400, down, down);
        touch(touchView, MotionEvent.ACTION_MOVE, 250, down, down + 20);
        touch(touchView, MotionEvent.ACTION_UP, 100, down, down + 40);
        idle(1000);
        String next = editor.filterManager.getCurrentItem().getId();
        assertNotEquals("Latte", next);
        String nextLookup = lookup(gpu);
        assertNotEquals("c_latte", nextLookup);
        assertEquals(editor.filterManager.getCurrentItem().getName(), shownName(editor));

        // holding shows the original picture; letting go brings the filter back
        down = SystemClock.uptimeMillis();
        touch(touchView, MotionEvent.ACTION_DOWN, 200, down, down);
        // Holding for 200 ms swaps in a shader that is not a RenderFilter; on release, both the
        // current item and its lookup must come back unchanged.
        idle(200);
        assertFalse(gpu.getShader() instanceof RenderFilter);
        touch(touchView, MotionEvent.ACTION_UP, 200, down, down + 300);
        idle(1000);
        assertEquals(next, editor.filterManager.getCurrentItem().getId());
        assertEquals(nextLookup, lookup(gpu));
    }

    /** The album, opened from the camera, showing its one photo in the editor. */
    private static EditFragment albumEditor(ActivityAlbum[] host) throws Exception {
        // Seeds one 64x48 photo in the Pictail folder. The album opens as if from the camera. The
        // test waits until the grid holds exactly that row, then taps the first cell and returns
        // the editor added under "frag_edit".
        MediaRows.image("Pictail", "photo", 10, 64, 48);
        final ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class, new Intent().putExtra("isFromCamera", true)).setup().get();
        host[0] = album;
        final RecyclerView grid = (RecyclerView) album.findViewById(R.id.recycler_view);
        MediaRows.await("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        idle(1300);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1300);
        EditFragment editor = (EditFragment) album.getSupportFragmentManager().findFragmentByTag("frag_edit");
        assertNotNull(editor);
        return editor;
    }

    @Test
    public void okOverwritesTheAlbumPhotoWithTheFilteredPictureKeepingItsExif() throws Exception {
        // A device's media provider hands a path reader (ExifInterface) the file it names; Robolectric's
        // hands it its first row, so here path reads go straight to the file, as for the provider itself.
        ReflectionHelpers.setStaticField(FileUtils.class, "sMediaProviderAppId", UserHandle.getAppId(Process.myUid()));
        ActivityAlbum[] host = new ActivityAlbum[1];
        final EditFragment editor = albumEditor(host);
        // The panel may not open on the first tap while the editor is still loading, so the filter
        // button is pressed again on each poll until the panel appears.
        MediaRows.await("the filter panel", () -> {
            view(editor, R.id.btn_edit_filter).performClick();
            return editor.getFragmentManager().findFragmentByTag("frag_filter") != null;
        });
        idle(1000);
        pressTile(editor, "Latte");
        File photo = new File(AppConfig.editImagePath);
        // A Make tag is written into the photo before saving, and its length is recorded, so the
        // test can later show that the file was rewritten and still carries the tag.
        ExifInterface tagged = new ExifInterface(photo.getPath());
        tagged.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        tagged.saveAttributes();
        long before = photo.length();

        view(editor, R.id.btn_edit_ok).performClick();
        // Saving is shown as finished by text appearing in the editor's toast view.
        MediaRows.await("the toast", () -> ((TextView) view(editor, R.id.tv_edit_toast)).getText().length() > 0);

        assertEquals(host[0].getString(R.string.saved), ((TextView) view(editor, R.id.tv_edit_toast)).getText().toString());
        // no new file: the photo itself holds the filtered picture, keeps its EXIF, and its row is updated
        String[] made = new File(AppConfig.pictailDirectoryPath).list();
        // File.list returns null when the directory does not exist, so both an absent and an empty
        // directory count as "no new file".
        assertTrue(made == null || made.length == 0);
        assertNotEquals(before, photo.length());
        try (FileInputStream in = new FileInputStream(photo)) {
            ExifInterface exif = new ExifInterface(in);
            assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
            // The width tag of 64 matches the seeded photo, so the rewrite keeps its size.
            assertEquals("64", exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
        }
        try (Cursor row = host[0].getContentResolver().query(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                AppConfig.albumImageId), new String[]{MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // DATE_MODIFIED is in seconds and editSaveTime is in milliseconds, so the row holds
            // the save time divided by 1000; for example, "12345" would be stored as 12.
            assertEquals(Long.parseLong(AppConfig.editSaveTime) / 1000, row.getLong(0));
            assertEquals(photo.length(), row.getLong(1));
        }
    }

    @Test
    public void shareSendsTheShownPhotoThroughTheFileProvider() throws Exception {
        ActivityAlbum[] host = new ActivityAlbum[1];
        final EditFragment editor = albumEditor(host);
        final ShadowActivity album = shadowOf(host[0]);
        final ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        // Tapping share repeats until an activity has been started for a result; the assignment
        // inside the return keeps that intent for the assertions.
        MediaRows.await("the share", () -> {
            view(editor, R.id.btn_edit_share).performClick();
            return (sent[0] = album.getNextStartedActivityForResult()) != null;
        });

        assertEquals(1001, sent[0].requestCode);
        assertEquals(Intent.ACTION_SEND, sent[0].intent.getAction());
        assertEquals("image/*", sent[0].intent.getType());
        Uri stream = sent[0].intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(host[0].getPackageName() + ".provider", stream.getAuthority());
        // The buffer is one byte longer than the file, so a single read returning exactly the
        // file's length shows the stream delivered the file's bytes without extra ones.
        byte[] shared = new byte[(int) new File(AppConfig.editImagePath).length() + 1];
        try (InputStream in = host[0].getContentResolver().openInputStream(stream)) {
            assertEquals(shared.length - 1, in.read(shared));
        }
    }

    @Test
    public void deleteAsksFirstThenRemovesThePhoto() throws Exception {
        ActivityAlbum[] host = new ActivityAlbum[1];
        final EditFragment editor = albumEditor(host);
        final View confirm = view(editor, R.id.layout_confirm_delete);
        MediaRows.await("the question", () -> {
            // Share tapped only while the question is hidden, so a poll that already shows it does
            // not press delete again.
            if (confirm.getVisibility() != View.VISIBLE) view(editor, R.id.btn_edit_delete).performClick();
            idle(300);
            return confirm.getVisibility() == View.VISIBLE;
        });
        // While the question is up, OK serves as the confirm button; the seeded row still exists
        // until it is pressed.
        assertEquals(View.VISIBLE, view(editor, R.id.btn_edit_ok).getVisibility());
        assertEquals(1, MediaRows.count());

        view(editor, R.id.btn_edit_ok).performClick();
        MediaRows.await("the delete", () -> MediaRows.count() == 0);
    }

    @Test
    public void theFilterButtonOnAPictureNoLongerHeldLeavesTheEditorUsable() throws Exception {
        // another app's picture, open in a secondary editor, whose working copy has been freed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri shared = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaRows.image("Shared", "shared", 10, 64, 48));
        OtherEditActivity activity = Robolectric.buildActivity(OtherEditActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared)).setup().get();
        MediaRows.await("the picture", () -> AppConfig.editBitmap != null);
        idle(1000);
        EditFragment editor = (EditFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_edit");
        // Recycling the shared working bitmap puts the editor in the state the test is named for
        // before the filter button is pressed.
        AppConfig.editBitmap.recycle();

        view(editor, R.id.btn_edit_filter).performClick();
        idle(1000);
        // no progress is left up to swallow every later tap
        assertNotEquals(View.VISIBLE, view(editor, R.id.pb_save).getVisibility());
    }
}

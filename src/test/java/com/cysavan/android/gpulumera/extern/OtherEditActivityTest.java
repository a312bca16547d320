/*
 * Hands pictures to OtherEditActivity the way another app would and checks what the editor shows.
 * The picture helper writes a real 40x20 JPEG, red on the left and blue on the right, behind a
 * seeded MediaStore row, and sets its EXIF orientation. share wraps the uri in a SEND, SENDB or
 * EDIT intent. Each test then waits for AppConfig.editBitmap and samples colours to see which way
 * up it came out. Further tests cover the storage permission request, a file-uri PNG that follows
 * a content share, and refused types and actions.
 */
package com.cysavan.android.gpulumera.extern;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.cysavan.android.gpulumera.editor.EditFragment;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.gallery.MediaRows;
import com.elvaren.android.pictail.sub3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another app hands a picture over (SEND, SENDB, EDIT): the editor opens on it, upright.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherEditActivityTest {
    /**
     * Both storage permissions the activity requests, used both to pre-grant them and to answer
     * its permission request.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The edit path, share and photo uris and the bitmap are static and carry over between
        // tests; each await on editBitmap relies on it starting null.
        AppConfig.editImagePath = null;
        AppConfig.shareUri = null;
        AppConfig.photoUri = null;
        AppConfig.editBitmap = null;
    }

    /** A 40x20 JPEG, red left half and blue right half, with the EXIF orientation given; its MediaStore uri. */
    static Uri picture(String name, int orientation) throws Exception {
        // The row is seeded with a 0x0 size, and its file path is then filled with real pixels;
        // the parent folders are made first because the path may not exist yet.
        long id = MediaRows.image("Shared", name, 10, 0, 0);
        File file = new File(MediaRows.path(id));
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 20, 20, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(20, 0, 40, 20, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation is written after compressing, because compressing writes a fresh JPEG
        // with no tag.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    static Intent share(String action, Uri uri) {
        Intent intent = new Intent(action).setType("image/jpeg");
        // EDIT carries the picture as the intent's data, while SEND and SENDB carry it in
        // EXTRA_STREAM.
        return "android.intent.action.EDIT".equals(action) ? intent.setData(uri) : intent.putExtra(Intent.EXTRA_STREAM, uri);
    }

    private OtherEditActivity open(Intent intent) {
        return Robolectric.buildActivity(OtherEditActivity.class, intent).setup().get();
    }

    private static EditFragment editor(OtherEditActivity activity) {
        // Idling first lets pending fragment transactions commit, so a null result means no editor
        // was added, not that one is still on its way.
        shadowOf(Looper.getMainLooper()).idle();
        return (EditFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_edit");
    }

    private static boolean isRed(int c) {
        // Loose thresholds tolerate JPEG colour bleed while still telling the two halves apart.
        return Color.red(c) > 200 && Color.blue(c) < 60;
    }

    private static boolean isBlue(int c) {
        return Color.blue(c) > 200 && Color.red(c) < 60;
    }

    @Test
    public void sharedPhotoIsDecodedTurnedUprightAndShown() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        OtherEditActivity activity = open(share(Intent.ACTION_SEND, picture("turned", ExifInterface.ORIENTATION_ROTATE_90)));
        final EditFragment editor = editor(activity);
        assertNotNull(editor);
        MediaRows.await("the picture", () -> AppConfig.editBitmap != null);

        // a quarter turn clockwise: the red left half is now on top
        Bitmap shown = AppConfig.editBitmap;
        // A quarter turn swaps the sides: 40x20 becomes 20x40, and the red half that sat at the
        // left lies on top, so (10, 5) is red and (10, 35) is blue.
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
        assertTrue(isRed(shown.getPixel(10, 5)));
        assertTrue(isBlue(shown.getPixel(10, 35)));

        View gpuView = editor.getView().findViewById(R.id.surfaceView);
        // Drawing waits until the surface is fully visible, and the view is then drawn into a
        // bitmap of its own size.
        MediaRows.await("the picture on screen", () -> gpuView.getAlpha() == 1f);
        Bitmap screen = Bitmap.createBitmap(gpuView.getWidth(), gpuView.getHeight(), Bitmap.Config.ARGB_8888);
        gpuView.draw(new Canvas(screen));
        // The samples are a quarter step above and below the centre. For a 400x800 view, quarter =
        // min(200, 800) / 4 = 50, so the test reads (200, 350) and (200, 450).
        int x = screen.getWidth() / 2, y = screen.getHeight() / 2, quarter = Math.min(screen.getWidth() / 2, screen.getHeight()) / 4;
        assertTrue(isRed(screen.getPixel(x, y - quarter)));
        assertTrue(isBlue(screen.getPixel(x, y + quarter)));
    }

    @Test
    public void everyExifTurnIsUndone() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        int[][] cases = {
                // orientation, where red ends up: 0 left, 1 top, 2 right, 3 bottom
                {ExifInterface.ORIENTATION_NORMAL, 0}, {ExifInterface.ORIENTATION_ROTATE_180, 2}, {ExifInterface.ORIENTATION_ROTATE_270, 3}};
        for (int[] c : cases) {
            // Both statics are cleared so each case waits for its own picture instead of the
            // previous one.
            AppConfig.editBitmap = null;
            AppConfig.editImagePath = null;
            open(share(Intent.ACTION_SEND, picture("o" + c[0], c[0])));
            MediaRows.await("orientation " + c[0], () -> AppConfig.editBitmap != null);
            Bitmap b = AppConfig.editBitmap;
            // Red ends up top or bottom only for odd codes, which is when the width comes out 20
            // instead of 40.
            boolean sideways = c[1] % 2 == 1;
            assertEquals(sideways ? 20 : 40, b.getWidth());
            int w = b.getWidth(), h = b.getHeight();
            int redX = c[1] == 0 ? w / 4 : c[1] == 2 ? 3 * w / 4 : w / 2;
            int redY = c[1] == 1 ? h / 4 : c[1] == 3 ? 3 * h / 4 : h / 2;
            assertTrue("orientation " + c[0], isRed(b.getPixel(redX, redY)));
            // Blue is sampled at the point mirrored through the centre. For ROTATE_270, w = 20 and
            // h = 40, so red is read at (10, 30) and blue at (9, 9).
            assertTrue("orientation " + c[0], isBlue(b.getPixel(w - 1 - redX, h - 1 - redY)));
        }
    }

    @Test
    public void sendSendbAndEditOpenTheEditorOnceStorageIsGranted() throws Exception {
        for (String action : new String[]{Intent.ACTION_SEND, "android.intent.action.SENDB", Intent.ACTION_EDIT}) {
            AppConfig.editBitmap = null;
            AppConfig.editImagePath = null;
            // Each picture is named after the last segment of the action, such as SEND, SENDB or
            // EDIT, so the files do not collide.
            Uri uri = picture(action.substring(action.lastIndexOf('.') + 1), ExifInterface.ORIENTATION_NORMAL);
            OtherEditActivity activity = open(share(action, uri));
            // storage is asked for (request 13) before anything loads
            assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
            assertNull(editor(activity));
            // The path is taken from the picture's row before the permission is answered, and it
            // names the same file as the seeded row.
            assertEquals(MediaRows.path(ContentUris.parseId(uri)), AppConfig.editImagePath);

            // Answers the pending request as if granted; only then is the editor added and the
            // picture decoded, at its full 40 px width.
            activity.onRequestPermissionsResult(13, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertNotNull(action, editor(activity));
            MediaRows.await(action, () -> AppConfig.editBitmap != null);
            assertEquals(40, AppConfig.editBitmap.getWidth());
            assertFalse(activity.isFinishing());
        }

        // refusing storage ends the screen
        OtherEditActivity activity = open(share(Intent.ACTION_SEND, picture("refused", ExifInterface.ORIENTATION_NORMAL)));
        activity.onRequestPermissionsResult(13, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSharedFilePngOpensWithItsOwnSizeAfterAContentShare() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        open(share(Intent.ACTION_SEND, picture("earlier", ExifInterface.ORIENTATION_NORMAL)));
        // A content share runs first, so the test can show that the next file share does not keep
        // its 40x20 size.
        MediaRows.await("the earlier jpeg", () -> AppConfig.editBitmap != null);

        File file = new File(app.getExternalFilesDir(null), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Cleared so the await below waits for the PNG and not the earlier JPEG.
        AppConfig.editBitmap = null;
        OtherEditActivity activity = open(share(Intent.ACTION_SEND, Uri.fromFile(file)));
        assertNotNull(editor(activity));
        MediaRows.await("the png", () -> AppConfig.editBitmap != null);
        assertEquals(30, AppConfig.editBitmap.getWidth());
        assertEquals(50, AppConfig.editBitmap.getHeight());
    }

    @Test
    public void otherTypesAndActionsAreRefused() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        ContentValues values = new ContentValues();
        // A GIF row is inserted through the resolver with no file content; the toast names its
        // subtype and the activity declines it.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "anim.gif");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
        values.put("relative_path", "Pictures/Shared");
        Uri gif = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OtherEditActivity activity = open(share(Intent.ACTION_SEND, gif));
        assertEquals("gif " + app.getString(R.string.image_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(editor(activity));
        // The screen stays open at first and finishes once two seconds of looper time have passed,
        // which leaves time for the toast to be read.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(activity.isFinishing());

        // An action the activity does not handle finishes the screen as soon as it is created.
        assertTrue(open(new Intent(Intent.ACTION_VIEW)).isFinishing());
    }
}

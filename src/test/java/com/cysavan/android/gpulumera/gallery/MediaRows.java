/*
 * Seeds the Robolectric MediaStore with image and video rows for the tests and reads them back.
 * image and video both go through insert, which creates a row and then overwrites its date and
 * folder. image can also write a real blank JPEG at the row's DATA path, so code that opens the
 * file finds one. path and count query the external Files collection, which spans both kinds, and
 * await pumps the main looper until a condition holds for work that finishes on other threads.
 */
package com.cysavan.android.gpulumera.gallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** MediaStore rows (and their files) that the tests put on the device. */
public final class MediaRows {
    /**
     * Static helpers only; never instantiated.
     */
    private MediaRows() {
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** An image row in folder, dated dateAdded (seconds); a JPEG of w x h is written when w > 0. */
    public static long image(String folder, String name, long dateAdded, int w, int h) throws Exception {
        // image("Pictail", "p0", 10, 0, 0) makes p0.jpg under Pictures/Pictail, dated 10 seconds,
        // with no file on disk.
        long id = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/" + folder, name + ".jpg", "image/jpeg", folder, dateAdded);
        if (w > 0) {
            File file = new File(path(id));
            // The provider assigns the path, so its folder may not exist yet on the test file
            // system.
            file.getParentFile().mkdirs();
            // A TYPE_INT_RGB image starts all black; only its dimensions matter to callers.
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        }
        return id;
    }

    public static long video(String folder, String name, long dateAdded) {
        return insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/" + folder, name + ".mp4", "video/mp4", folder, dateAdded);
    }

    private static long insert(Uri collection, String dir, String file, String mime, String folder, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // The column is put by its literal name.
        values.put("relative_path", dir);
        Uri uri = resolver().insert(collection, values);
        // the provider stamps "now" and the first path segment; a device has the file's folder
        values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        values.put("bucket_display_name", folder);
        // This runs after the insert, so these values replace what the provider filled in and are
        // the ones later queries see.
        resolver().update(uri, values, null, null);
        // The row id is the last segment of the returned content URI.
        return ContentUris.parseId(uri);
    }

    public static String path(long id) {
        // Looks up one row by _ID in the Files collection, so ids from both image and video
        // resolve.
        try (Cursor c = resolver().query(MediaStore.Files.getContentUri("external"), new String[]{MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(id)}, null)) {
            // Null when no row has that id.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public static int count() {
        // A null projection and selection count every row, images and videos alike.
        try (Cursor c = resolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Runs the main looper until cond holds (loads run on worker threads). */
    public static void await(String what, BooleanSupplier cond) throws InterruptedException {
        // Ten seconds from now; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(5);
            // Idling runs whatever the workers posted to the main thread, which is usually what
            // makes cond true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Tests ImageSaver's static helpers and its save paths, with native graphics so bitmaps are really
 * compressed, decoded and tagged with EXIF. setUp registers LegacyMediaStore under
 * MediaStore.AUTHORITY, so every insert, query and stream the saver opens on MediaStore goes to an
 * in-memory SQLite table whose _data column names the file on disk. setUp also builds a fresh
 * ImageSaver on a BaseHandler. The shared callback stores what the saver hands back; background
 * saves are awaited with MediaRows.await polling a condition on those fields or on the provider's
 * rows. tearDown resets the AppConfig and PrefsConstants statics that the tests change.
 */
package com.cysavan.android.gpulumera.core;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.gallery.MediaRows;
import com.elvaren.android.engine.config.PrefsConstants;
import com.elvaren.base.util.BaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saving rules: names from the time, EXIF carried over, the fallback folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSaverTest {
    /**
     * savedUri, savedBitmap, handedBitmap and flaggedUri are written only by the callback; the
     * tests poll them to know when a background step has finished.
     */
    private Application app;
    private ImageSaver saver;
    private Uri savedUri;
    private Bitmap savedBitmap;
    private Bitmap handedBitmap;
    private Uri flaggedUri;

    /**
     * onUri is ignored; each other method records its arguments in the fields above.
     */
    private final ImageSaver.SaveCallback callback = new ImageSaver.SaveCallback() {
        public void onBitmap(Bitmap bitmap) {
            handedBitmap = bitmap;
        }

        public void onUri(Uri uri) {
        }

        public void onUriFlag(Uri uri, boolean flag) {
            flaggedUri = uri;
        }

        public void onUriBitmap(Uri uri, Bitmap bitmap) {
            savedUri = uri;
            savedBitmap = bitmap;
        }
    };

    /**
     * MediaStore as the app (target API 28) has it: a row carries its file's path in _data, and
     * the row's stream is that file. Robolectric's SDK 35 provider refuses _data.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) makes an in-memory database, so each registered provider
         * starts empty.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // One table serves every MediaStore URI; its columns are the ones the saver writes and
            // the tests read back.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, _display_name TEXT,"
                    + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT, orientation INTEGER,"
                    + " _size INTEGER, latitude REAL, longitude REAL)");
            return true;
        }

        private static String where(Uri uri, String selection) {
            String id = uri.getLastPathSegment();
            // A numeric last segment is a row id and is ANDed with any selection: .../media/5 with
            // selection "a=1" gives "_id=5 AND (a=1)"; a collection URI keeps the selection
            // unchanged.
            return TextUtils.isDigitsOnly(id) ? "_id=" + Long.parseLong(id) + (selection == null ? "" : " AND (" + selection + ")") : selection;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given URI, so callers can address the row later
            // through where().
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("files", values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("files", where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            // Every row reports JPEG, the only type these tests save.
            return "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The row's _data path is opened with the caller's mode string; a URI with no row
            // throws FileNotFoundException, which is what a ContentResolver expects from openFile.
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
            }
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before the saver is built, so every MediaStore call in a test reaches this
        // table.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        saver = new ImageSaver(app, new BaseHandler());
    }

    @After
    public void tearDown() {
        AppConfig.qualityLevel = AppConfig.Quality.HIGH;
        AppConfig.skipBitmapTracking = false;
        AppConfig.editMode = false;
        PrefsConstants.keepCapturedBitmap = false;
    }

    /**
     * A 32 by 24 picture of a single colour, so one pixel's channel tells two pictures apart after
     * JPEG loss.
     */
    private static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void writeJpeg(File file, Bitmap bitmap) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private String column(Uri uri, String name) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{name}, null, null, null)) {
            // Null when the URI matches no row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void namesComeFromTheTimeTakenToTheMillisecond() {
        Calendar time = Calendar.getInstance();
        // The name is IMG_ followed by year, month, day, an underscore, hour, minute, second and
        // three millisecond digits, read in the local time zone that Calendar.getInstance uses.
        time.set(2024, Calendar.JANUARY, 2, 3, 4, 5);
        time.set(Calendar.MILLISECOND, 6);
        assertEquals("IMG_20240102_030405006", ImageSaver.createImageName(time.getTimeInMillis()));
        // the EXIF DateTime form
        assertEquals("2024:01:02 03:04:05", ImageSaver.formatDateTime(time.getTimeInMillis()));
    }

    @Test
    public void aFrontNormalQualityOriginalIsRecordedTurned270WithItsDatesInSeconds() throws Exception {
        // Normal quality with bitmap tracking skipped; the other flags are passed positionally to
        // saveCapturedImage.
        AppConfig.qualityLevel = AppConfig.Quality.NORMAL;
        AppConfig.skipBitmapTracking = true;
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Front");
        saver.saveCapturedImage(app.getContentResolver(), picture(0xFF336699), "IMG_2", 1600000000123L, null, dir.getPath(), "IMG_2.jpg",
                callback, true, true, false, false, null, 0, 0, null, null, false);

        // The original is written beside the main picture, with "_2" appended to its name.
        File original = new File(dir, "IMG_2_2.jpg");
        ExifInterface exif = new ExifInterface(original.getPath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME).matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"orientation", "date_added"},
                "_data=?", new String[]{original.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(270, c.getInt(0));
            // date_added is compared with the current time in seconds to within a minute, so it
            // holds the save time in seconds rather than the taken time passed in.
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - c.getLong(1)) < 60);
        }
    }

    @Test
    public void aKeptCapturedBitmapHandedToTheEditorStaysAlive() {
        // With the captured bitmap kept and edit mode on, the bitmap handed back through onBitmap
        // must not be recycled, and the file must still be written.
        PrefsConstants.keepCapturedBitmap = true;
        AppConfig.editMode = true;
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Kept");
        saver.saveCapturedImage(app.getContentResolver(), picture(0xFF336699), "IMG_3", 1000L, null, dir.getPath(), "IMG_3.jpg",
                callback, false, false, true, false, null, 0, 0, null, null, false);

        assertNotNull(handedBitmap);
        assertFalse(handedBitmap.isRecycled());
        assertTrue(new File(dir, "IMG_3.jpg").length() > 0);
    }

    @Test
    public void withoutAShaderTheFullCaptureStillComesBack() throws Exception {
        final Bitmap[] captured = new Bitmap[1];
        final boolean[] answered = new boolean[1];
        saver.getFullCapturedBitmap(picture(0xFF336699), bitmap -> {
            captured[0] = bitmap;
            answered[0] = true;
        }, null);
        // Completes by polling until the callback has answered.
        MediaRows.await("the capture", () -> answered[0]);
        assertNotNull(captured[0]);
    }

    @Test
    public void aPrimaryDocumentOnTheOnlyVolumeMapsToItsFile() {
        // the system's storage documents provider, as a picked folder's documents name it
        ProviderInfo provider = new ProviderInfo();
        // Registers a provider answering the documents provider intent, so DocumentsContract
        // treats URIs on this authority as document URIs.
        provider.authority = "com.android.externalstorage.documents";
        provider.packageName = app.getPackageName();
        provider.name = "ExternalStorageProvider";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Uri document = DocumentsContract.buildDocumentUri(provider.authority, "primary:DCIM/a.jpg");
        // Only one external volume exists, so "primary" can only map to it.
        assertEquals(1, app.getExternalFilesDirs(null).length);
        // The root of the primary volume is the part of the app's external files path before
        // "Android"; the document id "primary:DCIM/a.jpg" maps to that root plus DCIM/a.jpg.
        String root = app.getExternalFilesDirs(null)[0].getPath().split("Android")[0];
        assertEquals(Uri.fromFile(new File(root + "DCIM/a.jpg")), ImageSaver.resolveDocumentUri(app, document));
    }

    @Test
    public void aSaveToANamedFileThatIsNotThereYetWritesThatFile() throws Exception {
        File target = new File(Environment.getExternalStorageDirectory(), "DCIM/Other/edited.jpg");
        // The target is given as a file URI string for a file that does not exist yet, together
        // with an empty name.
        saver.saveInBackground(picture(0xFF336699), app.getContentResolver(), "edited", 1000L, null,
                Uri.fromFile(target).toString(), "", callback);
        // onUriFlag is the completion signal for this save path.
        MediaRows.await("the save", () -> flaggedUri != null);

        assertTrue(target.isFile());
        assertTrue(target.length() > 0);
    }

    @Test
    public void anUnwritableFolderFallsBackToTheDefaultOneWithExifAndSize() throws Exception {
        // A plain file named blocker makes any folder below it impossible to create, so the save
        // has to fall back to defaultSavePath.
        File blocker = new File(Environment.getExternalStorageDirectory(), "blocker");
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        AppConfig.defaultSavePath = new File(Environment.getExternalStorageDirectory(), "DCIM/Fallback").getPath();

        saver.saveInBackground(picture(0xFF336699), app.getContentResolver(), "IMG_1.jpg", 1000L, null,
                new File(blocker, "Pictail").getPath(), "IMG_1.jpg", callback);
        MediaRows.await("the save", () -> savedBitmap != null);

        File file = new File(AppConfig.defaultSavePath, "IMG_1.jpg");
        assertTrue(file.length() > 0);
        // The fallback file still gets the make and model EXIF tags.
        assertEquals("Sample Labs", new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("Pictail", new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_MODEL));
        assertNotNull(savedUri);
        // The MediaStore row points at the fallback file and records a size greater than zero.
        assertEquals(file.getPath(), column(savedUri, MediaStore.Images.Media.DATA));
        assertTrue(Long.parseLong(column(savedUri, MediaStore.Images.Media.SIZE)) > 0);
    }

    @Test
    public void exifIsCopiedExceptTheExcludedTags() throws Exception {
        File origin = new File(Environment.getExternalStorageDirectory(), "DCIM/origin.jpg");
        File copy = new File(Environment.getExternalStorageDirectory(), "DCIM/copy.jpg");
        writeJpeg(origin, picture(0xFF3366CC));
        writeJpeg(copy, picture(0xFFCC3300));
        ExifInterface exif = new ExifInterface(origin.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Every tag is copied except those listed; here only orientation is excluded.
        ImageSaver.copyExifAttributes(origin.getPath(), copy.getPath(), new String[]{ExifInterface.TAG_ORIENTATION});
        exif = new ExifInterface(copy.getPath());
        assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("2020:01:02 03:04:05", exif.getAttribute(ExifInterface.TAG_DATETIME));
        // The copy must not carry the origin's 90-degree orientation.
        assertFalse(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
    }

    @Test
    public void overwritingAnAlbumPictureWritesTheEditedRow() throws Exception {
        File old = new File(Environment.getExternalStorageDirectory(), "DCIM/Pictail/old.jpg");
        writeJpeg(old, picture(0xFF3366CC));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, old.getPath());
        // The row holds only _data; its id is handed to the saver through albumImageId.
        long id = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        long oldSize = old.length();

        // the row is the one the editor recorded (AppConfig.albumImageId)
        AppConfig.albumImageId = id;
        // The taken time 1600000000123 ms becomes date_modified "1600000000" after dividing by
        // 1000 and dropping the remainder, and the await waits for exactly that value.
        saver.saveAlbumInBackground(app, 1600000000123L, picture(0xFFCC3300), app.getContentResolver(), null, old.getPath(), "old", "1");
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        MediaRows.await("the overwrite", () -> "1600000000".equals(column(row, MediaStore.Images.Media.DATE_MODIFIED)));

        // the original is kept aside first; the row's file gets the new pixels and the record its size
        assertEquals(oldSize, new File(app.getFilesDir(), "albumEdit/old_temp1.jpg").length());
        try (java.io.InputStream in = new java.io.FileInputStream(old)) {
            // The red channel must be about 0xCC, the new colour, within 8 for JPEG loss; the old
            // picture's red is 0x33.
            assertEquals(0xCC, (BitmapFactory.decodeStream(in).getPixel(5, 5) >> 16) & 0xFF, 8);
        }
        // The row's size is updated to the new file's length.
        assertEquals(String.valueOf(old.length()), column(row, MediaStore.Images.Media.SIZE));
    }
}

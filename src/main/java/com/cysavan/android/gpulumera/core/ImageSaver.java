/*
 * Turns camera captures and edited images into JPEG files, writes EXIF tags on plain files and
 * registers them with MediaStore. The main path is saveCapturedImage, which runs on the calling
 * thread and works in a fixed order. It derives a rotation from the stored camera orientation, may
 * write an "_2" copy of the original, and renders the capture through the GPU filter. It then
 * draws an overlay bitmap on top, writes to a document tree, a plain directory or the default save
 * path, and posts the result to a SaveCallback through the handler. PictureSaveTask writes an
 * unfiltered bitmap in the background, and AlbumSaveTask overwrites an existing MediaStore image
 * while carrying its old EXIF tags over. The bitmaps map is shared state that records which
 * rendered outputs may be recycled once their save finishes.
 */
package com.cysavan.android.gpulumera.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.ui.storage.DocumentFileHelper;
import com.cysavan.android.gpulumera.util.LocationService;
import com.cysavan.android.gpulumera.util.Util;
import com.cysavan.android.jni.JPTurboJPEG;
import com.elvaren.android.engine.base.render.RenderMode;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.render.OffscreenRenderer;
import com.elvaren.android.engine.config.PrefsConstants;
import com.elvaren.android.engine.view.FilterRenderer;
import com.elvaren.base.util.BaseAsyncTask;
import com.elvaren.base.util.BaseHandler;
import com.elvaren.base.util.ImageCleaner;
import com.elvaren.base.util.log.Logger;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

public class ImageSaver {
    /**
     * Set only by the first getInstance call. The constructor is public, so instances made
     * directly with new are not stored here.
     */
    private static ImageSaver instance = null;

    /**
     * Used for DocumentFile lookups, for the resolver that opens document streams, and for the
     * files directory that holds album temp copies.
     */
    private Context context;
    /**
     * Callback Runnables are posted here, so SaveCallback methods run on this handler's thread
     * rather than on the saving thread; the numeric message codes also go here.
     */
    private BaseHandler handler;
    /**
     * Stays null unless outside code assigns it; removeListener checks for that.
     */
    public ArrayList<SaveListener> listeners;
    /**
     * Keys are rendered output bitmaps. True means the bitmap may be recycled once its save is
     * done; false means it is held for edit mode and is switched to true after the save, so a
     * later recycleAndTrack releases it.
     */
    private ConcurrentHashMap<Bitmap, Boolean> bitmaps = new ConcurrentHashMap<>();


    /**
     * Has no methods; it only serves as the element type of listeners.
     */
    public interface SaveListener {

    }

    /**
     * Which method fires depends on the path taken. onBitmap gets the rendered bitmap before
     * writing, onUri gets the media or document Uri after a named save, onUriFlag gets a file Uri
     * and the album flag after an unnamed save, and onUriBitmap pairs a Uri (often null) with the
     * bitmap.
     */
    public interface SaveCallback {
        void onBitmap(Bitmap bitmap);
        void onUri(Uri uri);
        void onUriFlag(Uri uri, boolean isAlbum);
        void onUriBitmap(Uri uri, Bitmap bitmap);
    }

    /**
     * Receives the result of getFullCapturedBitmap on the main thread, or null when the pipeline
     * reports an error.
     */
    public interface BitmapCallback {
        void onCaptured(Bitmap bitmap);
    }

    public ImageSaver(Context context, BaseHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Creates the shared instance lazily. Once it exists, the context and handler passed in later
     * calls are ignored.
     */
    public static ImageSaver getInstance(Context context, BaseHandler handler) {
        if (instance == null) {
            instance = new ImageSaver(context, handler);
        }

        return instance;
    }

    /**
     * Returns null until getInstance has been called once.
     */
    public static ImageSaver getExistingInstance() {
        return instance;
    }

    public int getBitmapCount() {
        return bitmaps.size();
    }

    /**
     * Recycles every tracked bitmap whatever its flag, then adds the new one as recyclable.
     * Recycled keys are not removed from the map, so getBitmapCount still counts them until
     * something removes them.
     */
    public void recycleAndTrack(Bitmap bitmap) {
        if (bitmaps.size() > 0) {
            for (Bitmap tracked : bitmaps.keySet()) {
                if (tracked != null && !tracked.isRecycled()) {
                    tracked.recycle();
                }
            }
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmaps.put(bitmap, true);
        }
    }

    /**
     * Returns the live map itself, so a caller's changes affect the tracking done during saves.
     */
    public ConcurrentHashMap getBitmaps() {
        return bitmaps;
    }

    /**
     * Rounds to the nearest multiple of 90 and wraps at 360. Multiplication and % bind left to
     * right, so this is (90 * q) % 360. For example, 100 gives q = 145 / 90 = 1, so the result is
     * 90, and 350 gives q = 4, so 360 % 360 = 0. Integer division truncates toward zero, so -200
     * gives q = -1 and the result is -90.
     */
    private int normalizeOrientation(int orientation) {
        return 90 * ((orientation + 45) / 90) % 360;
    }

    /**
     * Starts a PictureSaveTask. The bitmap is written without any filter or rotation.
     */
    public void saveInBackground(Bitmap bitmap,
                                 ContentResolver resolver, String title,
                                 long time, Location location,
                                 String dirPath, String fileName, SaveCallback callback) {
        new PictureSaveTask(resolver, bitmap, title, time, location, dirPath, fileName, callback).execute();
    }

    /**
     * Forwards every argument to saveCapturedImage with the resolver moved to the front. The work
     * runs synchronously on the calling thread.
     */
    public void saveWithOptions(Bitmap tempBitmap,
                                ContentResolver resolver, String title,
                                long time, Location location,
                                String dirPath, String fileName,
                                SaveCallback callback,
                                boolean isSaveOrig,
                                boolean isFront,
                                boolean isStandardVersion,
                                boolean isFlipped,
                                FilterShader filterShader,
                                int orientation,
                                int additionalRotate,
                                Bitmap rotateTempBitmap,
                                Bitmap originTempBitmap,
                                boolean originSaved
                                ) {
        saveCapturedImage(resolver, tempBitmap, title, time, location, dirPath, fileName,
                callback, isSaveOrig, isFront, isStandardVersion, isFlipped, filterShader,
                orientation, additionalRotate, rotateTempBitmap, originTempBitmap, originSaved);
    }

    /**
     * Saves a capture on the calling thread. It renders with OpenGL unless the standard or
     * normal-quality path applies, so it has to run where offscreen GL rendering is allowed.
     */
    public void saveCapturedImage(ContentResolver resolver,
                                  Bitmap tempBitmap,
                                  String title,
                                  long time,
                                  Location location,
                                  String dirPath,
                                  String fileName,
                                  SaveCallback callback,
                                  boolean isSaveOrig,
                                  boolean isFront,
                                  boolean isStandardVersion,
                                  boolean isFlipped,
                                  FilterShader filterShader,
                                  int orientation,
                                  int additionalRotate,
                                  Bitmap rotateTempBitmap,
                                  Bitmap originTempBitmap,
                                  boolean originSaved) {
        // Holds the bitmap that actually gets encoded: either a copy of filteredBitmap or
        // filteredBitmap itself.
        Bitmap bitmap = null;
        Bitmap rotatedBitmap = rotateTempBitmap;
        // Stays as the stored camera orientation on the standard or normal-quality path; otherwise
        // it is remapped below.
        int additionalOrientation = PrefsConstants.cameraOrientation;

        String filePath;
        // An empty fileName means dirPath is a URI string whose path is itself the target file.
        // Otherwise dirPath is a directory or a document-tree URI string that will hold fileName.
        if (fileName.equals("")) {
            filePath = Uri.parse(dirPath).getPath();
        } else {
            filePath = dirPath;
        }

        // Normal-quality captures skip the GPU pass. So does the front camera whenever
        // Util.isSolPrimeDevice returns true; an exception from that check leaves the flag
        // unchanged.
        boolean isNormalGpu = false;

        if (AppConfig.qualityLevel == AppConfig.Quality.NORMAL) {
            isNormalGpu = true;
        }

        if (isFront) {
            try {
                if (Util.isSolPrimeDevice()) {
                    isNormalGpu = true;
                }
            } catch (Exception e) {
            }
        }

        //앱이 구동중인 방향 + 기기 별 방향
        boolean shouldFlipped = false;

        // The remap below adds 90 for the back camera (0 to 90, 90 to 180, 180 to 270, 270 to 0)
        // and subtracts 90 for the front one (0 to 270, 90 to 0, and so on). Values other than the
        // four right angles pass through unchanged.
        if (isStandardVersion || isNormalGpu) {
        } else {
            int tmp = additionalOrientation;

            if (additionalOrientation == 0) {
                if (isFront) {
                    tmp = 270;
                } else {
                    tmp = 90;
                }
            } else if (additionalOrientation == 90) {
                if (isFront) {
                    tmp = 0;
                } else {
                    tmp = 180;
                }
            } else if (additionalOrientation == 180) {
                if (isFront) {
                    tmp = 90;
                } else {
                    tmp = 270;
                }
            } else if (additionalOrientation == 270) {
                if (isFront) {
                    tmp = 180;
                } else {
                    tmp = 0;
                }
            }

            // Mirroring applies only to the front camera, and only when frontMirror is set.
            shouldFlipped = isFront && PrefsConstants.frontMirror;

            // Flip models get a further half turn. For example, the back camera at 270 maps to 0,
            // and becomes 180 on a back-flip model.
            if (isFront && Util.isFrontCameraFlipModel()) {
                tmp += 180;
                tmp = tmp % 360;
            }

            if (!isFront && Util.isBackCameraFlipModel()) {
                tmp += 180;
                tmp = tmp % 360;
            }

            additionalOrientation = tmp;
        }

        // The original copy is written only when the caller asks for it and has not already saved
        // it. Any exception is logged so that the filtered save still goes ahead.
        if (!originSaved && isSaveOrig) {
            try {
                Logger.e("SaveTaskConshot saveOrigImage start " + isFront + " " + additionalOrientation + " " + (isStandardVersion && (originTempBitmap != null)));
                // On the normal or standard path, an available origin bitmap is written unrotated.
                // Otherwise the oriented writer gets originTempBitmap, or tempBitmap when there is
                // none. Neither writer recycles the bitmap it is given, so tempBitmap stays usable
                // for the filter step below.
                if ((isNormalGpu || isStandardVersion) && (originTempBitmap != null)) {
                    saveOriginalImage(fileName, originTempBitmap, resolver, filePath, location);
                } else {
                    if (originTempBitmap != null) {
                        saveOriginalImageOriented(fileName, originTempBitmap, resolver, isFront, additionalOrientation, isStandardVersion,
                                orientation, additionalRotate, filePath, location);
                    } else {
                        saveOriginalImageOriented(fileName, tempBitmap, resolver, isFront, additionalOrientation, isStandardVersion,
                                orientation, additionalRotate, filePath, location);
                    }
                }

                Logger.e("SaveTaskConshot saveOrigImage end - origin - " + (originTempBitmap != null && !originTempBitmap.isRecycled()));

            } catch (Exception e) {
                Logger.e("SaveTaskConshot saveOrigImage error : " + e.getLocalizedMessage());
            }
        }

        Bitmap filteredBitmap = null;

        try {

            // Without the GPU pass, filteredBitmap is the same object as tempBitmap. applyFilter
            // may recycle tempBitmap, may render into it and return it, and returns null when
            // rendering fails.
            if (isNormalGpu || isStandardVersion) {
                Logger.e("SaveTaskConshot or collague ");

                filteredBitmap = tempBitmap;
            } else {
                filteredBitmap = applyFilter(callback, tempBitmap, additionalOrientation, isFront, shouldFlipped, filterShader);
            }

            // The overlay is stretched over the whole filtered bitmap, so the Canvas needs
            // filteredBitmap to be mutable. Bitmap.createBitmap can hand back its source
            // unchanged, for example an immutable source rotated by 0. The second recycle check
            // therefore tests the overlay source again rather than assuming it is still live.
            if (rotateTempBitmap != null) {
                if (isStandardVersion) {
                    rotatedBitmap = rotateTempBitmap;
                } else {
                    rotatedBitmap = rotateBitmap(rotateTempBitmap, additionalRotate, isFront);
                }

                Canvas canvas = new Canvas(filteredBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                canvas.drawBitmap(rotatedBitmap, null, new Rect(0, 0, filteredBitmap.getWidth(), filteredBitmap.getHeight()), paint);

                if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
                    rotatedBitmap.recycle();
                }

                if (!rotateTempBitmap.isRecycled()) {
                    rotateTempBitmap.recycle();
                }
            }

            // onBitmap fires first. In edit mode the bitmap is tracked as kept and message 113 is
            // sent. Outside edit mode it is tracked as recyclable and the method returns at once,
            // so on that path nothing is written to storage, no onUri is posted and
            // ImageCleaner.clean is not reached.
            if (!AppConfig.skipBitmapTracking) {
                if (callback != null && filteredBitmap != null) {
                    callback.onBitmap(filteredBitmap);
                }

                if (AppConfig.editMode) {
                    bitmaps.put(filteredBitmap, false);

                    if (handler != null) {
                        handler.sendEmptyMessage(113);
                    }

                    Logger.e("SaveTaskConshot bitmap manager put " + bitmaps.size() + " " + (tempBitmap != null && !tempBitmap.isRecycled()));
                } else {
                    bitmaps.put(filteredBitmap, true);
                    return;
                }
            }
        } catch (Exception e) {
            // An exception anywhere above lands here and the save continues, with filteredBitmap
            // possibly still null.
            Logger.e("SaveTaskConshot get captured image error : " + e.getLocalizedMessage() + " ");
            e.printStackTrace();
        }

        Logger.e("SaveTaskConshot Get bitmap success, call onPictureSaved");

        boolean isAlbum = false;

        // The condition reduces to !keepCapturedBitmap || isStandardVersion. For named saves,
        // onUriBitmap(null, bitmap) is posted before the file is written, so it carries no Uri.
        if ((!PrefsConstants.keepCapturedBitmap) || (PrefsConstants.keepCapturedBitmap && isStandardVersion)) {
            if (!fileName.equals("")) {
                if (callback != null) {
                    final Bitmap capturedBitmap = filteredBitmap;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUriBitmap(null, capturedBitmap);
                        }
                    });
                }
            }
        }

        Logger.e("SaveTaskConshot Get bitmap success, now copy bitmap");

        // Without keepCapturedBitmap, a mutable ARGB_8888 copy is encoded, so filteredBitmap can
        // be recycled or kept independently of it. If the copy throws, bitmap is null and the
        // write step fails inside its own catch.
        if (!PrefsConstants.keepCapturedBitmap) {
            try {
                bitmap = filteredBitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (Exception e) {
                Logger.e("SaveTaskConshot Get bitmap error : " + e.getLocalizedMessage());
                bitmap = null;
            }
        } else {
            bitmap = filteredBitmap;
        }

        OutputStream outputStream = null;
        Uri contentUri = null;

        Logger.e("SaveTaskConshot Uri On mFileName : " + fileName);

        // Named save. The target is chosen in order: a document created in the tree, then a plain
        // directory if document creation throws, then AppConfig.defaultSavePath if anything in
        // those throws. tempFilePath follows the plain-file location used for EXIF and MediaStore.
        if (!fileName.equals("")) {
            String tempFilePath = filePath + "/" + fileName;

            try {
                boolean isCustomPath = false;

                try {
                    Logger.e("SaveTaskConshot kk " + filePath + " / " + DocumentFile.isDocumentUri(context, Uri.parse(filePath)));

                    // Both Uri.parse and DocumentFile.isDocumentUri run on filePath, which is the
                    // path part when fileName was empty and the raw dirPath string otherwise.
                    if (DocumentFile.isDocumentUri(context, Uri.parse(filePath))) {
                        try {
                            DocumentFile baseFile = DocumentFileHelper.getInstance(context).getDocumentFile(filePath);

                            Logger.e("SaveTaskConshot Uri On custom path1 : ");

                            DocumentFile trueFile = DocumentFileHelper.getInstance(context).createFile(baseFile, fileName, "image/jpeg");

                            Logger.e("SaveTaskConshot Uri On custom path : " + trueFile.getUri());

                            outputStream = context.getContentResolver().openOutputStream(trueFile.getUri());
                            isCustomPath = true;

                            // Gives a file Uri on the matching storage volume, or null for other
                            // document authorities. That value becomes the Uri reported to onUri.
                            contentUri = resolveDocumentUri(context, trueFile.getUri());
                        } catch (Exception e) {
                            // Falls back to treating filePath as a plain directory. A failure here
                            // escapes to the outer catch, which uses the default path.
                            File mFile = new File(filePath);

                            if (!mFile.exists()) {
                                Logger.e("SaveTaskConshot kk1 " + mFile.mkdirs());
                            }

                            File file = new File(filePath, fileName);
                            Logger.e("SaveTaskConshot Uri custom path error On normal path : " + file.getAbsolutePath() + " " + e.getLocalizedMessage());
                            outputStream = new FileOutputStream(file);
                        }
                    } else {
                        File mFile = new File(filePath);

                        if (!mFile.exists()) {
                            Logger.e("SaveTaskConshot kk1 " + mFile.mkdirs());
                        }

                        File file = new File(filePath, fileName);
                        Logger.e("SaveTaskConshot Uri On normal path : " + file.getAbsolutePath());
                        outputStream = new FileOutputStream(file);
                    }
                } catch (Exception e) {
                    // Last fallback. tempFilePath is pointed at the default directory so the EXIF
                    // and MediaStore steps below find the file that was really written.
                    File mFile = new File(AppConfig.defaultSavePath);

                    if (!mFile.exists()) {
                        Logger.e("SaveTaskConshot kk1 " + mFile.mkdirs());
                    }

                    Logger.e("SaveTaskConshot Uri error On all, try default : " + e.getLocalizedMessage());
                    outputStream = new FileOutputStream(new File(AppConfig.defaultSavePath, fileName));
                    tempFilePath = AppConfig.defaultSavePath + "/" + fileName;

                    Logger.e("SaveTaskConshot Uri On default path : " + tempFilePath);
                }

                writeJpeg(bitmap, outputStream);
                outputStream.close();

                // EXIF and a MediaStore row are written only for plain files. That means not a
                // document-tree target, and no percent-encoded ':', '/' or '?' (%3A, %2F, %3F) in
                // filePath. The else branch catches the default-path fallback, whose tempFilePath
                // contains defaultSavePath even when filePath looked like a URI.
                if (!isCustomPath && !filePath.contains("%3A") && !filePath.contains("%2F") && !filePath.contains("%3F")) {
                    File file = new File(tempFilePath);
                    long filesize = file.length();
                    writeExifAttributes(file, formatDateTime(time), 0, location);
                    // Orientation 0 goes into both EXIF and MediaStore. A null return from the
                    // insert leaves contentUri null.
                    contentUri = insertMediaRecord(resolver, title, fileName, time, 0, tempFilePath, filesize, location);
                } else if (tempFilePath.contains(AppConfig.defaultSavePath)) {
                    File file = new File(tempFilePath);
                    long filesize = file.length();
                    writeExifAttributes(file, formatDateTime(time), 0, location);
                    contentUri = insertMediaRecord(resolver, title, fileName, time, 0, tempFilePath, filesize, location);
                }
            } catch (Exception ee) {
                Logger.e("SaveTaskConshot save image error : " + ee.getLocalizedMessage());
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

            //recycle here
            if (!PrefsConstants.keepCapturedBitmap) {
                // Only tracked bitmaps are touched. A true entry is removed and recycled, while a
                // false edit-mode entry is set to true so a later recycleAndTrack frees it. A
                // bitmap missing from the map, for example under skipBitmapTracking, is left
                // alone.
                if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
                    Boolean recyclable = bitmaps.get(filteredBitmap);
                    Logger.e("SaveTaskConshot SAVE COMPLETED - ISRECYCLED? " + recyclable + " " + bitmaps.size());

                    if (recyclable != null) {
                        if (recyclable) {
                            bitmaps.remove(filteredBitmap);

                            if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
                                Logger.e("SaveTaskConshot SAVE COMPLETED recycled true ");
                                filteredBitmap.recycle();
                            }
                        } else {
                            Logger.e("SaveTaskConshot SAVE COMPLETED edit mode - no recycled but recycle when backto  ");
                            bitmaps.put(filteredBitmap, true);
                        }

                        Logger.e("SaveTaskConshot SAVE COMPLETED end " + bitmaps.size());
                    }
                }
            }

            // contentUri is null when the insert failed, the document authority was not external
            // storage, or the write threw before it was set.
            if (callback != null) {
                final Uri resultUri = contentUri;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUri(resultUri);
                    }
                });
            }
        } else {
            // Unnamed save: the path parsed from dirPath is itself the target file. An empty path
            // becomes "/" + title + ".jpg", so title "IMG_1" gives "/IMG_1.jpg" and isAlbum stays
            // false; any other path sets isAlbum.
            String targetPath;

            if (filePath.equals("")) {
                targetPath = filePath + "/" + title + ".jpg";
            } else {
                targetPath = filePath;
                isAlbum = true;
            }

            Logger.e("SaveTaskConshot Uri On filePath : " + filePath + " " + targetPath);

            final File f = new File(targetPath);

            try {
                outputStream = new FileOutputStream(f);
                writeJpeg(bitmap, outputStream);
                outputStream.close();
            } catch (Exception e) {
                Logger.e("SaveTaskConshot other app save image error : " + e.getLocalizedMessage());
                Logger.e("Save failed. Use content resolver");

                // If the file write fails, the stream is closed and dirPath is opened as a content
                // Uri through the resolver, and the same bitmap is written there.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e1) {
                }

                try {
                    Uri dirUri = Uri.parse(dirPath);
                    outputStream = context.getContentResolver().openOutputStream(dirUri);
                    writeJpeg(bitmap, outputStream);
                    outputStream.close();
                } catch (Exception e2) {
                    Logger.e("Save failed : " + e2.getLocalizedMessage());
                }
            }

            // Reports Uri.fromFile(f) whichever write succeeded, including when both failed.
            if (callback != null) {
                final boolean flag = isAlbum;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUriFlag(Uri.fromFile(f), flag);
                    }
                });
            }
        }

        // Only the copy written without keepCapturedBitmap is recycled here. With
        // keepCapturedBitmap, bitmap is filteredBitmap itself, which may already be with onBitmap
        // or onUriBitmap.
        if (bitmap != null && bitmap != filteredBitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // Reached on every path except the early return that follows tracking outside edit mode.
        ImageCleaner.clean();
    }

    /**
     * Writes result unrotated as "<title>_2.jpg". The title is fName without its extension, for
     * example "photo.jpg" becomes "photo_2.jpg", or an IMG_ timestamp name when fName is null or
     * empty. A non-empty fName must contain a '.', because otherwise substring(0, -1) throws
     * before anything is written and the caller's catch logs it.
     */
    private void saveOriginalImage(String fName, Bitmap result, ContentResolver resolver,
                                   String dirPath, Location location) {
        if (result == null || result.isRecycled()) {
            Logger.e("saveOrigImage result is null or recycled");
            return;
        }

        OutputStream outputStream = null;
        // Never reassigned before the recycle checks, so those checks do not fire here and result
        // stays owned by the caller.
        Bitmap rotatedBitmap = result;
        // The timestamp is taken now, not the capture time, so the copy's EXIF date and MediaStore
        // dates reflect the moment of writing.
        long dateTaken = System.currentTimeMillis();
        String title = fName != null && !fName.isEmpty() ? fName.substring(0, fName.lastIndexOf('.')) : createImageName(dateTaken);
        String displayName = title + "_2" + ".jpg";
        String tempFilePath = dirPath + "/" + displayName;

        boolean isCustomPath = false;

        try {
            try {
                // Uses the same three-step choice as saveCapturedImage: document tree, then plain
                // directory, then AppConfig.defaultSavePath.
                if (DocumentFile.isDocumentUri(context, Uri.parse(dirPath))) {
                    try {
                        DocumentFile baseFile = DocumentFileHelper.getInstance(context).getDocumentFile(dirPath);
                        DocumentFile trueFile = DocumentFileHelper.getInstance(context).createFile(baseFile, displayName, "image/jpeg");

                        Logger.e("saveOrigImage Uri On custom path : " + trueFile.getUri());

                        outputStream = context.getContentResolver().openOutputStream(trueFile.getUri());
                        isCustomPath = true;
                    } catch (Exception e) {
                        File mFile = new File(dirPath);

                        if (!mFile.exists()) {
                            mFile.mkdirs();
                        }

                        File file = new File(dirPath, displayName);
                        Logger.e("saveOrigImage Uri custom path error On normal path : " + file.getAbsolutePath() + " " + e.getLocalizedMessage());
                        outputStream = new FileOutputStream(file);
                    }
                } else {
                    File mFile = new File(dirPath);

                    if (!mFile.exists()) {
                        mFile.mkdirs();
                    }

                    File file = new File(dirPath, displayName);

                    Logger.e("saveOrigImage Uri On normal path : " + file.getAbsolutePath());
                    outputStream = new FileOutputStream(file);
                }
            } catch (Exception e) {
                File mFile = new File(AppConfig.defaultSavePath);

                if (!mFile.exists()) {
                    mFile.mkdirs();
                }

                Logger.e("saveOrigImage Uri error On all, try default : " + e.getLocalizedMessage());
                outputStream = new FileOutputStream(new File(AppConfig.defaultSavePath, displayName));
                tempFilePath = AppConfig.defaultSavePath + "/" + displayName;

                Logger.e("saveOrigImage Uri On default path : " + tempFilePath);
            }

            // ContentResolver.openOutputStream may return null, and writing into a null stream is
            // avoided here.
            if (outputStream == null) {
                Logger.e("saveOrigImage outputStream is null");
                return;
            }

            writeJpeg(rotatedBitmap, outputStream);
            outputStream.close();

            if (rotatedBitmap != null && rotatedBitmap != result) {
                Logger.e("saveOrigImage image recycle");
                rotatedBitmap.recycle();
                rotatedBitmap = null;
            }

            // A document-tree target or a percent-encoded dirPath gets neither EXIF nor a
            // MediaStore row. The row uses displayName as both title and display name, with
            // orientation 0.
            if (!isCustomPath) {
                if (!dirPath.contains("%3A") && !dirPath.contains("%2F") && !dirPath.contains("%3F")) {
                    File file = new File(tempFilePath);
                    long filesize = file.length();
                    writeExifAttributes(file, formatDateTime(dateTaken), 0, location);
                    insertMediaRecord(resolver, displayName, displayName, dateTaken, 0, tempFilePath, filesize, location);
                }
            }
        } catch (Exception ex) {
            Logger.e("saveOrigImage error : " + ex.toString());

            if (rotatedBitmap != null && rotatedBitmap != result) {
                Logger.e("saveOrigImage image recycle");
                rotatedBitmap.recycle();
            }

            // On failure ImageCleaner.clean runs twice, here and in the finally block.
            ImageCleaner.clean();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }

            ImageCleaner.clean();
        }
    }

    /**
     * Like saveOriginalImage, but the front-camera original may be turned or flipped first, and an
     * orientation is recorded for plain files. The same '.' precondition on fName applies.
     */
    private void saveOriginalImageOriented(String fName, Bitmap result, ContentResolver resolver, boolean isFront, int additionalOrientation, boolean isStandardVersion,
                                   int orientation, int additionalRotate, String dirPath, Location location) {
        if (result == null || result.isRecycled()) {
            Logger.e("saveOrigImage result is null or recycled");
            return;
        }

        OutputStream outputStream = null;
        Bitmap rotatedBitmap = result;
        long dateTaken = System.currentTimeMillis();
        String title = fName != null && !fName.isEmpty() ? fName.substring(0, fName.lastIndexOf('.')) : createImageName(dateTaken);
        String displayName = title + "_2" + ".jpg";

        // A scale of (-1, -1) through createBitmap turns the image a half turn, and (1, -1) flips
        // it top to bottom. A front capture without mirroring is left as is unless the camera
        // orientation is 90 or 270, and back captures are never changed.
        if (isFront) {
            Matrix matrix = new Matrix();

            if (AppConfig.qualityLevel == AppConfig.Quality.NORMAL || isStandardVersion) {
                Logger.e("saveOrigImage 셀카 무음 ");

                matrix.setScale(-1, -1);

                rotatedBitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, false);
            } else {

                if (PrefsConstants.frontMirror) {
                    Logger.e("saveOrigImage 셀카 유음 미러 ");

                    matrix.setScale(1, -1);

                    rotatedBitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, false);
                } else {
                    Logger.e("saveOrigImage 셀카 유음 노 미러 " + PrefsConstants.cameraOrientation);

                    if (PrefsConstants.cameraOrientation == 90 ||
                            PrefsConstants.cameraOrientation == 270) {
                        matrix.setScale(-1, -1);

                        rotatedBitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, false);
                    }
                }
            }
        } else {
            Logger.e("saveOrigImage 후면 ");
        }

        // Holds the plain-file path for EXIF and MediaStore; it is pointed at the default
        // directory if the fallback is used.
        String filePath = dirPath + "/" + displayName;
        boolean isCustomPath = false;

        try {
            try {
                if (DocumentFile.isDocumentUri(context, Uri.parse(dirPath))) {
                    try {
                        DocumentFile baseFile = DocumentFileHelper.getInstance(context).getDocumentFile(dirPath);
                        DocumentFile trueFile = DocumentFileHelper.getInstance(context).createFile(baseFile, displayName, "image/jpeg");

                        Logger.e("saveOrigImage Uri On custom path : " + trueFile.getUri());

                        outputStream = context.getContentResolver().openOutputStream(trueFile.getUri());
                        isCustomPath = true;
                    } catch (Exception e) {
                        File mFile = new File(dirPath);

                        if (!mFile.exists()) {
                            mFile.mkdirs();
                        }

                        File file = new File(dirPath, displayName);
                        Logger.e("saveOrigImage Uri custom path error On normal path : " + file.getAbsolutePath() + " " + e.getLocalizedMessage());
                        outputStream = new FileOutputStream(file);
                    }
                } else {
                    File mFile = new File(dirPath);

                    if (!mFile.exists()) {
                        mFile.mkdirs();
                    }

                    File file = new File(dirPath, displayName);

                    Logger.e("saveOrigImage Uri On normal path : " + file.getAbsolutePath());
                    outputStream = new FileOutputStream(file);
                }
            } catch (Exception e) {
                File mFile = new File(AppConfig.defaultSavePath);

                if (!mFile.exists()) {
                    mFile.mkdirs();
                }

                Logger.e("saveOrigImage Uri error On all, try default : " + e.getLocalizedMessage());
                outputStream = new FileOutputStream(new File(AppConfig.defaultSavePath, displayName));
                filePath = AppConfig.defaultSavePath + "/" + displayName;

                Logger.e("saveOrigImage Uri On default path : " + filePath);
            }

            if (outputStream == null) {
                Logger.e("saveOrigImage outputStream is null");
                return;
            }

            writeJpeg(rotatedBitmap, outputStream);

            outputStream.close();

            // A turned or flipped copy is recycled once it is encoded, while result itself is left
            // for the caller.
            if (rotatedBitmap != null && rotatedBitmap != result) {
                Logger.e("saveOrigImage image recycle");
                rotatedBitmap.recycle();
                rotatedBitmap = null;
            }

            if (!isCustomPath) {
                if (!dirPath.contains("%3A") && !dirPath.contains("%2F") && !dirPath.contains("%3F")) {
                    File file = new File(filePath);
                    long filesize = file.length();

                    // EXIF orientation for the written original. Front with normal/standard:
                    // (orientation + 270) % 360, so 180 gives 90 and 0 gives 270. Otherwise
                    // (cameraOrientation + orientation) % 360, e.g. 270 + 180 gives 90. Back with
                    // normal/standard is always 0.
                    int savedOrientation = 0;

                    if (isFront) {
                        if (AppConfig.qualityLevel == AppConfig.Quality.NORMAL || isStandardVersion) {
                            savedOrientation = (orientation + 270) % 360;
                        } else {
                            savedOrientation = (PrefsConstants.cameraOrientation + orientation) % 360;
                        }
                    } else {
                        if (AppConfig.qualityLevel == AppConfig.Quality.NORMAL || isStandardVersion) {
                            savedOrientation = 0;
                        } else {
                            savedOrientation = (PrefsConstants.cameraOrientation + orientation) % 360;
                        }
                    }

                    // EXIF gets the normalized value while MediaStore gets savedOrientation as is.
                    writeExifAttributes(file, formatDateTime(dateTaken), savedOrientation, location);
                    insertMediaRecord(resolver, displayName, displayName, dateTaken, savedOrientation, filePath, filesize, location);
                    Logger.e("saveOrigImage complete " + file.getAbsolutePath());

                    // On success ImageCleaner.clean runs here and again in finally.
                    ImageCleaner.clean();
                }
            }
        } catch (Exception ex) {
            Logger.e("saveOrigImage error : " + ex.toString());

            if (rotatedBitmap != null && rotatedBitmap != result) {
                Logger.e("saveOrigImage image recycle");
                rotatedBitmap.recycle();
            }

            ImageCleaner.clean();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }

            ImageCleaner.clean();
        }
    }

    /**
     * Starts AlbumSaveTask, which takes its resolver from the context argument.
     */
    public void saveAlbumInBackground(Context context, long time, Bitmap bitmap, ContentResolver resolver, Location location,
                                      String filePath, String tempName, String suffix) {
        new AlbumSaveTask(context, time, bitmap, location, filePath, tempName, suffix).execute();
    }

    /**
     * Runs the filter and a half-turn render on the computation scheduler and delivers the result
     * on the main thread. applyFilterRotate180 recycles the input bitmap when rendering succeeds.
     * A null result makes RxJava 2's emitter raise a NullPointerException through onError, so the
     * callback then gets null.
     */
    public void getFullCapturedBitmap(final Bitmap bitmap, final BitmapCallback callback, final FilterShader filterShader) {
        io.reactivex.Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) {
                Bitmap newBitmap = applyFilterRotate180(bitmap, filterShader);

                ImageCleaner.clean();

                e.onNext(newBitmap);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        Logger.e("getFullCapturedBitmapTask success");

                        if (callback != null) {
                            callback.onCaptured(bitmap);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("getFullCapturedBitmapTask error : " + e.getLocalizedMessage());

                        if (callback != null) {
                            callback.onCaptured(null);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Uses the default time zone, and names are unique only to the millisecond, so two calls in
     * the same millisecond produce the same name.
     */
    @SuppressLint("SimpleDateFormat")
    public static String createImageName(long dateTaken) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTaken);

        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(calendar.getTime());
    }

    /**
     * Produces the EXIF DateTime layout, colon-separated date then time, in local time.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime(long dateTaken) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTaken);

        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(calendar.getTime());
    }

    /**
     * Normalizes the degrees and maps 0, 90, 180 and 270 to the EXIF codes ORIENTATION_NORMAL (1),
     * ROTATE_90 (6), ROTATE_180 (3) and ROTATE_270 (8). Any other result, such as -90 from an
     * input of -200, is written as the raw number. Errors are printed and the code computed so far
     * is returned; it stays 0 if the file cannot be opened. Callers here ignore the return value.
     */
    private int writeExifAttributes(File file, String dateTaken, int orientation, Location location) {
        int exifOrientation = 0;
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());

            int degree = normalizeOrientation(orientation);
            switch (degree) {
                case 0:
                    exifOrientation = ExifInterface.ORIENTATION_NORMAL;
                    break;
                case 90:
                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                    break;
                case 180:
                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                    break;
                case 270:
                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
                default:
                    exifOrientation = degree;
                    break;
            }

            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + exifOrientation);
            exif.setAttribute(ExifInterface.TAG_DATETIME, dateTaken);


            // The latitude and longitude refs come from the sign of each coordinate, so a negative
            // latitude gives "S" and a negative longitude gives "W".
            if (location != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, LocationService.convertTagGPSFormat(location.getLatitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, LocationService.convertTagGPSFormat(location.getLongitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
            }

            // Make and model are fixed strings. The optional tags are written only when AppConfig
            // holds a positive focal length or a non-empty string.
            exif.setAttribute(ExifInterface.TAG_MAKE, "Sample Labs");
            exif.setAttribute(ExifInterface.TAG_MODEL, "Pictail");

            if (AppConfig.focalLength > 0) {
                exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "" + AppConfig.focalLength);
            }

            if (AppConfig.whiteBalance != null && !AppConfig.whiteBalance.isEmpty()) {
                exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "" + AppConfig.whiteBalance);
            }

            if (AppConfig.isoSpeed != null && !AppConfig.isoSpeed.isEmpty()) {
                exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "" + AppConfig.isoSpeed);
            }

            if (AppConfig.fNumber != null && !AppConfig.fNumber.isEmpty()) {
                exif.setAttribute(ExifInterface.TAG_F_NUMBER, "" + AppConfig.fNumber);
            }

            // ExifInterface rewrites the file on disk here.
            exif.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exifOrientation;
    }

    /**
     * Copies each listed tag the source actually has, except names in except, and leaves tags
     * missing from the source unchanged in dest. Image width and length are copied too. Opening
     * either file can throw IOException to the caller.
     */
    public static void copyExifAttributes(final String originPath, String destPath, String[] except) throws IOException {
        ExifInterface originExif = new ExifInterface(originPath);

        String[] attributes = new String[]{
                "FNumber", "DateTime", "DateTimeDigitized", "ExposureTime", "Flash",
                "FocalLength", "GPSAltitude", "GPSAltitudeRef", "GPSDateStamp",
                "GPSLatitude", "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef",
                "GPSProcessingMethod", "GPSTimeStamp", "ImageLength", "ImageWidth",
                "ISOSpeedRatings", "Make", "Model", "Orientation", "SubSecTime",
                "SubSecTimeDigitized", "SubSecTimeOriginal", "WhiteBalance"
        };

        ExifInterface destExif = new ExifInterface(destPath);

        for (int i = 0; i < attributes.length; i++) {
            boolean found = false;

            if (except != null) {
                for (int j = 0; j < except.length; j++) {
                    if (attributes[i].equals(except[j])) {
                        Logger.e("tester except " + except[j]);
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                String value = originExif.getAttribute(attributes[i]);

                if (value != null) {
                    destExif.setAttribute(attributes[i], value);
                }
            }
        }

        destExif.saveAttributes();
    }

    /**
     * The orientation is a string of degrees. Returns true when at least one row was updated.
     */
    public boolean updateOrientation(Uri uri, String orientation, Context context) {
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.ORIENTATION, orientation);

        int count = context.getContentResolver().update(uri, values, null, null);

        return count > 0;
    }

    /**
     * All three dates come from the same millisecond dateTaken; the added and modified dates are
     * stored in seconds. A failed insert gives a null Uri, which callers pass on to onUri.
     */
    private Uri insertMediaRecord(ContentResolver cr, String title,
                                  String displayName, long dateTaken,
                                  int orientation, String path,
                                  long size, Location location) {

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        // Stores the absolute file path; it is used only with plain-file saves.
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Images.Media.SIZE, size);

        if (location != null) {
            values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
        }

        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * A value of 10^10 or more is treated as milliseconds and turned into seconds. For example,
     * 12,345,678,901,234 becomes 12,345,678,901, while a 10-digit value passes unchanged.
     */
    private void updateMediaRecord(ContentResolver cr, Uri imageUri, long dateModified, long size, Location location) {
        if (dateModified / 10000000000L > 0) {
            dateModified /= 1000;
            Logger.e("times convert - 13digit to 10digit");
        }

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateModified);
        values.put(MediaStore.Images.Media.SIZE, size);

        if (location != null) {
            values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
        }

        Logger.e("uri " + imageUri + " / datamodified " + dateModified + " / size " + size);

        cr.update(imageUri, values, null, null);
    }

    /**
     * Maps an external-storage document URI to a file URI on its volume: the primary one for a
     * "primary" id, otherwise the secondary one. The document id's part after ':' is appended to
     * that volume's root. For example, id "1234-5678:DCIM/a.jpg" with dir
     * "/storage/1234-5678/Android/data/..." gives "/storage/1234-5678/DCIM/a.jpg". Other
     * authorities and pre-KitKat devices return null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Uri resolveDocumentUri(final Context context, final Uri documentUri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !DocumentsContract.isDocumentUri(context, documentUri)) {
            return null;
        }

        if ("com.android.externalstorage.documents".equals(documentUri.getAuthority())) {
            // Index 0 is the primary volume's app directory. The part before "Android" in its path
            // is taken as the volume root.
            File[] fileDirs = context.getExternalFilesDirs(null);

            if (fileDirs.length == 0) {
                return null;
            }

            String docId = DocumentsContract.getDocumentId(documentUri);
            String id = docId.split(":")[1];
            // A non-primary id needs at least two external dirs, and split(":")[1] needs a ':' in
            // the id. Otherwise these indexes throw.
            String sdCardPath = fileDirs["primary".equalsIgnoreCase(docId.split(":")[0]) ? 0 : 1].getAbsolutePath().split("Android")[0];
            return Uri.fromFile(new File(sdCardPath + id));
        }
        return null;
    }

    /**
     * isFlip receives the front-camera flag. The result is only rotated when that flag is off or
     * frontMirror is on; otherwise it is also mirrored left to right about its centre into a new
     * ARGB_8888 bitmap. The source bitmap is not recycled here, so the caller stays responsible
     * for it.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int orientation, boolean isFlip) {
        if (!isFlip || PrefsConstants.frontMirror) {
            Matrix matrix = new Matrix();

            matrix.postRotate(orientation);

            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            Matrix matrix = new Matrix();

            matrix.postRotate(orientation);

            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            matrix = new Matrix();

            Bitmap flippedBitmap = Bitmap.createBitmap(rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(flippedBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            matrix.setScale(-1, 1, flippedBitmap.getWidth() / 2, flippedBitmap.getHeight() / 2);
            canvas.drawBitmap(rotatedBitmap, matrix, paint);

            // Frees the rotated intermediate. Because createBitmap can return its source, this may
            // also recycle the bitmap passed in.
            if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
                rotatedBitmap.recycle();
            }

            return flippedBitmap;
        }
    }

    /**
     * Renders bitmap through shader offscreen with a rotation chosen from orientate, and
     * initializes and destroys shader within the call. At 90 and 270 the output size swaps, so a
     * 4000x3000 input renders as 3000x4000. Returns null if rendering fails.
     */
    private Bitmap applyFilter(SaveCallback callback, Bitmap bitmap, int orientate, boolean isFront, boolean shouldFlip, FilterShader shader) {
        Bitmap filteredBitmap = null;
        if (shader != null) {
            shader.init();
        }
        final FilterRenderer renderer = new FilterRenderer(shader);
        RenderMode render = RenderMode.NORMAL;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        boolean flipH = true;

        Logger.e("getBitmapWithFilterApplied orientate : " + orientate + " " + bitmap.isMutable());

        // isFront is the front-camera flag from the caller and shouldFlip is the mirror
        // preference. At 0 and 180 the rotation is chosen by the mirror state. At 90 and 270 the
        // vertical flip is forced on for the back camera and inverted for the front one.
        switch (orientate) {
            case 0: {
                if (isFront) {
                    if (shouldFlip) {
                        render = RenderMode.ROTATION_180;
                    } else {
                        render = RenderMode.NORMAL;
                    }
                } else {
                    // At 0 the back camera gets a half turn with no vertical flip.
                    render = RenderMode.ROTATION_180;
                    shouldFlip = false;
                }
                break;
            }
            case 90: {
                if (isFront) {
                    shouldFlip = !shouldFlip;
                } else {
                    shouldFlip = true;
                }

                render = RenderMode.ROTATION_270;

                w = bitmap.getHeight();
                h = bitmap.getWidth();
                flipH = false;
                break;
            }
            case 180: {
                if (isFront) {
                    if (shouldFlip) {
                        render = RenderMode.NORMAL;
                    } else {
                        render = RenderMode.ROTATION_180;
                    }
                } else {
                    // At 180 the back camera keeps its orientation with no vertical flip.
                    render = RenderMode.NORMAL;
                    shouldFlip = false;
                }

                break;
            }
            case 270: {
                if (isFront) {
                    shouldFlip = !shouldFlip;
                } else {
                    shouldFlip = true;
                }

                render = RenderMode.ROTATION_90;

                w = bitmap.getHeight();
                h = bitmap.getWidth();
                flipH = false;
                break;
            }
            // Any other angle renders unrotated with both flips off.
            default: {
                shouldFlip = false;
                flipH = false;
                break;
            }
        }

        renderer.setRotation(render, flipH, shouldFlip);
        // Sized with the possibly swapped w and h, so the offscreen target matches the rotated
        // output.
        final OffscreenRenderer openGLRenderer = new OffscreenRenderer(w, h);
        openGLRenderer.setRenderer(renderer);
        renderer.setImageBitmap(bitmap, false);

        // The input is kept when it is mutable on KitKat or later, or when it is already recycled,
        // which avoids a second recycle. Otherwise it is recycled right after setImageBitmap and
        // before render.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && bitmap.isMutable()) || bitmap.isRecycled()) {

        } else {
            bitmap.recycle();
            bitmap = null;
        }

        long start = System.nanoTime();

        if (openGLRenderer.render()) {
            // A kept mutable input receives the render through copyToBitmap, so the returned
            // bitmap can be the same object the caller passed in.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && bitmap != null && bitmap.isMutable()) {
                filteredBitmap = openGLRenderer.copyToBitmap(bitmap);
            } else {
                filteredBitmap = openGLRenderer.getBitmap();
            }
        }

        Logger.e("getBitmapWithFilterApplied takenTimeBitmap:" + ((System.nanoTime() - start) / 1000000) + "ms");

        // Tears down in order: offscreen target, then renderer, then shader, matching the reverse
        // of setup.
        openGLRenderer.destroy();
        renderer.release();
        if (shader != null) {
            shader.destroy();
        }
        ImageCleaner.clean();
        return filteredBitmap;
    }

    /**
     * Renders at the same size with a fixed half turn and horizontal flip, and no vertical flip.
     * The input is recycled only when rendering succeeds; on failure it is left as is and null is
     * returned.
     */
    private Bitmap applyFilterRotate180(Bitmap bitmap, FilterShader shader) {
        Bitmap filteredBitmap = null;
        if (shader != null) {
            shader.init();
        }
        final FilterRenderer renderer = new FilterRenderer(shader);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        renderer.setRotation(RenderMode.ROTATION_180, true, false);
        final OffscreenRenderer openGLRenderer = new OffscreenRenderer(w, h);
        openGLRenderer.setRenderer(renderer);
        renderer.setImageBitmap(bitmap, false);

        if (openGLRenderer.render()) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            filteredBitmap = openGLRenderer.getBitmap();
        }

        openGLRenderer.destroy();
        renderer.release();
        if (shader != null) {
            shader.destroy();
        }
        ImageCleaner.clean();
        return filteredBitmap;
    }

    /**
     * Encodes at quality 100 with JPTurboJPEG. On any exception the platform encoder writes into
     * the same stream.
     */
    private void writeJpeg(Bitmap bitmap, OutputStream outputStream) {
        try {
            JPTurboJPEG.compress(bitmap, 100, outputStream);
        } catch (Exception e) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        }
    }

    public void removeListener(SaveListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Writes a bitmap as given, using only the platform encoder and without a GPU pass, then
     * reports through SaveCallback and message 5863.
     */
    private class PictureSaveTask extends BaseAsyncTask<Void, Void, Void> {
        private ContentResolver resolver;
        private final String dirPath;
        private final String fileName;
        private final SaveCallback callback;
        private String name;
        private Bitmap bitmap;
        private long time;
        private Location location;

        public PictureSaveTask(ContentResolver resolver, Bitmap bitmap,
                               String name, long time, Location location,
                               String dirPath, String fileName, SaveCallback callback) {
            // Only dirPath differs between the branches: for an empty fileName it becomes the path
            // part of the URI string, just as in saveCapturedImage.
            if (fileName.equals("")) {
                this.dirPath = Uri.parse(dirPath).getPath();
                this.fileName = fileName;
            } else {
                this.dirPath = dirPath;
                this.fileName = fileName;
            }

            this.bitmap = bitmap;
            this.callback = callback;
            this.resolver = resolver;
            this.name = name;
            this.time = time;
            this.location = location;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A null bitmap is reported as onUriBitmap(null, null). Nothing is written and message
            // 5863 is not sent.
            if (bitmap == null) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUriBitmap(null, bitmap);
                        }
                    });
                }

                return null;
            }

            boolean isAlbum = true;
            // outputBitmap is never reassigned, so the recycle at the end never fires and the bitmap
            // handed to onUriBitmap stays alive. Ownership stays with the caller.
            Bitmap outputBitmap = bitmap;
            Logger.e("tester : " + bitmap.isRecycled());

            if (!fileName.equals("")) {
                String filePath = dirPath + "/" + fileName;

                boolean isCustomPath = false;
                Uri contentUri = null;
                OutputStream outputStream = null;

                try {
                    try {
                        if (DocumentFile.isDocumentUri(context, Uri.parse(dirPath))) {
                            try {
                                DocumentFile baseFile = DocumentFileHelper.getInstance(context).getDocumentFile(dirPath);
                                DocumentFile trueFile = DocumentFileHelper.getInstance(context).createFile(baseFile, fileName, "image/jpeg");

                                Logger.e("SaveTaskPicture Uri On custom path : " + trueFile.getUri());

                                outputStream = context.getContentResolver().openOutputStream(trueFile.getUri());

                                isCustomPath = true;

                                contentUri = resolveDocumentUri(context, trueFile.getUri());
                            } catch (Exception e) {
                                File mFile = new File(dirPath);

                                if (!mFile.exists()) {
                                    mFile.mkdirs();
                                }

                                File file = new File(dirPath, fileName);
                                Logger.e("SaveTaskPicture Uri custom path error On normal path : " + file.getAbsolutePath() + " " + e.getLocalizedMessage());
                                outputStream = new FileOutputStream(file);
                            }
                        } else {
                            File mFile = new File(dirPath);

                            if (!mFile.exists()) {
                                mFile.mkdirs();
                            }

                            File file = new File(dirPath, fileName);

                            Logger.e("SaveTaskPicture Uri On normal path : " + file.getAbsolutePath());
                            outputStream = new FileOutputStream(file);
                        }
                    } catch (Exception e) {
                        File mFile = new File(AppConfig.defaultSavePath);

                        if (!mFile.exists()) {
                            mFile.mkdirs();
                        }

                        Logger.e("SaveTaskPicture Uri error On all, try default : " + e.getLocalizedMessage());
                        outputStream = new FileOutputStream(new File(AppConfig.defaultSavePath, fileName));
                        filePath = AppConfig.defaultSavePath + "/" + fileName;

                        Logger.e("SaveTaskPicture Uri On default path : " + filePath);
                    }

                    // Encodes at quality 100 with Bitmap.compress; writeJpeg is not used on this
                    // path.
                    outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();

                    // Cleared so the finally block does not close the stream a second time.
                    outputStream = null;
                    if (!isCustomPath) {

                        // Same gate as the capture path: EXIF and a MediaStore row only for a
                        // plain, unencoded directory.
                        if (!dirPath.contains("%3A") && !dirPath.contains("%2F") && !dirPath.contains("%3F")) {
                            File file = new File(filePath);
                            long filesize = file.length();

                            writeExifAttributes(file, formatDateTime(time), 0, location);
                            contentUri = insertMediaRecord(resolver, name, fileName, time, 0, filePath, filesize, location);
                        }
                    }
                } catch (Exception ex) {
                    Logger.e("SaveTaskPicture error : " + ex.toString());
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }

                ImageCleaner.clean();

                // The Uri is null for document targets outside external storage or when the write
                // or insert failed; the bitmap passed in is handed back alongside it.
                final Uri result = contentUri;
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.e("tester :" + bitmap.isRecycled());
                            callback.onUriBitmap(result, bitmap);
                        }
                    });
                }
            } else {
                // Unnamed save: the path itself is the target. An empty path becomes "/" + name +
                // ".jpg" and clears isAlbum. Missing parent directories are created first.
                String filePath = dirPath;

                if (filePath.equals("")) {
                    filePath = dirPath + "/" + name + ".jpg";
                    isAlbum = false;
                }

                Logger.e("SaveTaskPicture Uri On filePath : " + filePath);

                try {
                    File mFile = new File(filePath).getParentFile();

                    if (mFile != null && !mFile.exists()) {
                        mFile.mkdirs();
                    }

                    File file = new File(filePath);
                    OutputStream outputStream = new FileOutputStream(file);
                    outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                } catch (Exception e) {
                    Logger.e("SaveTaskPicture other app save image error : " + e.getLocalizedMessage());
                }

                if (callback != null) {
                    final String result = filePath;
                    final boolean flag = isAlbum;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUriFlag(Uri.parse("file://" + result), flag);
                        }
                    });
                }
            }

            //recycle here
            if (outputBitmap != bitmap && outputBitmap != null && !outputBitmap.isRecycled()) {
                outputBitmap.recycle();
            }

            // post and sendEmptyMessage use the same handler queue without delay, so the posted
            // callback runs before message 5863 is handled.
            if (handler != null) {
                handler.sendEmptyMessage(5863);
            }

            return null;
        }
    }

    /**
     * Overwrites the MediaStore image whose id is AppConfig.albumImageId with bitmap. Before that
     * it copies the current file at filePath to a temp file, so the old EXIF tags can be written
     * back afterwards.
     */
    private class AlbumSaveTask extends BaseAsyncTask<Void, Void, Void> {
        private ContentResolver resolver;
        private final String filePath;
        private String prefix;
        private String suffix;
        private Bitmap bitmap;
        private long time;
        private Location location;

        /**
         * The context argument is used only for the resolver; the temp directory comes from the
         * outer class's context.
         */
        public AlbumSaveTask(Context context, long time, Bitmap bitmap, Location location, String filePath, String tempName, String suffix) {
            this.prefix = tempName;
            this.filePath = filePath;
            this.bitmap = bitmap;
            this.resolver = context.getContentResolver();
            this.location = location;
            this.time = time;
            this.suffix = suffix;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return saveAlbumImage();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (handler != null) {
                // Sent after every run, including failed ones, with time as the message object.
                handler.sendMessage(handler.obtainMessage(4000, time));
            }
        }

        protected Void saveAlbumImage() {
            if (bitmap == null || bitmap.isRecycled()) {
                Logger.e("error : bitmap is null or bitmap is recycled");

                return null;
            }

            try {
                File imageFile = new File(filePath);

                File albumEditPath = new File(context.getFilesDir() + "/albumEdit");
                if (albumEditPath != null && !albumEditPath.exists()) {
                    albumEditPath.mkdirs();
                }

                // The temp name is built from prefix and suffix, so "a" and "1" give
                // "albumEdit/a_temp1.jpg". It is overwritten on each call with the same pair and
                // not deleted here.
                String tempImage = context.getFilesDir() + "/albumEdit/" + prefix + "_temp" + suffix + ".jpg";

                // If filePath is missing, no fresh copy is made. copyExifAttributes then reads
                // whatever tempImage already holds, or throws if it does not exist, which skips
                // the MediaStore updates below.
                if (imageFile.exists()) {
                    FileChannel inChannel = new FileInputStream(filePath).getChannel();
                    FileChannel outChannel = new FileOutputStream(tempImage).getChannel();

                    // Closes both channels once the copy is done.
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                    inChannel.close();
                    outChannel.close();

                    Logger.e("SaveTaskPictureAlbum file copy success " + tempImage);
                }

                Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, AppConfig.albumImageId);
                // Writes the new JPEG through the resolver into the existing media row rather than
                // to filePath directly.
                OutputStream outputStream = resolver.openOutputStream(imageUri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();

                // Turned into seconds here, so updateMediaRecord's own check leaves the value
                // unchanged.
                long dateModified = time;

                if (dateModified / 10000000000L > 0) {
                    dateModified /= 1000;
                    Logger.e("times convert - 13digit to 10digit");
                }

                Logger.e("SaveTaskPictureAlbum Uri On normal path : " + imageFile.getAbsolutePath() + " " + dateModified);

                // Orientation is excluded so the value written with the new JPEG is kept. That
                // value is then read back from filePath, which relies on filePath being the file
                // behind imageUri, and stored in degrees as MediaStore counts it.
                copyExifAttributes(tempImage, filePath, new String[]{ExifInterface.TAG_ORIENTATION});

                ExifInterface exif = new ExifInterface(filePath);
                String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                if (orientation != null && !orientation.isEmpty()) {
                    int code = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // Turns the EXIF code back into degrees for MediaStore. Codes other than the
                    // three rotations, such as the flip variants, are stored as "0".
                    updateOrientation(imageUri, code == ExifInterface.ORIENTATION_ROTATE_90 ? "90" : code == ExifInterface.ORIENTATION_ROTATE_180 ? "180"
                            : code == ExifInterface.ORIENTATION_ROTATE_270 ? "270" : "0", context);
                }

                // The size is read after the EXIF rewrite, so it includes the copied tags.
                updateMediaRecord(resolver, imageUri, dateModified, imageFile.length(), location);
            } catch (Exception e) {
                Logger.e("SaveTaskPicture error : " + e.toString());
            }

            // Sent after a failed save as well, but not after the early return for a null or
            // recycled bitmap.
            if (handler != null) {
                handler.sendEmptyMessage(5863);
            }

            return null;
        }
    }
}

/*
 * Static helpers that map a file or MediaStore content URI to a file-system path, match one device
 * model by name and detect upside-down camera sensors. The sensor checks read
 * android.hardware.Camera info only and never open a camera.
 */
package com.cysavan.android.gpulumera.util;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

public class Util {

    /**
     * A file URI gives its path. A content URI gives the DATA column of its row; it throws when
     * the row or the column is missing.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // A file URI already carries its path, so no query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static boolean isSolPrimeDevice() {
        // Spaces are removed and the model is lower-cased before the match, so "Sol Prime X"
        // matches too.
        return Build.MODEL != null && Build.MODEL.replace(" ", "").toLowerCase().contains("solprime");
    }

    /**
     * Front sensors are normally mounted at 270 degrees; one at 90 is upside down.
     */
    public static boolean isFrontCameraFlipModel() {
        return hasSensorOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
    }

    /**
     * Back sensors are normally mounted at 90 degrees; one at 270 is upside down.
     */
    public static boolean isBackCameraFlipModel() {
        return hasSensorOrientation(Camera.CameraInfo.CAMERA_FACING_BACK, 270);
    }

    /**
     * Only the first camera with the given facing decides. When no camera faces that way the
     * result is false.
     */
    private static boolean hasSensorOrientation(int facing, int orientation) {
        // One CameraInfo is reused for every camera, and getCameraInfo overwrites it each time.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return info.orientation == orientation;
            }
        }
        return false;
    }
}

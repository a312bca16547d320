package com.cysavan.android.gpulumera.filter;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;

import com.elvaren.android.engine.config.PrefsConstants;

import java.util.ArrayList;

/**
 * Process-wide mutable state held in static fields. Nothing here is synchronized, and all values
 * are lost when the process ends.
 */
public class AppConfig extends PrefsConstants {

    public static String editSaveTime;
    /**
     * Built once when the class loads. pictailDirectoryPath starts with the same value but can be
     * reassigned; this field cannot.
     */
    public static final String pictailDirectory =
            Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM
                    + "/Pictail";
    public static String pictailDirectoryPath =
            Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM
                    + "/Pictail";
    public static String pictureName;
    public static String editImageName;
    public static String tempName;

    public static CameraMode startPage = CameraMode.START_PAGE_MAIN;

    public static int startPageUnused;

    /**
     * -1 means no camera has been chosen yet.
     */
    public static int cameraIndex = -1;
    public static int lastCameraIndex = -1;

    public static boolean isSaved;

    public static boolean isMemoryLow;
    public static boolean isFrontCamera;
    public static boolean isGeoTag;
    public static boolean isFlashOn;
    public static boolean isSaveOrig;
    public static boolean isEditSaved;

    public static Quality qualityLevel = Quality.HIGH;

    /**
     * Both are set by LayoutHelper.layoutBottomMenu from the screen aspect ratio.
     */
    public static boolean needResizeBottom;
    public static boolean isSmallScreen;
    public static boolean isPolicyWithdrawn;
    public static boolean isFlipLeftDefault;
    public static boolean isAutoSave;

    /**
     * Picture quality from Remote Config ("picQuality"); -1 until one is read.
     */
    public static int remotePicQuality = -1;

    public static int cropMode;

    /**
     * 선택된 필터의 이름.
     */
    public static String lastFilterName;

    public static String editImagePath;        /* 편집할 이미지 파일 경로 */
    public static Uri shareUri;        /* 공유하기 uri(file location)  */
    public static Location lastLocation;

    public static Uri photoUri;
    public static Bitmap editBitmap;


    public static int captureCount;
    public static int maxCount;
    /**
     * Set by LayoutHelper.layoutBottomMenu; it stays 0 below API 19.
     */
    public static int navigationBarHeight;
    /**
     * Opaque ARGB color used as the default text color.
     */
    public static int defaultTextColor = 0xff454545;
    /**
     * Accent of the photo screens (dialog ripples); the camera theme's colour.
     */
    public static int themeColor = 0xff454545;

    public static float zoomLevel;

    public static ArrayList<String> recentFilterNames;
    public static String lastSavedPath;

    /**
     * Where a save goes when the chosen folder can't be written.
     */
    public static String defaultSavePath = pictailDirectory;
    /**
     * MediaStore _ID of the album image an edit overwrites.
     */
    public static long albumImageId;
    public static boolean skipBitmapTracking;
    public static boolean editMode;
    public static float focalLength;
    public static String whiteBalance;
    public static String isoSpeed;
    public static String fNumber;

    /**
     * Name of the app's preferences file; every activity sets it before reading a preference.
     */
    public static String prefName;
    /**
     * Save pictures mirrored, as the preview shows them.
     */
    public static boolean isFlipLeft;
    public static boolean isConShot;
    public static boolean isDebugMode;

    public enum CameraMode {
        START_PAGE_MAIN, FILTER_CAMERA_BACK, BEAUTY_CAMERA_FRONT
    }

    public enum Quality {
        HIGH, MEDIUM, NORMAL
    }
}

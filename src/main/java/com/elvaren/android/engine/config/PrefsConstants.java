/*
 * Holds engine settings as mutable static fields, so every part of the process reads and writes
 * the same values directly. SHARED_PREFS_NAME is the name of the preferences file the engine uses.
 */
package com.elvaren.android.engine.config;

import com.elvaren.base.config.BaseConfig;

/**
 * Engine-wide settings held in static fields, shared with the app through AppConfig.
 */
public class PrefsConstants extends BaseConfig {

    /**
     * Changing this name points the engine at a different preferences file.
     */
    public static final String SHARED_PREFS_NAME = "filter_engine_pref";

    /**
     * A render or a capture is under way; cleared when an activity starts.
     */
    public static boolean renderPending;
    /**
     * capturePending is the capture counterpart of renderPending.
     */
    public static boolean capturePending;

    /**
     * Saves front camera pictures mirrored, as the preview shows them.
     */
    public static boolean frontMirror;
    /**
     * Extra rotation in degrees applied to saved pictures.
     */
    public static int cameraOrientation;
    /**
     * Keeps the captured bitmap after it is saved instead of recycling it.
     */
    public static boolean keepCapturedBitmap;
}

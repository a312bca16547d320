package com.elvaren.android.engine.base;

/**
 * Size limits of the renderer, in pixels.
 */
public class EngineConfig {
    /**
     * Longest side of a picture the camera may take.
     */
    public static int maxPictureSize = 4096;
    /**
     * Longest side of a texture GL ES 2.0 devices accept at the least.
     */
    public static int maxTextureSize = 4096;
    /**
     * Longest side a picture is scaled down to before it is filtered.
     */
    public static int resizeSize = 2048;
}

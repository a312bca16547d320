/*
 * Static helpers for image memory: emptying the Universal Image Loader memory cache, requesting
 * garbage collection, and recycling a bitmap.
 */
package com.elvaren.base.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Frees image memory.
 */
public class ImageCleaner {

    /**
     * Empties the image loader's memory cache and asks for a collection.
     */
    public static void clean() {
        ImageLoader loader = ImageLoader.getInstance();
        // The loader's cache calls need a configured loader, so an uninitialised one is skipped.
        if (loader.isInited()) {
            loader.clearMemoryCache();
        }
        runGc();
    }

    public static void runGc() {
        // Only a request; the VM may ignore it.
        System.gc();
    }

    public static void recycle(Bitmap bitmap) {
        // Skips null and already recycled bitmaps.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}

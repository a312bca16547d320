// Stand-in for the native image buffer (libjpeg-turbo based JNI library): keeps a copy of the pixels in Java and resizes/rotates them.
package com.cysavan.android.jni;

import android.graphics.Bitmap;

public class ImageNativeLibrary {
    public enum InterpolationMethod {
        BilinearInterpolation
    }

    private int[] pixels;
    private int width;
    private int height;

    /**
     * Copies the pixels, so the source bitmap may be recycled right after.
     */
    public ImageNativeLibrary(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IllegalArgumentException("bitmap is null or recycled");
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void resize(int newWidth, int newHeight, InterpolationMethod method) {
        if (newWidth <= 0 || newHeight <= 0) {
            throw new IllegalArgumentException("bad size " + newWidth + "x" + newHeight);
        }
        int[] out = new int[newWidth * newHeight];
        float sx = newWidth > 1 ? (width - 1) / (float) (newWidth - 1) : 0;
        float sy = newHeight > 1 ? (height - 1) / (float) (newHeight - 1) : 0;
        for (int y = 0; y < newHeight; y++) {
            float fy = y * sy;
            int y0 = (int) fy;
            int y1 = Math.min(y0 + 1, height - 1);
            float wy = fy - y0;
            for (int x = 0; x < newWidth; x++) {
                float fx = x * sx;
                int x0 = (int) fx;
                int x1 = Math.min(x0 + 1, width - 1);
                float wx = fx - x0;
                out[y * newWidth + x] = blend(pixels[y0 * width + x0], pixels[y0 * width + x1],
                        pixels[y1 * width + x0], pixels[y1 * width + x1], wx, wy);
            }
        }
        pixels = out;
        width = newWidth;
        height = newHeight;
    }

    private static int blend(int c00, int c10, int c01, int c11, float wx, float wy) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            float top = ((c00 >>> shift) & 0xFF) * (1 - wx) + ((c10 >>> shift) & 0xFF) * wx;
            float bottom = ((c01 >>> shift) & 0xFF) * (1 - wx) + ((c11 >>> shift) & 0xFF) * wx;
            int v = Math.round(top * (1 - wy) + bottom * wy);
            result |= (v & 0xFF) << shift;
        }
        return result;
    }

    /** Clockwise quarter turn. */
    public void rotate90() {
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[x * height + (height - 1 - y)] = pixels[y * width + x];
            }
        }
        swap(out);
    }

    public void rotate180() {
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            out[pixels.length - 1 - i] = pixels[i];
        }
        pixels = out;
    }

    /** Counter-clockwise quarter turn. */
    public void rotate270() {
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[(width - 1 - x) * height + y] = pixels[y * width + x];
            }
        }
        swap(out);
    }

    private void swap(int[] out) {
        pixels = out;
        int w = width;
        width = height;
        height = w;
    }

    /** A new mutable bitmap holding the current pixels. */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}

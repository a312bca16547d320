// Stand-in for the engine's EGL pbuffer renderer: renders the FilterRenderer's image in software and reads it back; no shader runs, so the picture comes back as it went in.
package com.elvaren.android.engine.render;

import android.graphics.Bitmap;

import com.elvaren.android.engine.view.FilterRenderer;

public class OffscreenRenderer {
    private final int width;
    private final int height;
    private FilterRenderer renderer;
    private Bitmap frame;

    public OffscreenRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(FilterRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * False when there is no renderer or it has no image.
     */
    public boolean render() {
        if (renderer == null) {
            return false;
        }
        frame = renderer.drawFrame(width, height, true);
        return frame != null;
    }

    public Bitmap getBitmap() {
        return frame;
    }

    /**
     * Copies the rendered frame into the given mutable bitmap and returns it; a bitmap of another
     * size can't take it, and the frame itself is returned.
     */
    public Bitmap copyToBitmap(Bitmap target) {
        if (frame == null) {
            return null;
        }
        if (target.getWidth() == frame.getWidth() && target.getHeight() == frame.getHeight()) {
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            target.setPixels(pixels, 0, width, 0, 0, width, height);
            return target;
        }
        return frame;
    }

    public void destroy() {
        frame = null;
        renderer = null;
    }
}

// Stand-in for the engine's GL filter renderer: holds the image and its rotation and draws them into a bitmap in software; the shader passes are not drawn.
package com.elvaren.android.engine.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.elvaren.android.engine.base.render.RenderMode;
import com.elvaren.android.engine.filter.FilterShader;

public class FilterRenderer {
    private final FilterShader shader;
    private Bitmap image;
    private RenderMode mode = RenderMode.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;

    public FilterRenderer(FilterShader shader) {
        this.shader = shader;
    }

    public void setRotation(RenderMode mode, boolean flipHorizontal, boolean flipVertical) {
        this.mode = mode;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    /**
     * Keeps a copy, as an upload to a texture would, so the caller may recycle its bitmap; with
     * recycle set this does it.
     */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        image = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (recycle) {
            bitmap.recycle();
        }
    }

    /**
     * Draws the image turned and flipped, stretched over width x height, as GL lays a frame out
     * with its first row at the bottom; with readBottomUp set the rows are read back from the
     * bottom, as glReadPixels does. Null before an image is set.
     */
    public Bitmap drawFrame(int width, int height, boolean readBottomUp) {
        if (image == null) {
            return null;
        }
        int degrees = mode.getDegrees();
        boolean mirrorX = flipHorizontal;
        boolean mirrorY = flipVertical != readBottomUp;
        if (degrees == 180) {
            // a half turn is both mirrors at once
            degrees = 0;
            mirrorX = !mirrorX;
            mirrorY = !mirrorY;
        }
        if (degrees == 0 && !mirrorX && !mirrorY && width == image.getWidth() && height == image.getHeight()) {
            return image.copy(Bitmap.Config.ARGB_8888, true);
        }
        boolean sideways = degrees == 90 || degrees == 270;
        float turnedWidth = sideways ? image.getHeight() : image.getWidth();
        float turnedHeight = sideways ? image.getWidth() : image.getHeight();
        Matrix matrix = new Matrix();
        matrix.postTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
        matrix.postScale(mirrorX ? -1 : 1, mirrorY ? -1 : 1);
        matrix.postRotate(degrees);
        matrix.postScale(width / turnedWidth, height / turnedHeight);
        matrix.postTranslate(width / 2f, height / 2f);
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(frame).drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return frame;
    }

    public void release() {
        if (image != null) {
            image.recycle();
            image = null;
        }
    }
}

// Stand-in for the engine's GL texture view of the editor: draws the image in software (the shader passes are not drawn) and tells its handler 5859 when its surface is ready and 806 once an image is shown.
package com.elvaren.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.elvaren.android.engine.base.render.RenderMode;
import com.elvaren.android.engine.filter.FilterShader;

public class GLTextureBase extends View implements GpuRenderer {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private Handler handler;
    private Bitmap image;
    private FilterShader shader;
    private RenderMode mode = RenderMode.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private boolean surfaceReady;
    private boolean paused;

    public GLTextureBase(Context context) {
        super(context);
    }

    public GLTextureBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The handler hears 5859 at once when the surface is already there.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
        if (surfaceReady && handler != null) {
            handler.sendEmptyMessage(5859);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!surfaceReady && w > 0 && h > 0) {
            surfaceReady = true;
            if (handler != null) {
                handler.sendEmptyMessage(5859);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        surfaceReady = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void setImage(Bitmap bitmap, Handler handler, FilterShader shader, RenderMode mode, boolean flipHorizontal, boolean flipVertical) {
        if (handler != null) {
            this.handler = handler;
        }
        this.mode = mode;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        updateImage(bitmap, shader);
    }

    @Override
    public void updateImage(Bitmap bitmap, FilterShader shader) {
        image = bitmap;
        this.shader = shader;
        requestRender();
        if (handler != null) {
            handler.sendEmptyMessage(806);
        }
    }

    @Override
    public void setShader(FilterShader shader) {
        this.shader = shader;
        requestRender();
    }

    @Override
    public FilterShader getShader() {
        return shader;
    }

    @Override
    public void requestRender() {
        paused = false;
        postInvalidate();
    }

    @Override
    public void pauseRender() {
        paused = true;
    }

    @Override
    public void releaseImage() {
        image = null;
        shader = null;
        postInvalidate();
    }

    public void clearImage() {
        image = null;
        postInvalidate();
    }

    /**
     * The image fits the view, centred, turned and flipped as set.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paused || image == null || image.isRecycled()) {
            return;
        }
        boolean sideways = mode == RenderMode.ROTATION_90 || mode == RenderMode.ROTATION_270;
        float w = sideways ? image.getHeight() : image.getWidth();
        float h = sideways ? image.getWidth() : image.getHeight();
        float scale = Math.min(getWidth() / w, getHeight() / h);
        matrix.reset();
        matrix.postTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
        matrix.postScale(flipHorizontal ? -scale : scale, flipVertical ? -scale : scale);
        matrix.postRotate(mode.getDegrees());
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(image, matrix, paint);
    }
}

// Stand-in for the engine's GL camera preview view: draws the camera's latest NV21 frame in software (the shader passes are not drawn) and tells its handler 5859 when its surface is ready and 807 on the first frame of a preview.
package com.elvaren.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.elvaren.android.engine.filter.FilterShader;

public class GLTextureAll extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private Handler handler;
    private BaseOverlayView overlay;
    private FilterShader shader;
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private Bitmap frameBitmap;
    private boolean surfaceReady;
    private boolean paused;
    private float maxScreenSizeRatio = 1f;
    private float previewScaleRatio = 1f;
    private int finalWidth;
    private int finalHeight;

    public GLTextureAll(Context context) {
        super(context);
    }

    public GLTextureAll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
        if (surfaceReady && handler != null) {
            handler.sendEmptyMessage(5859);
        }
    }

    Handler getMessageHandler() {
        return handler;
    }

    void setOverlayView(BaseOverlayView overlay) {
        this.overlay = overlay;
    }

    BaseOverlayView getOverlayView() {
        return overlay;
    }

    public void setShader(FilterShader shader) {
        this.shader = shader;
        invalidate();
    }

    public FilterShader getShader() {
        return shader;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!surfaceReady && w > 0 && h > 0) {
            surfaceReady = true;
            paused = false;
            if (handler != null) {
                handler.sendEmptyMessage(5859);
            }
        }
    }

    /**
     * Leaving the window pauses drawing until resumeRendering.
     */
    @Override
    protected void onDetachedFromWindow() {
        surfaceReady = false;
        paused = true;
        if (handler != null) {
            handler.sendEmptyMessage(5860);
        }
        super.onDetachedFromWindow();
    }

    public boolean isPaused() {
        return paused;
    }

    public void resumeRendering() {
        paused = false;
        invalidate();
    }

    /**
     * Height over width of the visible crop of the frame: 0 for square, 1 for 4:3, the screen
     * ratio for full.
     */
    public void setMaxScreenSizeRatio(float ratio) {
        maxScreenSizeRatio = ratio;
        invalidate();
    }

    public void setFinalWidth(int width) {
        finalWidth = width;
    }

    public void setFinalHeight(int height) {
        finalHeight = height;
    }

    /**
     * Extra zoom of the frame, e.g. for a full-screen crop of a 4:3 frame.
     */
    public void setPreviewScaleRatio(float ratio) {
        previewScaleRatio = ratio;
        invalidate();
    }

    public void refreshPreview() {
        frameBitmap = null;
        invalidate();
    }

    /**
     * A new camera frame, NV21; rotation is the camera's display orientation.
     */
    void onPreviewFrame(byte[] data, int width, int height, int rotation) {
        frame = data;
        frameWidth = width;
        frameHeight = height;
        frameRotation = rotation;
        frameBitmap = null;
        postInvalidate();
    }

    /**
     * The frame is turned upright and centred, covering the final size (or the view), and zoomed
     * by the scale ratio.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paused || frame == null) {
            return;
        }
        if (frameBitmap == null) {
            frameBitmap = GLCameraView.toBitmap(frame, frameWidth, frameHeight);
            if (frameBitmap == null) {
                return;
            }
        }
        int width = finalWidth > 0 ? finalWidth : getWidth();
        int height = finalHeight > 0 ? finalHeight : getHeight();
        if (maxScreenSizeRatio == 0f) {
            height = width;
        }
        boolean sideways = frameRotation % 180 != 0;
        float w = sideways ? frameBitmap.getHeight() : frameBitmap.getWidth();
        float h = sideways ? frameBitmap.getWidth() : frameBitmap.getHeight();
        float scale = Math.max(width / w, height / h) * Math.max(previewScaleRatio, 1f);
        matrix.reset();
        matrix.postTranslate(-frameBitmap.getWidth() / 2f, -frameBitmap.getHeight() / 2f);
        matrix.postRotate(frameRotation);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.save();
        canvas.clipRect((getWidth() - width) / 2f, (getHeight() - height) / 2f, (getWidth() + width) / 2f, (getHeight() + height) / 2f);
        canvas.drawBitmap(frameBitmap, matrix, paint);
        canvas.restore();
    }
}

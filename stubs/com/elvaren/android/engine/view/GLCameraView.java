// Stand-in for the engine's GL camera controller: drives android.hardware.Camera, hands each preview frame to its GLTextureAll, and makes the captured picture from the last NV21 frame, as a GL renderer reads its frame back.
package com.elvaren.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public class GLCameraView {
    private final Context context;
    private final GLTextureAll preview;
    private final CameraHolder holder = new CameraHolder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean opening;
    private boolean previewing;
    private boolean frameSeen;
    private byte[] lastFrame;
    private int lastWidth;
    private int lastHeight;

    public interface PictureCallback {
        /**
         * The picture, or null when no frame has arrived yet.
         */
        void onCaptured(Bitmap bitmap);
    }

    public GLCameraView(Context context, GLTextureAll preview) {
        this.context = context;
        this.preview = preview;
    }

    public CameraHolder getCameraHolder() {
        return holder;
    }

    public boolean isCameraOpened() {
        return holder.camera != null;
    }

    public boolean isOpening() {
        return opening;
    }

    public void setCameraId(int cameraId) {
        holder.cameraId = cameraId;
    }

    /**
     * Opens the holder's camera and lets the overlay set it up; a failure goes to the overlay.
     */
    public void openCamera() {
        if (holder.camera != null) {
            return;
        }
        opening = true;
        try {
            holder.camera = Camera.open(holder.cameraId);
        } catch (RuntimeException e) {
            opening = false;
            reportError(e.getMessage());
            return;
        }
        opening = false;
        BaseOverlayView overlay = preview.getOverlayView();
        if (overlay != null) {
            overlay.openSettings();
        }
    }

    /**
     * Opens the camera if needed and starts its preview; false when that failed.
     */
    public boolean startPreview() {
        openCamera();
        Camera camera = holder.camera;
        if (camera == null) {
            return false;
        }
        if (previewing) {
            return true;
        }
        try {
            camera.setDisplayOrientation(getDisplayOrientation());
            camera.setPreviewCallback(frameCallback);
            camera.startPreview();
        } catch (RuntimeException e) {
            reportError(e.getMessage());
            return false;
        }
        previewing = true;
        frameSeen = false;
        return true;
    }

    /**
     * Stops the preview and gives the camera back.
     */
    public void stopCamera() {
        Camera camera = holder.camera;
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        holder.camera = null;
        previewing = false;
    }

    public void release() {
        stopCamera();
        lastFrame = null;
    }

    /**
     * Restarts the preview with the given size, or with the settings the overlay makes when size
     * is null; reopen closes and opens the camera in between.
     */
    public void restartPreview(Camera.Size size, boolean reopen) {
        if (reopen) {
            stopCamera();
            startPreview();
            return;
        }
        Camera camera = holder.camera;
        if (camera == null) {
            startPreview();
            return;
        }
        camera.stopPreview();
        previewing = false;
        if (size != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
        } else if (preview.getOverlayView() != null) {
            preview.getOverlayView().openSettings();
        }
        startPreview();
    }

    /**
     * Closes the current camera, opens the given one and starts its preview; then runs
     * onSwitched, when given.
     */
    public void switchCamera(int cameraId, Runnable onSwitched) {
        stopCamera();
        lastFrame = null;
        holder.cameraId = cameraId;
        if (startPreview() && onSwitched != null) {
            onSwitched.run();
        }
    }

    /**
     * Hands the last preview frame on as an upright picture, on the main thread.
     */
    public void takePicture(final PictureCallback callback) {
        final byte[] frame = lastFrame;
        final Bitmap picture = frame != null ? upright(toBitmap(frame, lastWidth, lastHeight)) : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCaptured(picture);
            }
        });
    }

    private Bitmap upright(Bitmap frame) {
        int degrees = getDisplayOrientation();
        if (frame == null || degrees == 0) {
            return frame;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
    }

    private final Camera.PreviewCallback frameCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null || camera != holder.camera) {
                return;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            lastFrame = data;
            lastWidth = size.width;
            lastHeight = size.height;
            preview.onPreviewFrame(data, size.width, size.height, getDisplayOrientation());
            if (!frameSeen) {
                frameSeen = true;
                Handler handler = preview.getMessageHandler();
                if (handler != null) {
                    handler.sendEmptyMessage(807);
                }
            }
        }
    };

    /**
     * Rotation of the camera image for the screen as it is held, mirrored for a front camera.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(holder.cameraId, info);
        } catch (RuntimeException e) {
            return 0;
        }
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void reportError(String message) {
        BaseOverlayView overlay = preview.getOverlayView();
        if (overlay != null) {
            overlay.onError(message);
        }
    }

    /**
     * An NV21 frame as a bitmap: each pixel turned from YUV to RGB (BT.601), as the preview
     * shader does. (YuvImage.compressToJpeg gives nothing under Robolectric.)
     */
    static Bitmap toBitmap(byte[] nv21, int width, int height) {
        if (nv21.length < width * height * 3 / 2) {
            return null;
        }
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            int uv = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = (nv21[y * width + x] & 0xFF) - 16;
                int v = (nv21[uv + (x & ~1)] & 0xFF) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xFF) - 128;
                int c = 1192 * Math.max(luma, 0);
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                colors[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    /**
     * The open camera with its id and the settings the app reads and sets.
     */
    public class CameraHolder {
        private Camera camera;
        private int cameraId;

        public Camera getCamera() {
            return camera;
        }

        public int getCameraId() {
            return cameraId;
        }

        public int getNumberOfCameras() {
            return Camera.getNumberOfCameras();
        }

        public boolean isFrontCamera() {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(cameraId, info);
            } catch (RuntimeException e) {
                return false;
            }
            return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        private Camera.Parameters parameters() {
            return camera != null ? camera.getParameters() : null;
        }

        public List<Camera.Size> getSupportedPreviewSizes() {
            Camera.Parameters p = parameters();
            return p != null ? p.getSupportedPreviewSizes() : null;
        }

        public List<Camera.Size> getSupportedPictureSizes() {
            Camera.Parameters p = parameters();
            return p != null ? p.getSupportedPictureSizes() : null;
        }

        public List<String> getSupportedFocusModes() {
            Camera.Parameters p = parameters();
            return p != null ? p.getSupportedFocusModes() : null;
        }

        public List<String> getSupportedFlashModes() {
            Camera.Parameters p = parameters();
            return p != null ? p.getSupportedFlashModes() : null;
        }

        public boolean isZoomSupported() {
            Camera.Parameters p = parameters();
            return p != null && p.isZoomSupported();
        }

        public int getMaxZoom() {
            Camera.Parameters p = parameters();
            return p != null ? p.getMaxZoom() : 0;
        }

        public void setFocusMode(String mode) {
            Camera.Parameters p = parameters();
            if (p != null) {
                p.setFocusMode(mode);
                camera.setParameters(p);
            }
        }

        public void setFlashMode(String mode) {
            Camera.Parameters p = parameters();
            if (p != null) {
                p.setFlashMode(mode);
                camera.setParameters(p);
            }
        }

        public void setZoom(int zoom) {
            Camera.Parameters p = parameters();
            if (p != null) {
                p.setZoom(zoom);
                camera.setParameters(p);
            }
        }
    }
}

package com.tortavio.ocr_lib.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs an {@link android.hardware.Camera} preview and hands its NV21 preview frames to a detector.
 * Detection runs on one background thread; frames that arrive while it is busy are skipped, so the
 * detector always works on a recent frame.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = "OcrCameraSource";
    /** Buffers given to the camera, so one frame can be detected while the next is filled. */
    private static final int BUFFER_COUNT = 2;

    private final Context context;
    /**
     * Guards camera, processor and the hand-back of buffers; the preview callback and the detector
     * thread take it as well.
     */
    private final Object cameraLock = new Object();
    private Camera camera;
    private int facing = CAMERA_FACING_BACK;
    /** Frame rotation in the Frame constants: 0, 1, 2, 3 for 0, 90, 180, 270 degrees. */
    private int rotation;
    private Camera.Size previewSize;
    /**
     * Requested values only: the nearest supported size and fps range are picked when the camera
     * opens.
     */
    private float requestedFps = 30.0f;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private String focusMode;
    private String flashMode;
    private Detector<?> detector;
    private ExecutorService processor;
    /**
     * True while one frame is queued or being detected; frames arriving meanwhile are handed
     * straight back to the camera.
     */
    private final AtomicBoolean detecting = new AtomicBoolean(false);
    /**
     * Grows by one per frame given to the detector; skipped frames take no id.
     */
    private int frameId;

    public static class Builder {
        private final CameraSource cameraSource;

        /**
         * Context and detector are required. Defaults: back camera, 1024x768 preview, 30 fps,
         * camera's own focus and flash.
         */
        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            cameraSource = new CameraSource(context);
            cameraSource.detector = detector;
        }

        public Builder setFacing(int facing) {
            // Only the two facing constants are accepted; anything else throws.
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            cameraSource.facing = facing;
            return this;
        }

        /**
         * Not checked here; the nearest supported size is chosen on start.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /** A Camera.Parameters FLASH_MODE_* value, or null to leave the camera's default. */
        public Builder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        /** A Camera.Parameters FOCUS_MODE_* value, or null to leave the camera's default. */
        public Builder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        /**
         * Returns the same instance each time, so setter calls made after build still change it.
         */
        public CameraSource build() {
            return cameraSource;
        }
    }

    /**
     * Only the Builder creates instances, so context and detector are never null.
     */
    private CameraSource(Context context) {
        this.context = context;
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        synchronized (cameraLock) {
            // stop() first ends frame hand-off, then the detector is released under the same lock.
            stop();
            detector.release();
        }
    }

    /**
     * Opens the camera and starts the preview on the given surface.
     *
     * @throws IOException if the camera cannot be found or opened
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                // Already running: a second start does nothing and keeps the current surface.
                return this;
            }
            // Throws IOException if no camera has the requested facing or it cannot be opened.
            camera = createCamera();
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                // Released on failure so camera stays null and a later start can try again.
                camera.release();
                camera = null;
                throw new IOException("Could not start the camera preview", e);
            }
            // A new executor on every start, since stop() shuts the old one down and a shut-down
            // executor takes no tasks.
            processor = Executors.newSingleThreadExecutor();
        }
        return this;
    }

    /** Stops the preview and closes the camera. The source can be started again. */
    public void stop() {
        synchronized (cameraLock) {
            if (processor != null) {
                // shutdown lets a queued detection finish without waiting for it; with processor
                // null, later preview callbacks only return their buffers.
                processor.shutdown();
                processor = null;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                // A null camera also tells a finishing detection task not to hand its buffer back.
                camera = null;
            }
        }
    }

    /** The size of the preview frames, or null before the camera is started. */
    public Camera.Size getPreviewSize() {
        // Set by createCamera and kept after stop(), so null only before the first start.
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Zooms in (scale above 1) or out (below 1), in steps of the camera's zoom range.
     *
     * @return the zoom level set, or 0 if the camera cannot zoom
     */
    public int doZoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) {
                return 0;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return 0;
            }
            int maxZoom = parameters.getMaxZoom();
            // Zoom indices run 0..maxZoom; one is added so scaling works from index 0, and removed
            // again below. Example: maxZoom 30, zoom 5: scale 2 gives 6 + 2 * 3 = 12, zoom 11;
            // scale 0.5 gives 3, zoom 2.
            int currentZoom = parameters.getZoom() + 1;
            float newZoom;
            if (scale > 1) {
                // maxZoom / 10 is integer division: with maxZoom below 10 the step is 0 and a
                // scale above 1 leaves the zoom unchanged.
                newZoom = currentZoom + scale * (maxZoom / 10);
            } else {
                newZoom = currentZoom * scale;
            }
            // Clamped to the valid range 0..maxZoom.
            int zoom = Math.max(0, Math.min(maxZoom, Math.round(newZoom) - 1));
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
            return zoom;
        }
    }

    /**
     * Sets a Camera.Parameters FLASH_MODE_* value on the running camera.
     *
     * @return true if the camera supports the mode and it was set
     */
    public boolean setFlashMode(String mode) {
        synchronized (cameraLock) {
            // A stopped camera, a null mode or an unsupported mode returns false and changes
            // nothing.
            if (camera != null && mode != null) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> supported = parameters.getSupportedFlashModes();
                if (supported != null && supported.contains(mode)) {
                    parameters.setFlashMode(mode);
                    camera.setParameters(parameters);
                    // Kept so createCamera applies the mode again on the next start.
                    flashMode = mode;
                    return true;
                }
            }
            return false;
        }
    }

    private Camera createCamera() throws IOException {
        int cameraId = getIdForRequestedCamera(facing);
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open the camera", e);
        }

        Camera.Parameters parameters = camera.getParameters();
        previewSize = selectPreviewSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // The fps range is optional; if the camera lists none, its default stays.
        int[] fpsRange = selectPreviewFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        // The callback tags frames as NV21 and the buffer size below is computed for it.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Runs before setParameters, as it also sets the rotation on these parameters.
        setRotation(camera, parameters, cameraId);

        if (focusMode != null) {
            List<String> supported = parameters.getSupportedFocusModes();
            if (supported != null && supported.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            } else {
                Log.i(TAG, "Camera focus mode " + focusMode + " is not supported on this device.");
                // Reset so the unsupported value is not tried again on later starts.
                focusMode = null;
            }
        }
        if (flashMode != null) {
            List<String> supported = parameters.getSupportedFlashModes();
            if (supported != null && supported.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            } else {
                Log.i(TAG, "Camera flash mode " + flashMode + " is not supported on this device.");
                flashMode = null;
            }
        }
        camera.setParameters(parameters);

        // With buffers, a frame is delivered only into a free buffer, so each buffer must be
        // returned with addCallbackBuffer or frames stop arriving.
        camera.setPreviewCallbackWithBuffer(new CameraPreviewCallback());
        // NV21 takes 12 bits per pixel: 1024x768 gives 1024 * 768 * 12 / 8 + 1 = 1179649 bytes.
        int bufferSize = previewSize.width * previewSize.height
                * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        return camera;
    }

    /**
     * The first camera with the requested facing, or -1 if there is none.
     */
    private static int getIdForRequestedCamera(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** The supported preview size nearest to the requested one. */
    private Camera.Size selectPreviewSize(List<Camera.Size> sizes) {
        // Score is |dw| + |dh|, and ties keep the earlier size. For 1024x768: 1280x720 scores 256
        // + 48 = 304, 800x600 scores 224 + 168 = 392, so 1280x720 wins.
        Camera.Size selected = null;
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requestedPreviewWidth)
                    + Math.abs(size.height - requestedPreviewHeight);
            if (diff < minDiff) {
                selected = size;
                minDiff = diff;
            }
        }
        return selected;
    }

    /** The supported fps range (in fps * 1000) nearest to the requested fps. */
    private int[] selectPreviewFpsRange(List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        // Ranges are in fps * 1000, so 30 fps becomes 30000; [15000, 30000] scores 15000, [30000,
        // 30000] scores 0.
        int desired = (int) (requestedFps * 1000.0f);
        int[] selected = null;
        int minDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff) {
                selected = range;
                minDiff = diff;
            }
        }
        return selected;
    }

    /** Turns the preview to the display's rotation and records the frame rotation for detection. */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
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
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int angle;
        int displayAngle;
        if (cameraInfo.facing == CAMERA_FACING_FRONT) {
            // Front camera: degrees add and the display angle is mirrored. Example: orientation
            // 270, display 0 gives angle 270, display angle 90.
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            // The + 360 keeps the result non-negative: orientation 90, display 270 gives (90 - 270
            // + 360) % 360 = 180.
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Angles 0, 90, 180, 270 become Frame rotations 0 to 3.
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    /** Hands each preview frame to the detector thread unless it is still busy with an earlier one. */
    private class CameraPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            synchronized (cameraLock) {
                // compareAndSet lets only one frame in at a time; a busy or stopped source returns
                // the buffer at once for the next frame.
                if (processor == null || !detecting.compareAndSet(false, true)) {
                    camera.addCallbackBuffer(data);
                    return;
                }
                // ByteBuffer.wrap does not copy, so the buffer must not go back to the camera
                // until detection ends.
                final Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height,
                                ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(SystemClock.elapsedRealtime())
                        .setRotation(rotation)
                        .build();
                processor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A throwing detector is logged and detection goes on with later
                            // frames.
                            detector.receiveFrame(frame);
                        } catch (RuntimeException e) {
                            Log.e(TAG, "Exception thrown from receiver.", e);
                        } finally {
                            // Cleared in finally, so a failing frame does not block all later
                            // ones.
                            detecting.set(false);
                            // Under the lock, so stop() cannot release the camera between the
                            // check and addCallbackBuffer; after a stop or restart the buffer is
                            // dropped.
                            synchronized (cameraLock) {
                                // The buffer goes back to the camera for a later frame.
                                if (CameraSource.this.camera == camera) {
                                    camera.addCallbackBuffer(data);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}

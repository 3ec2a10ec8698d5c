/*
 * Opens and configures the scan screen's camera and passes its preview frames on. initCamera picks
 * a camera, sets the NV21 preview size closest to CameraSettings.previewSize and works out the
 * frame and display rotation. The preview callback can be set before or after opening, since it is
 * stored and applied in both places. startPreview needs a surface, and stopCamera leaves the
 * camera open, while release frees it and clears the field so a later initCamera can open it
 * again.
 */
package camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dtf.face.config.DeviceSetting;
import com.dtf.face.log.RecordService;

import config.CameraSettings;

/** The device camera of the scan screen, over android.hardware.Camera, and its preview frames. */
public class CameraInterface {
    public Camera camera;
    public int cameraId = -1;
    public int previewWidth;
    public int previewHeight;
    /** The rotation that turns a preview frame upright. */
    public int frameRotation;
    public Camera.PreviewCallback callback;

    /** Opens the front (or back) camera with the NV21 preview size nearest CameraSettings.previewSize. */
    public void initCamera(Context context, boolean front, boolean followDisplay, DeviceSetting setting) {
        // Calling this again while a camera is open does nothing, so the first settings stay.
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        cameraId = -1;
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Walks from the highest index down: the first camera seen is the fallback, and any camera
        // facing the wanted way replaces it, so the lowest-index match wins. For example, with
        // back at 0 and front at 1, asking for front gives 1 and asking for back gives 0.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (cameraId < 0 || info.facing == wanted) {
                cameraId = i;
            }
        }
        // With no cameras at all, camera stays null and every later call does nothing.
        if (cameraId < 0) {
            RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", "no camera");
            return;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters params = camera.getParameters();
            Camera.Size best = null;
            if (params.getSupportedPreviewSizes() != null) {
                for (Camera.Size size : params.getSupportedPreviewSizes()) {
                    // Compares widths only, and on a tie the earlier size stays; with previewSize
                    // 640 and sizes 1280, 720 and 640, it picks 640.
                    if (best == null || Math.abs(size.width - CameraSettings.previewSize) < Math.abs(best.width - CameraSettings.previewSize)) {
                        best = size;
                    }
                }
            }
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
            }
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            // Reads the size back from the camera rather than trusting the chosen one.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            Camera.getCameraInfo(cameraId, info);
            int degrees = 0;
            if (followDisplay && context instanceof Activity) {
                // getRotation returns 0 to 3, so this gives 0, 90, 180 or 270 degrees.
                degrees = 90 * ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
            }
            boolean isFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Front cameras add the display rotation and back cameras subtract it. For example,
            // front orientation 270 at 90 degrees gives 0, and back orientation 90 at 90 degrees
            // gives (90 - 90 + 360) % 360 = 0.
            frameRotation = isFront ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(isFront ? (360 - frameRotation) % 360 : frameRotation);
            if (callback != null) {
                camera.setPreviewCallback(callback);
            }
        } catch (RuntimeException e) {
            RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", RecordService.getStackTraceString(e));
            release();
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        // Storing the callback lets a later initCamera apply it to a camera opened afterwards.
        this.callback = callback;
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    /** Shows the preview on the surface; frames then go to the callback. */
    public void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", RecordService.getStackTraceString(e));
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** Stops the camera for a pause. It stays open, so a retry can start its preview again. */
    public void stopCamera() {
        stopPreview();
    }

    /** Frees the camera for other apps. */
    public void release() {
        if (camera != null) {
            // The callback is cleared first, so no frame arrives while the camera stops and is
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}

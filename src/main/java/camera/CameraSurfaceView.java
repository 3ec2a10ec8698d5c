/*
 * Ties the camera preview to a surface's lifetime through one shared CameraInterface held in a
 * static field. When that field is null, every instance method does nothing.
 */
package camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dtf.face.config.DeviceSetting;

/** The surface the camera preview is shown on: the preview runs while the surface exists. */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Static, so all views and callers share the same camera.
     */
    public static CameraInterface cameraImpl;
    public DeviceSetting deviceConfig;
    public DeviceSetting deviceSetting;
    public SurfaceHolder surfaceHolder;

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The camera in use, or a new one. */
    public static CameraInterface getCameraImpl() {
        // A new instance returned here is not stored in cameraImpl.
        return cameraImpl != null ? cameraImpl : new CameraInterface();
    }

    public CameraInterface getCameraInterface() {
        return cameraImpl;
    }

    /** Where the preview frames go. */
    public void setCameraCallback(Camera.PreviewCallback callback) {
        if (cameraImpl != null) {
            cameraImpl.setPreviewCallback(callback);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (cameraImpl != null) {
            cameraImpl.startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only stops the preview; the camera stays open until release is called.
        if (cameraImpl != null) {
            cameraImpl.stopPreview();
        }
    }
}

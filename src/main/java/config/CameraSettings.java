package config;

/** Camera settings shared by the scan screen's camera. */
public class CameraSettings {
    /** The preview width wanted: the camera takes its supported size nearest to it. */
    public static int previewSize = 640;
}

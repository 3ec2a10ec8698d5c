package baseverify;

import android.hardware.Camera;

/** Checks that the device can run a face scan. */
public class Verifier {
    /** The number of cameras, or -1 when the device has fewer than the number needed. */
    public static int check(int camerasNeeded) {
        int cameras = Camera.getNumberOfCameras();
        return cameras < camerasNeeded ? -1 : cameras;
    }
}

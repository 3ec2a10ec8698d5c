/*
 * Drives one face verification end to end under Robolectric, acting as the integrating app and the
 * user. It starts the local server, registers a front camera and starts verification, then steps
 * the loading screen through whichever branch appears: an error dialog, the guide web page, or the
 * camera permission prompt. After a grant it drives the scan screen with generated preview frames
 * and prints each new tip. The verify callback fills results, and every wait and early return
 * checks that list. Because requests run on a worker thread, await alternates short sleeps with
 * idling the main looper so that answers posted back get delivered.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.dtf.face.ui.overlay.CommAlertOverlay;
import com.dtf.face.ui.pelsafen.FaceShowFragment;
import com.dtf.face.verify.DTFaceFacade;
import com.dtf.face.verify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.faceverify.flow.FaceScanPresenter;
import app.pelsafen.FaceLoadingActivity;
import app.pelsafen.PelsafenActivity;
import camera.CameraInterface;
import stubserver.StubServer;

/**
 * Plays the integrating app: starts a verification for -Dzim (zim-direct, zim-guide, or any other
 * id), answers the camera prompt with -Dpermission (grant or deny), feeds the scan screen camera
 * frames as the device would, and prints the tips shown and every result the callback gets.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceVerifyExample {
    /**
     * Filled by the verify callback; once it is non-empty the flow has ended, and every wait and
     * branch below stops on that.
     */
    private final List<String> results = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("stand-in server at " + StubServer.start());
        // Gives the shadow camera list one front-facing entry at id 0, which
        // CameraInterface.initCamera's search picks when a front camera is wanted.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        DTFaceFacade.verify(app, System.getProperty("zim", "zim-direct"), (code, msg, result) -> {
            results.add(code);
            System.out.println("result: " + code + " " + msg + ", face image "
                + (result.faceImage == null ? 0 : result.faceImage.length) + " bytes");
        });
        // Robolectric only records started activities, so the loading screen is built here from
        // the intent that verify started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        FaceLoadingActivity loading = Robolectric.buildActivity(FaceLoadingActivity.class, intent).setup().get();
        CommAlertOverlay box = loading.findViewById(R.id.dtf_message_box);
        // Waits for the first of four outcomes: a result, a shown dialog, the guide web view, or a
        // permission request.
        await(() -> !results.isEmpty() || box.isShowing() || loading.webView != null
            || shadowOf(loading).getLastRequestedPermission() != null);
        // A dialog already showing means the flow stopped before the prompt; pressing OK lets its
        // callback end the verification.
        if (box.isShowing()) {
            answer(box, true);
            return;
        }
        if (loading.webView != null) {
            System.out.println("guide page: " + shadowOf(loading.webView).getLastLoadedUrl());
            // Answers the guide page as a user who agrees, then idles so the posted work runs.
            loading.webView.new Bridge().agree();
            idle();
        }
        if (!results.isEmpty()) {
            return;
        }
        // The request code 1 matches BaseActivity's permission request; the refusal brings up the
        // permission dialog, whose cancel button ends the verification with its code.
        if ("deny".equals(System.getProperty("permission", "grant"))) {
            loading.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
            idle();
            answer(box, false);
            return;
        }
        // The grant goes into the shadow first so checkSelfPermission agrees with the result
        // passed next; getPermissions checks through checkSelfPermission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        loading.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
            new int[]{PackageManager.PERMISSION_GRANTED});
        // Model preparation either starts the scan screen or ends with a result such as Z1001.
        await(() -> !results.isEmpty() || shadowOf(app).peekNextStartedActivity() != null);
        if (!results.isEmpty()) {
            return;
        }

        PelsafenActivity scan = Robolectric.buildActivity(PelsafenActivity.class,
            shadowOf(app).getNextStartedActivity()).create().start().resume().visible().get();
        FaceScanPresenter presenter = (FaceScanPresenter) scan.presenter;
        // Calls surfaceCreated directly so CameraSurfaceView starts the preview on its holder
        // before any frame is fed.
        presenter.camera.surfaceCreated(presenter.camera.getHolder());
        FaceShowFragment fragment = (FaceShowFragment) scan.fragment;
        String shown = "";
        // Feeds at most 12 frames: kind 0, then kind 1, then kind 2 for the other ten (Math.min
        // caps it). The loop stops early on a result or when the screen finishes.
        for (int kind = 0; kind < 12 && results.isEmpty() && !scan.isFinishing(); kind++) {
            frame(presenter.camera.getCameraInterface(), Math.min(kind, 2));
            String tip = fragment.titleView.getText() + " / " + fragment.tipView.getText();
            // Prints a tip only when its title or text changed since the last frame.
            if (!tip.equals(shown)) {
                System.out.println("tip: " + tip);
                shown = tip;
            }
        }
        await(() -> !results.isEmpty());
    }

    /** Prints the dialog and presses OK or, as a user refusing, its other button. */
    private static void answer(CommAlertOverlay box, boolean ok) {
        System.out.println("dialog: " + box.titleView.getText() + ", pressed "
            + (ok ? box.confirmButton : box.cancelButton).getText());
        (ok ? box.confirmButton : box.cancelButton).performClick();
    }

    /** An NV21 frame: 0 too dark, 1 flat grey (no face), 2 a textured face. */
    private static void frame(CameraInterface camera, int kind) {
        int width = camera.previewWidth;
        int height = camera.previewHeight;
        // An NV21 buffer is a full-size luma plane followed by interleaved chroma at a quarter
        // size each, so for example 640x480 gives 460800 bytes, with the first 307200 holding
        // luma.
        byte[] data = new byte[width * height * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            int x = i % width;
            int y = i / width;
            // Chroma bytes are 128, which is neutral. Luma is 10 (dark), 128 (flat) or a diagonal
            // ramp; for example, pixel (1, 1) gets (7 + 13) % 256 = 20.
            data[i] = (byte) (i >= width * height ? 128 : kind == 0 ? 10 : kind == 1 ? 128 : (x * 7 + y * 13) % 256);
        }
        // Hands the buffer to the preview callback registered on the shadow camera, then idles so
        // work it posts runs too.
        shadowOf(camera.getCamera()).invokePreviewCallback(data);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the worker thread talks to the server, up to 10 seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, so about 10 seconds; on timeout it just returns and the
        // caller goes on.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}

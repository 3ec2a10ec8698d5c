/*
 * Drives PelsafenActivity with synthetic NV21 frames pushed through the shadow camera's preview
 * callback, then checks tips, the countdown timer, dialogs and result codes. setUp puts a protocol
 * whose Coll allows one retry and two seconds per attempt into the GlobalConfig singleton, and
 * routes the result callback into code. start() builds a fresh activity, tearing down the previous
 * one, and creates the preview surface by hand. frame() feeds one frame and idles the main looper.
 * second() advances the countdown, which runs on its own looper thread. verify() instead reaches
 * the scan screen through DTFaceFacade and the loading screen against the stub server.
 */
package app.pelsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.Protocol;
import com.dtf.face.config.ProtocolContent;
import com.dtf.face.ui.pelsafen.FaceShowElderlyFragment;
import com.dtf.face.ui.pelsafen.FaceShowFragment;
import com.dtf.face.ui.pelsafen.NearFarFaceShowFragment;
import com.dtf.face.verify.DTFaceFacade;
import com.dtf.face.verify.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipFile;

import app.faceverify.flow.FaceScanPresenter;
import camera.CameraSurfaceView;
import core.GlobalConfig;
import core.ToygerEngine;
import executor.TaskExecutor;
import faceverify.AudioPlayer;
import stubserver.ObjectStore;
import stubserver.StubServer;

/** The scan screen as the program runs it: camera frames in, tips, countdown, dialogs, result code out. */
@RunWith(RobolectricTestRunner.class)
public class FaceScanTest {
    /**
     * Holds the last result code from the callback. Tests set it to null before a step to see
     * whether that step produced a code.
     */
    String code;
    /**
     * Set only by verify()'s callback; compared between two verifications.
     */
    byte[] faceImage;
    /**
     * These are the very objects placed in the protocol, so a test can change fields such as
     * liveness or suitable before start() and the screen reads them.
     */
    AndroidClientConfig.Coll coll = new AndroidClientConfig.Coll();
    AndroidClientConfig config = new AndroidClientConfig();
    ActivityController<PelsafenActivity> controller;
    FaceScanPresenter presenter;
    FaceShowFragment fragment;

    @Before
    public void setUp() {
        // One retry and two seconds per attempt. The timer therefore shows 2s, then 1s, then the
        // retry dialog; the second timeout hits the limit.
        coll.retry = 1;
        coll.time = 2;
        config.setColl(coll);
        Protocol protocol = new Protocol();
        protocol.protocolContent = new ProtocolContent();
        protocol.protocolContent.androidClientConfig = config;
        GlobalConfig global = GlobalConfig.getInstance();
        global.setContext(RuntimeEnvironment.getApplication());
        global.protocol = protocol;
        // Suitable type "0" expects the standard FaceShowFragment; "1" expects the elderly one.
        global.setSuitableType("0");
        global.resultCallback = (code, msg, result) -> this.code = code;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a single front camera with orientation 270.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // Resets the static camera so that one from an earlier test is not carried into this one.
        CameraSurfaceView.cameraImpl = null;
    }

    /** Starts the screen and its camera preview, as the device does once the surface exists. */
    void start() {
        if (controller != null) {
            // The previous screen is paused, stopped and destroyed first, so only one scan screen
            // holds the camera when a test calls start() again.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(PelsafenActivity.class).create().start().resume().visible();
        presenter = (FaceScanPresenter) controller.get().presenter;
        fragment = (FaceShowFragment) controller.get().fragment;
        // Invokes the surface callback by hand, as the device would once the surface exists. The
        // preview must be running before frames are fed.
        presenter.camera.surfaceCreated(presenter.camera.getHolder());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    /** A verification as the app starts it, through the loading screen (and its guide page) to the scan screen. */
    void verify(String zimId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        code = null;
        // This callback records both the code and the face image, so the two verifications can be
        // compared.
        DTFaceFacade.verify(app, zimId, (code, msg, result) -> {
            this.code = code;
            faceImage = result.faceImage;
        });
        FaceLoadingActivity loading = Robolectric.buildActivity(FaceLoadingActivity.class,
            shadowOf(app).getNextStartedActivity()).setup().get();
        // Either the guide page appears (zim-guide) or the scan screen is started at once
        // (zim-direct).
        FaceLoadingActivityTest.await(() -> loading.webView != null || shadowOf(app).peekNextStartedActivity() != null);
        if (loading.webView != null) {
            // Agreeing on the guide page leads, with the camera already granted, to the scan
            // screen being started.
            loading.webView.new Bridge().agree();
            FaceLoadingActivityTest.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        }
        // The started Intent only signals that the loading screen is done. start() then builds the
        // scan screen itself on the same GlobalConfig.
        shadowOf(app).clearNextStartedActivities();
        start();
    }

    Camera camera() {
        return presenter.camera.getCameraInterface().getCamera();
    }

    /** An NV21 frame: luma 0 dark, 1 flat grey, 2 a textured face, 3 flat in the middle, textured around. */
    void frame(int kind) {
        // The frame size follows the preview size the camera chose. NV21 takes w*h luma bytes plus
        // w*h/2 chroma bytes; 640x480, for example, gives 460800 bytes.
        int w = presenter.camera.getCameraInterface().previewWidth;
        int h = presenter.camera.getCameraInterface().previewHeight;
        byte[] data = new byte[w * h * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            int x = i % w, y = i / w;
            // middle covers the central three fifths of both width and height, strictly between
            // w/5 and 4w/5.
            boolean middle = x > w / 5 && x < w * 4 / 5 && y > h / 5 && y < h * 4 / 5;
            // Chroma bytes (index w*h and up) are 128 everywhere. Luma is 10 for kind 0, 128 for
            // kind 1 and for the middle of kind 3, and otherwise (7x+13y) mod 256; x=10, y=2, for
            // example, gives 96.
            data[i] = (byte) (i >= w * h ? 128 : kind == 0 ? 10 : kind == 1 || (kind == 3 && middle) ? 128 : (x * 7 + y * 13) % 256);
        }
        // The frame goes through the camera's registered preview callback, then the main looper
        // runs whatever the callback posted.
        shadowOf(camera()).invokePreviewCallback(data);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One second of the countdown, on its own thread. */
    void second() {
        // One second of main-looper time fires the countdown's delayed work. The countdown
        // thread's own looper is idled next, but only while that thread is alive, because it ends
        // once the countdown stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (presenter.countdown.thread.isAlive()) {
            shadowOf(presenter.countdown.thread.getLooper()).idle();
        }
        idle();
    }

    String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    void assertDialog(int title) {
        // Checks both that a box is shown and that its title is the expected string.
        assertTrue(fragment.hasShowMessageBox());
        assertEquals(text(title), fragment.messageBox.titleView.getText().toString());
    }

    @Test
    public void framesGiveTipsUntilTheFaceIsTaken() {
        start();
        // A dark frame expects the brightness tip; a flat grey frame then expects the no-face tip.
        frame(0);
        assertEquals(text(R.string.dtf_bad_brightness), fragment.tipView.getText().toString());
        assertNotNull("the first frame starts the countdown", presenter.countdown);
        frame(1);
        assertEquals(text(R.string.dtf_no_face), fragment.tipView.getText().toString());
        // Nine textured frames clear the tip while the preview keeps running. The tenth takes the
        // face and stops the preview.
        for (int i = 0; i < 9; i++) {
            frame(2);
        }
        assertEquals("", fragment.tipView.getText().toString());
        assertTrue(shadowOf(camera()).isPreviewing());
        frame(2);
        assertFalse("902 stops the preview", shadowOf(camera()).isPreviewing());
        byte[] face = ToygerEngine.engine.verifyData.faceImage;
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the taken face is stored as JPEG.
        assertEquals((byte) 0xFF, face[0]);
        assertEquals((byte) 0xD8, face[1]);
        assertFalse(ToygerEngine.engine.verifyData.faceInfo.rect.isEmpty());
        assertTrue(presenter.countdown.stopped);
    }

    int maskColor() {
        return ((ColorDrawable) presenter.mask.getBackground()).getColor();
    }

    @Test
    public void colourLivenessShowsItsColoursBeforeTheFaceIsTaken() throws Exception {
        // With colour liveness, ten face frames start the colours on a red mask instead of taking
        // the face.
        coll.liveness = "PhotinusLiveness";
        start();
        for (int i = 0; i < 10; i++) {
            frame(2);
        }
        assertEquals(View.VISIBLE, fragment.photinusContainer.getVisibility());
        assertEquals(Color.RED, maskColor());
        frame(1);
        assertEquals("the face left: 917", Color.TRANSPARENT, maskColor());
        // After the face was lost, thirteen face frames restart the colours at green. Nine more
        // frames finish the scan and hide the colour container.
        for (int i = 0; i < 13; i++) {
            frame(2);
        }
        assertEquals("the colours start again", Color.GREEN, maskColor());
        for (int i = 0; i < 9; i++) {
            frame(2);
        }
        assertFalse(shadowOf(camera()).isPreviewing());
        assertEquals(View.GONE, fragment.photinusContainer.getVisibility());
        // The colour video is a zip with one entry per colour, four in all.
        assertEquals("a frame per colour", 4, new ZipFile(ToygerEngine.engine.verifyData.colorVideoPath).size());
    }

    @Test
    public void timeOutRetriesThenTheRetryLimitEnds() {
        start();
        // With coll.time 2, the timer starts at 2s and drops to 1s after one second.
        frame(1);
        assertEquals("2s", fragment.timerView.getText().toString());
        second();
        assertEquals("1s", fragment.timerView.getText().toString());
        second();
        assertDialog(R.string.dtf_message_box_title_retry_face_scan);
        frame(2);
        assertEquals("a dialog pauses the scan", 3, ToygerEngine.engine.state);
        // Confirming the retry dialog counts one retry in both the presenter and the engine,
        // returns the engine to state 1 and restarts the timer at 2s.
        fragment.messageBox.confirmButton.performClick();
        idle();
        assertEquals(1, presenter.retryCount);
        assertEquals(1, ToygerEngine.engine.retryIndex);
        assertEquals(1, ToygerEngine.engine.state);
        assertEquals("2s", fragment.timerView.getText().toString());
        // With retry 1, the second timeout shows the time-out dialog. No code is sent until it is
        // confirmed, which ends with Z1006.
        second();
        second();
        assertDialog(R.string.dtf_message_box_title_retry_face_scan_time_out);
        assertNull(code);
        fragment.messageBox.confirmButton.performClick();
        idle();
        assertEquals("Z1006", code);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void errorsShowTheirDialogGroupOr3003EndsAtOnce() {
        start();
        frame(1);
        // A 16-byte frame is far smaller than the w*h*3/2 bytes expected. The test expects the
        // system-error dialog and, on confirm, Z1001.
        shadowOf(camera()).invokePreviewCallback(new byte[16]);
        idle();
        assertDialog(R.string.dtf_message_box_title_sys_error);
        fragment.messageBox.confirmButton.performClick();
        assertEquals("an algorithm failure ends as Z1001", "Z1001", code);
        // Each error code is mapped to the dialog title it must show. The lowercase "z1021" still
        // gets the camera-open-fail title and is passed back unchanged. Each case builds its own
        // screen, so HashMap iteration order does not matter.
        HashMap<String, Integer> groups = new HashMap<>();
        groups.put("Z1011", R.string.dtf_message_box_title_network);
        groups.put("z1021", R.string.dtf_message_box_title_camera_open_fail);
        groups.put("Z1004", R.string.dtf_message_box_title_not_support);
        for (String error : groups.keySet()) {
            code = null;
            // The callback is installed again before each run rather than relying on the one set
            // for an earlier run.
            GlobalConfig.getInstance().resultCallback = (code, msg, result) -> this.code = code;
            start();
            presenter.sendError(error, "detail");
            idle();
            assertDialog(groups.get(error));
            fragment.messageBox.confirmButton.performClick();
            assertEquals(error, code);
        }
        String[] msg = new String[1];
        GlobalConfig.getInstance().resultCallback = (code, m, result) -> msg[0] = code + ":" + m;
        start();
        // 3003 skips the dialog and ends at once, handing the callback the code and message. The
        // joined string below shows an empty message still arrives as "".
        presenter.sendError("3003", "quit");
        idle();
        assertFalse(fragment.hasShowMessageBox());
        assertEquals("3003:quit", msg[0]);
        GlobalConfig.getInstance().resultCallback = (code, m, result) -> msg[0] = code + ":" + m;
        start();
        presenter.sendError("3003", "");
        idle();
        assertEquals("an empty sub-message after the separator", "3003:", msg[0]);
    }

    @Test
    public void closeOrBackAsksThenEndsWithZ1008() {
        start();
        frame(1);
        fragment.rootView.findViewById(R.id.dtf_close).performClick();
        assertDialog(R.string.dtf_message_box_title_exit_tip);
        // Cancelling the exit dialog puts the engine back into state 1.
        fragment.messageBox.cancelButton.performClick();
        assertFalse(fragment.hasShowMessageBox());
        assertEquals(1, ToygerEngine.engine.state);
        controller.get().onBackPressed();
        assertDialog(R.string.dtf_message_box_title_exit_tip);
        // A second back press while the dialog is open leaves its confirm button usable;
        // confirming ends with Z1008.
        controller.get().onBackPressed();
        fragment.messageBox.confirmButton.performClick();
        idle();
        assertEquals("Z1008", code);
    }

    @Test
    public void leavingTheScreenEndsTheScan() {
        start();
        frame(1);
        // Pausing alone stops the preview and shows the operation-fail dialog; cancelling it gives
        // Z1046.
        controller.pause();
        assertFalse(shadowOf(camera()).isPreviewing());
        assertDialog(R.string.dtf_message_box_title_operation_fail);
        fragment.messageBox.cancelButton.performClick();
        idle();
        assertEquals("Z1046", code);

        code = null;
        GlobalConfig.getInstance().resultCallback = (code, msg, result) -> this.code = code;
        start();
        // Pausing and stopping shows no dialog; returning to the screen then ends with Z1008.
        controller.pause().stop();
        assertFalse(fragment.hasShowMessageBox());
        controller.restart().resume();
        assertEquals("Z1008", code);

        code = null;
        GlobalConfig.getInstance().resultCallback = (code, msg, result) -> this.code = code;
        // With MODEL set to PGU110, a configuration change to a smallest width of 700dp is
        // expected to end with Z1044.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "PGU110");
        start();
        Configuration unfolded = new Configuration(controller.get().getResources().getConfiguration());
        unfolded.smallestScreenWidthDp = 700;
        controller.configurationChange(unfolded);
        assertEquals("Z1044", code);
    }

    @Test
    public void theLookFollowsTheProtocol() {
        start();
        assertSame(FaceShowFragment.class, fragment.getClass());
        // Suitable type "1" gives the elderly look. Adding NearFarLiveness gives the near/far
        // fragment, even though the suitable type stays "1".
        GlobalConfig.getInstance().setSuitableType("1");
        start();
        assertSame(FaceShowElderlyFragment.class, fragment.getClass());
        coll.liveness = "NearFarLiveness";
        start();
        NearFarFaceShowFragment nearFar = (NearFarFaceShowFragment) fragment;
        frame(2);
        // One second after a face frame, the near/far mask animation is expected to have reached
        // 0.6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.6f, nearFar.currentMaskAnimValue, 0.001f);
        // Kind 3 has a flat middle with texture around it, so getting the no-face tip shows only
        // the central region is examined.
        frame(3);
        assertEquals("only the hole's region is looked at", text(R.string.dtf_no_face), fragment.tipView.getText().toString());
    }

    @Test
    public void elderlyVoicePromptsDownloadAndSwitchOff() throws Exception {
        // A local HTTP server on a free port serves four bytes at /light. The screen is given that
        // URL as the dtf_light prompt.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/light", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        config.suitable = new HashMap<>();
        config.suitable.put("dtf_light", "http://127.0.0.1:" + server.getAddress().getPort() + "/light");
        GlobalConfig.getInstance().setSuitableType("1");
        try {
            start();
            FaceShowElderlyFragment elderly = (FaceShowElderlyFragment) fragment;
            // The elderly look starts with audio on. A dark frame asks for the dtf_light prompt,
            // which is downloaded on the TaskExecutor worker into the cache directory.
            assertTrue(presenter.audioPlaying);
            frame(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            shadowOf(TaskExecutor.getHandler().getLooper()).idle();
            File audio = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dtf/face-audio/dtf_light");
            assertEquals(4, audio.length());
            ShadowSoundPool pool = shadowOf(AudioPlayer.soundPool);
            // SoundPool load completion is reported by hand, and the test then expects the file's
            // path to have been played.
            pool.notifyPathLoaded(audio.getAbsolutePath(), true);
            assertTrue(pool.wasPathPlayed(audio.getAbsolutePath()));

            // Tapping the audio icon turns audio off and shows the off icon. The last prompt name
            // stays dtf_light after the next frame.
            elderly.ivAudio.performClick();
            assertFalse(presenter.audioPlaying);
            assertEquals(R.mipmap.dtf_audio_off, shadowOf(elderly.ivAudio.getDrawable()).getCreatedFromResId());
            frame(1);
            assertEquals("dtf_light", presenter.audioName);
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion throws.
            server.stop(0);
        }
    }

    @Test
    public void aSecondVerificationGetsItsOwnLookAndFaceImage() throws Exception {
        StubServer.start();
        // Runs the full path through the stub server. The camera is granted so the loading screen
        // does not ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // zim-guide is expected to give the elderly look; ten face frames end with the server's
        // VERIFIED code.
        verify("zim-guide");
        assertSame(FaceShowElderlyFragment.class, fragment.getClass());
        for (int i = 0; i < 10; i++) {
            frame(2);
        }
        FaceLoadingActivityTest.await(() -> code != null);
        assertEquals(ObjectStore.VERIFIED, code);
        byte[] first = faceImage;

        // The second verification, with zim-direct, is expected to get the standard look. Closing
        // it ends with Z1008 and a face image different from the first run's.
        verify("zim-direct");
        assertSame(FaceShowFragment.class, fragment.getClass());
        frame(1);
        fragment.rootView.findViewById(R.id.dtf_close).performClick();
        fragment.messageBox.confirmButton.performClick();
        idle();
        assertEquals("Z1008", code);
        assertNotNull(faceImage);
        assertFalse(Arrays.equals(first, faceImage));
    }
}

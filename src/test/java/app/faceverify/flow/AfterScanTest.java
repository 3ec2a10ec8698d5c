/*
 * Robolectric tests that drive the scan screen from message 902 onward. StubServer's address is
 * used as the OSS endpoint, and uploads land in ObjectStore. setUp wires a Protocol with that OSS
 * config into GlobalConfig. Each test then opens PelsafenActivity, fills the engine's verifyData
 * and posts 902. It polls the main looper until a condition holds and checks what reached
 * resultCallback, ObjectStore or the flow handler.
 */
package app.faceverify.flow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;

import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.OSSConfig;
import com.dtf.face.config.Protocol;
import com.dtf.face.config.ProtocolContent;
import com.dtf.face.ui.pelsafen.FaceShowFragment;
import com.dtf.face.verify.DTFaceFacade;
import com.dtf.face.verify.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.pelsafen.PelsafenActivity;
import core.GlobalConfig;
import core.ToygerEngine;
import core.VerifyResultHolder;
import executor.TaskExecutor;
import faceverify.EvidenceItem;
import faceverify.FaceVerifyData;
import stubserver.ObjectStore;
import stubserver.StubServer;
import validate.ValidateRequest;

/** After the scan (message 902): uploads to the protocol's store, the verify request, the code reaching the caller. */
@RunWith(RobolectricTestRunner.class)
public class AfterScanTest {
    String code;
    String msg;
    VerifyResultHolder result;
    final OSSConfig oss = new OSSConfig();
    final Protocol protocol = new Protocol();
    PelsafenActivity activity;
    FaceScanPresenter presenter;
    /**
     * A blank 16x16 bitmap encoded once; it serves as both face image and evidence data, so stored
     * bytes can be compared with assertArrayEquals.
     */
    final byte[] jpeg = TaskExecutor.encodeBitmap(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() throws Exception {
        // Objects are stored under BucketName, then FileNamePrefix and an underscore, so the keys
        // checked below start with "dtf-face/biz-t_".
        oss.OssEndPoint = StubServer.start();
        oss.BucketName = "dtf-face";
        oss.FileNamePrefix = "biz-t";
        oss.useOSSAsPossible = true;
        protocol.protocolContent = new ProtocolContent();
        protocol.protocolContent.ossConfig = oss;
        protocol.protocolContent.androidClientConfig = new AndroidClientConfig();
        GlobalConfig global = GlobalConfig.getInstance();
        global.setContext(RuntimeEnvironment.getApplication());
        global.protocol = protocol;
        global.auxOssConfig = oss;
        global.bizId = "biz-t";
        global.flowHandler = null;
        // ObjectStore and pendingRequests are static, so they are cleared for each test to keep
        // one test's uploads and waiting requests out of the next.
        ObjectStore.objects.clear();
        ValidateRequest.pendingRequests.clear();
        // Registers camera 0 with Robolectric's camera shadow for the camera work that open()
        // starts.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** Opens the scan screen; the engine's data is then set as a scan leaves it. */
    FaceVerifyData open() {
        // Reset so a wait on code != null only ends on this test's answer.
        code = null;
        GlobalConfig.getInstance().resultCallback = (code, msg, result) -> {
            this.code = code;
            this.msg = msg;
            this.result = result;
        };
        activity = Robolectric.buildActivity(PelsafenActivity.class).setup().get();
        presenter = (FaceScanPresenter) activity.presenter;
        // Robolectric never creates the preview surface, so the callback is invoked by hand.
        presenter.camera.surfaceCreated(presenter.camera.getHolder());
        return ToygerEngine.engine.verifyData;
    }

    /** The face is taken: 902, as the engine sends it, then waits for done. */
    void scanned(byte[] face, BooleanSupplier done) throws InterruptedException {
        ToygerEngine.engine.verifyData.faceImage = face;
        presenter.handler.sendEmptyMessage(902);
        // Polls up to 500 times at 10 ms, about five seconds, and idles the main looper each pass
        // so posted work runs; the assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    File file(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void uploadsUnderTheProtocolsNamesThenTheVerifyCodeReachesTheCaller() throws Exception {
        FaceVerifyData data = open();
        data.videoPath = file("video.zip", "PK-video").getPath();
        data.extraInfo = "{\"extra\":1}";
        data.colorInfoPath = file("colorinfo.json", "{}").getPath();
        data.colorVideoPath = file("colorvideo", "frames").getPath();
        // With color enabled, the color info and color video files are uploaded as well, as
        // checked at the end.
        ToygerEngine.engine.colorEnabled = true;
        EvidenceItem evidence = new EvidenceItem();
        evidence.name = "multipic_1";
        evidence.isEvidence = true;
        evidence.data = jpeg;
        ToygerEngine.engine.evidenceList.imageItems.add(evidence);
        // The face image goes up as _0.jpeg, the evidence under its name's number as
        // evidence_1.jpeg, and the video as verifyvideo.zip even though the local file is
        // video.zip.
        scanned(jpeg, () -> code != null);
        assertEquals(ObjectStore.VERIFIED, code);
        assertArrayEquals(jpeg, ObjectStore.objects.get("dtf-face/biz-t_0.jpeg"));
        for (String key : new String[]{"evidence_1.jpeg", "verifyvideo.zip", "colorinfo.json", "colorvideo"}) {
            assertTrue(key, ObjectStore.objects.containsKey("dtf-face/biz-t_" + key));
        }
        assertArrayEquals(jpeg, result.faceImage);
        assertEquals(data.videoPath, result.videoPath);
        assertEquals("{\"extra\":1}", result.extraInfo);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withExtendedVideoTheRequestNamesTheZippedColorVideo() throws Exception {
        FaceVerifyData data = open();
        data.colorInfoPath = file("colorinfo.json", "{}").getPath();
        data.colorVideoPath = file("colorvideo", "PK-frames").getPath();
        ToygerEngine.engine.colorEnabled = true;
        // With videoEx set, the color video is uploaded as colorvideo.zip.
        ToygerEngine.engine.configMap.put("videoEx", true);
        ToygerEngine.engine.configMap.put("videoExType", "rgb");
        scanned(jpeg, () -> code != null);
        assertEquals(ObjectStore.VERIFIED, code);
        assertTrue(ObjectStore.objects.containsKey("dtf-face/biz-t_colorvideo.zip"));
    }

    @Test
    public void aFailedUploadEndsInTheNetworkDialogWithoutVerifying() throws Exception {
        // The endpoint path no longer reaches the store, so the upload fails;
        // ValidateRequest.start then returns without sending, and the network dialog is shown
        // instead.
        oss.OssEndPoint += "/nowhere";
        open();
        FaceShowFragment fragment = (FaceShowFragment) activity.fragment;
        scanned(jpeg, fragment::hasShowMessageBox);
        assertEquals(activity.getString(R.string.dtf_message_box_title_network), fragment.messageBox.titleView.getText().toString());
        // Drains the worker looper and then the main looper, to show that no verify answer arrives
        // after the failed upload.
        shadowOf(TaskExecutor.getHandler().getLooper()).idle();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no verify answer", code);
        fragment.messageBox.confirmButton.performClick();
        // The error code reaches the caller only when the dialog is confirmed.
        assertEquals("Z1025", code);
    }

    @Test
    public void withNoOssConfigTheFaceImageIsMissingAndRefused() throws Exception {
        // Without the aux OSS config the face image is not uploaded, and the stub server refuses
        // the request with "face image missing".
        GlobalConfig.getInstance().auxOssConfig = null;
        open();
        scanned(jpeg, () -> code != null);
        assertEquals(ObjectStore.REFUSED + ":face image missing", code + ":" + msg);
    }

    @Test
    public void withANextProtocolTheRequestWaitsAndTheNextFlowStarts() throws Exception {
        protocol.nextProtocol = "ocr";
        String[] flow = new String[1];
        // Records the code, the msg and whether extras is the very DTFaceFacade.S_EXTRAS object,
        // so the expected text ends in "true".
        GlobalConfig.getInstance().flowHandler = (activity, code, msg, extras) ->
                flow[0] = code + ":" + msg + (extras == DTFaceFacade.S_EXTRAS);
        open();
        scanned(jpeg, () -> flow[0] != null);
        assertEquals("PENDING:PENDINGtrue", flow[0]);
        assertTrue(activity.isFinishing());
        // The request waits in pendingRequests for the next flow, and no code reaches the caller
        // yet.
        assertEquals(1, ValidateRequest.pendingRequests.size());
        assertNull(code);
    }
}

/*
 * Drives FaceLoadingActivity through DTFaceFacade.verify with zim ids answered by StubServer, then
 * checks the dialogs shown and the exit codes delivered to the callback. start() calls verify with
 * a callback that records every code into results, takes the Intent that verify launched, and
 * builds the activity from it. await() pumps the main looper while the network work, done off the
 * main thread, reaches the stub server and posts back. Every test begins with a running
 * StubServer, a null wishConfig and one registered camera. The tests cover environment checks, a
 * missing id, init failure, the guide page, model download, permission denial and back or close
 * handling.
 */
package app.pelsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.dtf.face.ui.overlay.CommAlertOverlay;
import com.dtf.face.ui.widget.PelsafenWebView;
import com.dtf.face.verify.DTFaceFacade;
import com.dtf.face.verify.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import common.ResourceUtil;
import core.GlobalConfig;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FaceLoadingActivityTest {
    /**
     * Holds every code passed to the verify callback, in order. Comparing it with a one-element
     * list proves exactly one exit code arrived.
     */
    private final List<String> results = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        GlobalConfig.getInstance().wishConfig = null;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    private FaceLoadingActivity start(String zimId) {
        // The lambda records only the code; the message and result are ignored.
        DTFaceFacade.verify(app, zimId, (code, msg, result) -> results.add(code));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The activity is built from the Intent that verify just started, so it sees the same
        // extras the app would. setup() runs it through create, start and resume.
        return Robolectric.buildActivity(FaceLoadingActivity.class, intent).setup().get();
    }

    /** Runs the main looper until done holds, while the worker thread talks to the server. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Loops at most 500 rounds of a 10 ms sleep plus a main-looper idle, about five seconds.
        // Replies arrive on another thread and are posted to the main looper, so sleeping alone
        // would not deliver them.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true within the loop.
        assertTrue(done.getAsBoolean());
    }

    private static CommAlertOverlay box(FaceLoadingActivity activity) {
        return activity.findViewById(R.id.dtf_message_box);
    }

    private void assertScanStarted(FaceLoadingActivity activity) throws InterruptedException {
        // Waits until any activity was started, then expects it to be the scan screen and the
        // loading screen to be finishing.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(PelsafenActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void deny(FaceLoadingActivity activity, String permission) {
        activity.onRequestPermissionsResult(1, new String[]{permission},
            new int[]{PackageManager.PERMISSION_DENIED});
        // Idles so that whatever the denial posts, such as the warm-tip dialog, is shown before
        // the caller reads the box.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void environmentCheckFailureShowsNotSupportedDialogAndExitsWithItsCode() throws Exception {
        // Saves the original Build values so the finally block can restore them even when an
        // assertion inside the loop throws.
        String abi = Build.CPU_ABI;
        String sdk = Build.VERSION.SDK;
        // Each row is {CPU_ABI, SDK, expected code}. An x86 ABI expects Z1003, SDK 17 expects
        // Z1004, and the unchanged values with no camera expect Z1018.
        String[][] cases = {{"x86", sdk, "Z1003"}, {abi, "17", "Z1004"}, {abi, sdk, "Z1018"}};
        try {
            for (String[] c : cases) {
                ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", c[0]);
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", c[1]);
                if ("Z1018".equals(c[2])) {
                    // The camera list is cleared only for the last row, so the first two rows fail
                    // on ABI or SDK alone.
                    ShadowCamera.clearCameraInfo();
                }
                // results is reset for each row so that the check below sees only this run's code.
                results.clear();
                FaceLoadingActivity activity = start("zim-direct");
                // No await is needed: the not-supported dialog appears after one main-looper idle,
                // before any network call.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(app.getString(R.string.dtf_message_box_title_not_support), box(activity).titleView.getText());
                box(activity).confirmButton.performClick();
                assertEquals(Arrays.asList(c[2]), results);
                assertTrue(activity.isFinishing());
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
        }
        // The protocol is still unset after all three rows, so none of these runs stored an init
        // reply.
        assertEquals(null, GlobalConfig.getInstance().protocol);
    }

    @Test
    public void withoutZimIdTheScreenFinishesSilently() throws Exception {
        FaceLoadingActivity activity = start(null);
        // Nothing visible appears in this case, so the test sleeps once and idles instead of
        // awaiting a condition. Neither a code nor a protocol may result.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(results.isEmpty());
        assertEquals(null, GlobalConfig.getInstance().protocol);
    }

    @Test
    public void initFailureShowsNetworkDialogWhoseOkExitsWithTheCode() throws Exception {
        // The stub server does not know zim-unknown; the resulting init failure is expected to
        // show the network dialog and end with Z1025.
        FaceLoadingActivity activity = start("zim-unknown");
        await(() -> box(activity).isShowing());
        assertEquals(app.getString(R.string.dtf_message_box_title_network), box(activity).titleView.getText());
        // The dialog offers only confirm; its cancel button is hidden.
        assertEquals(View.GONE, box(activity).cancelButton.getVisibility());
        box(activity).confirmButton.performClick();
        assertEquals(Arrays.asList("Z1025"), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void initAnswerIsStoredAndGuidePageAgreeAsksPermissionThenStartsScan() throws Exception {
        FaceLoadingActivity activity = start("zim-guide");
        // The guide WebView exists only after the init reply is handled, so its presence marks the
        // end of init.
        await(() -> activity.webView != null);
        GlobalConfig config = GlobalConfig.getInstance();
        String server = StubServer.baseUrl();
        // These fields come from the stub server's init reply. The OSS endpoint is the server's
        // own base URL.
        assertEquals("biz-guide-01", config.bizId);
        assertEquals(server, config.getOssConfig().OssEndPoint);
        assertEquals("dtf-face", config.auxOssConfig.BucketName);
        assertEquals(3, config.getConfig().getColl().retry);
        // The guide URL is the server address plus query parameters: device type, suitable type 1,
        // language, SDK version, and the rare-character and hide-agreement flags.
        assertEquals(server + "/guide?deviceType=android&suitableType=1&lan=en&version=2.3.25.1"
            + "&rareCharacter=NO&hideAgreement=NO", shadowOf(activity.webView).getLastLoadedUrl());

        ((PelsafenWebView.Bridge) shadowOf(activity.webView).getJavascriptInterface("dtfBridge")).agree();
        // Idles so that the agree call's posted work hides the page and requests the camera.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.webView.getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // Clears earlier start records so assertScanStarted sees only the activity started by this
        // grant.
        shadowOf(app).clearNextStartedActivities();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED});
        assertScanStarted(activity);
        assertTrue(results.isEmpty());
    }

    @Test
    public void grantedPermissionDownloadsFilteredModelsForcedOncePerValue() throws Exception {
        // The camera is granted up front, so no request is made and the flow goes straight to
        // model download.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File dir = ResourceUtil.getModelDir(app);
        File detect = new File(dir, "face_detect.bin");
        dir.mkdirs();
        // A 3-byte file is already in place. The first zim-direct run is expected to overwrite it
        // with the server's 4096-byte copy.
        Files.write(detect.toPath(), "old".getBytes());
        assertScanStarted(start("zim-direct"));
        // Exactly these three model names end up stored locally.
        assertEquals(Arrays.asList("face_detect.bin", "face_landmark.bin", "face_quality.bin"),
            ResourceUtil.getLocalModels(app).stream().sorted().toList());
        assertEquals(4096, detect.length());

        // The same FORCE_MODEL_DOWNLOAD value again: present models are kept.
        Files.write(detect.toPath(), "old".getBytes());
        assertScanStarted(start("zim-direct"));
        // 3 is the length of "old", so this time the present file was kept.
        assertEquals(3, detect.length());
        assertTrue(results.isEmpty());
    }

    @Test
    public void failedModelDownloadExits() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FaceLoadingActivity activity = start("zim-nomodel");
        // No dialog appears here; the flow ends on its own with Z1001 and never starts the scan
        // screen.
        await(() -> !results.isEmpty());
        assertEquals(Arrays.asList("Z1001"), results);
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void deniedPermissionOffersSettingsAndCancelExitsWithItsCode() throws Exception {
        FaceLoadingActivity activity = start("zim-direct");
        // The camera request is made only after init returns. Waiting for it ensures the denial
        // below answers a real request.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        deny(activity, Manifest.permission.CAMERA);
        assertEquals(app.getString(R.string.dtf_permission_warm_tip), box(activity).titleView.getText());
        // Confirming the warm-tip dialog opens this app's details page in system settings.
        box(activity).confirmButton.performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Back from the settings: asked again; a second denial, then cancel, ends with Z1019.
        activity.onWindowFocusChanged(true);
        // Regaining focus after settings is expected to post a fresh permission request, which
        // idling delivers.
        shadowOf(Looper.getMainLooper()).idle();
        // A different request object shows the permission was asked again.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        deny(activity, Manifest.permission.CAMERA);
        box(activity).cancelButton.performClick();
        assertEquals(Arrays.asList("Z1019"), results);
        assertTrue(activity.isFinishing());

        // With a wish config the microphone is asked too; its denial gives Z1030.
        results.clear();
        // Any non-null wishConfig turns on the microphone request. With the camera already
        // granted, only RECORD_AUDIO is left to deny.
        GlobalConfig.getInstance().wishConfig = new Object();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FaceLoadingActivity wish = start("zim-direct");
        await(() -> shadowOf(wish).getLastRequestedPermission() != null);
        deny(wish, Manifest.permission.RECORD_AUDIO);
        box(wish).cancelButton.performClick();
        // Cancelling after a microphone denial is expected to end with Z1030 rather than Z1019.
        assertEquals(Arrays.asList("Z1030"), results);
    }

    @Test
    public void backGoesBackInPageThenExitDialogOkExitsWithZ1008() throws Exception {
        FaceLoadingActivity activity = start("zim-guide");
        await(() -> activity.webView != null);
        // With page history, back is taken by the WebView (one goBack call) and no dialog shows.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(box(activity).isShowing());

        shadowOf(activity.webView).setCanGoBack(false);
        // Without history, back opens the exit dialog. Cancelling closes it and leaves the screen
        // running.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.dtf_message_box_title_exit_tip), box(activity).titleView.getText());
        box(activity).cancelButton.performClick();
        assertFalse(box(activity).isShowing());
        assertFalse(activity.isFinishing());

        // The close button opens the same exit dialog; confirming it ends with Z1008.
        activity.findViewById(R.id.dtf_close).performClick();
        box(activity).confirmButton.performClick();
        assertEquals(Arrays.asList("Z1008"), results);
        assertTrue(activity.isFinishing());
    }
}

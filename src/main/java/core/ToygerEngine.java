package core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;

import com.alibaba.fastjson.JSONArray;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.model.FaceInfo;
import com.dtf.pelsafen.base.algorithm.IPelsafenDelegate;
import com.dtf.pelsafen.base.algorithm.TGFaceAttr;
import com.dtf.pelsafen.base.face.PelsafenFaceService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import camera.CameraInterface;
import executor.TaskExecutor;
import faceverify.EvidenceList;
import faceverify.FaceVerifyData;
import faceverify.VerifyExtras;

/**
 * The face engine: takes the camera's preview frames, hands them to the face service and posts
 * what it finds to the presenter's handler (901 preview size, 923 preview begins, 910 countdown,
 * 904 tip and action, 911/912/917 colours, 913 verify begins, 902 face taken).
 */
public class ToygerEngine implements Camera.PreviewCallback, IPelsafenDelegate {
    public static final ToygerEngine engine = new ToygerEngine();
    /** Good frames in a row before the face is taken, and per colour of the colour liveness. */
    static final int FRAMES_NEEDED = 10;
    static final int FRAMES_PER_COLOR = 3;
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
    static final String[] LIVENESS = {"NoLiveness", "zfaceBlinkLiveness", "LeftYawLiveness", "RightYawLiveness", "",
        "LipMovementLiveness", "PhotinusLiveness", "NearFarLiveness", "EquipmentLiveness"};

    /** The scan's phase: 0 idle, 1 scanning, 6 face taken, 10 verifying, 11 ended. */
    public volatile int scanState;
    /** Whether frames are used: 0 not yet, 1 scanning, 3 paused under a dialog, 6 face taken. */
    public volatile int state;
    public PelsafenFaceService faceService;
    public int retryIndex;
    public boolean photinusEnabled;
    public boolean colorEnabled;
    public boolean videoEnabled;
    /** The engine's config: the client's ext params and the face area the UI reports. */
    public final HashMap configMap = new HashMap();
    /** Set while the config holds only the protocol's values; cleared once the UI's face area is in. */
    public boolean configDirty;
    public FaceVerifyData verifyData;
    public EvidenceList evidenceList;
    public VerifyExtras verifyExtras;
    Handler handler;
    Context context;
    CameraInterface camera;
    int actionCode;
    boolean previewBegun;
    /** The colour shown (-1: none yet), its good frames, and one frame per colour. */
    int colorStep = -1;
    int colorFrames;
    byte[][] colorData;

    /** Gets ready for a scan on this camera; false when it cannot scan. */
    public boolean init(Context context, Handler handler, CameraInterface camera) {
        if (camera == null || camera.getCamera() == null || handler == null) {
            return false;
        }
        this.context = context;
        this.handler = handler;
        this.camera = camera;
        configMap.clear();
        AndroidClientConfig config = GlobalConfig.getInstance().getConfig();
        String liveness = config != null && config.getColl() != null ? config.getColl().liveness : null;
        if (config != null && config.clientExtParams != null) {
            configMap.putAll(config.clientExtParams);
        }
        configDirty = true;
        actionCode = 0;
        for (int i = 0; i < LIVENESS.length; i++) {
            if (LIVENESS[i].equals(liveness)) {
                actionCode = i;
            }
        }
        photinusEnabled = actionCode == 6;
        colorEnabled = photinusEnabled;
        videoEnabled = false;
        faceService = new PelsafenFaceService(this, FRAMES_NEEDED);
        faceService.setUiShowAction(actionCode);
        verifyData = new FaceVerifyData();
        evidenceList = new EvidenceList();
        verifyExtras = null;
        retryIndex = 0;
        previewBegun = false;
        colorStep = -1;
        scanState = 0;
        state = 0;
        ToygerSession.instance.reset();
        boolean turned = camera.frameRotation % 180 != 0;
        handler.obtainMessage(901, turned ? camera.previewHeight : camera.previewWidth,
            turned ? camera.previewWidth : camera.previewHeight).sendToTarget();
        return true;
    }

    public boolean isVideoExEnabled() {
        return Boolean.TRUE.equals(configMap.get("videoEx"));
    }

    public String getVideoExType() {
        Object type = configMap.get("videoExType");
        return type == null ? null : type.toString();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        ToygerSession session = ToygerSession.instance;
        if (state != 1 || handler == null || faceService == null || data == null) {
            return;
        }
        session.frameData = data;
        session.frameWidth = camera.previewWidth;
        session.frameHeight = camera.previewHeight;
        session.frameRotation = camera.frameRotation;
        session.frameCount++;
        if (!previewBegun) {
            previewBegun = true;
            handler.sendEmptyMessage(923);
            handler.sendEmptyMessage(910);
        }
        try {
            faceService.processImage(data, camera.previewWidth, camera.previewHeight);
        } catch (RuntimeException e) {
            // The algorithm failed on the frame: the scan ends with a system error.
            state = 6;
            RecordService.getInstance().recordException(e);
            handler.obtainMessage(903, "Z1001").sendToTarget();
        }
    }

    @Override
    public void onStateUpdated(int tipCode, int action) {
        ToygerSession session = ToygerSession.instance;
        if (colorStep >= 0 && tipCode != 0) {
            // The face left during the colours: they start again.
            colorStep = -1;
            handler.sendEmptyMessage(917);
        } else if (colorStep >= 0 && ++colorFrames >= FRAMES_PER_COLOR) {
            colorData[colorStep] = session.frameData;
            colorFrames = 0;
            if (++colorStep == COLORS.length) {
                colorStep = -1;
                takeFace();
                return;
            }
            handler.obtainMessage(912, COLORS[colorStep], 0).sendToTarget();
        }
        if (tipCode != session.lastTip || action != session.lastAction) {
            session.lastTip = tipCode;
            session.lastAction = action;
            handler.obtainMessage(904, tipCode, action).sendToTarget();
        }
    }

    @Override
    public void onFaceCaptured(TGFaceAttr attr, Rect faceRect) {
        if (colorStep >= 0 || state != 1) {
            return;
        }
        verifyData.faceAttr = attr;
        verifyData.faceInfo = new FaceInfo();
        verifyData.faceInfo.rect = faceRect;
        if (!photinusEnabled) {
            takeFace();
            return;
        }
        colorStep = 0;
        colorFrames = 0;
        colorData = new byte[COLORS.length][];
        handler.sendEmptyMessage(911);
        handler.obtainMessage(912, COLORS[0], 0).sendToTarget();
    }

    /** Keeps the latest frame as the face (and the colour frames), then 913 and 902. */
    void takeFace() {
        state = 6;
        scanState = 6;
        ToygerSession session = ToygerSession.instance;
        Bitmap face = session.buildBitmap(session.frameData, session.frameWidth, session.frameHeight, session.frameRotation);
        session.faceBitmap = face;
        verifyData.faceImage = face == null ? null : TaskExecutor.encodeBitmap(face);
        verifyData.bestFrame = verifyData.faceImage;
        if (photinusEnabled) {
            writeColors();
        }
        handler.sendEmptyMessage(913);
        handler.sendEmptyMessage(902);
    }

    /** The colours shown (colorinfo JSON) and one NV21 frame under each (a zip). */
    void writeColors() {
        try {
            File dir = new File(context.getCacheDir(), "dtf/color");
            dir.mkdirs();
            File info = new File(dir, "colorinfo.json");
            File video = new File(dir, "colorvideo.zip");
            JSONArray colors = new JSONArray();
            try (FileOutputStream out = new FileOutputStream(info)) {
                for (int color : COLORS) {
                    colors.add(String.format("#%06X", color & 0xffffff));
                }
                out.write(("{\"colors\":" + colors + ",\"width\":" + camera.previewWidth + ",\"height\":" + camera.previewHeight + "}").getBytes());
            }
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(video))) {
                for (int i = 0; i < colorData.length; i++) {
                    zip.putNextEntry(new ZipEntry("frame_" + i + ".nv21"));
                    zip.write(colorData[i]);
                    zip.closeEntry();
                }
            }
            verifyData.colorInfoPath = info.getPath();
            verifyData.colorVideoPath = video.getPath();
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
        }
    }

    /** Stops taking frames for a dialog; what was gathered in this try is dropped. */
    public static void pauseScan(int scanState) {
        RecordService.getInstance().recordEvent(2, "pauseScan", "scanState", String.valueOf(scanState));
        engine.colorStep = -1;
        if (engine.faceService != null && scanState < 6) {
            engine.faceService.reset();
        }
    }

    /** The request after the scan is under way. */
    public static void syncState() {
        engine.scanState = 10;
    }

    /** Ends the verification with an error before a scan ran. */
    public static void reportError(String code, String msg) {
        RecordService.getInstance().recordEvent(2, "reportError", "errCode", code);
        sendResult(code, msg);
    }

    /** Ends the verification with this code. */
    public static void sendResult(String code, String msg) {
        engine.scanState = 11;
        engine.state = 6;
        GlobalConfig.getInstance().exitSdk(code, msg);
    }

    /** Frees the camera and the face service when the screen goes. */
    public void release() {
        if (camera != null) {
            camera.release();
        }
        camera = null;
        handler = null;
        faceService = null;
        context = null;
        state = 0;
    }
}

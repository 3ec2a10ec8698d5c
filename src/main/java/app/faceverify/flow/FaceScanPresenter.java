/*
 * Owns the face-scan screen's state and ties the fragment, engine, countdown and dialogs together.
 * startScan sets the shared engine state to 1. startCountdown runs a timer on its own
 * HandlerThread whose CountdownController reports ticks and expiry back here. Every dialog goes
 * through showMessageBox, which pauses the engine (state 3) and the timer and wraps the caller's
 * callback so either button resumes them. Errors travel as message 903 to the handler, and
 * finishWithError stores a face image, frees frame data, sends the result and finishes the
 * activity.
 */
package app.faceverify.flow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.dtf.face.api.IDTFragment;
import com.dtf.face.api.IDTUICallBack;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.log.RecordService;
import com.dtf.face.verify.R;

import java.util.HashMap;

import registry.CallbackRegistry;
import camera.CameraSurfaceView;
import faceverify.AudioPlayer;
import faceverify.BitmapBlur;
import faceverify.OssUploader;
import app.pelsafen.PelsafenActivity;
import uikit.MessageBoxHelper;
import common.ResourceUtil;
import executor.TaskExecutor;
import core.GlobalConfig;
import core.ToygerEngine;
import core.ToygerSession;
import core.VerifyResultHolder;

/**
 * Holds the face-scan UI state (views, camera, timers) and drives the
 * retry/countdown/message-box control flow.
 */
public final class FaceScanPresenter implements FaceScanView {

    public ImageView previewImage;
    public View mask;

    public CallbackRegistry callbacks;
    public CameraSurfaceView camera;
    public FrameLayout faceContainer;
    public FrameLayout previewContainer;
    public PelsafenActivity activity;
    public IDTFragment fragment;
    public MessageBoxHelper countdown;
    public String token;
    public long startTime = System.currentTimeMillis();
    /**
     * Start point for the total cost that recordTotalCost records.
     */
    public final long createTime = System.currentTimeMillis();
    /**
     * Nonzero picks the interrupt title on time-out; a value of 1 also makes the time-out retry
     * restart the camera preview.
     */
    public int lifecycleState = 0;
    /**
     * Time-out retries used so far, compared against the configured retry limit.
     */
    public int retryCount = 0;
    public int lastEngineState = -1;
    public int lastError = -1;
    public boolean busy = false;
    public final HashMap configUpdates = new HashMap();
    public boolean audioPlaying = false;
    public int lastStep = -1;
    public final VerifyTask task;
    public long elapsed;
    /**
     * Step timings keyed by name, serialized with fastjson once "total" is added; access is
     * guarded by this map's own lock.
     */
    public final HashMap costMap;
    public final Handler handler;
    /**
     * Engine state saved by setPaused(true) and restored by setPaused(false).
     */
    public int previousState;
    public ExitDialogCloseCallback closeCallback;
    public final OssUploader uploader = new OssUploader(this);
    /** The voice prompt VerifyTask mode 3 plays. */
    public String audioName;

    public FaceScanPresenter() {
        this.task = new VerifyTask(this, 3);
        this.elapsed = 0L;
        this.costMap = new HashMap();
        // Messages such as 903 (errors) and 910 (sent after a retry) are handled by MessageHandler
        // on the looper of the thread that builds this presenter.
        this.handler = new Handler(new MessageHandler(this));
        this.previousState = 0;
    }

    public boolean checkRetryLimit() {
        // In engine state 6 no retry is offered and no dialog is shown; the caller just sees
        // false.
        if (6 == ToygerEngine.engine.state) {
            return false;
        }
        // Defaults to 4 unless the client config's coll section gives a limit. For example, with
        // retry 2, retryCount values 0 and 1 pass, and the next check shows the too-many-retries
        // dialog.
        int nLimit = 4;
        AndroidClientConfig clientConfig = GlobalConfig.getInstance().getConfig();
        if (clientConfig != null && clientConfig.getColl() != null) {
            nLimit = clientConfig.getColl().retry;
        }
        if (this.retryCount < nLimit) {
            return true;
        }
        // Limit reached: pause the scan and show the Z1006 dialog, whose OK fails the flow through
        // sendError.
        ToygerEngine.pauseScan(ToygerEngine.engine.scanState);
        showMessageBox(ResourceUtil.getString(R.string.dtf_message_box_title_retry_face_scan_time_out, "dialogTooManyRetriesTitle", this.activity), ResourceUtil.getString(R.string.dtf_message_box_message_retry_face_scan_time_out, "dialogTooManyRetriesMsg", this.activity), ResourceUtil.getString(R.string.dtf_message_box_message_btn_retry_ok_time_out, "dialogTooManyRetriesConfirm", this.activity), null, "Z1006", new RetryLimitCallback(this));
        return false;
    }

    /**
     * Runs at most once: the "total" key marks it done, and it is checked and set under the
     * costMap lock so two threads cannot both record.
     */
    public void recordTotalCost() {
        HashMap costs = new HashMap();
        synchronized (this.costMap) {
            if (this.costMap.containsKey("total")) {
                return;
            }
            // Total is the milliseconds since this presenter was created.
            this.costMap.put("total", Long.valueOf(System.currentTimeMillis() - this.createTime));
            String costStr = JSON.toJSONString(this.costMap);
            costs.put("verifyCost", costStr);
            RecordService.getInstance().recordEvent(2, "actionCost", "cost", costStr);
        }
        // The JSON cost string is merged into the shared result extras, and the map is created on
        // first use.
        if (VerifyResultHolder.getInstance().extParams == null) {
            VerifyResultHolder.getInstance().extParams = new HashMap();
        }
        VerifyResultHolder.getInstance().extParams.putAll(costs);
    }

    /**
     * Pausing drops the timer's pending tick messages. If the engine is already in state 3, the
     * saved state is left alone, so a nested pause does not overwrite it with 3.
     */
    public void setPaused(boolean paused) {
        if (paused && ToygerEngine.engine.state == 3) {
            if (this.countdown != null) {
                this.countdown.handler.removeMessages(0);
                this.countdown.handler.removeCallbacks(null);
            }
        } else if (paused) {
            if (this.countdown != null) {
                this.countdown.handler.removeMessages(0);
                this.countdown.handler.removeCallbacks(null);
            }
            this.previousState = ToygerEngine.engine.state;
            ToygerEngine.engine.state = 3;
        } else {
            // Resuming calls the timer's message handler directly with a fresh message, the same
            // way startCountdown kicks it off, then restores the state saved at pause time.
            if (this.countdown != null) {
                this.countdown.handleMessage(this.countdown.handler.obtainMessage());
            }
            ToygerEngine.engine.state = this.previousState;
        }
    }

    public void startCountdown() {
        int timeOutInterval;
        AndroidClientConfig clientConfig = GlobalConfig.getInstance().getConfig();
        // Falls back to 20 seconds when the config, its coll section or a positive time is
        // missing; for example, a time of 0 gives 20.
        if (clientConfig == null || clientConfig.getColl() == null || (timeOutInterval = clientConfig.getColl().time) <= 0) {
            timeOutInterval = 20;
        }
        CountdownController listener = new CountdownController(this, timeOutInterval);
        MessageBoxHelper timer = new MessageBoxHelper();
        timer.stopped = false;
        timer.totalSeconds = timeOutInterval;
        timer.listener = listener;
        // The timer handles its own messages on a dedicated HandlerThread, so CountdownController
        // must post back to the presenter handler for any UI work.
        timer.thread = new HandlerThread("CountdownUpdater");
        timer.thread.start();
        timer.handler = new Handler(timer.thread.getLooper(), timer);
        // Delivers a first message directly rather than waiting for a send, then keeps the timer
        // so setPaused can reach it.
        timer.handleMessage(timer.handler.obtainMessage());
        this.countdown = timer;
    }

    /** Lets the engine take frames: the scan runs from here. */
    public void startScan() {
        RecordService.getInstance().recordEvent(2, "faceScan", "status", "start scan");
        ToygerEngine.engine.scanState = 1;
        ToygerEngine.engine.state = 1;
    }

    /** The interrupt dialog is for a scan still taking frames. */
    public boolean shouldShowInterrupt() {
        return ToygerEngine.engine.state == 1;
    }

    public void sendError(String error, String zLog) {
        Message msg = Message.obtain();
        // Code 903 carries the error, with any zLog appended after a "~_~" separator. For example,
        // Z1025 with "timeout" becomes "Z1025~_~timeout".
        msg.what = 903;
        msg.obj = zLog != null ? error + "~_~" + zLog : error;
        this.handler.sendMessage(msg);
    }

    /** A failed upload (or nothing to upload) ends in the network error dialog; the verify request is not sent. */
    public void onUploadError(String objectKey, String errMsg) {
        RecordService.getInstance().recordEvent(4, "uploadFaceImage", "status", "false", "key", objectKey, "errMsg", errMsg);
        // Marks the uploader as failed before queuing the Z1025 error.
        uploader.failed = true;
        sendError("Z1025", errMsg);
    }

    public void finishWithError(String errorCode, String errorMsg) {
        // A face image is built from the last frame only if none is stored yet; a null bitmap
        // leaves it null.
        if (VerifyResultHolder.getInstance().faceImage == null) {
            VerifyResultHolder holder = VerifyResultHolder.getInstance();
            ToygerSession pelsafenSession = ToygerSession.instance;
            Bitmap bestFaceCaptureResult = pelsafenSession.buildBitmap(pelsafenSession.frameData, pelsafenSession.frameWidth, pelsafenSession.frameHeight, pelsafenSession.frameRotation);
            holder.faceImage = bestFaceCaptureResult != null ? TaskExecutor.encodeBitmap(bestFaceCaptureResult) : null;
        }
        ToygerSession session = ToygerSession.instance;
        // Frame data and the face bitmap are released before the result goes out; errors while
        // recycling are ignored.
        session.frameData = null;
        try {
            if (session.faceBitmap != null && !session.faceBitmap.isRecycled()) {
                session.faceBitmap.recycle();
            }
            session.faceBitmap = null;
        } catch (Throwable th) {
        }
        RecordService.getInstance().recordEvent(2, "PelsafenActivityClose", "errCode", errorCode);
        ToygerEngine.sendResult(errorCode, errorMsg);
        this.activity.finish();
    }

    public void showPreview(boolean val, boolean blur) {
        Bitmap processBitmap;
        // Does nothing without a preview view. False hides it; true fills it only when it was not
        // already visible, so repeated calls keep the current image.
        if (this.previewImage != null) {
            if (!val) {
                this.previewImage.setVisibility(View.GONE);
                return;
            }
            if (this.previewImage.getVisibility() != View.VISIBLE) {
                this.previewImage.setVisibility(View.VISIBLE);
                ToygerSession pelsafenSession = ToygerSession.instance;
                Bitmap bitmap = pelsafenSession.buildBitmap(pelsafenSession.frameData, pelsafenSession.frameWidth, pelsafenSession.frameHeight, pelsafenSession.frameRotation);
                if (blur) {
                    processBitmap = null;
                    if (bitmap != null) {
                        // Downscale to a sixth, then blur.
                        try {
                            // A 480x640 frame becomes 80x106 (640/6 truncated). Bitmap filtering smooths
                            // the scaled drawing. On OutOfMemoryError the image stays unchanged.
                            processBitmap = Bitmap.createBitmap((int) (bitmap.getWidth() / 6.0f), (int) (bitmap.getHeight() / 6.0f), Bitmap.Config.ARGB_4444);
                            Canvas canvas = new Canvas(processBitmap);
                            canvas.scale(1.0f / 6.0f, 1.0f / 6.0f);
                            Paint paint = new Paint();
                            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
                            canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
                            processBitmap = BitmapBlur.blur(processBitmap, 1, true);
                        } catch (OutOfMemoryError e) {
                        }
                    }
                    if (processBitmap != null) {
                        this.previewImage.setImageBitmap(processBitmap);
                    }
                } else if (bitmap != null) {
                    Bitmap pic = Bitmap.createBitmap(bitmap);
                    this.previewImage.setImageBitmap(pic);
                }
            }
        }
    }

    /**
     * Stops any playing voice prompt first. Returns false without pausing when a box is already up
     * or the fragment refuses it; otherwise it pauses the engine and timer until the wrapper's OK
     * or cancel calls setPaused(false).
     */
    public boolean showMessageBox(String title, String msg, String confirmText, String cancelText, String code, IDTUICallBack.MessageBoxCallBack outerCallBack) {
        if (this.audioPlaying) {
            AudioPlayer.stop();
        }
        if (this.fragment.hasShowMessageBox()
                || !this.fragment.onMessageBoxShow(title, msg, confirmText, cancelText, code, new DialogCallbackWrapper(this, outerCallBack))) {
            return false;
        }
        setPaused(true);
        return true;
    }

}

package app.faceverify.flow;

import com.alipay.zoloz.toyger.SgomInfoManager;
import com.dtf.face.api.IDTUICallBack;
import com.dtf.face.log.RecordService;
import com.dtf.pelsafen.base.face.PelsafenFaceService;

import camera.CameraInterface;
import camera.CameraSurfaceView;
import core.ToygerEngine;
import core.ToygerSession;

/**
 * Callback for the time-out retry dialog: cancel fails with Z1005, OK
 * refreshes the token and retries the scan.
 */
public final class TimeOutRetryCallback implements IDTUICallBack.MessageBoxCallBack {

    public final CountdownController owner;

    public TimeOutRetryCallback(CountdownController owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel() {
        RecordService.getInstance().recordEvent(2, "faceScan",
                "status", "time out, user back");
        owner.presenter.sendError("Z1005", null);
    }

    @Override
    public void onOK() {
        CameraInterface cameraInterface;
        FaceScanPresenter presenter = owner.presenter;
        // The camera preview is restarted only when lifecycleState is 1. A failure there is logged
        // as cameraException and the retry goes on.
        if (presenter.lifecycleState == 1) {
            CameraSurfaceView cameraSurfaceView = presenter.camera;
            if (cameraSurfaceView != null &&
                    (cameraInterface = cameraSurfaceView.getCameraInterface()) != null &&
                    cameraInterface.getCamera() != null) {
                try {
                    cameraInterface.getCamera().startPreview();
                } catch (Throwable th) {
                    RecordService.getInstance().recordEvent(4, "cameraException",
                            "errMsg", RecordService.getStackTraceString(th));
                }
            }
        }
        // lifecycleState is cleared before retrying, so a later time-out uses the normal dialog
        // title.
        presenter.lifecycleState = 0;
        SgomInfoManager.updateToken();
        // The log shows the count before the increment: the first retry logs 0 and passes index 1
        // to the engine.
        RecordService.getInstance().recordEvent(2, "faceScan",
                "status", "time out, user retry:" + presenter.retryCount);
        presenter.retryCount++;
        ToygerSession.instance.reset();
        ToygerEngine pelsafenEngine = ToygerEngine.engine;
        int retryIndex = presenter.retryCount;
        PelsafenFaceService faceService = pelsafenEngine.faceService;
        if (faceService != null) {
            try {
                // The engine records the index only when a face service exists. Retry errors are
                // swallowed.
                pelsafenEngine.retryIndex = retryIndex;
                faceService.retry(retryIndex);
            } catch (Exception e) {
                // no-op
            }
        }
        presenter.fragment.onRetry(presenter.retryCount);
        presenter.handler.sendEmptyMessage(910);
    }
}

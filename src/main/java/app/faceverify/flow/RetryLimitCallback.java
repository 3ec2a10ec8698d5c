package app.faceverify.flow;

import com.dtf.face.api.IDTUICallBack;
import com.dtf.face.log.RecordService;

/**
 * Callback for the "too many retries" message box: fails the flow with
 * Z1006 once the retry limit is exhausted.
 */
public final class RetryLimitCallback implements IDTUICallBack.MessageBoxCallBack {

    public final FaceScanPresenter presenter;

    public RetryLimitCallback(FaceScanPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCancel() {
        // no-op
    }

    /**
     * The failure goes through sendError as message 903 on the presenter's handler instead of
     * finishing directly. Cancel is ignored.
     */
    @Override
    public void onOK() {
        RecordService.getInstance().recordEvent(2, "faceScan",
                "status", "time out, not success");
        presenter.sendError("Z1006", null);
    }
}

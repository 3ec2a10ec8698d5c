package app.faceverify.flow;

import com.dtf.face.api.IDTUICallBack;

/**
 * OK callback that finishes the flow with the given error code.
 */
public final class ErrorDialogOkCallback implements IDTUICallBack.MessageBoxCallBack {

    public final FaceScanPresenter presenter;
    public final String errorCode;

    public ErrorDialogOkCallback(FaceScanPresenter presenter, String errorCode) {
        this.presenter = presenter;
        this.errorCode = errorCode;
    }

    @Override
    public void onCancel() {
        // no-op
    }

    /**
     * Cancel leaves the flow running. Only OK ends it, with the stored code and an empty message.
     */
    @Override
    public void onOK() {
        presenter.finishWithError(errorCode, "");
    }
}

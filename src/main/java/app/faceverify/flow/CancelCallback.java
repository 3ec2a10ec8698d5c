/*
 * Handles a message box for the presenter: cancelling logs a close-button user-back event and
 * sends error Z1046 to the presenter, while OK does nothing.
 */
package app.faceverify.flow;

import com.dtf.face.api.IDTUICallBack;
import com.dtf.face.log.RecordService;

public final class CancelCallback implements IDTUICallBack.MessageBoxCallBack {
    public final FaceScanPresenter presenter;

    public CancelCallback(FaceScanPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onCancel() {
        RecordService.getInstance().recordEvent(2, "userBack", "type", "pressCloseButton");
        this.presenter.sendError("Z1046", null);
    }

    @Override
    public final void onOK() {
    }
}

/*
 * Handles the exit-confirmation message box through its owning ExitDialogCloseCallback. Pressing
 * OK logs a close-button user-back event and sends error Z1008 through the owner's presenter,
 * while cancelling does nothing.
 */
package app.faceverify.flow;

import com.dtf.face.api.IDTUICallBack;
import com.dtf.face.log.RecordService;

public final class OkCallback implements IDTUICallBack.MessageBoxCallBack {
    public final ExitDialogCloseCallback owner;

    public OkCallback(ExitDialogCloseCallback exitDialogCloseCallback) {
        this.owner = exitDialogCloseCallback;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onOK() {
        RecordService.getInstance().recordEvent(2, "userBack", "type", "pressCloseButton");
        this.owner.presenter.sendError("Z1008", null);
    }
}

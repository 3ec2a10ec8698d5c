/*
 * Bridges the alert overlay's listener to an IDTUICallBack.MessageBoxCallBack. An overlay cancel
 * becomes onCancel and an overlay confirm becomes onOK.
 */
package app.faceverify.flow;

import com.dtf.face.api.IDTUICallBack;
import com.dtf.face.ui.overlay.CommAlertOverlay;

public final class MessageBoxAlertListener implements CommAlertOverlay.CommAlertOverlayListener {
    public final IDTUICallBack.MessageBoxCallBack callBack;

    public MessageBoxAlertListener(IDTUICallBack.MessageBoxCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public final void onCancel() {
        // A null callBack turns both buttons into no-ops rather than errors.
        final IDTUICallBack.MessageBoxCallBack target = this.callBack;
        if (target != null) {
            target.onCancel();
        }
    }

    @Override
    public final void onConfirm() {
        final IDTUICallBack.MessageBoxCallBack target = this.callBack;
        if (target != null) {
            target.onOK();
        }
    }
}

/*
 * Bridges the alert overlay's listener to the loading fragment's IMessageBoxCB. An overlay cancel
 * becomes onCancel and an overlay confirm becomes onOK.
 */
package app.faceverify.flow;

import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.face.ui.overlay.CommAlertOverlay;

public final class MessageBoxListener implements CommAlertOverlay.CommAlertOverlayListener {
    public final IDTLoadingFragment.IMessageBoxCB messageBoxCallBack;

    public MessageBoxListener(IDTLoadingFragment.IMessageBoxCB messageBoxCallBack) {
        this.messageBoxCallBack = messageBoxCallBack;
    }

    @Override
    public final void onCancel() {
        // A null messageBoxCallBack turns both buttons into no-ops rather than errors; confirm is
        // reported as onOK.
        final IDTLoadingFragment.IMessageBoxCB target = this.messageBoxCallBack;
        if (target != null) {
            target.onCancel();
        }
    }

    @Override
    public final void onConfirm() {
        final IDTLoadingFragment.IMessageBoxCB target = this.messageBoxCallBack;
        if (target != null) {
            target.onOK();
        }
    }
}

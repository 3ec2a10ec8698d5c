/*
 * Handles the scan fragment's close request by asking the presenter to show the exit-confirm
 * dialog with code Z1008. Only when the box is actually shown does it log a back event, reset the
 * session and reset the engine's face service. The dialog's OK goes to an OkCallback built around
 * this callback.
 */
package app.faceverify.flow;

import com.dtf.face.api.IDTFragment;
import com.dtf.face.log.RecordService;
import com.dtf.face.verify.R;
import com.dtf.pelsafen.base.face.PelsafenFaceService;

import common.ResourceUtil;
import core.ToygerEngine;
import core.ToygerSession;

/**
 * Close callback for the scan fragment: shows the exit dialog and, once it is
 * shown, records the back event and resets the face service.
 */
public final class ExitDialogCloseCallback implements IDTFragment.ICloseCallBack {

    public final FaceScanPresenter presenter;

    public ExitDialogCloseCallback(FaceScanPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onBack() {
        // no-op
    }

    @Override
    public void onClose() {
        // showMessageBox returns false when a box is already showing or the fragment declines it,
        // so a repeated close press skips the reset below.
        if (presenter.showMessageBox(
                ResourceUtil.getString(R.string.dtf_message_box_title_exit_tip, "dialogExitTitle", presenter.activity),
                ResourceUtil.getString(R.string.dtf_message_box_message_exit_tip, "dialogExitMsg", presenter.activity),
                ResourceUtil.getString(R.string.dtf_message_box_btn_ok_tip, "dialogExitConfirm", presenter.activity),
                ResourceUtil.getString(R.string.dtf_message_box_btn_cancel_tip, "dialogExitCancel", presenter.activity),
                "Z1008",
                new OkCallback(this))) {
            RecordService.getInstance().recordEvent(2, "faceScanFailed",
                    "errType", "back", "msg", ToygerSession.instance.getStatusMessage());
            ToygerSession.instance.reset();
            PelsafenFaceService faceService = ToygerEngine.engine.faceService;
            if (faceService != null) {
                // Any exception from the face service reset is swallowed so closing still
                // completes.
                try {
                    faceService.reset();
                } catch (Exception e) {
                    // no-op
                }
            }
        }
    }
}

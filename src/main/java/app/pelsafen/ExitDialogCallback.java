/*
 * The exit confirmation dialog: OK logs a userBack event carrying the stage (1 close, 2 back, as
 * CloseCallback passes) and ends with Z1008, while cancel does nothing and the flow goes on.
 */
package app.pelsafen;

import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.face.log.RecordService;

/** The exit dialog: OK ends the verification with Z1008, cancel stays. */
public final class ExitDialogCallback implements IDTLoadingFragment.IMessageBoxCB {
    public final FaceLoadingActivity activity;
    public final int stage;

    public ExitDialogCallback(FaceLoadingActivity activity, int stage) {
        this.activity = activity;
        this.stage = stage;
    }

    @Override
    public void onOK() {
        RecordService.getInstance().recordEvent(2, "userBack", "stage", String.valueOf(stage));
        activity.exitWithCode("Z1008");
    }

    @Override
    public void onCancel() {
    }
}

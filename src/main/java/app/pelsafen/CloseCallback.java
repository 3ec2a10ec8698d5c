package app.pelsafen;

import com.dtf.face.api.IDTFragment;

/** The loading screen's close (stage 1) and back (stage 2) buttons: both ask before leaving. */
public final class CloseCallback implements IDTFragment.ICloseCallBack {
    public final FaceLoadingActivity activity;

    public CloseCallback(FaceLoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBack() {
        activity.showExitDialog(2);
    }

    @Override
    public void onClose() {
        activity.showExitDialog(1);
    }
}

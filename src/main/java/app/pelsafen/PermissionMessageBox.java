package app.pelsafen;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dtf.face.api.IDTLoadingFragment;

/** The permission dialog: OK opens the app's settings, cancel ends the verification with the code. */
public final class PermissionMessageBox implements IDTLoadingFragment.IMessageBoxCB {
    public final FaceLoadingActivity activity;
    public final String code;

    public PermissionMessageBox(FaceLoadingActivity activity, String code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onOK() {
        // The permissions are checked again when the screen regains focus.
        activity.pendingFocusInit = true;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    @Override
    public void onCancel() {
        activity.exitWithCode(code);
    }
}

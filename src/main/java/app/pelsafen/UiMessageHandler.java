/*
 * Routes the loading screen's handler messages. 903 shows the error dialog or exits at once, 909
 * starts model preparation, and 916 carries its outcome in arg1 (see ProcessCallback), either
 * opening the scan screen or ending with Z1001. The agree message checks permissions, which leads
 * back to 909.
 */
package app.pelsafen;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.face.ui.widget.PelsafenWebView;

import java.util.Map;

/**
 * The loading screen's messages: 903 an error code (obj), 909 permissions granted, 916 models
 * ready (arg1 0) or failed, and the guide page's agree action.
 */
public final class UiMessageHandler implements Handler.Callback {
    public final FaceLoadingActivity activity;

    public UiMessageHandler(FaceLoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 903:
                final String code = (String) msg.obj;
                // Either button of the error dialog ends the verification with the code.
                IDTLoadingFragment.IMessageBoxCB exit = new IDTLoadingFragment.IMessageBoxCB() {
                    @Override
                    public void onOK() {
                        activity.exitWithCode(code);
                    }

                    @Override
                    public void onCancel() {
                        activity.exitWithCode(code);
                    }
                };
                // When no dialog can be shown, the verification ends with the same code at once.
                if (!activity.showErrorDialog(code, exit)) {
                    activity.exitWithCode(code);
                }
                return true;
            case 909:
                FaceLoadingActivity.prepareModels(activity);
                return true;
            case 916:
                if (msg.arg1 == 0) {
                    Intent intent = new Intent(activity, PelsafenActivity.class);
                    // Each extra param becomes a String extra on the scan screen's intent, with
                    // key and value cast to String.
                    for (Object entry : activity.getExtraParams().entrySet()) {
                        Map.Entry extra = (Map.Entry) entry;
                        intent.putExtra((String) extra.getKey(), (String) extra.getValue());
                    }
                    activity.startActivity(intent);
                    // Finishing keeps the loading screen off the back stack once scanning starts.
                    activity.finish();
                } else {
                    // Without its models the face engine cannot start.
                    activity.exitWithCode("Z1001");
                }
                return true;
            case PelsafenWebView.MSG_AGREE:
                activity.onAuthClick();
                // The authorization is recorded before the permission check that leads on to the
                // scan.
                activity.checkPermissions();
                return true;
            default:
                // Returning false lets the Handler handle any other message itself.
                return false;
        }
    }
}

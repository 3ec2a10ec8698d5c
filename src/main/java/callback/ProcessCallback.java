package callback;

import android.os.Message;

import app.pelsafen.FaceLoadingActivity;

/** Sends the loading screen its message once a background job ends: arg1 0 on success, 1 on failure. */
public class ProcessCallback {
    public final FaceLoadingActivity activity;
    public final Message msg;

    public ProcessCallback(FaceLoadingActivity activity, Message msg) {
        this.activity = activity;
        this.msg = msg;
    }

    public void onFinish(boolean success) {
        msg.arg1 = success ? 0 : 1;
        activity.handler.sendMessage(msg);
    }
}

package app.pelsafen;

/** Work posted to the loading screen's handler: kind 1 shows the web UI, kind 0 checks the permissions again. */
public final class PostRunnable implements Runnable {
    public final FaceLoadingActivity activity;
    public final int kind;

    public PostRunnable(FaceLoadingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            activity.initWebUi();
        } else {
            // Back from the app's settings page (see PermissionMessageBox).
            activity.checkPermissions();
        }
    }
}

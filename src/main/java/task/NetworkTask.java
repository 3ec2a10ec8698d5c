package task;

import com.dtf.face.network.APICallback;

import api.ApiClient;
import app.faceverify.flow.CountdownController;
import executor.TaskExecutor;
import validate.ValidateRequest;

import java.util.Map;

/**
 * Network-side runnables: 6 waits for the pending uploads and then starts the verify request,
 * 9 sends the verify request with its args map, 10 shows the time-out dialog on the handler's thread.
 */
public final class NetworkTask implements Runnable {
    public final int kind;
    public final Object target;

    public NetworkTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6: {
                // Uploads run on the same worker: come back later rather than block it.
                ValidateRequest request = (ValidateRequest) target;
                if (request.uploader != null && !request.uploader.pendingUploads.isEmpty()) {
                    TaskExecutor.getHandler().postDelayed(this, 20);
                } else {
                    request.start();
                }
                break;
            }
            case 9: {
                Map<String, Object> args = (Map<String, Object>) target;
                ApiClient.getInstance().verifyRequest(args, (APICallback) args.get("callback"));
                break;
            }
            case 10:
                ((CountdownController) target).showTimeOutDialog();
                break;
        }
    }
}

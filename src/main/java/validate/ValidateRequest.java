package validate;

import com.dtf.face.log.RecordService;

import executor.TaskExecutor;
import faceverify.OssUploader;
import task.NetworkTask;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One verify request: its args, the task that sends it and the callbacks its answer goes to.
 * With a next protocol it waits in pendingRequests until that flow starts it.
 */
public class ValidateRequest {
    public static final List<ValidateRequest> pendingRequests = new CopyOnWriteArrayList<>();

    public CopyOnWriteArrayList<ZimValidateCallback> callbacks;
    public ZimValidateCallback callback;
    public OssUploader uploader;
    public HashMap<String, Object> args;
    public NetworkTask task;

    /** Sends the request on the worker thread, unless an upload failed (that ends in its own dialog). */
    public void start() {
        if (uploader != null && uploader.failed) {
            RecordService.getInstance().recordEvent(4, "startNetVerify", "status", "false", "errMsg", "upload failed");
            return;
        }
        TaskExecutor.execute(task);
    }
}

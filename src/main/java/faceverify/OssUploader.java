package faceverify;

import android.util.Pair;

import com.dtf.face.config.OSSConfig;
import com.dtf.face.log.RecordService;

import app.faceverify.flow.FaceScanPresenter;
import executor.TaskExecutor;
import params.ValidateParams;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Puts the scan's objects to the object store an OSSConfig names (PUT OssEndPoint/oss/bucket/key) on
 * the worker thread, keeping each object's key by its index. A failed upload goes to the
 * presenter's onUploadError unless it was added as optional.
 */
public class OssUploader {
    public final FaceScanPresenter presenter;
    public final CopyOnWriteArrayList<Pair<String, Integer>> evidenceIndexes = new CopyOnWriteArrayList<>();
    /** Indexes of the uploads not finished yet. */
    public final CopyOnWriteArrayList<Integer> pendingUploads = new CopyOnWriteArrayList<>();
    public ValidateParams validateParams;
    /** Set once an upload failed: the verify request is then not sent. */
    public volatile boolean failed;
    private final Map<Integer, String> objectKeys = new ConcurrentHashMap<>();

    public OssUploader(FaceScanPresenter presenter) {
        this.presenter = presenter;
    }

    public void addUpload(final int index, final String bucket, final String objectKey, final byte[] data,
                          final OSSConfig config, final boolean optional) {
        objectKeys.put(index, objectKey);
        pendingUploads.add(index);
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    error = put(config.OssEndPoint + "/oss/" + bucket + "/" + objectKey, data);
                } catch (Throwable t) {
                    error = String.valueOf(t);
                }
                RecordService.getInstance().recordEvent(error == null ? 2 : 4, "ossUpload",
                        "key", objectKey, "status", String.valueOf(error == null), "errMsg", String.valueOf(error));
                if (error != null && !optional) {
                    presenter.onUploadError(objectKey, error);
                }
                pendingUploads.remove(Integer.valueOf(index));
            }
        });
    }

    /** Names the evidence uploaded under this index. */
    public void bindEvidence(int index, String name) {
        evidenceIndexes.add(new Pair<>(name, index));
    }

    public String getObjectKey(int index) {
        return objectKeys.get(index);
    }

    /** Null when the store took the object, else what went wrong. */
    private static String put(String url, byte[] data) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            int status = conn.getResponseCode();
            return status / 100 == 2 ? null : "HTTP " + status;
        } finally {
            conn.disconnect();
        }
    }
}

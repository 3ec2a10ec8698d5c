package common;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.log.RecordService;

import java.io.File;
import java.util.List;

import callback.ProcessCallback;
import core.GlobalConfig;
import executor.TaskExecutor;

/**
 * Fetches the face models the protocol lists (clientExtParams MODEL_URLS: file name to URL) into
 * ResourceUtil's model directory.
 */
public class ModelDownloader {

    /** Deletes the local models, so the next download fetches them all again. */
    public static void forceDownload(Context context) {
        File[] files = ResourceUtil.getModelDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        ResourceUtil.modelCache = null;
    }

    /**
     * Fetches, on the worker thread, the listed models named in either filter (all of them when
     * both filters are null) that are missing locally, or all of those when force is set.
     */
    public static void download(Context context, final List<String> filterList, final List<String> filterListQuality,
                                final boolean force, final ProcessCallback callback) {
        AndroidClientConfig config = GlobalConfig.getInstance().getConfig();
        final JSONObject urls = config == null || config.clientExtParams == null ? null
            : config.clientExtParams.getJSONObject("MODEL_URLS");
        final File dir = ResourceUtil.getModelDir(context);
        TaskExecutor.execute(() -> {
            boolean success = true;
            if (urls != null) {
                dir.mkdirs();
                for (String name : urls.keySet()) {
                    boolean wanted = (filterList == null && filterListQuality == null)
                        || (filterList != null && filterList.contains(name))
                        || (filterListQuality != null && filterListQuality.contains(name));
                    File file = new File(dir, name);
                    if (wanted && (force || !file.isFile())) {
                        success &= fetch(urls.getString(name), file);
                    }
                }
            }
            callback.onFinish(success);
        });
    }

    private static boolean fetch(String url, File file) {
        String error = TaskExecutor.download(url, file);
        if (error != null) {
            RecordService.getInstance().recordEvent(4, "modelDownload", "url", url, "errMsg", error);
        }
        return error == null;
    }
}

/*
 * Fetches a named voice prompt from its URL into the cache's face-audio folder, then loads it into
 * AudioPlayer from that file; a failed download is only logged with its error.
 */
package faceverify;

import com.dtf.face.log.RecordService;

import java.io.File;

import core.GlobalConfig;
import executor.TaskExecutor;

/** Downloads a voice prompt into the cache's dtf/face-audio/, then loads it. */
public class AudioDownloadTask implements Runnable {
    public final String name;
    public final String url;

    public AudioDownloadTask(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * Needs GlobalConfig's context set first; AudioPlayer.hasAudioFile looks in this same folder.
     */
    static File cacheDir() {
        return new File(GlobalConfig.getInstance().getContext().getCacheDir(), "dtf/face-audio/");
    }

    @Override
    public void run() {
        File dir = cacheDir();
        String error = TaskExecutor.download(url, new File(dir, name));
        if (error == null) {
            AudioPlayer.load(dir.getAbsolutePath(), name, true);
        } else {
            RecordService.getInstance().recordEvent(4, "audioDownload", "name", name, "errMsg", error);
        }
    }
}

package faceverify;

import com.dtf.face.log.RecordService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import core.GlobalConfig;

/** Downloads a voice prompt into the cache's dtf/face-audio/, then loads it. */
public class AudioDownloadTask implements Runnable {
    public final String name;
    public final String url;

    public AudioDownloadTask(String name, String url) {
        this.name = name;
        this.url = url;
    }

    static File cacheDir() {
        return new File(GlobalConfig.getInstance().getContext().getCacheDir(), "dtf/face-audio/");
    }

    @Override
    public void run() {
        File dir = cacheDir();
        File part = new File(dir, name + ".part");
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                in.transferTo(out);
            }
            if (part.renameTo(new File(dir, name))) {
                AudioPlayer.load(dir.getAbsolutePath(), name, true);
            }
        } catch (Exception e) {
            part.delete();
            RecordService.getInstance().recordEvent(4, "audioDownload", "name", name, "errMsg", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

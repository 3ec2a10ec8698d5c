package executor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs work off the main thread on one worker HandlerThread. ActivityStack arms timeoutTask when
 * the last activity goes; it quits the worker if no activity came back in the meantime.
 */
public class TaskExecutor {
    public static volatile boolean hasActivities;
    public static final TimeoutTask timeoutTask = new TimeoutTask();
    private static HandlerThread thread;
    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            thread = new HandlerThread("TaskExecutor");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /** Runs the task on the worker thread. */
    public static void execute(Runnable task) {
        getHandler().post(task);
    }

    /** Stops the pending timeout, as an activity is still open. */
    public static synchronized void stopAll() {
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    /** Quits the worker thread; the next task starts a new one. */
    static synchronized void quit() {
        if (thread != null && !hasActivities) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    public static byte[] encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** prefix_name.ext, or prefix_name with an empty ext. */
    public static String buildFileName(String prefix, String name, String ext) {
        String fileName = prefix + "_" + name;
        return ext == null || ext.isEmpty() ? fileName : fileName + "." + ext;
    }

    /** The file's bytes, or null when it is missing or unreadable. */
    public static byte[] readFile(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }

    public static String encodeFile(String path) {
        byte[] data = readFile(path);
        return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Fetches the URL into the file, through a .part file so that only a whole download lands
     * under its name. Null on success, else what went wrong.
     */
    public static String download(String url, File file) {
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                in.transferTo(out);
            }
            if (!part.renameTo(file)) {
                throw new IllegalStateException("cannot keep " + file);
            }
            return null;
        } catch (Exception e) {
            part.delete();
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

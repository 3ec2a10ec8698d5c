package api;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dtf.face.network.APICallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import executor.TaskExecutor;

/**
 * Requests to the verification server, whose address is the system property dtf.api.url. The
 * work runs on the worker thread; answers come back on the main thread.
 */
public class ApiClient {
    private static final ApiClient INSTANCE = new ApiClient();

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    /** Sends the init request: every param but "callback" goes in the JSON body. */
    public void initRequest(Map<String, Object> params, APICallback callback) {
        JSONObject body = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!"callback".equals(entry.getKey())) {
                body.put(entry.getKey(), entry.getValue());
            }
        }
        send("/init", body, "success", callback);
    }

    /** Sends the verify request: the args' validateParams is the JSON body; an answer carries the server's code. */
    public void verifyRequest(Map<String, Object> args, APICallback callback) {
        send("/verify", (JSONObject) JSON.toJSON(args.get("validateParams")), "code", callback);
    }

    /** Posts on the worker thread; an answer holding okKey goes to onSuccess, anything else to onError with Z1025. */
    private void send(final String path, final JSONObject body, final String okKey, final APICallback callback) {
        TaskExecutor.execute(() -> {
            JSONObject answer = null;
            String error;
            try {
                answer = post(path, body);
                error = answer.getString("msg");
            } catch (Exception e) {
                error = e.toString();
            }
            final JSONObject result = answer;
            final String msg = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null && result.get(okKey) != null && !Boolean.FALSE.equals(result.get(okKey))) {
                    callback.onSuccess(result);
                } else {
                    callback.onError("Z1025", msg);
                }
            });
        });
    }

    /** POSTs the body as JSON to the server's path and parses the answer, error answers too. */
    static JSONObject post(String path, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("dtf.api.url", "") + path).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            try (InputStream stream = in) {
                return JSON.parseObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            conn.disconnect();
        }
    }
}

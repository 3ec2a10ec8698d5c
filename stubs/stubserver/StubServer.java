// Stand-in for the verification server: init answers for the zimIds in zims.json, model and audio files, the guide page.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

/**
 * Runs on 127.0.0.1 at a free port and publishes its address as the system property dtf.api.url.
 * "${server}" in the data file stands for that address.
 */
public class StubServer {
    public static final String DATA_FILE = "stubs/stubserver/zims.json";
    private static HttpServer server;
    private static String baseUrl;

    /** Starts the server once and returns its address, e.g. http://127.0.0.1:PORT. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/init", StubServer::init);
            server.createContext("/files/", StubServer::file);
            server.createContext("/guide", StubServer::guide);
            server.createContext("/oss/", ObjectStore::object);
            server.createContext("/verify", ObjectStore::verify);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("dtf.api.url", baseUrl);
        }
        return baseUrl;
    }

    public static synchronized String baseUrl() {
        return baseUrl;
    }

    /** POST {zimId}: {success, bizId, protocol} for a known zimId, else 404 {success: false, msg}. */
    static void init(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String data = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        JSONObject entry = JSON.parseObject(data.replace("${server}", baseUrl))
            .getJSONObject(request == null ? null : request.getString("zimId"));
        JSONObject answer = new JSONObject();
        answer.put("success", entry != null);
        if (entry == null) {
            answer.put("msg", "unknown zimId");
        } else {
            answer.putAll(entry);
        }
        send(exchange, entry == null ? 404 : 200, "application/json", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET /files/NAME: 4 KB made from the name, the same on every request. */
    static void file(HttpExchange exchange) throws IOException {
        byte[] bytes = new byte[4096];
        new Random(exchange.getRequestURI().getPath().hashCode()).nextBytes(bytes);
        send(exchange, 200, "application/octet-stream", bytes);
    }

    /** GET /guide: the guide page; its button calls the app's dtfBridge.agree(). */
    static void guide(HttpExchange exchange) throws IOException {
        String page = "<html><body><p>Face verification</p>"
            + "<button onclick=\"dtfBridge.agree()\">Agree</button></body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

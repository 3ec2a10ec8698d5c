// Stand-in for the object store and the verify endpoint of the verification server.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * PUT /oss/BUCKET/KEY stores an object; POST /verify judges a verify request by its face image.
 * Verify codes: Z5120 verified (the success code), Z5121 refused (face image missing or not an
 * image, or a named color video not stored).
 */
public class ObjectStore {
    public static final String VERIFIED = "Z5120";
    public static final String REFUSED = "Z5121";
    /** The stored objects by "BUCKET/KEY". */
    public static final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    static void object(HttpExchange exchange) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        objects.put(exchange.getRequestURI().getPath().substring("/oss/".length()), exchange.getRequestBody().readAllBytes());
        StubServer.send(exchange, 200, "text/plain", new byte[0]);
    }

    /**
     * POST ValidateParams: the face image must be stored under the protocol's bucket and imageUrl, and decode;
     * a colorVideoUrl ("BUCKET/KEY") must name a stored object.
     */
    static void verify(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject oss = request == null ? null : (JSONObject) JSONPath.eval(request, "$.protocol.protocolContent.ossConfig");
        byte[] image = oss == null || request.getString("imageUrl") == null ? null
            : objects.get(oss.getString("BucketName") + "/" + request.getString("imageUrl"));
        JSONObject answer = new JSONObject();
        String colorVideo = request == null ? null : request.getString("colorVideoUrl");
        if (colorVideo != null && !colorVideo.isEmpty() && !objects.containsKey(colorVideo)) {
            answer.put("code", REFUSED);
            answer.put("msg", "color video missing");
        } else if (image == null) {
            answer.put("code", REFUSED);
            answer.put("msg", "face image missing");
        } else if (ImageIO.read(new ByteArrayInputStream(image)) == null) {
            answer.put("code", REFUSED);
            answer.put("msg", "face image is not an image");
        } else {
            answer.put("code", VERIFIED);
            answer.put("msg", "verified");
        }
        StubServer.send(exchange, 200, "application/json", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}

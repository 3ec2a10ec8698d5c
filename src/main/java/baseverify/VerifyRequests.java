package baseverify;

import com.dtf.face.network.APICallback;

import java.util.HashMap;
import java.util.Map;

/** Builds the params of the requests to the verification server. */
public class VerifyRequests {
    /** The init request's params; the callback rides along under "callback". */
    public static Map<String, Object> buildInitParams(String zimId, String metaInfo, APICallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("zimId", zimId);
        params.put("metaInfo", metaInfo);
        params.put("callback", callback);
        return params;
    }
}

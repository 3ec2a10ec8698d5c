/*
 * Handles the init request's answer. On success it copies the server's protocol, bizId and OSS
 * config into the shared GlobalConfig, logs the event and opens the web UI. On error it logs and
 * hands the code to the loading screen.
 */
package app.pelsafen;

import com.alibaba.fastjson.JSONObject;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.Protocol;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;

import core.GlobalConfig;

/** The init request's answer: stores the protocol and goes on to the web UI, or shows the error dialog. */
public final class SessionCallback implements APICallback {
    public final FaceLoadingActivity activity;
    public final String zimId;

    public SessionCallback(FaceLoadingActivity activity, String zimId) {
        this.activity = activity;
        this.zimId = zimId;
    }

    @Override
    public void onSuccess(JSONObject answer) {
        GlobalConfig config = GlobalConfig.getInstance();
        JSONObject protocol = answer.getJSONObject("protocol");
        // A missing "protocol" key clears any earlier protocol instead of keeping it.
        config.protocol = protocol == null ? null : protocol.toJavaObject(Protocol.class);
        AndroidClientConfig clientConfig = config.getConfig();
        if (clientConfig != null && clientConfig.clientExtParams != null) {
            // Keeps a JSON string copy of the extension params next to the parsed object.
            clientConfig.clientExtParamStr = clientConfig.clientExtParams.toJSONString();
        }
        config.bizId = answer.getString("bizId");
        config.auxOssConfig = config.getOssConfig();
        RecordService.getInstance().recordEventCustomZimId(zimId);
        RecordService.getInstance().recordEvent(2, "netInit", "status", "success", "bizId", config.bizId);
        // Runs only after the config is filled in, so the web UI sees this session's values.
        activity.initWebUi();
    }

    @Override
    public void onError(String code, String msg) {
        RecordService.getInstance().recordEvent(4, "netInit", "zimId", zimId, "errMsg", msg);
        activity.sendErrorCode(code);
    }
}

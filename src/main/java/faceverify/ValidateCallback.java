/*
 * Receives the outcome of the network verify call, either as a JSON answer or as an error code and
 * message. It records a "netVerify" event with the bizId and the milliseconds since startTime,
 * then passes the answered flag, code and msg to the ZimValidateCallback stored under
 * "zimValidateCallback" in args. ProtocolComparator also reads startTime to order pending
 * requests.
 */
package faceverify;

import com.alibaba.fastjson.JSONObject;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;

import params.ValidateParams;
import validate.ZimValidateCallback;

import java.util.Map;

/** The verify request's answer: logs it with its cost and hands the code to the args' zimValidateCallback. */
public final class ValidateCallback implements APICallback {
    public final ValidateParams params;
    public final long startTime;
    public final Map<String, Object> args;

    public ValidateCallback(ValidateParams params, long startTime, Map<String, Object> args) {
        this.params = params;
        this.startTime = startTime;
        this.args = args;
    }

    @Override
    public void onSuccess(JSONObject answer) {
        deliver(true, answer.getString("code"), answer.getString("msg"));
    }

    @Override
    public void onError(String code, String msg) {
        deliver(false, code, msg);
    }

    private void deliver(boolean answered, String code, String msg) {
        // The event is recorded with 2 when answered and 4 on error; cost is now minus startTime,
        // so a start at 1000 and an answer at 1450 logs "450".
        RecordService.getInstance().recordEvent(answered ? 2 : 4, "netVerify", "bizId", params.bizId, "code", code,
                "msg", msg, "cost", String.valueOf(System.currentTimeMillis() - startTime));
        // The cast throws if the value is another type; a missing key gives null, and the result
        // is then only logged.
        ZimValidateCallback callback = (ZimValidateCallback) args.get("zimValidateCallback");
        if (callback != null) {
            callback.onResult(answered, code, msg);
        }
    }
}

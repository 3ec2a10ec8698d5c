package navigation;

import android.app.Activity;

import java.util.Map;

/** Takes the flow on when the protocol names a next one. */
public interface FlowHandler {
    void gotoNextFlow(Activity activity, String code, String msg, Map<String, Object> extras);
}

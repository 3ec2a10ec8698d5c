package io.rong.push.platform;

import android.content.Context;

import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.pushconfig.PushConfig;

/**
 * A push channel: registers the device and reports its token to PushManager.
 */
public interface IPush {

    PushType getPushType();

    void register(Context context, PushConfig config, long id);

    /** Hands a registration failure of this push type to PushManager. */
    static void onGetTokenError(PushType type, long code, String message) {
        PushManager.getInstance().onTokenError(type, code, message);
    }
}

package io.rong.push;

import android.content.Context;

import io.rong.push.common.PushCacheHelper;

/**
 * Receives what the push channels report: tokens are kept in PushCacheHelper and, like
 * errors, handed on to the listener.
 */
public class PushManager {

    /** Told of each token and error a push channel reports; may be called off the main thread. */
    public interface TokenListener {
        void onToken(PushType type, String token);

        void onTokenError(PushType type, long code, String message);
    }

    private static final PushManager INSTANCE = new PushManager();
    private volatile TokenListener listener;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void setTokenListener(TokenListener listener) {
        this.listener = listener;
    }

    /**
     * A token from a push channel.
     *
     * @param extra extra data of the channel; FCM has none
     * @param save  whether to keep the token for later registrations
     */
    public void onReceiveToken(Context context, PushType type, String token, String extra,
            boolean save) {
        if (save) {
            PushCacheHelper.getInstance().saveToken(context, type, token);
        }
        TokenListener l = listener;
        if (l != null) {
            l.onToken(type, token);
        }
    }

    public void onTokenError(PushType type, long code, String message) {
        TokenListener l = listener;
        if (l != null) {
            l.onTokenError(type, code, message);
        }
    }
}

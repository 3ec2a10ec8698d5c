package io.rong.push.pushconfig;

import io.rong.push.PushType;
import io.rong.push.TokenBean;

import java.util.List;

/**
 * Lookups over the push settings and tokens.
 */
public class PushConfigCenter {

    /** The token of this push type in the list, or null when there is none. */
    public static String getToken(List<TokenBean> tokens, PushType type) {
        if (tokens != null) {
            for (TokenBean bean : tokens) {
                if (bean.getType() == type) {
                    return bean.getToken();
                }
            }
        }
        return null;
    }
}

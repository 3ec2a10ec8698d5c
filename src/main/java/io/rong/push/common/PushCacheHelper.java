package io.rong.push.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import io.rong.push.PushType;
import io.rong.push.TokenBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last token of each push type in SharedPreferences, as a JSON list of TokenBean.
 */
public class PushCacheHelper {

    private static final String PREFS = "push_cache";
    private static final String KEY_TOKENS = "tokens";
    private static final PushCacheHelper INSTANCE = new PushCacheHelper();

    public static PushCacheHelper getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored tokens; empty when none was kept. */
    public synchronized List<TokenBean> getToken(Context context) {
        String json = prefs(context).getString(KEY_TOKENS, null);
        List<TokenBean> tokens = json == null ? null : JSON.parseArray(json, TokenBean.class);
        return tokens == null ? new ArrayList<TokenBean>() : tokens;
    }

    /** Stores the token, replacing the one kept for the same push type. */
    public synchronized void saveToken(Context context, PushType type, String token) {
        List<TokenBean> tokens = getToken(context);
        for (int i = tokens.size() - 1; i >= 0; i--) {
            if (tokens.get(i).getType() == type) {
                tokens.remove(i);
            }
        }
        tokens.add(new TokenBean(type, token));
        prefs(context).edit().putString(KEY_TOKENS, JSON.toJSONString(tokens)).apply();
    }
}

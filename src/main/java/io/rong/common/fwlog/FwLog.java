package io.rong.common.fwlog;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;

/**
 * Structured log: a tag and key/value pairs, written as one JSON line through android.util.Log.
 */
public class FwLog {

    private static final String TAG = "FwLog";

    /** What a log line is about. _T starts a step, _R ends it, _S is a single event. */
    public enum LogTag {
        L_PUSH_CONFIG_REGISTER_T,
        L_PUSH_CONFIG_REGISTER_R,
        L_PUSH_CONFIG_S
    }

    /** Key/value pairs of one log line, in the order they were added. */
    public static class Param {
        private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        public Param add(String key, Object value) {
            values.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            return JSON.toJSONString(values);
        }
    }

    public static Param param(String key, Object value) {
        return new Param().add(key, value);
    }

    public static void info(LogTag tag, Param param) {
        Log.i(TAG, tag.name() + " " + param);
    }
}

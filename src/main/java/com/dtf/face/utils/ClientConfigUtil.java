package com.dtf.face.utils;

import android.os.Build;

import com.alibaba.fastjson.JSONArray;
import com.dtf.face.config.AndroidClientConfig;

import core.GlobalConfig;

/** Reads switches of the client config from the init answer. */
public class ClientConfigUtil {
    /** True when the client config's "videoExDevices" list names this device's model. */
    public static boolean isCfgVideoExDevice() {
        AndroidClientConfig config = GlobalConfig.getInstance().getConfig();
        if (config == null || config.clientExtParams == null) {
            return false;
        }
        JSONArray models = config.clientExtParams.getJSONArray("videoExDevices");
        return models != null && models.contains(Build.MODEL);
    }
}

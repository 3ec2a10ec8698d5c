package com.dtf.face.network;

import com.alibaba.fastjson.JSONObject;

/** The answer to a request to the verification server, delivered on the main thread. */
public interface APICallback {
    void onSuccess(JSONObject answer);

    void onError(String code, String msg);
}

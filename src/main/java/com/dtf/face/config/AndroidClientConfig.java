package com.dtf.face.config;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

/** The Android client's part of the init answer. */
public class AndroidClientConfig {
    public JSONObject clientExtParams;
    /** clientExtParams as text, kept by SessionCallback for the logs. */
    public String clientExtParamStr;
    public HashMap<String, String> suitable;
    private NavigatePage navi;
    private Coll coll;

    /** Scan collection limits: retries allowed, seconds per try, and the liveness action asked for. */
    public static class Coll {
        public int retry;
        public int time;
        public String liveness;
    }

    public NavigatePage getNavi() {
        return navi;
    }

    public Coll getColl() {
        return coll;
    }

    public void setColl(Coll coll) {
        this.coll = coll;
    }
}

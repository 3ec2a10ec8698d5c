package com.dtf.face.verify;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import app.pelsafen.FaceLoadingActivity;
import core.GlobalConfig;
import core.VerifyResultHolder;
import util.DeviceUtils;

/** Starts a face verification for a zimId and reports its result to the caller. */
public class DTFaceFacade {
    /** Extras handed on to the next flow when the protocol has one. */
    public static final Map<String, Object> S_EXTRAS = new HashMap<>();

    public interface ResultCallback {
        void onResult(String code, String msg, VerifyResultHolder result);
    }

    public static void verify(Context context, String zimId, ResultCallback callback) {
        GlobalConfig config = GlobalConfig.getInstance();
        config.setContext(context.getApplicationContext());
        config.zimId = zimId;
        config.resultCallback = callback;
        // What the previous init answer left goes; what the integrating app set stays.
        config.protocol = null;
        config.bizId = null;
        config.auxOssConfig = null;
        config.setSuitableType("0");
        VerifyResultHolder.reset();
        DeviceUtils.preferences = context.getSharedPreferences("dtf_face", Context.MODE_PRIVATE);
        Intent intent = new Intent(context, FaceLoadingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

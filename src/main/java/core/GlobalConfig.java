/*
 * Holds the settings of the running verification in one process-wide object: the init answer's
 * protocol, ids, flags, fragment classes and the caller's callback. The getters read the client
 * and OSS configs out of the protocol's content, and give null when the protocol or its content is
 * missing. refreshMetaInfo rebuilds the device JSON, which DispatchTask kind 2 calls. exitSdk
 * hands the result to the callback.
 */
package core;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.OSSConfig;
import com.dtf.face.config.Protocol;
import com.dtf.face.verify.DTFaceFacade;

import navigation.FlowHandler;

/** Settings of the running verification: what the caller and the init answer set. */
public class GlobalConfig {
    /**
     * Created when the class loads; every getInstance call returns this one object, so its fields
     * keep their values until set again.
     */
    private static final GlobalConfig INSTANCE = new GlobalConfig();

    public String zimId;
    public String deviceToken;
    public String bizId;
    public Protocol protocol;
    public OSSConfig auxOssConfig;
    public String metaInfo;
    public String extInfo;
    public boolean showErrorDialog = true;
    public boolean useAltFaceImage;
    public boolean chameleonEnabled;
    public Object wishConfig;
    public Object customConfig;
    public Class<? extends Fragment> fragmentClass;
    public Class<?> customFragmentClass;
    public Class<?> alternateFragmentClass;
    public Class<?> wishClass;
    public FlowHandler flowHandler;
    public DTFaceFacade.ResultCallback resultCallback;
    private Context context;
    /**
     * Starts as "0"; getSuitableFlag and getShowStyle both return this same value.
     */
    private String suitableType = "0";

    public static GlobalConfig getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public AndroidClientConfig getConfig() {
        return protocol == null || protocol.protocolContent == null ? null
            : protocol.protocolContent.androidClientConfig;
    }

    public Protocol getDtProtocol() {
        return protocol;
    }

    public OSSConfig getOssConfig() {
        return protocol == null || protocol.protocolContent == null ? null : protocol.protocolContent.ossConfig;
    }

    public void setSuitableType(String suitableType) {
        this.suitableType = suitableType;
    }

    public String getSuitableFlag() {
        return suitableType;
    }

    public String getShowStyle() {
        return suitableType;
    }

    /** This flow verifies faces only: no eID card reading. */
    public boolean isEidMode() {
        return false;
    }

    /** This flow verifies faces only: no document OCR. */
    public boolean isOcrMode() {
        return false;
    }

    public boolean isNewStyle() {
        return false;
    }

    public boolean useAlternateFragment() {
        return alternateFragmentClass != null;
    }

    /** True when the protocol asks for the near/far liveness action. */
    public boolean isNearFar() {
        AndroidClientConfig config = getConfig();
        // Checks each step for null, and the constant comes first in equals, so a missing liveness
        // gives false.
        return config != null && config.getColl() != null && "NearFarLiveness".equals(config.getColl().liveness);
    }

    public void refreshMetaInfo() {
        JSONObject meta = new JSONObject();
        meta.put("deviceType", "android");
        meta.put("deviceModel", Build.MODEL);
        meta.put("osVersion", Build.VERSION.RELEASE);
        meta.put("sdkVersion", "2.3.25.1");
        // Replaces any earlier metaInfo, so each call reads the device's details afresh.
        metaInfo = meta.toJSONString();
    }

    /** Hands the result to the caller's callback, once per verification. */
    public void exitSdk(String code, String msg) {
        DTFaceFacade.ResultCallback callback = resultCallback;
        // Cleared before the call, so a second exitSdk for the same verification finds null and
        // returns without calling.
        resultCallback = null;
        if (callback != null) {
            // Passes whichever holder is current at this moment.
            callback.onResult(code, msg, VerifyResultHolder.getInstance());
        }
    }
}

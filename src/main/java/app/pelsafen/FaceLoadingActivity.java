/*
 * Runs the loading step of a verification flow. onCreate places a loading fragment in a
 * full-screen container. The first onResume checks the CPU ABI, SDK level and Verifier.check, then
 * sends an init request built from the zimId and the intent's meta info. initWebUi either shows a
 * navigation web page, with query parameters added to the configured URL, or goes straight to
 * checkPermissions. Results pass through the shared handler as message 909 once permissions are
 * settled, 903 with an error code, and 916 for model preparation. Setup failures that cannot go on
 * call exitWithCode, which finishes the activity and reports the code through
 * GlobalConfig.exitSdk.
 */
package app.pelsafen;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.NavigatePage;
import com.dtf.face.config.Protocol;
import com.dtf.face.config.ProtocolContent;
import com.dtf.face.config.SolutionConfig;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;
import com.dtf.face.ui.pelsafen.FaceLoadingFragment;
import com.dtf.face.ui.widget.PelsafenWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import api.ApiClient;
import baseverify.Verifier;
import baseverify.VerifyRequests;
import callback.ProcessCallback;
import common.ModelDownloader;
import common.ResourceUtil;
import core.GlobalConfig;
import util.DeviceUtils;
import monitor.Telemetry;

import static com.dtf.face.verify.R.string.*;

/**
 * The base class supplies the permission machinery, noTitle and sessionKey. This subclass adds the
 * environment check, the guide web page, error dialogs and the handler that receives the flow's
 * messages.
 */
public class FaceLoadingActivity extends BaseActivity {

    /**
     * Full-screen root view created in onCreate. Its id, android.R.id.primary, is also part of the
     * loading fragment's tag.
     */
    public FrameLayout container;
    /**
     * Created at most once, lazily, by initAuthWebView. It stays null when no guide page is shown,
     * so every use checks for null first.
     */
    public PelsafenWebView webView;
    /**
     * Set once at the end of onCreate. It is null when the fragment could not be created or does
     * not implement IDTLoadingFragment, and in that case onCreate has already exited with Z7001.
     */
    public IDTLoadingFragment loadingFragment;

    /**
     * Guard so the environment check and the init request in onResume run only on the first resume
     * of this instance, not on every return to the foreground.
     */
    public boolean envChecked = false;
    /**
     * Read and cleared in onWindowFocusChanged. When true, the next gain of window focus posts
     * PostRunnable with 0 once.
     */
    public boolean pendingFocusInit = false;
    /**
     * The handler is built on the thread that constructs the activity, which for an Android
     * activity is the main thread. Messages sent here from any thread are therefore handled on the
     * UI thread by UiMessageHandler.
     */
    public final Handler handler = new Handler(new UiMessageHandler(this));

    /**
     * Static so that code without an activity reference of its own can start model preparation.
     * The same message, what 916 with arg1 0, is either sent at once or handed to the download
     * callback.
     */
    public static void prepareModels(FaceLoadingActivity activity) {
        final Message msg = Message.obtain();
        msg.arg1 = 0;
        msg.what = 916;
        // In eid mode no models are fetched and the 916 message goes straight to the handler.
        if (GlobalConfig.getInstance().isEidMode()) {
            activity.handler.sendMessage(msg);
        } else {
            List<String> filterList = null;
            AndroidClientConfig config = GlobalConfig.getInstance().getConfig();
            if (config != null && config.clientExtParams != null) {
                // 强制模型更新
                String update = config.clientExtParams.getString("FORCE_MODEL_DOWNLOAD");
                if (update != null) {
                    String configUpdate = null;
                    SharedPreferences preferences = DeviceUtils.preferences;
                    if (preferences != null) {
                        byte[] decoded = null;
                        try {
                            // With no stored value getString returns null and the decode throws.
                            // The throw is swallowed and decoded stays null, so configUpdate stays
                            // null.
                            decoded = Base64.decode(preferences.getString("FORCE_MODEL_DOWNLOAD", null),
                                Base64.NO_WRAP);
                        } catch (Throwable ignored) {
                        }
                        if (decoded != null) {
                            configUpdate = new String(decoded);
                        }
                    }
                    // Example: the server sends "A" and nothing is stored, so "A".equals(null) is
                    // false. The value is saved and a forced download starts. On later runs a
                    // matching stored value skips the forced download.
                    if (!update.equals(configUpdate)) {
                        DeviceUtils.saveString("FORCE_MODEL_DOWNLOAD", update);
                        ModelDownloader.forceDownload(activity);
                    }
                }
            }

            AndroidClientConfig mConfig =
                GlobalConfig.getInstance().getConfig();
            if (mConfig != null && mConfig.clientExtParams != null) {
                // MODEL_FILES is an optional JSON array that narrows which models are downloaded.
                // A parse failure is ignored and leaves filterList null.
                String modelFiles =
                    mConfig.clientExtParams.getString("MODEL_FILES");
                if (!TextUtils.isEmpty(modelFiles)) {
                    try {
                        filterList =
                            JSON.parseObject(modelFiles, ArrayList.class);
                    } catch (Throwable ignored) {
                    }
                }
            }

            List<String> filterListQuality = null;
            AndroidClientConfig mConfigQuality =
                GlobalConfig.getInstance().getConfig();
            if (mConfigQuality != null
                && mConfigQuality.clientExtParams != null) {
                // Same handling as MODEL_FILES, but for the quality model list. The two lists are
                // passed to the downloader as separate arguments.
                String modelFiles =
                    mConfigQuality.clientExtParams.getString("QUALITY_MODEL_FILES");
                if (!TextUtils.isEmpty(modelFiles)) {
                    try {
                        filterListQuality =
                            JSON.parseObject(modelFiles, ArrayList.class);
                    } catch (Throwable ignored) {
                    }
                }
            }

            // The download runs whether or not a forced download was started above.
            // ProcessCallback receives both the activity and the prepared 916 message.
            ModelDownloader.download(activity, filterList, filterListQuality,
                false, new ProcessCallback(activity, msg));
        }
    }

    /**
     * Gives outside code a way to reach the base class check directly. Unlike the override
     * checkPermissions, it does not call onPermissionsGranted when permissions are granted.
     */
    public static boolean callSuperCheckPermissions(FaceLoadingActivity activity) {
        return activity.superCheckPermissions();
    }

    /**
     * Checks whether classes needed at runtime were removed by Proguard
     */
    public static boolean checkProguardClasses(FaceLoadingActivity activity) {
        // Collects the messages of failed class lookups. An empty string at the end means every
        // required class was found.
        String exceptionDescription = "";
        if (GlobalConfig.getInstance().isOcrMode()) {
            exceptionDescription += missingOcrClasses();
        }
        // The wish classes are checked only when OCR is off or its class was found, so the report
        // holds at most one of these two failures.
        if (TextUtils.isEmpty(exceptionDescription)
            && GlobalConfig.getInstance().wishConfig != null) {
            exceptionDescription += missingWishClasses();
        }
        // One of the eid or algorithm checks always runs, and its message is appended to whatever
        // the earlier checks produced.
        if (GlobalConfig.getInstance().isEidMode()) {
            exceptionDescription += missingEidClasses();
        } else {
            exceptionDescription += missingAlgorithmClasses();
        }
        // On any missing class the event is logged, the activity exits with Z1038, and true tells
        // the caller to stop the flow.
        if (!TextUtils.isEmpty(exceptionDescription)) {
            RecordService.getInstance().recordEvent(2,
                "proguardCheck", "classNotFoundException",
                exceptionDescription);
            activity.exitWithCode("Z1038");
            return true;
        }
        return false;
    }

    private static String missingOcrClasses() {
        String exceptionDescription = "";
        // Only one class is probed, and any Exception from the lookup is turned into its message.
        try {
            Class.forName("com.dtf.face.ocr.verify.DTFOcrFacade");
        } catch (Exception e) {
            exceptionDescription += e.getMessage();
        }
        return exceptionDescription;
    }

    private static String missingWishClasses() {
        String exceptionDescription = "";
        // All three lookups share one try block, so the first missing class stops the rest. Only
        // its message is reported. Throwable is caught, which also covers linkage errors, not only
        // ClassNotFoundException.
        try {
            Class.forName("com.dtf.wish.api.WishResponse");
            Class.forName("com.dtf.wish.ui.WishFragment");
            Class.forName("com.dtf.voice.api.IVoiceCallBack");
        } catch (Throwable e) {
            exceptionDescription += e.getMessage();
        }
        return exceptionDescription;
    }

    private static String missingEidClasses() {
        String exceptionDescription = "";
        // The lookups stop at the first missing class. Only ClassNotFoundException is caught here.
        try {
            Class.forName("com.eidlink.idocr.sdk.EidLinkSE");
            Class.forName("net.sf.scuba.data.Country");
            Class.forName("org.jmrtd.cbeff.BiometricDataBlock");
        } catch (ClassNotFoundException e) {
            exceptionDescription += e.getMessage();
        }
        return exceptionDescription;
    }

    private static String missingAlgorithmClasses() {
        String exceptionDescription = "";
        // The five algorithm class names are assembled from string pieces. As with the other
        // probes, the first ClassNotFoundException ends the checks.
        try {
            Class.forName(
                "com.dtf" + "." +
                    "pelsafen" + "." +
                    "base" + "." +
                    "algorithm" + "." +
                    "IPelsafenDelegate");
            Class.forName(
                "com.dtf" + "." +
                    "pelsafen" + "." +
                    "base" + "." +
                    "doc" + "." +
                    "PelsafenDocAlgorithmConfig");
            Class.forName(
                "com.dtf" + "." +
                    "pelsafen" + "." +
                    "base" + "." +
                    "PelsafenLogger");
            Class.forName(
                "com.dtf" + "." +
                    "pelsafen" + "." +
                    "base" + "." +
                    "PelsafenLog");
            Class.forName(
                    "com.dtf" + "." +
                    "pelsafen" + "." +
                    "base" + "." + "face" + "." +
                    "FaceBlobManager");
        } catch (ClassNotFoundException e) {
            exceptionDescription += e.getMessage();
        }
        return exceptionDescription;
    }

    /**
     * Every permission check made through this override moves the flow forward on its own once
     * permissions are already granted. The extra step comes from onPermissionsGranted, which sends
     * message 909.
     */
    @Override
    public final boolean checkPermissions() {
        boolean granted = super.checkPermissions();
        if (granted) {
            onPermissionsGranted();
        }
        return granted;
    }

    @Override
    public final boolean hasWish() {
        return GlobalConfig.getInstance().wishConfig != null;
    }

    @Override
    public final boolean ocrUnavailable() {
        if (GlobalConfig.getInstance().isEidMode()) {
            return false;
        }
        boolean available = false;
        if (GlobalConfig.getInstance().isOcrMode()) {
            try {
                Class.forName("com.dtf.face.ocr.verify.DTFOcrFacade");
                available = true;
            } catch (Throwable ignored) {
            }
        }
        return !available;
    }

    @Override
    public final void onPermissionsDenied(ArrayList deniedPermissions) {
        if (deniedPermissions.size() > 0) {
            String code;
            if (Manifest.permission.RECORD_AUDIO.equals(deniedPermissions.get(0))) {
                code = "Z1030";
            } else {
                code = "Z1019";
            }
            showErrorDialog(code, new PermissionMessageBox(this,
                code));
        } else {
            handler.sendEmptyMessage(909);
        }
    }

    /**
     * Builds the first screen, either the guide web page or a direct permission check. It touches
     * views, so it must run on the main thread.
     */
    public final void initWebUi() {
        // Off the main thread, the work is re-posted through the handler, which runs on the main
        // looper, and this call returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new PostRunnable(this, 1));
            return;
        }
        // showGuide becomes true only once the guide URL has been loaded. Otherwise the fallback
        // at the end runs the permission check instead.
        boolean showGuide = false;
        String suitType = "0";

        AndroidClientConfig config = GlobalConfig.getInstance().getConfig();

        if (config != null) {
            // 适老新增的字段
            if (null != config.suitable) {
                if (config.suitable.containsKey("suitableType")) {
                    // The configured suitable type is applied only when no TalkBack or
                    // ScreenReaderService entry appears in the colon-separated list of enabled
                    // accessibility services. With a screen reader on, suitType stays "0".
                    boolean screenReaderOn = false;
                    TextUtils.SimpleStringSplitter
                        splitter = new TextUtils.SimpleStringSplitter(':');
                    final String settingValue = android.provider.Settings.Secure.getString(this.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                    if (settingValue != null) {
                        splitter.setString(settingValue);
                        while (splitter.hasNext()) {
                            final String componentNameString = splitter.next();
                            if (componentNameString.contains("TalkBackService")
                                || componentNameString.contains("ScreenReaderService")) {
                                screenReaderOn = true;
                                break;
                            }
                        }
                    }
                    if (!screenReaderOn) {
                        suitType = config.suitable.get("suitableType");
                    }
                }
                // This runs whenever config.suitable is present, even without a suitableType key,
                // and then stores the default "0".
                GlobalConfig.getInstance().setSuitableType(suitType);

                if (!TextUtils.equals(suitType, "0")) {
                    // Serializes the map to JSON text and replaces every "voiceUrl" with "dtf" and
                    // every "voiceSig" with "sigdtf" in that text, then parses the text back into
                    // a HashMap.
                    config.suitable = JSON.parseObject(JSON.toJSON(config.suitable).toString().replace("voiceUrl", "dtf").replace("voiceSig", "sigdtf"),HashMap.class);
                }
            }

            Protocol protocol = GlobalConfig.getInstance().protocol;
            NavigatePage naviPage = null;
            // The navigation page comes first from solutionConfig.navi, then from
            // androidClientConfig.getNavi(). With neither present, the guide is skipped.
            if (protocol != null) {
                ProtocolContent content = protocol.protocolContent;
                if (content != null) {
                    SolutionConfig solutionConfig = content.solutionConfig;
                    if (solutionConfig != null) {
                        naviPage = solutionConfig.navi;
                    }
                    if (naviPage == null && content.androidClientConfig != null) {
                        naviPage = content.androidClientConfig.getNavi();
                    }
                }
            }
            // The page is shown when the agreement is enabled or rare-character UI is needed, and
            // only with a non-empty URL.
            if (naviPage != null && (naviPage.isEnable()
                || naviPage.isNeedRareCharUi())) {
                String url = naviPage.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    // On failure initAuthWebView has already exited or fallen back to the
                    // permission check, so returning here avoids a second check.
                    if (!initAuthWebView()) {
                        return;
                    }
                    if (loadingFragment != null) {
                        ViewGroup contentView =
                            loadingFragment.getAuthorizationViewContainer();
                        if (contentView != null && webView != null) {
                            // The view may already sit in this container from initAuthWebView.
                            // Clearing the container first prevents addView from throwing because
                            // the child still has a parent.
                            contentView.removeAllViews();
                            contentView.addView(webView);
                            loadingFragment.showAuthorizationView();
                            loadingFragment.hideLoadingView();
                        } else {
                            loadingFragment.hideAuthorizationView();
                            loadingFragment.showLoadingView();
                        }
                    }
                    if (webView != null) {
                        if (naviPage.isNeedRareCharUi()) {
                            DeviceUtils.rareCharEnabled = true;
                        }

                        webView.setHandler(handler);

                        Uri.Builder builder = Uri.parse(url).buildUpon();
                        builder.appendQueryParameter("deviceType", "android");
                        builder.appendQueryParameter("suitableType", suitType);

                        List<String> localModels = ResourceUtil.getLocalModels(this);
                        // Loads the local models only when exactly three are present and nothing
                        // has been cached yet.
                        if (localModels != null && localModels.size() == 3 && ResourceUtil.modelCache == null) {
                            ResourceUtil.loadModels(this);
                        }

                        String language = ResourceUtil.language;
                        // Example: with ResourceUtil.language equal to the system language and a
                        // zh-TW locale, the tag uppercased contains "TW", so lan=TW. With no
                        // context, lan=en.
                        if (ResourceUtil.getSystemLanguage().equals(language)) {
                            Context context = GlobalConfig.getInstance().getContext();
                            if (context == null) {
                                language = "en";
                            } else {
                                Locale locale = context.getResources().getConfiguration().locale;
                                language = locale.getLanguage();
                                if (locale.toLanguageTag().toUpperCase().contains("TW")
                                    || locale.getDisplayCountry().equalsIgnoreCase("中國")) {
                                    language = "TW";
                                }
                            }
                        } else {
                            // Example: "zh-HK" gives "HK", "en-US" gives "en". A value without
                            // exactly one hyphen, such as "fr", is sent unchanged.
                            String[] split = language.split("-");
                            if (split.length == 2) {
                                if ("TW".equals(split[1]) || "HK".equals(split[1])) {
                                    language = split[1].toUpperCase();
                                } else {
                                    language = split[0];
                                }
                            }
                        }

                        builder.appendQueryParameter("lan", language);
                        // rareCharacter and hideAgreement both come from the navigation page.
                        // Example: enable false with rare-character UI needed gives
                        // rareCharacter=YES and hideAgreement=YES.
                        builder.appendQueryParameter("version", "2.3.25.1")
                            .appendQueryParameter("rareCharacter",
                                naviPage.isNeedRareCharUi() ? "YES" : "NO")
                            .appendQueryParameter("hideAgreement",
                                naviPage.isEnable() ? "NO" : "YES");
                        String urlAddParams = builder.toString();

                        webView.loadUrl(urlAddParams);
                        webView.setVisibility(View.VISIBLE);
                        RecordService.getInstance()
                            .recordEvent(2, "initPelsafenUI",
                                "startGuid",
                                String.valueOf(naviPage.isEnable()), "url",
                                urlAddParams);
                        // From here on the permission check is left to the web page flow, for
                        // example through onAuthClick, and is not started by this method.
                        showGuide = true;
                    }
                }
            }
        }

        // This path also runs when there is no config, no navigation page, or an empty URL.
        // checkPermissions is the override here, so a grant sends 909 at once.
        if (!showGuide)

        {
            // 适老导航页
            // 未返回导航配置，或urlStr连接为空时，不展示该页面
            RecordService.getInstance().recordEvent(2,
                "initPelsafenUI", "startGuid", "false");
            // 直接进入SDK
            checkPermissions();
            // 未展示导航页时,适老化强制处理为非适老
            if (TextUtils.equals("2", suitType)) {
                // Only type "2" is reset when no guide is shown. Other non-zero types stay as set
                // above.
                GlobalConfig.getInstance().setSuitableType("0");
            }
        }

    }

    /**
     * stage is passed unchanged to ExitDialogCallback, which handles the user's choice.
     * onBackPressed uses 2.
     */
    public final void showExitDialog(int stage) {
        String title;
        String message;
        String btnOk;
        String btnCancel;
        final boolean isWishMode = GlobalConfig.getInstance().wishConfig != null;
        boolean isNewStyle = GlobalConfig.getInstance().isNewStyle();
        // Without a fragment no dialog can be shown, so the exit is reported at once as Z1008
        // through the handler.
        if (loadingFragment == null) {
            RecordService.getInstance().recordEvent(2,
                "userBack", "type", "homeBack", "msg",
                "mLoadingFragment is null");
            sendErrorCode("Z1008");
            return;
        }
        // Wish mode uses wish strings. Otherwise the new style takes its message from the title
        // resource and passes -1 for the title.
        if (isWishMode) {
            title = ResourceUtil.getWishString(dtf_wish_dlg_exit_title, "wishExitAsk", this);
            message = ResourceUtil.getWishString(dtf_wish_dlg_exit_msg, "wishExitMsgAsk", this);
        } else {
            if (isNewStyle) {
                title = ResourceUtil.getDialogString(-1, this, "dialogExitTitle");
                message = ResourceUtil.getDialogString(dtf_message_box_title_exit_tip, this, "dialogExitMsg");
            } else {
                title = ResourceUtil.getDialogString(dtf_message_box_title_exit_tip, this, "dialogExitTitle");
                message = ResourceUtil.getDialogString(dtf_message_box_message_exit_tip, this, "dialogExitMsg");
            }
        }
        if (isWishMode) {
            btnOk = ResourceUtil.getWishString(dtf_wish_dlg_exit, "msgBoxExit", this);
        } else {
            btnOk = ResourceUtil.getDialogString(dtf_message_box_btn_ok_tip, this, "dialogExitConfirm");
        }
        if (isWishMode) {
            btnCancel = ResourceUtil.getWishString(dtf_wish_dlg_exit_cancel, "wishExitCancel", this);
        } else {
            btnCancel = ResourceUtil.getDialogString(dtf_message_box_btn_cancel_tip, this, "dialogExitCancel");
        }
        // "Z1008" is passed as the dialog's code together with the callback.
        loadingFragment.showMessageBox(title, message, btnOk, btnCancel, "Z1008", new ExitDialogCallback(this, stage));
    }

    /**
     * Copies only the orientation and comeFrom extras, and only when they are non-empty. With no
     * intent the map is empty, never null.
     */
    public final HashMap getExtraParams() {
        Intent intent = getIntent();
        HashMap map = new HashMap();
        if (intent != null) {
            String stringExtra = intent.getStringExtra("ext_params_key_screen_orientation");
            String comeFrom = intent.getStringExtra("comeFrom");

            if (!TextUtils.isEmpty(stringExtra)) {
                map.put("ext_params_key_screen_orientation", stringExtra);
            }

            if (!TextUtils.isEmpty(comeFrom)) {
                map.put("comeFrom", comeFrom);
            }
        }
        return map;
    }

    public final void onAuthClick() {
        // When permissions are still needed, the web view is hidden so the permission prompts are
        // not covered by it.
        if (webView != null && getPermissions().size() > 0) {
            // hide webView when permissions required
            webView.setVisibility(View.GONE);
        }
        // The event carries an extra suitable=true pair only when the suitable flag is exactly
        // "1".
        if (TextUtils.equals(GlobalConfig.getInstance().getSuitableFlag(), "1")) {
            RecordService.getInstance().recordEvent(2, "guidPage",
                "action", "click auth", "suitable", "true");
        } else {
            RecordService.getInstance().recordEvent(2, "guidPage",
                "action", "click auth");
        }
    }

    /**
     * Returns false when setup failed and the caller must stop. In that case it has already either
     * exited with Z1039 or moved on to the permission check.
     */
    public final boolean initAuthWebView() {
        // The web view is created only once, and only when a fragment exists to hold it.
        if (loadingFragment != null && webView == null) {

            boolean enableEnvPriority = true;

            ViewGroup contentView =
                loadingFragment.getAuthorizationViewContainer();
            try {
                webView = new PelsafenWebView(this, null);
                if (contentView != null) {
                    contentView.addView(webView);
                    // Timers are resumed right after attaching when rare-character mode is already
                    // on, matching what onResume does.
                    if (DeviceUtils.rareCharEnabled && webView != null) {
                        webView.resumeTimers();
                    }
                }
            } catch (Exception e) {
                AndroidClientConfig config =
                    GlobalConfig.getInstance().getConfig();
                if (config != null && config.clientExtParams != null) {
                    String enableAlgExecStr =
                        config.clientExtParams.getString("ENABLE_ENV_PRIORITY");
                    if (!TextUtils.isEmpty(enableAlgExecStr)) {
                        // Any value other than "0", including an absent or empty one, keeps the
                        // fallback that skips the guide and continues.
                        enableEnvPriority = !"0".equals(enableAlgExecStr);
                    }
                }
                // The whole client ext parameter string is logged next to the stack trace, or an
                // empty string when there is none.
                RecordService.getInstance()
                    .recordEvent(4,
                        "initAuthWebviewError", "errMsg",
                        RecordService.getStackTraceString(e),
                        "ENABLE_ENV_PRIORITY",
                        config == null || config.clientExtParamStr == null ? "" : config.clientExtParamStr);
                if (!enableEnvPriority) {
                    exitWithCode("Z1039");
                } else {
                    // Fallback without the guide: behaves as if the user clicked authorize, drops
                    // the loading view, then checks permissions, whose grant sends 909.
                    onAuthClick();
                    if (loadingFragment != null) {
                        loadingFragment.hideLoadingView();
                    }
                    checkPermissions();
                }
                return false;
            }
            loadingFragment.showAuthorizationView();
            loadingFragment.hideLoadingView();
        } else {
            // Reached when the web view already exists. The loading state is shown here, and
            // initWebUi then re-attaches the view and shows authorization again.
            loadingFragment.hideAuthorizationView();
            loadingFragment.showLoadingView();
        }
        return true;
    }

    /**
     * Logs the SDK level and sends 909, the same message sent for an empty denied list. Both paths
     * therefore continue the same way.
     */
    public final void onPermissionsGranted() {
        RecordService.getInstance().recordEvent(2,
            "androidPermssion", "status",
            "permissions already granted, enter sdk", "android_sdk",
            String.valueOf(Build.VERSION.SDK_INT));
        handler.sendEmptyMessage(909);
    }

    @Override
    public final void onBackPressed() {
        // Back first walks the guide page's own history. Only at its start does it open the exit
        // dialog.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            showExitDialog(2);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place when the base class's
        // onCreate runs.
        noTitle = true;
        super.onCreate(savedInstanceState);
        // Each new activity instance gets a fresh session key from ResourceUtil.
        sessionKey = ResourceUtil.createSessionKey();
        RecordService.getInstance().recordEvent(2, "lifeCycle",
            "FaceLoadingActivity", "onCreate");

        SgomInfoManager.updateSgomInfo(-940345500, null);

        container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        // A fixed id is needed so the fragment transaction can target the container and the
        // fragment tag stays the same across recreation.
        container.setId(android.R.id.primary);
        container.setBackgroundColor(Color.WHITE);
        setContentView(container);

        IDTLoadingFragment loadingFragment = null;

        if (container != null) {
            Class<? extends Fragment> loadingFragmentClass =
                    GlobalConfig.getInstance().fragmentClass;
            int id = container.getId();
            // A fragment class from GlobalConfig takes precedence. FaceLoadingFragment is the
            // default.
            if (loadingFragmentClass == null) {
                loadingFragmentClass = FaceLoadingFragment.class;
            }
            Fragment fragment = null;
            try {
                // Example tag: "FaceLoadingActivity:" plus the container id. After recreation the
                // fragment manager finds the earlier fragment under this tag.
                final String fragmentTag = getClass().getSimpleName()
                        + ":" + id;
                final FragmentManager fm = getFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                fragment = fm.findFragmentByTag(fragmentTag);
                // A reused fragment gets fresh intent arguments, merged into any it already has,
                // and is reattached instead of replaced.
                if (fragment != null) {
                    if (fragment.getArguments() == null) {
                        try {
                            fragment.setArguments(buildArgs(getIntent()));
                        } catch (Exception e) {
                            RecordService.getInstance().recordException(e);
                        }
                    } else {
                        fragment.getArguments().putAll(buildArgs(getIntent()));
                    }
                    ft.attach(fragment);
                } else {
                    // newInstance needs a public no-argument constructor. If it throws, the
                    // exception is recorded, fragment stays null and the activity exits with Z7001
                    // below.
                    fragment = loadingFragmentClass.newInstance();
                    fragment.setArguments(buildArgs(getIntent()));
                    ft.replace(id, fragment, fragmentTag);
                }
                // commitAllowingStateLoss lets the commit go through even if instance state was
                // already saved.
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                RecordService.getInstance().recordException(e);
            }
            if (fragment instanceof IDTLoadingFragment) {
                loadingFragment = (IDTLoadingFragment) fragment;
            } else {
                RecordService.getInstance().recordEvent(2,
                    "PelsafenLoadingInit", "msg", "Invalid Clz");
            }
        } else {
            RecordService.getInstance().recordEvent(2,
                "PelsafenLoadingInit", "msg", "Container Null");
        }

        // The field is set before onUILoadSuccess, so code reached from that call already sees the
        // fragment.
        this.loadingFragment = loadingFragment;
        if (loadingFragment != null) {
            loadingFragment.onUILoadSuccess();
        } else {
            exitWithCode("Z7001");
        }
    }

    @Override
    public final void onDestroy() {
        if (webView != null) {
            // History is cleared and the view destroyed before super.onDestroy, so the page does
            // not outlive the activity.
            webView.clearHistory();
            webView.destroy();
        }
        RecordService.getInstance().recordEvent(2, "lifeCycle",
            "FaceLoadingActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Timers are resumed on every resume when rare-character mode is on.
        if (DeviceUtils.rareCharEnabled && webView != null) {
            webView.resumeTimers();
        }

        if (!envChecked) {
            envChecked = true;
            Telemetry.record(1);

            final IDTLoadingFragment loadingFragment = this.loadingFragment;
            if (loadingFragment != null) {
                loadingFragment.setCloseCallBack(new CloseCallback(this));
                loadingFragment.showLoadingView();
                // 1 success, others errors
                int envStatus = 1;
                // A substring test on the ABI list. "x86" is not found, gives status 3 and code
                // Z1003, while "arm64-v8a" passes.
                if (!"arm64-v8a,armeabi-v7a,".contains(Build.CPU_ABI)) {
                    envStatus = 3;
                } else {
                    String minSDKVerstr = Build.VERSION.SDK;
                    // The legacy SDK string is parsed as a number. Below 18 gives status 2, which
                    // maps to Z1004.
                    if (minSDKVerstr != null && Integer.parseInt(
                        minSDKVerstr) < 18) {
                        envStatus = 2;
                    } else {
                        if (Verifier.check(1)
                            == -1) {
                            envStatus = 5;
                        }
                    }
                }

                // Status to code: 2 gives Z1004, 5 gives Z1018, 3 gives Z1003, any other gives
                // Z1000. These are sent as message 903 and the init request is skipped.
                if (1 != envStatus) {
                    if (2 == envStatus) {
                        sendErrorCode("Z1004");
                    } else if (5 == envStatus) {
                        sendErrorCode("Z1018");
                    } else if (3 == envStatus) {
                        sendErrorCode("Z1003");
                    } else {
                        sendErrorCode("Z1000");
                    }
                    RecordService.getInstance().recordEvent(
                        2,
                        "enviromentCheck", "result", "false");
                } else {
                    RecordService.getInstance().recordEvent(2,
                        "enviromentCheck", "result", "success");

                    final GlobalConfig config = GlobalConfig.getInstance();
                    String zimId = config.zimId;

                    // Without a zimId the activity just finishes, with no error code passed to
                    // exitSdk.
                    if (zimId == null) {
                        finish();
                        return;
                    } else {
                        String metaInfos = "";
                        Intent intent = getIntent();
                        if (null != intent && intent.hasExtra(
                                "pelsafen_meta_info")) {
                            metaInfos = intent.getStringExtra(
                                    "pelsafen_meta_info");
                        }

                        if (loadingFragment != null) {
                            loadingFragment.showLoadingView();
                        }
                        RecordService.getInstance()
                                .recordEvent(2,
                                        "startNetInit",
                                        "zimId", zimId, "meta", metaInfos);

                        // The session callback travels inside the returned parameter map under
                        // "callback", and is read back out for initRequest. deviceToken is added
                        // only when non-empty.
                        Map<String, Object> params = VerifyRequests.buildInitParams(zimId, metaInfos, new SessionCallback(this, zimId));
                        String deviceToken = config.deviceToken;
                        if (!TextUtils.isEmpty(deviceToken)) {
                            params.put("deviceToken", deviceToken);
                        }
                        ApiClient.getInstance().initRequest(params, (APICallback) params.get("callback"));
                    }
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        RecordService.getInstance().recordEvent(2, "lifeCircle",
            "FaceLoadingActivity", "onStart");
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fires once: the flag is cleared after posting, so later focus changes post nothing until
        // the flag is set again.
        if (pendingFocusInit && hasFocus) {
            handler.post(new PostRunnable(this, 0));
            pendingFocusInit = false;
        }
    }

    /**
     * Errors are queued as message 903 with the code as obj, not handled inline, so they are
     * processed on the main thread after the current work.
     */
    public final void sendErrorCode(String errorCode) {
        Message message = Message.obtain();
        message.what = 903;
        message.obj = errorCode;
        handler.sendMessage(message);
    }

    public final void exitWithCode(String errorCode) {
        RecordService.getInstance().recordEvent(2,
            "LoadingActivityFinish", "status", "exit");
        // The activity is finished before the code is reported through exitSdk, with a null second
        // argument.
        finish();
        GlobalConfig.getInstance().exitSdk(errorCode, null);
    }

    /**
     * Returns true only when a dialog was shown. It returns false with no fragment or for any code
     * outside these groups, such as Z1000, and matching ignores case.
     */
    public final boolean showErrorDialog(String errCode, IDTLoadingFragment.IMessageBoxCB callback) {
        if (loadingFragment == null) {
            return false;
        }
        // Network-type codes get a single confirm button. A null cancel label is passed for the
        // second button.
        if (errCode.equalsIgnoreCase("Z1025") || errCode.equalsIgnoreCase("Z1011")
            || errCode.equalsIgnoreCase("Z1012")
            || errCode.equalsIgnoreCase("Z1028")
            || errCode.equalsIgnoreCase("Z1040")) {
            loadingFragment.showMessageBox(
                ResourceUtil.getDialogString(dtf_message_box_title_network, this, "dialogNetworkFailedTitle"),
                ResourceUtil.getDialogString(dtf_message_box_message_network, this, "dialogNetworkFailedMsg"),
                ResourceUtil.getDialogString(dtf_message_box_btn_ok_tip, this, "dialogNetworkFailedConfirm"), null, errCode,
                    callback);
            return true;
        } else if (errCode.equalsIgnoreCase("Z1002")
            || errCode.equalsIgnoreCase("Z1021")
            || errCode.equalsIgnoreCase("Z1018")
            || errCode.equalsIgnoreCase("Z1004")
            || errCode.equalsIgnoreCase("Z1003")) {
            // Inside the not-supported group only Z1004 has a wish-mode variant. The other codes
            // always use the dialog strings.
            if (GlobalConfig.getInstance().wishConfig != null && errCode.equalsIgnoreCase("Z1004")) {
                loadingFragment.showMessageBox(
                    ResourceUtil.getWishString(dtf_wish_message_box_title_sys_not_support, "wishSysFailedTitle", this),
                    ResourceUtil.getWishString(dtf_wish_message_box_message_system_not_support, "wishSysFailedMsg", this),
                    ResourceUtil.getWishString(dtf_message_box_btn_ok_tip, "oKTip", this), null, errCode, callback);
            } else {
                loadingFragment.showMessageBox(
                    ResourceUtil.getDialogString(dtf_message_box_title_not_support, this, "dialogSupportFailedTitle"),
                    ResourceUtil.getDialogString(dtf_message_box_message_not_support, this, "dialogSupportFailedMsg"),
                    ResourceUtil.getDialogString(dtf_message_box_btn_ok_tip, this, "dialogSupportFailedConfirm"), null, errCode,
                        callback);
            }
            return true;
        } else if (errCode.equalsIgnoreCase("Z1029")) {
            loadingFragment.showMessageBox(
                ResourceUtil.getWishString(dtf_wish_message_box_title_sys_not_support, "wishSysNotSupport", this),
                ResourceUtil.getWishString(dtf_wish_message_box_message_screen_not_support, "wishSysVersionNotSupport",
                    this),
                ResourceUtil.getWishString(dtf_message_box_btn_ok_tip, "oKTip", this), null, errCode, callback);
            return true;
        } else if (errCode.equalsIgnoreCase("Z1019") || errCode.equalsIgnoreCase("Z1030")) {
            if (GlobalConfig.getInstance().wishConfig != null) {
                loadingFragment.showMessageBox(
                    ResourceUtil.getWishString(dtf_permission_warm_tip, "wishFailedTitle", this),
                    ResourceUtil.getWishString(dtf_wish_message_box_message_permission_not_granted, "wishPermFailedMsg", this),
                        ResourceUtil.getWishString(dtf_permission_setting, "oKTip", this),
                        ResourceUtil.getWishString(dtf_permission_setting_refuse, "", this), errCode,
                        callback);
            } else {
                loadingFragment.showMessageBox(
                    ResourceUtil.getDialogString(dtf_permission_warm_tip, this, "dialogPermissionFailedTitle"),
                    ResourceUtil.getDialogString(dtf_camera_permission_open_hint, this, "dialogPermissionFailedMsg"),
                    ResourceUtil.getDialogString(dtf_permission_setting, this, "dialogPermissionFailedConfirm"),
                    ResourceUtil.getWishString(dtf_permission_setting_refuse, "", this), errCode, callback);
            }
            return true;
        } else if (errCode.equalsIgnoreCase("Z1034")) {
            loadingFragment.showMessageBox(
                ResourceUtil.getWishString(dtf_wish_message_box_title_failed, "wishFailedTitle", this),
                ResourceUtil.getWishString(dtf_wish_message_box_message_space_not_enough, "wishMemFailedMsg", this),
                ResourceUtil.getWishString(dtf_message_box_btn_exit, "msgBoxExit", this), null, errCode, callback);
            return true;
        }
        return false;
    }

    /**
     * Calls the base class check directly, skipping this class's override.
     * callSuperCheckPermissions uses it to check without sending 909.
     */
    private boolean superCheckPermissions() {
        return super.checkPermissions();
    }

}

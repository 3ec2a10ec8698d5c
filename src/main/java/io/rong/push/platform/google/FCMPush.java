/*
 * Registers the app with Firebase Cloud Messaging and reports the resulting push token, or an
 * error, to the push layer. register first loads the Firebase options from the app resources and
 * initializes FirebaseApp, stopping with onGetTokenError if either step fails. It then enables
 * auto-init, checks Play services and requests a token, attaching a callback to that task. On
 * success the callback passes the token to PushManager.onReceiveToken; on failure it falls back to
 * the cached FCM token and reports an error only when none is cached.
 */
package io.rong.push.platform.google;

import executor.TaskExecutor;

import tasks.CompleteDispatcher;
import tasks.OnCompleteCallback;
import tasks.TaskExecutors;
import tasks.TaskImpl;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import io.rong.common.fwlog.FwLog;
import io.rong.common.rlog.RLog;
import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.TokenBean;
import io.rong.push.common.PushCacheHelper;
import io.rong.push.core.PushUtils;
import io.rong.push.platform.IPush;
import io.rong.push.pushconfig.PushConfig;
import io.rong.push.pushconfig.PushConfigCenter;

import java.util.List;

/**
 * GoogleFCM 推送管理类，包含注册和 token 回调。
 */
public class FCMPush implements IPush {

    private static final String TAG = "FCMPush";

    @Override
    public PushType getPushType() {
        return PushType.GOOGLE_FCM;
    }

    /**
     * 注册。
     *
     * @param context 上下文
     */
    @Override
    public void register(final Context context, final PushConfig config, long id) {
        FwLog.info(FwLog.LogTag.L_PUSH_CONFIG_REGISTER_T, FwLog.param("id", id)
                .add("pushType", getPushType().getName())
                .add("info", "start register"));
        // fromResource returns null when the app resources lack the Firebase application id, and
        // then nothing further can be initialized.
        FirebaseOptions firebaseOptions = FirebaseOptions.fromResource(context);
        if (firebaseOptions == null) {
            FwLog.info(FwLog.LogTag.L_PUSH_CONFIG_REGISTER_R, FwLog.param("id", id)
                    .add("pushType", PushType.GOOGLE_FCM.getName())
                    .add("info", "load fcm sdk applicationId failed, please check."));
            // -1 is the code this class passes for every failure that has no Play services result
            // code.
            IPush.onGetTokenError(getPushType(), -1L,
                    "load fcm sdk applicationId failed, please check config.");
            return;
        } else {
            try {
                FirebaseApp.initializeApp(context);
            } catch (Exception e) {
                FwLog.info(FwLog.LogTag.L_PUSH_CONFIG_REGISTER_R, FwLog.param("id", id)
                        .add("pushType", PushType.GOOGLE_FCM.getName())
                        .add("info", "FirebaseApp initializeApp failed，e:" + e.getMessage()));
                IPush.onGetTokenError(PushType.GOOGLE_FCM, -1L,
                        "FirebaseApp initializeApp failed，e:" + e.getMessage());
                return;
            }
        }
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // A nonzero result is reported with that code, but registration still goes on to
            // request the token below.
            long code = PushUtils.checkPlayServices(context);
            if (code != 0) {
                IPush.onGetTokenError(getPushType(), code, "checkPlayServices failed, result:" + code);
            }
            Task getTokenTask = FirebaseMessaging.getInstance().getToken();
            OnCompleteCallback callback = new OnCompleteCallback() {
                @Override
                public void onComplete(Task task) {
                    // The cached token is looked up before the success check because the failure
                    // branch and its log use it.
                    List<TokenBean> existTokens = PushCacheHelper.getInstance().getToken(context);
                    String cachedToken = PushConfigCenter.getToken(existTokens, getPushType());
                    if (task.isSuccessful()) {
                        String result = (String) task.getResult();
                        PushManager.getInstance().onReceiveToken(context, getPushType(), result, null, true);
                    } else {
                        Throwable exception = task.getException();
                        String e;
                        if (exception != null) {
                            e = exception.getMessage();
                            RLog.e(TAG, e);
                        } else {
                            e = "Unknown error";
                        }
                        FwLog.info(FwLog.LogTag.L_PUSH_CONFIG_S, FwLog.param("cachedToken", cachedToken)
                                .add("pushType", getPushType().getName())
                                .add("info", "get fcm token error ")
                                .add("message", e));
                        // When the fetch fails but an FCM token is cached, the cached token is
                        // passed to onReceiveToken exactly as a fresh token would be on success.
                        if (!TextUtils.isEmpty(cachedToken)) {
                            PushManager.getInstance().onReceiveToken(context, getPushType(), cachedToken, null, true);
                        } else {
                            // The error path is reached only when the fetch failed and no token is
                            // cached; a null exception gets a fixed message.
                            IPush.onGetTokenError(getPushType(), -1L,
                                    exception == null ? "get fcm token error" : exception.getMessage());
                        }
                    }
                }
            };
            // Attach the completion callback to the token task and dispatch it if already complete
            TaskImpl taskImpl = (TaskImpl) getTokenTask;
            TaskExecutor executor = TaskExecutors.defaultExecutor;
            CompleteDispatcher dispatcher = new CompleteDispatcher(executor, callback);
            // The queue is reached through the TaskImpl cast above. A getToken result of another
            // Task type makes that cast throw, which the catch below reports.
            taskImpl.listenerQueue.add(dispatcher);
            taskImpl.notifyListeners();
        } catch (Exception e) {
            // Any exception from this block, whether from getInstance, the Play services check or
            // the cast, is logged and reported with this same fixed message.
            RLog.e(TAG, "getInstance() is null", e);
            IPush.onGetTokenError(PushType.GOOGLE_FCM, -1L,
                    "getInstance() is null, please check fcm sdk config.");
        }
    }
}

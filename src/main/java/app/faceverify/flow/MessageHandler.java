/*
 * A Handler.Callback that drives the face-scan UI from numbered messages. It covers camera sizing
 * and preview start, and scan completion that starts the verification tasks. Error codes are
 * mapped to dialogs or a direct finish. Tip codes are mapped to text, titles, voice prompts and an
 * engine UI action. The photinus colour overlay is also handled here. Nearly every branch reads or
 * writes shared presenter fields such as lastStep, busy, lastEngineState, lastError, elapsed and
 * mask, so each result depends on earlier messages. Tip message 904 schedules message 914, which
 * passes the chosen action to the face service.
 */
package app.faceverify.flow;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.dtf.face.api.IDTFragmentCallBack;
import com.dtf.face.log.RecordService;
import com.dtf.face.verify.R;
import com.dtf.pelsafen.base.face.PelsafenFaceService;

import camera.CameraInterface;
import camera.CameraSurfaceView;
import core.GlobalConfig;
import core.ToygerEngine;
import executor.TaskExecutor;
import uikit.MessageBoxHelper;
import common.ResourceUtil;
import faceverify.AudioPlayer;

public final class MessageHandler implements Handler.Callback {
    public final FaceScanPresenter presenter;

    public MessageHandler(FaceScanPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // Messages are dispatched on what. Every path ends in returning true, unknown what values
        // included, so every message counts as handled.
        switch (message.what) {
            // 901 carries the preview width in arg1 and the height in arg2. With no camera view,
            // nothing is changed.
            case 901:
                double width = message.arg1;
                double height = message.arg2;
                if (presenter.camera != null) {
                    presenter.fragment.onCameraSizeChanged(width, height);
                    presenter.camera.setBackgroundColor(Color.TRANSPARENT);
                    return true;
                }
                break;
            // 902 marks a finished scan. scanCost is the time since startTime, and the preview is
            // stopped and the countdown dismissed before verification starts.
            case 902:
                long scanCost = System.currentTimeMillis() - presenter.startTime;
                RecordService.getInstance().recordEvent(2, "faceScan",
                        "status", "face completed", "scanCost", String.valueOf(scanCost));
                CameraSurfaceView cameraSurfaceView = presenter.camera;
                // The camera view and its interface may each be missing. The preview is stopped
                // only when both exist, but the fragment is told the preview ended either way.
                CameraInterface cameraInterface = cameraSurfaceView != null ? cameraSurfaceView.getCameraInterface() : null;
                if (cameraInterface != null) {
                    cameraInterface.stopPreview();
                }
                presenter.fragment.onCameraPreviewEnd();
                MessageBoxHelper messageBoxHelper = presenter.countdown;
                if (messageBoxHelper != null) {
                    messageBoxHelper.dismiss();
                }
                RecordService.getInstance().recordEvent(2, "uploadFaceImage", "status", "start upload face image");
                // VerifyTask 0 is queued on the presenter handler while VerifyTask 1 is handed to
                // TaskExecutor, so this code sets no order between the two.
                presenter.handler.post(new VerifyTask(presenter, 0));
                TaskExecutor.execute(new VerifyTask(presenter, 1));
                return true;
            case 903:
                String[] parts;
                String code;
                String subMessage;
                boolean dialogAllowed;
                // obj must be a non-null String, or the cast or contains() throws. Only the first
                // two pieces of a split are used, e.g. "Z1001~_~timeout" gives code "Z1001" and
                // sub-message "timeout", and "Z1001~_~" an empty sub-message.
                String rawCode = (String) message.obj;
                // the error code may carry an extra message after the "~_~" separator
                if (rawCode.contains("~_~")) {
                    // Limit -1 keeps trailing empty pieces, so parts[1] exists whenever the
                    // separator is present.
                    parts = rawCode.split("~_~", -1);
                    rawCode = parts[0];
                    subMessage = parts[1];
                } else {
                    subMessage = "";
                }
                // An empty code becomes Z1000. For example "~_~timeout" splits into "" and
                // "timeout", giving code Z1000 with sub-message "timeout".
                if (TextUtils.isEmpty(rawCode)) {
                    code = "Z1000";
                } else {
                    code = rawCode;
                }
                // Every error code records the total cost and tells the fragment verification
                // ended before any dialog or finish.
                presenter.recordTotalCost();
                presenter.fragment.onVerifyEnd();
                // Code 3003 never shows a dialog and goes straight to finishWithError with its
                // sub-message.
                if ("3003".equals(code)) {
                    dialogAllowed = false;
                } else {
                    dialogAllowed = true;
                }
                // With dialogs on, codes are matched case-insensitively in groups. Z1025 to Z1028,
                // Z1011 and Z1012 give the network dialog, and Z1001, Z1013 and Z1023 the
                // system-error dialog. Z1020 and Z1021 give the camera dialog, and Z1002 to Z1004
                // and Z1018 the not-supported dialog. For example "z1020~_~x" shows the camera
                // dialog with code "z1020".
                if (GlobalConfig.getInstance().showErrorDialog && dialogAllowed) {
                    // Each dialog gets this callback with the final code. The direct finish path
                    // inside this block does not use it.
                    final ErrorDialogOkCallback errorDialogOkCallback = new ErrorDialogOkCallback(presenter, code);
                    if (!code.equalsIgnoreCase("Z1025") && !code.equalsIgnoreCase("Z1028") && !code.equalsIgnoreCase("Z1026") && !code.equalsIgnoreCase("Z1027") && !code.equalsIgnoreCase("Z1011") && !code.equalsIgnoreCase("Z1012")) {
                        if (!code.equalsIgnoreCase("Z1001") && !code.equalsIgnoreCase("Z1013") && !code.equalsIgnoreCase("Z1023")) {
                            if (!code.equalsIgnoreCase("Z1020") && !code.equalsIgnoreCase("Z1021")) {
                                if (code.equalsIgnoreCase("Z1004") || code.equalsIgnoreCase("Z1003") || code.equalsIgnoreCase("Z1018") || code.equalsIgnoreCase("Z1002")) {
                                    presenter.showMessageBox(ResourceUtil.getString(R.string.dtf_message_box_title_not_support, "dialogArchSysFailedTitle", presenter.activity), ResourceUtil.getString(R.string.dtf_message_box_message_not_support, "dialogArchSysFailedMsg", presenter.activity), ResourceUtil.getString(R.string.dtf_message_box_btn_ok_tip, "dialogArchSysFailedConfirm", presenter.activity), null, code, errorDialogOkCallback);
                                    return true;
                                }
                                // Codes outside the dialog groups finish directly. Unlike the
                                // no-dialog finish below, they pass an empty sub-message, so any
                                // text after ~_~ is dropped.
                                presenter.finishWithError(code, "");
                                return true;
                            }
                            presenter.showMessageBox(ResourceUtil.getString(R.string.dtf_message_box_title_camera_open_fail, "dialogCamOpenFailedTitle", presenter.activity), ResourceUtil.getString(R.string.dtf_message_box_message_reopen, "dialogCamOpenFailedMsg", presenter.activity), ResourceUtil.getString(R.string.dtf_message_box_btn_ok_tip, "dialogCamOpenFailedConfirm", presenter.activity), null, code, errorDialogOkCallback);
                            return true;
                        }
                        presenter.showMessageBox(ResourceUtil.getString(R.string.dtf_message_box_title_sys_error, "dialogSDKErrTitle", presenter.activity), ResourceUtil.getString(R.string.dtf_message_box_message_sys_error, "dialogSDKErrMsg", presenter.activity), ResourceUtil.getString(R.string.dtf_message_box_btn_ok_tip, "dialogSDKErrConfirm", presenter.activity), null, code, errorDialogOkCallback);
                        return true;
                    }
                    presenter.showMessageBox(ResourceUtil.getString(R.string.dtf_message_box_title_network, "dialogNetworkFailedTitle", presenter.activity), ResourceUtil.getString(R.string.dtf_message_box_message_network, "dialogNetworkFailedMsg", presenter.activity), ResourceUtil.getString(R.string.dtf_message_box_btn_ok_tip, "dialogNetworkFailedConfirm", presenter.activity), null, code, errorDialogOkCallback);
                    return true;
                }
                // Reached when dialogs are off or the code is 3003. The sub-message from the split
                // is passed on.
                presenter.finishWithError(code, subMessage);
                return true;
            case 904:
                // 904 carries a tip code in arg1 and the current liveness action in arg2. peekData
                // returns the message Bundle without creating one, so it is null when none was
                // attached.
                int tipCode = message.arg1;
                int actionCode = message.arg2;
                Bundle peekData = message.peekData();
                // Because lastStep is overwritten further down, this is the action from the
                // previous 904 message.
                int previousAction = presenter.lastStep;
                // record how long the previous liveness action took
                if (previousAction != actionCode) {
                    String actionName;
                    if (previousAction == 0) {
                        actionName = "noLiveness";
                    } else if (previousAction == 1) {
                        actionName = "blink";
                    } else if (previousAction == 2) {
                        actionName = "headLeft";
                    } else if (previousAction == 3) {
                        actionName = "headRight";
                    } else if (previousAction == 5) {
                        actionName = "lipMovement";
                    } else if (previousAction == 6) {
                        actionName = "photinus";
                    } else if (previousAction == 7) {
                        actionName = "nearFar";
                    } else if (previousAction == 8) {
                        actionName = "equipment";
                    } else {
                        actionName = "null";
                    }
                    // Previous actions with no name, 4 included, are not timed. An error event is
                    // logged for them unless the previous action was -1.
                    if ("null".equals(actionName)) {
                        if (-1 != presenter.lastStep) {
                            RecordService.getInstance().recordEvent(3, "costActionCodeErr",
                                    "currentActionCode", String.valueOf(presenter.lastStep));
                        }
                    } else {
                        // The duration runs from the last action change. If elapsed was set at
                        // 1000 ms and the change comes at 4200 ms, the entry gets 3200. A repeated
                        // action name overwrites its earlier entry.
                        presenter.costMap.put(actionName, System.currentTimeMillis() - presenter.elapsed);
                    }
                    // The clock restarts at every change, unnamed actions included, so the next
                    // action is timed from here.
                    presenter.elapsed = System.currentTimeMillis();
                }
                // lastStep is updated before the title is chosen, so the title logic below follows
                // the new action.
                presenter.lastStep = actionCode;
                int tipRes;
                String tipKey;
                // Tip 100 gives the photinus text, 29 the near-far collect text and 30 the
                // not-in-position text, and the rest go through the table. Codes 12 and 18 share
                // the stay text, 5, 6 and 20 the pitch text, and 21 and 23 the occlusion text.
                // Unlisted codes such as 0, 13, 16, 17 and 24 get resource -1 with an empty key.
                if (tipCode != 100) {
                    if (tipCode != 29) {
                        if (tipCode != 30) {
                            switch (tipCode) {
                                case 1:
                                    tipRes = R.string.dtf_no_face;
                                    tipKey = "faceNotFound";
                                    break;
                                case 2:
                                    tipRes = R.string.dtf_distance_too_far;
                                    tipKey = "faceTooFar";
                                    break;
                                case 3:
                                    tipRes = R.string.dtf_distance_too_close;
                                    tipKey = "faceTooClose";
                                    break;
                                case 4:
                                    tipRes = R.string.dtf_face_not_in_center;
                                    tipKey = "faceNotIn";
                                    break;
                                case 5:
                                case 6:
                                    tipRes = R.string.dtf_bad_pitch;
                                    tipKey = "badPitch";
                                    break;
                                case 7:
                                    tipRes = R.string.dtf_is_moving;
                                    tipKey = "faceIsMoving";
                                    break;
                                case 8:
                                    tipRes = R.string.dtf_bad_brightness;
                                    tipKey = "faceBrightless";
                                    break;
                                case 9:
                                    tipRes = R.string.dtf_bad_quality;
                                    tipKey = "faceBadQuality";
                                    break;
                                case 10:
                                    tipRes = R.string.dtf_bad_eye_openness;
                                    tipKey = "eyesOnScreen";
                                    break;
                                case 11:
                                    tipRes = R.string.dtf_blink_openness;
                                    tipKey = "blink";
                                    break;
                                case 12:
                                    tipRes = R.string.dtf_stack_time;
                                    tipKey = "stackTime";
                                    break;
                                default:
                                    switch (tipCode) {
                                        case 14:
                                            tipRes = R.string.dtf_left_yaw_guide;
                                            tipKey = "leftYaw";
                                            break;
                                        case 15:
                                            tipRes = R.string.dtf_right_yaw_guide;
                                            tipKey = "rightYaw";
                                            break;
                                        default:
                                            switch (tipCode) {
                                                case 18:
                                                    tipRes = R.string.dtf_stack_time;
                                                    tipKey = "stackTime";
                                                    break;
                                                case 19:
                                                    tipRes = R.string.dtf_face_too_more;
                                                    tipKey = "faceTooMore";
                                                    break;
                                                case 20:
                                                    tipRes = R.string.dtf_bad_pitch;
                                                    tipKey = "badPitch";
                                                    break;
                                                case 21:
                                                case 23:
                                                    tipRes = R.string.dtf_has_occlusion;
                                                    tipKey = "faceOcclusion";
                                                    break;
                                                case 22:
                                                    tipRes = R.string.dtf_has_hat;
                                                    tipKey = "hasHat";
                                                    break;
                                                case 25:
                                                    tipRes = R.string.dtf_target_too_far;
                                                    tipKey = "targetTooFar";
                                                    break;
                                                case 26:
                                                    tipRes = R.string.dtf_target_too_close;
                                                    tipKey = "targetTooClose";
                                                    break;
                                                case 27:
                                                    tipRes = R.string.dtf_calibrate_too_far;
                                                    tipKey = "calibrateTooFar";
                                                    break;
                                                case 28:
                                                    tipRes = R.string.dtf_calibrate_too_close;
                                                    tipKey = "calibrateTooClose";
                                                    break;
                                                default:
                                                    tipRes = -1;
                                                    tipKey = "";
                                                    break;
                                            }
                                    }
                            }
                        } else {
                            tipRes = R.string.dtf_face_not_in_position;
                            tipKey = "faceNotInPosition";
                        }
                    } else {
                        tipRes = R.string.dtf_nearfar_collect;
                        tipKey = "nearFarCollect";
                    }
                } else {
                    tipRes = R.string.dtf_topText_do_photinus;
                    tipKey = "doPhotinus";
                }
                String tipText = ResourceUtil.getString(tipRes, tipKey, presenter.activity);
                int titleRes;
                String titleKey = "";
                // Tips 20 to 23 take the quality title. Any other tip code gets a title from the
                // current action below.
                switch (tipCode) {
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        titleRes = R.string.dtf_static_message_quality_tips;
                        titleKey = "qualityTitle";
                        break;
                    default:
                        titleRes = -1;
                        break;
                }
                if (titleRes == -1) {
                    // Actions 1, 2, 3 and 6 set busy, which stays set. With action 0, the
                    // photinus title shows only before any action has started. After that, the
                    // blink title shows unless the tip code is 0, which leaves the title at -1
                    // with an empty key. Actions 5, 7 and 8 also leave it at -1.
                    int currentAction = presenter.lastStep;
                    if (currentAction != 0) {
                        if (currentAction != 1) {
                            if (currentAction != 2) {
                                if (currentAction != 3) {
                                    if (currentAction == 6) {
                                        presenter.busy = true;
                                        titleKey = "photinusCommTips";
                                        titleRes = R.string.dtf_face_photinus_comm_tips_text;
                                    }
                                } else {
                                    presenter.busy = true;
                                    titleKey = "rightYawLiveness";
                                    titleRes = R.string.dtf_static_message_right_yaw_liveness;
                                }
                            } else {
                                presenter.busy = true;
                                titleKey = "leftYawLiveness";
                                titleRes = R.string.dtf_static_message_left_yaw_liveness;
                            }
                        } else {
                            presenter.busy = true;
                            titleKey = "faceTitleBlink";
                            titleRes = R.string.dtf_face_comm_tips_text;
                        }
                    } else if (!presenter.busy) {
                        titleKey = "photinusCommTips";
                        titleRes = R.string.dtf_face_photinus_comm_tips_text;
                    } else if (tipCode != 0) {
                        titleKey = "faceTitleBlink";
                        titleRes = R.string.dtf_face_comm_tips_text;
                    }
                }
                // The title, tip text and optional bundle go to the fragment on every 904, even
                // when both resources are -1.
                presenter.fragment.onFaceTipsUpdateFace(ResourceUtil.getString(titleRes, titleKey, presenter.activity), tipText, peekData);
                // the UI action the engine should show for this tip
                int showAction;
                // Tips 0 and 12 keep the current engine action, and 25 to 29 choose 8 when the
                // action is 8 and 7 otherwise. Tip 30 echoes the action code, and unlisted tips
                // reset to 0. For example, tip 14 gives 2, and tip 27 during action 3 gives 7.
                switch (tipCode) {
                    case 0:
                    case 12:
                        showAction = presenter.lastEngineState;
                        break;
                    case 11:
                        showAction = 1;
                        break;
                    case 14:
                        showAction = 2;
                        break;
                    case 15:
                        showAction = 3;
                        break;
                    case 17:
                        showAction = 5;
                        break;
                    case 18:
                        showAction = 6;
                        break;
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                        showAction = actionCode == 8 ? 8 : 7;
                        break;
                    case 30:
                        showAction = actionCode;
                        break;
                    default:
                        showAction = 0;
                        break;
                }
                Handler handler = presenter.handler;
                // A 914 is sent only on a change. Pending 914 messages are removed first, so only
                // the newest action reaches the engine. lastEngineState is set right away, so
                // later tips that map to the same action send nothing. A non-zero action waits 100
                // ms while 0 goes at once: tip 11 after state 0 sends 914 with arg1 1 after 100
                // ms.
                if (presenter.lastEngineState != showAction) {
                    presenter.lastEngineState = showAction;
                    handler.removeMessages(914);
                    Message obtain = Message.obtain(handler);
                    obtain.what = 914;
                    int arg = presenter.lastEngineState;
                    obtain.arg1 = arg;
                    long delay = 0;
                    if (arg != 0) {
                        delay = 100;
                    }
                    handler.sendMessageDelayed(obtain, delay);
                }
                // Voice prompts play only when elder audio is on and the tip differs from the last
                // one voiced. Tips without a prompt (e.g. 4 or 7) leave lastError unchanged. So
                // in the sequence 2, 4, 2, the second 2 is not voiced again.
                if (presenter.audioPlaying && presenter.lastError != tipCode) {
                    if (tipCode != 1) {
                        if (tipCode == 2) {
                            presenter.audioName = "dtf_closer";
                        } else if (tipCode != 3) {
                            if (tipCode != 5 && tipCode != 6) {
                                if (tipCode != 8) {
                                    if (tipCode != 19) {
                                        if (tipCode != 11) {
                                            if (tipCode != 12) {
                                                if (tipCode != 14) {
                                                    if (tipCode != 15) {
                                                        // This break leaves the outer switch, skipping
                                                        // playback, the task repost and the lastError
                                                        // update.
                                                        break;
                                                    }
                                                    presenter.audioName = "dtf_right_yaw";
                                                } else {
                                                    presenter.audioName = "dtf_left_yaw";
                                                }
                                            } else {
                                                presenter.audioName = "dtf_stay";
                                            }
                                        } else {
                                            presenter.audioName = "dtf_blink";
                                        }
                                    } else {
                                        presenter.audioName = "dtf_too_more_face";
                                    }
                                } else {
                                    presenter.audioName = "dtf_light";
                                }
                            } else {
                                presenter.audioName = "dtf_angle";
                            }
                        } else {
                            presenter.audioName = "dtf_away";
                        }
                    } else {
                        presenter.audioName = "dtf_integrity";
                    }
                    // After playback starts, presenter.task is reposted to run 16 ms later,
                    // replacing any pending run of it. The voiced tip is then stored so it is not
                    // repeated at once.
                    AudioPlayer.play();
                    Runnable runnable = presenter.task;
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 16);
                    presenter.lastError = tipCode;
                    return true;
                }
                break;
            // 917 ends a photinus run early. The fragment is told first, then the overlay, if it
            // exists, is made transparent.
            case 917:
                presenter.fragment.onPhotinusInterrupt();
                View photinusView = presenter.mask;
                if (photinusView != null) {
                    photinusView.setBackgroundColor(Color.TRANSPARENT);
                }
                break;
            // 923 reports the start of the preview with argument 1, and only when a fragment is
            // attached.
            case 923:
                IDTFragmentCallBack fragment = presenter.fragment;
                if (fragment != null) {
                    fragment.onCameraPreviewBegin(1);
                    return true;
                }
                break;
            // 910 only asks the presenter to start its countdown.
            case 910:
                presenter.startCountdown();
                return true;
            case 911:
                // The full-screen overlay is created only once. If the container is null,
                // no view is made and the next 911 tries again. onPhotinusBegin fires
                // either way.
                if (presenter.mask == null) {
                    // faceContainer is assigned even when the lookup returns null.
                    FrameLayout photinusContainer = presenter.fragment.getPhotinusContainer();
                    presenter.faceContainer = photinusContainer;
                    if (photinusContainer != null) {
                        photinusContainer.setVisibility(View.VISIBLE);
                        View view = new View(presenter.activity, null);
                        presenter.mask = view;
                        presenter.faceContainer.addView(view, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                }
                presenter.fragment.onPhotinusBegin();
                return true;
            // 912 carries the colour as an int in arg1. The fragment gets it even when no overlay
            // view exists.
            case 912:
                int color = message.arg1;
                View colorView = presenter.mask;
                if (colorView != null) {
                    colorView.setBackgroundColor(color);
                }
                presenter.fragment.onPhotinusColorUpdate(color);
                return true;
            // 913 begins verification. It records the total cost, removes the countdown handler's
            // what-0 messages and shows the preview. Photinus end is reported only when the engine
            // has photinus enabled, and onVerifyBegin is called last.
            case 913:
                presenter.recordTotalCost();
                MessageBoxHelper countdown = presenter.countdown;
                if (countdown != null) {
                    Handler countdownHandler = countdown.handler;
                    countdownHandler.removeMessages(0);
                    countdownHandler.removeCallbacks(null);
                }
                presenter.showPreview(true, true);
                if (ToygerEngine.engine.photinusEnabled) {
                    presenter.fragment.onPhotinusEnd();
                }
                presenter.fragment.onVerifyBegin();
                return true;
            // 914 is the delayed message scheduled by tip handling, and arg1 holds the action
            // chosen there.
            case 914:
                ToygerEngine pelsafenEngine = ToygerEngine.engine;
                int action = message.arg1;
                PelsafenFaceService pelsafenFaceService = pelsafenEngine.faceService;
                if (pelsafenFaceService != null) {
                    try {
                        // Engine exceptions are ignored. lastEngineState is still updated,
                        // even when there is no face service.
                        pelsafenFaceService.setUiShowAction(action);
                    } catch (Exception ignored) {
                    }
                }
                presenter.lastEngineState = message.arg1;
                break;
        }
        return true;
    }
}

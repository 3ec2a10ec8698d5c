/*
 * Hosts the face scan screen. It fills a full-screen FrameLayout with a chosen UI fragment, pairs
 * it with a FaceScanPresenter, and forwards lifecycle events to that presenter. If onCreate fails
 * to build either object, it reports Z7001, or Z1008 when an exit is already pending, and
 * finishes. onStart rewires the fragment callbacks, builds the camera surface on first use,
 * initialises the engine and starts scanning. onPause stops the camera and may show an interrupt
 * dialog, and onStop marks the presenter stopped so that the following onResume ends the flow with
 * Z1008. onDestroy releases the engine and the monitor and clears the presenter's handler.
 */
package app.pelsafen;

import registry.CallbackRegistry;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alipay.zoloz.toyger.SgomInfoManager;
import com.dtf.face.api.IDTFragment;
import com.dtf.face.api.IDTWish;
import com.dtf.face.config.DeviceSetting;
import com.dtf.face.log.RecordService;
import com.dtf.face.ui.pelsafen.FaceShowElderlyFragment;
import com.dtf.face.ui.pelsafen.FaceShowFragment;
import com.dtf.face.ui.pelsafen.NearFarFaceShowFragment;
import com.dtf.face.verify.R;

import app.faceverify.flow.CancelCallback;
import app.faceverify.flow.ExitDialogCloseCallback;
import app.faceverify.flow.FaceRegionCallback;
import app.faceverify.flow.FaceScanPresenter;
import app.faceverify.flow.FaceScanView;

import uikit.MessageBoxHelper;
import common.ResourceUtil;
import monitor.MonitorManager;
import camera.CameraSurfaceView;
import camera.CameraInterface;
import config.CameraSettings;
import util.DeviceUtils;
import executor.TaskExecutor;
import dispatch.DispatchTask;
import core.GlobalConfig;
import core.ToygerEngine;
import core.ToygerSession;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base activity for the face scan screen. onCreate picks and attaches the UI fragment and
 * builds the presenter. The lifecycle callbacks below drive the camera and the scan through the
 * presenter's state: 0 after creation, 1 after a pause, 2 after a stop.
 */
public class PelsafenActivity extends BaseActivity {
    /**
     * Root container. It has a fixed id so the fragment transaction can target it and so the
     * fragment tag stays the same across recreation.
     */
    public FrameLayout contentLayout;
    /**
     * Set only when the fragment transaction is built without an exception. onCreate treats null
     * here as a failed start.
     */
    public Fragment fragment;
    /**
     * Declared as FaceScanView, but every lifecycle method casts it to FaceScanPresenter. onCreate
     * therefore only accepts custom classes assignable to FaceScanPresenter.
     */
    public FaceScanView presenter;
    /**
     * 折叠态
     */
    public boolean isFolded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On devices matched by the vendor check in DeviceUtils, the display rotation at creation
        // is recorded.
        if (DeviceUtils.isOppoDevice()) {
            RecordService.getInstance()
                    .recordEvent(2, "OPPO", "orientation", String.valueOf(getWindowManager().getDefaultDisplay().getRotation()));
        }
        contentLayout = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(lp);
        contentLayout.setId(android.R.id.primary);
        setContentView(contentLayout);
        Class<?> fragmentClz = null;

        Class<?> customWishFrag = null;
        // An externally configured fragmentClass is considered only if it extends Fragment.
        // Otherwise the built-in choices below apply.
        if (GlobalConfig.getInstance().fragmentClass != null && Fragment.class.isAssignableFrom(GlobalConfig.getInstance().fragmentClass)) {
            // 外部设置的替换fragment
            customWishFrag = GlobalConfig.getInstance().fragmentClass;
        }
        // Example: if fragmentClass is set and customConfig is set, but the class does not
        // implement IDTWish, fragmentClz stays null. Selection then falls through to
        // customFragmentClass below.
        if (customWishFrag == null ||
                GlobalConfig.getInstance().customConfig == null ||
                IDTWish.class.isAssignableFrom(customWishFrag)) {
            // 有自定义配置时，替换fragment须实现IDTWish
            fragmentClz = customWishFrag;
        }
        if (fragmentClz == null) {
            // Trace: with customConfig null, no alternate fragment and not near-far, a showStyle
            // of "1" picks the elderly fragment. Any other value, including null, picks
            // FaceShowFragment.
            String showStyle = GlobalConfig.getInstance().getShowStyle();
            if (GlobalConfig.getInstance().customConfig != null) {
                //注意：customConfig不为空，showStyle是无效的
                fragmentClz = GlobalConfig.getInstance().customFragmentClass;
            } else if (GlobalConfig.getInstance().useAlternateFragment()) {
                //通用且原入口，但指定了别的就使用改后的fragmentClz
                fragmentClz = GlobalConfig.getInstance().alternateFragmentClass;
            } else if (GlobalConfig.getInstance().isNearFar()) {
                //近远样式的view样式规则
                fragmentClz = NearFarFaceShowFragment.class;
            } else if (TextUtils.equals(showStyle, "1")) {
                //老年模式的特殊样式
                fragmentClz = FaceShowElderlyFragment.class;
            } else {
                fragmentClz = FaceShowFragment.class;
            }
        }

        // fragmentClz can only be null here if customFragmentClass or alternateFragmentClass was
        // null. The fragment then stays null and the check further down finishes with Z7001.
        if (fragmentClz == null) {
            RecordService.getInstance().recordEvent(2, "PelsafenActivityInit", "msg", "FragmentClz Null");
        } else {
            //提供UI界面-执行fragment创建程序
            Fragment customFragment;
            try {
                // 初始化fragment管理
                String tag = this.getClass().getSimpleName() + ":" + contentLayout.getId() + ":" + fragmentClz;
                FragmentManager fms = getFragmentManager();
                FragmentTransaction ft = fms.beginTransaction();

                customFragment = fms.findFragmentByTag(tag);
                // On reuse, arguments come from the current intent. They are set when none exist;
                // otherwise they are merged with putAll, so keys from the new intent replace older
                // values.
                if (customFragment != null) {
                    //重复使用fragment，参数不会被更新，这里这种创建在Activity的重建过程中可能会出现
                    if (customFragment.getArguments() == null) {
                        try {
                            // A failure here is only recorded, and the fragment is still attached
                            // with no arguments.
                            customFragment.setArguments(buildArgs(getIntent()));
                        } catch (Exception e) {
                            RecordService.getInstance().recordException(e);
                        }
                    } else {
                        customFragment.getArguments().putAll(buildArgs(getIntent()));
                    }
                    ft.attach(customFragment);
                } else {
                    // 旧fragment没有找到创建新fragment 初始化参数
                    customFragment = (Fragment) fragmentClz.newInstance();
                    customFragment.setArguments(buildArgs(getIntent()));
                    ft.replace(contentLayout.getId(), customFragment, tag);
                }
                // The commit is allowed even after the activity state has been saved. The
                // transaction itself runs later, but this.fragment is set right away so the
                // following code can use the instance.
                ft.commitAllowingStateLoss();
                this.fragment = customFragment;
            } catch (Exception e) {
                RecordService.getInstance().recordEvent(2, "PelsafenActivityInit", "msg", RecordService.getStackTraceString(e));
                customFragment = null;
            }
            // This cast sits outside the try, so a chosen fragment that does not implement
            // IDTFragment throws ClassCastException out of onCreate.
            if (customFragment != null) {
                // fragment必须实现IDTFragment
                IDTFragment checkedFragment = (IDTFragment) customFragment;
            }
        }

        //登记presenter进去
        try {
            // With customConfig set, wishClass must extend FaceScanPresenter. A null or other
            // class throws here, is logged, and leaves presenter null, which ends in Z7001 below.
            if (GlobalConfig.getInstance().customConfig != null) {
                Class<?> wishClz = GlobalConfig.getInstance().wishClass;
                if (wishClz != null && FaceScanPresenter.class.isAssignableFrom(wishClz)) {
                    presenter = (FaceScanView) wishClz.newInstance();
                } else {
                    String className = wishClz != null ? wishClz.getCanonicalName() : "NullWish";
                    throw new RuntimeException(className);
                }
            } else {
                presenter = new FaceScanPresenter();
            }
        } catch (Throwable e) {
            RecordService.getInstance().recordEvent(2, "PelsafenActivityInit", "msg", RecordService.getStackTraceString(e));
        }

        //最后一步才来判断Activity是不是该关闭
        if (BaseActivity.exitStatus.contains("FINISH_WITH_EXCEPTION")) {
            // The pending-exit check runs before the fragment and presenter check. It wins with
            // Z1008 even when both were built.
            RecordService.getInstance().recordEvent(2, "PelsafenActivityInit", "msg", BaseActivity.exitStatus);
            RecordService.getInstance().recordEvent(2, "PelsafenActivityClose", "errCode", "Z1008");
            ToygerEngine.reportError("Z1008", "");
            finish();
        } else if (fragment == null || presenter == null) {
            //发生异常没有初始化成功presenter,直接报错退出
            RecordService.getInstance().recordEvent(2, "PelsafenActivityClose", "errCode", "Z7001");
            ToygerEngine.reportError("Z7001", "");
            finish();
        } else {
            IDTFragment uiFragment = (IDTFragment) fragment;
            FaceScanPresenter scanPresenter = (FaceScanPresenter) presenter;
            // Links the presenter to its fragment and this activity, and resets lifecycleState to
            // 0 for a fresh start.
            scanPresenter.fragment = uiFragment;
            scanPresenter.activity = this;
            scanPresenter.lifecycleState = 0;
            // Each creation gives the presenter a new registry with its own empty callback and
            // pending-callback lists.
            CallbackRegistry registry = new CallbackRegistry(4, false);
            if (!TextUtils.isEmpty("FACE")) {
                registry.callbacks = new CopyOnWriteArrayList<>();
                registry.pendingCallbacks = new CopyOnWriteArrayList<>();
            }
            scanPresenter.callbacks = registry;
            // The custom id event is recorded only when the intent carries no comeFrom extra.
            if (getIntent().getStringExtra("comeFrom") == null) {
                RecordService.getInstance().recordEventCustomZimId("YOUR_ZIM_ID");
            }
            TaskExecutor.execute(new DispatchTask(2, GlobalConfig.getInstance()));

            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
                // Sets this window to full brightness while it is shown.
                windowLayoutParams.screenBrightness = 1.0f;
                window.setAttributes(windowLayoutParams);
            }
            // isFolded is kept as the inverse of DeviceUtils.isUnfolded and compared again on each
            // configuration change.
            isFolded = !DeviceUtils.isUnfolded(this);

            RecordService.getInstance().recordEvent(2, "PelsafenActivityStart", "name", "PelsafenActivity", "isFold", String.valueOf(isFolded));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isFoldNew = !DeviceUtils.isUnfolded(this);
        // On one device model, a fold-state change ends the flow with Z1044. On every device the
        // new state is stored afterwards, including after finish() is called.
        if ("PGU110".equals(Build.MODEL) && isFoldNew != isFolded) {
            RecordService.getInstance().recordEvent(2, "onConfigurationChanged", "foldStatus", String.valueOf(isFolded));
            ToygerEngine.reportError("Z1044", null);
            finish();
        }
        isFolded = isFoldNew;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Callbacks are set again on every start. The camera view is created only once, while
        // camera is null, and is reused after that.
        if (presenter != null) {
            // The fragment reference is assigned even when null, but everything below needs a
            // non-null fragment.
            IDTFragment uiFragment = (IDTFragment) this.fragment;
            FaceScanPresenter scanPresenter = (FaceScanPresenter) presenter;
            scanPresenter.fragment = uiFragment;
            if (uiFragment != null) {
                scanPresenter.activity = this;
                // A new close callback is made on each start and stored, so onBackPressed reuses
                // this same instance.
                uiFragment.setCloseCallBack(scanPresenter.closeCallback = new ExitDialogCloseCallback(scanPresenter));
                scanPresenter.fragment.setDTCallBack(new FaceRegionCallback(scanPresenter));
                scanPresenter.fragment.onUILoadSuccess();
                // After onStop, lifecycleState is 2, so a restart skips preview and scanning here
                // and the following onResume finishes with Z1008.
                if (scanPresenter.lifecycleState != 2) {
                    RecordService.getInstance().recordEvent(2, "faceScan", "status", "start preview");
                    SgomInfoManager.updateSgomInfo(-11706411, null);
                    ToygerEngine engine = ToygerEngine.engine;
                    if (engine != null) {
                        // If the fragment returns no camera container, camera stays null and no
                        // views are added.
                        if (scanPresenter.camera == null) {
                            FrameLayout cameraContainer = scanPresenter.fragment.getCameraContainer();
                            scanPresenter.previewContainer = cameraContainer;
                            if (cameraContainer != null) {
                                cameraContainer.setVisibility(View.VISIBLE);
                                Context context = scanPresenter.activity;
                                CameraSurfaceView surfaceView = new CameraSurfaceView(context, null);
                                surfaceView.deviceConfig = DeviceUtils.getDeviceConfig(context.getApplicationContext());
                                SurfaceHolder holder = surfaceView.getHolder();
                                surfaceView.surfaceHolder = holder;
                                holder.setFormat(PixelFormat.TRANSPARENT);
                                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                                // The surface view registers itself for its own holder's surface
                                // lifecycle callbacks.
                                holder.addCallback(surfaceView);
                                surfaceView.setTag(CameraSurfaceView.class.getSimpleName() + ":" + String.valueOf(CameraSurfaceView.class));
                                scanPresenter.camera = surfaceView;
                                (scanPresenter.previewImage = new ImageView(scanPresenter.activity, null)).setVisibility(View.GONE);
                                scanPresenter.previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                scanPresenter.previewContainer.addView(scanPresenter.camera,
                                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                scanPresenter.previewContainer.addView(scanPresenter.previewImage,
                                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            }
                        }
                        // Inside this branch lifecycleState is never 2, so the first argument is
                        // always false here.
                        scanPresenter.showPreview(scanPresenter.lifecycleState == 2, false);
                        View previewView = scanPresenter.camera;
                        if (previewView != null) {
                            previewView.setVisibility(View.VISIBLE);
                            // Sets a shared preview size of 640 before camera initialisation reads
                            // settings.
                            CameraSettings.previewSize = 640;
                            CameraSurfaceView surfaceView = scanPresenter.camera;
                            PelsafenActivity activity = scanPresenter.activity;
                            surfaceView.deviceSetting = new DeviceSetting();
                            CameraInterface cameraImpl = CameraSurfaceView.getCameraImpl();
                            // The camera implementation is cached in a static field, so later
                            // getCameraInterface calls use this same instance.
                            CameraSurfaceView.cameraImpl = cameraImpl;
                            if (cameraImpl != null) {
                                cameraImpl.initCamera(activity, true, true, surfaceView.deviceSetting);
                            }
                            // Sets the engine as the camera callback.
                            scanPresenter.camera.setCameraCallback(engine);
                        }
                        scanPresenter.fragment.onCameraPreviewBegin(0);
                        CameraSurfaceView surfaceView = scanPresenter.camera;
                        // Scanning starts only if a surface view exists and engine init succeeds.
                        // A missing camera container leaves camera null, so it ends in Z1001.
                        if (surfaceView != null && engine.init(scanPresenter.activity, scanPresenter.handler, surfaceView.getCameraInterface())) {
                            RecordService.getInstance().recordEvent(2, "faceScan", "status", "faceScan init Success");
                            // Resets the retry count and the start time. onDestroy uses startTime
                            // to record total time on screen.
                            scanPresenter.retryCount = 0;
                            scanPresenter.startTime = System.currentTimeMillis();
                            scanPresenter.startScan();
                        } else {
                            RecordService.getInstance()
                                    .recordEvent(2, "faceScan", "status", "init pelsafen presenter fail");
                            scanPresenter.finishWithError("Z1001", null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (presenter != null) {
            FaceScanPresenter scanPresenter = (FaceScanPresenter) presenter;
            // State 2 makes onPause skip its work and makes the next onResume end the flow.
            scanPresenter.lifecycleState = 2;
            scanPresenter.fragment.hideMessageBox();
            // Calls showPreview with true as its first argument.
            scanPresenter.showPreview(true, false);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (presenter != null) {
            FaceScanPresenter scanPresenter = (FaceScanPresenter) presenter;
            if (scanPresenter.lifecycleState == 2) {
                RecordService.getInstance().recordEvent(2, "userBack", "type", "pressBackClose", "msg", ToygerSession.instance.getStatusMessage());
                // Example: the user leaves the screen, onStop sets state 2, and on return this
                // reports Z1008 instead of resuming the scan.
                scanPresenter.finishWithError("Z1008", null);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (presenter != null) {
            FaceScanPresenter scanPresenter = (FaceScanPresenter) presenter;
            // The pause work is skipped if the presenter is already stopped or the engine
            // scanState is 6, 10 or 11. In those cases lifecycleState is left unchanged.
            int scanState = ToygerEngine.engine.scanState;
            if (scanPresenter.lifecycleState != 2 && 11 != scanState && 6 != scanState && 10 != scanState) {
                CameraSurfaceView cameraView = scanPresenter.camera;
                if (cameraView != null) {
                    CameraInterface cameraInterface = cameraView.getCameraInterface();
                    if (cameraInterface != null && cameraInterface.getCamera() != null) {
                        try {
                            // Camera stop errors are only recorded, so the rest of the pause
                            // handling still runs.
                            cameraInterface.stopCamera();
                        } catch (Throwable e) {
                            RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", RecordService.getStackTraceString(e));
                        }
                    }
                }
                MessageBoxHelper messageBox = scanPresenter.countdown;
                if (messageBox != null) {
                    // A showing countdown box is dismissed before any interrupt dialog is shown.
                    messageBox.dismiss();
                }
                // The interrupt dialog offers retry or exit and carries code Z1046.
                // CancelCallback handles the cancel.
                if (scanPresenter.shouldShowInterrupt()) {
                    String title = ResourceUtil.getString(R.string.dtf_message_box_title_operation_fail, "dialogInterruptTitle", scanPresenter.activity);
                    scanPresenter.showMessageBox(title, "", null,
                            ResourceUtil.getString(R.string.dtf_message_box_btn_retry_exit, "dialogInterruptCancel", scanPresenter.activity),
                            "Z1046", new CancelCallback(scanPresenter));
                }
                // Set to 1 only when the pause work above ran.
                scanPresenter.lifecycleState = 1;
            }
        }
    }

    @Override
    public final void onDestroy() {
        if (presenter != null) {
            FaceScanPresenter scanPresenter = (FaceScanPresenter) presenter;
            MessageBoxHelper messageBox = scanPresenter.countdown;
            if (messageBox != null) {
                messageBox.dismiss();
            }
            // The engine and the monitor are stopped before the handler is cleared.
            ToygerEngine.engine.release();
            MonitorManager.instance.stop();
            RecordService.getInstance().recordEvent(2, "destroyPelsafenActivity",
                    "timeCost", Long.toString(System.currentTimeMillis() - scanPresenter.startTime));
            Handler handler = scanPresenter.handler;
            // Passing null removes every pending callback and message on the presenter's handler.
            handler.removeCallbacksAndMessages(null);
            handler.removeMessages(0);
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        if (presenter != null) {
            FaceScanPresenter scanPresenter = (FaceScanPresenter) presenter;
            // A back press is consumed if the fragment handles it or a message box is already
            // showing. Otherwise the close callback runs in place of the default finish.
            if (scanPresenter.fragment.onBackPressed() || scanPresenter.fragment.hasShowMessageBox()) {
                return;
            }
            if (scanPresenter.closeCallback == null) {
                scanPresenter.closeCallback = new ExitDialogCloseCallback(scanPresenter);
            }
            scanPresenter.closeCallback.onClose();
        } else {
            // Default back handling applies only when no presenter was built.
            super.onBackPressed();
        }
    }

    /**
     * Results from activities started by this screen are ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

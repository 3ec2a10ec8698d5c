/*
 * Default IDTFragment: inflates a layout, binds its camera and photinus containers, title, tip,
 * timer and message box, and sets a close listener. Subclasses change the look through getLayoutId
 * and createCloseListener, which onCreateView calls. Flow events become view changes: tips set the
 * texts, a retry clears the tip and shows the timer, verify begin hides the timer, and the
 * photinus phase shows then hides its container. Both callbacks are only stored in public fields.
 */
package com.dtf.face.ui.pelsafen;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dtf.face.api.IDTFragment;
import com.dtf.face.api.IDTUICallBack;
import com.dtf.face.ui.overlay.CommAlertOverlay;
import com.dtf.face.verify.R;

import app.faceverify.flow.DeferredCall;
import app.faceverify.flow.FaceShowCloseListener;
import app.faceverify.flow.MessageBoxAlertListener;
import widget.TimerView;

/** The default look of the scan screen: camera, tips, seconds left, close button and message box. */
public class FaceShowFragment extends Fragment implements IDTFragment {
    public IDTFragment.ICloseCallBack mCloseCallBack;
    public IDTFragment.IDTCallBack mDTCallBack;
    public View rootView;
    public FrameLayout cameraContainer;
    public FrameLayout photinusContainer;
    public TextView titleView;
    public TextView tipView;
    public TimerView timerView;
    public CommAlertOverlay messageBox;

    /**
     * FaceShowElderlyFragment overrides this; any layout must at least hold dtf_close, whose
     * listener is set at once.
     */
    protected int getLayoutId() {
        return R.layout.dtf_face_show;
    }

    /**
     * Called once per onCreateView; FaceShowElderlyFragment returns an ElderlyCloseListener
     * instead.
     */
    protected View.OnClickListener createCloseListener() {
        return new FaceShowCloseListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        cameraContainer = rootView.findViewById(R.id.dtf_camera_container);
        photinusContainer = rootView.findViewById(R.id.dtf_photinus_container);
        titleView = rootView.findViewById(R.id.dtf_face_title);
        tipView = rootView.findViewById(R.id.dtf_face_tip);
        timerView = rootView.findViewById(R.id.dtf_timer);
        messageBox = rootView.findViewById(R.id.dtf_message_box);
        rootView.findViewById(R.id.dtf_close).setOnClickListener(createCloseListener());
        return rootView;
    }

    @Override
    public void setCloseCallBack(IDTFragment.ICloseCallBack closeCallBack) {
        mCloseCallBack = closeCallBack;
    }

    @Override
    public void setDTCallBack(IDTFragment.IDTCallBack callBack) {
        mDTCallBack = callBack;
    }

    @Override
    public FrameLayout getCameraContainer() {
        return cameraContainer;
    }

    @Override
    public FrameLayout getPhotinusContainer() {
        return photinusContainer;
    }

    /** Back goes to the presenter's exit dialog. */
    @Override
    public boolean onBackPressed() {
        // Returning false tells the caller the press was not consumed here.
        return false;
    }

    @Override
    public void onUILoadSuccess() {
    }

    @Override
    public void onCameraPreviewBegin(int stage) {
    }

    @Override
    public void onCameraPreviewEnd() {
    }

    /** Keeps the preview's aspect: the camera container is as high as the width asks. */
    @Override
    public void onCameraSizeChanged(double width, double height) {
        // A root not yet laid out (width 0) or a zero camera width, which would divide by zero,
        // leaves the height as it is.
        if (cameraContainer != null && width > 0 && rootView.getWidth() > 0) {
            ViewGroup.LayoutParams params = cameraContainer.getLayoutParams();
            // E.g. a 720x1280 preview in a 1080-pixel-wide root gives 1080 * 1280 / 720 = 1920
            // pixels high.
            params.height = (int) (rootView.getWidth() * height / width);
            cameraContainer.setLayoutParams(params);
        }
    }

    @Override
    public void onFaceTipsUpdateFace(String title, String tip, Bundle extra) {
        // A null or empty title keeps the old one, while the tip is always replaced, so a null tip
        // clears it.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        tipView.setText(tip);
    }

    @Override
    public boolean onMessageBoxShow(String title, String msg, String confirmText, String cancelText, String code,
                                    IDTUICallBack.MessageBoxCallBack callBack) {
        // false tells the caller nothing was shown, e.g. before onCreateView.
        if (messageBox == null) {
            return false;
        }
        // The code is not used here; only the callback reaches the overlay, wrapped for its
        // listener type.
        messageBox.show(title, msg, confirmText, cancelText, new MessageBoxAlertListener(callBack));
        return true;
    }

    @Override
    public boolean hasShowMessageBox() {
        return messageBox != null && messageBox.isShowing();
    }

    @Override
    public void hideMessageBox() {
        if (messageBox != null) {
            messageBox.hide();
        }
    }

    @Override
    public void onTimeChanged(int remainingSeconds, int totalSeconds) {
        if (timerView != null) {
            // Posted to the timer view's queue, so the update runs later on that view's UI thread
            // with remainingSeconds.
            timerView.post(new DeferredCall(remainingSeconds, 1, timerView));
        }
    }

    @Override
    public void onRetry(int retryCount) {
        tipView.setText("");
        timerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVerifyBegin() {
        timerView.setVisibility(View.GONE);
    }

    @Override
    public void onVerifyEnd() {
    }

    @Override
    public void onPhotinusBegin() {
        photinusContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPhotinusColorUpdate(int color) {
    }

    @Override
    public void onPhotinusEnd() {
        photinusContainer.setVisibility(View.GONE);
    }

    @Override
    public void onPhotinusInterrupt() {
    }
}

/*
 * Builds the loading screen from the dtf_face_loading layout and implements IDTLoadingFragment
 * over its views. setCloseCallBack may come before or after onCreateView; both run bindButtons,
 * which wires back and close once the callback and the views both exist. Before onCreateView the
 * view fields are null, so the show and hide methods then do nothing. Message boxes are logged
 * through RecordService and shown on the layout's CommAlertOverlay.
 */
package com.dtf.face.ui.pelsafen;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dtf.face.api.IDTFragment;
import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.face.log.RecordService;
import com.dtf.face.ui.overlay.CommAlertOverlay;
import com.dtf.face.verify.R;

import app.faceverify.flow.BackClickListener;
import app.faceverify.flow.CloseClickListener;
import app.faceverify.flow.MessageBoxListener;

/** The loading screen's UI: a loading view, the guide page's container, back and close buttons and a message box. */
public class FaceLoadingFragment extends Fragment implements IDTLoadingFragment {
    public View loadingView;
    public FrameLayout authContainer;
    public View backButton;
    public View closeButton;
    public CommAlertOverlay messageBox;
    public IDTFragment.ICloseCallBack mCloseCallBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dtf_face_loading, container, false);
        loadingView = root.findViewById(R.id.dtf_loading);
        authContainer = root.findViewById(R.id.dtf_auth_container);
        backButton = root.findViewById(R.id.dtf_back);
        closeButton = root.findViewById(R.id.dtf_close);
        messageBox = root.findViewById(R.id.dtf_message_box);
        // Covers a close callback that was set before the views were inflated.
        bindButtons();
        return root;
    }

    private void bindButtons() {
        // Running this again just replaces both listeners with new ones for the current callback.
        if (mCloseCallBack != null && closeButton != null) {
            closeButton.setOnClickListener(new CloseClickListener(mCloseCallBack));
            backButton.setOnClickListener(new BackClickListener(this, mCloseCallBack));
        }
    }

    /** Puts the exit buttons back above the guide page, under the message box. */
    public void resetExitPosition() {
        if (backButton != null) {
            // Each bringToFront puts its view last among its parent's children, so the one raised
            // last, the message box, draws on top when they share a parent.
            backButton.bringToFront();
            closeButton.bringToFront();
            messageBox.bringToFront();
        }
    }

    @Override
    public void onUILoadSuccess() {
        // A successful UI load only shows the loading view; the authorization container keeps its
        // state.
        showLoadingView();
    }

    @Override
    public void setCloseCallBack(IDTFragment.ICloseCallBack closeCallBack) {
        mCloseCallBack = closeCallBack;
        bindButtons();
    }

    @Override
    public void showLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewGroup getAuthorizationViewContainer() {
        return authContainer;
    }

    @Override
    public void showAuthorizationView() {
        if (authContainer != null) {
            authContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideAuthorizationView() {
        if (authContainer != null) {
            authContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMessageBox(String title, String msg, String confirmText, String cancelText, String code,
                               IMessageBoxCB callBack) {
        // Logged at info level (2) even when there is no box view to show it on.
        RecordService.getInstance().recordEvent(2, "showMessageBox", "code", code);
        if (messageBox != null) {
            // Only the callback reaches the overlay, wrapped to fit its listener type; the code is
            // not passed on.
            messageBox.show(title, msg, confirmText, cancelText, new MessageBoxListener(callBack));
        }
    }
}

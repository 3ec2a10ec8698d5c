/*
 * Contract for the loading screen's fragment: it toggles a loading view and an authorization
 * container, shows a message box answering through IMessageBoxCB, and routes exit through
 * ICloseCallBack.
 */
package com.dtf.face.api;

import android.view.ViewGroup;

/** The loading screen's UI fragment. */
public interface IDTLoadingFragment {
    interface IMessageBoxCB {
        void onOK();

        void onCancel();
    }

    void onUILoadSuccess();

    void setCloseCallBack(IDTFragment.ICloseCallBack closeCallBack);

    void showLoadingView();

    void hideLoadingView();

    ViewGroup getAuthorizationViewContainer();

    void showAuthorizationView();

    void hideAuthorizationView();

    void showMessageBox(String title, String msg, String confirmText, String cancelText, String code,
        IMessageBoxCB callBack);
}

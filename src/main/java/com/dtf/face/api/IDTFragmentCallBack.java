/*
 * Events the scan flow pushes to its UI fragment: UI load, camera preview and size, face tips,
 * countdown, retries, verify and photinus phases, plus message box control.
 */
package com.dtf.face.api;

import android.os.Bundle;

/** What the scan flow tells its UI fragment. */
public interface IDTFragmentCallBack {
    void onUILoadSuccess();

    void onCameraPreviewBegin(int stage);

    void onCameraPreviewEnd();

    void onCameraSizeChanged(double width, double height);

    void onFaceTipsUpdateFace(String title, String tip, Bundle extra);

    /**
     * Returns whether a box was shown; FaceShowFragment returns false when it has no box view.
     */
    boolean onMessageBoxShow(String title, String msg, String confirmText, String cancelText, String code,
        IDTUICallBack.MessageBoxCallBack callBack);

    boolean hasShowMessageBox();

    void hideMessageBox();

    void onTimeChanged(int remainingSeconds, int totalSeconds);

    void onRetry(int retryCount);

    void onVerifyBegin();

    void onVerifyEnd();

    void onPhotinusBegin();

    void onPhotinusColorUpdate(int color);

    void onPhotinusEnd();

    void onPhotinusInterrupt();
}

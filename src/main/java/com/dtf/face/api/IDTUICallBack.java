package com.dtf.face.api;

/** Callbacks from the scan screen's UI back to the flow. */
public interface IDTUICallBack {
    interface MessageBoxCallBack {
        void onOK();

        void onCancel();
    }
}

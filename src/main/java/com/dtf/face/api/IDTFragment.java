/*
 * Contract for a scan-screen fragment: the flow gives it a close callback and a DT callback, takes
 * its camera and photinus containers, and asks it to handle back; IDTFragmentCallBack supplies the
 * event methods.
 */
package com.dtf.face.api;

import android.widget.FrameLayout;

import java.util.Map;

/** The scan screen's UI fragment. */
public interface IDTFragment extends IDTFragmentCallBack {
    interface ICloseCallBack {
        void onBack();

        void onClose();
    }

    interface IDTCallBack {
        void onElderAudioSwitch(boolean enabled);

        void onFaceRegionChange(Map map);
    }

    void setCloseCallBack(ICloseCallBack closeCallBack);

    void setDTCallBack(IDTCallBack callBack);

    FrameLayout getCameraContainer();

    FrameLayout getPhotinusContainer();

    boolean onBackPressed();
}

/*
 * Reuses FaceShowFragment with its own layout and close listener through the two protected hooks,
 * and adds an audio button whose clicks go to an AudioToggleListener. isAudioOpen starts true.
 */
package com.dtf.face.ui.pelsafen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dtf.face.api.IDTFragment;
import com.dtf.face.verify.R;

import app.faceverify.flow.AudioToggleListener;
import app.faceverify.flow.ElderlyCloseListener;

/** The elderly look: larger texts and voice prompts, switched by the audio button. */
public class FaceShowElderlyFragment extends FaceShowFragment {
    public boolean isAudioOpen = true;
    public ImageView ivAudio;

    @Override
    protected int getLayoutId() {
        return R.layout.dtf_face_show_elderly;
    }

    @Override
    protected View.OnClickListener createCloseListener() {
        return new ElderlyCloseListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super inflates getLayoutId(), here the elderly layout, so dtf_audio is looked up in that
        // layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ivAudio = view.findViewById(R.id.dtf_audio);
        ivAudio.setOnClickListener(new AudioToggleListener(this));
        return view;
    }

    /** The presenter learns whether the prompts are on. */
    @Override
    public void setDTCallBack(IDTFragment.IDTCallBack callBack) {
        super.setDTCallBack(callBack);
        // Reporting on set gives each new DT callback the current audio state at once; a null
        // callback is only stored.
        if (callBack != null) {
            callBack.onElderAudioSwitch(isAudioOpen);
        }
    }
}

/*
 * Close-button handler for the elderly-mode face fragment: a click calls the fragment's
 * mCloseCallBack.onClose when one is set.
 */
package app.faceverify.flow;

import android.view.View;

import com.dtf.face.api.IDTFragment;
import com.dtf.face.ui.pelsafen.FaceShowElderlyFragment;

public final class ElderlyCloseListener implements View.OnClickListener {
    public final FaceShowElderlyFragment fragment;

    public ElderlyCloseListener(FaceShowElderlyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // The callback is read at click time, so one assigned after construction is still used.
        IDTFragment.ICloseCallBack callback = fragment.mCloseCallBack;
        if (callback != null) {
            callback.onClose();
        }
    }
}

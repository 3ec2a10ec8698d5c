/*
 * Close-button handler for FaceShowFragment: a click calls the fragment's mCloseCallBack.onClose
 * when one is set.
 */
package app.faceverify.flow;

import android.view.View;

import com.dtf.face.api.IDTFragment;
import com.dtf.face.ui.pelsafen.FaceShowFragment;

public final class FaceShowCloseListener implements View.OnClickListener {
    public final FaceShowFragment fragment;

    public FaceShowCloseListener(FaceShowFragment fragment) {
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

/*
 * Back-button handler for the loading fragment: each tap calls the close callback's onBack first
 * and then resets the fragment's exit position.
 */
package app.faceverify.flow;

import android.view.View;

import com.dtf.face.api.IDTFragment;
import com.dtf.face.ui.pelsafen.FaceLoadingFragment;

public final class BackClickListener implements View.OnClickListener {
    public final FaceLoadingFragment loadingFragment;
    public final IDTFragment.ICloseCallBack closeCallBack;

    public BackClickListener(FaceLoadingFragment loadingFragment, IDTFragment.ICloseCallBack closeCallBack) {
        this.loadingFragment = loadingFragment;
        this.closeCallBack = closeCallBack;
    }

    @Override
    public final void onClick(View v) {
        // closeCallBack is used unchecked, so it must be non-null.
        closeCallBack.onBack();
        loadingFragment.resetExitPosition();
    }
}

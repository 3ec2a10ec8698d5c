/*
 * Forwards each click straight to the close callback's onClose; the callback is called unchecked,
 * so it must be non-null.
 */
package app.faceverify.flow;

import android.view.View;

import com.dtf.face.api.IDTFragment;

public final class CloseClickListener implements View.OnClickListener {
    public final IDTFragment.ICloseCallBack closeCallBack;

    public CloseClickListener(IDTFragment.ICloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public final void onClick(View v) {
        closeCallBack.onClose();
    }
}

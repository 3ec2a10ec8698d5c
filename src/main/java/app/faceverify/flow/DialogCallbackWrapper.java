package app.faceverify.flow;

import com.dtf.face.api.IDTUICallBack;

/**
 * Wrapper callback around a nullable MessageBoxCallBack: on either
 * outcome it unblocks the presenter then relays to the (nullable) delegate.
 */
public final class DialogCallbackWrapper implements IDTUICallBack.MessageBoxCallBack {

    public final FaceScanPresenter presenter;
    public final IDTUICallBack.MessageBoxCallBack delegate;

    public DialogCallbackWrapper(FaceScanPresenter presenter, IDTUICallBack.MessageBoxCallBack delegate) {
        this.presenter = presenter;
        this.delegate = delegate;
    }

    /**
     * Unpausing happens before the delegate runs. The engine state and countdown are therefore
     * restored even when the delegate is null or itself ends the flow.
     */
    @Override
    public void onCancel() {
        presenter.setPaused(false);
        IDTUICallBack.MessageBoxCallBack callBack = delegate;
        if (callBack != null) {
            callBack.onCancel();
        }
    }

    @Override
    public void onOK() {
        presenter.setPaused(false);
        IDTUICallBack.MessageBoxCallBack callBack = delegate;
        if (callBack != null) {
            callBack.onOK();
        }
    }
}

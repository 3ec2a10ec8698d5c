package validate;

import app.faceverify.flow.FaceScanPresenter;

/**
 * Where a verify answer goes. Kind 0 hands it to each callback of its request (target a
 * ValidateRequest); kind 1 ends the scan screen with it (target a FaceScanPresenter).
 */
public final class ZimValidateCallback {
    public final int kind;
    public final Object target;

    public ZimValidateCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * answered: the server's verdict, the presenter finishes with it on its handler; else the
     * request failed and the code goes to the network error dialog.
     */
    public void onResult(final boolean answered, final String code, final String msg) {
        if (kind == 0) {
            ValidateRequest request = (ValidateRequest) target;
            ValidateRequest.pendingRequests.remove(request);
            for (ZimValidateCallback callback : request.callbacks) {
                callback.onResult(answered, code, msg);
            }
            return;
        }
        final FaceScanPresenter presenter = (FaceScanPresenter) target;
        if (!answered) {
            presenter.sendError(code, msg);
            return;
        }
        presenter.handler.post(new Runnable() {
            @Override
            public void run() {
                presenter.recordTotalCost();
                presenter.fragment.onVerifyEnd();
                presenter.finishWithError(code, msg);
            }
        });
    }
}

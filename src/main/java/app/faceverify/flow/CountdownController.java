/*
 * Receives ticks and expiry from the presenter's countdown timer, which runs on its own handler
 * thread. It moves both onto the main thread by posting to the presenter's handler before touching
 * the fragment or dialogs. On expiry it logs a time-out event. If the retry limit allows, it
 * pauses the engine scan and shows a retry dialog whose callback either fails with Z1005 or
 * retries.
 */
package app.faceverify.flow;

import android.os.Looper;

import com.dtf.face.log.RecordService;
import com.dtf.face.verify.R;

import task.NetworkTask;
import common.ResourceUtil;
import core.ToygerEngine;
import core.ToygerSession;

/**
 * Countdown listener: forwards remaining-time ticks and shows the
 * time-out retry dialog when the countdown expires.
 */
public final class CountdownController {

    public final FaceScanPresenter presenter;
    /**
     * Total countdown length in seconds, sent with each tick so the fragment can show progress
     * against it.
     */
    public final int time;

    public CountdownController(FaceScanPresenter presenter, int time) {
        this.presenter = presenter;
        this.time = time;
    }

    public void notifyTimeChanged(int remainingSeconds) {
        // Off the main thread, the tick is re-posted as a DeferredCall of kind 0, which calls this
        // method again on the presenter handler's thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            presenter.handler.post(new DeferredCall(remainingSeconds, 0, this));
            return;
        }
        presenter.fragment.onTimeChanged(remainingSeconds, this.time);
    }

    public void showTimeOutDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Same hop for expiry, posted as a NetworkTask built with 10 and this controller.
            presenter.handler.post(new NetworkTask(10, this));
            return;
        }
        RecordService.getInstance().recordEvent(2, "faceScanFailed",
                "errType", "timeOut", "msg", ToygerSession.instance.getStatusMessage());
        // When the limit is reached, checkRetryLimit shows its own too-many-retries dialog and
        // returns false, so nothing more happens here. It also returns false while the engine
        // state is 6.
        if (presenter.checkRetryLimit()) {
            ToygerEngine.pauseScan(ToygerEngine.engine.scanState);
            String title = ResourceUtil.getString(R.string.dtf_message_box_title_retry_face_scan, "dialogTimeOutTitle", presenter.activity);
            // Any nonzero lifecycleState switches to the interrupt title. No cancel text is passed.
            if (presenter.lifecycleState != 0) {
                title = ResourceUtil.getString(R.string.dtf_message_box_title_operation_fail, "dialogInterruptTitle", presenter.activity);
            }
            // If the box cannot be shown, showMessageBox returns false and nothing is paused; that
            // result is not used here.
            presenter.showMessageBox(title,
                    ResourceUtil.getString(R.string.dtf_message_box_message_retry_face_scan, "dialogTimeOutMsg", presenter.activity),
                    ResourceUtil.getString(R.string.dtf_message_box_btn_retry_ok, "dialogTimeOutConfirm", presenter.activity),
                    null,
                    "Z1005",
                    new TimeOutRetryCallback(this));
        }
    }
}

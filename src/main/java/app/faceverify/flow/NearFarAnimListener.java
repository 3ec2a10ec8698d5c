/*
 * Listens to the near/far mask animation. On start it logs the current and target mask values. On
 * end it stores the target as the fragment's current value, reports the face region recomputed
 * from the main scan size to the fragment's callback, and logs the end. Cancel and repeat do
 * nothing.
 */
package app.faceverify.flow;

import android.animation.Animator;

import com.dtf.face.api.IDTFragment;
import com.dtf.face.log.RecordService;
import com.dtf.face.ui.pelsafen.NearFarFaceShowFragment;

/** Logs the near/far mask animation and reports the new face region when it ends. */
public final class NearFarAnimListener implements Animator.AnimatorListener {

    public final NearFarFaceShowFragment fragment;
    public final float endValue;

    public NearFarAnimListener(NearFarFaceShowFragment fragment, float endValue) {
        this.fragment = fragment;
        this.endValue = endValue;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // no-op
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Set before logging, so the end event records the value the mask settled at.
        fragment.currentMaskAnimValue = endValue;
        IDTFragment.IDTCallBack callBack = fragment.mDTCallBack;
        // With no callback registered, the region change is simply not reported.
        if (callBack != null) {
            callBack.onFaceRegionChange(
                    fragment.getFaceRegion(fragment.mainScanWidth, fragment.mainScanHeight));
        }
        RecordService.getInstance().recordEvent(2, "nearFarAnimEnd",
                "currentMaskAnimValue", String.valueOf(fragment.currentMaskAnimValue));
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // no-op
    }

    @Override
    public void onAnimationStart(Animator animation) {
        RecordService.getInstance().recordEvent(2, "nearFarAnimStart",
                "currentMaskAnimValue", String.valueOf(fragment.currentMaskAnimValue),
                "endValue", String.valueOf(endValue));
    }
}

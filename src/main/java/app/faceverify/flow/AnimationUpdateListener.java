/*
 * Drives two animations from one update listener: kind 0 scales the near/far fragment's hole width
 * by the animated fraction, and any other kind fades both layers of a fade overlay and redraws its
 * host view.
 */
package app.faceverify.flow;

import android.animation.ValueAnimator;

import com.dtf.face.ui.pelsafen.NearFarFaceShowFragment;

import overlay.FadeOverlay;

/** Update listener for NearFarFaceShowFragment (kind 0) or FadeOverlay (other kinds). */
public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final int kind;
    public final Object target;

    public AnimationUpdateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Float values; for kind 0 a value of 0.5 draws a circle half of
        // maxHoleWidth.
        float value = (float) valueAnimator.getAnimatedValue();
        switch (kind) {
            case 0:
                NearFarFaceShowFragment near = (NearFarFaceShowFragment) target;
                near.setCircleWidth(value * near.maxHoleWidth);
                break;
            default:
                // A value of 0.5 gives alpha 127 after truncation, and 1.0 gives full opacity 255.
                int alpha = (int) (value * 255.0f);
                FadeOverlay far = (FadeOverlay) target;
                far.firstLayer.setAlpha(alpha);
                far.secondLayer.setAlpha(alpha);
                // Redraw the host so the new alpha shows.
                far.hostView.invalidate();
                break;
        }
    }
}

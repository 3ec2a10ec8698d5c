/*
 * Runs a float animation from 0 to 1 over the given duration. An AnimationUpdateListener,
 * constructed from 1 and this overlay, receives each update. The two drawables and the host view
 * are public final fields that the constructor sets once.
 */
package overlay;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.faceverify.flow.AnimationUpdateListener;

/** Two drawables of a view that fade in together. */
public class FadeOverlay {
    public final Drawable firstLayer;
    public final Drawable secondLayer;
    public final View hostView;

    public FadeOverlay(View hostView, Drawable firstLayer, Drawable secondLayer) {
        this.hostView = hostView;
        this.firstLayer = firstLayer;
        this.secondLayer = secondLayer;
    }

    public void fadeIn(long durationMs) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new AnimationUpdateListener(1, this));
        // Each fadeIn call starts a new animator, and earlier ones keep running.
        animator.start();
    }
}

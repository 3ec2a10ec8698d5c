/*
 * Adds a mask view over the scan layout: a translucent black layer with a circle cleared from it
 * and a blue ring around the hole, both faded by a FadeOverlay. When preview stage 1 begins it
 * measures the mask, sets the largest hole to 90% of the shorter side and animates the factor
 * currentMaskAnimValue to FAR over 500 ms; a retry restarts from 1. getFaceRegion turns the
 * current factor into the hole's box as fractions of a given area.
 */
package com.dtf.face.ui.pelsafen;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.faceverify.flow.AnimationUpdateListener;
import app.faceverify.flow.NearFarAnimListener;
import overlay.FadeOverlay;

/**
 * The near/far look: a dark mask with a round hole over the camera. When the preview begins the
 * hole shrinks to the far size; each change of the hole tells the flow the new face region.
 */
public class NearFarFaceShowFragment extends FaceShowFragment {
    /** The hole's size as a part of maxHoleWidth. */
    static final float FAR = 0.6f;
    /**
     * Starts at 1, the full hole; each animateMask starts from whatever value this holds.
     */
    public float currentMaskAnimValue = 1f;
    public int mainScanWidth;
    public int mainScanHeight;
    public float maxHoleWidth;
    public View maskView;
    public FadeOverlay fadeOverlay;
    /**
     * Hole diameter in pixels used by onDraw; setCircleWidth sets it and redraws.
     */
    float holeWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(6, Color.rgb(0, 120, 255));
        maskView = new View(getActivity()) {
            @Override
            protected void onDraw(Canvas canvas) {
                int w = getWidth(), h = getHeight();
                int r = (int) (holeWidth / 2);
                // The dark layer and the cleared circle go on their own layer, so CLEAR cuts the
                // hole in the mask only, not in the camera drawn below.
                canvas.saveLayer(0, 0, w, h, null);
                fadeOverlay.firstLayer.setBounds(0, 0, w, h);
                fadeOverlay.firstLayer.draw(canvas);
                canvas.drawCircle(w / 2f, h / 2f, r, clear);
                canvas.restore();
                // The ring is drawn after restore, so the clear cannot erase it; its bounds are
                // the hole's box.
                fadeOverlay.secondLayer.setBounds(w / 2 - r, h / 2 - r, w / 2 + r, h / 2 + r);
                fadeOverlay.secondLayer.draw(canvas);
            }
        };
        fadeOverlay = new FadeOverlay(maskView, new ColorDrawable(0xCC000000), ring);
        // Both layers start at alpha 0, invisible; the mask then goes in at child index 2, which
        // needs a FrameLayout root with at least two children.
        fadeOverlay.firstLayer.setAlpha(0);
        fadeOverlay.secondLayer.setAlpha(0);
        ((FrameLayout) view).addView(maskView, 2, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    /** The hole's box as parts of the scan area: {"faceRegion": "[left,top,right,bottom]"}. */
    public Map getFaceRegion(int width, int height) {
        Map<String, String> region = new HashMap<>();
        // A zero or negative size gives an empty map rather than dividing by zero.
        if (width > 0 && height > 0) {
            // E.g. factor 0.6, maxHoleWidth 900 and a 1000x2000 area give half 270 and
            // [0.230,0.365,0.770,0.635].
            float half = currentMaskAnimValue * maxHoleWidth / 2;
            region.put("faceRegion", String.format(Locale.US, "[%.3f,%.3f,%.3f,%.3f]", (width / 2f - half) / width,
                (height / 2f - half) / height, (width / 2f + half) / width, (height / 2f + half) / height));
        }
        return region;
    }

    public void setCircleWidth(float width) {
        holeWidth = width;
        maskView.invalidate();
    }

    void animateMask(float end) {
        ValueAnimator animator = ValueAnimator.ofFloat(currentMaskAnimValue, end);
        animator.setDuration(500);
        animator.addUpdateListener(new AnimationUpdateListener(0, this));
        animator.addListener(new NearFarAnimListener(this, end));
        animator.start();
    }

    @Override
    public void onCameraPreviewBegin(int stage) {
        // Only stage 1 measures and animates; other stages do nothing here.
        if (stage == 1) {
            mainScanWidth = maskView.getWidth();
            mainScanHeight = maskView.getHeight();
            // E.g. a 1080x1920 mask gives 0.9 * 1080 = 972 pixels.
            maxHoleWidth = 0.9f * Math.min(mainScanWidth, mainScanHeight);
            setCircleWidth(currentMaskAnimValue * maxHoleWidth);
            fadeOverlay.fadeIn(300);
            animateMask(FAR);
        }
    }

    /** A new try starts with the whole hole and shrinks it again. */
    @Override
    public void onRetry(int retryCount) {
        super.onRetry(retryCount);
        // Reset first, because animateMask starts its animator from currentMaskAnimValue.
        currentMaskAnimValue = 1f;
        animateMask(FAR);
    }
}

// Stand-in for the face algorithm's IPelsafenDelegate: what the face service tells its host.
package com.dtf.pelsafen.base.algorithm;

import android.graphics.Rect;

public interface IPelsafenDelegate {
    /** The tip for the latest frame (0 good, 1 no face, 8 bad brightness) and the action shown. */
    void onStateUpdated(int tipCode, int actionCode);

    /** Enough good frames in a row: the face is taken from the latest one. */
    void onFaceCaptured(TGFaceAttr attr, Rect faceRect);
}

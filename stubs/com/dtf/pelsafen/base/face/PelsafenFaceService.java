// Stand-in for the face algorithm's face service: tips worked out from the luma of the frames it gets.
package com.dtf.pelsafen.base.face;

import android.graphics.Rect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dtf.pelsafen.base.algorithm.IPelsafenDelegate;
import com.dtf.pelsafen.base.algorithm.TGFaceAttr;

public class PelsafenFaceService {
    public static final int TIP_GOOD = 0;
    public static final int TIP_NO_FACE = 1;
    public static final int TIP_BAD_BRIGHTNESS = 8;
    /** Mean luma below this is too dark; a luma variance below this is a flat frame. */
    static final int DARK_MEAN = 40;
    static final int FLAT_VARIANCE = 30;

    final IPelsafenDelegate delegate;
    final int framesNeeded;
    int goodFrames;
    int uiShowAction;
    /** The part of the frame looked at, as fractions [left, top, right, bottom]. */
    float[] region = {0f, 0f, 1f, 1f};

    public PelsafenFaceService(IPelsafenDelegate delegate, int framesNeeded) {
        this.delegate = delegate;
        this.framesNeeded = framesNeeded;
    }

    /** Looks at the Y plane of one NV21 frame inside the capture region. */
    public void processImage(byte[] nv21, int width, int height) {
        int left = (int) (region[0] * width), top = (int) (region[1] * height);
        int right = Math.max((int) (region[2] * width), left + 1), bottom = Math.max((int) (region[3] * height), top + 1);
        long sum = 0, sumSq = 0;
        int count = 0;
        for (int y = top; y < bottom && y < height; y++) {
            for (int x = left; x < right && x < width; x++) {
                int lum = nv21[y * width + x] & 0xff;
                sum += lum;
                sumSq += (long) lum * lum;
                count++;
            }
        }
        int mean = count == 0 ? 0 : (int) (sum / count);
        long variance = count == 0 ? 0 : sumSq / count - (long) mean * mean;
        int tip = mean < DARK_MEAN ? TIP_BAD_BRIGHTNESS : variance < FLAT_VARIANCE ? TIP_NO_FACE : TIP_GOOD;
        goodFrames = tip == TIP_GOOD ? goodFrames + 1 : 0;
        delegate.onStateUpdated(tip, uiShowAction);
        if (goodFrames >= framesNeeded) {
            goodFrames = 0;
            // The face: the box of the pixels brighter than the mean.
            Rect rect = new Rect(right, bottom, left, top);
            for (int y = top; y < bottom && y < height; y++) {
                for (int x = left; x < right && x < width; x++) {
                    if ((nv21[y * width + x] & 0xff) > mean) {
                        rect.set(Math.min(rect.left, x), Math.min(rect.top, y), Math.max(rect.right, x + 1), Math.max(rect.bottom, y + 1));
                    }
                }
            }
            TGFaceAttr attr = new TGFaceAttr();
            attr.quality = Math.min(1f, (float) Math.sqrt(variance) / 64f);
            attr.confidence = Math.min(1f, mean / 128f);
            delegate.onFaceCaptured(attr, rect);
        }
    }

    public void setUiShowAction(int action) {
        uiShowAction = action;
    }

    public void reset() {
        goodFrames = 0;
    }

    public void retry(int index) {
        reset();
    }

    /** Takes the first face region in {"liveness":{"faceRegion":[l,t,r,b]}} (fractions of the frame). */
    public void updateFaceCaptureRegion(String json) {
        JSONObject regions = JSON.parseObject(json);
        for (String key : regions.keySet()) {
            JSONArray box = regions.getJSONObject(key).getJSONArray("faceRegion");
            if (box != null && box.size() == 4) {
                region = new float[]{box.getFloatValue(0), box.getFloatValue(1), box.getFloatValue(2), box.getFloatValue(3)};
                return;
            }
        }
    }
}

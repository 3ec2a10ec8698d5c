package core;

import android.graphics.Bitmap;

/** The frames of the running scan: the latest camera frame and what was seen in it. */
public class ToygerSession {
    public static final ToygerSession instance = new ToygerSession();

    /** The latest NV21 frame, its size and the rotation that turns it upright. */
    public volatile byte[] frameData;
    public int frameWidth;
    public int frameHeight;
    public int frameRotation;
    public Bitmap faceBitmap;
    public int frameCount;
    public int lastTip = -1;
    public int lastAction = -1;

    /** An upright ARGB bitmap of an NV21 frame, or null without a frame. */
    public Bitmap buildBitmap(byte[] nv21, int width, int height, int rotation) {
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2) {
            return null;
        }
        boolean turned = rotation == 90 || rotation == 270;
        int outW = turned ? height : width;
        int outH = turned ? width : height;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = (nv21[y * width + x] & 0xff) - 16;
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int c = 1192 * Math.max(lum, 0);
                int r = clamp(c + 1634 * v);
                int g = clamp(c - 833 * v - 400 * u);
                int b = clamp(c + 2066 * u);
                int ox = x;
                int oy = y;
                if (rotation == 90) {
                    ox = height - 1 - y;
                    oy = x;
                } else if (rotation == 180) {
                    ox = width - 1 - x;
                    oy = height - 1 - y;
                } else if (rotation == 270) {
                    ox = y;
                    oy = width - 1 - x;
                }
                argb[oy * outW + ox] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, outW, outH, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), 262143) >> 10;
    }

    /** The scan's progress, for the logs. */
    public String getStatusMessage() {
        return "frames=" + frameCount + ",tip=" + lastTip + ",action=" + lastAction;
    }

    /** Starts the count again for a new try; the latest frame stays for the preview image. */
    public void reset() {
        frameCount = 0;
        lastTip = -1;
        lastAction = -1;
    }
}

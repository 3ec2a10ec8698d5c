package faceverify;

import android.graphics.Bitmap;

/** A box blur for the preview image shown while the face is verified. */
public class BitmapBlur {
    /** Blurs with the given radius, into the bitmap itself when reuse and it is mutable. */
    public static Bitmap blur(Bitmap source, int radius, boolean reuse) {
        Bitmap bitmap = reuse && source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (radius < 1 || w == 0 || h == 0) {
            return bitmap;
        }
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        bitmap.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = Math.max(0, y - radius); dy <= Math.min(h - 1, y + radius); dy++) {
                    for (int dx = Math.max(0, x - radius); dx <= Math.min(w - 1, x + radius); dx++) {
                        int c = in[dy * w + dx];
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        bitmap.setPixels(out, 0, w, 0, 0, w, h);
        return bitmap;
    }
}

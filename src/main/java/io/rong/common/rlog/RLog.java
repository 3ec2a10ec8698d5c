package io.rong.common.rlog;

import android.util.Log;

/**
 * Error log of the IM and push code, written through android.util.Log.
 */
public class RLog {

    public static void e(String tag, String msg) {
        // Log refuses a null message; an exception's message may be null.
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}

package io.rong.push.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Device checks for the push channels.
 */
public class PushUtils {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    /** Play services are not installed. */
    public static final long SERVICE_MISSING = 1;

    /** 0 when Play services are installed on the device, else SERVICE_MISSING. */
    public static long checkPlayServices(Context context) {
        try {
            context.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}

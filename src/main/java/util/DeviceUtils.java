package util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.dtf.face.config.DeviceSetting;

/** Facts about this device, and the SDK's stored settings (Base64 in SharedPreferences). */
public class DeviceUtils {
    public static SharedPreferences preferences;
    /** Set once a rare-character guide page is shown. */
    public static boolean rareCharEnabled;

    public static void saveString(String key, String value) {
        if (preferences != null) {
            preferences.edit().putString(key, Base64.encodeToString(value.getBytes(), Base64.NO_WRAP)).apply();
        }
    }

    public static boolean isOppoDevice() {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** A foldable counts as unfolded when its smaller screen side is tablet-wide (600dp or more). */
    public static boolean isUnfolded(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static DeviceSetting getDeviceConfig(Context context) {
        return new DeviceSetting();
    }
}

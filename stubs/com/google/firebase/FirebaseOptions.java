// Stand-in for the Firebase options: present when the app's string resource google_app_id holds an app id.
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public final class FirebaseOptions {

    /** The options in the app's resources, or null when they hold no application id. */
    public static FirebaseOptions fromResource(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("google_app_id", "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        String appId = res.getString(id);
        return TextUtils.isEmpty(appId) ? null : new FirebaseOptions();
    }
}

// Stand-in for the Firebase options: the app id read from the app's string resource google_app_id.
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public final class FirebaseOptions {

    private final String applicationId;

    private FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    /** The options in the app's resources, or null when they hold no application id. */
    public static FirebaseOptions fromResource(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("google_app_id", "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        String appId = res.getString(id);
        return TextUtils.isEmpty(appId) ? null : new FirebaseOptions(appId);
    }
}

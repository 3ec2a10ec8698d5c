// Stand-in for the Firebase app: set up from the options in the app's resources.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    /** When set, initializeApp throws it (lets a caller see a failed start). */
    public static volatile RuntimeException initFailure;

    /** The app set up from the context's resources, or null when they hold no options. */
    public static FirebaseApp initializeApp(Context context) {
        if (initFailure != null) {
            throw initFailure;
        }
        FirebaseOptions options = FirebaseOptions.fromResource(context);
        return options == null ? null : new FirebaseApp();
    }
}

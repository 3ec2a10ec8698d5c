// Stand-in for Firebase messaging: hands out a token generated on this device.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

import tasks.TaskImpl;

public class FirebaseMessaging {

    /** When set, getToken's task fails with it (lets a caller see the service unavailable). */
    public static volatile Exception tokenFailure;

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Tokens are made on first use here, so there is nothing to turn on. */
    public void setAutoInitEnabled(boolean enabled) {
    }

    /** A task completing with this device's token, made on first use and kept after. */
    public Task getToken() {
        TaskImpl task = new TaskImpl();
        Exception failure = tokenFailure;
        if (failure != null) {
            task.setException(failure);
        } else {
            synchronized (this) {
                if (token == null) {
                    token = UUID.randomUUID().toString().replace("-", "");
                }
                task.setResult(token);
            }
        }
        return task;
    }
}

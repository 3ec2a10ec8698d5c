package io.rong.push;

/**
 * Push channels a token can come from.
 */
public enum PushType {
    GOOGLE_FCM("FCM");

    private final String name;

    PushType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

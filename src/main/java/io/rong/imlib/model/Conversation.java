package io.rong.imlib.model;

/**
 * A conversation; holds the conversation types.
 */
public class Conversation {

    /**
     * Kind of conversation. Each type has a code (getValue) that may cross process bounds, so
     * codes must stay stable; the declaration order gives the ordinals.
     */
    public enum ConversationType {
        NONE(0),
        PRIVATE(1),
        DISCUSSION(2),
        GROUP(3),
        CHAT_ROOM(4),
        CUSTOMER_SERVICE(5),
        SYSTEM(6);

        private final int value;

        ConversationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The type with this code; NONE for an unknown code. */
        public static ConversationType setValue(int code) {
            for (ConversationType type : values()) {
                if (type.value == code) {
                    return type;
                }
            }
            return NONE;
        }
    }
}

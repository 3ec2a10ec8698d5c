package registry;

import java.util.concurrent.CopyOnWriteArrayList;

/** The callbacks registered for one scan, and those waiting to be delivered. */
public class CallbackRegistry {
    public final int capacity;
    public final boolean sticky;
    public CopyOnWriteArrayList callbacks;
    public CopyOnWriteArrayList pendingCallbacks;

    public CallbackRegistry(int capacity, boolean sticky) {
        this.capacity = capacity;
        this.sticky = sticky;
    }
}

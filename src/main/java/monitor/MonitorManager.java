package monitor;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers the objects a scan uploads; stop() ends the scan's numbering. */
public class MonitorManager {
    public static final MonitorManager instance = new MonitorManager();
    /** 0 to 9 are the fixed upload slots; numbered evidence counts on from 10. */
    public final AtomicInteger uploadIndex = new AtomicInteger(10);

    public void stop() {
        uploadIndex.set(10);
    }
}

package perf;

import com.dtf.face.log.RecordService;

/** Records a timing point under its opaque code. */
public class PerfTracker {
    public static void track(int code, Object extra) {
        RecordService.getInstance().recordEvent(1, "perf", "code", String.valueOf(code),
            "time", String.valueOf(System.currentTimeMillis()));
    }
}

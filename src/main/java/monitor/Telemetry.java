package monitor;

import com.dtf.face.log.RecordService;

/** Records that the flow reached a stage. */
public class Telemetry {
    public static void record(int stage) {
        RecordService.getInstance().recordEvent(2, "stage", "stage", String.valueOf(stage));
    }
}

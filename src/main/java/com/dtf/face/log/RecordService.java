package com.dtf.face.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Records the flow's events through android.util.Log; level 2 and up are info, 4 and up errors. */
public class RecordService {
    private static final String TAG = "RecordService";
    private static final RecordService INSTANCE = new RecordService();
    private String zimId;

    public static RecordService getInstance() {
        return INSTANCE;
    }

    /** Logs the event with its key/value pairs, e.g. "faceScan status=start". */
    public void recordEvent(int level, String event, String... keyValues) {
        StringBuilder sb = new StringBuilder(event);
        if (zimId != null) {
            sb.append(" zimId=").append(zimId);
        }
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.println(level >= 4 ? Log.ERROR : level >= 2 ? Log.INFO : Log.DEBUG, TAG, sb.toString());
    }

    public void recordException(Throwable t) {
        recordEvent(4, "exception", "errMsg", getStackTraceString(t));
    }

    /** Tags the events that follow with this zimId. */
    public void recordEventCustomZimId(String zimId) {
        this.zimId = zimId;
    }

    public static String getStackTraceString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}

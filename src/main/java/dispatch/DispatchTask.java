package dispatch;

import core.GlobalConfig;

/** Work handed to the worker thread; kind 2 refreshes the verification's meta info. */
public class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 2) {
            ((GlobalConfig) target).refreshMetaInfo();
        }
    }
}

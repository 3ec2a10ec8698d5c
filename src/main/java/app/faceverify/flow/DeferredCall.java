package app.faceverify.flow;

import widget.TimerView;

/** Runnable that replays a call with an int argument on the handler's thread, selected by kind. */
public final class DeferredCall implements Runnable {

    public final int kind;
    public final Object target;
    public final int arg;

    public DeferredCall(int arg, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void run() {
        // Kind 0 expects a CountdownController target. Every other kind casts to TimerView, so a
        // mismatched target throws ClassCastException.
        switch (kind) {
            case 0 -> ((CountdownController) target).notifyTimeChanged(arg);
            default -> ((TimerView) target).onTick(arg);
        }
    }
}

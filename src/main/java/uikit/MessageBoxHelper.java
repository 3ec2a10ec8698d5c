package uikit;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.faceverify.flow.CountdownController;

/**
 * The scan countdown: each message tells the listener the seconds left and asks for the next one
 * a second later on its own thread; at 0 it asks for the time-out dialog and stops.
 */
public class MessageBoxHelper implements Handler.Callback {
    public volatile boolean stopped;
    public int totalSeconds;
    public CountdownController listener;
    public HandlerThread thread;
    public Handler handler;
    /** Seconds already counted. */
    int elapsed;

    @Override
    public synchronized boolean handleMessage(Message msg) {
        if (stopped) {
            return true;
        }
        int remaining = totalSeconds - elapsed;
        listener.notifyTimeChanged(remaining);
        if (remaining <= 0) {
            stopped = true;
            listener.showTimeOutDialog();
            thread.quitSafely();
        } else {
            elapsed++;
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 1000);
        }
        return true;
    }

    /** Stops the countdown for good. */
    public void dismiss() {
        stopped = true;
        handler.removeMessages(0);
        thread.quitSafely();
    }
}

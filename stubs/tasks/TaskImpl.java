// Stand-in for the Play services task implementation: completes once, then runs its queued listeners.
package tasks;

import com.google.android.gms.tasks.Task;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TaskImpl extends Task {

    public final Queue<CompleteDispatcher> listenerQueue = new ConcurrentLinkedQueue<>();
    private volatile boolean complete;
    private Object result;
    private Exception exception;

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public Object getResult() {
        return result;
    }

    @Override
    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public void setResult(Object result) {
        this.result = result;
        complete = true;
        notifyListeners();
    }

    public void setException(Exception exception) {
        this.exception = exception;
        complete = true;
        notifyListeners();
    }

    /** Runs each queued listener once, if the task is complete. */
    public void notifyListeners() {
        if (!complete) {
            return;
        }
        CompleteDispatcher dispatcher;
        while ((dispatcher = listenerQueue.poll()) != null) {
            dispatcher.onComplete(this);
        }
    }
}

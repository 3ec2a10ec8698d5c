package executor;

/** Posted 5 minutes after the last activity closed: quits the worker thread if none came back. */
public class TimeoutTask implements Runnable {
    @Override
    public void run() {
        TaskExecutor.quit();
    }
}

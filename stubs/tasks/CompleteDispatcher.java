// Stand-in for the Play services completion listener: runs the callback on the given executor.
package tasks;

import com.google.android.gms.tasks.Task;

import executor.TaskExecutor;

public class CompleteDispatcher {

    private final TaskExecutor executor;
    private final OnCompleteCallback callback;

    public CompleteDispatcher(TaskExecutor executor, OnCompleteCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    public void onComplete(final Task task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(task);
            }
        });
    }
}

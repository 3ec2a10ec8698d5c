// Stand-in for the Play services executors: the default one runs on the project's worker thread.
package tasks;

import executor.TaskExecutor;

public class TaskExecutors {
    public static final TaskExecutor defaultExecutor = new TaskExecutor();
}

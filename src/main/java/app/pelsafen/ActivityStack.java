/*
 * Keeps one shared list of activities, where getTop treats the last element as the top. Its
 * emptiness drives TaskExecutor. Each remove updates TaskExecutor.hasActivities. While activities
 * remain, a remove calls stopAll; once the list is empty, it re-arms the executor's timeout task.
 */
package app.pelsafen;

import android.app.Activity;
import android.os.Handler;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import executor.TaskExecutor;
import executor.TimeoutTask;

public final class ActivityStack {
    public static final ActivityStack INSTANCE = new ActivityStack();
    public CopyOnWriteArrayList activities;
    public ActivityStack() {
        this.activities = new CopyOnWriteArrayList();
    }

    /**
     * The list's iterator works on a snapshot of the array, so finish() callbacks that remove
     * activities from this list during the loop do not disturb the iteration.
     */
    public final void finishAll(){
        CopyOnWriteArrayList arrayList = this.activities;
        if(arrayList.size() > 0){
            Iterator iter = arrayList.iterator();
            while(iter.hasNext()){
                ((Activity) iter.next()).finish();
            }
        }
    }

    public final Activity getTop(){
        CopyOnWriteArrayList arrayList = this.activities;
        if(arrayList != null && arrayList.size() != 0){
            return (Activity) arrayList.get(arrayList.size() - 1);
        } else {
            return null;
        }
    }

    public final void remove(BaseActivity activity){
        CopyOnWriteArrayList arrayList = this.activities;
        // Removing an activity that was never added leaves the list unchanged, but the executor
        // update below still runs.
        if(arrayList.contains(activity)){
            arrayList.remove(activity);
        }

        boolean greaterThan0 = false;
        if(arrayList.size() > 0){
            greaterThan0 = true;
        }

        TaskExecutor.hasActivities = greaterThan0;
        Handler handler;
        if(greaterThan0){
            TaskExecutor.stopAll();
        } else {
            // When the list becomes empty, the timeout task is first removed and then posted
            // again. Repeated empty removals therefore restart one 300000 ms (five minute)
            // countdown instead of queuing copies. With no handler, nothing is scheduled.
            handler = TaskExecutor.getHandler();
            if(handler != null){
                TimeoutTask task = TaskExecutor.timeoutTask;
                handler.removeCallbacks(task);
                handler.postDelayed(task, 300000L);
            }
        }
    }
}

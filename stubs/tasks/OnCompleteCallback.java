// Stand-in for the Play services completion callback.
package tasks;

import com.google.android.gms.tasks.Task;

public interface OnCompleteCallback {
    void onComplete(Task task);
}

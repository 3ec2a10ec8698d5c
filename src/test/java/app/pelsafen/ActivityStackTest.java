/*
 * Checks, under Robolectric, that each created BaseActivity becomes the top of the shared
 * ActivityStack singleton and that destroying it hands the top back to the previous one. Emptying
 * the stack is expected to schedule TaskExecutor's timeout task on the worker handler; five idle
 * minutes later, getHandler returns a different handler. A second test checks that finishAll marks
 * every tracked activity as finishing.
 */
package app.pelsafen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import executor.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class ActivityStackTest {

    @Before
    public void emptyStack() {
        // The stack is a shared singleton, so activities left by an earlier test would change what
        // getTop returns. Clearing it starts each test from an empty stack.
        ActivityStack.INSTANCE.activities.clear();
    }

    @Test
    public void activitiesJoinAndLeaveTheStackAndTheLastArmsTheTimeout() {
        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).create();
        ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class).create();
        assertSame(second.get(), ActivityStack.INSTANCE.getTop());

        // The handler is captured before any destroy so that the final assertNotSame can tell
        // whether it was replaced.
        Handler worker = TaskExecutor.getHandler();
        second.destroy();
        assertSame(first.get(), ActivityStack.INSTANCE.getTop());
        // One activity is still on the stack here, so the timeout must not be armed yet.
        assertFalse(worker.hasCallbacks(TaskExecutor.timeoutTask));

        first.destroy();
        assertNull(ActivityStack.INSTANCE.getTop());
        assertTrue(worker.hasCallbacks(TaskExecutor.timeoutTask));

        // Advancing the worker looper by five minutes runs the pending timeout task.
        shadowOf(worker.getLooper()).idleFor(Duration.ofMinutes(5));
        assertNotSame(worker, TaskExecutor.getHandler());
    }

    @Test
    public void finishAllFinishesEveryActivity() {
        BaseActivity first = Robolectric.buildActivity(BaseActivity.class).create().get();
        BaseActivity second = Robolectric.buildActivity(BaseActivity.class).create().get();
        ActivityStack.INSTANCE.finishAll();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }
}

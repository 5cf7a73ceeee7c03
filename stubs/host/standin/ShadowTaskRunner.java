// Stand-in for the native side of the engine's task loop (libpuffin's TaskRunner peer); see the
// class comment.
package standin;

import com.fenvoro.lemonade.TaskRunner;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native side of the engine's task loop (libpuffin's TaskRunner peer): the engine
 * stand-in queues its work here, and the runner's looper runs it through nativeTaskRun, as the
 * engine's callbacks arrive in the app.
 */
@Implements(TaskRunner.class)
public class ShadowTaskRunner {
    @RealObject
    private TaskRunner runner;

    private final Map<Integer, Runnable> tasks = new HashMap<>();
    private int nextTaskId = 1;

    /** Queues task to run on the runner's looper after the work already queued. */
    void post(Runnable task) {
        int id = nextTaskId++;
        tasks.put(id, task);
        ReflectionHelpers.callInstanceMethod(runner, "postTaskDelayedNativeCallback",
                ClassParameter.from(int.class, id), ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void nativeTaskRun(int taskId) {
        Runnable task = tasks.remove(taskId);
        if (task != null) {
            task.run();
        }
    }
}

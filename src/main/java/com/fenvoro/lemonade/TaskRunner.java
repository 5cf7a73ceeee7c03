/*
 * Runs natively scheduled tasks on the looper of the thread that built it, since the no-argument
 * Handler constructor binds to that thread. Native code posts a task id with a delay,
 * handleMessage passes it back to nativeTaskRun, and quitNativeCallback drops tasks not yet run.
 */
package com.fenvoro.lemonade;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TaskRunner extends Handler {

    private static final String LOGTAG = TaskRunner.class.getCanonicalName();
    private int mNativeClass;

    public static TaskRunner getTaskRunnerNativeCallback() {
        return new TaskRunner();
    }

    @Override
    public void handleMessage(Message msg) {
        // Task ids travel in arg1 of what=100 messages; other messages are ignored.
        if (msg.what == 100) {
            nativeTaskRun(msg.arg1);
        }
    }

    void postTaskDelayedNativeCallback(int taskId, long delay) {
        sendMessageDelayed(obtainMessage(100, taskId, 0), delay);
    }

    void quitNativeCallback() {
        // Only pending messages are removed; a task already running is not stopped.
        removeMessages(100);
    }

    boolean belongsToCurrentThreadNativeCallback() {
        return getLooper() == Looper.myLooper();
    }

    public native void nativeTaskRun(int taskId);

}

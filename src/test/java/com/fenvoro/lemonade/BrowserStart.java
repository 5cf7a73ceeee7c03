/*
 * Helpers that put a Robolectric test in the state of a freshly launched browser and then wait on
 * it. start() calls newProcess() to clear the main menu's launch guard and make the browser the
 * top task, builds the browser, runs the looper and drops the menu launch it caused. open() builds
 * the browser on a given intent without resetting anything. idle() and waitFor() run the main
 * looper while background work finishes.
 */
package com.fenvoro.lemonade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.appTV.ui.TVMainActivity;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the browser as the launcher does, in a fresh process, and lets it connect; the main menu
 * it opens on connecting is taken off the list of started activities. Also waits for the
 * background work a test starts.
 */
public final class BrowserStart {
    public static ActivityController<LemonActivity> start() {
        // Must run before the activity is built, because the main menu's launch checks the guard
        // and the top task.
        newProcess();
        ActivityController<LemonActivity> controller = Robolectric.buildActivity(LemonActivity.class).setup();
        idle();
        // The body is empty because getNextStartedActivity removes the activity it returns, so the
        // loop ends once the list is empty.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
            // drop the main menu's launch
        }
        return controller;
    }

    /**
     * Makes the next start that of a new process: no main menu launch is pending, and the browser
     * is the top task (the main menu's launch looks at it).
     */
    public static void newProcess() {
        TVMainActivity.resetLaunchGuard();
        Context context = RuntimeEnvironment.getApplication();
        // The only running task reported has the browser on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, LemonActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** Starts the browser on the intent as it stands (no new process) and runs the main looper. */
    public static ActivityController<LemonActivity> open(Intent intent) {
        ActivityController<LemonActivity> controller = Robolectric.buildActivity(LemonActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        // 400 rounds with 25 ms sleeps comes to about 10 s plus the time idling takes. The
        // condition is checked after each idle, and a timeout fails through assertTrue.
        for (int i = 0; i < 400 && !met; i++) {
            idle();
            met = condition.getAsBoolean();
            if (!met) {
                Thread.sleep(25);
            }
        }
        assertTrue(met);
    }
}

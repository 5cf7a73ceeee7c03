/*
 * Activity base that keeps a process-wide lifecycle state in LifecycleTracker and ties the engine
 * client's location updates to it. onResume always writes RESUMED, while onPause and onStop
 * advance the state only from the step before, so a stop that follows another screen's resume
 * leaves the state alone. Updates are switched off when a stop moves PAUSED to STOPPED, and
 * switched back on by the next start that finds STOPPED. Every engine call first checks
 * BrowserClient.getInstance() for null.
 */
package com.fenvoro.lemonade;

import android.app.Activity;
import android.os.Bundle;

import unnamed.LifecycleTracker;

/**
 * Base of the TV sub-screens that use framework fragments (the main menu, passcode, settings,
 * push page): the android.app.Activity twin of TVSubFragmentActivity. It reports its lifecycle to
 * the shared LifecycleTracker.currentState (RESUMED, then PAUSED, then STOPPED, each step only
 * from the step before it), switches the engine's location updates, and closes when no engine
 * client exists.
 */
public class PuffinSubActivity extends Activity {

    private static final String LOGTAG = PuffinSubActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a BrowserClient instance this screen has nothing to return to, so it closes.
        if (BrowserClient.getInstance() == null) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // STOPPED here means the app was last left in the background, where location updates
        // were switched off; they are switched on again.
        if (LifecycleTracker.currentState == LifecycleTracker.State.STOPPED) {
            if (BrowserClient.getInstance() != null) {
                BrowserClient.getInstance().setLocationUpdatesEnabled(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This write is unconditional, so whichever screen resumes last sets RESUMED, even over
        // STOPPED; that lets its later pause and stop run their steps again.
        LifecycleTracker.setCurrentState(LifecycleTracker.State.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Moves to PAUSED only from RESUMED.
        if (LifecycleTracker.currentState == LifecycleTracker.State.RESUMED) {
            LifecycleTracker.setCurrentState(LifecycleTracker.State.PAUSED);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Moves to STOPPED only from PAUSED, i.e. for a stop that follows this screen's pause;
        // the app goes to the background, so location updates are switched off.
        if (LifecycleTracker.currentState == LifecycleTracker.State.PAUSED) {
            if (BrowserClient.getInstance() != null) {
                BrowserClient.getInstance().setLocationUpdatesEnabled(false);
            }
            LifecycleTracker.setCurrentState(LifecycleTracker.State.STOPPED);
        }
    }
}

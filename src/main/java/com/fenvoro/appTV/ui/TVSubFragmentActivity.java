package com.fenvoro.appTV.ui;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.fenvoro.appTV.data.JicamaClient;
import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;

import unnamed.InternetLock;
import unnamed.LifecycleTracker;

/**
 * Reports its lifecycle to the shared LifecycleTracker.currentState. The state moves RESUMED, then
 * PAUSED, then STOPPED, and each step happens only from the step before it.
 */
public class TVSubFragmentActivity extends FragmentActivity {

    static final private String LOGTAG = TVSubFragmentActivity.class.getCanonicalName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LemonUtilities.setApplicationContext(getApplicationContext());
        // Set before super.onCreate so these contexts are ready during the superclass call.
        JicamaClient.setContext(getApplicationContext());
        super.onCreate(savedInstanceState);

        // Without a BrowserClient instance this activity cannot work, so it closes. finish does
        // not return early, but nothing else follows here.
        if (BrowserClient.getInstance() == null) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // STOPPED here means the shared state was last left stopped (the app in the background),
        // so location updates, switched off at that stop, are switched on again.
        if (LifecycleTracker.currentState == LifecycleTracker.State.STOPPED) {
            if (BrowserClient.getInstance() != null) {
                BrowserClient.getInstance().setLocationUpdatesEnabled(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleTracker.setCurrentState(LifecycleTracker.State.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Moves to PAUSED only from RESUMED. Any other current state is left untouched.
        if (LifecycleTracker.currentState == LifecycleTracker.State.RESUMED) {
            LifecycleTracker.setCurrentState(LifecycleTracker.State.PAUSED);
        }

        markLockUsedIfUnlocked();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Moves to STOPPED only from PAUSED, which limits this step to a stop that follows a
        // pause. Location updates are switched off at the same point, as the app goes to the
        // background.
        if (LifecycleTracker.currentState == LifecycleTracker.State.PAUSED) {
            if (BrowserClient.getInstance() != null) {
                BrowserClient.getInstance().setLocationUpdatesEnabled(false);
            }
            LifecycleTracker.setCurrentState(LifecycleTracker.State.STOPPED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        markLockUsedIfUnlocked();
    }

    /**
     * Marks InternetLock as used only while it is unlocked.
     */
    private static void markLockUsedIfUnlocked() {
        if (!InternetLock.isLocked()) {
            InternetLock.markUsed();
        }
    }
}

package com.fenvoro.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.fenvoro.lemonade.Reachability;

import unnamed.LifecycleTracker;
import unnamed.ScreenWakeLock;

/**
 * The launcher activity and host of the browser: it starts the engine client, the TV controller
 * and its screen, and hands the activity's intents, keys, results and lifecycle on to them.
 */
public class LemonActivity extends Activity {
    private static final String LOGTAG = LemonActivity.class.getCanonicalName();

    /**
     * The resumed instance, for the static applyImmersiveMode.
     */
    private static LemonActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LifecycleTracker.setCurrentState(LifecycleTracker.State.CREATED);
        ScreenWakeLock.instance = new ScreenWakeLock(getWindow());
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.setCurrentState(LifecycleTracker.State.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        LifecycleTracker.setCurrentState(LifecycleTracker.State.RESUMED);
        // The network may have changed while the app was away.
        Reachability.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LifecycleTracker.setCurrentState(LifecycleTracker.State.PAUSED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleTracker.setCurrentState(LifecycleTracker.State.STOPPED);
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        LifecycleTracker.setCurrentState(LifecycleTracker.State.DESTROYED);
        super.onDestroy();
    }

    /**
     * Hides the status and navigation bars until the user brings them back.
     */
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Keeps the bars hidden for good (sticky immersive) on the resumed activity, as a page in
     * immersive fullscreen needs.
     */
    public static void applyImmersiveMode() {
        if (current == null) {
            return;
        }
        View decor = current.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * A page leaving fullscreen gives back the view it showed; it is taken off the screen.
     */
    public void onLeaveFullscreenWithView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        setFullscreen(false);
    }
}

/*
 * Sets up the shared helpers, builds the TV controller, then the engine client around it and the
 * screen around both. After that, each Activity callback is forwarded to the controller held in
 * browserDelegate. The static current field follows the resumed instance so static code can reach
 * its window. LifecycleTracker is moved through each state as the callbacks arrive. Key events
 * reach the controller before the framework, and the framework sees only those the controller
 * declines.
 */
package com.fenvoro.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.Reachability;

import unnamed.BrowserController;
import unnamed.CertificateInstaller;
import unnamed.CrashReporter;
import unnamed.DownloadNotifier;
import unnamed.LemonTVController;
import unnamed.LifecycleTracker;
import unnamed.PermissionHelper;
import unnamed.ScreenWakeLock;
import unnamed.TabManager;
import unnamed.TvBrowserView;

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

    /**
     * The browser controller: it takes this activity's intents, keys and results, and the engine
     * client's callbacks reach it through here.
     */
    public BrowserController browserDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is stored first, ahead of every helper and engine object built
        // below.
        LemonUtilities.setApplicationContext(getApplicationContext());
        LifecycleTracker.setCurrentState(LifecycleTracker.State.CREATED);
        // Each create replaces the shared wake lock with one bound to this activity's window.
        ScreenWakeLock.instance = new ScreenWakeLock(getWindow());
        // The engine reads its CA certificate from the app's files.
        CertificateInstaller.initialize(this);

        // The controller is built before everything else because the engine client, the tab
        // manager and the view all take it.
        LemonTVController controller = new LemonTVController(this);
        browserDelegate = controller;
        // No licence key is shipped; the engine's check fails and the app goes on unlicensed.
        boolean lowProfile = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice();
        // The device's low-RAM report from ActivityManager is passed on as the client's
        // low-profile choice.
        BrowserClient client = BrowserClient.getOrCreate(this, controller, new DownloadNotifier(this), null, lowProfile);
        // The content view is made from the client's window, so it can only be created after the
        // client.
        PuffinContentView.create(this, client.windowAndroid);
        TabManager.init(controller);

        TvBrowserView browserView = new TvBrowserView(this, controller);
        // The view is given to the controller before it is put on screen and before
        // controller.onCreate runs.
        controller.setBrowserView(browserView);
        setContentView(browserView.getContentView());
        controller.onCreate();
        // A start in a process whose client is already connected gets no connection callback.
        if (client.isConnected()) {
            // The controller is told of the state here, as the engine's callback would have told
            // it.
            controller.onConnectionStateChanged(2);
        }
        // Server extras from the launch intent are applied before any URL in that intent is
        // opened.
        controller.applyServerExtra(getIntent());
        // A launch with a URL opens it as a later VIEW intent would.
        if (getIntent().getData() != null) {
            controller.onNewIntent(getIntent());
        }
        CrashReporter.showCrashDialogs(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.setCurrentState(LifecycleTracker.State.STARTED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        browserDelegate.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so applyImmersiveMode always reaches the activity in front.
        current = this;
        LifecycleTracker.setCurrentState(LifecycleTracker.State.RESUMED);
        // The network may have changed while the app was away.
        Reachability.refresh();
        browserDelegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LifecycleTracker.setCurrentState(LifecycleTracker.State.PAUSED);
        browserDelegate.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only from PAUSED, as the sub-screens do: a screen opened over this one is resumed by now.
        if (LifecycleTracker.currentState == LifecycleTracker.State.PAUSED) {
            LifecycleTracker.setCurrentState(LifecycleTracker.State.STOPPED);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only while it still points here, so a newer instance resumed before this one is
        // destroyed keeps its reference.
        if (current == this) {
            current = null;
        }
        // The controller is shut down before the engine client it uses, and super runs last.
        browserDelegate.onDestroy();
        BrowserClient.getInstance().onDestroy();
        LifecycleTracker.setCurrentState(LifecycleTracker.State.DESTROYED);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        browserDelegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to PermissionHelper, without the permission names, and super
        // is not called.
        PermissionHelper.onPermissionResult(requestCode, grantResults);
    }

    /**
     * The controller takes the remote's keys first; the others go the usual way, through
     * onKeyDown and onKeyUp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the controller returns true, super is skipped and onKeyDown and onKeyUp never see
        // the event.
        return browserDelegate.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return browserDelegate.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return browserDelegate.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onSearchRequested() {
        // The controller alone decides, and its answer is returned unchanged.
        return browserDelegate.onSearchRequested();
    }

    /**
     * Hides the status and navigation bars until the user brings them back.
     */
    public void hideSystemUi() {
        // The LAYOUT_ flags keep the content laid out as if the bars were gone, so it does not
        // move when they hide or show.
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
        // The sticky flag is ORed into the current flags so those set by hideSystemUi stay.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // VISIBLE replaces every flag, including those set by hideSystemUi and
            // applyImmersiveMode.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * A page leaving fullscreen gives back the view it showed; it is taken off the screen.
     */
    public void onLeaveFullscreenWithView(View view) {
        // A null view, or one with no parent group, is skipped; fullscreen ends either way.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        setFullscreen(false);
    }
}

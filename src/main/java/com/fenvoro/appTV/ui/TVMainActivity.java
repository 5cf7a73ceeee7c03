/*
 * Hosts the main TV screen through TVMainFragment and routes the results of the screens started
 * from it. The static launch starts this activity for a result unless launchGuard is set or a
 * check of the top running activity says it is already showing. onCreate clears the guard and
 * inflates the fragment once. Key handling sends the task to the back on Home and exits after two
 * Back presses within four seconds. onActivityResult dispatches on request codes: 1 for itself,
 * 801 for search, 602 for a settings choice that leads to the passcode screen, and 401 to 403 for
 * passcode outcomes.
 */
package com.fenvoro.appTV.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

import unnamed.HomeScreenChannelUpdater;
import unnamed.InternetLock;
import unnamed.TabManager;

public class TVMainActivity extends TVSubActivity {

    private static final String LOGTAG = TVMainActivity.class.getCanonicalName();

    /**
     * Set by launch and cleared through resetLaunchGuard once the menu exists, so a launch made
     * before the menu appeared is not repeated.
     */
    private static boolean launchGuard = false;

    /**
     * Runs the delayed actions below on the thread that created the activity.
     */
    private Handler mHandler = new Handler();

    /**
     * Null until initMainFragment runs; result branches that use it either check for null or call
     * initMainFragment first.
     */
    private TVMainFragment mainFragment = null;

    /**
     * True for four seconds after the first Back press at the top level.
     */
    private boolean exitPending;

    /**
     * Launches TVMainActivity unless it is already on top or being launched.
     *
     * @param context Activity context to launch TVMainActivity
     */
    public static void launch(final Context context) {
        if (launchGuard) {
            return;
        }

        // Check if puffin main activity has been launched
        final Context appContext = LemonUtilities.getApplicationContext();
        final ActivityManager am = (ActivityManager) appContext.getSystemService(
                Activity.ACTIVITY_SERVICE);
        // Compares the class name of the first running task's top activity, the same check
        // TVEnterPasscodeActivity.launch uses.
        final ActivityManager.RunningTaskInfo topTaskInfo = am.getRunningTasks(1).get(0);
        final String topActivityName = topTaskInfo.topActivity.getClassName();

        if (topActivityName.equals(TVMainActivity.class.getCanonicalName())) {
            // Puffin main activity has been launched, do nothing
            return;
        } else if (!LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)
                && topActivityName.equals(TVEnterPasscodeActivity.class.getCanonicalName())) {
            // Puffin main activity has not been launched, but passcode
            // activity is showing, do nothing
            return;
        } else {
            // mark as launching
            launchGuard = true;
        }

        // subscribe starts the thumbnail capture without waiting for it.
        TabManager.getInstance().captureThumbnailAsync().subscribe();

        final Activity activity = (Activity) context;
        final Intent intent = new Intent(activity.getApplicationContext(),
                TVMainActivity.class);
        final Intent originalIntent = activity.getIntent();
        final Uri uri = originalIntent.getData();
        if (uri != null && uri.getScheme() != null
                && uri.getScheme().equals("puffin-feature")) {
            intent.putExtra("feature", uri.getHost());
        }

        // Request code 1 is handled by the first case of onActivityResult.
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Reset launchGuard status.
     */
    public static void resetLaunchGuard() {
        launchGuard = false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once the activity exists, launchGuard is cleared so a later launch can go ahead.
        resetLaunchGuard();
        initMainFragment();
    }

    @Override
    protected void onPause() {
        // The home-screen channel is updated each time the activity leaves the foreground, before
        // super.onPause.
        HomeScreenChannelUpdater.updateHomeScreenChannel();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initMainFragment() {
        // Inflates the layout only on the first call, so the result handlers can call this
        // repeatedly without rebuilding the screen.
        if (mainFragment == null) {
            setContentView(R.layout.tv_main);
            mainFragment = (TVMainFragment) getFragmentManager()
                    .findFragmentById(R.id.tv_main_fragment);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // On Fire OS the search key is consumed but no search screen opens.
        if (!LemonUtilities.isFireOs()) {
            TVSearchActivity.start(this);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
        // Home is consumed on press so that the release below can act on it.
        case KeyEvent.KEYCODE_MOVE_HOME:
            return true;
        default:
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MOVE_HOME:
            // Moves the whole task to the back without finishing the activity.
            this.moveTaskToBack(true);
            return true;
        case KeyEvent.KEYCODE_BACK:
            // Only a tracked, uncancelled Back at the fragment's top level counts toward exit;
            // anything else falls to default and goes to super. The first press sets exitPending,
            // shows a toast and schedules its reset after 4000 ms, and a second press within that
            // time exits.
            if (event.isTracking() && !event.isCanceled() && mainFragment != null
                    && mainFragment.atTopLevel) {
                if (!exitPending) {
                    exitPending = true;

                    mHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            exitPending = false;
                        }
                    }, 4000L);

                    Toast.makeText(this, R.string.tv_toast_press_back_to_exit, Toast.LENGTH_SHORT)
                         .show();

                    return true;
                } else {
                    // On Lollipop and later, exit finishes with RESULT_OK and a SpecialAction
                    // extra of "ExitApp" for the caller to act on; older versions go to the home
                    // screen and kill the process.
                    if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                        InternetLock.resetUsage();

                        final Intent intent = getIntent();
                        intent.putExtra("SpecialAction",
                                "ExitApp");
                        setResult(RESULT_OK, intent);

                        finish();
                    } else {
                        // Send the user to the home screen and end the process
                        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    return true;
                }
            }
        default:
            break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        switch (requestCode) {
        case 1:
            // The pushed-URL list is refreshed after this activity returns OK, but only once the
            // fragment exists.
            if (resultCode == RESULT_OK && mainFragment != null) {
                mainFragment.pushedListRefreshPending = true;
                mainFragment.refreshPushedUrls();
            }
            break;
        case 801:
            if (resultCode == RESULT_OK) {
                final String resultQuery = data.getStringExtra("ResultQuery");
                // An empty or missing query is ignored; otherwise the site is opened after 500 ms
                // through the fragment.
                if (resultQuery == null || resultQuery.isEmpty()) return;
                mHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        mainFragment.openSite(resultQuery, "Search");
                    }
                }, 500L);
            }
            break;
        case 602:
            if (resultCode == RESULT_OK) {
                // A missing extra reads as -1 and matches neither choice. A value of 0 asks for
                // the passcode with 402 when one exists, and a value of 1 starts a change with
                // 403; both are delayed by 500 ms.
                final long selectedID = data
                        .getLongExtra("ExtraResultSelectedID", -1);
                if (selectedID == 0) {
                    if (InternetLock.hasPasscode()) {
                        // InternetLock has registered passcode, ask for it before unsetting
                        mHandler.postDelayed(new Runnable() {
                            @Override public void run() {
                                TVEnterPasscodeActivity.launch(TVMainActivity.this,
                                        402);
                            }
                        }, 500L);
                    }
                    initMainFragment();
                } else if (selectedID == 1) {
                    mHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            TVEnterPasscodeActivity.launch(TVMainActivity.this,
                                    403);
                        }
                    }, 500L);
                }
            } else {
                // Canceled
                initMainFragment();
            }
            break;
        case 401:
            if (resultCode == RESULT_OK) {
                // The screen is built only after a successful unlock.
                initMainFragment();
            }
            break;
        case 402:
            if (resultCode == RESULT_OK && mainFragment != null) {
                // The passcode is cleared here, after TVEnterPasscodeActivity has confirmed it,
                // and then the settings row is redrawn.
                InternetLock.clearPasscode();
                InternetLock.resetUsage();
                mainFragment.updateSettingsRow();
            }
            break;
        case 403:
            if (resultCode == RESULT_OK) {
                // After a successful change the screen is built if it does not exist yet,
                // otherwise its settings row is refreshed.
                if (mainFragment == null) {
                    initMainFragment();
                } else {
                    mainFragment.updateSettingsRow();
                }
            }
            break;
        default:
            break;
        }
    }
}

/*
 * Opens the search screen for a result and hosts TVSearchFragment in it. launch keeps a second
 * copy from opening, through a static launching flag set on launch and cleared in onCreate, and by
 * checking the top running activity. Key handling defers to the fragment: search starts voice
 * recognition, and back is held back just after the editor loses focus.
 */
package com.fenvoro.appTV.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.app.ActivityOptionsCompat;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

import unnamed.InternetLock;
import unnamed.TabManager;

public class TVSearchActivity extends TVSubFragmentActivity {
    private static final String LOGTAG = TVSearchActivity.class.getCanonicalName();

    private TVSearchFragment searchFragment;

    public TVSearchActivity() {
    }

    public static void start(Activity activity) {
        launch(activity, null, false);
    }

    public static void startWithUrl(Activity activity, String defaultUrl) {
        launch(activity, defaultUrl, true);
    }

    /**
     * Set by launch and cleared when the new activity is created, so repeated calls in between
     * return at once.
     */
    private static boolean launching = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        launching = false;

        setContentView(R.layout.tv_search);

        searchFragment = (TVSearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    @Override
    public boolean onSearchRequested() {
        searchFragment.startRecognition();
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A tracked, uncanceled back release that comes just after focus left the editor returns
        // false without reaching super, so the activity's default back handling does not run and
        // the screen stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            if (searchFragment.isSearchTextEditorJustLostFocus()) {
                return false;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public static void launch(Activity activity, String defaultUrl, boolean fromUrlBar) {
        if (launching) return;

        ActivityManager am = (ActivityManager) LemonUtilities.getApplicationContext().getSystemService(
                Activity.ACTIVITY_SERVICE);
        // Also returns when this search activity is already the top activity of the running task.
        ActivityManager.RunningTaskInfo topTaskInfo = am.getRunningTasks(1).get(0);
        String currentClassName = topTaskInfo.topActivity.getClassName();
        if (TVSearchActivity.class.getCanonicalName().equals(currentClassName)) return;

        launching = true;
        InternetLock.recordUsage(60000L);
        TabManager.getInstance().captureThumbnailAsync().subscribe();

        Intent intent = new Intent(activity.getApplicationContext(), TVSearchActivity.class);
        // A default URL always marks the launch as from the URL bar, whatever fromUrlBar says;
        // results come back under request code 801.
        if (defaultUrl != null) {
            intent.putExtra("ExtraDefaultUrl", defaultUrl);
            intent.putExtra("ExtraFromUrlBar", true);
        } else if (fromUrlBar) {
            intent.putExtra("ExtraFromUrlBar", true);
        }
        activity.startActivityForResult(intent, 801, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
    }
}

/*
 * Opens the browsing menu over the active tab and hands the menu view the state it needs through
 * intent extras. The static start method marks lock usage, starts a thumbnail capture, then
 * collects the tab title, whether forward navigation is possible, optional pushed or bookmarked
 * URLs and the scroll flag. It starts the activity for a result with a scene transition. The
 * activity itself only shows a TVBrowsingMenuView and marks usage again when paused.
 */
package com.fenvoro.appTV.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityOptionsCompat;

import com.fenvoro.app.Tab;

import unnamed.InternetLock;
import unnamed.TabManager;

public class TVBrowsingMenuActivity extends TVSubActivity {

    /**
     * context must be an Activity, because it is cast at the start call and used to start this one
     * for a result.
     */
    public static void start(final Context context, final String pushedUrl, final String bookmarkedUrl,
                             final boolean isScrollMode) {
        InternetLock.markUsed();

        // subscribe starts the capture and returns without waiting for it.
        TabManager.getInstance().captureThumbnailAsync().subscribe();

        final Activity activity = (Activity) context;
        final Intent intent = new Intent(activity.getApplicationContext(),
                TVBrowsingMenuActivity.class);
        intent.putExtra("ExtraTitle",
                TabManager.getInstance().getActiveTabTitle());
        intent.putExtra("ExtraBackEnabled", true);

        // Forward is enabled only when the current index is valid and not the last entry: with 3
        // URLs, index 1 gives 1 < 2, so true, while index 2 or -1 gives false.
        final Tab tab = TabManager.getInstance().getActiveTab();
        // forward navigation is possible when a later history entry exists
        intent.putExtra("ExtraNextEnabled",
                tab.navigationHistory.mCurrentIndex < tab.navigationHistory.mUrl.length - 1
                        && tab.navigationHistory.mCurrentIndex >= 0);

        // The optional URLs are added only when non-null, so the receiving view can test whether
        // the extra is present.
        if (pushedUrl != null) {
            intent.putExtra("ExtraFromPushedUrl", pushedUrl);
        }

        if (bookmarkedUrl != null) {
            intent.putExtra("ExtraFromBookmarkedUrl", bookmarkedUrl);
        }
        intent.putExtra("IsScrollMode", isScrollMode);

        intent.setData(Uri.parse(TabManager.getInstance().getActiveTabUrl()));
        // Request code 12 is what the caller's onActivityResult will see for this menu.
        activity.startActivityForResult(intent, 12,
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TVBrowsingMenuView view = new TVBrowsingMenuView(this);
        setContentView(view);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Usage is marked both when the menu opens and when it stops being in front.
        InternetLock.markUsed();

    }

    @Override
    public boolean onSearchRequested() {
        // Returning true reports the search key as handled without opening any search.
        return true;
    }

}

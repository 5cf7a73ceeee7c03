/*
 * Immutable event object pairing a tab with its newly captured bitmap; the constructor stores both
 * references without null checks.
 */
package unnamed;

import android.graphics.Bitmap;

import com.fenvoro.app.Tab;

/**
 * Bus event: a new thumbnail of a tab's page was captured and stored in ScreenshotCache.
 */
public final class TabThumbnail {
    public final Tab tab;
    public final Bitmap thumbnail;

    public TabThumbnail(Tab tab, Bitmap thumbnail) {
        this.tab = tab;
        this.thumbnail = thumbnail;
    }
}

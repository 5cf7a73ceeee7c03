/*
 * Supplies the bitmaps for media player controls to native code through callbacks. Native code
 * creates painters via createNativeCallback. All painters share one IconCache of six decoded
 * icons, which the first painter creates and which is dropped when the last painter is finalized;
 * a counter under the class lock keeps the two in step. Each painter also keeps its own gesture
 * tutorial bitmap and redraws it only when the requested size changes.
 */
package com.fenvoro.lemonade;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import unnamed.AppResources;

public class MediaControlsPainter {
    private Context mContext;
    private static IconCache sIcons;
    private static int sInstanceCount;

    MediaControlsPainter() {
        // Takes its context from the shared content view, so that view must exist before native
        // code creates a painter.
        mContext = PuffinContentView.getInstance().getContext();
        synchronized (MediaControlsPainter.class) {
            // The post-increment compares the old count, so only the painter moving it from 0 to 1
            // decodes the icons. The class lock stops two constructors from both seeing 0.
            if (sInstanceCount++ == 0) {
                sIcons = new IconCache(mContext);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        synchronized (MediaControlsPainter.class) {
            // Only the painter that brings the count to 0 clears the cache, and a painter created
            // after that decodes a fresh one.
            if (--sInstanceCount == 0) {
                // release the shared icons with the last painter
                sIcons = null;
            }
        }
        super.finalize();
    }

    /** Static, so the shared icons hold no painter and the last painter can still be finalized. */
    static final class IconCache {
        Bitmap playIcon;
        Bitmap pauseIcon;
        Bitmap muteOnIcon;
        Bitmap muteOffIcon;
        Bitmap fullscreenIcon;
        Bitmap exitFullscreenIcon;

        IconCache(Context context) {
            Resources r = context.getResources();
            // BitmapFactory returns null for a resource it cannot decode, so a field can stay
            // null.
            playIcon = BitmapFactory.decodeResource(
                    r, AppResources.Drawable.icon_player_play);
            pauseIcon = BitmapFactory.decodeResource(
                    r, AppResources.Drawable.icon_player_pause);
            muteOnIcon = BitmapFactory.decodeResource(
                    r, AppResources.Drawable.icon_player_mute_on);
            muteOffIcon = BitmapFactory.decodeResource(
                    r, AppResources.Drawable.icon_player_mute_off);
            fullscreenIcon = BitmapFactory.decodeResource(
                    r, AppResources.Drawable.icon_player_fullscreen);
            exitFullscreenIcon = BitmapFactory.decodeResource(
                    r, AppResources.Drawable.icon_player_exit);
        }
    }
    // called from native code.
    private static MediaControlsPainter createNativeCallback() {
        return new MediaControlsPainter();
    }

    // callbacks from native code
    private Bitmap getPlayBitmapNativeCallback() {
        // Hands out the shared bitmap, which stays valid while any painter is alive.
        return sIcons.playIcon;
    }

    private Bitmap getPauseBitmapNativeCallback() {
        return sIcons.pauseIcon;
    }

    private Bitmap getMuteOnBitmapNativeCallback() {
        return sIcons.muteOnIcon;
    }

    private Bitmap getMuteOffBitmapNativeCallback() {
        return sIcons.muteOffIcon;
    }

    private Bitmap getFullscreenBitmapNativeCallback() {
        return sIcons.fullscreenIcon;
    }

    private Bitmap getExitFullscreenBitmapNativeCallback() {
        return sIcons.exitFullscreenIcon;
    }

    private Bitmap gestureTutorialBitmap;
    private Bitmap getGestureTutorialBitmapNativeCallback(int width, int height) {
        // Same-size requests reuse the cached bitmap: asking for 800x450 twice draws once, while a
        // later 1280x720 request redraws it.
        if (gestureTutorialBitmap == null || gestureTutorialBitmap.getWidth() != width || gestureTutorialBitmap.getHeight() != height) {
            Resources r = mContext.getResources();

            gestureTutorialBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(gestureTutorialBitmap);

            Bitmap seek = BitmapFactory.decodeResource(r, AppResources.Drawable.player_tutorial_seek);
            // seekTop also serves as the anchor for the labels drawn 40 px below it.
            int seekTop = (height - seek.getHeight()) / 2;
            cv.drawBitmap(seek, (width - seek.getWidth()) / 2, seekTop, null);

            Bitmap arrow = BitmapFactory.decodeResource(r, AppResources.Drawable.player_arrow_vertical);
            // (width/4 - w)/2 centers the arrow at width/8: width 800 with a 40 px arrow puts its
            // left edge at 80.
            cv.drawBitmap(arrow, (width/4 - arrow.getWidth()) / 2, (height - arrow.getHeight()) / 2, null);
            // centered at 7/8 of the width
            cv.drawBitmap(arrow, (width * 7/4 - arrow.getWidth()) / 2, (height - arrow.getHeight()) / 2, null);

            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            // 16 scaled pixels, so the text follows the user's font-size setting.
            p.setTextSize(16 * r.getDisplayMetrics().scaledDensity);
            p.setTextAlign(Paint.Align.CENTER);

            // The three labels sit at 1/8, 1/2 and 7/8 of the width, under the left arrow, the
            // seek image and the right arrow.
            cv.drawText(
                    r.getString(AppResources.String.gesture_tutorial_brightness),
                    width/8, seekTop + 40, p);
            cv.drawText(
                    r.getString(AppResources.String.gesture_tutorial_seek),
                    width/2, seekTop + 40, p);
            cv.drawText(
                    r.getString(AppResources.String.gesture_tutorial_volume),
                    width * 7/8, seekTop + 40, p);
        }
        return gestureTutorialBitmap;
    }


}

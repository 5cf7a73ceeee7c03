/*
 * An image that marks a tap. showAt places it in a FrameLayout centred on a point and starts a 300
 * ms fade, and FeedbackAnimationListener calls dismiss at the end, which posts its removal from
 * the parent. isTap is a separate check that decides from a down point and an up event whether the
 * gesture counts as a tap.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The mark shown where a tap landed on the page. It fades out and then removes itself (through
 * FeedbackAnimationListener); the content container's dismissPopups removes any still showing.
 */
public final class TouchFeedbackView extends ImageView {
    private static final String LOGTAG = TouchFeedbackView.class.getCanonicalName();
    /** How long the mark takes to fade out. */
    private static final long FADE_MILLIS = 300;

    public static int instanceCount = 0;
    private Handler mHandler;

    public TouchFeedbackView(Context context) {
        super(context);
        // Created on the constructing thread's looper, so dismiss later removes the view on that
        // same thread.
        mHandler = new Handler();
        setWillNotDraw(false);
        // Not focusable or clickable, so the mark never takes focus and does not consume touches
        // meant for views beneath it.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setLongClickable(false);
        setImageResource(AppResources.Drawable.touch_visual_feedback);
    }

    /**
     * True when an up event ends a tap: the finger rose near where it went down, before a long
     * press would have begun.
     */
    public static boolean isTap(Context context, Point down, MotionEvent up) {
        // Example: with a slop of 24 px, an up event 10 px right and 20 px below the down point is
        // about 22.4 px away and counts as a tap, provided the press lasted less than the
        // long-press timeout.
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        return up.getEventTime() - up.getDownTime() < ViewConfiguration.getLongPressTimeout()
                && Math.hypot(up.getX() - down.x, up.getY() - down.y) <= slop;
    }

    /** Shows the mark centred on (x, y) of the container and starts its fade-out. */
    public final void showAt(FrameLayout container, int x, int y) {
        // The square side is the drawable's intrinsic width, never below 1. For example, 48 px at
        // (100, 200) gives margins of 76 and 176, which centres the mark on the point.
        int size = getDrawable() != null ? Math.max(getDrawable().getIntrinsicWidth(), 1) : 1;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.leftMargin = x - size / 2;
        params.topMargin = y - size / 2;
        container.addView(this, params);
        Animation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(FADE_MILLIS);
        fade.setAnimationListener(new FeedbackAnimationListener(this));
        startAnimation(fade);
    }

    public final void dismiss() {
        mHandler.post(new Runnable() {
            @Override
            public final void run() {
                // The parent is null if the mark was already removed, for example by the container
                // clearing its popups; removal is then skipped.
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null)
                	parent.removeView(TouchFeedbackView.this);
            };
        });
    }
}

/*
 * Turns each press on this layout into calls on its listener: start on down, moves once the finger
 * leaves the touch slop, a hold if it stays still for the tap timeout, and a release on up or
 * cancel. Every move is an offset from the down point in raw screen coordinates, and
 * stillRunnable, posted at down, is what delivers the hold.
 */
package com.fenvoro.lemonade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A part of the mouse pad that the finger drags about: the pad's title bar and the cursor. It
 * only reports the gesture; the listener moves the view. Moves are measured on the screen from
 * where the finger went down, because the view itself moves under the finger.
 */
public class MouseMovableView extends FrameLayout {
    private static final String LOGTAG = MouseMovableView.class.getCanonicalName();

    /**
     * The gesture of one press. onHold comes while the finger is still down and has stayed
     * still for the tap timeout (the pad starts its long-press ring then); onRelease comes
     * when the finger is lifted or the touch is cancelled.
     */
    public static abstract class OnGestureListener {
        public void onGestureStart() {
        }

        public void onGestureMove(float deltaX, float deltaY) {
        }

        public void onHold() {
        }

        public void onRelease() {
        }
    }

    private OnGestureListener listener;
    /**
     * Raw screen position of the down event; every move is measured from it, not from the previous
     * move.
     */
    private float downX, downY;
    /** True once the finger has gone past the touch slop in this press. */
    private boolean moving;
    private final int touchSlop;

    /**
     * Posted at down and removed once the press becomes a move or ends, so onHold fires only for a
     * press that stays inside the slop for the whole tap timeout.
     */
    private final Runnable stillRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onHold();
            }
        }
    };

    public MouseMovableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Refusing the down means no down point is recorded and the view gets no further events of
        // that gesture.
        if (listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                moving = false;
                listener.onGestureStart();
                postDelayed(stillRunnable, ViewConfiguration.getTapTimeout());
                return true;

            case MotionEvent.ACTION_MOVE: {
                // Offsets are totals since down: a finger down at (100, 200) and now at (130, 190)
                // gives (30, -10), whatever moves came between.
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Jitter under the slop is no move, so a press stays a click.
                if (!moving && Math.hypot(dx, dy) <= touchSlop) {
                    return true;
                }
                // The first move past the slop cancels the pending hold; after that every move is
                // reported, even one back inside the slop.
                if (!moving) {
                    moving = true;
                    removeCallbacks(stillRunnable);
                }
                listener.onGestureMove(dx, dy);
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The hold is removed first, so a short press never gets onHold after onRelease.
                removeCallbacks(stillRunnable);
                listener.onRelease();
                return true;

            default:
                return true;
        }
    }
}

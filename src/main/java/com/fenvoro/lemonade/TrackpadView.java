/*
 * Turns the touches on one view into trackpad gestures for an OnGestureListener. onTouchEvent runs
 * a small state machine in touchState and moving: a down posts a delayed stillness check, a move
 * past the slop becomes cursor or drag steps, and a lift or cancel reports the end and resets.
 * rightClickArmed and touchState are public and can be written between events, which changes what
 * the next move or lift reports. stillRunnable is the only delayed work, and every lift, cancel or
 * first real move removes it.
 */
package com.fenvoro.lemonade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The mouse pad's trackpad. A finger moved across it moves the cursor; a short touch is a tap
 * (left click). A finger held still starts the pad's long-press ring (onHold); when the ring
 * completes the pad arms the right button here (rightClickArmed, touchState 1), and then lifting
 * the finger is a right tap, while moving it drags with the button held until it is lifted.
 */
public class TrackpadView extends View {
    private static final String LOGTAG = TrackpadView.class.getCanonicalName();

    /** Callbacks of the trackpad; moves are the finger's steps since the last report. */
    public interface OnGestureListener {
        boolean onMove(float deltaX, float deltaY);

        boolean onTap();

        boolean onDragStart();

        boolean onRightDragMove(float deltaX, float deltaY);

        boolean onDragEnd();

        boolean onRightTap();

        void onHold();
    }

    /** No finger down. */
    static final int STATE_IDLE = 0;
    /** Finger down (the pad writes this when it arms the right button). */
    static final int STATE_PRESSED = 1;
    /** Dragging with the button held. */
    static final int STATE_DRAGGING = 2;

    /** Set by the pad when the long-press ring completes: the next lift or move uses the button. */
    public boolean rightClickArmed;
    /** True once the finger has gone past the touch slop in this press. */
    public boolean moving;
    public int touchState = STATE_IDLE;

    private OnGestureListener listener;
    private float downX, downY, lastX, lastY;
    private final int touchSlop;

    /**
     * Reports onHold only if, after the tap timeout, the press is still on and the finger has not
     * moved past the slop.
     */
    private final Runnable stillRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null && touchState == STATE_PRESSED && !moving) {
                listener.onHold();
            }
        }
    };

    public TrackpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Slop in pixels for this screen's density; movement up to it still counts as a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener no touch is consumed, so events go to the views behind.
        if (listener == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moving = false;
                rightClickArmed = false;
                touchState = STATE_PRESSED;
                // The stillness check waits ViewConfiguration.getTapTimeout() before asking for a
                // hold.
                postDelayed(stillRunnable, ViewConfiguration.getTapTimeout());
                return true;

            case MotionEvent.ACTION_MOVE:
                // Moves after a reset are swallowed without any report.
                if (touchState == STATE_IDLE) {
                    return true;
                }
                if (!moving) {
                    // Distance from the down point, e.g. 3 px right and 4 px down is 5 px; at or
                    // below touchSlop nothing is reported and lastX/lastY stay at the down point.
                    if (Math.hypot(x - downX, y - downY) <= touchSlop) {
                        return true;
                    }
                    moving = true;
                    removeCallbacks(stillRunnable);
                    // Armed before the finger left the slop: this first real move starts a
                    // button-held drag, reported once.
                    if (rightClickArmed) {
                        touchState = STATE_DRAGGING;
                        listener.onDragStart();
                    }
                }
                // Deltas are taken from lastX/lastY, so the first step after the slop carries all
                // travel since the down, e.g. 12 px with an 8 px slop.
                if (touchState == STATE_DRAGGING) {
                    listener.onRightDragMove(x - lastX, y - lastY);
                } else {
                    listener.onMove(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                return true;

            case MotionEvent.ACTION_UP:
                removeCallbacks(stillRunnable);
                if (touchState == STATE_DRAGGING) {
                    listener.onDragEnd();
                } else if (touchState == STATE_PRESSED && !moving) {
                    if (rightClickArmed) {
                        listener.onRightTap();
                    } else {
                        listener.onTap();
                    }
                }
                reset();
                return true;

            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(stillRunnable);
                // A cancelled drag still lets the button go.
                if (touchState == STATE_DRAGGING) {
                    listener.onDragEnd();
                }
                reset();
                return true;

            default:
                return true;
        }
    }

    /**
     * Clears the press so that only a new down starts the next gesture.
     */
    private void reset() {
        touchState = STATE_IDLE;
        moving = false;
        rightClickArmed = false;
    }
}

/*
 * Turns each touch on one view into a single wheel gesture for OnWheelListener, keeping only the
 * last reported position between events.
 */
package com.fenvoro.lemonade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The mouse pad's scroll wheel: a strip the finger slides along. One touch is one wheel gesture,
 * reported with the engine's wheel phases: 8 when the finger goes down, 9 with each step (the
 * finger's movement since the last step), 10 when it is lifted.
 */
public class TrackpadWheelView extends View {
    private static final String LOGTAG = TrackpadWheelView.class.getCanonicalName();

    static final int WHEEL_BEGIN = 8;
    static final int WHEEL_SCROLL = 9;
    static final int WHEEL_END = 10;

    public interface OnWheelListener {
        void onWheel(int state, float offsetY, float offsetX);
    }

    private OnWheelListener listener;
    private float lastX, lastY;

    public TrackpadWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnWheelListener(OnWheelListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener, touches are not consumed and no phase is sent.
        if (listener == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                listener.onWheel(WHEEL_BEGIN, 0.0F, 0.0F);
                return true;

            case MotionEvent.ACTION_MOVE:
                // Equal positions are skipped, so every SCROLL step is non-zero. Offsets are
                // measured from the last step sent, e.g. y going from 100 to 112 sends offsetY 12,
                // and the Y offset is passed before the X one.
                if (x != lastX || y != lastY) {
                    listener.onWheel(WHEEL_SCROLL, y - lastY, x - lastX);
                    lastX = x;
                    lastY = y;
                }
                return true;

            case MotionEvent.ACTION_UP:
            // A cancel ends the gesture like a lift, so each BEGIN is matched by one END.
            case MotionEvent.ACTION_CANCEL:
                listener.onWheel(WHEEL_END, 0.0F, 0.0F);
                return true;

            default:
                return true;
        }
    }
}

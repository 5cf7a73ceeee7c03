/*
 * Vertical LinearLayout that stacks a pull header over a subclass-made content view and turns a
 * downward drag at the content's top into a refresh. Touches go through onInterceptTouchEvent,
 * which claims the gesture once it moves down past the slop, and then through onTouchEvent, which
 * scrolls the layout with pullTo and moves state through PULL_TO_REFRESH and RELEASE_TO_REFRESH.
 * setState is the one place state changes: it updates the header, animates the scroll and tells
 * the listeners. init must run before any layout or touch, since header and refreshableView stay
 * null until then.
 */
package com.fenvoro.ui.widget.pullToRefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.fenvoro.puffinTV.YouTube.R;

import unnamed.LoadingLayoutProxy;
import unnamed.PullToRefreshHeader;
import unnamed.RotatingArrowPullHeader;

/**
 * A view that can be pulled down from its top to refresh it. The header sits above the visible
 * area (a negative top padding of its height) and is scrolled into view while pulling; a release
 * past the header's trigger size starts a refresh, which lasts until onRefreshComplete.
 * Subclasses set up their fields first and then call init, which builds the header and the view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private static final String LOGTAG = PullToRefreshBase.class.getCanonicalName();

    /** The view moves by half the finger's travel. */
    private static final float FRICTION = 2.0f;
    /**
     * Length of every animated return, both to 0 on reset and to the trigger offset on refresh.
     */
    private static final int SMOOTH_SCROLL_DURATION_MS = 200;

    public enum State {
        RESET,
        PULL_TO_REFRESH,
        RELEASE_TO_REFRESH,
        REFRESHING
    }

    /** The edge a pull starts from (the widget's mode). */
    public enum Mode {
        PULL_FROM_START,
        PULL_FROM_END
    }

    /** The direction of the pull. */
    public static final class Orientation {
        public static final int VERTICAL = 0;
        public static final int HORIZONTAL = 1;
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh();
    }

    /** Hears the pull's states; the methods are optional. */
    public interface OnPullToRefreshEventListener<V extends View> {
        default void onStateChanged(State state) {
        }
    }

    /**
     * The header state last set by a pull, and the one whose data the header last showed; this
     * widget has no footer, so its pair stays RESET.
     */
    protected State pendingHeaderState = State.RESET;
    /**
     * Within this class only setState writes pendingHeaderState, and none of the other three
     * fields is written.
     */
    protected State appliedHeaderState = State.RESET;
    protected State pendingFooterState = State.RESET;
    protected State appliedFooterState = State.RESET;

    /**
     * Holds the single header added by init, so getLoadingLayoutProxy can hand it out.
     */
    private final LoadingLayoutProxy.LoadingLayoutCollection loadingLayouts =
            new LoadingLayoutProxy.LoadingLayoutCollection();
    private final int touchSlop;
    private PullToRefreshHeader header;
    private T refreshableView;
    private State state = State.RESET;
    /**
     * When false, a running refresh takes every touch away from the content.
     */
    private boolean scrollingWhileRefreshingEnabled = false;
    private OnRefreshListener<T> onRefreshListener;
    private OnPullToRefreshEventListener<T> eventListener;
    /**
     * Y of the last down, recorded by whichever of the two touch methods saw it; pull distances
     * are measured from it.
     */
    private float initialY;
    private boolean beingDragged = false;
    /**
     * Kept so that a new smooth scroll can cancel the one still running.
     */
    private ValueAnimator scrollAnimator;

    public PullToRefreshBase(Context context) {
        super(context);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Builds the header from the PullToRefresh attributes of the theme, then the refreshable view.
     */
    protected void init(Context context) {
        // Read with no AttributeSet, so only theme values and defaults of
        // R.styleable.PullToRefresh apply; the array is recycled once the header is built.
        TypedArray attrs = context.obtainStyledAttributes(null, R.styleable.PullToRefresh);
        header = new RotatingArrowPullHeader(context, attrs);
        attrs.recycle();
        loadingLayouts.headers.add(header);
        // The header is added first so it lies above the content in this vertical layout.
        addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        refreshableView = createRefreshableView();
        // MATCH_PARENT lets the content fill the view, while the header stays off screen through
        // the top padding set in onLayout.
        addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView();

    /** Called whenever the pull moves the view, so the content can redraw at its new place. */
    protected abstract void updateRefreshableView();

    public final State getState() {
        return state;
    }

    public final LoadingLayoutProxy getLoadingLayoutProxy() {
        return loadingLayouts;
    }

    public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
        scrollingWhileRefreshingEnabled = enabled;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final void setOnPullToRefreshEventListener(OnPullToRefreshEventListener<T> listener) {
        eventListener = listener;
    }

    /** Ends a running refresh and hides the header again; does nothing otherwise. */
    public final void onRefreshComplete() {
        // Any other state, including a pull still under the finger, is left alone.
        if (state == State.REFRESHING) {
            setState(State.RESET);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps the header just above the visible area once its height is known.
        int hidden = -header.getMeasuredHeight();
        // Padding changes only when the header height does, e.g. a 120 px header gives a top
        // padding of -120; this check stops the relayout from repeating.
        if (getPaddingTop() != hidden) {
            setPadding(0, hidden, 0, 0);
            // The relayout is posted rather than requested from inside the layout pass.
            post(this::requestLayout);
        }
    }

    /** A pull starts only while the content is at its top. */
    protected boolean isReadyForPull() {
        // canScrollVertically(-1) false means the content cannot scroll further up, so it shows
        // its top.
        return state != State.REFRESHING && !refreshableView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true here takes every event, the down included, from the content while
        // refreshing.
        if (state == State.REFRESHING && !scrollingWhileRefreshingEnabled) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward travel counts, e.g. 30 px down with a 24 px slop starts the drag;
                // upward moves never do.
                if (!beingDragged && isReadyForPull() && event.getY() - initialY > touchSlop) {
                    beingDragged = true;
                }
                break;
            default:
                // Up, cancel and any other action end the intercept.
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                // Returning false on a down means this view gets no further events of that
                // gesture.
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && isReadyForPull() && event.getY() - initialY > touchSlop) {
                    beingDragged = true;
                }
                if (beingDragged) {
                    // Travel is clamped at 0 and halved, e.g. a finger 150 px below the down gives
                    // a 75 px pull; moving back above the start gives 0.
                    pullTo(Math.round(Math.max(event.getY() - initialY, 0) / FRICTION));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!beingDragged) {
                    return false;
                }
                beingDragged = false;
                // A release past the trigger refreshes only when a refresh listener is set;
                // otherwise the header goes back, as for a release below the trigger.
                if (state == State.RELEASE_TO_REFRESH && onRefreshListener != null) {
                    setState(State.REFRESHING);
                } else {
                    setState(State.RESET);
                }
                return true;
            default:
                return false;
        }
    }

    private void pullTo(int distance) {
        // A negative scroll moves the content down and brings the hidden header into view.
        scrollTo(0, -distance);
        updateRefreshableView();
        int trigger = header.getRefreshTriggerSize();
        // With no trigger size the header is still scrolled, but the state never changes.
        if (trigger <= 0) {
            return;
        }
        // Progress can exceed 1, e.g. a 90 px pull over a 60 px trigger gives 1.5.
        header.onPull(distance / (float) trigger);
        // State changes only when the trigger is crossed, so listeners hear each state once per
        // crossing.
        if (distance >= trigger) {
            if (state != State.RELEASE_TO_REFRESH) {
                setState(State.RELEASE_TO_REFRESH);
            }
        } else if (state != State.PULL_TO_REFRESH) {
            setState(State.PULL_TO_REFRESH);
        }
    }

    private void setState(State newState) {
        state = newState;
        pendingHeaderState = newState;
        if (newState == State.RESET) {
            // Serves both a finished refresh and a release below the trigger.
            header.reset();
            smoothScrollTo(0);
        } else if (newState == State.REFRESHING) {
            header.startRefresh();
            // Keeps the header in view at its trigger height while the refresh runs.
            smoothScrollTo(-header.getRefreshTriggerSize());
            // The only REFRESHING call comes from a release that has already checked
            // onRefreshListener for null.
            onRefreshListener.onRefresh();
        }
        if (eventListener != null) {
            eventListener.onStateChanged(newState);
        }
    }

    private void smoothScrollTo(int y) {
        // Cancelling the running animator keeps two animations from fighting over the scroll
        // position.
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        // The animation starts from the current scroll, so a return begins where the finger left
        // the view.
        scrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
        scrollAnimator.setDuration(SMOOTH_SCROLL_DURATION_MS);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
                updateRefreshableView();
            }
        });
        scrollAnimator.start();
    }
}

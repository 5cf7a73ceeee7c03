/*
 * Runs a floating mouse pad whose gestures are turned into pointer events for a MousePadListener.
 * The title bar drags the whole pad, the cursor can be dragged directly, the trackpad moves the
 * cursor by scaled deltas, and the wheel reports scrolling. Each report carries coordinates from
 * getCursorScreenBounds, taken when the event fires. The press, arm and move flags, together with
 * the ring view and its animation, link a hold to later moves and the release. A hold that
 * finishes untouched arms a right click, which the release turns into a right click or drag end.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.MouseMovableView;
import com.fenvoro.lemonade.TrackpadView;
import com.fenvoro.lemonade.TrackpadWheelView;

public class MousePadView extends FrameLayout {
    private static final String LOGTAG = MousePadView.class.getCanonicalName();
    // states
    boolean cursorPressed, rightClickArmed, moved;
    // long-press ripple
    private RingSweepAnimation rippleAnimation;
    /**
     * Ring drawn during a hold; onRelease sets it back to null.
     */
    private RingView rippleView;
    /**
     * Position of the dragged view at gesture start; the title bar and cursor handlers both
     * overwrite it, and moves add their deltas to it as offsets from that start.
     */
    float dragStartX, dragStartY;
    // listener
    private MousePadListener listener;
    // views
    private FrameLayout padContainer;
    private ImageView closeButton;
    private MouseMovableView titleBar;
    private TrackpadView trackPad;
    private TrackpadWheelView trackPadWheel;
    public MouseMovableView mouseCursor;
    public View mousePad;
    private ImageView cursorImage;

    public interface MousePadListener {
        void onMove(int screenX, int screenY, int viewX, int viewY);

        void onLeftClick(int screenX, int screenY, int viewX, int viewY);

        void onRightClick(int screenX, int screenY, int viewX, int viewY);

        void onWheel(int phase, int screenX, int screenY, int viewX, int viewY, float deltaX, float deltaY);

        void onDragStart(int screenX, int screenY, int viewX, int viewY);

        void onRightDragMove(int screenX, int screenY, int viewX, int viewY);

        void onDragEnd(int screenX, int screenY, int viewX, int viewY);

        void onClose();
    }

    /**
     * Fills bounds, which needs length 4, with [0],[1] the cursor image's screen position plus
     * padding and [2],[3] its position within the pad. For example, a cursor view at x 100 with
     * its image at x 4 and padding 6 gives bounds[2] 110.
     */
    private void getCursorScreenBounds(int bounds[]) {
        int frameWidth = getResources().getDimensionPixelSize(AppResources.Dimen.mouse_cursor_padding);
        int[] location = new int[2];
        cursorImage.getLocationOnScreen(location);
        bounds[0] = location[0] + frameWidth;
        bounds[1] = location[1] + frameWidth;
        bounds[2] = (int) (cursorImage.getX() + mouseCursor.getX()) + frameWidth;
        bounds[3] = (int) (cursorImage.getY() + mouseCursor.getY()) + frameWidth;
    }

    /**
     * The send methods recompute the bounds at call time, so they report wherever the cursor is
     * now.
     */
    public final void sendLeftClick() {
        int[] bounds = new int[4];
        getCursorScreenBounds(bounds);

        listener.onLeftClick(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    public final void sendRightClick() {
        int[] bounds = new int[4];
        getCursorScreenBounds(bounds);

        listener.onRightClick(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    public final void sendMove() {
        int[] bounds = new int[4];
        getCursorScreenBounds(bounds);

        listener.onMove(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    public int getMouseCursorPadding() {
        return getResources().getDimensionPixelSize(AppResources.Dimen.mouse_cursor_padding);
    }

    /**
     * Passes negative padding so the cursor's margins may go down to -padding, letting the
     * reported point (margin plus padding) reach the pad's left and top edges.
     */
    public final void moveCursor(float x, float y) {
        int padding = getMouseCursorPadding();
        moveView(mouseCursor, x, y, -padding);
    }

    public Rect getMouseMoveScreenRect() {
        // rect relative to pad view
        return new Rect(0, 0, getWidth(), getHeight());
    }

    /**
     * Built from layout margins rather than getLeft, so it reflects the last moveView even before
     * the next layout pass.
     */
    public Rect getMouseCursorRect() {
        FrameLayout.LayoutParams cursorLayout = (FrameLayout.LayoutParams) mouseCursor.getLayoutParams();
        return new Rect(cursorLayout.leftMargin, cursorLayout.topMargin,
                cursorLayout.leftMargin + mouseCursor.getWidth(),
                cursorLayout.topMargin + mouseCursor.getHeight());
    }

    /**
     * Places the view by its left and top margins and clamps them to [padding, size + padding].
     * With width 500 and padding -6, x of -20 becomes -6 and x of 600 becomes 494. The negative
     * right and bottom margins leave room for the view past the far edges.
     */
    private void moveView(View view, float x, float y, int padding) {
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) view.getLayoutParams();
        layout.leftMargin = (int) x;
        layout.topMargin = (int) y;

        layout.rightMargin = -getWidth();
        layout.bottomMargin = -getHeight();

        if (layout.leftMargin < padding) {
            layout.leftMargin = padding;
        } else if (layout.leftMargin > getWidth() + padding) {
            layout.leftMargin = getWidth() + padding;
        }

        if (layout.topMargin < padding) {
            layout.topMargin = padding;
        } else if (layout.topMargin > getHeight() + padding) {
            layout.topMargin = getHeight() + padding;
        }

        view.setLayoutParams(layout);
    }

    /**
     * Enabled shows the default cursor icon; disabled shows the pan icon.
     */
    public void setMousePadViewEnabled(boolean enabled) {
        cursorImage.setImageResource(enabled
                ? AppResources.Drawable.icon_cursor_default : AppResources.Drawable.icon_cursor_pan);
    }

    public MousePadView(Context context, boolean lessTransparent, MousePadListener listener) {
        super(context);
        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(AppResources.Layout.mouse_pad_view, this);

        padContainer = (FrameLayout) findViewById(AppResources.Id.mouse_pad_view);

        closeButton = (ImageView) findViewById(AppResources.Id.mouse_pad_close);
        titleBar = (MouseMovableView) findViewById(AppResources.Id.mouse_pad_title_bar);
        trackPad = (TrackpadView) findViewById(AppResources.Id.track_pad);
        trackPadWheel = (TrackpadWheelView) findViewById(AppResources.Id.track_pad_wheel);
        mouseCursor = (MouseMovableView) findViewById(AppResources.Id.mouse_cursor);
        mousePad = findViewById(AppResources.Id.mouse_pad);
        cursorImage = (ImageView) findViewById(AppResources.Id.mouse_cursor_img);

        // The pad starts hidden; mousePad is public, so callers can show it.
        mousePad.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
            }
        });

        // Dragging the title bar moves the whole pad, kept at least 4 dp inside the top-left
        // edges.
        titleBar.setOnGestureListener(new MouseMovableView.OnGestureListener() {
            @Override
            public void onGestureStart() {
                dragStartX = mousePad.getLeft();
                dragStartY = mousePad.getTop();
            }

            @Override
            public void onGestureMove(float deltaX, float deltaY) {
                int padding = (int) LemonUtilities.dpToPx(4);
                moveView(mousePad, deltaX + dragStartX, deltaY + dragStartY, padding);
            }
        });

        // Cursor gestures follow these rules. A move before the ring finishes is a plain move. If
        // the ring finishes with no move, right click is armed. After that the first move starts a
        // drag and later moves report right-drag moves. onRelease sends the resulting click
        // or drag end.
        mouseCursor.setOnGestureListener(new MouseMovableView.OnGestureListener() {
            @Override
            public void onGestureStart() {
                // Marks the finger as down; the ring's end handler checks this before arming a
                // right click.
                cursorPressed = true;
                dragStartX = mouseCursor.getLeft();
                dragStartY = mouseCursor.getTop();
            }

            // Stops any running ring, moves the cursor, then chooses a report. The first move
            // after arming switches to the drag icon and reports onDragStart, later armed moves
            // report onRightDragMove, and unarmed moves report onMove. Setting moved afterwards
            // makes the drag-start branch fire only once.
            @Override
            public void onGestureMove(float deltaX, float deltaY) {
                if (rippleAnimation != null) {
                    rippleAnimation.cancel();
                }
                moveCursor(deltaX + dragStartX, deltaY + dragStartY);
                if (rightClickArmed && !moved) {
                    cursorImage.setImageResource(AppResources.Drawable.icon_cursor_drag);
                    int[] bounds = new int[4];
                    getCursorScreenBounds(bounds);
                    listener.onDragStart(bounds[0], bounds[1], bounds[2], bounds[3]);
                } else if (rightClickArmed) {
                    int[] bounds = new int[4];
                    getCursorScreenBounds(bounds);
                    listener.onRightDragMove(bounds[0], bounds[1], bounds[2], bounds[3]);
                } else sendMove();

                moved = true;
            }

            // Centres a ring on the cursor: margin = cursor margin + (cursor size - ring size -
            // stroke) / 2. With cursor 48, ring 40 and stroke 4, the offset is 2. The sweep lasts
            // 800 ms.
            @Override
            public void onHold() {
                // long click simulation

                int rippleSize = LemonUtilities.getDimensionPixelSizeRes(AppResources.Dimen.mouse_animation_size);
                int lineWidth = LemonUtilities.getDimensionPixelSizeRes(AppResources.Dimen.mouse_animation_stroke_size);

                // Uses rippleView to simulate long click
                rippleView = new RingView(getContext(), rippleSize, rippleSize);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mouseCursor.getLayoutParams();
                LayoutParams params = new LayoutParams(rippleSize + lineWidth, rippleSize + lineWidth);
                params.leftMargin = layoutParams.leftMargin + (mouseCursor.getWidth() - rippleSize - lineWidth) / 2;
                params.topMargin = layoutParams.topMargin + (mouseCursor.getHeight() - rippleSize - lineWidth) / 2;

                padContainer.addView(rippleView, params);
                rippleAnimation = new RingSweepAnimation(rippleView);
                rippleAnimation.setDuration(800);
                rippleView.startAnimation(rippleAnimation);

                rippleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    // The ring is always removed, but a right click is armed only if the finger is
                    // still down and has not moved; rippleAnimation is cleared only in that case.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        padContainer.removeView(rippleView);
                        if (cursorPressed && !moved) {
                            cursorImage.setImageResource(AppResources.Drawable.icon_cursor_right_click);
                            rightClickArmed = true;
                            rippleAnimation = null;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            // Outcomes: armed and unmoved gives a right click, armed and moved ends the drag, and
            // unarmed and unmoved gives a left click. Unarmed moves were already reported, so they
            // send nothing more. All flags are then reset for the next press.
            @Override
            public void onRelease() {
                if (rippleAnimation != null) {
                    rippleAnimation.cancel();

                    // remove the ripple right away
                    padContainer.removeView(rippleView);
                    rippleAnimation = null;
                }
                cursorImage.setImageResource(AppResources.Drawable.icon_cursor_default);

                if (!moved && rightClickArmed) {
                    sendRightClick();
                } else if (rightClickArmed) {
                    int[] bounds = new int[4];
                    getCursorScreenBounds(bounds);
                    listener.onDragEnd(bounds[0], bounds[1], bounds[2], bounds[3]);
                } else if (!moved) {
                    sendLeftClick();
                }

                cursorPressed = false;
                moved = false;
                rightClickArmed = false;
                rippleView = null;
            }
        });

        trackPad.setOnGestureListener(new TrackpadView.OnGestureListener() {
            // Per-listener flag that a trackpad move or tap sets while a ring runs, so the ring's
            // end handler knows the hold was interrupted.
            boolean cancelled = false;

            // Trackpad deltas are scaled by three before being added to the cursor's current
            // margins; a delta of 5 moves it 15 px.
            @Override
            public boolean onMove(float deltaX, float deltaY) {
                if (rippleAnimation != null) {
                    cancelled = true;
                    rippleAnimation.cancel(); // to remove ripple
                }
                FrameLayout.LayoutParams cursorLayout = (FrameLayout.LayoutParams) mouseCursor.getLayoutParams();
                moveCursor(cursorLayout.leftMargin + deltaX * 3, cursorLayout.topMargin + deltaY * 3);
                sendMove();
                return true;
            }

            @Override
            public boolean onTap() {
                if (rippleAnimation != null) {
                    cancelled = true;
                    rippleAnimation.cancel(); // to remove ripple
                }
                sendLeftClick();
                return true;
            }

            @Override
            public boolean onDragStart() {
                // no ripple for drag
                cursorImage.setImageResource(AppResources.Drawable.icon_cursor_drag);
                int[] bounds = new int[4];
                getCursorScreenBounds(bounds);
                listener.onDragStart(bounds[0], bounds[1], bounds[2], bounds[3]);
                return true;
            }

            @Override
            public boolean onRightDragMove(float deltaX, float deltaY) {
                if (rippleAnimation != null) {
                    cancelled = true;
                    rippleAnimation.cancel(); // to remove ripple
                }
                FrameLayout.LayoutParams cursorLayout = (FrameLayout.LayoutParams) mouseCursor.getLayoutParams();
                moveCursor(cursorLayout.leftMargin + deltaX * 3, cursorLayout.topMargin + deltaY * 3);
                int[] bounds = new int[4];
                getCursorScreenBounds(bounds);
                listener.onRightDragMove(bounds[0], bounds[1], bounds[2], bounds[3]);
                return true;
            }

            // Restores the default icon that onDragStart replaced with the drag icon.
            @Override
            public boolean onDragEnd() {
                cursorImage.setImageResource(AppResources.Drawable.icon_cursor_default);
                int[] bounds = new int[4];
                getCursorScreenBounds(bounds);
                listener.onDragEnd(bounds[0], bounds[1], bounds[2], bounds[3]);
                return true;
            }

            @Override
            public boolean onRightTap() {
                sendRightClick();
                return true;
            }

            @Override
            public void onHold() {
                // long click simulation.
                // cancelled becomes true when a move or tap stops the long click animation.
                cancelled = false;

                int rippleSize = LemonUtilities.getDimensionPixelSizeRes(AppResources.Dimen.mouse_animation_size);
                int lineWidth = LemonUtilities.getDimensionPixelSizeRes(AppResources.Dimen.mouse_animation_stroke_size);

                // Uses rippleView to simulate long click
                rippleView = new RingView(getContext(), rippleSize, rippleSize);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mouseCursor.getLayoutParams();
                LayoutParams params = new LayoutParams(rippleSize + lineWidth, rippleSize + lineWidth);
                params.leftMargin = layoutParams.leftMargin + (mouseCursor.getWidth() - rippleSize - lineWidth) / 2;
                params.topMargin = layoutParams.topMargin + (mouseCursor.getHeight() - rippleSize - lineWidth) / 2;

                padContainer.addView(rippleView, params);
                rippleAnimation = new RingSweepAnimation(rippleView);
                rippleAnimation.setDuration(800);
                rippleView.startAnimation(rippleAnimation);

                rippleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    // On an uninterrupted finish, arms the trackpad by writing its
                    // rightClickArmed, moving and touchState fields directly, and clears
                    // rippleAnimation so later moves and taps skip the cancel.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        padContainer.removeView(rippleView);
                        if (!cancelled) {
                            // arm the trackpad's right click
                            TrackpadView pad = trackPad;
                            pad.rightClickArmed = true;
                            pad.moving = false;
                            pad.touchState = 1;
                            rippleAnimation = null;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        });

        // Computes the same bounds as getCursorScreenBounds inline. The wheel delivers offsetY
        // before offsetX; they are passed on in x, y order as the listener's deltas.
        trackPadWheel.setOnWheelListener(new TrackpadWheelView.OnWheelListener() {
            @Override
            public void onWheel(int state, float offsetY, float offsetX) {
                int[] bounds = new int[4];
                int frameWidth = getResources().getDimensionPixelSize(AppResources.Dimen.mouse_cursor_padding);
                int[] location = new int[2];
                cursorImage.getLocationOnScreen(location);
                bounds[0] = location[0] + frameWidth;
                bounds[1] = location[1] + frameWidth;
                bounds[2] = (int) (cursorImage.getX() + mouseCursor.getX()) + frameWidth;
                bounds[3] = (int) (cursorImage.getY() + mouseCursor.getY()) + frameWidth;
                listener.onWheel(state, bounds[0], bounds[1], bounds[2], bounds[3], offsetX, offsetY);
            }
        });
    }

    /**
     * Consumes hover move, enter and exit from pointer-class sources so they go no further; all
     * other events go to the default handling.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // swallow hover events from pointer devices
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_MOVE:
                    // fall through
                case MotionEvent.ACTION_HOVER_ENTER:
                    // fall through
                case MotionEvent.ACTION_HOVER_EXIT:
                    return true;
                default:
                    break;
            }
        }

        return super.onGenericMotionEvent(event);
    }
}

/*
 * Hosts the shared content view with a close button and an optional full-size mouse pad on top of
 * it, forwarding pad gestures to whichever page is active. Mouse pad events are dropped while no
 * page is active, and adding or removing the pad posts a visibility event on the bus. Every
 * requestLayout also posts an explicit measure and layout at the current size, so overlays follow
 * content size changes without waiting for a parent pass. setupContentView must run once after
 * construction, before the close button can appear.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.PuffinPage;

public class PuffinContentContainer extends FrameLayout {

    private static final String LOGTAG = PuffinContentContainer.class.getCanonicalName();

    public Handler mHandler = new Handler();

    FrameLayout hiddenInputView;
    public MousePadView mousePadView;

    public ImageView backgroundView;
    public ImageView closeButton;

    /**
     * Last size of the shared content view, refreshed by onContentSizeChanged.
     */
    public Point viewSize = new Point();
    public Point measuredSize = new Point();

    private class HideBackgroundRunnable implements Runnable {
        public void run() {
            hideBackground();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no layout space.
     */
    public Runnable hideCloseRunnable = new Runnable() {
        @Override
        public void run() {
            closeButton.setVisibility(View.GONE);
        }
    };

    public PuffinContentContainer(Context context) {
        super(context);

        // Suppress MotionEvent splitting
        setMotionEventSplittingEnabled(false);

        // Created here but not added; hideBackground removes it only if something has given it a
        // parent.
        backgroundView = new ImageView(getContext());
        backgroundView.setBackgroundColor(0x330F87FF);

        closeButton = new ImageView(getContext());
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts on the page active at click time and does nothing when there is none.
                PuffinPage page = getActivePage();
                if (page != null) {
                    page.stt(page.closeTarget);
                }
            }
        });
    }

    /**
     * The content view is added first, so the close button, added after it, draws above it in this
     * FrameLayout.
     */
    public void setupContentView(PuffinContentView contentView) {
        addView(contentView);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layoutParams.rightMargin = (int) getContext().getResources().getDimension(AppResources.Dimen.size_8_dp);

        addView(closeButton, layoutParams);

        // The button starts hidden and sits at the right edge, vertically centred, inset by the
        // dimension resource.
        closeButton.setVisibility(View.GONE);
    }

    public final void hideBackground() {
        if (backgroundView.getParent() != null) {
            removeView(backgroundView);
        }
    }

    /**
     * Looked up through the content view singleton on each call, so the result can change or be
     * null between two calls.
     */
    public PuffinPage getActivePage() {
        return PuffinContentView.getInstance().getActivePage();
    }

    private final Runnable measureAndLayoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Measures with EXACTLY the current width and height, then lays out at the current
            // bounds, re-placing the children right away.
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    @Override
    public void requestLayout() {
        super.requestLayout();

        // Each call posts the runnable, so the children are measured and laid out on a later turn
        // of the message loop even if no parent pass follows.
        post(measureAndLayoutRunnable);
    }

    /**
     * Only TouchFeedbackView children are dismissed; other children are left alone.
     */
    public final void dismissPopups() {
        for (int i = 0; i < getChildCount(); ++i) {
            View childView = getChildAt(i);
            if (childView instanceof TouchFeedbackView) {
                ((TouchFeedbackView) childView).dismiss();
            }
        }
    }

    public final void removeMousePadView() {
        // A no-op when there is no pad, so each removal posts the hidden event once.
        if (mousePadView != null) {
            removeView(mousePadView);
            mousePadView = null;
            BusRegistry.post(new MousePadVisibilityEvent(false));
        }
    }

    /**
     * Turns pad gestures into mouse events on the active page, each with its own fixed event code,
     * or into wheel events with their phase and deltas; onClose removes the pad.
     */
    private final class MousePadAdapter implements MousePadView.MousePadListener {
        @Override
        public final void onLeftClick(int x, int y, int vx, int vy) {
            if (getActivePage() != null) {
                getActivePage().sendMouseEvent(1, x, y, vx, vy);
            }
        }

        @Override
        public final void onRightClick(int x, int y, int vx, int vy) {
            if (getActivePage() != null) {
                getActivePage().sendMouseEvent(7, x, y, vx, vy);
            }
        }

        @Override
        public final void onDragStart(int x, int y, int vx, int vy) {
            if (getActivePage() != null) {
                getActivePage().sendMouseEvent(3, x, y, vx, vy);
            }
        }

        @Override
        public final void onRightDragMove(int x, int y, int vx, int vy) {
            if (getActivePage() != null) {
                getActivePage().sendMouseEvent(5, x, y, vx, vy);
            }
        }

        @Override
        public final void onDragEnd(int x, int y, int vx, int vy) {
            if (getActivePage() != null) {
                getActivePage().sendMouseEvent(4, x, y, vx, vy);
            }
        }

        @Override
        public final void onMove(int x, int y, int vx, int vy) {
            if (getActivePage() != null) {
                getActivePage().sendMouseEvent(6, x, y, vx, vy);
            }
        }

        @Override
        public final void onWheel(int phase, int x, int y, int vx, int vy, float dx, float dy) {
            if (getActivePage() != null) {
                getActivePage().sendMouseWheelEvent(phase, x, y, vx, vy, dx, dy);
            }
        }

        @Override
        public final void onClose() {
            removeMousePadView();
        }
    }

    /**
     * Adds the mouse pad over the page if it is not there yet (posting the visible event once)
     * and shows its trackpad panel.
     */
    public final void showMousePad() {
        if (mousePadView == null) {
            mousePadView = new MousePadView(getContext(), false, new MousePadAdapter());
            // Added last and matching the parent, so the pad covers the content and the close
            // button.
            addView(mousePadView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            BusRegistry.post(new MousePadVisibilityEvent(true));
        }
        // Runs even when the pad already existed, so a hidden panel is shown again.
        mousePadView.mousePad.setVisibility(View.VISIBLE);
    }

    /**
     * The content surface changed size; the overlays over it are laid out again.
     */
    public final void onContentSizeChanged() {
        PuffinContentView contentView = PuffinContentView.getInstance();
        viewSize.set(contentView.getWidth(), contentView.getHeight());
        // This goes through the overridden requestLayout, which also posts the immediate
        // re-measure.
        requestLayout();
    }

    /**
     * A no-op while no pad is shown.
     */
    public void setMousePadViewEnabled(boolean enabled) {
        if (mousePadView != null) {
            mousePadView.setMousePadViewEnabled(enabled);
        }
    }

    public MousePadView getMousePadView() {
        return mousePadView;
    }
}

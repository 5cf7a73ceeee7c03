/*
 * One tick of the D-pad repeat loop, which onKeyDown posts when the first direction is pressed. It
 * turns the held bits of controller.pressedDirections into a step that grows with hold time. It
 * then either drives a synthetic touch scroll (scroll control mode or dpadMouseMode) or moves the
 * mouse-pad cursor, scrolling the page by any part of the move that crosses a screen edge. It
 * reposts itself on controller.mHandler with dpadRepeatDelay, or with scrollRepeatDelay while a
 * gesture runs. With no active page, with cursorHidden set, or with no direction held, it ends any
 * gesture and stops without reposting.
 */
package unnamed;

import android.graphics.Rect;

import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.PuffinPage;

final class MousePadScrollRunnable implements Runnable {
    final LemonTVController controller;

    MousePadScrollRunnable(LemonTVController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        PuffinPage page = PuffinContentView.getInstance().getActivePage();
        if (page == null) {
            controller.stopDpadRepeat();
            return;
        }

        if (controller.cursorHidden) {
            controller.dpadStartTime = 0;
            controller.endScroll();
            return;
        }

        if (controller.pressedDirections == 0) {
            controller.dpadStartTime = 0;
            controller.endScroll();
            return;
        }

        long now = System.currentTimeMillis();
        if (controller.dpadStartTime == 0) {
            controller.dpadStartTime = now;
        }

        int dx = 0, dy = 0;
        // Opposite keys cancel: left and right together give dx 0.
        if ((controller.pressedDirections & 2) != 0) {
            dx--;
        }
        if ((controller.pressedDirections & 4) != 0) {
            dx++;
        }
        if ((controller.pressedDirections & 1) != 0) {
            dy--;
        }
        if ((controller.pressedDirections & 8) != 0) {
            dy++;
        }
        // Speed up the longer the keys are held
        dx *= ((now - controller.dpadStartTime) / 100) + 1;
        dy *= ((now - controller.dpadStartTime) / 100) + 1;

        MousePadView padView = null;
        if (page != null) {
            padView = PuffinPage.getContainerView().getMousePadView();
        }

        int delay = controller.dpadRepeatDelay;

        // Any running gesture gets its ACTION_MOVE first on each tick, before new movement is
        // added.
        if (controller.updateScroll()) {
            delay = controller.scrollRepeatDelay;
        }

        if (controller.scrollControlMode) {
            // startScroll does nothing while a gesture runs, so only the first tick sends
            // ACTION_DOWN. A tick with no net direction leaves the gesture open.
            if (dx != 0 || dy != 0) {
                controller.startScroll();
                controller.moveScroll(dx, dy);
                delay = controller.scrollRepeatDelay;
            }
        } else if (padView != null) {
            if (padView.isEnabled()) {
                if (controller.dpadMouseMode) {
                    controller.startScroll();
                    controller.moveScroll(dx, dy);
                    delay = controller.scrollRepeatDelay;
                } else {
                    float moveX = dx, moveY = dy;
                    Rect rect = padView.getMouseCursorRect();
                    Rect screenRect = padView.getMouseMoveScreenRect();
                    int padding = -padView.getMouseCursorPadding();
                    float diffX = 0, diffY = 0;

                    // Whatever would cross an edge is moved into diff. Example: left 3, move -5,
                    // padding 0 gives diffX -2 and moveX -3, which puts the cursor at 0.
                    if (rect.left + moveX < padding) {
                        diffX = rect.left + moveX - padding;
                        moveX -= diffX;
                    } else if (rect.left + moveX + rect.width() >= screenRect.width() - padding) {
                        diffX = rect.left + moveX + rect.width() + padding - screenRect.width();
                        moveX -= diffX;
                    }

                    if (rect.top + moveY < padding) {
                        diffY = rect.top + moveY - padding;
                        moveY -= diffY;
                    } else if (rect.top + moveY + rect.height() >= screenRect.height() - padding) {
                        diffY = rect.top + moveY + rect.height() + padding - screenRect.height();
                        moveY -= diffY;
                    }

                    if (moveX != 0 || moveY != 0) {
                        padView.moveCursor(rect.left + moveX, rect.top + moveY);
                    }

                    // Scroll the page by the part of the move that leaves the screen
                    if (!page.isFullscreen() && (diffX != 0 || diffY != 0)) {
                        controller.startScroll();
                        controller.moveScroll(diffX, diffY);
                        delay = controller.scrollRepeatDelay;
                    } else if (controller.endScroll()) {
                        delay = controller.scrollRepeatDelay;
                    }

                    // sendMove runs only while no gesture is running.
                    if (!controller.isScrolling() && (moveX != 0 || moveY != 0)) {
                        padView.sendMove();
                    }
                }
            } else {
                // A disabled pad keeps the loop polling at the scroll delay without moving
                // anything.
                delay = controller.scrollRepeatDelay;
            }
        }

        controller.mHandler.postDelayed(controller.dpadRepeatRunnable, delay);
    }
}

/*
 * Below Lollipop, resizes the cards of a leanback row grid by hand; every entry point returns at
 * once on Lollipop or newer. Selecting an image card, or attaching a card, finds the enclosing
 * RecyclerView and posts a LayoutRefreshTask after 100 ms. The current task sets each card and
 * item container to its card's recorded size. It adds the info field height to the activated card
 * of a row holding focus or selection, and makes each row 1.2 times its tallest item. The static
 * layoutTask slot names the current task, and any older task stops.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

public class SelectionLayoutHelper
{
    private static final String LOGTAG = SelectionLayoutHelper.class.getCanonicalName();
    /**
     * new Handler() binds to the looper of the thread that initializes this class, so posted tasks
     * run on that thread.
     */
    private static Handler handler = new Handler();

    /**
     * Last image card reported as selected; deselecting any other view leaves it unchanged.
     */
    private static View selectedView = null;
    private static LayoutRefreshTask layoutTask = null;

    private synchronized static LayoutRefreshTask getLayoutTask()
    {
        return layoutTask;
    }

    private synchronized static void setLayoutTask(LayoutRefreshTask task)
    {
        layoutTask = task;
    }

    static private SelectionLayoutHelper instance = new SelectionLayoutHelper();

    private SelectionLayoutHelper()
    {
    }

    public static SelectionLayoutHelper getInstance()
    {
        return instance;
    }

    public static void setSelectedView(View view, boolean selected)
    {
        if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return;
        }

        if (!(view instanceof SelectableImageCard)) {
            return;
        }

        // Selection always reschedules. Deselection only counts for the view recorded as selected,
        // so a stale deselect of another card does nothing.
        if (selected) {
            selectedView = view;
            refreshLayout(view, true);
        } else if (selectedView == view) {
            selectedView = null;
            refreshLayout(view, false);
        }
    }

    public static void onViewAttachedToWindow(View view)
    {
        if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return;
        }

        refreshLayout(view, false);
    }

    private synchronized static void refreshLayout(View view, boolean afterDelay)
    {
        if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            setLayoutTask(null);
            return;
        }

        // A view with fewer than three ancestors, or with no RecyclerView above it, schedules
        // nothing. The walk may pass the window's root, whose parent is no ViewGroup.
        ViewParent parent1 = view.getParent();
        if (parent1 == null) {
            return;
        }
        ViewParent parent2 = parent1.getParent();
        if (parent2 == null) {
            return;
        }
        ViewParent parent3 = parent2.getParent();
        if (parent3 == null) {
            return;
        }
        // Walk up to the enclosing RecyclerView
        while (!(parent3 instanceof RecyclerView)) {
            parent3 = parent3.getParent();
            if (parent3 == null) {
                return;
            }
        }

        // Selection replaces any pending task and restarts the 100 ms delay. Attach or deselect
        // schedules only when no task is pending, so a burst of attachments yields one refresh.
        if (afterDelay || getLayoutTask() == null) {
            handler.removeCallbacks(getLayoutTask());
            LayoutRefreshTask task = new LayoutRefreshTask((RecyclerView) parent3);
            setLayoutTask(task);
            handler.postDelayed(task, 100);
        }
    }

    private synchronized static void doRefreshLayout(LayoutRefreshTask task, ViewGroup rv, int lastElementCount, boolean afterDelay)
    {
        if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return;
        }

        // Expects each child of rv to be a LinearLayout whose last child is a ViewGroup holding
        // the row's RecyclerView at index 0, and each row item to be a ViewGroup. Any other shape
        // throws ClassCastException.
        for (int i = 0; i < rv.getChildCount(); ++i) {
            LinearLayout row = (LinearLayout)rv.getChildAt(i);
            ViewGroup rowContent = (ViewGroup)row.getChildAt(row.getChildCount() - 1);
            RecyclerView rowList = (RecyclerView)rowContent.getChildAt(0);

            // Declared per row, so a child that is neither card type takes the size of the child
            // handled before it, or 0 if none was.
            int cardHeight = 0;
            int cardWidth = 0;
            // The tallest container of the row, wherever the activated card is
            int rowHeight = 0;
            boolean hasSelected = false;
            // A first pass that only decides whether any card of the row is focused or selected,
            // before any height is set.
            for (int j = 0; j < rowList.getChildCount(); ++j) {
                ViewGroup item = (ViewGroup)rowList.getChildAt(j);
                for (int k = item.getChildCount() - 1; k >= 0; --k) {
                    View child = item.getChildAt(k);
                    if (child.isFocused() || child.isSelected()) {
                        hasSelected = true;
                    }
                }
            }

            for (int j = 0; j < rowList.getChildCount(); ++j) {
                ViewGroup item = (ViewGroup)rowList.getChildAt(j);
                // Runs from the last child to the first, so the item container ends up with the
                // size of the child at index 0.
                for (int k = item.getChildCount() - 1; k >= 0; --k) {
                    // Stop if a newer refresh task has replaced this one
                    if (getLayoutTask() != task) {
                        return;
                    }
                    View child = item.getChildAt(k);
                    if (child instanceof SelectableBaseCard) {
                        SelectableBaseCard card = (SelectableBaseCard)child;
                        cardWidth = card.getViewWidth();
                        cardHeight = card.getViewHeight();
                    } else if (child instanceof SelectableImageCard) {
                        SelectableImageCard card = (SelectableImageCard)child;
                        cardWidth = card.getViewWidth();
                        View fieldView = card.findViewById(R.id.info_field);
                        View textView = card.findViewById(R.id.title_text);
                        int fieldHeight = 0;
                        if (fieldView != null && textView != null && fieldView.getVisibility() == View.VISIBLE && textView.getVisibility() == View.VISIBLE) {
                            if (card.isActivated() && hasSelected) {
                                fieldHeight = fieldView.getMeasuredHeight();
                            }
                        }
                        // For example, viewHeight 180 with a visible 60 px info field on the
                        // activated card of a selected row gives 240; any other card stays at 180.
                        cardHeight = card.viewHeight + fieldHeight;
                    }
                    ViewGroup.LayoutParams vlp = child.getLayoutParams();
                    vlp.width = cardWidth;
                    vlp.height = cardHeight;
                    child.setLayoutParams(vlp);
                    child.requestLayout();
                }
                ViewGroup.LayoutParams vlp = item.getLayoutParams();
                vlp.width = cardWidth;
                vlp.height = cardHeight;
                item.setLayoutParams(vlp);
                item.requestLayout();
                rowHeight = Math.max(rowHeight, cardHeight);
            }

            // A tallest item of 240 makes the row list 288. Integer division truncates, so 185
            // gives 222.
            ViewGroup.LayoutParams vlp = rowList.getLayoutParams();
            // Row is 20% taller than its tallest item
            vlp.height = rowHeight * 12 / 10;
            rowList.setLayoutParams(vlp);
            rowList.requestLayout();
        }

        rv.requestLayout();
        // Clears the slot only if no newer task took it meanwhile, so a later selection's task is
        // not dropped.
        if (getLayoutTask() == task) {
            setLayoutTask(null);
        }
    }

    final static class LayoutRefreshTask implements Runnable
    {
        ViewGroup rv;
        int lastElementCount;
        boolean afterDelay;

        LayoutRefreshTask(ViewGroup v)
        {
            rv = v;
            lastElementCount = 0;
            afterDelay = false;
        }

        @Override
        public final void run()
        {
            // Skips a task that was superseded or cleared before it ran.
            if (getLayoutTask() != this) {
                return;
            }
            SelectionLayoutHelper.doRefreshLayout(this, rv, lastElementCount, afterDelay);
        }
    }
}

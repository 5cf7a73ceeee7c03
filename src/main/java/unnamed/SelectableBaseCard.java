/*
 * A focusable card base that passes its selection and window attachment on to
 * SelectionLayoutHelper. setRootViewSized records the size it adds the child with.
 * SelectionLayoutHelper reads that size through getViewWidth and getViewHeight to set the card's
 * layout size. setRootView leaves the recorded size as it was, which is 0 until a sized call.
 */
package unnamed;

import android.content.Context;
import androidx.leanback.widget.BaseCardView;
import android.view.View;

public class SelectableBaseCard extends BaseCardView
{
    private static final String LOGTAG = SelectableBaseCard.class.getCanonicalName();
    private View rootView = null;

    int viewWidth = 0;
    int viewHeight = 0;

    public SelectableBaseCard(Context context)
    {
        super(context);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        SelectionLayoutHelper.setSelectedView(this, selected);
    }

    public void setRootView(View view) {
        rootView = view;
        addView(rootView);
    }

    public final void setRootViewSized(View view, int width, int height) {
        rootView = view;
        viewWidth = width;
        viewHeight = height;
        addView(rootView, width, height);
    }

    public int getViewWidth()
    {
        return viewWidth;
    }

    public int getViewHeight()
    {
        return viewHeight;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        SelectionLayoutHelper.onViewAttachedToWindow(this);
    }
}

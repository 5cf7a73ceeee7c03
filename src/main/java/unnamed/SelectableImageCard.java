/*
 * An image card that forwards selection and attachment to SelectionLayoutHelper and records the
 * last main image size. SelectionLayoutHelper reads the width through getViewWidth and the height
 * through the package field viewHeight to size the card and its container.
 */
package unnamed;

import android.content.Context;
import androidx.leanback.widget.ImageCardView;

public class SelectableImageCard extends ImageCardView
{
    private int viewWidth = 0;

    int viewHeight = 0;

    public SelectableImageCard(Context context)
    {
        super(context);
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        SelectionLayoutHelper.setSelectedView(this, selected);
    }

    @Override
    public final void setMainImageDimensions(int width, int height)
    {
        viewWidth = width;
        viewHeight = height;
        super.setMainImageDimensions(width, height);
    }

    public int getViewWidth()
    {
        return viewWidth;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        SelectionLayoutHelper.onViewAttachedToWindow(this);
    }
}

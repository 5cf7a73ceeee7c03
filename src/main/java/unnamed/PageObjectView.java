package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

/**
 * This class is the base View of page objects.
 */
public abstract class PageObjectView extends FrameLayout
{
    private static final String LOGTAG = PageObjectView.class.getCanonicalName();

    public abstract long getObjectId();

    /**
     * Subclasses with an on-screen area override this; otherwise callers get a zero-size rect at
     * the origin.
     */
    public Rect getFrameRect() {
        return new Rect(); // default implementation returns an empty rect
    }

    /**
     * A constructor accepts a Context as argument.
     * @param context An Android Context.
     */
    public PageObjectView(Context context) {
        super(context);
    }
}

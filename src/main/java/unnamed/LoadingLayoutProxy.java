/*
 * Sets the loading drawable and the five usage and saving labels on a pull-to-refresh loading
 * header. LoadingLayoutCollection implements the same calls by forwarding each one to every
 * PullToRefreshHeader in its set, so one call updates all registered headers together. Callers
 * fill the public headers set before calling the setters.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import java.util.HashSet;

public interface LoadingLayoutProxy {

  /**
   * The tag is taken from the interface's canonical name.
   */
  public final static String LOGTAG = LoadingLayoutProxy.class.getCanonicalName();

  public void setLoadingDrawable(Drawable drawable);

  public void setPercentLabel(CharSequence label);

  public void setUsageSessionLabel(CharSequence label);

  public void setUsageMonthLabel(CharSequence label);

  public void setSavingMonthLabel(CharSequence label);

  public void setOriginalMonthLabel(CharSequence label);

  /**
   * Holds no state except the header set and adds no logic of its own.
   */
  public final static class LoadingLayoutCollection implements LoadingLayoutProxy {
    /**
     * A HashSet keeps each header once, so no header is updated twice. Its iteration order is
     * unspecified, and an empty set makes every setter do nothing.
     */
    public final HashSet<PullToRefreshHeader> headers = new HashSet<PullToRefreshHeader>();

    @Override
    public final void setLoadingDrawable(final Drawable drawable) {
      for (PullToRefreshHeader header : headers)
        header.setLoadingDrawable(drawable);
    }

    @Override
    public final void setPercentLabel(final CharSequence label) {
      for (PullToRefreshHeader header : headers)
        header.setPercentLabel(label);
    }

    @Override
    public final void setUsageSessionLabel(final CharSequence label) {
      for (PullToRefreshHeader header : headers)
        header.setUsageSessionLabel(label);
    }

    @Override
    public final void setUsageMonthLabel(final CharSequence label) {
      for (PullToRefreshHeader header : headers)
        header.setUsageMonthLabel(label);
    }

    @Override
    public final void setSavingMonthLabel(final CharSequence label) {
      for (PullToRefreshHeader header : headers)
        header.setSavingMonthLabel(label);
    }

    @Override
    public final void setOriginalMonthLabel(final CharSequence label) {
      for (PullToRefreshHeader header : headers)
        header.setOriginalMonthLabel(label);
    }
  }
}

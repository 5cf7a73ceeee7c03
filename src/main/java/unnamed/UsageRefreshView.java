/*
 * Wraps a PuffinPage's container view in a pull-to-refresh layout that also shows data usage in
 * its header. The view registers itself as the page's data-usage listener. A pull reloads the page
 * only when BrowserClient reports a connection, and onPageLoaded ends the refresh. Each data-usage
 * update refreshes DataUsageTracker, and while no pull is in progress it writes the saved
 * percentage, the monthly saved, total and used byte counts, and the session bytes into the header
 * labels.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.ui.widget.pullToRefresh.PullToRefreshBase;

public class UsageRefreshView extends PullToRefreshBase<View> implements PuffinPage.DataUsageListener {
  
  private static final String LOGTAG = UsageRefreshView.class.getCanonicalName();

  private PuffinPage puffinPage;
  
  public UsageRefreshView(Context context, PuffinPage puffinPage) {
    super(context);

    this.puffinPage = puffinPage;
    this.puffinPage.dataUsageListener = this;

    super.init(context);

    // Lets the page keep scrolling while a refresh is running.
    setScrollingWhileRefreshingEnabled(true);
    setOnRefreshListener(refreshListener);
    setOnPullToRefreshEventListener(eventListener);
  }

  private final PullToRefreshBase.OnRefreshListener<View> refreshListener = new PullToRefreshBase.OnRefreshListener<View>() {

    @Override
    public void onRefresh() {
      // Reload only while connected; otherwise just end the refresh
      if (BrowserClient.getInstance().isConnected()) {
        puffinPage.reload();
      } else
        onRefreshComplete();
    }
  };

  private final PullToRefreshBase.OnPullToRefreshEventListener<View> eventListener = new PullToRefreshBase.OnPullToRefreshEventListener<View>() {
  };

  @Override
  protected final View createRefreshableView() {
    // The refreshable view is the shared container returned by PuffinPage's static getter, not a
    // view created here.
    return PuffinPage.getContainerView();
  }

  @Override
  protected final void updateRefreshableView() {
    puffinPage.ccsu();
  }

  @Override
  public final void onDataUsageUpdated() {
    // Labels change only in the RESET state, so the header text does not change in the middle of a
    // pull.
    if (getState() == State.RESET) {
      
      // The tracker is updated before its fields are read, so all values below come from the same
      // update.
      DataUsageTracker.getInstance().update();
      
      long saved = DataUsageTracker.getInstance().savedBytes;
      long total = DataUsageTracker.getInstance().serverBytesTotal;
      // Example: saved 250 of total 1000 bytes gives usage 750.
      long usage = total - saved;
      // For those numbers the fraction is 0.25, shown as 25. A zero total (nothing counted yet
      // this month) shows 0.
      float savedFraction = total > 0 ? ((float) saved) / total : 0f;
      
      // Session usage comes from the cumulative client byte count.
      long usageSession = DataUsageTracker.getInstance().cumulativeClientBytes;
      
      // The int cast truncates, so a fraction of 0.257 is shown as 25.
      getLoadingLayoutProxy().setPercentLabel(String.valueOf((int)(savedFraction * 100)));
      getLoadingLayoutProxy().setSavingMonthLabel(ByteFormatter.formatBytes(saved));
      // The slash prefix makes this label read as the denominator after the saved amount, for
      // example "/1 MB".
      getLoadingLayoutProxy().setOriginalMonthLabel("/" + ByteFormatter.formatBytes(total));
      getLoadingLayoutProxy().setUsageMonthLabel(ByteFormatter.formatBytes(usage));
      getLoadingLayoutProxy().setUsageSessionLabel(ByteFormatter.formatBytes(usageSession));
    }
    
    // These two assignments run on every update, whether or not the labels changed.
    appliedHeaderState = pendingHeaderState;
    appliedFooterState = pendingFooterState;
  }
  
  /**
   * Called when a page load reaches 100 %; a refresh started by a pull ends there.
   */
  public final void onPageLoaded() {
    onRefreshComplete();
  }

  private boolean pullEnabled = true;
  
  public void setPullEnabled(boolean enabled) {
    pullEnabled = enabled;
  }

  /** A disabled pull leaves every touch to the page. */
  @Override
  protected boolean isReadyForPull() {
    // Both conditions must hold, so disabling the pull blocks it even when the base class would
    // allow one.
    return pullEnabled && super.isReadyForPull();
  }
  
  public void setPuffinPage(PuffinPage puffinPage) {
    // Null is accepted and leaves no page attached. A non-null page gets this view as its
    // data-usage listener.
    this.puffinPage = puffinPage;
    
    if (this.puffinPage != null)
      this.puffinPage.dataUsageListener = this;
  }
  
  public PuffinPage getPuffinPage() {
    return puffinPage;
  }
}

/*
 * Opens a tab on a TV-sized landscape screen and moves the page's container view into a
 * UsageRefreshView set as the content view. It then plays touch sequences through the view and
 * checks the PullToRefreshBase state and the scroll position. The state changes as the pull goes
 * on: past the header, on release, and once onPageLoaded has run and the view has had time to
 * settle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.lemonade.BrowserStart;
import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.ui.widget.pullToRefresh.PullToRefreshBase;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ShadowBrowserClient;

/**
 * Pull to reload: the page's view in the refresh view, as BrowserOverlay.attachWebView puts it
 * (the TV screen makes no BrowserOverlay, so the test does its part).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class UsageRefreshViewTest {
    @After
    public void tearDown() {
        // Resets ShadowBrowserClient so the next test starts afresh.
        ShadowBrowserClient.reset();
    }

    /**
     * Uses the current uptime for both the down time and the event time, with x fixed at 100, so
     * only y tells the events of a gesture apart.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    @Test
    public void pullingThePageDownPastTheHeaderRefreshesItUntilTheLoadEnds() {
        LemonActivity browser = BrowserStart.start().get();
        browser.browserDelegate.openInNewTab("http://one.example/");
        // Lets the tab's page and its container view be built before the view is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // An Android view can have only one parent, so it is detached before UsageRefreshView
        // takes it in.
        View pageView = PuffinPage.getContainerView();
        ((ViewGroup) pageView.getParent()).removeView(pageView);
        UsageRefreshView view = new UsageRefreshView(browser, TabManager.getInstance().getActivePage());
        browser.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        touch(view, MotionEvent.ACTION_DOWN, 10);
        // The first move past the touch slop takes the gesture from the page, the next one pulls.
        touch(view, MotionEvent.ACTION_MOVE, 100);
        // A pull of 590 pixels from the down point goes past the header, which arms the refresh.
        touch(view, MotionEvent.ACTION_MOVE, 600);
        assertEquals(PullToRefreshBase.State.RELEASE_TO_REFRESH, view.getState());
        touch(view, MotionEvent.ACTION_UP, 600);
        assertEquals(PullToRefreshBase.State.REFRESHING, view.getState());

        // The first second lets the refresh animation settle. onPageLoaded ends the refresh, and
        // the second second lets the view scroll back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.onPageLoaded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PullToRefreshBase.State.RESET, view.getState());
        assertEquals(0, view.getScrollY());

        // With pulling turned off, the same pull leaves the page where it is.
        view.setPullEnabled(false);
        touch(view, MotionEvent.ACTION_DOWN, 10);
        touch(view, MotionEvent.ACTION_MOVE, 100);
        touch(view, MotionEvent.ACTION_MOVE, 600);
        // With pulling turned off, the view stays in RESET and does not scroll, even though the
        // moves match the earlier pull.
        assertEquals(PullToRefreshBase.State.RESET, view.getState());
        assertEquals(0, view.getScrollY());
    }
}

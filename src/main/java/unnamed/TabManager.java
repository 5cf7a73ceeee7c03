/*
 * Keeps one app-wide list of Tab objects and an index of the active one; init creates it and
 * getInstance returns it. Methods keyed by page find a tab by the identity of its PuffinPage and
 * do nothing, or return null, when no tab holds that page. setActiveTab is the only place that
 * swaps pages on controller.browserView: it deactivates and detaches the old page, then activates
 * and attaches the new one. removeTab and closeOtherTabs go through it and adjust activeTab so it
 * keeps pointing at the same tab. captureThumbnailAsync wraps a callback-based page request in an
 * Rx Completable with a timeout.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;

import com.fenvoro.app.PendingCallbackRegistrar;
import com.fenvoro.app.PendingCallbackRemover;
import com.fenvoro.app.Tab;
import com.fenvoro.lemonade.NavigationHistoryInfo;
import com.fenvoro.lemonade.PuffinPage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The open tabs in their order and which one is active. Tab 0 is the home tab that the controller
 * opens on start; the main menu covers it, and closeOtherTabs returns to it. The active tab's page
 * is the one attached to the controller's browser view.
 */
public final class TabManager {
    private static final String LOGTAG = TabManager.class.getCanonicalName();

    /**
     * How long a capture waits for a page's thumbnail; a page that never answers must not hold
     * back the caller, which may be waiting to open a URL.
     */
    private static final long THUMBNAIL_TIMEOUT_MS = 1000;

    /**
     * Each init call replaces this; an earlier instance still works for code holding it but is no
     * longer returned.
     */
    private static TabManager instance;

    /**
     * Public and mutable; code that adds or removes entries directly must keep activeTab in range,
     * as the methods here do for their own changes.
     */
    public final List<Tab> tabs = new ArrayList<>();

    private final BrowserController controller;
    /**
     * -1 means no active tab; getActiveTab checks the range, so a stale index gives null instead
     * of throwing.
     */
    private int activeTab = -1;

    private TabManager(BrowserController controller) {
        this.controller = controller;
    }

    /**
     * Starts an empty tab list for the host activity's controller, which hears every page's events
     * and shows the active page. Until then getInstance() is null.
     */
    public static TabManager init(BrowserController controller) {
        instance = new TabManager(controller);
        return instance;
    }

    public static TabManager getInstance() {
        return instance;
    }

    public Tab getActiveTab() {
        return activeTab >= 0 && activeTab < tabs.size() ? tabs.get(activeTab) : null;
    }

    public PuffinPage getActivePage() {
        Tab tab = getActiveTab();
        return tab != null ? tab.puffinPage : null;
    }

    public int getActiveTabPosition() {
        return activeTab;
    }

    public String getActiveTabUrl() {
        Tab tab = getActiveTab();
        return tab != null ? tab.getUrl() : null;
    }

    public String getActiveTabTitle() {
        Tab tab = getActiveTab();
        return tab != null ? tab.getTitle() : null;
    }

    /**
     * Opens url in a new page of widthDip x heightDip at the end of the list and makes it the
     * active tab; the caller activates the page itself.
     */
    public void addTab(Activity activity, int widthDip, int heightDip, String url) {
        tabs.add(new Tab(activity, controller, url, widthDip, heightDip));
        // With tabs 0 and 1 and tab 1 active, adding a tab makes index 2 active and first
        // deactivates and detaches tab 1's page.
        setActiveTab(tabs.size() - 1);
    }

    /**
     * Adds a tab for a page that the engine created by itself (a page's new window). It does not
     * become active.
     */
    public void restoreTab(PuffinPage page) {
        Tab tab = new Tab();
        tab.setPuffinPage(page);
        tab.pid = page.gpid();
        tab.setUrl(page.url);
        tab.setTitle(page.getTitle());
        // activeTab stays as it was, so the new page is neither set active nor attached until
        // setActiveTab picks its index.
        tabs.add(tab);
    }

    public Tab findTab(PuffinPage page) {
        int position = getTabPosition(page);
        return position >= 0 ? tabs.get(position) : null;
    }

    /**
     * -1 when the page belongs to no tab.
     */
    public int getTabPosition(PuffinPage page) {
        for (int i = 0; i < tabs.size(); i++) {
            // Pages are compared by identity, so only the exact object matches, and the first tab
            // holding it wins.
            if (tabs.get(i).puffinPage == page) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Deactivates the old page and hands the new one to the browser view. An index out of range
     * is ignored.
     */
    public void setActiveTab(int position) {
        // A position out of range, which is every position on an empty list, leaves activeTab
        // unchanged.
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        // Read before activeTab changes, because getActivePage follows the index.
        PuffinPage oldPage = getActivePage();
        activeTab = position;
        PuffinPage page = getActivePage();
        // Selecting the tab that is already active skips the detach; its page is set active and
        // attached again.
        if (oldPage != null && oldPage != page) {
            oldPage.setActive(false);
            controller.browserView.detachWebView(oldPage);
        }
        if (page != null) {
            page.setActive(true);
            controller.browserView.attachWebView(page);
        }
    }

    /**
     * Closes the tab of page and destroys the page. When it was the active tab, the tab before it
     * becomes active.
     */
    public void removeTab(PuffinPage page) {
        int position = getTabPosition(page);
        if (position < 0) {
            return;
        }
        boolean wasActive = position == activeTab;
        Tab tab = tabs.remove(position);
        // Only the active page is attached to the browser view, so only it needs detaching.
        if (wasActive) {
            controller.browserView.detachWebView(page);
        }
        tab.setPuffinPage(null);
        // Trace with tabs 0 to 3 and tab 3 active: removing tab 1 moves the index to 2, which is
        // still the same tab. Removing tab 3 sets -1 so setActiveTab finds no old page to detach,
        // then activates tab 2. If the list is now empty, setActiveTab(0) is ignored and activeTab
        // stays -1.
        if (position < activeTab) {
            activeTab--;
        } else if (wasActive) {
            activeTab = -1;
            setActiveTab(Math.max(0, position - 1));
        }
    }

    public void closeActiveTab() {
        PuffinPage page = getActivePage();
        if (page != null) {
            removeTab(page);
        }
    }

    /**
     * Closes every tab but the home tab and makes it active.
     */
    public void closeOtherTabs() {
        // Activating tab 0 first makes setActiveTab detach the page that was active; with no tabs
        // at all the call is ignored.
        setActiveTab(0);
        while (tabs.size() > 1) {
            // Removed pages are cleared without setActive(false) or a detach; after the line above
            // only tab 0's page is attached.
            tabs.remove(tabs.size() - 1).setPuffinPage(null);
        }
    }

    public void setPageId(PuffinPage page, int pageId) {
        Tab tab = findTab(page);
        if (tab != null) {
            tab.pid = pageId;
        }
    }

    public String getUrl(PuffinPage page) {
        Tab tab = findTab(page);
        return tab != null ? tab.getUrl() : null;
    }

    public void setUrl(PuffinPage page, String url) {
        Tab tab = findTab(page);
        if (tab != null) {
            tab.setUrl(url);
        }
    }

    public String getTitle(PuffinPage page) {
        Tab tab = findTab(page);
        return tab != null ? tab.getTitle() : null;
    }

    public void setTitle(PuffinPage page, String title) {
        Tab tab = findTab(page);
        if (tab != null) {
            tab.setTitle(title);
        }
    }

    /**
     * A page's history report may come for a page no tab holds any more; it is then dropped.
     */
    public static void setNavigationHistory(Tab tab, NavigationHistoryInfo info) {
        if (tab != null) {
            tab.navigationHistory = info;
        }
    }

    /**
     * Asks the active page for a thumbnail, which Tab.onBitmapReady stores in ScreenshotCache and
     * posts as TabThumbnail. It runs on subscribe and completes when the thumbnail came back or
     * the page did not answer in time. The home tab's thumbnail is never shown (the tab cards
     * start at tab 1), so on the home tab, as with no page, it completes at once.
     */
    public Completable captureThumbnailAsync() {
        final Tab tab = getActiveTab();
        // An activeTab of -1 or 0 returns here before tab is dereferenced.
        if (activeTab <= 0 || tab.puffinPage == null) {
            return Completable.complete();
        }
        // The same list goes to the registrar and to the error handler, so the handler can reach
        // whatever the registrar stored in it.
        final ArrayList<Integer> keys = new ArrayList<>();
        Single<Bitmap> capture = Single.create(new PendingCallbackRegistrar(tab, keys))
                .timeout(THUMBNAIL_TIMEOUT_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .onErrorReturn(new PendingCallbackRemover(tab, keys));
        // Nothing is requested until subscription, and the bitmap value is discarded.
        return capture.toCompletable();
    }
}

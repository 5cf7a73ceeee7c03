/*
 * Checks the tab controller's bookkeeping. One test captures the active tab's thumbnail and waits
 * for both the cache file and the bus post. It then round-trips the tab through a Parcel. The
 * other test opens tabs and closes them to see which tab becomes active. The test object
 * subscribes itself to the event bus for TabThumbnail posts. setUp calls newProcess and opens the
 * browser before registering, and tearDown unregisters before resetting the client.
 */
package com.fenvoro.app;

import static com.fenvoro.lemonade.BrowserStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.fenvoro.lemonade.BrowserStart;
import com.fenvoro.lemonade.PuffinPage;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowBrowserClient;
import unnamed.BusRegistry;
import unnamed.ScreenshotCache;
import unnamed.TabManager;
import unnamed.TabThumbnail;

/**
 * Tabs as LemonActivity's controller keeps them: a page's thumbnail stored in and read back from
 * the screenshot cache, a tab's parcel, and which tab is active after closing tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Thumbnails posted on the bus, in arrival order, added by onThumbnail while the test is
     * registered.
     */
    private final List<TabThumbnail> posted = new ArrayList<>();

    @Subscribe
    public void onThumbnail(TabThumbnail thumbnail) {
        posted.add(thumbnail);
    }

    @Before
    public void setUp() {
        BrowserStart.newProcess();
        BrowserStart.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.example/")));
        BusRegistry.register(this);
    }

    @After
    public void tearDown() {
        BusRegistry.unregister(this);
        ShadowBrowserClient.reset();
    }

    @Test
    public void aCapturedThumbnailIsWrittenToTheCacheAndReadBack() throws Exception {
        final Tab tab = TabManager.getInstance().getActiveTab();
        final boolean[] done = {false};
        // Right after the call one callback is pending on the tab, and it is gone once the capture
        // completes.
        TabManager.getInstance().captureThumbnailAsync().subscribe(() -> done[0] = true);
        assertEquals(1, tab.pendingCallbacks.size());
        // The cache is a singleton: it keeps the folder of the test that first used it.
        final File folder = ReflectionHelpers.getField(ScreenshotCache.getInstance(), "cacheDir");
        final File stored = new File(folder, tab.tabId + ".jpg");
        // Waits until the completion has run, the cache file has bytes and the bus post has
        // arrived, as these may land at different times.
        BrowserStart.waitFor(() -> done[0] && stored.length() > 0 && !posted.isEmpty());
        assertSame(tab, posted.get(0).tab);
        assertTrue(tab.pendingCallbacks.isEmpty());

        // A tab rebuilt from its parcel has no picture in memory, so it reads the cache.
        Parcel parcel = Parcel.obtain();
        tab.writeToParcel(parcel, 0);
        // An int is written after the tab and read back after createFromParcel. Getting 42 shows
        // the creator read exactly what writeToParcel wrote, no more and no less.
        parcel.writeInt(42);
        parcel.setDataPosition(0);
        Tab restored = Tab.CREATOR.createFromParcel(parcel);
        assertEquals(42, parcel.readInt());
        // The cache reads it back at half size.
        assertEquals(tab.getThumbnail().getWidth() / 2, restored.getThumbnail().getWidth());
        assertEquals("https://a.example/", restored.getUrl());
    }

    @Test
    public void closingTabsLeavesTheTabBeforeOrTheHomeTabActive() {
        TabManager tabs = TabManager.getInstance();
        PuffinPage first = tabs.getActivePage();
        ((LemonActivity) first.mActivity).browserDelegate.openInNewTab("https://b.example/");
        ((LemonActivity) first.mActivity).browserDelegate.openInNewTab("https://c.example/");
        idle();
        // The opened URL's tab is at 1 and the two new tabs take 2 and 3, with the last one opened
        // active. Position 0 holds the tab that closeOtherTabs keeps.
        assertEquals(3, tabs.getActiveTabPosition());

        tabs.setActiveTab(2);
        // Removing b.example at 2 makes the tab before it, a.example at 1, active, and c.example
        // moves down to 2.
        tabs.removeTab(tabs.getActivePage());
        assertEquals(1, tabs.getActiveTabPosition());
        assertSame(first, tabs.getActivePage());
        assertEquals("https://c.example/", tabs.tabs.get(2).getUrl());

        tabs.closeOtherTabs();
        assertEquals(1, tabs.tabs.size());
        assertEquals(0, tabs.getActiveTabPosition());
        // Only position 0 survives and becomes active, and the closed first page has its
        // mNativeClass set to zero.
        assertEquals(0, first.mNativeClass);
    }
}

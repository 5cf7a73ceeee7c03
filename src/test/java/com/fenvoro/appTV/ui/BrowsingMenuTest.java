/*
 * Drives the TV browsing menu end to end. The browser starts, the main menu it launches is built
 * from the intent it started, and setUp opens a site from that menu. Each menu test presses MENU
 * on the browser and builds the menu activity from the intent the browser started for a result. It
 * then acts on a card or button and hands the menu's result back to the browser. Finally it checks
 * the returned action code and the browser's state. The system runs none of these screens, so
 * nextStarted and backToBrowser carry intents and results between them by hand, and the looper is
 * idled after each step.
 */
package com.fenvoro.appTV.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.appTV.model.Site;
import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowPuffinPage;
import unnamed.TabManager;

/**
 * The browsing menu over the browser: a card per open tab, switching and closing tabs, the
 * actions it hands back to the browser, bookmarking the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class BrowsingMenuTest {
    /**
     * A folder for the fixture's files, made fresh for each test and removed after it.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ServerFixture fixture;
    /**
     * The browser activity the fixture started; every screen's result is delivered to it.
     */
    private LemonActivity browser;

    /**
     * Starts the browser, whose main menu comes up first (its site list from the server stand-in on
     * 127.0.0.1), and opens http://a.example/ from it.
     */
    @Before
    public void setUp() throws IOException {
        // The fixture starts the browser, and its host field is the browser activity.
        fixture = new ServerFixture(dir.getRoot());
        browser = fixture.host;
        idle();
        TVMainActivity mainMenu = mainMenu();
        // Opening a site finishes the main menu with a result, which backToBrowser then delivers.
        fragment(mainMenu).openSite("http://a.example/", "Search");
        backToBrowser(mainMenu);
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    /** The main menu the browser just started. */
    private TVMainActivity mainMenu() {
        // Consumes the started screens and fails unless the latest is the main menu, which is then
        // built through its full start-up lifecycle.
        Intent started = nextStarted().intent;
        assertEquals(TVMainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(TVMainActivity.class, started).setup().get();
    }

    private static void idle() {
        // Advances the main looper by one second, running tasks posted with delays up to that
        // long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The active page opens a window on url, and the user takes it as a new tab. */
    private void openWindow(String url) {
        ((ShadowPuffinPage) Shadow.extract(TabManager.getInstance().getActivePage())).openWindow(url);
        idle();
        // The positive button takes the window as a new tab.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** The MENU key opens the menu over the browser. */
    private TVBrowsingMenuActivity openMenu() {
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ShadowActivity.IntentForResult started = nextStarted();
        // The menu is started for a result under request code 12.
        assertEquals(12, started.requestCode);
        TVBrowsingMenuActivity menu = Robolectric.buildActivity(TVBrowsingMenuActivity.class, started.intent)
                .setup().get();
        idle();
        return menu;
    }

    /** The latest screen the browser started (the host hands out the latest first); older ones are dropped. */
    private ShadowActivity.IntentForResult nextStarted() {
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        // Drains the older entries so that the next call sees only screens started after this one.
        while (shadowOf(browser).getNextStartedActivityForResult() != null) {
            continue;
        }
        return started;
    }

    private static List<Object> cards(Activity menu) {
        RowsFragment tabs = (RowsFragment) menu.getFragmentManager().findFragmentById(R.id.browsing_menu_tabs_fragment);
        // The tab cards are the first row of the menu's rows fragment. Their items are page
        // objects, plus a string for the close-all card.
        ObjectAdapter row = ((ListRow) tabs.getAdapter().get(0)).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < row.size(); i++) {
            items.add(row.get(i));
        }
        return items;
    }

    private static void findCards(View view, List<ImageCardView> found) {
        // Only shown cards count, and a card is added without searching inside it.
        if (view instanceof ImageCardView && view.isShown()) {
            found.add((ImageCardView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findCards(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The shown card whose title is title. */
    private static ImageCardView card(Activity menu, String title) {
        List<ImageCardView> shown = new ArrayList<>();
        findCards(menu.getWindow().getDecorView(), shown);
        for (ImageCardView card : shown) {
            // String.valueOf turns a null title into "null", so a card without a title does not
            // match a real one.
            if (title.equals(String.valueOf(card.getTitleText()))) {
                return card;
            }
        }
        throw new AssertionError("no card " + title);
    }

    /** Hands a screen's result back to the browser; returns the menu action code it carried. */
    private int backToBrowser(Activity menu) {
        assertTrue(menu.isFinishing());
        // A finishing menu must have set a result intent, because a null one would fail at
        // getIntExtra.
        Intent result = shadowOf(menu).getResultIntent();
        // Delivered as the reply to the intent that started the screen, which is how Robolectric
        // matches it to the browser's request.
        shadowOf(browser).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), result);
        idle();
        // The action code, or -1 if the screen set none.
        return result.getIntExtra("ResultAction", -1);
    }

    private static void pressDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static String activeUrl() {
        return TabManager.getInstance().getActiveTabUrl();
    }

    @Test
    public void menuShowsACardPerOpenTabWithItsTitleHostAndThumbnail() throws InterruptedException {
        openWindow("http://b.example/page");

        TVBrowsingMenuActivity menu = openMenu();
        // The cards list tabs 1 and 2 in order and end with the close-all entry; the tab at 0 gets
        // no card.
        assertEquals(Arrays.asList(TabManager.getInstance().tabs.get(1).puffinPage,
                TabManager.getInstance().tabs.get(2).puffinPage, "Close All Tabs"), cards(menu));
        ImageCardView a = card(menu, TabManager.getInstance().tabs.get(1).getTitle());
        assertEquals("a.example", a.getContentText());
        ImageCardView b = card(menu, TabManager.getInstance().tabs.get(2).getTitle());
        assertEquals("b.example", b.getContentText());
        // Opening the menu captured the active page, a picture of its size; it is copied on a
        // worker thread, then replaces the card's image.
        int pageWidth = PuffinContentView.getInstance().getWidthDip();
        // Polls up to 200 times, 10 ms apart and idling each time, until the image is as wide as
        // the page is in dips.
        for (int i = 0; i < 200 && ((BitmapDrawable) b.getMainImage()).getBitmap().getWidth() != pageWidth; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(pageWidth, ((BitmapDrawable) b.getMainImage()).getBitmap().getWidth());
    }

    @Test
    public void switchingClosingAndClosingAllTabs() {
        openWindow("http://b.example/");
        openWindow("http://c.example/");
        TVBrowsingMenuActivity menu = openMenu();
        // Clicking a tab card asks what to do, and the negative button switches to that tab,
        // returning action 0.
        card(menu, "b.example").performClick();
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, backToBrowser(menu));
        assertEquals("http://b.example/", activeUrl());

        menu = openMenu();
        card(menu, "a.example").performClick();
        // The positive button closes the tab. Four tabs (position 0, a, b and c) drop to three,
        // and the cards drop to three: b, c and close-all.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, TabManager.getInstance().tabs.size());
        assertEquals(3, cards(menu).size());
        card(menu, menu.getString(R.string.tv_main_card_tab_list_close_all)).performClick();
        // Close all returns action 5 and leaves a single tab. The browser then starts the main
        // menu again, which mainMenu checks.
        assertEquals(5, backToBrowser(menu));
        assertEquals(1, TabManager.getInstance().tabs.size());
        mainMenu();
    }

    /** Clicks (or long-clicks) a menu button and hands the result to the browser. */
    private int act(int button, boolean longPress) {
        TVBrowsingMenuActivity menu = openMenu();
        View view = menu.findViewById(button);
        // A long press reaches a second action on some buttons, such as reload, fullscreen and
        // home.
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
        return backToBrowser(menu);
    }

    @Test
    public void eachActionReachesWhatItNames() {
        PuffinPage page = TabManager.getInstance().getActivePage();
        page.loadUrl("http://a.example/2");
        idle();
        // Back and next move through the page's history between the two URLs loaded in this test.
        assertEquals(1, act(R.id.browsing_menu_btn_back, false));
        assertEquals("http://a.example/", activeUrl());
        assertEquals(2, act(R.id.browsing_menu_btn_next, false));
        assertEquals("http://a.example/2", activeUrl());
        assertEquals(3, act(R.id.browsing_menu_btn_reload, false));
        // Reload loads the current URL again, which is recorded in previousUrl.
        assertEquals("http://a.example/2", page.previousUrl);

        int browseMode = page.browseMode;
        assertEquals(8, act(R.id.browsing_menu_btn_reload, true));
        // Modes 1 and 2 swap, since 3 - 1 = 2 and 3 - 2 = 1. The toast names the new mode, desktop
        // for 2.
        assertEquals(3 - browseMode, page.browseMode);
        assertEquals(browser.getString(R.string.tv_toast_switched_to_browse_mode) + " " + browser.getString(
                page.browseMode == 2 ? R.string.tv_toast_browse_mode_desktop : R.string.tv_toast_browse_mode_mobile),
                ShadowToast.getTextOfLatestToast());
        assertEquals(7, act(R.id.browsing_menu_btn_fullscreen, false));
        // A plain click on fullscreen only shows this toast here, while a long press returns 10
        // and keeps the screen on.
        assertEquals(browser.getString(R.string.tv_toast_no_flash_detected), ShadowToast.getTextOfLatestToast());
        assertEquals(10, act(R.id.browsing_menu_btn_fullscreen, true));
        assertTrue((browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(16, act(R.id.browsing_menu_btn_home, true));
        // A long press on home returns 16 and shows the reconnect toast.
        assertEquals(browser.getString(R.string.reconnect), ShadowToast.getTextOfLatestToast());
        assertEquals(9, act(R.id.browsing_menu_btn_open_keyboard, false));
        // Action 9 raises the soft keyboard.
        assertTrue(shadowOf((InputMethodManager) browser.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        // The mouse-mode button names the mode it switches to.
        assertEquals(12, act(R.id.browsing_menu_btn_mouse_mode, false));
        TextView mode = openMenu().findViewById(R.id.browsing_menu_btn_mouse_mode_label);
        // After the switch, the reopened menu's label reads the mouse-mode title string.
        assertEquals(browser.getString(R.string.tv_browsing_menu_button_title_mouse_mode), mode.getText().toString());
        assertEquals(18, act(R.id.browsing_menu_btn_mouse_mode, true));
        // Only the page's first recorded event is checked, by its leading text; the rest of it is
        // not fixed.
        assertTrue(((ShadowPuffinPage) Shadow.extract(page)).getEvents().get(0).startsWith("mouse 7 "));

        assertEquals(17, act(R.id.browsing_menu_page_url, false));
        // Clicking the URL starts the search screen with the current address as its default.
        Intent search = nextStarted().intent;
        assertEquals(TVSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("http://a.example/2", search.getStringExtra("ExtraDefaultUrl"));
        // The search activity is only created and never finished, so no result goes back to the
        // browser.
        Robolectric.buildActivity(TVSearchActivity.class, search).create();
        assertEquals(6, act(R.id.browsing_menu_btn_search, false));
        assertEquals(TVSearchActivity.class.getName(), nextStarted().intent.getComponent().getClassName());
        assertEquals(5, act(R.id.browsing_menu_btn_home, false));
        // Home returns 5, and the browser starts the main menu, which is consumed here so that
        // nothing is left over.
        mainMenu();
    }

    @Test
    public void bookmarkingThePageAddsItToTheMainMenuAndASecondToggleRemovesIt() {
        // Action 4 toggles the bookmark, and the first time it adds one.
        assertEquals(4, act(R.id.browsing_menu_btn_addbookmark, false));
        assertEquals(browser.getString(R.string.tv_toast_added_to_bookmarks), ShadowToast.getTextOfLatestToast());

        // Opened again from the main menu's bookmarks, the page offers to remove its bookmark.
        TVMainActivity mainMenu = openMainMenu();
        List<Object> bookmarks = bookmarks(mainMenu);
        assertEquals(1, bookmarks.size());
        assertEquals("http://a.example/", ((Site) bookmarks.get(0)).siteUrl);
        // Calls the fragment's click listener directly with only the item, passing the view
        // holders and row as null. This works only while the listener ignores them.
        fragment(mainMenu).getOnItemViewClickedListener().onItemClicked(null, bookmarks.get(0), null, null);
        backToBrowser(mainMenu);
        TVBrowsingMenuActivity menu = openMenu();
        assertEquals(browser.getString(R.string.tv_browsing_menu_button_title_remove_bookmark),
                ((TextView) menu.findViewById(R.id.browsing_menu_btn_addbookmark_label)).getText().toString());
        menu.findViewById(R.id.browsing_menu_btn_addbookmark).performClick();
        // The same action 4 now removes the bookmark.
        assertEquals(4, backToBrowser(menu));
        assertEquals(browser.getString(R.string.tv_toast_removed_from_bookmarks), ShadowToast.getTextOfLatestToast());
        // Whether the bookmark row is gone or just empty, the result is an empty list.
        assertEquals(Collections.emptyList(), bookmarks(openMainMenu()));
    }

    private static TVMainFragment fragment(Activity mainMenu) {
        // The main menu's fragment, which holds the rows and the click listener.
        return (TVMainFragment) mainMenu.getFragmentManager().findFragmentById(R.id.tv_main_fragment);
    }

    /** The main menu, opened with the browsing menu's home button. */
    private TVMainActivity openMainMenu() {
        assertEquals(5, act(R.id.browsing_menu_btn_home, false));
        return mainMenu();
    }

    /** The cards of the main menu's bookmark row. */
    private List<Object> bookmarks(TVMainActivity mainMenu) {
        // Returns the items of the first row whose header is the bookmarks title, as an
        // unmodifiable list, or an empty list when no such row exists.
        ObjectAdapter rows = fragment(mainMenu).getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            if (row.getHeaderItem().getName().equals(browser.getString(R.string.tv_main_header_bookmarks))) {
                return ((ArrayObjectAdapter) row.getAdapter()).unmodifiableList();
            }
        }
        return Collections.emptyList();
    }
}

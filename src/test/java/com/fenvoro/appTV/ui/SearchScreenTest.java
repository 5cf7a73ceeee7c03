/*
 * Drives the search screen end to end under Robolectric. setUp starts the browser in a fresh
 * process, registers canned answers on a local server's suggest and keyword paths, and routes HTTP
 * to that server. Each test opens the screen with open(), types or speaks into its field, and uses
 * await() to wait for rows built from answers that arrive on other threads. pick() then clicks a
 * card, hands the screen's result back to the browser and reads the active tab's URL. Pivot data
 * written through the client's shadow turns keyword suggestions on and chooses the default search
 * engine.
 */
package com.fenvoro.appTV.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.app.view.UrlEditText;
import com.fenvoro.appTV.model.UrlSuggestion;
import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.BrowserStart;
import com.fenvoro.puffinTV.YouTube.R;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.KeywordRelayHandler;
import standin.LocalServer;
import standin.ShadowBrowserClient;
import standin.SuggestHandler;
import unnamed.BusRegistry;
import unnamed.HistoryManager;
import unnamed.SearchSuggestion;
import unnamed.StringHolder;
import unnamed.TabManager;

/**
 * The search / enter-URL screen as the browser opens it: suggestions for a typed query from
 * history, bookmarks, the suggest service and the keyword server, picked and opened in the
 * browser; the server's keywords for an empty query; a typed URL; a spoken query. Then the
 * default search engine chosen from the server's pivot data, and the history behind the
 * suggestions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SearchScreenTest {
    /**
     * A fresh folder for each test holds the site list file given to the server; JUnit deletes it
     * after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * The same map object is handed to the relay handler in setUp, so entries that serverKeywords
     * adds later are visible to it; LinkedHashMap keeps them in the order they were given.
     */
    private final Map<String, String> keywords = new LinkedHashMap<>();
    /**
     * Captured when the test object is built so tearDown can restore the default locale, which the
     * search-engine tests change; otherwise a later test in the same JVM would run in German or
     * Japanese.
     */
    private final Locale locale = Locale.getDefault();
    private LocalServer server;
    private ActivityController<LemonActivity> browserController;
    private LemonActivity browser;
    /**
     * Shadow of the client singleton: tests write its pivotData and fire pivotDataChanged through
     * it.
     */
    private ShadowBrowserClient engine;
    /** The search screen open() opened last. */
    private ActivityController<TVSearchActivity> screenController;

    @Before
    public void setUp() throws IOException {
        // The keyword source and the search screen's launch guard are process singletons; each
        // test is a new process.
        ReflectionHelpers.setStaticField(SearchSuggestion.class, "instance", null);
        ReflectionHelpers.setStaticField(TVSearchActivity.class, "launching", false);
        // start() also drains the main menu's launch, so the next started activity a test reads is
        // one the test itself caused.
        browserController = BrowserStart.start();
        browser = browserController.get();
        engine = Shadow.extract(BrowserClient.getInstance());
        server = new LocalServer(new File(dir.getRoot(), "sitelist.json"));
        // Of these three phrases the tests expect only those that begin with the query: "cat"
        // gives "cat videos" and "catalog", and "cat videos" gives only itself.
        server.handle("/complete/search", new SuggestHandler(Arrays.asList("dog videos", "cat videos", "catalog")));
        server.handle("/chestnut/relay", new KeywordRelayHandler(keywords));
        // From here on the app's HTTP requests reach the handlers registered above.
        server.routeHttp();
    }

    @After
    public void tearDown() {
        // Undoes what setUp and the tests changed: the server, the client shadow's static state,
        // then the default locale.
        server.close();
        ShadowBrowserClient.reset();
        Locale.setDefault(locale);
    }

    /** Runs the main looper until the condition holds (answers come from other threads). */
    private static void await(BooleanSupplier condition) {
        // The limit is wall-clock time because answers come from real threads. idle() runs only
        // what is already due without moving the looper's clock, unlike ServerFixture.await, and
        // the 10 ms sleep gives those threads time to post.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, so the loop ends here.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns the interruption into a test failure instead of looping on.
                throw new AssertionError(e);
            }
        }
    }

    /** The server turns keyword suggestions on, with these keywords and types. */
    private void serverKeywords(String... keywordAndType) {
        // Reads arguments in key, type pairs, so ("news", "gt_skey") puts news with gt_skey; with
        // an odd count the last key has no type and indexing past the end throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keywordAndType.length; i += 2) {
            keywords.put(keywordAndType[i], keywordAndType[i + 1]);
        }
        // Creates the keyword source, which setUp reset to null, before the switch below is turned
        // on.
        SearchSuggestion.getInstance();
        engine.pivotData.put("search_suggestion_enabled", new String[] {"1"});
        // Tells the client its pivot data changed; this is what turns keyword suggestions on.
        engine.pivotDataChanged();
    }

    /**
     * Opens the screen with the remote's Search key (it starts listening) or with the browsing
     * menu's search action, the URL bar (it starts in the text field), and lets it settle.
     */
    private TVSearchActivity open(boolean fromUrlBar) {
        // The URL bar is menu action 6; -1 selects the Search key path.
        return open(fromUrlBar ? 6 : -1);
    }

    /** Opens the screen with the browsing menu's action (6 search, 17 Edit URL), or -1: the Search key. */
    private TVSearchActivity open(int menuAction) {
        // Presses and releases Menu, then answers the menu activity the browser started for
        // result, putting the chosen action in the ResultAction extra as the menu would.
        if (menuAction >= 0) {
            browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            ShadowActivity.IntentForResult menu = shadowOf(browser).getNextStartedActivityForResult();
            shadowOf(browser).receiveResult(menu.intent, Activity.RESULT_OK, new Intent().putExtra("ResultAction", menuAction));
        } else {
            browser.onSearchRequested();
        }
        // A second of looper time lets the browser act on the action and start the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(801, started.requestCode);
        // Robolectric records the start but does not launch the activity, so the screen is built
        // here from the same intent; pick() later returns the screen's result against this intent.
        screenController = Robolectric.buildActivity(TVSearchActivity.class, started.intent).setup();
        TVSearchActivity screen = screenController.get();
        // Another second lets the screen's own startup run, such as listening or focusing the
        // field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    private static TVSearchFragment fragment(Activity screen) {
        // The cast fails with ClassCastException if the screen is not a TVSearchActivity.
        return (TVSearchFragment) ((TVSearchActivity) screen).getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    private static TextView editor(Activity screen) {
        return (TextView) screen.findViewById(R.id.lb_search_text_editor);
    }

    /** Each row's item, as its keyword (a suggestion) or text (a server keyword). */
    private static List<String> rows(Activity screen) {
        List<String> texts = new ArrayList<>();
        ObjectAdapter rows = fragment(screen).getResultsAdapter();
        for (int i = 0; i < rows.size(); i++) {
            // Only the first item of each row is read, so a row with several cards adds a single
            // entry.
            Object item = ((ListRow) rows.get(i)).getAdapter().get(0);
            texts.add(item instanceof UrlSuggestion ? ((UrlSuggestion) item).keyword : item.toString());
        }
        return texts;
    }

    /**
     * Clicks the card that shows text, as the remote's OK does, hands the screen's answer to the
     * browser and returns the URL the browser's tab then loaded.
     */
    private String pick(Activity screen, String text) {
        // Lets pending rows bind to views before the card is searched for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A depth-first search of the whole window for the first TextView with exactly this text;
        // if the text is not shown, find returns null and the next line throws
        // NullPointerException.
        View card = find(screen.getWindow().getDecorView(), text);
        // The text view itself has no click listener, so the loop climbs to the nearest ancestor
        // that does, which is the card.
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
        // Clicking a card finishes the screen with a result; Robolectric does not deliver it, so
        // the next line hands it to the browser.
        assertTrue(screen.isFinishing());
        shadowOf(browser).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return TabManager.getInstance().getActiveTabUrl();
    }

    private static View find(View view, String text) {
        // contentEquals compares characters only, so styled text still matches plain text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int historyCount() {
        // try-with-resources closes the cursor after it is counted.
        try (Cursor histories = HistoryManager.queryHistories(0)) {
            return histories.getCount();
        }
    }

    @Test
    public void typedQueryShowsHistoryBookmarksAndServerSuggestionsAndPickingOneOpensIt() {
        // Visiting a page records it in history. Waiting for the count means the visit is already
        // stored when the query runs.
        browser.browserDelegate.openInNewTab("http://pets.example/cats");
        await(() -> historyCount() == 1);
        // commit() writes synchronously, so the bookmark is stored before the screen opens; the
        // title and URL keys carry the index 1, matching a count of 1.
        PreferenceManager.getDefaultSharedPreferences(browser).edit()
                .putInt("PuffinTV_TmpBookmark_Count", 1)
                .putString("PuffinTV_TmpBookmark_Title_1", "Cat club")
                .putString("PuffinTV_TmpBookmark_Url_1", "http://club.example/").commit();
        // Both keywords have type gt_skey; of the two, only "cat toys" shows for "cat".
        serverKeywords("cat toys", "gt_skey", "dog food", "gt_skey");

        Activity screen = open(true);
        editor(screen).setText("cat");
        // The typed query, the bookmark, the visited page (titled by its host), the suggest
        // service's phrases and the server's keyword.
        List<String> expected = Arrays.asList("cat", "Cat club", "pets.example", "cat videos", "catalog", "cat toys");
        await(() -> rows(screen).equals(expected));
        // Picking the bookmark opens its URL, not a search for its title.
        assertEquals("http://club.example/", pick(screen, "Cat club"));
    }

    @Test
    public void emptyQueryShowsTheServerKeywords() {
        // Three keywords of three types, but only two appear for an empty query: "news", the
        // gt_skey entry, is left out.
        serverKeywords("news", "gt_skey", "funny cats", "gt_video", "top singer", "twt_top_follower");
        // Waits until the keyword source holds the two shown keywords, so the rows can be checked
        // once, without waiting.
        await(() -> SearchSuggestion.getInstance().getKeywords().size() == 2);

        Activity screen = open(true);
        assertEquals(Arrays.asList("funny cats", "top singer"), rows(screen));
    }

    @Test
    public void typedUrlOpens() {
        Activity screen = open(true);
        editor(screen).setText("http://typed.example/page");
        // A typed URL gives a single row, and picking it loads the URL as typed rather than a
        // search for it.
        await(() -> rows(screen).size() == 1);
        assertEquals("http://typed.example/page", pick(screen, "http://typed.example/page"));
    }

    @Test
    public void spokenQueryFillsTheField() {
        // The Search key path makes the screen start speech recognition for result.
        Activity screen = open(false);
        ShadowActivity.IntentForResult listening = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listening.intent.getAction());

        // Of the recognizer's two candidates, only the first, "cat videos", goes into the field.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("cat videos", "cab videos")));
        shadowOf(screen).receiveResult(listening.intent, Activity.RESULT_OK, heard);
        assertEquals("cat videos", editor(screen).getText().toString());
        // The typed row, then the suggest service's.
        await(() -> rows(screen).equals(Arrays.asList("cat videos", "cat videos")));
    }

    @Test
    public void editUrlStartsWithThePageUrlInTheField() {
        browser.browserDelegate.openInNewTab("http://pets.example/cats");
        // A single idle is enough here because only the tab's URL matters, not its history entry.
        shadowOf(Looper.getMainLooper()).idle();

        // Menu action 17 is Edit URL.
        Activity screen = open(17);
        assertEquals("http://pets.example/cats", editor(screen).getText().toString());
        // Drains every activity the screen started; none may be the recognizer, since Edit URL
        // starts in the text field.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertNotEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
        }
        // The only row is the page URL taken from the field.
        assertEquals(Arrays.asList("http://pets.example/cats"), rows(screen));
    }

    @Test
    public void locationUpdatesStopWhileTheAppIsAwayFromTheScreenAndStartOnItsReturn() {
        // The browser pauses as the screen comes up over it and stops once the screen is resumed.
        browserController.pause();
        open(true);
        browserController.stop();
        // Home: the screen is paused, then stopped, and the app is in the background.
        screenController.pause().stop();
        // Location stays off while both activities are stopped, and comes back on as soon as the
        // screen resumes, with the browser still stopped.
        assertFalse(BrowserClient.getInstance().locationEnabled);
        screenController.start().resume();
        assertTrue(BrowserClient.getInstance().locationEnabled);
    }

    /** Hears the URLs the URL field sends the browser. */
    static final class UrlWatcher {
        final List<String> urls = new ArrayList<>();

        @Subscribe
        public void onUrl(StringHolder url) {
            urls.add(url.value);
        }
    }

    @Test
    public void enterInTheUrlFieldTakesTheHighlightedRowOfTheListItShows() {
        // Neither type is gt_skey, so both keywords show, as in emptyQueryShowsTheServerKeywords.
        serverKeywords("funny cats", "gt_video", "top singer", "twt_top_follower");
        await(() -> SearchSuggestion.getInstance().getKeywords().size() == 2);
        // The field is built directly on the browser, outside the search screen, with no attribute
        // set.
        UrlEditText field = new UrlEditText(browser, null);
        // Adding it to the browser's content view is what puts it on screen.
        browser.addContentView(field, new ViewGroup.LayoutParams(400, 60));
        shadowOf(Looper.getMainLooper()).idle();
        // Empty, the field lists the server's keywords, from when it is on screen.
        assertTrue(field.isPopupShowing());

        UrlWatcher watcher = new UrlWatcher();
        BusRegistry.register(watcher);
        // Highlights the second row, which the assertion below shows is "top singer".
        field.setListSelection(1);
        // Enter goes straight to onKeyUp rather than through dispatch. The watcher is unregistered
        // right after, so only what Enter posted is counted.
        field.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        BusRegistry.unregister(watcher);
        assertEquals(Arrays.asList("top singer"), watcher.urls);
    }

    /** Search engines as the server lists them: one per locale, and one for any locale. */
    private void serverEngines(String... engines) {
        // Each entry is a tab-separated list of key=value pairs. Each call replaces the whole
        // list, and the idle lets the engine choice settle before searchUrl() reads it.
        engine.pivotData.put("search_engines", engines);
        engine.pivotDataChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String searchUrl() {
        // Returns null while no engine has been chosen.
        return PreferenceManager.getDefaultSharedPreferences(browser).getString("default_search_engine_url", null);
    }

    @Test
    public void theDefaultSearchEngineFollowsTheLocaleAndTurnsAQueryIntoItsSearchUrl() {
        Locale.setDefault(Locale.GERMANY);
        serverEngines("id=web\tname=Web\turl=http://web.example/?q={keywords}",
                "id=suche\tname=Suche\turl=http://suche.example/?q={keywords}&hl={language}-{country}\tlocale=de-de",
                "id=fr\tname=Recherche\turl=http://recherche.example/?q={keywords}\tlocale=fr-fr");
        // With Germany as the default locale, the de-de engine is chosen over the one with no
        // locale. {language} and {country} are filled in lowercase when the engine is chosen (de
        // and DE give hl=de-de), while {keywords} is left for the query.
        assertEquals("http://suche.example/?q={keywords}&hl=de-de", searchUrl());

        Activity screen = open(true);
        editor(screen).setText("katzen");
        await(() -> rows(screen).size() == 1);
        // Picking the typed row puts "katzen" in place of {keywords}.
        assertEquals("http://suche.example/?q=katzen&hl=de-de", pick(screen, "katzen"));
    }

    @Test
    public void anEngineOfTheSameLanguageServesAnotherCountry() {
        Locale.setDefault(new Locale("de", "AT"));
        serverEngines("id=web\tname=Web\turl=http://web.example/?q={keywords}",
                "id=suche\tname=Suche\turl=http://suche.example/?q={keywords}&gl={country}\tlocale=de-de");
        // No engine is listed for de-AT, so the de-de engine is chosen for its language, and
        // {country} comes from the device's country, AT giving gl=at, not from the engine's
        // locale.
        assertEquals("http://suche.example/?q={keywords}&gl=at", searchUrl());
    }

    @Test
    public void anEngineListWithNoneForTheLocaleKeepsTheSearchUrl() {
        Locale.setDefault(Locale.JAPAN);
        serverEngines("id=web\tname=Web\turl=http://web.example/?q={keywords}");
        // The first list holds only the engine with no locale and sets its URL. The second holds
        // only a fr-fr engine, which fits neither ja nor JP, so the stored URL stays as the first
        // list left it.
        serverEngines("id=fr\tname=Recherche\turl=http://recherche.example/?q={keywords}\tlocale=fr-fr");
        assertEquals("http://web.example/?q={keywords}", searchUrl());
    }

    @Test
    public void visitedPagesAreRecordedAndClearedHistoryIsGone() {
        browser.browserDelegate.openInNewTab("http://one.example/");
        await(() -> historyCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // trimHistory() removes the visit just recorded, taking the count from 1 to 0.
        HistoryManager.trimHistory();
        assertEquals(0, historyCount());
    }
}

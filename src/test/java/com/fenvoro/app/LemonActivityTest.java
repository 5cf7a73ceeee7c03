/*
 * Robolectric tests that drive LemonActivity end to end through BrowserStart. Each test begins
 * with BrowserStart.newProcess and opens the activity with an intent. It then acts through key
 * events, dialogs, new intents or the engine shadow, and checks tabs, preferences, files and
 * started activities. idle() flushes the main-thread work queued by each action, and tearDown
 * resets ShadowBrowserClient between tests.
 */
package com.fenvoro.app;

import static com.fenvoro.lemonade.BrowserStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoro.appTV.ui.TVBrowsingMenuActivity;
import com.fenvoro.appTV.ui.TVMainActivity;
import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.BrowserStart;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowBrowserClient;
import standin.ShadowPuffinPage;
import unnamed.HistoryManager;
import unnamed.TabManager;

/**
 * The app as LemonActivity starts it: the TV browser screen on the engine stand-in, URLs from
 * VIEW intents, the feature scheme, navigation from the browsing menu, history, new windows and
 * exiting.
 */
@RunWith(RobolectricTestRunner.class)
public class LemonActivityTest {
    /**
     * Shared URL for tests that only need a page to open; its host is what the tab title and the
     * menu show.
     */
    private static final String NEWS = "https://www.example.com/news";

    /**
     * Set by start(), so that tests can deliver new intents to the running activity, recreate it
     * or destroy it.
     */
    private ActivityController<LemonActivity> controller;

    @Before
    public void setUp() {
        BrowserStart.newProcess();
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failing one, so the next test starts with a reset
        // ShadowBrowserClient.
        ShadowBrowserClient.reset();
    }

    /**
     * Keeps the controller for later lifecycle steps and returns the created activity.
     */
    private LemonActivity start(Intent intent) {
        controller = BrowserStart.open(intent);
        return controller.get();
    }

    private LemonActivity startOn(String url) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Sends a down event and then an up event, as a real key press would, then runs the work they
     * posted on the main looper.
     */
    private static void pressKey(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private static PuffinPage activePage() {
        return TabManager.getInstance().getActivePage();
    }

    @Test
    public void startsOnTheTvScreenConnectsAndOpensTheMainMenu() {
        LemonActivity activity = start(new Intent(Intent.ACTION_MAIN));

        assertNotNull(activity.findViewById(R.id.overscan_fix_container));
        assertTrue(BrowserClient.getInstance().isConnected());
        assertEquals(View.GONE, activity.findViewById(R.id.connection_progress_bar).getVisibility());
        // The home tab shows the homepage; on it, once connected, the main menu opens.
        assertEquals("about:blank", TabManager.getInstance().getActiveTabUrl());
        // getNextStartedActivityForResult takes the oldest recorded start-for-result, so this
        // reads the main menu launch made at startup.
        assertEquals(TVMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The hidden server setting: the seventh tap on the connection alert asks for the server. */
    @Test
    public void sevenTapsOnTheConnectionAlertSetTheServer() {
        LemonActivity activity = start(new Intent(Intent.ACTION_MAIN));
        View alert = activity.findViewById(R.id.no_connection_alert_img);
        // Six taps must leave no dialog yet, which shows that the count reaches exactly seven.
        for (int tap = 1; tap <= 6; tap++) {
            alert.performClick();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        alert.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter RBS ip", shadowOf(ask).getMessage().toString());
        ((EditText) shadowOf(ask).getView()).setText("127.0.0.1");
        // Confirming saves the entered value under "server" and finishes the activity, as the last
        // two asserts check.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(activity).getString("server", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aViewIntentOpensItsUrlInATabAndTheMenuShowsIt() {
        LemonActivity activity = startOn(NEWS);

        // Two tabs: the home tab at position 0 and a tab for the intent's URL, which becomes
        // active.
        assertEquals(2, TabManager.getInstance().tabs.size());
        assertEquals(1, TabManager.getInstance().getActiveTabPosition());
        assertEquals(NEWS, TabManager.getInstance().getActiveTabUrl());
        assertEquals("www.example.com", TabManager.getInstance().getActiveTabTitle());
        // With a page URL given, no main menu starts, unlike a plain MAIN start.
        assertNull(shadowOf(activity).getNextStartedActivity());

        pressKey(activity, KeyEvent.KEYCODE_MENU);
        Intent menuIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The menu activity is built from the intent that LemonActivity sent, so its title and URL
        // fields show what the activity passed along.
        TVBrowsingMenuActivity menu = Robolectric.buildActivity(TVBrowsingMenuActivity.class, menuIntent).setup().get();
        assertEquals("www.example.com",
                ((TextView) menu.findViewById(R.id.browsing_menu_page_title)).getText().toString());
        assertEquals(NEWS, ((TextView) menu.findViewById(R.id.browsing_menu_page_url)).getText().toString());
        // No licence server answers: the app goes on, marked unlicensed.
        assertEquals("TV Browser 1.0(P)", ((TextView) menu.findViewById(R.id.version_text)).getText().toString());
    }

    @Test
    public void featureSchemeHostsSaveTheLogResetOrOpenTheMainMenu() throws Exception {
        LemonActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Consumes the startup menu launch, so the last check sees only the menu opened by the
        // feature intent.
        shadowOf(activity).getNextStartedActivityForResult();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("server", "127.0.0.1").commit();
        File support = new File(LemonUtilities.getDataDir() + File.separator + "app_support");
        support.mkdirs();
        // Two files in app_support: reset must delete cache.bin but keep puffin_id.
        assertTrue(new File(support, "puffin_id").createNewFile());
        assertTrue(new File(support, "cache.bin").createNewFile());

        // newIntent hands the feature URL to the running activity. Reset clears the server
        // preference to an empty string rather than removing it, so getString does not fall back
        // to the null default.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("puffin-feature://reset")));
        idle();
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("server", null));
        assertTrue(new File(support, "puffin_id").exists());
        assertFalse(new File(support, "cache.bin").exists());
        assertEquals("Cached GD/RBS data cleared successfully",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The permission is granted before save_log so the log can go to external storage. The
        // test then polls with waitFor, rather than relying on idle(), until puffin.log has
        // content.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("puffin-feature://save_log")));
        final File log = new File(Environment.getExternalStorageDirectory(), "puffin.log");
        BrowserStart.waitFor(() -> log.length() > 0);

        // Cleared so the menu host can open TVMainActivity again, since startup already launched
        // it once.
        TVMainActivity.resetLaunchGuard();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("puffin-feature://menu")));
        idle();
        assertEquals(TVMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** A single back on a page opens the browsing menu; its back button goes back on the page. */
    @Test
    public void backOpensTheMenuWhoseBackReachesThePage() {
        LemonActivity activity = startOn("https://a.example/");
        activePage().loadUrl("https://b.example/");
        idle();

        pressKey(activity, KeyEvent.KEYCODE_BACK);
        // Advances the looper by 500 ms so that any delayed back handling runs before the menu
        // request is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowActivity.IntentForResult menu = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 12 marks the browsing menu. ResultAction 1 in the reply is the menu's back
        // action, which returns the page from b to a.
        assertEquals(12, menu.requestCode);
        shadowOf(activity).receiveResult(menu.intent, Activity.RESULT_OK, new Intent().putExtra("ResultAction", 1));
        idle();
        assertEquals("https://a.example/", activePage().url);
    }

    /** Holding back goes back on the page once; letting go of it neither goes back again nor opens the menu. */
    @Test
    public void heldBackGoesBackOnce() {
        LemonActivity activity = startOn("https://a.example/");
        activePage().loadUrl("https://b.example/");
        idle();

        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(down);
        // Builds a repeat of the same down event 500 ms later, with repeat count 1 and
        // FLAG_LONG_PRESS, as the system sends while a key is held.
        activity.dispatchKeyEvent(KeyEvent.changeFlags(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 500, 1),
                KeyEvent.FLAG_LONG_PRESS));
        // The up event is made from the original down event, so it keeps the same down time.
        activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("https://a.example/", activePage().url);
        // No menu request was started, so the long press replaced the short-press menu behaviour.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aStartedPageIsRecordedInHistory() throws Exception {
        startOn(NEWS);

        // Polls with waitFor until the first row of queryHistories(0) holds NEWS;
        // try-with-resources closes each cursor it opens.
        BrowserStart.waitFor(() -> {
            try (Cursor history = HistoryManager.queryHistories(0)) {
                return history.moveToFirst() && NEWS.equals(history.getString(history.getColumnIndexOrThrow("url")));
            }
        });
    }

    @Test
    public void aNewWindowIsAdoptedOrDiscardedAsTheUserAnswers() {
        startOn(NEWS);
        // The page's shadow lets the test simulate the page asking for a new window.
        ShadowPuffinPage opener = Shadow.extract(activePage());

        PuffinPage kept = opener.openWindow("https://popup.example/");
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open new tab", shadowOf(ask).getTitle().toString());
        // Accepting adds the popup as a third tab and makes it active.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, TabManager.getInstance().tabs.size());
        assertEquals(kept, activePage());

        PuffinPage dropped = opener.openWindow("https://ads.example/");
        idle();
        // Declining must also release the page, which the zero mNativeClass below shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, TabManager.getInstance().tabs.size());
        assertNull(TabManager.getInstance().findTab(dropped));
        assertEquals(0, dropped.mNativeClass);
    }

    /** The search engine managers still hear the server's engines once the activity was recreated. */
    @Test
    public void serverSearchEnginesStillArriveAfterTheActivityIsRecreated() {
        start(new Intent(Intent.ACTION_MAIN));
        // recreate() destroys and rebuilds the activity, so the check below covers listeners that
        // belong to the new instance.
        controller.recreate();
        ShadowBrowserClient engine = Shadow.extract(BrowserClient.getInstance());
        // One tab-separated engine entry; pivotDataChanged then notifies listeners as a server
        // update would.
        engine.pivotData.put("search_engines", new String[] {"id=web\tname=Web\turl=http://web.example/?q={keywords}"});
        engine.pivotDataChanged();
        idle();
        assertEquals("http://web.example/?q={keywords}", PreferenceManager.getDefaultSharedPreferences(controller.get())
                .getString("default_search_engine_url", null));
    }

    @Test
    public void doubleBackOnTheHomeTabExits() {
        LemonActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        pressKey(activity, KeyEvent.KEYCODE_BACK);
        // The first BACK on the home tab only warns with a toast; the second one finishes the
        // activity.
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressKey(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());

        // The process stays: the next start finds the client connected and opens the menu again.
        controller.pause().stop().destroy();
        TVMainActivity.resetLaunchGuard(); // as the first menu's creation would
        LemonActivity again = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(TVMainActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}

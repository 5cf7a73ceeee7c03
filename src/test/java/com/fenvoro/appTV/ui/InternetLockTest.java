/*
 * Drives the main menu's Internet Lock flows end to end, with the browser host, the menu and each
 * screen it opens built one after another. Every test opens the menu from the host, clicks a card,
 * then checks the started screen's class and request code in next(). It fills in passcode screens
 * and hands each finished screen's result back to the menu with back(). Lock state lives in static
 * InternetLock calls shared by the test and the screens, so setUp clears it before each test. The
 * last test checks the home-screen channel's preview programs against the bookmarks and the lock.
 */
package com.fenvoro.appTV.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowBrowserClient;
import standin.TvProviderStandIn;
import unnamed.InternetLock;
import unnamed.SettingsFragment;

/**
 * Internet Lock from the main menu: setting, asking for, changing and removing the passcode; the
 * Ad Blocker and Overscan Fix settings; the home-screen channel following the bookmarks and the
 * lock.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetLockTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ServerFixture fixture;
    private ActivityController<TVMainActivity> menuController;
    private TVMainActivity menu;

    @Before
    public void setUp() throws IOException {
        fixture = new ServerFixture(dir.getRoot());
        // The activity manager is given one running task, with the host on top, for any code that
        // asks which activity is in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(fixture.host, fixture.host.getClass());
        shadowOf((ActivityManager) fixture.host.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // The lock's usage time and the launch guard are process state; each test is a new start.
        InternetLock.resetUsage();
        // Written by reflection because the test can't reach this static flag otherwise; a true
        // value left over from an earlier test would carry into this one.
        ReflectionHelpers.setStaticField(TVEnterPasscodeActivity.class, "passcodeLaunching", false);
        TVMainActivity.resetLaunchGuard();
    }

    @After
    public void tearDown() {
        // Closes the server fixture after every test, including failed ones.
        fixture.close();
    }

    private void openMenu() {
        TVMainActivity.launch(fixture.host);
        showMenu();
    }

    /** Builds the main menu the browser started. */
    private void showMenu() {
        // getNextStartedActivityForResult removes the intent it returns, so each call needs its
        // own launch; with none pending it returns null and reading .intent throws.
        menuController = Robolectric.buildActivity(TVMainActivity.class,
                shadowOf(fixture.host).getNextStartedActivityForResult().intent).setup();
        menu = menuController.get();
    }

    private TVMainFragment fragment() {
        return (TVMainFragment) menu.getFragmentManager().findFragmentById(R.id.tv_main_fragment);
    }

    /**
     * Returns an empty list when no row carries the Settings header, so contains() checks are then
     * simply false.
     */
    private List<Object> settingsCards() {
        for (int i = 0; i < fragment().getAdapter().size(); i++) {
            ListRow row = (ListRow) fragment().getAdapter().get(i);
            if (row.getHeaderItem().getName().equals(menu.getString(R.string.tv_main_header_settings))) {
                return ((ArrayObjectAdapter) row.getAdapter()).unmodifiableList();
            }
        }
        return Collections.emptyList();
    }

    /** Starts the screen the menu asked for, after checking its request code. */
    private <T extends Activity> T next(Class<T> type, int requestCode) {
        // Runs main-looper tasks due within one second of looper time first, so a start the menu
        // queued on the looper is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands a finished screen's result back to the menu. */
    private void back(Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(menu).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** Opens a setting card's screen and picks the row at index (0 on / change, 1 off). */
    private TVSettingsActivity pickSetting(String card, int requestCode, int index) {
        fragment().getOnItemViewClickedListener().onItemClicked(null, card, null, null);
        TVSettingsActivity settings = next(TVSettingsActivity.class, requestCode);
        SettingsFragment screen = (SettingsFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        screen.getActionItemView(index).performClick();
        return settings;
    }

    /**
     * Every code is set into the same field in turn; the tests rely on the screen acting on each
     * entry, and they assert the prompt or lock state after each group.
     */
    private static void type(Activity screen, String... codes) {
        for (String code : codes) {
            ((EditText) screen.findViewById(R.id.tv_enter_passcode_passcode_text_control)).setText(code);
        }
    }

    private static String prompt(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_enter_passcode_prompt_text_view)).getText().toString();
    }

    @Test
    public void settingAPasscodeAsksForItTwiceAndAgainOnAMismatch() {
        openMenu();
        // Row 0 of the Internet Lock settings turns it on; the settings screen's result must reach
        // the menu before the menu opens the passcode screen.
        back(pickSetting("Internet Lock", 602, 0));
        TVEnterPasscodeActivity passcode = next(TVEnterPasscodeActivity.class, 403);
        assertEquals(menu.getString(R.string.tv_enter_passcode_prompt_for_change), prompt(passcode));
        // A first entry and a different second one: the prompt switches to the mismatch text, and
        // no passcode is saved.
        type(passcode, "1234", "9999");
        assertEquals(menu.getString(R.string.tv_enter_passcode_prompt_for_change_after_mismatch), prompt(passcode));
        assertFalse(InternetLock.hasPasscode());
        // Two equal entries save the passcode; the Lock Now card shows only after the result is
        // handed back.
        type(passcode, "1234", "1234");
        assertTrue(InternetLock.checkPasscode("1234"));
        back(passcode);
        assertTrue(settingsCards().contains("Lock Now"));
    }

    @Test
    public void afterIdleTimeTheBrowserAsksForThePasscodeAndRefusesAWrongOne() {
        // The menu the browser opened at its start was left.
        ServerFixture.await(() -> shadowOf(fixture.host).getNextStartedActivityForResult() != null);
        TVMainActivity.resetLaunchGuard();
        InternetLock.setPasscode("1234");
        // After this call the lock is due, which the next assert confirms before the host is
        // resumed.
        InternetLock.recordUsage(-3000);
        assertTrue(InternetLock.isLocked());
        // The browser comes back after the idle time: it opens the main menu, which asks first.
        fixture.hostController.pause().resume();
        // peek leaves the intent in place, so showMenu can still take it.
        ServerFixture.await(() -> shadowOf(fixture.host).peekNextStartedActivityForResult() != null);
        showMenu();
        TVEnterPasscodeActivity passcode = next(TVEnterPasscodeActivity.class, 401);
        type(passcode, "4321");
        // A wrong code keeps the screen open and switches to the error prompt.
        assertEquals(menu.getString(R.string.tv_enter_passcode_prompt_for_use_after_error), prompt(passcode));
        // A back press doesn't close the lock screen; only the right code ends it with RESULT_OK.
        passcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(passcode.isFinishing());
        type(passcode, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(passcode).getResultCode());
        assertFalse(InternetLock.isLocked());
    }

    /** A passcode set earlier, with the app in use since. */
    private static void givenPasscode(String code) {
        InternetLock.setPasscode(code);
        // Recording use now keeps the lock from being due, so opening the menu leads straight to
        // the settings card, as the 602 request code shows.
        InternetLock.markUsed();
    }

    @Test
    public void changingThePasscodeAsksForTheOldOneFirst() {
        givenPasscode("1234");
        openMenu();
        back(pickSetting("Internet Lock", 602, 0));
        TVEnterPasscodeActivity passcode = next(TVEnterPasscodeActivity.class, 403);
        type(passcode, "5678");
        assertEquals(menu.getString(R.string.tv_enter_passcode_prompt_for_use_after_error), prompt(passcode));
        // The old code first, then the new one twice; the screen finishes only after the second
        // equal entry.
        type(passcode, "1234", "5678", "5678");
        assertTrue(passcode.isFinishing());
        assertTrue(InternetLock.checkPasscode("5678"));
    }

    @Test
    public void removingThePasscodeAsksForItFirst() {
        givenPasscode("1234");
        openMenu();
        back(pickSetting("Internet Lock", 602, 1));
        TVEnterPasscodeActivity passcode = next(TVEnterPasscodeActivity.class, 402);
        // A wrong code leaves the passcode in place.
        type(passcode, "0000");
        assertTrue(InternetLock.hasPasscode());
        type(passcode, "1234");
        // The passcode is gone and the Lock Now card is dropped only once the menu has the
        // screen's result.
        back(passcode);
        assertFalse(InternetLock.hasPasscode());
        assertFalse(settingsCards().contains("Lock Now"));
    }

    @Test
    public void adBlockerSettingReachesTheEngine() {
        openMenu();
        TVSettingsActivity settings = pickSetting("Ad Blocker", 603, 0);
        assertTrue(settings.isFinishing());
        // Reads the settings map kept by the shadow of the BrowserClient singleton; row 0 must
        // have set "AdBlocker" to TRUE.
        ShadowBrowserClient engine = Shadow.extract(BrowserClient.getInstance());
        assertEquals(Boolean.TRUE, engine.settings.get("AdBlocker"));
    }

    @Test
    public void overscanFixSettingGivesTheBrowserViewMargins() {
        openMenu();
        assertTrue(pickSetting("Overscan Fix", 601, 0).isFinishing());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)
                fixture.host.findViewById(R.id.overscan_fix_container).getLayoutParams();
        float density = fixture.host.getResources().getDisplayMetrics().density;
        // The margins are 48 and 27 scaled by density and truncated by the int cast; at a density
        // of 1.5 that gives 72 left and 40 bottom, since 40.5 drops to 40.
        assertEquals((int) (48 * density), margins.leftMargin);
        assertEquals((int) (27 * density), margins.bottomMargin);
    }

    private List<String> programs() {
        List<String> titles = new ArrayList<>();
        // Titles come in cursor order; the try-with-resources closes the cursor even when an
        // assert fails.
        try (Cursor c = menu.getContentResolver().query(TvContract.PreviewPrograms.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndex(TvContract.PreviewPrograms.COLUMN_TITLE)));
            }
        }
        return titles;
    }

    @Test
    public void homeScreenChannelShowsTheBookmarksUntilALockIsSet() {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = TvContract.AUTHORITY;
        // Registering the provider under TvContract.AUTHORITY sends this test's TvContract queries
        // to TvProviderStandIn.
        Robolectric.buildContentProvider(TvProviderStandIn.class).create(provider);
        shadowOf(fixture.host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_TV, true);
        // Two bookmarks, the second with an empty title and URL; only "News" may become a program.
        PreferenceManager.getDefaultSharedPreferences(fixture.host).edit()
                .putInt("PuffinTV_TmpBookmark_Count", 2)
                .putString("PuffinTV_TmpBookmark_Title_1", "News").putString("PuffinTV_TmpBookmark_Url_1", "http://news.example/")
                .putString("PuffinTV_TmpBookmark_Title_2", "").putString("PuffinTV_TmpBookmark_Url_2", "")
                .commit();
        openMenu();
        // Pausing the menu is the step this test takes before reading the channel, which it
        // expects to exist by then.
        menuController.pause();
        try (Cursor c = menu.getContentResolver().query(TvContract.Channels.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(TvContract.Channels.TYPE_PREVIEW, c.getString(c.getColumnIndex(TvContract.Channels.COLUMN_TYPE)));
        }
        assertEquals(Collections.singletonList("News"), programs());

        InternetLock.setPasscode("1234");
        // Setting a passcode empties the channel's programs, and clearing it brings the bookmark
        // back, with no menu step in between.
        assertEquals(Collections.emptyList(), programs());
        InternetLock.clearPasscode();
        assertEquals(Collections.singletonList("News"), programs());
    }
}

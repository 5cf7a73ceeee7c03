/*
 * Sends remote-control keys to a browser activity and checks what reaches the page. It covers
 * cursor moves and edge drags from a held D-pad, OK clicks, the "scroll", "key" and menu-chosen
 * modes, media keys, colour keys and a shake. Every test starts a fresh process in setUp, opens
 * one page through start, which empties that page's event log, and resets ShadowBrowserClient
 * afterwards. press and release leave the looper alone, so a key can stay held while idleFor
 * advances time; click pairs them and then idles.
 */
package unnamed;

import static com.fenvoro.lemonade.BrowserStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.appTV.ui.TVMainActivity;
import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.BrowserStart;
import com.fenvoro.lemonade.PuffinMediaPlayer;
import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.puffinTV.YouTube.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.ShadowBrowserClient;
import standin.ShadowPuffinPage;

/**
 * The TV remote on a page, as LemonActivity hands its keys to LemonTVController: the D-pad
 * cursor, OK, the scroll and key modes, media and colour keys. What reaches the page is read from
 * the engine stand-in's event log.
 */
@RunWith(RobolectricTestRunner.class)
// The repeat tick reads the clock; instrumented, it reads the looper's clock.
@Config(instrumentedPackages = {"unnamed.MousePadScrollRunnable"})
public class RemoteControlTest {
    private LemonActivity activity;
    private PuffinPage page;

    private void start(Intent intent) {
        // The activity from open is where every key below is dispatched.
        activity = BrowserStart.open(intent).get();
        page = TabManager.getInstance().getActivePage();
        events().clear();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> events() {
        ShadowPuffinPage shadow = Shadow.extract(page);
        return shadow.getEvents();
    }

    /** The events of one kind ("mouse 6", "touch 0", "key"...), in order. */
    private List<String> events(String prefix) {
        List<String> found = new ArrayList<>();
        for (String event : events()) {
            // A prefix matches only as whole leading words or as the entire event. So "touch"
            // finds "touch 0 ...", "touch 2" does not find "touch 20 ...", and "click" finds a
            // bare "click".
            if (event.startsWith(prefix + " ") || event.equals(prefix)) {
                found.add(event);
            }
        }
        return found;
    }

    private void press(int keyCode) {
        // No repeat events are sent; the tests need movement to keep coming while the key is only
        // held down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void release(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void click(int keyCode) {
        press(keyCode);
        release(keyCode);
        idle();
    }

    private static void click(Dialog dialog, int keyCode) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private static Rect cursor() {
        return PuffinPage.getContainerView().getMousePadView().getMouseCursorRect();
    }

    @Before
    public void setUp() {
        BrowserStart.newProcess();
    }

    @After
    public void tearDown() {
        ShadowBrowserClient.reset();
    }

    @Test
    public void heldDpadMovesTheCursorFasterAndScrollsAtTheEdge() {
        start(view("http://pages.test/long"));
        int x0 = cursor().left;

        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        idleFor(100);
        int firstStep = cursor().left - x0;
        idleFor(300);
        int x1 = cursor().left;
        idleFor(100);
        int laterStep = cursor().left - x1;
        assertTrue(firstStep > 0);
        // The step over the first 100 ms is compared with the step over 100 ms taken after a
        // further 300. If the first step is 5, the later one must be more than 10.
        assertTrue("accelerates: " + firstStep + " then " + laterStep, laterStep > 2 * firstStep);
        assertFalse(events("mouse 6").isEmpty());
        // While the cursor can still move, no touch events reach the page.
        assertTrue(events("touch").isEmpty());

        // Held on, the cursor stops at the right edge and the rest becomes a drag of the page.
        idleFor(1000);
        MousePadView pad = PuffinPage.getContainerView().getMousePadView();
        // At the edge, the cursor's right side sits one padding beyond the pad's width.
        assertEquals(pad.getWidth() + pad.getMouseCursorPadding(), cursor().right);
        // The first touch event starts with "touch 0", and more than one "touch 2" follows while
        // the key is held.
        assertEquals("touch 0", events("touch").get(0).substring(0, 7));
        assertTrue(events("touch 2").size() > 1);

        release(KeyEvent.KEYCODE_DPAD_RIGHT);
        idleFor(100);
        List<String> touches = events("touch");
        // After release, the last touch event starts with "touch 1", closing the drag that "touch
        // 0" opened.
        assertTrue(touches.get(touches.size() - 1).startsWith("touch 1"));
    }

    @Test
    public void okClicksAtTheCursor() {
        start(view("http://pages.test/form"));
        Rect at = cursor();
        int padding = PuffinPage.getContainerView().getMousePadView().getMouseCursorPadding();

        click(KeyEvent.KEYCODE_DPAD_CENTER);

        List<String> events = events();
        // OK logs "click" and then "mouse 1" as the page's last two events, the latter at the
        // cursor's top-left plus the padding.
        assertEquals("click", events.get(events.size() - 2));
        assertTrue(events.get(events.size() - 1).startsWith("mouse 1 "));
        assertTrue(events.get(events.size() - 1).endsWith(" " + (at.left + padding) + " " + (at.top + padding)));
    }

    /** The NATIVE_CONTROL_MODE extra "scroll": the D-pad drags the page by fixed steps. */
    @Test
    public void scrollModeDragsByFixedSteps() {
        start(view("http://pages.test/list").putExtra("NATIVE_CONTROL_MODE", "scroll"));

        press(KeyEvent.KEYCODE_DPAD_DOWN);
        idleFor(100);
        release(KeyEvent.KEYCODE_DPAD_DOWN);
        idleFor(100);
        List<String> moves = events("touch 2");
        // One held DOWN gives one "touch 0" and several "touch 2" moves. The second move's y is 90
        // less than the first's, the fixed step.
        assertTrue(events("touch 0").size() == 1 && moves.size() > 2);
        assertEquals(-90, y(moves.get(1)) - y(moves.get(0)));
    }

    /** The NATIVE_CONTROL_MODE extra "key": the D-pad, OK and media keys go to the page as keys. */
    @Test
    public void keyModeSendsKeys() {
        start(view("http://pages.test/list").putExtra("NATIVE_CONTROL_MODE", "key"));

        click(KeyEvent.KEYCODE_DPAD_LEFT);
        click(KeyEvent.KEYCODE_DPAD_CENTER);
        click(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Each key gives a "key 0" and a "key 1" event carrying its code. 21 is KEYCODE_DPAD_LEFT,
        // OK arrives as 66 (KEYCODE_ENTER), and 85 is KEYCODE_MEDIA_PLAY_PAUSE.
        assertEquals(Arrays.asList("key 0 21", "key 1 21", "key 0 66", "key 1 66", "key 0 85", "key 1 85"), events());
    }

    private static int y(String touch) {
        String[] parts = touch.split(" ");
        // A touch event reads "touch <kind> <x> <y>", so y is the fourth word and x, read below,
        // the third.
        return Integer.parseInt(parts[3]);
    }

    /** Menu action 12 switches the D-pad from moving the cursor to dragging the page. */
    @Test
    public void mouseModeFromTheMenuDragsInsteadOfMoving() {
        start(view("http://pages.test/map"));
        click(KeyEvent.KEYCODE_MENU);
        // MENU starts the menu activity for a result, and the test returns ResultAction 12 to the
        // activity as that result.
        Intent menu = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("ResultAction", 12));
        // Idles 600 ms so that work posted from the result runs before the cursor is read.
        idleFor(600);
        Rect before = cursor();

        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        idleFor(100);
        release(KeyEvent.KEYCODE_DPAD_RIGHT);
        idleFor(100);

        assertEquals(before, cursor());
        List<String> moves = events("touch 2");
        assertTrue(moves.size() > 2);
        // The cursor keeps its place, and DPAD_RIGHT instead makes drag moves whose x falls from
        // the first to the second.
        assertTrue(x(moves.get(1)) < x(moves.get(0)));
    }

    private static int x(String touch) {
        return Integer.parseInt(touch.split(" ")[2]);
    }

    @Test
    public void mediaKeysToggleTheFullscreenPlayerAndSeekByFiveSeconds() {
        start(view("http://pages.test/video"));
        click(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Before the page reports fullscreen, play/pause only shows a hint toast and logs nothing
        // on the page.
        assertEquals(activity.getString(R.string.video_player_fullscreen_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(events().isEmpty());

        // Invoked by reflection with 3 and true; afterwards play/pause reaches the page as
        // "playpause".
        ReflectionHelpers.callInstanceMethod(page, "onEnterFullscreenNativeCallback",
                ClassParameter.from(int.class, 3), ClassParameter.from(boolean.class, true));
        click(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(Collections.singletonList("playpause"), events());

        // The page plays a video the device decodes; the engine makes it a player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://pages.test/video.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((ShadowPuffinPage) Shadow.extract(page)).playVideo("http://pages.test/video.mp4");
        idle();
        final List<PuffinMediaPlayer> players = new ArrayList<>();
        BrowserClient.getInstance().forEachMediaPlayer(new BrowserClient.MediaPlayerVisitor() {
            @Override
            public void visit(PuffinMediaPlayer mediaPlayer) {
                players.add(mediaPlayer);
            }
        });
        PuffinMediaPlayer player = players.get(0);
        // The player shows in its own dialog, which has the remote's keys.
        Dialog video = ShadowDialog.getLatestDialog();
        // The video was given 60000 ms and no preparation delay. 58000 plus five seconds would be
        // 63000, so fast forward stops at the 60000 end.
        player.seekTo(58000);
        idle();
        click(video, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(60000, player.mPlayer.getCurrentPosition());
        player.seekTo(3000);
        idle();
        // 3000 minus five seconds would be -2000, so rewind stops at 0.
        click(video, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(0, player.mPlayer.getCurrentPosition());
    }

    @Test
    public void colourKeysGoBackForwardReloadAndHome() {
        start(view("http://pages.test/one"));
        page.loadUrl("http://pages.test/two");
        idle();

        // With "one" and then "two" loaded, red goes back to "one" and green forward to "two".
        click(KeyEvent.KEYCODE_PROG_RED);
        assertEquals("http://pages.test/one", page.url);
        click(KeyEvent.KEYCODE_PROG_GREEN);
        assertEquals("http://pages.test/two", page.url);
        click(KeyEvent.KEYCODE_PROG_YELLOW);
        // A reload starts the same URL again.
        assertEquals("http://pages.test/two", page.previousUrl);
        // Blue leaves the page by starting TVMainActivity.
        click(KeyEvent.KEYCODE_PROG_BLUE);
        assertEquals(TVMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shakingTheDeviceReachesThePage() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before start, so it is already present when the activity
        // opens the page.
        shadowOf(sensors).addSensor(accelerometer);
        start(view("http://pages.test/game"));

        // Three readings along x, at rest and then 30 each way, must log exactly one "shake".
        for (float x : new float[] {0, 30, -30}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(0).setValues(new float[] {x, 0, 0}).build());
        }

        assertEquals(Collections.singletonList("shake"), events());
    }
}

/*
 * Drives the on-screen mouse pad with synthetic touches and reads back the cursor rectangle and
 * the page's event log. setUp opens a page in "key" mode, so the pad is showing, and clears the
 * log. touch dispatches to a pad child by id with one down time per gesture. kinds cuts each
 * logged event to its first two words, so whole sequences compare as lists. The main looper is
 * idled after moves before the cursor is read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenvoro.lemonade.BrowserStart;
import com.fenvoro.lemonade.PuffinPage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import standin.ShadowBrowserClient;
import standin.ShadowPuffinPage;

/**
 * The on-screen mouse pad over a page in a native control mode, where LemonTVController shows
 * it: its trackpad, wheel, cursor and close button, and what reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public class MousePadTest {
    private PuffinPage page;
    private MousePadView pad;
    /**
     * Set on each ACTION_DOWN and reused by the MOVE and UP that follow, so they read as one
     * gesture.
     */
    private long downTime;

    @Before
    public void setUp() {
        BrowserStart.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://pages.test/map")).putExtra("NATIVE_CONTROL_MODE", "key"));
        page = TabManager.getInstance().getActivePage();
        pad = PuffinPage.getContainerView().getMousePadView();
        // Whatever the page logged while opening is dropped, so assertions see only the test's own
        // touches.
        events().clear();
    }

    @After
    public void tearDown() {
        ShadowBrowserClient.reset();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> events() {
        ShadowPuffinPage shadow = Shadow.extract(page);
        return shadow.getEvents();
    }

    /** The kinds of the page's events ("mouse 6", "wheel 9"...), in order. */
    private List<String> kinds() {
        List<String> kinds = new ArrayList<>();
        for (String event : events()) {
            String[] parts = event.split(" ");
            // Every event must have at least two words, or parts[1] throws.
            kinds.add(parts[0] + " " + parts[1]);
        }
        return kinds;
    }

    private void touch(int id, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // Meta state 0: no modifier keys are held.
        pad.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private Rect cursor() {
        return pad.getMouseCursorRect();
    }

    @Test
    public void trackpadMovesTheCursorTapsAndWheelScrolls() {
        assertEquals(View.VISIBLE, pad.mousePad.getVisibility());
        Rect start = cursor();

        touch(AppResources.Id.track_pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(AppResources.Id.track_pad, MotionEvent.ACTION_MOVE, 40, 30);
        touch(AppResources.Id.track_pad, MotionEvent.ACTION_UP, 40, 30);
        // Idling runs pending cursor updates before the rectangle is read.
        idleFor(20);
        // Trackpad moves are scaled by 3.
        assertEquals(start.left + 90, cursor().left);
        // The finger moved 30 across and 20 down, so left grows by 90 and top by 60.
        assertEquals(start.top + 60, cursor().top);

        touch(AppResources.Id.track_pad, MotionEvent.ACTION_DOWN, 50, 50);
        touch(AppResources.Id.track_pad, MotionEvent.ACTION_UP, 50, 50);
        String click = events().get(events().size() - 1);
        int padding = pad.getMouseCursorPadding();
        // The click is reported at the cursor's top-left plus the padding, not at the finger's
        // 50,50.
        assertTrue(click, click.startsWith("mouse 1 ") && click.endsWith(" " + (cursor().left + padding) + " " + (cursor().top + padding)));

        touch(AppResources.Id.track_pad_wheel, MotionEvent.ACTION_DOWN, 20, 100);
        touch(AppResources.Id.track_pad_wheel, MotionEvent.ACTION_MOVE, 20, 70);
        touch(AppResources.Id.track_pad_wheel, MotionEvent.ACTION_UP, 20, 70);
        List<String> events = events();
        assertTrue(events.get(events.size() - 3).startsWith("wheel 8 "));
        // The wheel is vertical: its slide is the wheel's y delta.
        assertTrue(events.get(events.size() - 2), events.get(events.size() - 2).startsWith("wheel 9 ")
                && events.get(events.size() - 2).endsWith(" 0.0 -30.0"));
        assertTrue(events.get(events.size() - 1).startsWith("wheel 10 "));
        // The whole run logged one "mouse 6" for the trackpad drag, one "mouse 1" for the tap and
        // three wheel events, and nothing else.
        assertEquals(List.of("mouse 6", "mouse 1", "wheel 8", "wheel 9", "wheel 10"), kinds());
    }

    /** A finger held until the ring closes arms the right button: lifted, a right click; moved, a drag. */
    @Test
    public void holdingRightClicksOrDrags() {
        touch(AppResources.Id.track_pad, MotionEvent.ACTION_DOWN, 50, 50);
        // A second is long enough for the hold to arm before the finger lifts.
        idleFor(1000);
        touch(AppResources.Id.track_pad, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(List.of("mouse 7"), kinds());

        events().clear();
        touch(AppResources.Id.track_pad, MotionEvent.ACTION_DOWN, 50, 50);
        idleFor(1000);
        touch(AppResources.Id.track_pad, MotionEvent.ACTION_MOVE, 80, 50);
        touch(AppResources.Id.track_pad, MotionEvent.ACTION_MOVE, 110, 50);
        touch(AppResources.Id.track_pad, MotionEvent.ACTION_UP, 110, 50);
        // Each MOVE after the hold logs its own "mouse 5", between one "mouse 3" at the start and
        // one "mouse 4" at the lift.
        assertEquals(List.of("mouse 3", "mouse 5", "mouse 5", "mouse 4"), kinds());

        // The cursor itself: held still it right-clicks too; tapped it clicks.
        events().clear();
        touch(AppResources.Id.mouse_cursor, MotionEvent.ACTION_DOWN, 5, 5);
        idleFor(1000);
        touch(AppResources.Id.mouse_cursor, MotionEvent.ACTION_UP, 5, 5);
        touch(AppResources.Id.mouse_cursor, MotionEvent.ACTION_DOWN, 5, 5);
        touch(AppResources.Id.mouse_cursor, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(List.of("mouse 7", "mouse 1"), kinds());
    }

    @Test
    public void draggingTheCursorMovesItAndCloseRemovesThePad() {
        Rect start = cursor();
        touch(AppResources.Id.mouse_cursor, MotionEvent.ACTION_DOWN, 5, 5);
        touch(AppResources.Id.mouse_cursor, MotionEvent.ACTION_MOVE, 45, 25);
        touch(AppResources.Id.mouse_cursor, MotionEvent.ACTION_UP, 45, 25);
        idleFor(20);
        // Dragging the cursor itself is not scaled: a 40 pixel slide moves it 40, unlike the
        // trackpad's factor of 3.
        assertEquals(start.left + 40, cursor().left);
        assertEquals(List.of("mouse 6"), kinds());

        // Close must detach the pad from its parent and leave the container with no pad.
        pad.findViewById(AppResources.Id.mouse_pad_close).performClick();
        assertNull(PuffinPage.getContainerView().getMousePadView());
        assertNull(pad.getParent());
    }
}

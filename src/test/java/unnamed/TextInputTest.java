/*
 * Loads a form page, then feeds the page's private engine callbacks and standard input calls (an
 * InputConnection, key events, an EditText, touch events). It checks the calls that reach the page
 * as text lines recorded by ShadowPuffinPage. Events are cleared after setup, so each expected
 * list holds only what the test itself caused. Time moves only when the main looper is idled,
 * which lets the tests control delayed work such as showing the keyboard or fading out a tap mark.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.lemonade.BrowserStart;
import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.PuffinPage;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.ShadowBrowserClient;
import standin.ShadowPuffinPage;

/**
 * Typing into a page: the input connection the content view gives the keyboard once the page
 * focuses a field, hardware keys, characters for a plug-in through the hidden input view, and the
 * mark a tap leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    private LemonActivity activity;
    private PuffinPage page;

    @Before
    public void setUp() {
        // Opening with a view intent for a form page gives the page that the native callbacks
        // below are sent to.
        activity = BrowserStart.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://pages.test/form"))).get();
        page = TabManager.getInstance().getActivePage();
        // Drops whatever the page load itself recorded.
        events().clear();
    }

    @After
    public void tearDown() {
        ShadowBrowserClient.reset();
    }

    private static void idleFor(long millis) {
        // Runs every main-looper task due within the given time and moves Robolectric's clock
        // forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gives back the shadow's own list, so clear() on it really empties what later assertions
     * read.
     */
    private List<String> events() {
        ShadowPuffinPage shadow = Shadow.extract(page);
        return shadow.getEvents();
    }

    /** What the engine reports when the page's focus enters (id > 0) or leaves a field. */
    private void focusField(long id, String value) {
        // Calls the private callback the engine would call. It passes the field id, 1 for focus
        // when the id is above 0, the value, a cursor at the end of the value for both selection
        // ends, and -1 twice. For example, focusField(7, "ab") passes 7, 1, "ab", 2, 2, -1, -1.
        ReflectionHelpers.callInstanceMethod(page, "onTextInputStateChangedNativeCallback",
                ClassParameter.from(long.class, id), ClassParameter.from(int.class, id > 0 ? 1 : 0),
                ClassParameter.from(String.class, value), ClassParameter.from(int.class, value.length()),
                ClassParameter.from(int.class, value.length()), ClassParameter.from(int.class, -1),
                ClassParameter.from(int.class, -1));
        // Idling with zero time runs the tasks the callback posted, such as showing or hiding the
        // keyboard.
        idleFor(0);
    }

    private boolean keyboardShown() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void typedComposedAndDeletedTextReachesThePage() {
        PuffinContentView view = PuffinContentView.getInstance();
        // Focuses field 7, which already holds "ab", so the connection starts with that text.
        focusField(7, "ab");
        assertTrue(keyboardShown());
        // While a field has focus, the content view accepts input connections on behalf of the
        // page's container view.
        assertTrue(view.checkInputConnectionProxy(PuffinPage.getContainerView()));

        InputConnection connection = view.onCreateInputConnection(new EditorInfo());
        connection.commitText("c", 1);
        connection.setComposingText("d", 1);
        connection.setComposingText("de", 1);
        connection.commitText("de", 1);
        connection.deleteSurroundingText(1, 0);
        connection.performEditorAction(EditorInfo.IME_ACTION_GO);
        // Android key codes 31 and 66 are C and Enter. A committed character, and the GO action,
        // each turn into a 10/3 key pair. Every composing step or commit of composed text is
        // wrapped in a 14/15 pair around a composition or commit event; a composition event
        // carries the text and its length.
        assertEquals(List.of(
                "keyboard 10 31 0 c", "keyboard 3 31 0 c",
                "keyboard 14 229 0 null", "composition d 1", "keyboard 15 229 0 null",
                "keyboard 14 229 0 null", "composition de 2", "keyboard 15 229 0 null",
                "keyboard 14 229 0 null", "commit de", "keyboard 15 229 0 null",
                "delete 1 0",
                "keyboard 10 66 0 \n", "keyboard 3 66 0 \n"), events());
        // Text before the cursor: "ab" plus "c" plus "de", minus one deleted character, gives
        // "abcd".
        assertEquals("abcd", connection.getTextBeforeCursor(10, 0).toString());

        // A hardware key goes through the same connection.
        events().clear();
        // Key code 52 is X; the down and up events become the same 10/3 pair that typed text
        // produces.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
        assertEquals(List.of("keyboard 10 52 0 x", "keyboard 3 52 0 x"), events());

        // An id below 1 sends a focus flag of 0, which must hide the keyboard and end the
        // proxying.
        focusField(-1, "");
        assertFalse(keyboardShown());
        assertFalse(view.checkInputConnectionProxy(PuffinPage.getContainerView()));
    }

    /** The keyboard drops several composed characters at once, then commits less than it composed. */
    @Test
    public void composedTextCutShortReachesThePageWhole() {
        focusField(7, "");
        InputConnection connection = PuffinContentView.getInstance().onCreateInputConnection(new EditorInfo());
        // Composing three characters first makes the keyboard shrink the composition afterwards;
        // the events from that first step are then cleared.
        connection.setComposingText("xyz", 1);
        events().clear();
        connection.setComposingText("x", 1);
        connection.setComposingText("xy", 1);
        connection.commitText("x", 1);
        // Each composition is reported whole with its current length, 1 and then 2. The commit
        // sends only "x", even though "xy" had been composed.
        assertEquals(List.of(
                "keyboard 14 229 0 null", "composition x 1", "keyboard 15 229 0 null",
                "keyboard 14 229 0 null", "composition xy 2", "keyboard 15 229 0 null",
                "keyboard 14 229 0 null", "commit x", "keyboard 15 229 0 null"), events());
    }

    /** A plug-in takes characters one by one: typing, deleting and Enter in the hidden field. */
    @Test
    public void hiddenInputSendsRawCharacters() {
        // Turning raw input on must attach the hidden input view to the page's container view.
        ReflectionHelpers.callInstanceMethod(page, "onRawTextInputNativeCallback", ClassParameter.from(boolean.class, true));
        HiddenInputView hidden = HiddenInputView.getInstance();
        assertSame(PuffinPage.getContainerView(), hidden.getParent());
        // The view's private text field is read by reflection, so the test can edit it the way a
        // keyboard would.
        EditText field = ReflectionHelpers.getField(hidden, "textField");

        field.getText().append("h");
        field.getText().append("i");
        // Deleting the last character is reported as a 14/3 pair with Android key code 67 and no
        // character. Typed letters, by contrast, come as 10/3 pairs, with codes 36 and 37 for H
        // and I.
        field.getText().delete(field.length() - 1, field.length());
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(List.of("keyboard 10 36 0 h", "keyboard 3 36 0 h", "keyboard 10 37 0 i", "keyboard 3 37 0 i",
                "keyboard 14 67 0 null", "keyboard 3 67 0 null", "keyboard 10 66 0 \n", "keyboard 3 66 0 \n"), events());

        ReflectionHelpers.callInstanceMethod(page, "onRawTextInputNativeCallback", ClassParameter.from(boolean.class, false));
        // Turning raw input off removes the hidden view from its parent again.
        assertNull(hidden.getParent());
    }

    @Test
    public void aTapIsMarkedWhereItLanded() {
        PuffinContentView view = PuffinContentView.getInstance();
        long down = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes the down time, the event time, the action, x, y and the meta
        // state. Both events use the same point, 100 by 80.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 80, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 80, 0));
        // The action numbers are MotionEvent's ACTION_DOWN (0) and ACTION_UP (1).
        assertEquals(List.of("touch 0 100 80", "touch 1 100 80"), events());
        // The tap adds exactly one TouchFeedbackView to the page's container view.
        assertEquals(1, feedbackViews());

        // It fades out and removes itself.
        idleFor(500);
        assertEquals(0, feedbackViews());
    }

    /**
     * Counts only direct children of the container view, so a mark nested deeper would be missed.
     */
    private static int feedbackViews() {
        int count = 0;
        for (int i = 0; i < PuffinPage.getContainerView().getChildCount(); i++) {
            if (PuffinPage.getContainerView().getChildAt(i) instanceof TouchFeedbackView) {
                count++;
            }
        }
        return count;
    }
}

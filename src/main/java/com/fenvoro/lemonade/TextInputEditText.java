/*
 * Single-line text field that keeps navigation keys and touch for itself and reports Enter and
 * back to registered listeners. Down presses of d-pad arrows, Enter and Tab are consumed so
 * EditText never acts on them, while their releases still reach onKeyUp. Before the IME sees a
 * key, onKeyPreIme tells listeners of a back release and runs the whole event through the view's
 * own dispatch, returning that result to decide whether the IME gets it.
 */
package com.fenvoro.lemonade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;

public class TextInputEditText extends EditText {

    /**
     * Listeners are called in list order by index on each Enter or back release; adding or
     * removing during a callback shifts that loop.
     */
    public ArrayList<ImeKeyListener> listeners = new ArrayList<ImeKeyListener>();
    private static final String LOGTAG = TextInputEditText.class
            .getCanonicalName();

    public interface ImeKeyListener {
        public void onEnter();

        public void onBack();
    }

    public TextInputEditText(Context context) {
        super(context);
        // Only this constructor adds IME_FLAG_NO_FULLSCREEN. The attribute constructor leaves IME
        // options as inflated.
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }

    public TextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Touches never reach EditText handling, and returning false lets them go to the parent.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // DPAD_UP through DPAD_RIGHT covers up, down, left and right, so together with Enter and
        // Tab these presses are swallowed and cannot move the cursor, insert a newline or shift
        // focus.
        if ((keyCode >= KeyEvent.KEYCODE_DPAD_UP
                && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_TAB) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int i;
        // Each listener's onEnter runs first, then super still handles the release.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            for (i = 0; i < listeners.size(); i++) {
                listeners.get(i).onEnter();
            }
        } else if (keyCode == KeyEvent.KEYCODE_TAB) {
            for (i = 0; i < listeners.size(); i++) {
                listeners.get(i);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // On TV, back and d-pad keys from a source that is both keyboard and d-pad, or from a
        // gamepad, return early. Listeners are not told and the IME still gets the key.
        if (LemonUtilities.isTv() && ((event.getSource() & (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD))
                == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD)
                || (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                new StringBuilder()
                        .append("onKeyPreIme keyCode=")
                        .append(keyCode)
                        .append(" event=")
                        .append(event)
                        .append(" result=false (for Puffin TV d-pad events)");
                return false;
            }
        }

        // Only the release notifies listeners; the back press going down does not.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onBack();
            }
        }

        // Dispatching here runs this view's own key handling before the IME; a true result marks
        // the key consumed, so the IME does not receive it.
        boolean result = super.dispatchKeyEvent(event);
        new StringBuilder()
                .append("onKeyPreIme keyCode=")
                .append(keyCode)
                .append(" event=")
                .append(event)
                .append(" result=")
                .append(result);

        return result;
    }
}

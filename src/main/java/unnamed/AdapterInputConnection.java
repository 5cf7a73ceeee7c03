/*
 * Bridges the input method and the native page in both directions. Each edit override first
 * applies the edit to the local Editable through BaseInputConnection, then reports the new
 * selection and composing span to the InputMethodManager, then forwards the same edit to
 * ImeAdapter, whose result is what the input method sees. Page-side changes come back through
 * updateState, which overwrites the Editable, then resets its selection and composing region. Dead
 * keys carry state across calls in pendingAccent: a key down sets it, and the next non-dead key up
 * reads and clears it, so the accent reaches the page with that key.
 */
package unnamed;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

/**
 * The input connection the content view hands to the input method. It keeps the page's focused
 * field as a local Editable (the adapter's composingText) so the input method can read around the
 * cursor, and turns each edit the input method makes into ImeAdapter calls that reach the native
 * page: composition, commit, delete, editor actions and key events (with dead-key accents).
 */
public class AdapterInputConnection extends BaseInputConnection {
    private static final String LOGTAG = AdapterInputConnection.class.getCanonicalName();

    private final View view;
    private final ImeAdapter imeAdapter;
    private final Editable editable;
    /** Accent of the last dead key pressed, waiting for the next key; 0 = none. */
    private int pendingAccent = 0;

    /**
     * Passing true to super makes BaseInputConnection act as a full editor over getEditable. The
     * initial selection is read from the Editable as it stands, so the Editable must already hold
     * the field; with no selection both values are -1.
     */
    public AdapterInputConnection(View view, ImeAdapter imeAdapter, Editable editable, EditorInfo outAttrs) {
        super(view, true);
        this.view = view;
        this.imeAdapter = imeAdapter;
        this.editable = editable;
        // A plain text field with no autocorrection of its own: the page does the editing.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
        // OR keeps any options the caller already put in outAttrs and adds the Go action, which
        // performEditorAction turns into Enter.
        outAttrs.imeOptions |= EditorInfo.IME_ACTION_GO;
        outAttrs.initialSelStart = Selection.getSelectionStart(editable);
        outAttrs.initialSelEnd = Selection.getSelectionEnd(editable);
    }

    /**
     * Combines a pending dead-key accent with the next character, e.g. the acute accent and 'e'
     * give 'é'. Returns the character itself when there is no accent or no combination, and 0 for
     * a dead key on its own (it types nothing until the next key).
     */
    public static int combineAccent(int accentChar, int unicodeChar) {
        if ((unicodeChar & KeyCharacterMap.COMBINING_ACCENT) != 0) return 0;
        if (accentChar == 0 || unicodeChar == 0) return unicodeChar;
        // getDeadChar returns 0 when the pair has no composed form, for example an acute accent
        // with 'q', so the plain 'q' is returned and the accent is dropped.
        int combined = KeyEvent.getDeadChar(accentChar, unicodeChar);
        return combined != 0 ? combined : unicodeChar;
    }

    @Override
    public Editable getEditable() {
        return editable;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        // The local edit must come first, so that updateSelection reports the selection and
        // composing span as they are after the new text.
        super.setComposingText(text, newCursorPosition);
        updateSelection();
        return imeAdapter.sendComposition(text, newCursorPosition, false);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        super.commitText(text, newCursorPosition);
        updateSelection();
        // An empty commit only ends the composition; it has no text to insert.
        return imeAdapter.sendComposition(text, newCursorPosition, text.length() > 0);
    }

    @Override
    public boolean finishComposingText() {
        super.finishComposingText();
        return true;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // super trims the local text around the selection by the same char counts that then go to
        // the page.
        super.deleteSurroundingText(beforeLength, afterLength);
        updateSelection();
        return imeAdapter.deleteSurroundingText(beforeLength, afterLength);
    }

    /** "Next" moves to the next field as a Tab would; every other action submits as Enter. */
    @Override
    public boolean performEditorAction(int actionCode) {
        // IME_ACTION_GO, set in the constructor, therefore arrives at the page as Enter, and
        // IME_ACTION_NEXT arrives as Tab.
        int keyCode = actionCode == EditorInfo.IME_ACTION_NEXT ? KeyEvent.KEYCODE_TAB : KeyEvent.KEYCODE_ENTER;
        // Keeping touch mode stops the synthetic key from taking the view out of touch mode.
        imeAdapter.sendKeyEventWithKeyCode(keyCode, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE
                | KeyEvent.FLAG_EDITOR_ACTION);
        return true;
    }

    /**
     * Keys from the input method and from the content view's dispatch both come here. A dead key
     * is held back and combined with the next key. Delete and typed characters also change the
     * local Editable so the input method's view of the field stays in step with the page.
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        int unicodeChar = event.getUnicodeChar();
        // Both the down and the up of a dead key go to the page with accent 0, and the local
        // Editable is left as it was.
        if ((unicodeChar & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The mask strips the COMBINING_ACCENT flag bit, leaving the accent char that
                // combineAccent and the page expect.
                pendingAccent = unicodeChar & KeyCharacterMap.COMBINING_ACCENT_MASK;
            }
            return imeAdapter.translateAndSendNativeEvents(event, 0);
        }
        // Read before the key up clears it, so this key still carries the accent; a key down
        // leaves it set for its own key up.
        int accent = pendingAccent;
        // The Editable changes only on key up, so a down and up pair edits the local text once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            pendingAccent = 0;
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                // super's method is called, not this class's override, so the page gets the key
                // event alone and no separate delete.
                super.deleteSurroundingText(1, 0);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL) {
                super.deleteSurroundingText(0, 1);
            } else {
                int c = combineAccent(accent, unicodeChar);
                if (c != 0) {
                    // A missing selection (-1) is clamped to 0, so the char goes at the start; min
                    // and max handle a backward selection, for example start 5 and end 2 replace
                    // chars 2 to 5.
                    int start = Math.max(Selection.getSelectionStart(editable), 0);
                    int end = Math.max(Selection.getSelectionEnd(editable), 0);
                    // Character.toChars gives a surrogate pair for code points above U+FFFF, so
                    // such a char takes two places in the Editable.
                    editable.replace(Math.min(start, end), Math.max(start, end), new String(Character.toChars(c)));
                }
            }
            updateSelection();
        }
        // Every key event reaches the page, whatever its action and whatever was done locally.
        return imeAdapter.translateAndSendNativeEvents(event, accent);
    }

    /**
     * Takes the page's view of the focused field (its native text-input state) into the local
     * Editable and tells the input method, so that its suggestions match what the page holds.
     */
    public void updateState(InputState state) {
        // Identical text is only rewritten when the page forces it, so composing spans and
        // selection on unchanged text are not reset.
        if (state.forceUpdate || !state.value.equals(editable.toString())) {
            editable.replace(0, editable.length(), state.value);
        }
        int len = editable.length();
        // Page offsets past the local text are clamped; for example a selection end of 12 on a
        // 10-char value becomes 10.
        Selection.setSelection(editable, Math.min(state.selectionStart, len), Math.min(state.selectionEnd, len));
        // The composing region is kept only as a non-empty range inside the text; a start of -1,
        // or start equal to end, clears all composing spans.
        if (state.composingStart >= 0 && state.composingEnd <= len && state.composingStart < state.composingEnd) {
            super.setComposingRegion(state.composingStart, state.composingEnd);
        } else {
            removeComposingSpans(editable);
        }
        updateSelection();
    }

    /**
     * Reports the Editable's selection to the input method. The adapter's focusedInputType is left
     * alone: the content view reads it to offer an input connection.
     */
    private void updateSelection() {
        int selStart = Selection.getSelectionStart(editable);
        int selEnd = Selection.getSelectionEnd(editable);
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // With no composing span both composing bounds are -1; without an InputMethodManager
            // nothing is reported.
            imm.updateSelection(view, selStart, selEnd, getComposingSpanStart(editable), getComposingSpanEnd(editable));
        }
    }
}

package unnamed;

import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.PuffinPage;

import java.lang.ref.WeakReference;

/**
 * This class deals with Soft Keyboard.
 * It shows and hides the keyboard and sends key and composition events to the native page.
 */
public class ImeAdapter {

    private static final String LOGTAG;

    /** Hides the keyboard when run. */
    public final Runnable hideKeyboardRunnable = new Runnable() {
        public final void run() {
            hideKeyboard();
        }
    };

    public AdapterInputConnection inputConnection = null;

    /** Composing text with its selection */
    public Editable composingText = null;
    public int focusedInputType = 0;
    public int selectionEnd = 0;

    /**
     * The handler is bound to the looper of the thread that builds the adapter, so the adapter
     * must be constructed on a thread with a looper.
     */
    public final Handler mHandler;
    /** Page that receives the keyboard and composition events */
    public WeakReference<PuffinPage> pageRef;

    /** Wraps the input method manager */
    InputMethodHelper inputMethodHelper = null;
    public long focusedFieldId = -1;
    /** Cache last composing text so we decide how to encode IN/DEL key events */
    String lastComposingText = null;
    /** Cache the character when parsing KeyEvents to send as key event to native */
    static char[] singleCharBuffer = new char[1];
    /** Character map for finding the key events of a character */
    static KeyCharacterMap keyCharacterMap = null;

    /**
     * Remembers a restart request made while the page was missing or inactive, for the next
     * successful show.
     */
    private boolean restartInputOnNextShow = false;

    static {
        LOGTAG = ImeAdapter.class.getCanonicalName();
    }
    /**
     * Create a new ImeAdapter. Needs to know nothing about the actual View.
     */
    public ImeAdapter(PuffinPage aPage) {
        // The page is held weakly so the adapter does not keep it alive. Calls that need the page
        // return false once it is gone.
        this.pageRef = new WeakReference<PuffinPage>(aPage);
        mHandler = new Handler();

        // Empty composing text with the cursor at the start
        composingText = Editable.Factory.getInstance().newEditable("");
        Selection.setSelection(composingText, 0);
        inputMethodHelper = new InputMethodHelper(aPage.getContext());
        focusedFieldId = -1;
    }

    /** Shows the input method keyboard/IME if necessary. */
    public final boolean showKeyboard(boolean restartInput) {
        new StringBuilder("showKeyboard restartInput=").append(restartInput).append(" mRestartInputOnNextShowKeyboard=")
                .append(restartInputOnNextShow);

        final PuffinPage page = pageRef.get();
        if (page == null || !page.isActive)
        {
            if (restartInput || restartInputOnNextShow)
                restartInputOnNextShow = true;
            return false;

        }

        final PuffinContentView view = page.getContentView();
        view.setImeAdapter(this);
        page.setKeyboardShown(true);

        if (restartInput || restartInputOnNextShow)
        {
            restartInputOnNextShow = false;
            inputMethodHelper.restartInput(view);
        }
        view.requestFocus();
        // On TV, the helper's keyboardShown flag is set only when showSoftInput reports success.
        // hideKeyboard relies on that flag there instead of isActive.
        if (inputMethodHelper.getInputMethodManager().showSoftInput(view, 0, null) && LemonUtilities.isTv())
            inputMethodHelper.keyboardShown = true;

        return true;
    }

    /** Hides the keyboard if not hidden already. */
    public final boolean hideKeyboard()
    {
        boolean result = false;
        final PuffinPage page = pageRef.get();
        if (page == null)
            return false;

        final PuffinContentView view = page.getContentView();
        page.setKeyboardShown(false);
        if (LemonUtilities.isTv() ? inputMethodHelper.keyboardShown : inputMethodHelper.getInputMethodManager().isActive(view))
        {
            final IBinder windowToken = view.getWindowToken();
            result = inputMethodHelper.getInputMethodManager().hideSoftInputFromWindow(windowToken, 0, null);
            if (LemonUtilities.isTv() && (result || inputMethodHelper.keyboardShown))
            {
                inputMethodHelper.keyboardShown = false;
                result = true;
            }
            if (LemonUtilities.isTv())
                return result;

            return true;
        }
        return false;
    }

    /** Sends ComposeText events to WebCore. */
    final boolean sendComposition(CharSequence text, int newCursorPosition, boolean isCommit) {
        new StringBuilder("checkCompositionQueueAndCallNative text='").append(text).append("' pos:")
                .append(newCursorPosition).append(" isCommit:").append(isCommit);
        final PuffinPage page = pageRef.get();
        if (page == null)
            return false;
        String textStr = text.toString();
        int keyCode = 229; // VK_PROCESSKEY

        // Enter and tab are sent as key events.
        if (textStr.length() == 1)
        {
            if (textStr.equals("\n"))
                keyCode = KeyEvent.KEYCODE_ENTER;
            else if (textStr.equals("\t"))
                keyCode = KeyEvent.KEYCODE_TAB;
        }
        if (keyCode != 229) {
            sendKeyEventWithKeyCode(keyCode, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        } else {
            final String prevComposing = lastComposingText;
            KeyEvent keyEvent = null;
            if (prevComposing == null) {
                // without previous text only a single char gets a key event
                if (textStr.length() == 1) keyEvent = findKeyEventForChar(textStr.charAt(0));
            } else if ((textStr.length() > prevComposing.length()) && textStr.startsWith(prevComposing)) {
                // the text grew: send the last char as a key event
                keyEvent = findKeyEventForChar(textStr.charAt(textStr.length() - 1));
            } else if ((prevComposing.length() == textStr.length() + 1) && prevComposing.startsWith(textStr)) {
                // just send a DEL char if the string lost its last char; one DEL removes no more
                keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            }
            // -1 marks unchanged text, 0 changed text without a key event
            int code = keyEvent != null ? keyEvent.getKeyCode() : (textStr.equals(lastComposingText) ? -1 : 0);
            boolean isSingleCharText = lastComposingText == null && textStr.length() == 1;
            // The direct key path is taken only for a single committed character with no
            // composition in progress, or for DEL on TV while composing (a commit must reach the
            // page as text). It returns before lastComposingText is updated.
            if (code > 0 && isCommit && isSingleCharText || (LemonUtilities.isTv() && !isCommit && code == KeyEvent.KEYCODE_DEL))
            {
                // single char sending logic
                boolean success = translateAndSendNativeEvents(keyEvent, 0 /* unused */ );
                // The up event is sent only if the down event was sent.
                return success && translateAndSendNativeEvents(KeyEvent.changeAction(keyEvent, KeyEvent.ACTION_UP), /* unused */
                        0);
            }
            else
            {
                // Send a message to the native side indicating that key composition has started
                page.sendKeyboardEvent(14, 229, /* metaState */ 0, null);
                if (isCommit)
                {
                    page.commitText(textStr);
                    // Clearing it resets lastComposingText, so the next text is treated as a fresh
                    // composition.
                    textStr = null;
                }
                else
                {
                    // Empty text sends no composition. A positive position counts from the end of
                    // the text and is capped at its length: for "abc", 1 gives 3, and 2 gives 4,
                    // capped to 3. Other positions pass unchanged.
                    if (textStr.length() > 0)
                    {
                        if (newCursorPosition > 0)
                        {
                            // place the cursor relative to the end of the text
                            newCursorPosition = newCursorPosition + textStr.length() - 1;
                            // clamp upper pos to length
                            if (newCursorPosition > textStr.length()) newCursorPosition = textStr.length();
                        }
                        new StringBuilder("setComposition text=<").append(textStr).append(">, caretPos=").append(newCursorPosition);
                        page.nativeSetComposition(textStr, newCursorPosition);
                    }
                }

                // Send a message to the native side indicating that key composition has finished
                page.sendKeyboardEvent(15, 229, /* metaState */ 0, null);
            }
        }
        lastComposingText = textStr;
        return true;
    }

    /**
     * Loads the virtual keyboard map once and fills a buffer shared by all calls. Returns the
     * first key-down event that is not a modifier, or null when the map cannot type the character.
     */
    private static KeyEvent findKeyEventForChar(char ch) {
        if (keyCharacterMap == null) {
            keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        }
        singleCharBuffer[0] = ch;

        KeyEvent[] events = keyCharacterMap.getEvents(singleCharBuffer);
        if (events == null) return null;
        for (int i = 0; i < events.length; i++) {
            // return first non-modifier event
            if (events[i].getAction() == KeyEvent.ACTION_DOWN && !KeyEvent.isModifierKey(events[i].getKeyCode())) return events[i];
        }
        return null;
    }

    /**
     * Forwards a synthetic key or composition event to WebCore.
     */
    public final boolean translateAndSendNativeEvents(KeyEvent event, int unicodeAccentChar) {
        new StringBuilder("translateAndSendNativeEvents event:").append(event).append(" accentChar:").append(unicodeAccentChar);
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;

        int unicodeChar = event.getUnicodeChar();
        int[] unicodeCharArray = {
                AdapterInputConnection.combineAccent(unicodeAccentChar, unicodeChar)
        };
        String text = unicodeCharArray[0] != 0 ? new String(unicodeCharArray, 0, 1) : null;
        int keyCode = event.getKeyCode();
        final int metaState = event.getMetaState();
        int nativeMetaState = 0x00;
        if ((metaState & KeyEvent.META_SHIFT_ON) != 0) nativeMetaState |= 0x02;
        if ((metaState & KeyEvent.META_ALT_ON) != 0) nativeMetaState |= 0x08;
        if ((metaState & KeyEvent.META_CTRL_ON) != 0) nativeMetaState |= 0x04;

        final PuffinPage page = pageRef.get();
        if (page == null)
            return false;

        // A key-down uses a different event type depending on whether it carries text.
        if (action == KeyEvent.ACTION_DOWN) {
            if (text != null) {
                new StringBuilder("before sendKeyboardEvent keyCode=").append(keyCode).append(", attributes=")
                        .append(nativeMetaState).append(", text=").append(text);
                page.sendKeyboardEvent(10,
                        keyCode, nativeMetaState, text);
            } else {
                page.sendKeyboardEvent(14,
                        keyCode, nativeMetaState, null);
            }
        } else {
            // ACTION_UP - the text is passed along with the key code
            page.sendKeyboardEvent(3,
                    keyCode, nativeMetaState, text);
        }
        return true;
    }

    /**
     * Sends a synthetic key event to the page.
     */
    final boolean sendSyntheticKeyEvent(int eventType, long eventTimeMs, int keyCode, int modifiers) {
        new StringBuilder("sendSyntheticKeyEvent type:").append(eventType).append(" timeStampMs:").append(eventTimeMs)
                .append(" keyCode:").append(keyCode).append(" attributes:").append(modifiers).append(" unicodeChar:0");

        final PuffinPage page = pageRef.get();
        if (page == null)
            return false;
        page.sendKeyboardEvent(eventType, keyCode, modifiers, null);

        return true;
    }

    /**
     * Sends a key down and a key up event for the key code.
     */
    final void sendKeyEventWithKeyCode(int keyCode, int flags) {
        new StringBuilder("sendKeyEventWithKeyCode keyCode:").append(keyCode).append(" flags:").append(flags);
        long eventTime = SystemClock.uptimeMillis();
        KeyEvent keyEvent = new KeyEvent(
                /* downTime */ eventTime,
                /* eventTime */ eventTime,
                /* action */ KeyEvent.ACTION_DOWN,
                /* code */ keyCode,
                /* repeat */ 0,
                /* metaState */ 0,
                /* deviceId */ KeyCharacterMap.VIRTUAL_KEYBOARD,
                /* scanCode */ 0,
                flags);
        translateAndSendNativeEvents(keyEvent, 0);

        keyEvent = new KeyEvent(
                /* downTime */ SystemClock.uptimeMillis(),
                /* eventTime */ eventTime,
                /* action */ KeyEvent.ACTION_UP,
                /* code */ keyCode,
                /* repeat */ 0,
                /* metaState */ 0,
                /* deviceId */ KeyCharacterMap.VIRTUAL_KEYBOARD,
                /* scanCode */ 0,
                flags);
        translateAndSendNativeEvents(keyEvent, 0);
    }

    /**
     * Lengths are forwarded to native unchanged; this returns false only when the page is gone.
     */
    final boolean deleteSurroundingText(int leftLength, int rightLength) {
        new StringBuilder("deleteSurroundingText [").append(leftLength).append(",").append(rightLength).append("]");
        final PuffinPage page = pageRef.get();
        if (page == null)
            return false;
        page.nativeExtendSelectionAndDelete(leftLength,rightLength);
        return true;
    }

    /**
     * Takes the page's focused-field state (from its native text-input callback). focusedInputType
     * is the field's input type, 0 when no field is focused: the content view reads it to
     * offer an input connection. A newly focused field gets the keyboard with a fresh connection;
     * losing the field hides it. The open connection's Editable follows the page's text.
     */
    public final void updateInputState(InputState state) {
        boolean newField = state.id != focusedFieldId;
        focusedFieldId = state.id;
        focusedInputType = isPositive(state.id) ? state.type : 0;
        if (inputConnection != null) {
            inputConnection.updateState(state);
        } else {
            composingText.replace(0, composingText.length(), state.value);
            Selection.setSelection(composingText, Math.min(state.selectionStart, composingText.length()),
                    Math.min(state.selectionEnd, composingText.length()));
        }
        // The page's text is now the reference, so the next composition starts afresh.
        lastComposingText = null;
        if (focusedInputType != 0) {
            if (newField) {
                showKeyboard(true);
            }
        } else {
            hideKeyboard();
        }
    }

    /**
     * Takes the characters of HiddenInputView for a page part that wants raw keys (a plug-in):
     * "\b" is a delete, "\n" Enter, anything else is typed as committed text.
     */
    public final HiddenInputView.TextListener rawTextListener = new HiddenInputView.TextListener() {
        @Override
        public void onText(String text) {
            if (text.equals("\b")) {
                sendKeyEventWithKeyCode(KeyEvent.KEYCODE_DEL, KeyEvent.FLAG_SOFT_KEYBOARD);
            } else {
                sendComposition(text, 1, true);
            }
        }
    };

    public static boolean isPositive(long number) {
        return number > 0;
    }

    /**
     * These always return true.
     */
    static boolean isComposingSupported() { return true; }
    static boolean isAutoCorrectSupported() { return true; }
    static boolean isHardwareKeyboardSupported() { return true; }
    static boolean isSoftKeyboardSupported() { return true; }
}

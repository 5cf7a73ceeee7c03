/*
 * Gives ImeAdapter the input method manager of its context and a keyboardShown flag the adapter
 * keeps for itself.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Wraps the system input method manager for ImeAdapter. On TV the manager's isActive() is not
 * reliable, so the adapter keeps its own keyboardShown flag here.
 */
public class InputMethodHelper {
    private static final String LOGTAG = InputMethodHelper.class.getCanonicalName();

    private final Context context;
    /** True while a keyboard shown by the adapter is up (set and cleared by ImeAdapter on TV). */
    public boolean keyboardShown = false;

    public InputMethodHelper(Context context) {
        this.context = context;
    }

    /** Fetched on each call, because the manager is bound to the window that is focused now. */
    public InputMethodManager getInputMethodManager() {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Makes the input method ask the view for a new input connection. */
    public void restartInput(View view) {
        // restartInput makes the input method drop its current connection and ask the view for a
        // new one through onCreateInputConnection.
        getInputMethodManager().restartInput(view);
    }
}

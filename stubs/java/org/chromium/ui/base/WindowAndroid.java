// Stand-in for the Chromium UI class that the native engine ships (not served by any registry):
// the window the engine draws into, handed to it by the content view. The app only passes it on.
package org.chromium.ui.base;

import android.content.Context;

/** The Java side of the engine's window. */
public class WindowAndroid {
    /**
     * The context is ignored here; Chromium's WindowAndroid keeps it.
     */
    public WindowAndroid(Context context) {
    }
}

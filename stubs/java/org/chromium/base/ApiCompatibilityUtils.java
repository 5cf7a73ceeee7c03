// Stand-in for the Chromium base class that the native engine ships (not served by any registry):
// only the members the app calls, done with the framework's own API.
package org.chromium.base;

import android.view.ViewGroup;

/** Layout helpers that hide API-level differences. */
public class ApiCompatibilityUtils {
    private ApiCompatibilityUtils() {
    }

    /** Sets the start margin (left in left-to-right layouts). */
    public static void setMarginStart(ViewGroup.MarginLayoutParams layoutParams, int start) {
        // Unlike Chromium's version, this calls the framework method with no leftMargin fallback
        // below API level 17.
        layoutParams.setMarginStart(start);
    }

    /** Sets the end margin (right in left-to-right layouts). */
    public static void setMarginEnd(ViewGroup.MarginLayoutParams layoutParams, int end) {
        layoutParams.setMarginEnd(end);
    }
}

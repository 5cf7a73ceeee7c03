// Stand-in for the Chromium base class that the native engine ships (not served by any registry):
// the layout helpers that ColorGridAdapter calls.
package org.chromium.base;

import android.view.ViewGroup;

public class ApiCompatibilityUtils {
    public static void setMarginStart(ViewGroup.MarginLayoutParams layoutParams, int start) {
        layoutParams.setMarginStart(start);
    }

    public static void setMarginEnd(ViewGroup.MarginLayoutParams layoutParams, int end) {
        layoutParams.setMarginEnd(end);
    }
}

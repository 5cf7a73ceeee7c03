// Stand-in for the Chromium UI class that the native engine ships (not served by any registry):
// a WindowAndroid bound to one activity.
package org.chromium.ui.base;

import android.app.Activity;

/** A window that belongs to an activity. */
public class ActivityWindowAndroid extends WindowAndroid {
    public ActivityWindowAndroid(Activity activity) {
        super(activity);
    }
}

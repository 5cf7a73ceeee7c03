// Stand-in for the Chromium base class that the native engine ships (not served by any registry):
// it only remembers the application that the engine's Java side runs in.
package org.chromium.base;

import android.app.Application;

/** Holds the application that the engine's Java side belongs to. */
public class ApplicationStatus {
    private static Application sApplication;

    /** Called once, as soon as the application has a base context. */
    public static void initialize(Application application) {
        // This only stores the application; Chromium's version also registers activity lifecycle
        // callbacks.
        sApplication = application;
    }

    /** The application given to {@link #initialize}, or null before it. */
    public static Application getApplication() {
        return sApplication;
    }
}

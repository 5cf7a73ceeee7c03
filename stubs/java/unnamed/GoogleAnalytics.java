// Stand-in for Google Analytics' GoogleAnalytics entry point (play-services-analytics, which no
// served registry has); see the class comment.
package unnamed;

import android.content.Context;

/**
 * Stand-in for Google Analytics' GoogleAnalytics entry point (play-services-analytics, which no
 * served registry has): hands out trackers; nothing leaves the device.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    /**
     * The context is ignored here, though the real entry point is built from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

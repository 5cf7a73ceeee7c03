/*
 * Sends Google Analytics UX events through one static tracker, created lazily from the tracking ID
 * in the app's string resources. Both send methods reach the tracker through getTracker, which
 * builds it on first use. Neither sends anything unless LemonUtilities.isFacebook() returns true.
 */
package unnamed;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

public final class Analytics {
    /**
     * Shared by every send call and null until initTracker runs, which getTracker does on first
     * use.
     */
    private static Tracker tracker;

    /**
     * Each call builds a new tracker and replaces the field, so a direct call drops values such as
     * the screen name stored on the previous tracker.
     */
    public static void initTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(
                LemonUtilities.getApplicationContext());
        tracker =
                analytics.newTracker(
                        LemonUtilities.getApplicationContext()
                                .getString(R.string.ga_trackingId));
    }

    public static Tracker getTracker() {
        if (tracker == null) {
            initTracker();
        }
        return tracker;
    }

    /**
     * Sends only when isFacebook is true. The screen name is stored on the tracker (&cd), so it
     * also applies to later hits; the action becomes the event label.
     */
    public static void sendTouchEvent(String action, String screenName) {
        if (LemonUtilities.isFacebook()) {
            getTracker().set("&cd", screenName);
            getTracker()
                    .send(
                            new HitBuilders.EventBuilder()
                                    .setCategory("UX")
                                    .setAction("touch")
                                    .setLabel(action)
                                    .setNonInteraction()
                                    .build());
        }
    }

    /**
     * Same as sendTouchEvent, but the action is feature_use, and the screen name is likewise left
     * set on the tracker for later hits.
     */
    public static void sendFeatureEvent(String action, String screenName) {
        if (LemonUtilities.isFacebook()) {
            getTracker().set("&cd", screenName);
            getTracker()
                    .send(
                            new HitBuilders.EventBuilder()
                                    .setCategory("UX")
                                    .setAction("feature_use")
                                    .setLabel(action)
                                    .setNonInteraction()
                                    .build());
        }
    }
}

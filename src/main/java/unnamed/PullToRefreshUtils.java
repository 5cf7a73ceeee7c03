/*
 * Holds the pull-to-refresh widget's logging helper, which writes one warning-level line naming a
 * replaced layout attribute and the attribute that replaces it.
 */
package unnamed;

import android.util.Log;

/**
 * Helpers of the pull-to-refresh widget.
 */
public final class PullToRefreshUtils {
    /**
     * The tag is the class's canonical name, so these warnings can be filtered by it.
     */
    private static final String LOGTAG = PullToRefreshUtils.class.getCanonicalName();

    /** Logs that a layout uses an attribute that has been replaced. */
    public static void warnDeprecation(String deprecated, String replacement) {
        Log.w(LOGTAG, "You're using the deprecated " + deprecated + " attr, please switch over to " + replacement);
    }
}

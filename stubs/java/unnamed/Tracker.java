// Stand-in for Google Analytics' Tracker; see the class comment.
package unnamed;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: keeps the values set on it, adds them to each hit and
 * writes the hit to the log instead of sending it.
 */
public final class Tracker {
    private static final String LOGTAG = Tracker.class.getCanonicalName();
    private final Map<String, String> values = new HashMap<String, String>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    /** Like the real tracker, a value set here goes with every later hit. */
    public void set(String key, String value) {
        values.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(values);
        all.putAll(hit);
        Log.d(LOGTAG, "hit " + all);
    }
}

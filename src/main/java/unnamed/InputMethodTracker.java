/*
 * Counts the input connections the content view creates and stamps the latest one, through one
 * instance made eagerly.
 */
package unnamed;

import android.os.SystemClock;

/**
 * Process-wide record of the input connections the content view hands to input methods: how many
 * were created and when the last one was, so that a keyboard request can tell whether an input
 * method has bound to the page since.
 */
public final class InputMethodTracker {
    private static final String LOGTAG = InputMethodTracker.class.getCanonicalName();
    /**
     * Created with the class, so getInstance never returns null.
     */
    private static final InputMethodTracker instance = new InputMethodTracker();

    /** Number of input connections created so far. */
    public int connectionCount = 0;
    /** Uptime in ms of the last created connection, 0 before the first. */
    public long lastConnectionTime = 0;

    private InputMethodTracker() {
    }

    public static InputMethodTracker getInstance() {
        return instance;
    }

    /** Called by the content view each time an input method asks it for a connection. */
    public void onInputConnectionCreated() {
        connectionCount++;
        // uptimeMillis stops during deep sleep, so compare it only with other uptimeMillis
        // readings.
        lastConnectionTime = SystemClock.uptimeMillis();
    }
}

/*
 * Checks that BusRegistry.register and unregister report whether anything changed, so duplicates
 * do nothing, and that an otto subscriber typed on ConnectionEvent receives its subclasses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's bus: registering once, hearing every connection event through their base type, and
 * hearing nothing after unregistering.
 */
@RunWith(RobolectricTestRunner.class)
public class BusRegistryTest {
    /**
     * Subscribes to the base type only; each subclass posted below still reaches it.
     */
    static final class ConnectionWatcher {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onConnectionEvent(ConnectionEvent event) {
            events.add(event);
        }
    }

    @Test
    public void aRegisteredObjectHearsEachConnectionEventOnce() {
        ConnectionWatcher watcher = new ConnectionWatcher();
        assertTrue(BusRegistry.register(watcher));
        // A second registration returns false and adds no second delivery.
        assertFalse(BusRegistry.register(watcher));

        BusRegistry.post(new ClientDidConnectEvent());
        BusRegistry.post(new ConnectionStateEvent(2));
        // One delivery per event, so the duplicate register did not double them.
        assertEquals(2, watcher.events.size());

        assertTrue(BusRegistry.unregister(watcher));
        assertFalse(BusRegistry.unregister(watcher));
        BusRegistry.post(new ReportConnectionErrorEvent(1));
        // After unregistering, posts no longer arrive.
        assertEquals(2, watcher.events.size());
    }
}

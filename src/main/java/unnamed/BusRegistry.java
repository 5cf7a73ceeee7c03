/*
 * A static front for one shared DefaultBus that keeps its own list of registered objects, so each
 * object reaches the bus's register and unregister at most once, and callers learn whether
 * anything was done. post passes events straight through to the bus.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class BusRegistry {
    private static final DefaultBus defaultBus = new DefaultBus();
    /**
     * Membership is tested with equals, so two equal objects count as one registration.
     */
    private static List<Object> registeredObjects = new ArrayList<>();

    public static void post(Object event) {
        defaultBus.post(event);
    }

    public static boolean register(Object object) {
        if (registeredObjects.contains(object))
            return false;
        // Recorded only once the bus took it, so an object it refuses is not left registered.
        defaultBus.register(object);
        registeredObjects.add(object);
        return true;
    }

    public static boolean unregister(Object object) {
        // remove returns false for an object that was never added, and the bus is then left
        // untouched.
        if (!registeredObjects.remove(object))
            return false;
        defaultBus.unregister(object);
        return true;
    }
}

/*
 * Stops every registered lifecycle entry, then empties the map.
 */
package unnamed;

import java.util.HashMap;

public final class Registry {
    private final HashMap<String, BaseLifecycle> entries = new HashMap<String, BaseLifecycle>();
    public final void clear() {
        for (BaseLifecycle d : entries.values()) {
            d.onStop();
        }
        entries.clear();
    }
}
